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
  synopsis "【帮助】/n标题画面：左右键或4、6键选择项目，5键或确认键确定。/n地图上：方向键或2、4、6、8键行走；左软键打开游戏菜单；1键显示或隐藏队伍；7键查看任务。/n对话：5键或确认键翻页。/n菜单：上下键选择，5键确定，右软键返回。/n阅读本页：上下键翻看，右软键返回。"
end

function moreGame
  # false shows the more-games page; its left soft key opens the URL and quits the game
  more false "http://localhost/"
end
