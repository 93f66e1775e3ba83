# Scripts for DataApiTest. Each function is run bound to the test's recorder, which keeps what
# "log" is given; every other call goes to the game's own handlers "main" and "map".

function money
  main.minusMoney 99999999
  main.addMoney 300
  main.minusMoney 50
  main.addMoneyStr " 7 "
  main.getMoneyNum
  if == 257
    log "257"
  end
end

function clamps
  main.addMoney 9999990
  main.addMoney 100
  main.getMoneyNum
  if == 9999999
    log "max"
  end
  main.addMoneyStr "5"
  main.getMoneyNum
  if == 9999999
    log "max"
  end
  main.minusMoney 10000000
  main.getMoneyNum
  if == 0
    log "zero"
  end
end

function goods
  map.clearGoods
  map.addGoods false 3 1 0
  map.addGoods false 2 1 2
  map.delGoods 1 1 0
  map.getGoodsNum 1 0
  if == 2
    log "2"
  end
  map.getGoodsNum 1 2
  if == 2
    log "2"
  end
  map.isHaveGoods
  if true
    log "have"
  end
  map.isHasSpace 0
  if true
    log "space"
  end
  map.clearGoods
  map.getGoodsNum 1 2
  if == 0
    log "0"
  end
end

function limits
  map.clearGoods
  map.addGoods false 4455 1 0
  map.isHasSpace 0
  if false
    log "full"
  end
  map.isHasSpace 2
  if true
    log "tank side free"
  end
  map.addGoods false 1 3 0
  map.getGoodsNum 3 0
  if == 0
    log "not added"
  end
  map.getGoodsNum 1 0
  if == 0
    log "full stacks not counted"
  end
  map.clearGoods
end

# 44 full stacks and one single: the second last stack goes, the single slides up, and a new
# item takes the freed last slot as a stack of one
function fullRemove
  map.clearGoods
  map.addGoods false 4356 1 0
  map.addGoods false 1 3 0
  map.delGoods 99 1 0
  map.addGoods false 1 2 0
  map.getGoodsNum 2 0
  if == 1
    log "new stack of 1"
  end
  map.clearGoods
end

function missions
  main.appendMission "找到村长" "主线" 0
  main.appendMission "收集零件" "支线" 7
  main.updataMission "零件已够" "支线完成" 7
  main.delMission 0
end

# the only mission done, a new one comes
function missionsAgain
  main.delMission 7
  main.appendMission "找到工厂" "支线" 9
end

function buy
  main.getBuyPlay
  if == 0
    log "0"
  end
  main.setBuyPlay 1
  main.getBuyPlay
  if == 1
    log "1"
  end
end

# The team on dawu: soldier 100 (the leader) drives tank 121, soldier 101 walks; tank 120 is
# parked.
function setup
  map.loadMap "/map/dawu/dawu.ini"
  map.appendActor 100
  map.setPlayerTo 14 10
  map.appendActor 101
  map.appendTkActor 15 6 120
  map.appendTkActor 14 10 121
  map.upCar 0
end

# Run with tank 121 at 90 of its 300 armour and defeated.
function team
  main.isDriveTK
  if true
    log "drive"
  end
  main.getTeamDeadNum
  if == 1
    log "tank dead"
  end
  main.getCostMoney 0
  if == 70
    log "repair 70"
  end
  main.repairAllTK
  main.getTeamDeadNum
  if == 0
    log "repaired"
  end
  main.killSoldier 101
  main.getTeamDeadNum
  if == 1
    log "101 dead"
  end
  main.reLiveSinglePlayer 1
  main.operateHP 0 30
  main.getCostMoney 1
  if == 16
    log "heal 16"
  end
  main.operateHP 1 0
  main.getTeamDeadNum
  if == 1
    log "all killed"
  end
  main.reLivePlayer
  main.getTeamDeadNum
  if == 0
    log "revived"
  end
end

# Soldier 100 wears a helmet (soldier gear 7, armour), tank 121 a missile (tank gear 7), both from
# the inventory.
function equip
  map.clearGoods
  map.addGoods false 1 7 1
  map.addGoods false 1 7 3
  main.wearEquipment 1 7 100
  main.wearEquipment 3 7 121
  map.isEquipment false "钢盔" 100
  if true
    log "helmet on"
  end
  map.isEquipment true "火箭" 121
  if true
    log "missile on"
  end
  map.isHaveEquip true 7
  if true
    log "a tank has a missile"
  end
  map.isMaxLv
  if true
    log "can upgrade"
  end
  map.updateLv 2
  map.getEquipmentLv false "钢盔" 100
  if == 2
    log "lv 2"
  end
  main.uninstallEquipment 0 4 1 100
  map.isEquipment false "钢盔" 100
  if false
    log "helmet off"
  end
  map.getGoodsNum 7 1
  if == 1
    log "helmet back"
  end
  main.uninstallEquipment 1
  map.isHaveEquip false 1
  if false
    log "all off"
  end
  map.isEquipment true "75炮" 121
  if false
    log "guns off"
  end
  map.isEquipment true "V8引擎" 121
  if false
    log "engine off"
  end
  main.wearEquipment 3 10 121
  map.isEquipment true "V8引擎" 121
  if true
    log "engine back"
  end
end

# Soldier 101 puts on a rifle (weapon), a vest (clothes) and goggles (armour); tank 121 a 105 gun
# (main gun) and a V12 (engine); then 101 takes its armour off by part type.
function slots
  map.addGoods false 1 2 1
  map.addGoods false 1 5 1
  map.addGoods false 1 8 1
  map.addGoods false 1 2 3
  map.addGoods false 1 11 3
  main.wearEquipment 1 2 101
  main.wearEquipment 1 5 101
  main.wearEquipment 1 8 101
  main.wearEquipment 3 2 121
  main.wearEquipment 3 11 121
  main.uninstallEquipment 0 4 1 101
end

function upgrade
  map.updateLv 3
end
