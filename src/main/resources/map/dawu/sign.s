# Script tile on dawu (map.addScriptTile), loaded with Level as handler.
function main
  main.adviceAt 40 "路牌：北边的紫色台阶是出口。" 0
  main.return
end
