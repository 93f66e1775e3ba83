# NPC from the object file of dawu2 (type 1), loaded with its NormalNpc as handler.
function main
  addToMap
  initKSpriteX "/role/npc.png" "/role/npc.sprite"
end

function touch
  faceToPlayer
  map.say 0 -1 "守卫：这里是dawu2。南边的台阶回村子。" 0
  main.return
end
