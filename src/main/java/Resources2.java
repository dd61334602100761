import javax.microedition.lcdui.Image;

/**
 * Image loader used by GameEngine.
 */
public final class Resources2 {
    public static Image loadImage(int id, boolean keep) {
        throw new UnsupportedOperationException("issue 5");
    }

}
