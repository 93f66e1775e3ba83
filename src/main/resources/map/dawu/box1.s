# Treasure box 1 on dawu, loaded with Level ("map") as handler; "touch" runs while it is closed.
function touch
  main.toSelect "打开,离开"
  main.getSelect
  if == 0
    openBox 1
    # blocking, count, item id (rdaoju.db), kind 0 = soldier prop
    addGoods true 2 1 0
  end
  main.return
end
