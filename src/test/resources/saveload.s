# Scripts for SaveLoadTest. Each parks at "hold" so the game's thread runs it, and ends with
# "done" (both served by the test); every other call goes to "main" (BeginMidlet) or "map" (Level).

# Play on dawu after a new game, then save to slot 0: money, goods, gear on the leader and on
# tank 121, the leader driving tank 121 (the team order changes), soldier 101 hurt, box 1 open,
# a mission.
function play
  hold
  main.addMoney 1234
  map.clearGoods
  map.addGoods false 3 1 0
  map.addGoods false 1 7 1
  map.addGoods false 1 7 3
  map.addGoods false 2 2 2
  main.wearEquipment 1 7 100
  main.wearEquipment 3 7 121
  map.setPlayerTo 15 8
  map.upCar 0
  main.operateHP 0 30
  map.openBox 1
  main.appendMission "收集零件" "支线" 7
  done
end

# soldier 101 is saved as he starts a scripted walk
function save
  hold
  map.setActorRoute 1 false "D2"
  main.saveRMS 0
  done
end

# Everything changes after the save, then the game goes back to the title.
function spoil
  hold
  main.minusMoney 99999999
  map.clearGoods
  map.downAllCar
  main.operateHP 1 0
  map.closeBox 1
  main.delMission 7
  map.setPlayerTo 5 5
  main.toGameMenu
  done
end

function buy
  hold
  main.setBuyPlay 3
  done
end
