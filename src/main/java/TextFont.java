import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with its colour, and an outline colour (-1 for none) drawn one pixel around each string.
 */
public final class TextFont {
    private final Font font;
    private final int color;
    private final int outline;

    /**
     * Declares IOException as its callers expect of a font that could come from a resource.
     */
    public TextFont(Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public int getHeight() {
        return font.getHeight();
    }

    /**
     * Space kept around a line: one pixel for the outline, plus one.
     */
    public int getSpacing() {
        return outline == -1 ? 1 : 2;
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
