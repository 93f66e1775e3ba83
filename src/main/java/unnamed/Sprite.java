/*
 * An animated sprite: frames cut from one PNG, grouped into actions (looped frame lists). The
 * ".sprite" file is plain ASCII text, all integers separated by blanks, '#' starts a comment:
 *   F                      number of frames
 *   x y w h dx dy          F times: source rectangle in the PNG and the offset of its top-left
 *                          corner from the drawing point (the anchor)
 *   A                      number of actions
 *   n f1 .. fn             A times: frame count, then the frame indexes played in a loop
 * Body sprites: actions 0-3 stand down/left/up/right, 4-7 walk; the anchor is the bottom centre
 * of the tile (dx,dy = -8,-24 for a 16x24 figure). Copies share the parsed frames and actions.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    // the path it was loaded from; the key in ImageLoader.spriteCache
    public String name;

    private Image image;

    // 6 ints per frame: x, y, w, h, dx, dy
    private int[] frameData;

    private int[][] actions;

    private int animation;

    private int frame;

    private int x;

    private int y;

    public Sprite(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Sprite(Sprite template) {
        this.name = template.name;
        this.image = template.image;
        this.frameData = template.frameData;
        this.actions = template.actions;
        this.x = template.x;
        this.y = template.y;
    }

    public void load(String path, Image image) throws Exception {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new Exception("no sprite " + path);
        }
        int[] values = new int[64];
        int count = 0;
        int value = 0;
        boolean inNumber = false;
        boolean negative = false;
        boolean comment = false;
        int c;
        do {
            c = in.read();
            if (c == '#') {
                comment = true;
            } else if (c == '\n' || c == '\r') {
                comment = false;
            }
            if (!comment && (c >= '0' && c <= '9')) {
                value = value * 10 + (c - '0');
                inNumber = true;
            } else if (!comment && c == '-' && !inNumber) {
                negative = true;
            } else {
                if (inNumber) {
                    if (count == values.length) {
                        int[] grown = new int[count * 2];
                        System.arraycopy(values, 0, grown, 0, count);
                        values = grown;
                    }
                    values[count++] = negative ? -value : value;
                }
                value = 0;
                inNumber = false;
                negative = false;
            }
        } while (c != -1);
        in.close();

        int pos = 0;
        int frameCount = values[pos++];
        int[] data = new int[frameCount * 6];
        System.arraycopy(values, pos, data, 0, data.length);
        pos += data.length;
        int[][] acts = new int[values[pos++]][];
        for (int i = 0; i < acts.length; i++) {
            acts[i] = new int[values[pos++]];
            System.arraycopy(values, pos, acts[i], 0, acts[i].length);
            pos += acts[i].length;
        }
        this.name = path;
        this.image = image;
        this.frameData = data;
        this.actions = acts;
        this.animation = 0;
        this.frame = 0;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    // frees this sprite: it leaves the cache if it is the cached copy
    public void release() {
        ImageLoader.removeSprite(this);
        image = null;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAnimationCount() {
        return actions == null ? 0 : actions.length;
    }

    public int getAnimation() {
        return animation;
    }

    // switches to another action, starting at its first frame
    public void setAnimation(int animation) {
        this.animation = animation;
        this.frame = 0;
    }

    public int getFrameCount() {
        return actions[animation].length;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    // advances one frame, looping the current action
    public void nextFrame() {
        if (actions != null) {
            frame = (frame + 1) % actions[animation].length;
        }
    }

    // width of the current frame; 0 for a sprite whose load failed
    public int getWidth() {
        if (actions == null) {
            return 0;
        }
        return frameData[actions[animation][frame] * 6 + 2];
    }

    // draws the current frame with its anchor at (px, py); an unloaded sprite draws nothing
    public void draw(Graphics g, int px, int py) {
        if (image == null || actions == null) {
            return;
        }
        int i = actions[animation][frame] * 6;
        g.drawRegion(image, frameData[i], frameData[i + 1], frameData[i + 2], frameData[i + 3],
                0, px + frameData[i + 4], py + frameData[i + 5], Graphics.TOP | Graphics.LEFT);
    }
}
