/*
 * Draw callback taking a graphics context, screen position, clip and MenuItem.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

    public  abstract void draw(Graphics g, int screenX, int screenY, int clip, MenuItem item);
}
