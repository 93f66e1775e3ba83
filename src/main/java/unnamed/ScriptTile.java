/*
 * A tile that runs the script name ("main") when the player steps on it; x, y are tile
 * coordinates.
 */
package unnamed;

final class ScriptTile {

    String name;

    int x;

    int y;

    // the level is not kept
    ScriptTile(Level level, String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }
}
