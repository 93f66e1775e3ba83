/*
 * Runs the title menu. paint first shows a loading screen. After a fixed number of paints it loads
 * the menu script and starts the script's "init" entry. The script's callbacks arrive through
 * onResult and supply the cover, option labels, option indices and texts; "initEnd" then lets
 * paint draw the current view. view is the state that both paint and handleInput switch on. Input
 * moves between views, starts further script entries, or hands control to the midlet through
 * handleEvent or the static flags set in requestGameStart.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen driven by the "/mainMenu.s" script. Script callbacks fill in the cover, the option
 * labels and the option indices. view picks what is shown: 0 menu, 1 default-name prompt, 2
 * press-any-key, 3 synopsis text, 4 more-games page, 5 exit confirm.
 */
public final class MainScreen extends GameScreen2 implements ApiHandler {
    
    private Image coverImage;
    private Image logoImage;
    /**
     * Choice in the default-name prompt: 0 for the first button, 1 for the second. handleInput
     * toggles it, and paint highlights row 2 + confirmIndex.
     */
    private byte confirmIndex;
    /**
     * Option indices set by the register callbacks in onResult. Any index the script never
     * registers stays 0 and so matches option 0. In handleInput the first matching branch wins, in
     * the order new game, read, volume, exit, about, help, more.
     */
    private byte newGameIndex;
    private byte readMsIndex;
    private byte volumeIndex;
    private byte aboutIndex;
    private byte helpIndex;
    private byte moreIndex;
    private byte exitIndex;
    private ApiCall script;
    
    private RichText textLayout;
    private String synopsis;
    private String anyStartText;
    /**
     * textHeight is what RichText.layout returned for the synopsis, textTotal is the line count,
     * and scrollOffset is the first line drawn. Scrolling down stops once scrollOffset +
     * textHeight reaches textTotal.
     */
    private short textHeight;
    private short scrollOffset; 
    private short textTotal;
    
    /**
     * Advanced by one on each paint of the synopsis and passed to GameUtil.drawIndicators; reset
     * to 0 when a new synopsis arrives.
     */
    private short animX;
    private short animY;
    /**
     * Set from moreGameText or endGameText just before requestGameStart and exitRequested, when
     * the more-games page is confirmed or the "more" callback is direct.
     */
    public static String moreText;
    private String endGameText;
    private String moreGameText;
    /**
     * Set by the "endGame" callback. When it is false, confirming exit sets the start flags
     * directly instead of showing the more-games page.
     */
    private boolean endGameAllowed = false;
    /**
     * Becomes true only on the "initEnd" callback, and until then paint draws the loading screen.
     * Confirming the default-name prompt sets it false again.
     */
    private boolean initialized = false;
    
    /**
     * loading stays true until the script is loaded, so the load runs once; loadFrames counts
     * loading-screen paints up to that point.
     */
    private boolean loading = false;
    private int loadFrames;
    private int tickCounter = 0;
    
    private String[] options;
    public int selectedOption;
    
    public boolean needsRedraw;
    
    private byte view;
    /**
     * Set to 5 when exit is confirmed. This makes the more-games page publish endGameText, and
     * leaving the page then sets the start flags instead of returning to the menu.
     */
    private byte endMode;
   
    
    /**
     * Starts on the press-any-key view with loading pending, so the first paints show the loading
     * screen.
     */
    public MainScreen() {
        this.nextState = 1;
        this.view = 2;
        this.needsRedraw = true;
        this.loading = true;
        this.loadFrames = 0;
    }
    
   
    
    public final void paint(Graphics g) {
        if (initialized) {
            if (this.needsRedraw) {
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (this.coverImage != null) {
                    // Anchor 20 is TOP | LEFT, so the cover is drawn from the top-left corner.
                    g.drawImage(this.coverImage, 0, 0, 20);
                }
            }
            
            
            switch (this.view) {
                case 0:
                    // Only the selected label is drawn, centred at the bottom (anchor 33 is BOTTOM
                    // | HCENTER) in the large plain system font. The more-games option gets its
                    // own colour.
                    if (this.selectedOption == this.moreIndex) {
                    g.setColor(0x30FF00);
                } else {
                    g.setColor(0xFF7E00);
                }
                g.setFont(Font.getFont(0,0,16));
                g.drawString(this.options[this.selectedOption], GameView.screenWidth / 2, GameView.screenHeight - 12, 33);
                
                break;
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    String[] confirmButtons = new String[]{"是", "否"};
                    String confirmText = "是是否使用默认名字否";
                    // The measured string is the title with one extra character on each side. The
                    // box is therefore wider than the title, and indenting the title by one
                    // character's width centres it.
                    int boxWidth = GameView.font.stringWidth(confirmText);
                    // Four rows of font height + 4, plus 5 pixels, because + binds before <<. With
                    // a 12-pixel font this is 16 * 4 + 5 = 69. The rows are the title, the default
                    // name and the two buttons.
                    int totalHeight = (GameView.font.getHeight() + 4 << 2) + 5;
                    // Centres the box, since - binds before >>: a 176-wide screen and a 120-wide
                    // box give boxX = 28.
                    int boxX = GameView.screenWidth - boxWidth >> 1;
                    int boxY = GameView.screenHeight - totalHeight >> 1;
                    WarScreen.fillRoundBox(g, boxX, boxY, boxWidth, totalHeight);
                    g.setFont(GameView.font);
                    g.setColor(0x37EB1A);
                    g.drawString("是否使用默认名字", boxX + GameView.font.stringWidth("是"), boxY + 4, 0);
                    g.setColor(0xffffff);
                    g.drawString("汤姆", GameView.screenWidth >> 1, boxY + GameView.font.getHeight() + 4 + 2, 17);
                    for (int i = 0; i < confirmButtons.length; i++) {
                        if (i == this.confirmIndex) {
                            // The highlight frame sits on row 2 + confirmIndex, the same row as
                            // the selected button's label.
                            WarScreen.drawGradientFrame(g, boxX + 2, boxY + (GameView.font.getHeight() + 4) * (2 + this.confirmIndex), boxWidth - 4, GameView.font.getHeight() + 4);
                            g.setColor(0xFFE400);
                        } else {
                            g.setColor(0);
                        }
                        g.drawString(confirmButtons[i], GameView.screenWidth >> 1, boxY + (GameView.font.getHeight() + 4) * (i + 2) + 2, 17);
                    }
                    
                    break;
                case 2:
                    // Blinks the prompt: it shows on 3 of every 5 frames. tickCounter also gates
                    // input in handleInput.
                    if(tickCounter++ % 5 > 1){
                        g.setFont(GameView.font);
                        g.setColor(0xffffff);
                    g.drawString(this.anyStartText, GameView.screenWidth / 2, GameView.screenHeight - 12, 33);
                }
                this.needsRedraw = true;
                
                break;
                case 3:
                    WarScreen.fillRoundBox(g, 0, 0, GameView.screenWidth, GameView.screenHeight);
                    // Width and half height of the arrow image. The clip w x h shows only the
                    // image's top half, drawn with anchor 24 (TOP | RIGHT) 3 pixels in from the
                    // bottom-right corner; the full clip is then restored for the text.
                    short w = (short)WarScreen.arrowImage.getWidth();
                    short h = (short)(WarScreen.arrowImage.getHeight() / 2);
                    g.setClip(GameView.screenWidth - w - 3, GameView.screenHeight - h - 3, w, h);
                    g.drawImage(WarScreen.arrowImage, GameView.screenWidth - 3, GameView.screenHeight - h - 3, 24);
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    // Draws from line scrollOffset at (10, 20), matching the screenWidth - 20 by
                    // screenHeight - 40 area the text was laid out in.
                    this.textLayout.drawLines(g, 10, 20, this.scrollOffset);
                    GameUtil.drawIndicators(g, this.scrollOffset, this.textHeight, this.textTotal, this.animX, this.animY);
                    this.animX++;
                    this.animY++;
                    
                    break;
                case 4:
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    g.setColor(0x00ffff);
                    // The logo is loaded on the first paint of this page and kept in logoImage.
                    // The page is still drawn, without the logo, if loading gives null.
                    if(logoImage==null){
                        logoImage = ImageLoader.loadImage(logoImage, "/logo/logo_5.png");
                    }
                    if(logoImage!=null){
                        g.drawImage(logoImage, GameView.screenWidth>>1, GameView.screenHeight>>1, Graphics.VCENTER|Graphics.HCENTER);
                    }
                    g.drawString("更多精彩游戏", GameView.screenWidth / 2, GameView.screenHeight / 2 - GameView.font.getHeight()-1, 17);
                    
                    g.drawString("尽在游戏频道", GameView.screenWidth / 2, GameView.screenHeight / 2, 17);
                    g.drawString("wap.games.example", GameView.screenWidth / 2, GameView.screenHeight / 2 + GameView.font.getHeight(), 17);
                    // Soft-key labels: anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which
                    // puts them in the bottom corners.
                    g.drawString("确认", 3, GameView.screenHeight - 3, 36);
                    g.drawString("退出", GameView.screenWidth - 3, GameView.screenHeight - 3, 40);
                    
                    break;
                case 5:
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    g.setColor(0x00ffff);
                    g.drawString("确定退出", GameView.screenWidth / 2, GameView.screenHeight / 2, 17);
                    
                    // handleInput treats key mask 524288 as confirm and 262144 as a return to the
                    // menu on this view.
                    g.drawString("否", 1, GameView.screenHeight - 2, 36);
                    g.drawString("是", GameView.screenWidth - 1, GameView.screenHeight - 2, 40);
            }
            
        } else {
            // System.gc runs on the first 30 loading paints, while loadFrames is 0 to 29, before
            // any resource is loaded.
            if (this.loadFrames < 30) {
                System.gc();
            }
            
            // The post-increment compares the old value, so the load happens on the 32nd loading
            // paint, when loadFrames is 31. loading then turns false, so the load never repeats,
            // even when initialized is later cleared.
            if (this.loading && this.loadFrames++ > 30) {
                WarScreen.arrowImage = ImageLoader.loadImage(WarScreen.arrowImage, "/ui/selorback.png");
                this.script = ImageLoader.loadScript("/mainMenu.s", this);
                // The script must be started before "init" is dispatched, because init's callbacks
                // arrive via onResult and fill options and indices.
                BeginMidlet.startScript(this.script);
                this.script.start("init");
                this.loading = false;
            }
            
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            g.setColor(0x00ffff);
            g.drawString("载入中 ...", GameView.screenWidth / 2, GameView.screenHeight / 2, 17);
        }
    }
    
    public final void update() {
    }
    
    public final void handleInput() {
        // Nothing is done when no key or only the mask value 1 is held.
        if (KeyState.pressedKeys == 0 || KeyState.pressedKeys == 1) {
            return;
        }
        switch (view) {
            case 0:
                MainScreen self = this;
                // Forward wraps from the last option to 0, and back wraps from 0 to the last. With
                // four options, 3 goes to 0 and 0 goes to 3.
                if (KeyState.isPressed(65664)) {
                    if (self.selectedOption < self.options.length - 1) {
                        self.selectedOption++;
                    } else {
                        self.selectedOption = 0;
                    }                    
                    self.needsRedraw = true;
                } else if (KeyState.isPressed(32800)) {
                    if (self.selectedOption > 0) {
                        self.selectedOption--;
                    } else {
                        self.selectedOption = self.options.length - 1;
                    }                    
                    self.needsRedraw = true;
                } else if (KeyState.isPressed(131136)) {
                    // Exit and new game switch view locally. Read and volume pass the frame and an
                    // event code to the midlet. About, help and more start script entries whose
                    // callbacks come back through onResult.
                    if (self.selectedOption == self.newGameIndex) {
                        self.needsRedraw = true;
                        this.view = 1;
                    } else if (self.selectedOption == self.readMsIndex) {
                        self.midlet.handleEvent(self.frame, 1, 0);
                    } else if (self.selectedOption == self.volumeIndex) {
                        self.midlet.handleEvent(self.frame, 2, 0);
                    } else if (self.selectedOption == self.exitIndex) {
                        this.view = 5;
                    } else if (self.selectedOption == self.aboutIndex) {
                        self.script.start("About");
                    } else if (self.selectedOption == self.helpIndex) {
                        self.script.start("help");
                    } else if (self.selectedOption == self.moreIndex) {
                        self.script.start("moreGame");
                    }					
                }
                break;
            case 1:
                self = this;                
                // Either key mask flips confirmIndex between 0 and 1.
                if (KeyState.isPressed(16896) || KeyState.isPressed(8200)) {
                    self.confirmIndex = (self.confirmIndex == 0) ? (byte)1 : 0;
                } else if (KeyState.isPressed(393280)) {
                    // Both choices clear initialized, so paint shows the loading screen until the
                    // script sends "initEnd" again. Choice 0 sets the default leader name,
                    // restores curCount to maxCount and raises event 1101. Choice 1 forwards the
                    // frame and the selected menu option.
                    switch (self.confirmIndex) {
                        case 0:
                            BeginMidlet.leaderName = "汤姆";
                            BeginMidlet.curCount = BeginMidlet.maxCount;
                            self.midlet.handleEvent(1101, 0, 0);
                            self.initialized = false;
                            break;
                        case 1:
                            self.midlet.handleEvent(self.frame, self.selectedOption, 0);
                            self.initialized = false;
                    }					
                }
                break;
            case 2:
                self = this;
                // Input is ignored until the prompt has been painted at least five times.
                if (this.tickCounter < 5) break;
                if (KeyState.isPressed(131136)) {
                    
                    self.view = 0;
                    self.needsRedraw = true;
                    self.tickCounter = 0;
                }
                break;
                case 3:
                    self = this;
                
                // Returns to the menu. The other two keys scroll by one line within 0 to textTotal
                // - textHeight; textHeight 5 and textTotal 12 allow offsets 0 to 7. Any other key
                // is cleared from pressedKeys.
                if (KeyState.isPressed(524288)) {
                    this.resetState();
                } else if (KeyState.isPressed(8200)) {
                    if (this.scrollOffset > 0) {
                        self.scrollOffset--;
                    }
                } else if (KeyState.isPressed(16896)) {
                    if (this.scrollOffset + this.textHeight < this.textTotal) {
                        self.scrollOffset++;
                    }
                } else
                    KeyState.pressedKeys = 0;
                break;
            case 4:
                self = this;
                
                // endMode 5 means the page came from the exit confirmation, so confirm publishes
                // endGameText; otherwise it publishes moreGameText from the "more" callback.
                if (KeyState.isPressed(262144)) {
                    if (this.endMode == 5) {
                        moreText = self.endGameText;
                    } else {
                        moreText = self.moreGameText;
                    }
                    requestGameStart();
                    GameView.exitRequested = true;
                    
                } else if (KeyState.isPressed(524288)) {
                    // On the exit path, leaving sets the start flags without going back to the
                    // menu.
                    if (this.endMode == 5) {
                        requestGameStart();
                        return;
                    }
                    this.resetState();
                }
                break;
            case 5:
                self = this;
                
                // Confirm records the exit path in endMode, and shows the more-games page only if
                // the "endGame" callback allowed it.
                if (KeyState.isPressed(524288)) {
                    this.endMode = 5;
                    if (this.endGameAllowed) {
                        this.view = 4;
                    } else {
                        requestGameStart();
                        return;
                    }
                } else if (KeyState.isPressed(262144))
                    this.resetState();
                break;
        }
    }
    private void resetState() {
        view = 0;
        this.needsRedraw = true;
    }
    public final void updateLoading() {
    }
    /**
     * Dispatches menu-script callbacks by method name, reading each callback's arguments from
     * script in order. "getSelectNum" must come before "addSelectString", which fills as many
     * slots as the array has.
     */
    public final void onResult(ApiCall script, String method) {
        int size;
        if (method.equals("addFengMian")) {
            String coverPath = script.readString();
            this.coverImage = ImageLoader.loadImage(this.coverImage, coverPath);
        } else if (method.equals("getSelectNum")) {
            int special = script.readInt();
            this.options = new String[special];                        
        } else {
            if (method.equals("addSelectString")) {
                // Fills from the last slot down, so the first string read lands in the last slot:
                // reads a, b, c give {c, b, a}.
                for (int i = (size = this.options.length)- 1; i >= 0; --i) {
                    this.options[i] = script.readString();
                }
            } else if (method.equals("addAnyStart")) {
                this.anyStartText = script.readString();
            } else if (method.equals("registerNewGame")) {
                this.newGameIndex = (byte) script.readInt();
            } else if (method.equals("registerReadMS")) {
                this.readMsIndex = (byte) script.readInt();
            } else if (method.equals("registerVolume")) {
                this.volumeIndex = (byte) script.readInt();
            } else if (method.equals("registerTeach")) {
                // The argument is consumed, but no index is kept for it.
                script.readInt();
            } else if (method.equals("registerAbout")) {
                this.aboutIndex = (byte) script.readInt();
            } else if (method.equals("registerHelp")) {
                this.helpIndex = (byte) script.readInt();
            } else if (method.equals("registerMore")) {
                this.moreIndex = (byte) script.readInt();
            } else if (method.equals("registerExite")) {
                this.exitIndex = (byte) script.readInt();
            } else if (method.equals("synopsis")) {
                this.synopsis = script.readString();
                animX = 0;
                animY = 0;
                String text = this.synopsis;
                MainScreen self = this;
                if (this.textLayout == null) {
                    self.textLayout = new RichText();
                }
                // Lays the text out 20 pixels narrower and 40 shorter than the screen. It then
                // resets the scroll position and switches to the synopsis view.
                self.textHeight = (short) self.textLayout.layout(text, GameView.screenWidth - 20, GameView.screenHeight - 40, 0, 0);
                self.textTotal = (short)RichText.getLineCount();             
                self.scrollOffset = 0;
                view = 3;
            } else if (method.equals("more")) {
                // A true first argument skips the more-games page and sets the start flags at
                // once. False shows the page, which publishes this text later on confirm.
                boolean direct = script.readBoolean();
                this.moreGameText = script.readString();
                if (direct) {
                    moreText = this.moreGameText;
                    requestGameStart();
                    GameView.exitRequested = true;
                } else {
                    this.view = 4;
                }
            } else if (method.equals("endGame")) {
                this.endGameAllowed = script.readBoolean();
                this.endGameText = script.readString();
            } else if (method.equals("initEnd")) {
                // Ends the loading screen; paint draws the current view from the next frame on.
                this.initialized = true;
            } else if (method.equals("menuHelp")) {
                String text = script.readString();
                WarScreen.helpText = text;
            }
        }
    }
    /**
     * Sets the two static BeginMidlet flags raised by the exit, more-games and direct "more"
     * paths.
     */
    private static void requestGameStart() {
        BeginMidlet.gameStarted = true;
        BeginMidlet.paused = true;
    }
    /**
     * Clears the cover and the option labels and drops the array. The menu view reads options, so
     * "getSelectNum" and "addSelectString" must refill it before that view is shown again.
     */
    public final void releaseResources() {
        this.coverImage = null;
        if (this.options != null) {
            for (int i = 0; i < this.options.length; i++) {
                this.options[i] = null;
            }
        }				
        this.options = null;
    }
}
