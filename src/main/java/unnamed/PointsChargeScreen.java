/*
 * Runs a full-screen points-account scene: it tops up points from a typed whole amount, fetches
 * the balance, queries charge and consumption records, shows help text, and confirms a purchase
 * that other code starts through open. paint and handleInput both branch on the shared mode and
 * subMode bytes. The show* methods and enterMode set those bytes together with message, menuItems
 * and cursor. Server actions call startRequest, which sets busy and starts run on a worker thread;
 * run posts an XML request over HttpConnection, parses reply fields into hRet, balance and others,
 * and sets connected at the end. While busy, handleInput polls connected and hRet to pick the
 * success or failure screen, so a request's outcome is applied in handleInput, not in run.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Singleton scene reached through getInstance, so its screen state and request fields carry over
 * between visits; it also listens for the date form's commands and is the Runnable behind each
 * request thread.
 */
public final class PointsChargeScreen extends GameScreen2 implements ApiHandler, Runnable, CommandListener {
    /**
     * Thread for the current request; startRequest creates and starts a new one each time.
     */
    private Thread worker;
    private static PointsChargeScreen instance;
    /**
     * Top-level screen: 0 main menu, 1 charge, 2 balance with a follow-up menu, 3 balance and
     * record queries, 4 help text, 5 purchase confirmation; on the main menu, cursor c selects
     * mode c+1.
     */
    private byte mode;
    /**
     * Step within a mode: in mode 1, 0 is amount entry, 11 charge confirmation and 12 the result
     * menu; in mode 3, 0 is the record-type menu, 31 and 32 are the two query forms and 33 shows
     * results.
     */
    private byte subMode;
    private String[] menuItems;
    private String message;
    private String hint;
    /**
     * Focused row; in the query forms rows 0 and 1 are dropdowns and 2 is the query button.
     */
    private byte cursor;
    /**
     * Counts non-busy paints and drives the caret blink in amount entry.
     */
    private int frameCount;
    /**
     * Whole currency units, 0 to 100 when typed or the price passed to open; points shown for a
     * charge are amount*100.
     */
    private int amount;
    private ApiCall listener;
    /**
     * keyMasks[d] is the KeyState bit for digit d.
     */
    private int[] keyMasks;
    /**
     * Choice lists for the two dropdown rows of a query form, indexed by cursor.
     */
    private String[][] options;
    /**
     * Text currently shown in each dropdown row; updated when a choice is committed.
     */
    private String[] optionLabels;
    private byte[] optionSelected;
    /**
     * True while the focused dropdown list is open; up and down then move within the list, and
     * back is ignored.
     */
    private boolean expanded;
    private DateField dateField;
    private Command okCommand;
    private Command cancelCommand;
    private String response;
    private String path;
    private DataInputStream input;
    private DataOutputStream output;
    private HttpConnection connection;
    private String requestXml;
    private String gameName;
    private String cpId;
    private String serviceId;
    private String channelId;
    private String sender;
    private String versionId;
    private String msgType;
    private String userId;
    private String fid;
    private String consumeCode;
    private String transId;
    private String key;
    private String startDate;
    private String endDate;
    private String startSequence;
    private String recordCount;
    private String queryType;
    private int payType;
    private String packageId;
    /**
     * Result code from the reply; isHRetOk treats 0 as success, and startRequest presets 1 so the
     * failure text shows unless a parsed reply sets 0.
     */
    private int hRet;
    private int balance;
    private int userIdType;
    private String userLabel;
    private String cpName;
    /**
     * True from startRequest until handleInput applies the outcome; paint then shows only
     * connection status.
     */
    private boolean busy;
    /**
     * Set once a reply body is read; it is only printed.
     */
    private boolean success;
    /**
     * False while the worker runs; run sets it true at its end whether or not the request
     * succeeded.
     */
    private boolean connected;
    /**
     * Static scroll state shared by every drawWrappedText call, so only the most recently changed
     * text keeps its position.
     */
    private static short scrollOffset = 0;
    private static String lastText = "";
    /**
     * Cached wrap result for lastText: alternating entries of line text and that line's anchor as
     * a decimal string.
     */
    private static Vector lines;
    private static short scrollTicks;
    /**
     * Lines drawn by the latest drawWrappedText call; paint places menus and boxes at lineCount*20
     * below the message, so drawWrappedText must run first in each paint.
     */
    private static byte lineCount = 0;

    /**
     * Private so that getInstance is the only way to build the scene; sets the fixed request
     * fields, and connected starts true.
     */
    private PointsChargeScreen() {
        options = new String[2][];
        response = null;
        path = "";
        connection = null;
        gameName = "DOTA\u82f1\u96c4-\u9f99\u65cf\u6218\u4e89";
        cpId = "YOUR_CP_ID";
        serviceId = "YOUR_CP_SERVICE_ID";
        channelId = "YOUR_CHANNEL_ID";
        sender = "202";
        versionId = "2_0_0";
        fid = "1000";
        key = "";
        startSequence = "1";
        recordCount = "";
        cpName = "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4";
        busy = false;
        success = false;
        connected = true;
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static PointsChargeScreen getInstance() {
        if (instance == null) {
            instance = new PointsChargeScreen();
        }
        return instance;
    }

    /**
     * Resets to mode 0 with four entries; handleInput maps entry c to mode c+1.
     */
    private void showMainMenu() {
        mode = 0;
        cursor = 0;
        menuItems = new String[]{"\u5e10\u6237\u5145\u503c", "\u67e5\u8be2\u4f59\u989d", "\u660e\u7ec6\u67e5\u8be2", "\u70b9\u6570\u5e2e\u52a9"};
    }

    /**
     * Clears the entry box and builds the digit masks; 1 << i + 1 parses as 1 << (i + 1), so digit
     * 0 maps to bit 2 and digit 9 to bit 1024.
     */
    private void showAmountInput() {
        mode = 1;
        cursor = 0;
        subMode = 0;
        amount = 0;
        keyMasks = new int[10];
        for (int i = 0; i < keyMasks.length; i++) {
            keyMasks[i] = 1 << i + 1;
        }
        message = "\u8bf7\u8f93\u5165\u201c1-100\u5143\u201d\u4efb\u610f\u6574\u6570\u91d1\u989d";
        hint = "[\u63d0\u793a\uff1a1\u5143\u94b1\u53ef\u5145\u503c100\u70b9\u70b9\u6570\uff0c\u6bcf\u6708\u5145\u503c\u4e0a\u9650\u4e3a10000\u70b9]";
    }

    /**
     * Stays in mode 1 with subMode 12; for amount 5 the success text reports 500 points. The four
     * entries are handled by handleInput, where the last one returns to the main menu.
     */
    private void showChargeResult(boolean ok) {
        subMode = 12;
        if (ok) {
            message = new StringBuffer()
                    .append("\u5c0a\u656c\u7684 \u5ba2\u6237\uff0c\u60a8\u597d\u60a8\u5df2\u6210\u529f\u901a\u8fc7\u4fe1\u606f\u8d39\u5bf9\u60a8\u7684\u70b9\u6570\u5e10\u6237\u8fdb\u884c\u5145\u503c/n\u6e38\u620f\u70b9\u6570\uff1a").append(amount * 100).append("/n\u6b64\u6b21\u70b9\u6570\u5145\u503c\u5171\u6536\u53d6").append(amount).append("\u4eba\u6c11\u5e01\u3002\u5982\u6709\u7591\u95ee\uff0c\u8bf7\u54a8\u8be210086\uff0c\u4e2d\u56fd\u79fb\u52a8\u3002").toString();
        } else {
            message = "\u5bf9\u4e0d\u8d77\uff0c\u5145\u503c\u5931\u8d25\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u65b0\u5145\u503c\u6216\u8054\u7cfb\u5ba2\u670d\uff01";
        }
        cursor = 0;
        menuItems = new String[]{"\u7ee7\u7eed\u5145\u503c", "\u67e5\u8be2\u4f59\u989d", "\u660e\u7ec6\u67e5\u8be2", "\u70b9\u6570\u4e13\u533a"};
    }

    /**
     * Enters mode 3 with the record-type menu; the balance shown is whatever run last parsed.
     */
    private void showBalance() {
        mode = 3;
        subMode = 0;
        message = new StringBuffer().append("\u60a8\u5f53\u524d\u7684\u70b9\u6570\u4f59\u989d\u4e3a").append(balance).append("\u70b9\uff01").toString();
        cursor = 0;
        menuItems = new String[]{"\u70b9\u6570\u5145\u503c\u8bb0\u5f55", "\u70b9\u6570\u6d88\u8d39\u8bb0\u5f55"};
    }

    /**
     * Enters mode 5 and builds the confirmation text from gameName, cpName and amount; "/n"
     * markers become line breaks in drawWrappedText. subMode is left unchanged.
     */
    private void showPurchaseConfirm() {
        mode = 5;
        message = new StringBuffer()
                .append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a/n\u6e38\u620f\u540d\u79f0\uff1a").append(gameName).append("/n\u670d\u52a1\u63d0\u4f9b\u5546\uff1a").append(cpName).append("/n\u8d44\u8d39\u8bf4\u660e\uff1a").append(amount).append("\u5143\u3002\u5982\u679c\u60a8\u7684\u70b9\u6570\u5e10\u6237\u4f59\u989d\u4e0d\u8db3\uff0c\u7cfb\u7edf\u5c06\u81ea\u52a8\u4ece\u8bdd\u8d39\u5e10\u6237\u4e2d\u8865\u8db3\u76f8\u5e94\u91d1\u989d\u3002").append("/n\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002\u4e2d\u56fd\u79fb\u52a8").toString();
    }

    /**
     * mode is set before the switch, so values with no case, such as 0 and 5, change the mode but
     * keep the current text and menu.
     */
    private void enterMode(int newMode) {
        mode = (byte) newMode;
        switch (newMode) {
            case 1:
                showAmountInput();
                break;
            // Balance screen with a three-entry menu that handleInput case 2 resolves by cursor
            // index.
            case 2:
                this.mode = 2;
                this.message = new StringBuffer()
                        .append("\u60a8\u5f53\u524d\u7684\u70b9\u6570\u4f59\u989d\u4e3a").append(this.balance).append("\u70b9\uff01").toString();
                this.cursor = 0;
                this.menuItems = new String[]{"\u5e10\u6237\u5145\u503c", "\u660e\u7ec6\u67e5\u8be2", "\u70b9\u6570\u4e13\u533a"};
                break;
            case 3:
                showBalance();
                break;
            // Help text only; handleInput case 4 accepts just the back key.
            case 4:
                this.mode = 4;
                this.message = "\u6e38\u620f\u70b9\u6570\uff1a\u6e38\u620f\u70b9\u6570\u662f\u79fb\u52a8\u68a6\u7f51\u6e38\u620f\u9891\u9053\u7684\u4e3a\u7528\u6237\u63d0\u4f9b\u7684\u4e00\u79cd\u6e38\u620f\u652f\u4ed8\u65b9\u5f0f\uff0c\u7528\u6237\u53ef\u4ee5\u4f7f\u7528\u8d26\u6237\u4e2d\u7684\u70b9\u6570\u6765\u8d2d\u4e70\u6e38\u620f\u6216\u6d88\u8d39\u6e38\u620f\u9053\u5177\u3002/n /n\u70b9\u6570\u5145\u503c\uff1a\u6bcf\u4e2a\u7528\u6237\u5728\u79fb\u52a8\u68a6\u7f51\u6e38\u620f\u9891\u9053\u90fd\u6709\u81ea\u5df1\u7684\u8d26\u6237\uff0c\u7528\u6237\u53ef\u4ee5\u901a\u8fc7\u8bdd\u8d39\u8d2d\u4e70\u70b9\u6570\u7684\u65b9\u5f0f\u7ed9\u81ea\u5df1\u7684\u8d26\u6237\u5145\u503c\uff0c1\u5143\u8bdd\u8d39\u53ef\u8d2d\u4e70100\u70b9\u70b9\u6570\uff0c\u6bcf\u6708\u6700\u591a\u53ef\u4ee5\u8d2d\u4e70100\u5143\u537310000\u70b9\u70b9\u6570\u3002/n /n\u70b9\u6570\u8d26\u6237\uff1a\u6bcf\u4e2a\u7528\u6237\u7684\u624b\u673a\u53f7\u7801\u5728\u79fb\u52a8\u68a6\u7f51\u6e38\u620f\u9891\u9053\u90fd\u6709\u4e00\u4e2a\u56fa\u5b9a\u7684\u70b9\u6570\u8d26\u6237\uff0c\u7528\u6237\u53ef\u4ee5\u4f7f\u7528\u8d26\u6237\u5185\u7684\u70b9\u6570\u8d2d\u4e70\u6e38\u620f\u548c\u5728\u4e0d\u540c\u7684\u6e38\u620f\u4e2d\u8d2d\u4e70\u9053\u5177\uff0c\u70b9\u6570\u8d26\u6237\u5e76\u4e0d\u662f\u7528\u6237\u5728\u67d0\u6b3e\u6e38\u620f\u4e2d\u7684\u6e38\u620f\u8d26\u6237\u3002";
                break;
        }
    }

    /**
     * Clears to white (16777215 is 0xFFFFFF); 255 is pure blue and 0 black. The anchors are MIDP
     * constants: 20 TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT.
     */
    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // While busy, nothing else is drawn: the failure text appears only once the worker has
        // finished and hRet is not 0, and the connecting text appears otherwise.
        if (busy) {
            if (connected && !isHRetOk()) {
                g.setColor(255);
                g.drawString("\u8fde\u63a5\u5931\u8d25", 20, 20, 20);
                g.drawString("\u8fd4\u56de", GameView.screenWidth - 5, GameView.screenHeight - 5, 40);
            } else {
                g.setColor(255);
                g.drawString("\u8fde\u63a5\u4e2d...", 20, 20, 20);
            }
            return;
        }
        g.setColor(255);
        g.drawString("\u8fd4\u56de", GameView.screenWidth - 5, GameView.screenHeight - 5, 40);
        // Counted only when not busy, so the caret blink pauses during requests.
        frameCount++;
        switch (mode) {
            case 0:
                drawMenu(g, 40);
                break;
            case 1:
                drawWrappedText(g, message, 20, 20, GameView.screenWidth - 40, GameView.screenHeight - 40, 20, 0);
                if (subMode == 11) {
                    g.drawString("\u786e\u5b9a", 5, GameView.screenHeight - 5, 36);
                } else if (subMode == 12) {
                    // The result menu starts one row below the wrapped message.
                    drawMenu(g, 20 + lineCount * 20);
                } else if (subMode == 0) {
                    g.setColor(0);
                    // Entry box directly below the message, sized to one line of text plus
                    // padding.
                    g.drawRect(30, 20 + lineCount * 20, GameView.screenWidth - 60, GameView.fontHeight + 4);
                    // The caret shows on frames where frameCount % 4 is 0 or 1, giving a two-on,
                    // two-off blink.
                    if (cursor == 0 && frameCount % 4 < 2) {
                        g.setColor(0);
                        // Caret sits after the digits, assuming every digit is as wide as "0":
                        // amount 45 puts it at 32 + 2 * width("0").
                        g.drawRect(32 + new StringBuffer().append("").append(amount).toString().length() * GameView.font.stringWidth("0"), 21 + lineCount * 20, 1, GameView.fontHeight + 2);
                    } else if (cursor == 1) {
                        g.setColor(255);
                        // The focus box for the confirm button is drawn wider than the screen and
                        // clipped, so only its top and bottom edges show inside the clip.
                        g.setClip(30, 44 + lineCount * 20, GameView.screenWidth - 60, GameView.fontHeight + 4);
                        g.drawRect(0, 44 + lineCount * 20, GameView.screenWidth - 2, GameView.fontHeight + 2);
                        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    }
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("").append(amount).toString(), 32, 22 + lineCount * 20, 20);
                    g.setColor(255);
                    g.drawString("[\u786e\u5b9a]", GameView.screenWidth >> 1, 45 + lineCount * 20, 17);
                    g.setColor(0);
                    // The hint is drawn after the box and button, so lineCount above still refers
                    // to the message's lines.
                    drawWrappedText(g, hint, 20, GameView.screenHeight >> 1, GameView.screenWidth - 40, GameView.screenHeight - 40, 20, 0);
                    g.setColor(255);
                    g.drawString("\u5220\u9664", 5, GameView.screenHeight - 5, 36);
                }
                break;
            case 2:
                drawWrappedText(g, message, 20, 20, GameView.screenWidth - 40, GameView.screenHeight - 40, 20, 0);
                drawMenu(g, 40 + lineCount * 20);
                break;
            case 3:
                drawQueryResults(g);
                break;
            case 4:
                drawWrappedText(g, message, 15, 15, GameView.screenWidth - 30, GameView.screenHeight - 40, 0, 0);
                break;
            case 5:
                g.setColor(255);
                g.drawString("\u786e\u5b9a", 5, GameView.screenHeight - 5, 36);
                drawWrappedText(g, message, 15, 15, GameView.screenWidth - 30, GameView.screenHeight - 40, 20, 0);
                break;
        }
    }

    /**
     * Draws mode 3: the message, then the record-type menu, or in subMode 31 and 32 the two
     * dropdown rows and the query button; subMode 33 shows only the message.
     */
    private void drawQueryResults(Graphics g) {
        drawWrappedText(g, message, 20, 20, GameView.screenWidth - 40, GameView.screenHeight - 40, 20, 0);
        if (subMode == 0) {
            drawMenu(g, 40 + lineCount * 20);
        } else if (subMode == 31 || subMode == 32) {
            for (int i = 0; i < menuItems.length; i++) {
                // Row labels are right-anchored at colX and their current values are left-anchored
                // two pixels to the right of it.
                int colX = (GameView.screenWidth >> 1) - 20;
                g.drawString(menuItems[i], colX, 40 + i * 20, 24);
                g.drawString(optionLabels[i], colX + 2, 40 + i * 20, 20);
                if (cursor == i) {
                    if (expanded) {
                        g.setColor(16777215);
                        // The open list's box covers the current label row plus one row per
                        // choice.
                        g.drawRect(colX + 1, 39 + i * 20, GameView.screenWidth >> 1, (options[i].length + 1) * (GameView.fontHeight + 2));
                        g.drawRect(colX + 1, 39 + i * 20, GameView.screenWidth >> 1, (options[i].length + 1) * (GameView.fontHeight + 2));
                        g.setColor(255);
                        g.drawString(optionLabels[i], colX + 2, 40 + i * 20, 20);
                        for (int j = 0; j < options[i].length; j++) {
                            // The highlighted choice gets a box; list rows start one row below the
                            // dropdown and step 20 pixels.
                            if (optionSelected[i] == j) {
                                g.setColor(3355647);
                                g.drawRect(colX + 1, 59 + i * 20 + j * 20, GameView.screenWidth >> 1, GameView.fontHeight + 2);
                            }
                            g.drawString(options[i][j], colX + 2, 60 + i * 20 + j * 20, 20);
                        }
                    } else {
                        g.setColor(255);
                        g.drawRect(colX + 1, 39 + i * 20, GameView.screenWidth >> 1, GameView.fontHeight + 2);
                    }
                }
            }
            g.setColor(255);
            g.drawString("[\u67e5\u8be2]", GameView.screenWidth >> 1, GameView.screenHeight >> 1, 17);
            // Cursor 2 is the query button, drawn at mid-screen.
            if (cursor == 2) {
                g.drawRect(0, (GameView.screenHeight >> 1) - 1, GameView.screenWidth - 2, GameView.fontHeight + 2);
            }
        }
    }

    /**
     * Draws centred entries 20 pixels apart from baseY, boxing the one at cursor.
     */
    private void drawMenu(Graphics g, int baseY) {
        for (int i = 0; i < menuItems.length; i++) {
            g.setColor(255);
            g.drawString(menuItems[i], GameView.screenWidth >> 1, baseY + i * 20, 17);
            if (cursor == i) {
                g.setColor(255);
                g.drawRect(0, baseY - 1 + i * 20, GameView.screenWidth - 2, GameView.fontHeight + 2);
            }
        }
    }

    /**
     * Polled each frame; while busy it only waits for run, otherwise it dispatches keys by mode.
     */
    public final void handleInput() {
        if (busy) {
            if (connected) {
                // Success: a charge shows its result, a record query moves to subMode 33, a
                // purchase ends the scene, and a balance fetch rebuilds the current mode with the
                // new balance.
                if (isHRetOk()) {
                    if (subMode == 11) {
                        showChargeResult(true);
                    } else if (subMode == 31 || subMode == 32) {
                        subMode = 33;
                        cursor = 0;
                    } else if (mode == 5) {
                        // Notifies the purchase caller with "result" and leaves the scene.
                        listener.start("result");
                        GameView.removeScene(this);
                        if (worker != null) {
                            worker = null;
                        }
                    } else {
                        enterMode(mode);
                    }
                    busy = false;
                } else if (KeyState.isPressed(524288)) {
                    if (subMode == 11) {
                        showChargeResult(false);
                    } else if (mode == 5) {
                        showPurchaseConfirm();
                    } else {
                        showMainMenu();
                    }
                    busy = false;
                }
            }
        } else {
            switch (mode) {
                case 0:
                    // Each of these masks combines two bits (8200 is 8192|8), so two different
                    // keys move the cursor back.
                    if (KeyState.isPressed(8200)) {
                        if (cursor > 0) {
                            cursor--;
                        }
                    } else if (KeyState.isPressed(16896)) {
                        if (cursor < menuItems.length - 1) {
                            cursor++;
                        }
                    } else if (KeyState.isPressed(131136)) {
                        // Entry c becomes mode c+1; modes 2 and 3 need a fresh balance, so they
                        // first send a request and enterMode runs from the busy branch on success.
                        mode = (byte) (cursor + 1);
                        if (mode == 2 || mode == 3) {
                            startRequest();
                        } else {
                            enterMode(mode);
                        }
                    } else if (KeyState.isPressed(524288)) {
                        GameView.removeScene(this);
                    }
                    break;
                case 1:
                    // Amount entry uses the single-bit masks only.
                    if (KeyState.isPressed(8192)) {
                        if (cursor > 0) {
                            cursor--;
                        }
                    } else if (KeyState.isPressed(16384)) {
                        if (subMode == 12) {
                            if (cursor < menuItems.length - 1) {
                                cursor++;
                            }
                        } else if (cursor < 1) {
                            cursor++;
                        }
                    } else if (KeyState.isPressed(131072)) {
                        if (subMode == 12) {
                            // Result menu: cursor 0 gives mode 1 (new charge), 1 and 2 fetch the
                            // balance, and cursor 3 gives mode 4, which goes to the main menu
                            // rather than the help text.
                            mode = (byte) (cursor + 1);
                            if (mode >= 4) {
                                showMainMenu();
                            } else if (mode == 2 || mode == 3) {
                                startRequest();
                            } else {
                                enterMode(mode);
                            }
                        } else if (subMode == 0 && cursor == 1 && amount > 0) {
                            subMode = 11;
                            message = new StringBuffer()
                                    .append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u901a\u8fc7\u4fe1\u606f\u8d39\u5bf9\u60a8\u7684\u70b9\u6570\u5e10\u6237\u8fdb\u884c\u5145\u503c/n\u6e38\u620f\u70b9\u6570\uff1a").append(amount * 100).append("/n\u8d44\u8d39\u8bf4\u660e\uff1a/n\u6b64\u6b21\u70b9\u6570\u5145\u503c\u5171\u9700").append(amount).append("\u4eba\u6c11\u5e01\u3002\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u5145\u503c\uff0c\u4e2d\u56fd\u79fb\u52a8\u3002 ").toString();
                        }
                    } else if (KeyState.isPressed(262144)) {
                        // The same key confirms the charge in subMode 11 and deletes the last
                        // digit in entry: 57 becomes 5 by integer division.
                        if (subMode == 11) {
                            startRequest();
                        } else if (subMode == 0 && cursor == 0) {
                            amount /= 10;
                        }
                    } else if (KeyState.isPressed(524288)) {
                        // Back from confirmation returns to a cleared entry box; from entry or the
                        // result menu it returns to the main menu.
                        if (subMode == 11) {
                            showAmountInput();
                        } else {
                            showMainMenu();
                        }
                    } else if (subMode == 0 && cursor == 0) {
                        // digit keys append to the amount, capped at 100
                        for (int i = 0; i < keyMasks.length; i++) {
                            // Only the first pressed digit counts per frame; amount 12 then digit
                            // 7 gives 127, which is capped to 100, and a leading 0 leaves 0.
                            if (KeyState.isPressed(keyMasks[i])) {
                                amount = amount * 10 + i;
                                if (amount > 100) {
                                    amount = 100;
                                }
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    // Mode 2 menu: cursor 0 starts a charge, 1 opens the record menu without a new
                    // request, and 2 returns to the main menu.
                    if (KeyState.isPressed(8200)) {
                        if (cursor > 0) {
                            cursor--;
                        }
                    } else if (KeyState.isPressed(16896)) {
                        if (cursor < menuItems.length - 1) {
                            cursor++;
                        }
                    } else if (KeyState.isPressed(131136)) {
                        if (cursor == 0) {
                            showAmountInput();
                        } else if (cursor == 1) {
                            showBalance();
                        } else if (cursor == 2) {
                            showMainMenu();
                        }
                    } else if (KeyState.isPressed(524288)) {
                        showMainMenu();
                    }
                    break;
                case 3:
                    if (KeyState.isPressed(8200)) {
                        // With a list open, up moves the highlighted choice, stopping at 0;
                        // otherwise it moves the focused row.
                        if (expanded) {
                            if (optionSelected[cursor] > 0) {
                                optionSelected[cursor]--;
                            }
                        } else if (cursor > 0) {
                            cursor--;
                        }
                    } else if (KeyState.isPressed(16896)) {
                        if (expanded) {
                            // Down stops at the last choice of the open list; the record-type menu
                            // stops at its last entry, and a query form stops at the query button,
                            // index 2.
                            if (optionSelected[cursor] < options[cursor].length - 1) {
                                optionSelected[cursor]++;
                            }
                        } else if (subMode == 0) {
                            if (cursor < menuItems.length - 1) {
                                cursor++;
                            }
                        } else if (cursor < 2) {
                            cursor++;
                        }
                    } else if (KeyState.isPressed(131136)) {
                        if (subMode == 0) {
                            // Entry 0 opens the charge-record form (31) and entry 1 the
                            // consumption-record form (32); each resets both dropdowns to their
                            // first choice.
                            if (cursor == 0) {
                                subMode = 31;
                                message = "\u70b9\u6570\u5145\u503c\u5386\u53f2\u8bb0\u5f55\uff1a";
                                cursor = 0;
                                menuItems = new String[]{"\u67e5\u8be2\u65f6\u95f4\uff1a", "\u67e5\u8be2\u7c7b\u578b\uff1a"};
                                optionSelected = new byte[2];
                                optionLabels = new String[]{"\u5f53\u5929", "\u6240\u6709\u5957\u9910\u6d88\u8d39"};
                                options[0] = new String[]{"\u5f53\u5929", "\u6307\u5b9a\u6708", "\u6700\u8fd110\u5929"};
                                options[1] = new String[]{"\u6240\u6709\u5957\u9910\u6d88\u8d39"};
                            } else if (cursor == 1) {
                                subMode = 32;
                                message = "\u70b9\u6570\u6d88\u8d39\u5386\u53f2\u8bb0\u5f55\uff1a";
                                cursor = 0;
                                menuItems = new String[]{"\u67e5\u8be2\u65f6\u95f4\uff1a", "\u67e5\u8be2\u7c7b\u578b\uff1a"};
                                optionSelected = new byte[2];
                                optionLabels = new String[]{"\u5f53\u5929", "\u5f53\u524d\u6e38\u620f\u9053\u5177\u6d88\u8d39"};
                                options[0] = new String[]{"\u5f53\u5929", "\u6307\u5b9a\u6708", "\u6700\u8fd110\u5929"};
                                options[1] = new String[]{"\u5f53\u524d\u6e38\u620f\u9053\u5177\u6d88\u8d39"};
                            }
                        } else if (expanded) {
                            // Committing a choice copies it into the row's label and closes the
                            // list; for the time row it also sets the date range.
                            optionLabels[cursor] = options[cursor][optionSelected[cursor]];
                            if (cursor == 0) {
                                Date now = new Date(System.currentTimeMillis());
                                if (optionSelected[0] == 0) {
                                    // Choice 0 sets both start and end to the current Date's
                                    // toString.
                                    startDate = now.toString();
                                    endDate = now.toString();
                                } else if (optionSelected[0] == 1) {
                                    // Choice 1 replaces the canvas with a date form; commandAction
                                    // sets the dates and restores the canvas.
                                    final Form form = new Form("");
                                    dateField = new DateField("", DateField.DATE, TimeZone.getTimeZone("CST"));
                                    okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
                                    cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
                                    form.append(dateField);
                                    form.addCommand(okCommand);
                                    form.addCommand(cancelCommand);
                                    form.setCommandListener(this);
                                    Display.getDisplay(BeginMidlet.getInstance()).setCurrent(form);
                                } else if (optionSelected[0] == 2) {
                                    // Choice 2 starts ten days back: 10 * 86400000L is 864000000
                                    // ms, and the long suffix keeps the product in long
                                    // arithmetic.
                                    startDate = new Date(now.getTime() - 10 * 86400000L).toString();
                                    endDate = now.toString();
                                }
                            }
                            expanded = false;
                        } else if (cursor == 2) {
                            startRequest();
                        } else {
                            expanded = true;
                        }
                    } else if (KeyState.isPressed(524288) && !expanded) {
                        if (subMode == 0) {
                            showMainMenu();
                        } else if (subMode == 31 || subMode == 32 || subMode == 33) {
                            showBalance();
                        }
                    }
                    break;
                case 4:
                    if (KeyState.isPressed(524288)) {
                        showMainMenu();
                    }
                    break;
                case 5:
                    // In purchase confirmation, the 262144 key sends the purchase; back drops the
                    // listener and leaves without notifying it.
                    if (KeyState.isPressed(262144)) {
                        startRequest();
                    } else if (KeyState.isPressed(524288)) {
                        listener = null;
                        GameView.removeScene(this);
                    }
                    break;
            }
        }
    }

    /**
     * Draws nothing; all drawing happens in paint.
     */
    public final void paintOverlay(Graphics g) {
    }

    /**
     * Entry point for a purchase: stores the consume code, price and callback, shows the
     * confirmation and pushes this scene. The callback is notified only after a successful reply.
     */
    public final void open(String consumeCode, String title, int amount, ApiCall listener) {
        this.consumeCode = consumeCode;
        this.amount = amount;
        this.listener = listener;
        showPurchaseConfirm();
        GameView.pushScene(this);
    }

    /**
     * Zero-pads to two digits: 7 gives "07" and 12 gives "12".
     */
    private static String twoDigits(int v) {
        return v > 9 ? new StringBuffer().append("").append(v).toString() : new StringBuffer().append("0").append(v).toString();
    }

    // Returns the text of the first element named tag, or null if none is found.
    private static String extractValue(String xml, String tag) {
        int last;
        StringBuffer sb = new StringBuffer(xml);
        int len = sb.length();
        // Scans for '<' and compares the whole text up to the next '>' with tag. For
        // "<r><hRet>0</hRet>" and tag "hRet", "r" fails, "hRet" matches and "0" is returned.
        for (int i = 0; i < len; i++) {
            if (sb.charAt(i) == '<') {
                last = xml.indexOf(">", i);
                // Closing tags and tags with attributes never match, because the full text between
                // the brackets must equal tag.
                if (xml.substring(i + 1, last).equals(tag)) {
                    // The value is everything up to the next '<', so nested elements yield an
                    // empty string.
                    return xml.substring(last + 1, xml.indexOf("<", last));
                }
                // Jumps to the matching '>' so text inside a tag is not rescanned.
                i = last;
            }
        }
        return null;
    }

    /**
     * True only when the reply set hRet to 0.
     */
    private boolean isHRetOk() {
        return hRet == 0;
    }

    /**
     * Resets the outcome flags before the thread starts, so paint shows the connecting text and
     * handleInput waits until run sets connected.
     */
    private void startRequest() {
        success = false;
        connected = false;
        busy = true;
        hRet = 1;
        worker = null;
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Builds the request for the current screen, posts it, and parses the reply; every exception
     * is caught and printed, so hRet keeps its preset 1 and the screen shows failure.
     */
    public final void run() {
        try {
            try {
                requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>";
                userId = "13900000000";
                fid = "1000";
                Calendar cal = Calendar.getInstance();
                // transIDO is cpId, then year, month, day, hour, minute and second, then "123456".
                // Calendar field 2 is the zero-based MONTH, hence the +1, and 5, 11, 12 and 13 are
                // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
                transId = new StringBuffer()
                        .append(cpId)
                        .append(new StringBuffer()
                                .append("").append(cal.get(1))
                                .append(twoDigits(cal.get(2) + 1))
                                .append(twoDigits(cal.get(5)))
                                .append(twoDigits(cal.get(11)))
                                .append(twoDigits(cal.get(12)))
                                .append(twoDigits(cal.get(13))).toString()
                        )
                        .append("123456")
                        .toString();
                key = "YOUR_KEY";
                String[] dataNames = null;
                String[] dataValues = null;
                // the record queries (subMode 31 and 32) are asked from the balance screen, mode 3
                int request = mode == 3 && (subMode == 31 || subMode == 32) ? subMode : mode;
                // Request kinds: 1 charge, 2 and 3 balance, 5 purchase, 31 charge records, 32
                // consumption records.
                switch (request) {
                    case 1:
                        path = "/bizcontrol/ChargeUp";
                        msgType = "ChargeUp";
                        dataNames = new String[]{"msgType", "sender", "userIdType", "userLabel", "channelId", "cpId", "cpServiceId", "transIDO", "versionId"};
                        // The service id is "400120" followed by amount*1000: amount 5 gives
                        // "4001205000".
                        dataValues = new String[]{msgType, sender, "1", userId, channelId, "YOUR_CHARGE_CP_ID", new StringBuffer().append("400120").append(amount * 1000).toString(), transId, versionId};
                        break;
                    case 2:
                    case 3:
                        path = "/bizcontrol/QueryBalance";
                        msgType = "QueryBalance";
                        dataNames = new String[]{"msgType", "sender", "userIdType", "userLabel", "channelId", "transIDO", "versionId"};
                        dataValues = new String[]{msgType, sender, "1", userId, channelId, transId, versionId};
                        break;
                    case 5:
                        path = "/bizcontrol/BuyGameTool";
                        msgType = "BuyGameTool";
                        dataNames = new String[]{"msgType", "sender", "userId", "fid", "cpId", "cpServiceId", "consumeCode", "transIDO", "versionId", "key"};
                        dataValues = new String[]{msgType, sender, userId, fid, cpId, serviceId, consumeCode, transId, versionId, key};
                        break;
                    case 31:
                        path = "/bizcontrol/QueryChargeUpRecord";
                        msgType = "QueryChargeUpRecord";
                        userIdType = 1;
                        userLabel = "13900000000";
                        dataNames = new String[]{"msgType", "sender", "userIdType", "userLabel", "channelId", "startDate", "endDate", "startSequence", "recordCount", "transIDO", "versionId"};
                        dataValues = new String[]{msgType, sender, new StringBuffer().append("").append(userIdType).toString(), userLabel, channelId, startDate, endDate, startSequence, recordCount, transId, versionId};
                        break;
                    case 32:
                        path = "/bizcontrol/QueryConsumeRecord";
                        msgType = "QueryConsumeRecord";
                        dataNames = new String[]{"msgType", "queryType", "sender", "channelId", "userIdType", "userLabel", "queryMonth", "queryRange", "payType", "cpServiceId", "packageId", "cpId"};
                        dataValues = new String[]{msgType, queryType, sender, channelId, new StringBuffer().append("").append(userIdType).toString(), userLabel, null, null, new StringBuffer().append("").append(payType).toString(), serviceId, packageId, cpId};
                        break;
                }
                // Appends one <name>value</name> element per pair, in array order; values are
                // inserted as they are, without escaping.
                for (int i = 0; i < dataValues.length; i++) {
                    String current = requestXml;
                    String name = dataNames[i];
                    String value = dataValues[i];
                    requestXml = new StringBuffer().append(current).append(new StringBuffer().append("<").append(name).append(">").append(value).append("</").append(name).append(">").toString()).toString();
                }
                requestXml = new StringBuffer().append(requestXml).append("</request>").toString();
                System.out.println(new StringBuffer().append("request  ").append(path).toString());
                String url = new StringBuffer().append("http://10.0.0.172:8080").append(path).toString();
                // Posts to the fixed host and port with the path chosen above; the X-Online-Host
                // header names the host the request is meant for.
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("X-Online-Host", "www.game.com.cn:80");
                output = connection.openDataOutputStream();
                // The body is the XML encoded as UTF-8.
                output.write(requestXml.getBytes("UTF-8"));
                System.out.println(new StringBuffer().append("-cout-------   ").append(output).toString());
                input = connection.openDataInputStream();
                System.out.println(new StringBuffer().append("-dis-------   ").append(input).toString());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                int n;
                // Reads the whole reply in 512-byte chunks until end of stream, then decodes it as
                // UTF-8 and trims surrounding whitespace.
                while ((n = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                byte[] data = buffer.toByteArray();
                response = new String(data, "UTF-8").trim();

                if (response == null) {
                    throw new Exception();
                } else {
                    success = true;
                    String result = response;
                    msgType = extractValue(result, "msgType");
                    // extractValue returns null for a missing element, and parseInt then throws,
                    // so a reply without hRet, status or a field parsed below ends in the catch
                    // block.
                    hRet = Integer.parseInt(extractValue(result, "hRet"));
                    // The status value is discarded; only its presence and numeric form matter.
                    Integer.parseInt(extractValue(result, "status"));
                    switch (request) {
                        case 1:
                            // A charge reply updates balance; the balance and query replies read
                            // the point total into the same field.
                            balance = Integer.parseInt(extractValue(result, "balance"));
                            break;
                        case 2:
                        case 3:
                            userIdType = Integer.parseInt(extractValue(result, "userIdType"));
                            userLabel = extractValue(result, "userLabel");
                            balance = Integer.parseInt(extractValue(result, "point"));
                            break;
                        case 5:
                            balance = Integer.parseInt(extractValue(result, "balance"));
                            Integer.parseInt(extractValue(result, "point"));
                            break;
                        case 31:
                            userIdType = Integer.parseInt(extractValue(result, "userIdType"));
                            userLabel = extractValue(result, "userLabel");
                            startSequence = extractValue(result, "startSequence");
                            recordCount = extractValue(result, "recordCount");
                            break;
                        case 32:
                            String recordSchema = extractValue(result, "recordSchema");
                            // Consumption fields are read only when the reply has a recordSchema
                            // element; several are parsed and discarded.
                            if (recordSchema != null) {
                                queryType = extractValue(result, "queryType");
                                userIdType = Integer.parseInt(extractValue(result, "userIdType"));
                                userLabel = extractValue(result, "userLabel");
                                cpName = extractValue(result, "cpName");
                                extractValue(result, "cpServiceName");
                                packageId = extractValue(result, "packageId");
                                extractValue(result, "packageName");
                                extractValue(result, "toolsId");
                                extractValue(result, "toolsName");
                                extractValue(result, "date");
                                payType = Integer.parseInt(extractValue(result, "payType"));
                                extractValue(result, "payValue");
                            }
                            break;
                    }
                    // The body is cleared once parsed; the stream and connection are closed here,
                    // again in the catch, and again in finally.
                    response = null;

                    if (input != null) input.close();
                    if (connection != null) connection.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response = null;

                if (input != null) input.close();
                if (connection != null) connection.close();
            } finally {
                try { if (input != null) input.close(); } catch (Exception ex) { input.close(); }
                try { if (connection != null) connection.close(); } catch (Exception ex) { connection.close(); }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.out.println(new StringBuffer().append("isOK----------- ").append(success).toString());
        // Setting connected last tells handleInput that hRet and the parsed fields are final.
        connected = true;
    }

    /**
     * Shows the main menu and pushes this scene.
     */
    public final void returnToMenu() {
        showMainMenu();
        GameView.pushScene(this);
    }

    /**
     * Handles the date form from query mode: OK sets both dates and the time label to the chosen
     * date, cancel resets the time choice to index 0; both return to the main canvas.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            System.out.println(new StringBuffer().append("-----  ").append(dateField.toString()).toString());
            // A picked date gives a one-day range: start and end get the same Date string.
            startDate = endDate = dateField.getDate().toString();
            optionLabels[0] = startDate;
            dateField = null;
            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.mainCanvas);
        } else if (c == cancelCommand) {
            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.mainCanvas);
            dateField = null;
            optionSelected[0] = 0;
        }
    }

    /**
     * Does nothing; per-frame work happens in handleInput and paint.
     */
    public final void update() {
    }

    public final void updateLoading() {
    }

    public final void onResult(ApiCall l, String result) {
    }

    // Draws text wrapped to the given width and scrolls it vertically when it does not fit;
    // "/n" starts a new line, "/m" starts a new centred line.
    private static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int align, int scrollY) {
        if (text == null) return;
        // Wrapping is cached per text: new text rebuilds the lines and restarts scrolling from y
        // with a fresh pause.
        if (!lastText.equals(text)) {
            scrollOffset = (short) y;
            lastText = text;
            scrollTicks = 0;
            lines = null;
        }
        int startX = x;
        int startY = y;
        // With anchor 17 (TOP|HCENTER), x is the centre, so the clip starts half a width to the
        // left: x 120 and width 200 give 21.
        if (align == 17) {
            startX = x - width / 2 + 1;
        }
        int len = text.length();
        int lineHeight = GameView.fontHeight + 1;
        int totalHeight = 0;
        // Drawing starts at scrollOffset, which begins at y and shrinks as the text scrolls up.
        int lineY = scrollOffset;
        int textWidth = 0;
        int currentAlign = align;
        boolean endOfText = false;
        int lineStart = 0;
        lineCount = 0;
        if (lines == null) {
            lines = new Vector();
            for (int i = 0; i < len; i++) {
                // A marker counts only with at least one character after it; one at the very end
                // is drawn as text.
                if (i < len - 2) {
                    boolean newLine = false;
                    if (text.substring(i, i + 2).equals("/n")) {
                        lines.addElement(text.substring(lineStart, i));
                        lines.addElement(new StringBuffer().append("").append(currentAlign).toString());
                        newLine = true;
                    }
                    // "/m" closes the current line and makes the following line centred.
                    if (text.substring(i, i + 2).equals("/m")) {
                        lines.addElement(text.substring(lineStart, i));
                        lines.addElement(new StringBuffer().append("").append(currentAlign).toString());
                        newLine = true;
                        currentAlign = 17;
                    }
                    // Skips the two marker characters; the next line then starts at the character
                    // after the marker, which is measured below.
                    if (newLine) {
                        i += 2;
                        lineStart = i;
                        // the new line's first character, i, is added below
                        textWidth = 0;
                    }
                }
                textWidth += GameView.font.stringWidth(text.substring(i, i + 1));
                // Breaks before the character that reaches the width: at 12 pixels per character
                // and width 100, eight characters make 96 and the ninth makes 108, so the ninth
                // starts the next line at width 12.
                if (textWidth >= width) {
                    lines.addElement(text.substring(lineStart, i));
                    lines.addElement(new StringBuffer().append("").append(currentAlign).toString());
                    lineStart = i;
                    textWidth = GameView.font.stringWidth(text.substring(i, i + 1));
                    // A wrap ends any centring from "/m", so only the first line after the marker
                    // stays centred.
                    if (currentAlign != align) {
                        currentAlign = align;
                    }
                }
                // The last character closes the final line, including any text after the last
                // break.
                if (i == len - 1) {
                    lines.addElement(text.substring(lineStart, len));
                    lines.addElement(new StringBuffer().append("").append(currentAlign).toString());
                }
            }
        }
        if (lines != null) {
            int size = lines.size();
            // Every line is drawn, and the clip hides those above y or below y + height.
            g.setClip(startX, startY, width, height);
            for (int i = 0; i < size; i += 2) {
                g.setColor(0);
                g.drawString((String) lines.elementAt(i), x, lineY, Integer.parseInt((String) lines.elementAt(i + 1)));
                lineCount++;
                // Only lines at or below the top edge count toward totalHeight.
                if (lineY >= y) {
                    totalHeight += lineHeight;
                    // The text has ended when the last line is reached with room for one more line
                    // inside the height.
                    if (i == size - 2 && totalHeight + lineHeight <= height) {
                        endOfText = true;
                    }
                }
                lineY += lineHeight;
            }
        }
        scrollTicks++;
        // After a 20-paint pause, overflowing text scrolls up one pixel per paint; resetting
        // scrollTicks to 20 keeps it moving until the end shows.
        if (totalHeight + (lineHeight << 1) > height && !endOfText && scrollTicks > 20) {
            scrollOffset--;
            scrollTicks = 20;
        } else if (totalHeight <= height && scrollTicks > 25 + Math.abs(scrollOffset) / 2) {
            scrollOffset = (short) y;
            scrollTicks = 0;
        }
        // Restores the full-screen clip so later drawing in paint is not cut to this box.
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }
}
