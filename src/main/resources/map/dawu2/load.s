# Rebuilds dawu2 after a saved game is loaded (its object file already placed the guard).
function main
  map.addScriptTile 19 6 "/map/dawu2/turret.s"
  map.setMapShow
  map.setControl true
end
