# Rebuilds dawu after a saved game is loaded (the map itself is already loaded); bound to
# SaveManager, so every call is qualified.
function main
  map.addNpc 10 8 "/map/dawu/elder.s" 1
  map.addNpc 16 13 "/map/dawu/walker.s" 2
  map.addNpc 14 12 "/map/dawu/shop.s" 3
  map.addBox 18 12 "/map/dawu/box1.s" 1
  map.addScriptTile 20 10 "/map/dawu/sign.s"
  map.addScriptTile 12 4 "/map/dawu/fx.s"
  map.setMapShow
  map.setControl true
end
