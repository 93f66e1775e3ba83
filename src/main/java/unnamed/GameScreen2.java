/*
 * Base for a screen with two phases chosen by the static nextState: 0 shows a loading view and 1
 * runs the game. drawState and runState are the per-frame entry points. Each one switches on
 * nextState and either handles loading itself or hands off to the subclass's paint and update. Any
 * other value does nothing. While loading, drawState draws a black background, a progress bar
 * scaled from progress, and one tip from the static messages array, laid out into a shared
 * RichText.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2 {

    /**
     * These three are static, so every screen instance shares them; this class reads only
     * nextState.
     */
    public static byte state;
    public static byte nextState = -1;
    public static byte pendingState = -1;
    public BeginMidlet midlet;
    public int progress;
    public boolean drawable;
    public boolean updatable;
    public boolean inputEnabled;
    public boolean needsMessage;
    public int frame;
    
    /**
     * Called by runState in place of update while nextState is 0.
     */
    public abstract void updateLoading();

    /**
     * 绘制函数
     * @param g 画笔
     */
    public abstract void paint(Graphics g);

    public abstract void handleInput();
    
    public final void drawState(Graphics g) {
        switch (nextState) {
        /**
         * 加载
         */
        case 0:
            if (progress == 0 | progress == 1 && needsMessage) {
                /* 随机选择加载界面提示 */
                messageIndex = (short) GameUtil.randomInt(0, messages.length);
                // Resets an index equal to messages.length so the array read stays in range;
                // messages must be non-null and non-empty by now.
                if (messageIndex >= messages.length)
                    messageIndex = 0;
                if (messageBox == null)
                    messageBox = new RichText();
                messageBox.layout(messages
                        [messageIndex],
                        GameView.screenWidth - 50, GameView.screenHeight - 100, 0,
                        0);

                // Once progress has moved past 0, clearing the flag keeps the chosen tip on screen
                // for the following frames.
                needsMessage = false;
            }

            /* 绘制背景 */
            g.setColor(0x000000);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            /* 绘制加载进度 */
            g.setColor(0xc6ffff);
            g.fillRect(0, 100 - 2, GameView.screenWidth, 10);
            g.setColor(0x54afda);
            // progress is on a scale of 10: on a 240-pixel screen, progress 5 fills 5 * 236 / 10 =
            // 118 pixels, and 10 fills 236.
            g.fillRect(0, 100, progress * (GameView.screenWidth - 4) / 10, 6);

            /* 绘制加载信息 */
            g.setColor(0xff8400);

            // Covers a loading frame drawn before any tip was laid out, so drawLines always has
            // text to draw.
            if (messageBox == null) {
                messageBox = new RichText();
                messageIndex = (short) GameUtil.randomInt(0, messages.length);
                if (messageIndex >= messages.length)
                    messageIndex = 0;
                messageBox.layout(messages
                        [messageIndex],
                        GameView.screenWidth - 50, GameView.screenHeight - 100,
                        0, 0);
            }
            messageBox.drawLines(g, 25, 125, 0);
            break;

        /**
         * 运行
         */
        case 1:
            paint(g);
            break;

        default:
            break;
        }
    }

    /**
     * 调用更新
     */
    public final void runState() {
        switch (nextState) {
        /* 加载界面 */
        case 0:
            updateLoading();
            break;

        /* 运行 */
        case 1:
            update();
            break;

        default:
            break;
        }
    }

    /**
     * 运行状态下的更新
     */
    public abstract void update();
    
    /**
     * needsMessage starting true makes the first loading frame pick a tip.
     */
    public GameScreen2() {
        this.drawable = true;
        this.updatable = true;
        this.inputEnabled = true;
        this.needsMessage = true;

    }
    
    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * 存储对象的引用
     * @param midlet
     */
    public void setMidlet(BeginMidlet midlet) {
        this.midlet = midlet;
    }
    
    private RichText messageBox;

    /**
     * 当前提示信息索引
     */
    private short messageIndex;
    
    /**
     * 加载界面提示信息
     */
    public static String[] messages;

    
}
