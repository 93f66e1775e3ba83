# Actor registry, loaded with ActorRegistry ("event") as handler at start-up and on a new game.
# regSoldier / regTank: code (a row of /data/chushi.db: soldiers 100-119, tanks 120 and up),
# body sprite, body png. Sprite actions 0-3 stand down/left/up/right, 4-7 walk.

function main
  regSoldier 100 "/role/hero.sprite" "/role/hero.png"
  regSoldier 101 "/role/mate.sprite" "/role/mate.png"
  regSoldier 102 "/role/fighter.sprite" "/role/fighter.png"
  regTank 120 "/role/tank1.sprite" "/role/tank1.png"
  regTank 121 "/role/tank2.sprite" "/role/tank2.png"
end
