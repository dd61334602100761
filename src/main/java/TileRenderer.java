import javax.microedition.lcdui.Graphics;

/**
 * Draws map tiles by image id.
 */
public final class TileRenderer {
    public TileRenderer() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void drawTile(Graphics g, int x, int y, int id) {
        throw new UnsupportedOperationException("issue 5");
    }

}
