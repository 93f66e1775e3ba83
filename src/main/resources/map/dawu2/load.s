# Rebuilds dawu2 after a saved game is loaded (its object file already placed the guard).
function main
  map.setMapShow
  map.setControl true
end
