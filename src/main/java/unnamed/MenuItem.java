/*
 * Holds a menu entry's position, size and label; it stores the row one lower and the height two
 * larger than given.
 */
package unnamed;

public final class MenuItem {

    int left;

    int top;

    int width;

    int height;

    String text;

    public MenuItem(OptionMenu owner, int col, int row, int width, int height, String item) {

        left = col;
        top = row + 1;
        this.width = width;
        this.height = height + 2;
        text = item;
    }
}
