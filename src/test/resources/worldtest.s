# Scripts for WorldTest, run with a handler that serves nothing: every call goes to "main"
# (BeginMidlet) or "map" (Level), as in the game. Map dawu after a new game: leader 100 at
# (10,14) with 101 behind it, tanks 120 at (6,15) and 121 at (8,15), NPC 1 at (8,10), NPC 2 at
# (13,16). Results a test cannot see are turned into money (main.addMoney).

function toTitle
  main.toGameMenu
end

function placeNearWall
  map.setPlayerTo 1 1
end
function placeFarCorner
  map.setPlayerTo 23 18
end
function placeAboveSign
  map.setPlayerTo 19 10
end
function placeBelowDoor
  map.setPlayerTo 2 10
end
function placeRightOfElder
  map.setPlayerTo 10 9
end
function placeLeftOfBox
  map.setPlayerTo 18 11
end
function placeOnTank121
  map.setPlayerTo 15 8
end
function placeRightOfTank120
  map.setPlayerTo 15 7
end
# a script tile on the door (10,1): the event file's door script must win
function tileOnDoor
  map.addScriptTile 1 10 "/map/dawu/sign.s"
end

function npcs
  map.addNpc 5 5 "/map/dawu/elder.s" 7
  map.setNpcTo 12 8 1
  map.setNpcAction 1 3
  map.getNpcPosition 1
  if == 3
    main.addMoney 1
  end
  map.w 7 0
  if true
    main.addMoney 10
  end
  map.w 120 2
  if true
    main.addMoney 100
  end
  map.hideNpc true 2 0
  map.setNpcLook 4 7
  map.setNpcSpeed 7 8000 6000
  map.getMapID
  if == 0
    main.addMoney 1000
  end
end
function npcsGone
  map.closeNpcLook 7
  map.delNpc 7 0
  map.hideNpc false 2 0
end

function focus
  map.setMapView 14 10
  map.setFocusToSite true 12 12
end
function npcView
  map.setViewToNpc true 1
end
function siteView
  map.setViewToNpc true -1 2 2
end
function playerView
  map.setViewToPlayer true
end
function window
  map.setMapView 20 15
  map.setWindowPosition 40 30
end
function actorView
  map.setCameraSpeed 16000 16000
  map.setViewToActor 1
end

function teamRoute
  map.setTeamRoute true "U2"
end
function actors
  map.setPlayerRoute true "D1R0"
  map.setActorTo 14 12 1
  map.setActorAction 1 2
  map.setActorLook 0 1
  map.setActorRoute 1 true "R1"
  map.setPlayerAction 1
  map.setPlayerSpeed 8000 8000
end
function dispose
  map.setActorDispose 0 0 3 0 0 0 0 0 1 -1 -1 1
end
function thirdTankLook
  map.appendTkActor 12 12 120
  map.setPlayerTo 12 12
  map.upCar 0
  map.setActorLook 0 0
end
function thirdTankLookOff
  map.closeActorLook 0
end
function tankRoute
  map.setTKRoute 121 true "R2U0"
  map.setTKRoute 120 false "R"
end

function board
  map.setPlayerTo 15 8
  map.isUpCar 0
  if true
    main.addMoney 1000
  end
  map.upCar 0
  map.isUpCar 0
  if true
    main.addMoney 1
  end
end
function alight
  map.downCar 0
  map.isUpCar -1
  if false
    main.addMoney 10
  end
end
function boardAndAllOff
  map.upCar 0
  map.downAllCar
end
function cut
  map.cutTow
end

function flash
  main.whiteScreen 40
  main.bIsScreenVibrate 40
  main.playMusic "/music/town.mid"
end
function effects
  main.toEffect 1
  main.toEffect 2
  main.toEffect 3
  main.toEffect 4
  main.toEffect 5
  main.toEffect 6
  main.toEffect 7
  main.toEffect 8
  main.toEffect 9
  main.toEffect 10
  main.toEffect 2
  main.stopMusic
end

# the team down to no soldier and a new leader; then 101 and 102 join, 102 boards tank 121 (route
# position 2), and 101 and tank 120 leave
function soloAgain
  map.delNpc 101 1
  map.delNpc 100 1
  map.appendActor 100
  map.setPlayerTo 14 10
end
function threeAgain
  map.appendActor 101
  map.appendActor 102
end
function lastBoards
  map.upCar 2
end
function drop101AndTank120
  map.delNpc 101 1
  map.delNpc 120 2
end
