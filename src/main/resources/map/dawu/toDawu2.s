# Event tile (10,1) on dawu: go to dawu2. Loaded with Level as handler.
function main
  main.toEffect 1
  loadMap "/map/dawu2/dawu2.ini"
  temp.setLoadMapScriptName "/map/dawu2/load.s"
  setPlayerTo 19 8
  linkTeamPos
  setMapShow
  setMapView 19 8
  main.toEffect 2
  showMapName 40 "dawu2"
  addScriptTile 19 6 "/map/dawu2/turret.s"
  main.return
end
