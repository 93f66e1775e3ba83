/*
 * Holds a public label and integer value; the constructor ignores its source and sets neither.
 */
package unnamed;

public final class NamedValue {

    public String label;
    public int value;

    public NamedValue(Source src) {
    }

}
