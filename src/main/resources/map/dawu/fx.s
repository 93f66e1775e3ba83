# Script tile on dawu: screen effects and music.
function main
  main.whiteScreen 3
  main.bIsScreenVibrate 10
  main.stopMusic
  main.toEffect 7
  main.toEffect 8
  main.playMusic "/music/town.mid"
  main.return
end
