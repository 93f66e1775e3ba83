# NPC 3 (the merchant) on dawu, loaded with its NormalNpc as handler by map.addNpc.
# map.enterShop sellMode category listId: sellMode 0 lists props, 1 gear; listId is a row of
# /data/shop.db (or 1001/1002: every root/chapter prop of that category). map.saleGoods sells.
function main
  addToMap
  initKSpriteX "/role/npc.png" "/role/npc.sprite"
  setAction 0
end

function touch
  faceToPlayer
  main.toSelect "买道具,买装备,战车用品,出售,离开"
  main.getSelect
  if == 0
    map.enterShop 0 0 1
  else
    main.getSelect
    if == 1
      map.enterShop 1 0 3
    else
      main.getSelect
      if == 2
        map.enterShop 0 0 2
      else
        main.getSelect
        if == 3
          map.saleGoods
        end
      end
    end
  end
  main.return
end
