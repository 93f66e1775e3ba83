/*
 * Resource layout of the build.
 */
package unnamed;

public final class Source {

    // true for packed builds, whose map paths have no leading "/map"
    public static boolean packed = false;
}
