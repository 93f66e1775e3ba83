package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers of MenuScreen: framed panels, the selection bar, soft-key marks and full-screen
 * fades. MenuScreen loads the images; every helper skips an image that is missing, and each one
 * leaves the clip at the full screen.
 */
public final class Draw {

    /** Panel corners: the four quarters of the image go to the four corners of a panel. */
    public static Image cueFrameImage;
    /** End caps of the selection bar. */
    public static Image yellowBImage;
    /** Two stacked soft-key marks: the top half is "back", the bottom half "select". */
    public static Image selOrBackImage;
    /** Scroll arrows: 0 up, 1 down. */
    public static Image[] arrowImages;
    public static int panelColor = 0x2F5515;
    public static int highlightColor = 0xE69A06;

    /**
     * A w x h image of one colour with the given alpha (0 transparent .. 255 opaque).
     */
    public static Image createFade(int w, int h, int rgb, int alpha) {
        int[] argb = new int[w * h];
        int pixel = (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = pixel;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * A panel: filled with color when fill is set, outlined, and with the quarters of frame at
     * its corners.
     */
    public static void drawPanel(Graphics g, Image frame, int x, int y, int w, int h, boolean fill, int color) {
        g.setClip(x, y, w, h);
        if (fill) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        g.setColor(highlightColor);
        g.drawRect(x, y, w - 1, h - 1);
        if (frame != null) {
            int cw = frame.getWidth() / 2;
            int ch = frame.getHeight() / 2;
            g.drawRegion(frame, 0, 0, cw, ch, 0, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(frame, cw, 0, cw, ch, 0, x + w, y, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(frame, 0, ch, cw, ch, 0, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(frame, cw, ch, cw, ch, 0, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * The soft-key marks of a panel: "select" at its bottom-left corner, "back" at its
     * bottom-right corner, each 3 pixels in.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean select, boolean back) {
        if (selOrBackImage != null) {
            int mw = selOrBackImage.getWidth();
            int mh = selOrBackImage.getHeight() / 2;
            if (select) {
                g.drawRegion(selOrBackImage, 0, mh, mw, mh, 0, x + 3, y + h - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (back) {
                g.drawRegion(selOrBackImage, 0, 0, mw, mh, 0, x + w - 3, y + h - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * The selection bar: a filled row with an end cap at each side.
     */
    public static void drawHighlight(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (yellowBImage != null) {
            g.drawImage(yellowBImage, x, y + h / 2, Graphics.VCENTER | Graphics.LEFT);
            g.drawImage(yellowBImage, x + w, y + h / 2, Graphics.VCENTER | Graphics.RIGHT);
        }
    }
}
