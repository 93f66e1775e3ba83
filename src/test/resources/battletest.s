# Scripts for BattleTest, run with a handler that serves nothing: calls go to "main" (BeginMidlet)
# or "map" (Level). Map dawu after a new game: leader 100 at (10,14) with 101 behind it, tank 121
# at (8,15); the door to dawu2 (which has random encounters) is at (10,1).

function toTitle
  main.toGameMenu
end
function belowDoor
  map.setPlayerTo 2 10
end
# the leader boards tank 121, then a scripted battle (stage flags 0: a loss returns to the map)
# against one turret; the outcome comes back as money
function turret
  map.setPlayerTo 15 8
  map.upCar 0
  main.enterBattleBy 0 0 1 true false 1 3
  main.isWin
  if true
    main.addMoney 1
  else
    main.addMoney 10
  end
end
function won
  main.isWin
  if true
    main.addMoney 100
  end
end
