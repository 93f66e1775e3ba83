/*
 * Runs the title menu as a state machine held in state: 2 blinks a start prompt, 0 cycles through
 * menu items, 1 asks a two-choice question before a new game, 3 shows scrollable text, 4 and 5
 * show confirm screens, and 9 plays a word sprite with upward-scrolling text. Images, menu
 * positions and texts arrive through onResult as named commands from the script that startScript
 * loads and starts with "init". paint shows only a loading message until "initEnd" or "initWords"
 * sets initDone. handleInput moves between states and hands choices to the midlet, update advances
 * the state 9 scroll, and the text layout lives in static fields shared by layoutText, paint and
 * handleInput.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameScreen2 implements ApiHandler {
    private Image titleImage;
    private Image anyStartImage;
    private Image selectButtonImage;
    private Image logoImage;
    private byte selectedIndex;
    private Sprite selectButton;
    private Sprite frameSprite;
    private Sprite wordSprite;
    /**
     * Menu positions set by the register commands in onResult; handleInput compares selectedItem
     * against them in a fixed order, so if two commands give the same position the first check
     * wins.
     */
    private static byte newGameIndex;
    public static byte readMsIndex;
    public static byte volumeIndex;
    private static byte aboutIndex;
    private static byte helpIndex;
    private static byte moreIndex;
    private static byte exitIndex;
    private static byte qqForumIndex;
    private static byte qqRankIndex;
    private ApiCall script;
    /**
     * Created lazily by layoutText and dropped by releaseResources, so any screen that draws text
     * must lay it out first.
     */
    private static RichText textRenderer;
    /**
     * textWidth holds the value RichText.layout returns and textHeight the line count; paint and
     * handleInput compare scrollOffset + textWidth with textHeight to decide whether there is more
     * text below.
     */
    private static short textWidth;
    private static short scrollOffset;
    private static short textHeight;
    /**
     * Pixel height of the laid-out text, lines times RichText.lineHeight; update ends the state 9
     * scroll 100 ticks after tickCounter passes it.
     */
    private static short scrollLimit;
    /**
     * Ticks since the word screen started; paint draws its text at y = 250 - tickCounter, so the
     * text moves up one pixel per update.
     */
    private short tickCounter;
    /**
     * Both counters drive the blinking of the up and down arrows in state 3 and are reset when
     * "synopsis" lays out new text.
     */
    private short frameCounterA;
    private short frameCounterB;
    /**
     * Text handed on when leaving through the more or exit flows; static so it outlives this
     * screen.
     */
    public static String pendingText;
    private String endText;
    private String moreText;
    private boolean endFlag = false;
    public boolean initDone = false;
    private Image selectedImage;
    private int animCounter = 0;
    private Image[] selectImages;
    private int selectedItem;
    public boolean needRedraw;
    public byte state;
    /**
     * Set to 5 when exit is confirmed, so state 4 can tell the exit prompt apart from the more
     * prompt.
     */
    private byte pendingMode;
    /**
     * Opacity of the black overlay on the title and word screens; each painted frame lowers it by
     * 20 from 255, so 12 frames are faded (255 down to 35) before it reaches 15 and input is
     * enabled.
     */
    private int fadeAlpha = 255;

    /**
     * Starts on the blinking start prompt with input off until the fade ends; the shared arrow
     * array is reused when it already exists and its four images are reloaded either way.
     */
    public MenuScreen() {
        this.nextState = 1;
        this.state = 2;
        this.needRedraw = true;
        this.inputEnabled = false;
        Draw.cueFrameImage = ImageLoader.loadImage(null, "/ui/cueFrame.png");
        Draw.yellowBImage = ImageLoader.loadImage(null, "/ui/yellowB.png");
        if (Draw.arrowImages == null) {
            Draw.arrowImages = new Image[4];
        }
        for (int i = 0; i < Draw.arrowImages.length; i++) {
            Draw.arrowImages[i] = ImageLoader.loadImage(null, new StringBuffer().append("/ui/arrow").append(i).append(".png").toString());
        }
        Draw.selOrBackImage = ImageLoader.loadImage(null, "/ui/selorback.png");
    }

    /**
     * Setting needRedraw makes paint redraw the title background before the item image.
     */
    public final void setSelected(int index) {
        this.selectedItem = index;
        this.needRedraw = true;
    }

    /**
     * needRedraw gates the background, frame sprite and fade; during the fade the frame ends
     * before any state content is drawn, so nothing below it is visible or answers keys.
     */
    public final void paint(Graphics graphics) {
        if (this.initDone) {
            if (this.needRedraw) {
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                graphics.drawImage(this.titleImage, 0, 0, 20);
                if (this.frameSprite != null) {
                    this.frameSprite.draw(graphics, 0, 0);
                    this.frameSprite.nextFrame();
                }
                // With alpha at 255 this branch runs for 12 frames, drawing a fresh overlay each
                // time; the first frame with alpha at 15 falls through and enables input.
                if (this.fadeAlpha > 20) {
                    Image fadeImage = Draw.createFade(GameView.screenWidth, GameView.screenHeight, 0, this.fadeAlpha);
                    this.fadeAlpha -= 20;
                    graphics.drawImage(fadeImage, 0, 0, 0);
                    return;
                }
                this.inputEnabled = true;
            }
            switch (this.state) {
                case 0:
                    // selectedItem must be a valid index into selectImages, whose size the script
                    // sets through getSelectNum.
                    this.selectedImage = this.selectImages[this.selectedItem];
                    this.selectButton.draw(graphics, GameView.screenWidth / 2, GameView.screenHeight - 24);
                    graphics.drawImage(this.selectedImage, GameView.screenWidth / 2, GameView.screenHeight - 23, 33);
                    // After a left or right press, which starts animation 1 or 2 in handleInput,
                    // the button returns to animation 0 once that animation reaches its last
                    // frame.
                    if (this.selectButton.getAnimation() != 0 && this.selectButton.getFrame() >= this.selectButton.getFrameCount() - 1) {
                        this.selectButton.setAnimation(0);
                        this.selectButton.setFrame(0);
                    }
                    this.selectButton.nextFrame();
                    graphics.setColor(255);
                    return;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    String[] choices = new String[]{"\u662f", "\u5426"};
                    // The panel width is measured on a string one character longer at each end
                    // than the prompt, so the prompt, drawn one character width in from boxX, has
                    // a margin on both sides.
                    int stringWidth = GameView.font.stringWidth("\u662f\u662f\u5426\u4f7f\u7528\u9ed8\u8ba4\u540d\u5b57\u5426");
                    // Addition binds before the shift: four rows of font height plus 4, then plus
                    // 5, e.g. a 12-pixel font gives (16 << 2) + 5 = 69.
                    int boxHeight = (GameView.font.getHeight() + 4 << 2) + 5;
                    int boxX = GameView.screenWidth - stringWidth >> 1;
                    int boxY = GameView.screenHeight - boxHeight >> 1;
                    Draw.drawPanel(graphics, Draw.cueFrameImage, boxX, boxY, stringWidth, boxHeight, true, Draw.panelColor);
                    graphics.setColor(3664666);
                    graphics.drawString("\u662f\u5426\u4f7f\u7528\u9ed8\u8ba4\u540d\u5b57", boxX + GameView.font.stringWidth("\u662f"), boxY + 4, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("\u6770\u514b", GameView.screenWidth >> 1, boxY + (GameView.font.getHeight() + 4) + 2, 17);
                    // Row 0 holds the prompt, row 1 the default name, and rows 2 and 3 the two
                    // choices; the highlight follows selectedIndex, which handleInput toggles.
                    for (int i = 0; i < choices.length; i++) {
                        if (i == this.selectedIndex) {
                            Draw.drawHighlight(graphics, boxX + 8, boxY + (GameView.font.getHeight() + 4) * (2 + this.selectedIndex), stringWidth - 16, GameView.font.getHeight() + 4, Draw.highlightColor);
                            graphics.setColor(16770048);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawString(choices[i], GameView.screenWidth >> 1, boxY + (GameView.font.getHeight() + 4) * (i + 2) + 2, 17);
                    }
                    return;
                case 2:
                    // The prompt shows when the counter modulo 5 is 2, 3 or 4, three frames in
                    // five; handleInput also reads this counter to ignore the key during the first
                    // five frames.
                    if (this.animCounter++ % 5 > 1) {
                        graphics.drawImage(this.anyStartImage, GameView.screenWidth / 2, GameView.screenHeight - 26, 33);
                    }
                    // Keeping needRedraw set repaints the background every frame, which erases the
                    // prompt on the frames it is hidden.
                    this.needRedraw = true;
                    return;
                case 3:
                    Draw.drawPanel(graphics, Draw.cueFrameImage, 0, 0, GameView.screenWidth, GameView.screenHeight, true, Draw.panelColor);
                    Draw.drawPanel(graphics, 0, 0, GameView.screenWidth, GameView.screenHeight, false, true);
                    // The text sits 20 pixels in from the top left corner, with scrollOffset
                    // passed to drawLines as the scroll position.
                    textRenderer.drawLines(graphics, 20, 20, scrollOffset);
                    Graphics gfx = graphics;
                    MenuScreen menu = this;
                    // The up arrow shows only when scrolled past the start and the down arrow only
                    // while text remains below, both blinking three frames in five.
                    if (scrollOffset > 0 && menu.frameCounterA % 5 > 1) {
                        gfx.drawImage(Draw.arrowImages[0], GameView.screenWidth / 2, 10, 33);
                    }
                    if (scrollOffset + textWidth < textHeight && menu.frameCounterB % 5 > 1) {
                        gfx.drawImage(Draw.arrowImages[1], GameView.screenWidth / 2, GameView.screenHeight - 8, 3);
                    }
                    menu.frameCounterA++;
                    menu.frameCounterB++;
                    return;
                case 4:
                    // Reached from the more command or from a confirmed exit when endFlag is set;
                    // the labels use the left-bottom and right-bottom anchors for the two soft
                    // keys.
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.setColor(65535);
                    if (this.logoImage != null) {
                        graphics.drawImage(this.logoImage, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 3);
                    }
                    graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", GameView.screenWidth / 2, GameView.screenHeight / 2 - GameView.font.getHeight() - 1, 17);
                    graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", GameView.screenWidth / 2, GameView.screenHeight / 2, 17);
                    graphics.drawString("wap.gamestudio.example", GameView.screenWidth / 2, GameView.screenHeight / 2 + GameView.font.getHeight(), 17);
                    graphics.drawString("\u786e\u8ba4", 3, GameView.screenHeight - 3, 36);
                    graphics.drawString("\u9000\u51fa", GameView.screenWidth - 3, GameView.screenHeight - 3, 40);
                    return;
                case 5:
                    // handleInput treats mask 524288 as confirming the exit and 262144 as going
                    // back to the menu.
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    graphics.setColor(65535);
                    if (this.logoImage != null) {
                        graphics.drawImage(this.logoImage, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 3);
                    }
                    graphics.drawString("\u786e\u5b9a\u9000\u51fa", GameView.screenWidth / 2, GameView.screenHeight / 2, 17);
                    graphics.drawString("\u5426", 3, GameView.screenHeight - 3, 36);
                    graphics.drawString("\u662f", GameView.screenWidth - 3, GameView.screenHeight - 3, 40);
                    return;
                case 6:
                // These states draw nothing; state 6 still takes the same keys as state 3 in
                // handleInput.
                case 7:
                case 8:
                    return;
                case 9:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    if (this.wordSprite != null) {
                        this.wordSprite.draw(graphics, GameView.screenWidth - this.wordSprite.getWidth() >> 1, 10);
                        this.wordSprite.nextFrame();
                    }
                    // Same fade as the title, but here content keeps being drawn while it fades.
                    if (this.fadeAlpha > 20) {
                        Image fadeImage = Draw.createFade(GameView.screenWidth, GameView.screenHeight, 0, this.fadeAlpha);
                        this.fadeAlpha -= 20;
                        graphics.drawImage(fadeImage, 0, 0, 0);
                    } else {
                        this.inputEnabled = true;
                    }
                    if (this.animCounter++ % 5 > 1) {
                        graphics.setColor(0);
                        graphics.drawString("\u8df3\u8fc7", GameView.screenWidth - 4, GameView.screenHeight - 4, 40);
                        graphics.setColor(16777215);
                        graphics.drawString("\u8df3\u8fc7", GameView.screenWidth - 5, GameView.screenHeight - 5, 40);
                    }
                    // The text is clipped to a 100-pixel band from y 150 to 250; at tick 0 it
                    // starts at y 250, the band's lower edge, and its first line reaches the top
                    // at tick 100.
                    graphics.setClip(0, 150, GameView.screenWidth, 100);
                    textRenderer.drawLines(graphics, 20, 250 - this.tickCounter, 0);
                    return;
                default:
                    return;
            }
        }
        // Reached whenever initDone is false, including after a choice in state 1 clears it.
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.setColor(65535);
        graphics.drawString("\u8f7d\u5165\u4e2d ...", GameView.screenWidth / 2, GameView.screenHeight / 2, 17);
    }

    public final void update() {
        switch (this.state) {
            case 9:
                this.tickCounter++;
                // Once the text has scrolled its full height plus the band's 100 pixels, the
                // script's waiting flag is set to true, the same call the skip key makes, and it
                // is repeated on every later tick.
                if (this.tickCounter > scrollLimit + 100) {
                    this.script.setWaiting(true);
                }
                break;
        }
    }

    public final void handleInput() {
        // A pressedKeys of 0 or exactly 1 is ignored in every state.
        if (KeyState.pressedKeys == 0 || KeyState.pressedKeys == 1) {
            return;
        }
        switch (this.state) {
            case 0: {
                MenuScreen menu = this;
                // Masks 65664 and 32800 step forward and back through the items, wrapping at both
                // ends, and start the matching button animation; with 4 items, forward from 3
                // gives 0 and back from 0 gives 3.
                if (KeyState.isPressed(65664)) {
                    if (menu.selectedItem < menu.selectImages.length - 1) {
                        menu.selectedItem++;
                    } else {
                        menu.selectedItem = 0;
                    }
                    menu.needRedraw = true;
                    menu.selectButton.setAnimation(2);
                    menu.selectButton.setFrame(0);
                    break;
                }
                if (KeyState.isPressed(32800)) {
                    if (menu.selectedItem > 0) {
                        menu.selectedItem--;
                    } else {
                        menu.selectedItem = menu.selectImages.length - 1;
                    }
                    menu.needRedraw = true;
                    menu.selectButton.setAnimation(1);
                    menu.selectButton.setFrame(0);
                    break;
                }
                // New game goes to the name prompt, exit to the confirm screen, about and help to
                // script commands, and read and volume to the midlet with the current frame and
                // item.
                if (KeyState.isPressed(131136)) {
                    if (menu.selectedItem == newGameIndex) {
                        menu.needRedraw = true;
                        menu.state = 1;
                        break;
                    }
                    if (menu.selectedItem == readMsIndex) {
                        menu.midlet.handleEvent(menu.frame, menu.selectedItem, 0);
                        break;
                    }
                    if (menu.selectedItem == exitIndex) {
                        menu.state = 5;
                        break;
                    }
                    if (menu.selectedItem == aboutIndex) {
                        menu.script.start("About");
                        break;
                    }
                    if (menu.selectedItem == helpIndex) {
                        menu.script.start("help");
                        break;
                    }
                    if (menu.selectedItem == moreIndex) {
                        System.out.println("1111111111111");
                        PointsChargeScreen.getInstance().returnToMenu();
                        break;
                    }
                    if (menu.selectedItem == volumeIndex) {
                        menu.midlet.handleEvent(menu.frame, menu.selectedItem, 0);
                    }
                }
                return;
            }
            case 1: {
                MenuScreen menu = this;
                // Either mask toggles between the two choices, as there are only two.
                if (KeyState.isPressed(16896) || KeyState.isPressed(8200)) {
                    menu.selectedIndex = menu.selectedIndex == 0 ? (byte) 1 : (byte) 0;
                    break;
                } else if (KeyState.isPressed(393280)) {
                    switch (menu.selectedIndex) {
                        case 0:
                            // The first choice sets a fixed leader name, fills curCount to
                            // maxCount and sends event 1101 with last argument 1; clearing
                            // initDone shows the loading message until the screen is set up again.
                            BeginMidlet.leaderName = "\u6770\u514b";
                            BeginMidlet.curCount = BeginMidlet.maxCount;
                            menu.midlet.handleEvent(1101, 0, 1);
                            menu.initDone = false;
                            break;
                        case 1:
                            menu.midlet.handleEvent(menu.frame, menu.selectedItem, 0);
                            menu.initDone = false;
                            return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 2: {
                MenuScreen menu = this;
                // The select key is ignored until the prompt has blinked through five frames, and
                // animCounter is reset so state 9 can reuse it.
                if (menu.animCounter >= 5 && KeyState.isPressed(131136)) {
                    menu.state = 0;
                    menu.needRedraw = true;
                    menu.animCounter = 0;
                    break;
                }
                return;
            }
            case 3:
            case 6: {
                MenuScreen menu = this;
                // Mask 524288 goes back to the menu; 8200 and 16896 scroll within 0 and textHeight
                // - textWidth; any other key clears pressedKeys.
                if (KeyState.isPressed(524288)) {
                    menu.returnToMenu();
                    break;
                } else if (KeyState.isPressed(8200)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        break;
                    }
                } else if (KeyState.isPressed(16896)) {
                    if (scrollOffset + textWidth < textHeight) {
                        scrollOffset++;
                        break;
                    }
                } else {
                    KeyState.pressedKeys = 0;
                    return;
                }
                return;
            }
            case 4: {
                MenuScreen menu = this;
                // 262144 hands on the end text after an exit or the more text otherwise, marks the
                // game started and paused and asks GameView to exit; 524288 only marks it started
                // after an exit, else returns to the menu.
                if (KeyState.isPressed(262144)) {
                    if (menu.pendingMode == 5) {
                        pendingText = menu.endText;
                    } else {
                        pendingText = menu.moreText;
                    }
                    setGameStarted();
                    GameView.exitRequested = true;
                    break;
                } else if (KeyState.isPressed(524288)) {
                    if (menu.pendingMode == 5) {
                        setGameStarted();
                        break;
                    } else {
                        menu.returnToMenu();
                    }
                }
                return;
            }
            case 5: {
                MenuScreen menu = this;
                // Confirming records pendingMode 5; with endFlag set the state 4 prompt follows,
                // otherwise the game is marked started at once.
                if (KeyState.isPressed(524288)) {
                    menu.pendingMode = 5;
                    if (menu.endFlag) {
                        menu.state = 4;
                        break;
                    } else {
                        setGameStarted();
                        break;
                    }
                } else if (KeyState.isPressed(262144)) {
                    menu.returnToMenu();
                    return;
                } else {
                    return;
                }
            }
            case 9: {
                MenuScreen menu = this;
                // The skip key makes the same setWaiting(true) call that update makes when the
                // scroll ends.
                if (KeyState.isPressed(524288)) {
                    menu.script.setWaiting(true);
                    break;
                } else {
                    return;
                }
            }
        }
    }

    private void returnToMenu() {
        this.state = 0;
        this.needRedraw = true;
    }

    public final void updateLoading() {
    }

    public final void setScript(ApiCall script) {
        this.script = script;
    }

    /**
     * Loads the named script with this screen as its handler, registers it with the midlet and
     * runs its init command, whose callbacks arrive in onResult.
     */
    public final void startScript(String name) {
        ApiCall listener = ImageLoader.loadScript(name, this);
        MenuScreen menu = this;
        menu.script = listener;
        BeginMidlet.startScript(menu.script);
        menu.script.start("init");
    }

    public final void runCommand(String command) {
        this.script.start(command);
    }

    /**
     * Each command reads its arguments from listener in the order shown, so the reads must match
     * what the script passes.
     */
    public final void onResult(ApiCall listener, String command) {
        if (command.equals("addFengMian")) {
            String path = listener.readString();
            this.titleImage = ImageLoader.loadImage(this.titleImage, path);
            return;
        }
        if (command.equals("initLogo5")) {
            String path = listener.readString();
            this.logoImage = ImageLoader.loadImage(this.logoImage, path);
            return;
        }
        // The image comes from Image.createImage; if that throws, image stays null and is passed
        // to loadSprite as is.
        if (command.equals("addFengMianKSpriteX")) {
            String path = listener.readString();
            String key = listener.readString();
            Image image = null;
            try {
                image = Image.createImage(path);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.frameSprite = ImageLoader.loadSprite(key, image);
            return;
        }
        if (command.equals("addSelectButton")) {
            String path = listener.readString();
            String key = listener.readString();
            this.selectButtonImage = ImageLoader.loadImage(this.selectButtonImage, path);
            this.selectButton = ImageLoader.loadSprite(key, this.selectButtonImage);
            this.selectButton.setAnimation(0);
            return;
        }
        if (command.equals("addAnyStart")) {
            String path = listener.readString();
            this.anyStartImage = ImageLoader.loadImage(this.anyStartImage, path);
            return;
        }
        // Must come before addSelectImage, which fills the array allocated here.
        if (command.equals("getSelectNum")) {
            this.selectImages = new Image[listener.readInt()];
            return;
        }
        // Fills the slots from the last one down, reading one number per slot for the path
        // /logo/words<n>.png; with 3 slots the first number read goes to slot 2.
        if (command.equals("addSelectImage")) {
            int length = this.selectImages.length;
            for (int i = length - 1; i >= 0; i--) {
                this.selectImages[i] = ImageLoader.loadImage(this.selectImages[i], new StringBuffer().append("/logo/words").append(listener.readInt()).append(".png").toString());
            }
            return;
        }
        if (command.equals("registerNewGame")) {
            newGameIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("registerReadMS")) {
            readMsIndex = (byte) listener.readInt();
            return;
        }
        // The index is read and dropped so later reads stay aligned with the script's arguments.
        if (command.equals("registerTeach")) {
            listener.readInt();
            return;
        }
        if (command.equals("registerAbout")) {
            aboutIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("registerHelp")) {
            helpIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("registerMore")) {
            moreIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("registerExite")) {
            exitIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("registerVolume")) {
            volumeIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("registerQQForum")) {
            qqForumIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("registerQQRank")) {
            qqRankIndex = (byte) listener.readInt();
            return;
        }
        if (command.equals("setGameInfo")) {
            listener.readInt();
            listener.readInt();
            return;
        }
        // Lays out the text with a 20-pixel margin on every side, resets the arrow blink counters
        // and switches to the scroll state 3.
        if (command.equals("synopsis")) {
            String text = listener.readString();
            this.frameCounterA = 0;
            this.frameCounterB = 0;
            layoutText(text, GameView.screenWidth - 40, GameView.screenHeight - 40);
            this.state = 3;
            return;
        }
        // When direct is false the user confirms in state 4; otherwise the text goes straight to
        // pendingText and GameView is asked to exit.
        if (command.equals("more")) {
            boolean direct = listener.readBoolean();
            this.moreText = listener.readString();
            if (!direct) {
                this.state = 4;
                return;
            } else {
                pendingText = this.moreText;
                setGameStarted();
                GameView.exitRequested = true;
                return;
            }
        }
        // endFlag decides whether a confirmed exit shows the state 4 prompt, and endText is what
        // that prompt hands on.
        if (command.equals("endGame")) {
            this.endFlag = listener.readBoolean();
            this.endText = listener.readString();
            return;
        }
        if (command.equals("initEnd")) {
            this.initDone = true;
            return;
        }
        if (command.equals("initPg")) {
            String text = listener.readString();
            String key = listener.readString();
            Image placeholder = null;
            this.wordSprite = ImageLoader.loadSprite(key, ImageLoader.loadImage(placeholder, text));
            return;
        }
        // wordSprite must already exist from initPg; resetting ticks, fade and input replays state
        // 9 from the start, and clearing needRedraw skips the title background in paint.
        if (command.equals("initWords")) {
            int wordIndex = listener.readInt();
            String text = listener.readString();
            listener.setWaiting(false);
            this.wordSprite.setAnimation(wordIndex);
            this.tickCounter = 0;
            this.inputEnabled = false;
            this.fadeAlpha = 255;
            layoutText(text, GameView.screenWidth - 40, GameView.screenHeight - 40);
            this.initDone = true;
            this.needRedraw = false;
            this.state = 9;
            return;
        }
        // Sends event 1101 with last argument 0, where the new game choice sends 1.
        if (command.equals("toBegin")) {
            BeginMidlet.getInstance().handleEvent(1101, 0, 0);
        }
    }

    /**
     * Stores the layout in static fields, so each call replaces the previous layout and puts
     * scrolling back to the top.
     */
    public static void layoutText(String text, int width, int height) {
        if (textRenderer == null) {
            textRenderer = new RichText();
        }
        textRenderer.setColor(3729433);
        textWidth = (short) textRenderer.layout(text, width, height, 0, 0, "", "");
        short lines = (short) RichText.getLineCount();
        textHeight = lines;
        scrollLimit = (short) (lines * RichText.lineHeight);
        scrollOffset = 0;
    }

    private static void setGameStarted() {
        BeginMidlet.gameStarted = true;
        BeginMidlet.paused = true;
    }

    /**
     * The script is stopped only when release is true; the text renderer is always dropped, so the
     * next layoutText builds a new one.
     */
    public final void releaseResources(boolean release) {
        this.titleImage = null;
        this.anyStartImage = null;
        this.selectButtonImage = null;
        this.frameSprite = null;
        this.logoImage = null;
        if (this.selectImages != null) {
            for (int i = 0; i < this.selectImages.length; i++) {
                this.selectImages[i] = null;
            }
        }
        this.selectImages = null;
        this.selectButton = null;
        this.selectedImage = null;
        if (release) {
            BeginMidlet.stopScript(this.script);
        }
        textRenderer = null;
    }
}
