# Start-up logo script, loaded with GameScreen as handler; BeginMidlet starts "main".
# showImage slot frames color: shows the image of that slot centred on color and waits
# frames frames (63 ms each) or until a key is pressed.

function main
  show
  enableMusic
  setImage 1 "/logo/logo_1.png"
  setImage 2 "/logo/logo_2.png"
  setImage 0 "/logo/splash.png"
  showImage 1 40 16777215
  showImage 2 40 0
  showImage 0 60 0
  main.toGameMenu
end
