# Title screen script, loaded with MainScreen as handler.
# MainScreen starts "init" once after its loading frames, and "About", "help" and "moreGame"
# when those menu items are chosen.

function init
  addFengMian "/logo/cover.png"
  # getSelectNum must come first; addSelectString fills the items from the last to the first,
  # so the labels are written in reverse: item 0 is 新游戏 ... item 6 is 退出游戏.
  getSelectNum 7
  addSelectString "退出游戏" "更多游戏" "帮助" "关于" "音量设置" "读取进度" "新游戏"
  addAnyStart "请按5键开始"
  # New game must be item 0 and load item 1, volume item 2: the midlet reads them as options.
  registerNewGame 0
  registerReadMS 1
  registerVolume 2
  # there is no teach item; the value is only read
  registerTeach -1
  registerAbout 3
  registerHelp 4
  registerMore 5
  registerExite 6
  # exit quits at once, without the more-games page
  endGame false "http://localhost/"
  initEnd
end

function About
  synopsis "【关于】/n一款战车与战士的角色扮演游戏。/n驾驶战车，带领伙伴，踏上冒险的旅程。/n版本：1.0"
end

function help
  synopsis "【帮助】/n标题画面：左右键或4、6键选择项目，5键或确认键确定。/n地图上：方向键或2、4、6、8键行走；左软键打开游戏菜单；1键让队伍乘上或走下战车；7键查看任务。/n对话：5键或确认键翻页。/n菜单：上下键选择，5键确定，右软键返回。/n战斗：选择攻击、道具或逃跑，再选择目标；敌人全部倒下即获胜。/n商店：和商人对话，可以购买道具和装备，也可以出售物品。/n改造：在游戏菜单中花钱提升装备的等级，最高9级。/n存档：游戏菜单的设置中有三个记录位置，可以随时存档和读档。/n道具：在游戏菜单的道具中给队员或战车使用道具。/n状态：查看能力，更换或卸下装备；战车引擎不可卸下。/n宝箱：走到宝箱前可以打开，里面有道具。/n音量：设置中可以选择大、中、小、关四档。/n阅读本页：上下键翻看，右软键返回。"
end

function moreGame
  # false shows the more-games page; its left soft key opens the URL and quits the game
  more false "http://localhost/"
end
