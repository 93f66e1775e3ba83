/*
 * Holds a tile's flags and an array of packed cells; cursor selects which cell the getters unpack
 * into a high and a low 16-bit half.
 */
package unnamed;

public final class TileMap2 {

    public byte walkable;
    private byte height;
    public byte passType;
    private int[] cells;
    int cursor;
    long tickStamp;

    /**
     * aId and eId are accepted but not stored; newCells is kept by reference, not copied.
     */
    public TileMap2(int walkable, int height, int aId, int eId, int passType, int[] newCells) {
        this.walkable = (byte) walkable;
        this.height = (byte) height;
        this.passType = (byte) passType;
        cells = newCells;
    }

    public final int getHeight() {
        // Masking undoes the byte cast, so 200 comes back as 200, not -56.
        return height & 255;
    }

    public final int getCellCount() {
        return cells == null ? 0 : cells.length;
    }

    private int cellAt(int index) {
        // A null or empty cell array makes every cursor value throw.
        if(index >= 0 && index < getCellCount()) {
            return cells[index];
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /** High 16 bits of the cell under the cursor. */
    public final int getCursorFrame() {
        // The mask after the shift keeps results in 0 to 65535 even for negative cells.
        return cellAt(cursor) >> 16 & '\uffff';
    }

    /** Low 16 bits of the cell under the cursor. */
    public final int getDelay() {
        return cellAt(cursor) & '\uffff';
    }
}
