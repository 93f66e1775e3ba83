# Event tile (8,20) on dawu2: back to dawu. Loaded with Level as handler.
function main
  main.toEffect 3
  loadMap "/map/dawu/dawu.ini"
  temp.setLoadMapScriptName "/map/dawu/load.s"
  setPlayerTo 2 10
  linkTeamPos
  addNpc 10 8 "/map/dawu/elder.s" 1
  addNpc 16 13 "/map/dawu/walker.s" 2
  addNpc 14 12 "/map/dawu/shop.s" 3
  addBox 18 12 "/map/dawu/box1.s" 1
  addScriptTile 20 10 "/map/dawu/sign.s"
  addScriptTile 12 4 "/map/dawu/fx.s"
  setMapShow
  setMapView 2 10
  main.toEffect 4
  showMapName 40 "dawu"
  main.return
end
