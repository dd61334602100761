import javax.microedition.lcdui.Graphics;

/**
 * The shared painter that Resources.getPainter hands out: it fills on the graphics it was last
 * given, and Sprite.drawAt draws on the same graphics.
 */
public final class ClipPainter {
    Graphics graphics;

    public void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
}
