# New game, loaded with BeginMidlet ("main") as handler: build the team, load the first map,
# place the player and give control. Map calls go to "map" (Level).

function main
  map.loadMap "/map/dawu/dawu.ini"
  temp.setLoadMapScriptName "/map/dawu/load.s"
  # the first soldier is the leader (the player); later ones follow it
  map.appendActor 100
  map.setPlayerTo 14 10
  map.appendActor 101
  # tanks are parked on the map (y, x, code); stand on one and press 1 to board
  map.appendTkActor 15 6 120
  map.appendTkActor 15 8 121
  map.addNpc 10 8 "/map/dawu/elder.s" 1
  map.addNpc 16 13 "/map/dawu/walker.s" 2
  map.addNpc 14 12 "/map/dawu/shop.s" 3
  map.addBox 18 12 "/map/dawu/box1.s" 1
  map.addScriptTile 20 10 "/map/dawu/sign.s"
  map.addScriptTile 12 4 "/map/dawu/fx.s"
  # showMap hands the map scene its midlet (the menu and battles are opened through it)
  main.showMap
  map.setMapShow
  map.setViewToPlayer false
  map.showMapName 40 "dawu"
  # id 0 starts the mission log (later ids are appended to it)
  main.appendMission "村长在村子中央等你。" "拜访村长" 0
  main.playMusic "/music/town.mid"
  map.setControl true
end
