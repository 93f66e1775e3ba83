# Script tile (6,19) on dawu2, added by toDawu2.s; loaded with Level as handler. A scripted battle
# (BattleScene) against one turret: main.enterBattleBy takes stage flags (0: a loss returns to the
# map), random (0), background, canBoard, one more flag (unused), the count, then the unit
# numbers (rows of /data/fighter.db). main.isWin then reads the outcome.
function main
  main.enterBattleBy 0 0 1 true false 1 3
  main.isWin
  if true
    say 0 -1 "炮台被摧毁了!" 0
    delectScriptTile "/map/dawu2/turret.s"
  else
    say 0 -1 "炮台太强了, 先撤退吧。" 0
  end
  main.return
end
