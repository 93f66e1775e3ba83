# NPC 1 (the elder) on dawu, loaded with its NormalNpc as handler by map.addNpc.
function main
  addToMap
  # png first, then the sprite file
  initKSpriteX "/role/npc.png" "/role/npc.sprite"
  setAction 0
end

function touch
  faceToPlayer
  # say: placement, look icon (-1 none), text, speaker id (the icon is drawn over NPC 1)
  map.say 0 0 "村长：年轻人，你终于来了！" 1
  main.toSelect "听听传闻,告辞"
  main.getSelect
  if == 0
    map.say 0 1 "村长：北边的紫色台阶通往另一块空地，那里有个守卫。" 1
    main.updataMission "去北边的空地看看。" "拜访村长" 0
  else
    map.sayAt 0 -1 "村长：路上小心。" 1
  end
  main.return
end
