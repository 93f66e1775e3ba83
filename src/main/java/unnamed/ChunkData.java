/*
 * Holds a name, a count and rows of bytes.
 */
package unnamed;

public class ChunkData {

    String name;
    int count;
    byte[][] rows;
}
