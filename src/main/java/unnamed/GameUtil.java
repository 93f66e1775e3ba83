/*
 * Static helpers: string splitting, random numbers, small drawing routines, stream readers and a
 * sort. Reader flags: 0 = big-endian, 1 = little-endian. The checked readers throw EOFException
 * at the end of the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

    private static final Random random = new Random();

    private GameUtil() {
    }

    // splits at every separator; empty pieces are kept, so "a,,b" gives 3 items
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // length in characters of the longest string
    public static int maxLength(String[] items) {
        int max = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].length() > max) {
                max = items[i].length();
            }
        }
        return max;
    }

    // a random value from lo up to, not including, hi
    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    // a random value from lo to hi, both included: the absolute value of a raw random int
    // reduced to the range
    public static int randomIntAbs(int lo, int hi) {
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // draws value with the digit glyphs of a strip image (glyph d at d * digitWidth) and returns
    // the width drawn
    public static int drawDigits(Graphics g, Image digits, int value, int x, int y, int digitWidth) {
        String text = String.valueOf(value);
        int height = digits.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                drawClippedImage(g, digits, x + i * digitWidth, y, digit * digitWidth, 0, digitWidth, height);
            }
        }
        return text.length() * digitWidth;
    }

    // draws the w x h part of image at (srcX, srcY) with its top-left corner at (x, y)
    public static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY,
            int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // fills the triangle (x1,y1) (x2,y2) (x3,y3) in the current colour (the small arrows)
    public static void drawStepLine(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // blinking arrows at the top and bottom of a scrolled text: up while lines are hidden above
    // (scroll > 0), down while lines are hidden below; the counters make each arrow bob
    public static void drawIndicators(Graphics g, int scroll, int visible, int total, int animUp,
            int animDown) {
        int x = GameView.screenWidth / 2 - 3;
        if (scroll > 0) {
            int y = 10 - (animUp % 10 < 5 ? 0 : 2);
            g.setColor(0x95FFFF);
            drawStepLine(g, x + 3, y, x, y + 4, x + 7, y + 4);
        }
        if (scroll + visible < total) {
            int y = GameView.screenHeight - 16 + (animDown % 10 < 5 ? 0 : 2);
            g.setColor(0x95FFFF);
            drawStepLine(g, x, y, x + 7, y, x + 3, y + 4);
        }
    }

    // one signed byte
    public static int readByteChecked(InputStream in) throws IOException {
        return (byte) readUByteChecked(in);
    }

    // one unsigned byte
    public static int readUByteChecked(InputStream in) throws IOException {
        return ResourcePack.readU8(in);
    }

    public static int readUInt16(InputStream in, int littleEndian) throws IOException {
        int b0 = readUByteChecked(in);
        int b1 = readUByteChecked(in);
        return littleEndian == 1 ? b0 | b1 << 8 : b0 << 8 | b1;
    }

    public static int readInt32(InputStream in, int littleEndian) throws IOException {
        return ResourcePack.readU32(in, littleEndian);
    }

    // n bytes, big-endian, unsigned
    public static int readUnsigned(InputStream in, int n) throws IOException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = value << 8 | readUByteChecked(in);
        }
        return value;
    }

    // a u16 byte length (flag 0: big-endian, as DataInputStream.readUTF) and that many UTF-8 bytes
    public static String readString(InputStream in, int littleEndian) throws IOException {
        byte[] bytes = new byte[readUInt16(in, littleEndian)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readUByteChecked(in);
        }
        return new String(bytes, "UTF-8");
    }

    // sorts items[lo..hi] (both included) with level.compare(a, b, key, descending); stable
    public static void sort(Object[] items, int lo, int hi, boolean descending, int key, Level level) {
        for (int i = lo + 1; i <= hi; i++) {
            Object item = items[i];
            int j = i - 1;
            while (j >= lo && level.compare(items[j], item, key, descending) > 0) {
                items[j + 1] = items[j];
                j--;
            }
            items[j + 1] = item;
        }
    }
}
