/*
 * An entry of Level.imageCache: an image and the name it was loaded from.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class CachedImage {

    String name;

    Image image;

    // the arguments are the former outer instance and synthetic accessor; neither is kept
    CachedImage(Level level, Object unused) {
    }
}
