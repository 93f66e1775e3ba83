# Scripts for WarScreenTest (and its play checks), bound to BeginMidlet ("main"); map calls go to
# "map" (Level). Items: addGoods blocking count id kind (0 soldier prop, 1 soldier gear,
# 2 tank prop, 3 tank gear).

# 1000 money; 急救包 x3, 解毒剂, 钢盔 (gear 7), 村长的信 (prop 4); 修理包 x2, 炮弹箱 x2, 机枪 (gear 4);
# soldiers on foot lose 40 HP
function setup
  main.minusMoney 99999999
  main.addMoney 1000
  map.clearGoods
  map.addGoods false 3 1 0
  map.addGoods false 1 3 0
  map.addGoods false 2 1 2
  map.addGoods false 2 2 2
  map.addGoods false 1 7 1
  map.addGoods false 1 4 3
  map.addGoods false 1 4 0
  main.operateHP 0 40
end

function propShop
  map.enterShop 0 0 1
end

function categoryShop
  map.enterShop 0 1 1001
end

function gearShop
  map.enterShop 1 0 3
end

function sell
  map.saleGoods
end

function gapShop
  map.enterShop 0 0 5
end

# a third soldier joins the team
function join
  map.appendActor 102
end

function poor
  main.minusMoney 99999999
  main.addMoney 50
end

# 45 full stacks: no room for another item
function full
  map.clearGoods
  map.addGoods false 4455 1 0
  main.addMoney 1000
end

function onTank
  map.setPlayerTo 15 6
end

function board
  map.setPlayerTo 15 6
  map.upCar 0
end

function besideTank1
  map.setPlayerTo 15 9
end
