# NPC 2 (a traveller) on dawu; its touch shows the camera calls.
function main
  addToMap
  initKSpriteX "/role/npc.png" "/role/npc.sprite"
  setAction 1
end

function touch
  faceToPlayer
  map.say 0 3 "旅人：村长就在那边，我带你看看。" 2
  map.setViewToNpc true 1
  map.setNpcLook 1 1
  main.adviceAt 30 "村长头上出现了问号。" 0
  map.closeNpcLook 1
  map.setViewToPlayer true
  setRoute true "U1D1"
  main.return
end
