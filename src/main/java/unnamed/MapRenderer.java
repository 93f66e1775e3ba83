/*
 * Keeps layer 0 (the ground) of a TileMap in an off-screen ring buffer of cols x rows tiles.
 * Tile (c, r) lives at ((c * tileWidth) % bufferWidth, (r * tileHeight) % bufferHeight), so when
 * the camera moves TileMap.render redraws only the newly uncovered rows and columns, then copies
 * the buffer to the screen in up to four pieces with drawRegion. TileMap sets the buffer fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    private TileMap map;

    public int cameraX;
    public int cameraY;
    public int lastCameraX;
    public int lastCameraY;

    // tile position of the last fill; -1 means the buffer was never filled
    public int lastTileX = -1;
    public int lastTileY = -1;

    public int tileWidth = TileMap.TILE_SIZE;
    public int tileHeight = TileMap.TILE_SIZE;

    public int cols;
    public int rows;
    public int bufferWidth;
    public int bufferHeight;
    public Image buffer;
    public Graphics bufferGraphics;

    // screen position and size of the view the buffer is drawn into
    public int offsetX;
    public int offsetY;
    private int viewWidth;
    private int viewHeight;

    public MapRenderer(TileMap map) {
        this.map = map;
    }

    public void setViewSize(int x, int y, int w, int h) {
        offsetX = x;
        offsetY = y;
        viewWidth = w;
        viewHeight = h;
    }

    // forgets the buffer contents, so the next render fills it again
    public void refresh() {
        lastTileX = -1;
        lastTileY = -1;
    }

    // redraws the layer-0 tiles of columns col0..col1-1 and rows row0..row1-1 into the buffer;
    // tiles outside the layer are skipped
    public void fillRegion(Graphics g, int col0, int row0, int col1, int row1) {
        TileLayer layer = map.getLayer(0);
        if (col0 < 0) {
            col0 = 0;
        }
        if (row0 < 0) {
            row0 = 0;
        }
        if (col1 > layer.cols) {
            col1 = layer.cols;
        }
        if (row1 > layer.rows) {
            row1 = layer.rows;
        }
        for (int r = row0; r < row1; r++) {
            int y = r * tileHeight % bufferHeight;
            for (int c = col0; c < col1; c++) {
                int x = c * tileWidth % bufferWidth;
                g.setColor(0x000000);
                g.fillRect(x, y, tileWidth, tileHeight);
                // cell: tileset+1 (bits 15-12), transform (bits 11-9), frame+1 (bits 8-0)
                int cell = layer.getCell(c, r);
                int tilesetIndex = (cell >> 12 & 0x0F) - 1;
                int frame = (cell & 0x01FF) - 1;
                if (tilesetIndex >= 0 && frame >= 0) {
                    SpriteSheet tileset = map.getTileset(tilesetIndex);
                    if (tileset != null) {
                        tileset.draw(g, x, y, frame, cell >> 9 & 0x07);
                    }
                }
            }
        }
    }

    // copies the buffer to the screen with its top-left at (imageX, imageY), showing only the
    // screen rectangle (clipX, clipY, clipW, clipH); positions are relative to the view
    public void drawRegion(Graphics g, int clipX, int clipY, int clipW, int clipH, int imageX,
            int imageY) {
        g.setClip(offsetX + clipX, offsetY + clipY, clipW, clipH);
        g.clipRect(offsetX, offsetY, viewWidth, viewHeight);
        g.drawImage(buffer, offsetX + imageX, offsetY + imageY, Graphics.TOP | Graphics.LEFT);
    }
}
