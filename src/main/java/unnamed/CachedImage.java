/*
 * An entry of Level.imageCache: an image and the name it was loaded from.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class CachedImage {

    String name;

    Image image;

    // neither argument is kept
    CachedImage(Level level, Object unused) {
    }
}
