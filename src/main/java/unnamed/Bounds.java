/*
 * Base class of TileMap and TileLayer: a size in pixels.
 */
package unnamed;

public class Bounds {

    int width;

    int height;

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
