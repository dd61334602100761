import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Image loader used by GameEngine.
 */
public final class Resources2 {
    /**
     * The image of id: the cached one when keep is true, otherwise decoded afresh and not cached.
     */
    public static Image loadImage(int id, boolean keep) {
        if (keep) {
            return Resources.getImage(id);
        }
        try {
            return Image.createImage(Resources.open(id, ".png"));
        } catch (IOException e) {
            throw new IllegalArgumentException("image " + id + ": " + e);
        }
    }

}
