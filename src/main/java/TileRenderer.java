import javax.microedition.lcdui.Graphics;

/**
 * Draws map tiles by image id.
 */
public final class TileRenderer {
    public TileRenderer() {
    }

    /**
     * Draws image id with its top-left corner at x, y; id -1 draws nothing.
     */
    public static void drawTile(Graphics g, int x, int y, int id) {
        if (id != -1) {
            g.drawImage(Resources.getImage(id), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

}
