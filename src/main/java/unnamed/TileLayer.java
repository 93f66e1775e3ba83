/*
 * Loads a grid of 16-bit cell values from a classpath resource and answers bounds-checked lookups
 * into it. load reads, in order, a 32-bit header value, a version byte that must be 3, four
 * unsigned 16-bit fields for unit width, unit height, column count and row count, and then
 * cols*rows cell values. A missing resource, a wrong header or version, or an I/O error makes it
 * return null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TileLayer extends Bounds {

    int unitWidth;

    int unitHeight;

    int cols;

    int rows;
    private short[] cells;

    private TileLayer(int width, int height, int cols, int rows, short[] tileIndexes) {
        unitWidth = width;
        unitHeight = height;
        this.cols = cols;
        this.rows = rows;
        cells = tileIndexes;
    }

    public static TileLayer load(String filename) {
        InputStream in;
        // Class.getResourceAsStream resolves a name without a leading slash relative to the
        // package of TileLayer's class, so filename needs a leading slash to name a root-level
        // resource.
        if ((in = TileLayer.class.getResourceAsStream(filename)) == null) {
            return null;
        }
        TileLayer tmp = null;
        try {
            // file header magic followed by a format version byte
            if (GameUtil.readInt32(in, 0) != 1112293721) {
                return null;
            }
            if (GameUtil.readByteChecked(in) != 3) {
                return null;
            }
            int unitWidth = GameUtil.readUInt16(in, 1);
            int unitHeight = GameUtil.readUInt16(in, 1);
            int cols = GameUtil.readUInt16(in, 1);
            int rows = GameUtil.readUInt16(in, 1);
            // Cells are stored row by row, which is the order getCell indexes them in.
            short[] tiles = new short[cols * rows];
            for (int i = 0; i < tiles.length; i++) {
                // Values above 32767 wrap to negative shorts when narrowed here.
                tiles[i] = (short) GameUtil.readUInt16(in, 1);
            }
            tmp = new TileLayer(unitWidth, unitHeight, cols, rows, tiles);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return tmp;
    }

    public final int getCell(int col, int row) {
        if (col < 0 || col >= cols || row < 0 || row >= rows) {
            throw new IndexOutOfBoundsException();
        }
        // The index is row-major: with cols 10, (col 3, row 2) reads cells[23].
        return cells[row * cols + col];
    }
}
