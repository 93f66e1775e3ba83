/*
 * Holds a name, a count and rows of bytes.
 */
package unnamed;

public final class ChunkInfo {

    String name;
    int count;
    byte[][] rows;
}
