import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, panel or form: a title, items, soft key commands and a selection.
 */
public final class Dialog {
    public int[] values;
    public int[] itemStates;
    public int itemCount;
    public int style;
    public int[][] itemTimings;
    public TextFont[] itemFonts;
    public int[] itemWidths;
    public Sprite[] itemAnimators;
    public Sprite[] optionAnimators;
    public boolean captionAnimated;
    public Sprite captionAnimator;
    public boolean hideTitle;
    public int titleWidth;
    public int titleMargin;
    public int[] itemBounds;
    public int contentWidth;
    public int columnWidth;
    public boolean scrollable;
    public int[] commands;
    public boolean closable;
    public boolean hideBack;
    public boolean wrapText;
    public boolean active;
    public int scroll;
    public int paddingX;
    public int paddingY;
    public int x;
    public int y;
    public int width;
    public int height;

    public void init(int columns, int count, int mode) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addLine(int index, int kind, String text, Image[] images, int flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addAnimatedItem(int index, int kind, String text, Sprite sprite, int flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addItem(int index, int[] offsets, int[] sizes, Image[] images, Sprite[] sprites) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addOptionItem(int index, String text, Image[] images, String[] options, Image[] optionImages, int flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addRangeItem(int index, String text, Image[] images, int min, int max, int step) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setTitle(String text, Image image, int align) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setStyle(int style) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setAlignment(int align) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setBounds(int x, int y, int width, int height) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void layout(int width, int height, boolean popup) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void layout() {
        throw new UnsupportedOperationException("issue 4");
    }

    public int measureHeight(int width, int maxHeight) {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean needsReflow() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setItemFonts(TextFont title, TextFont item, TextFont selected) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setSelectedIndex(int index) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void paint(Graphics g) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void paintAt(Graphics g, int x, int y) {
        throw new UnsupportedOperationException("issue 4");
    }

    public int[] update(int dt) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void handleKey(int key, int type) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void reset() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void release() {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String[] wrapText(String text, TextFont font, int width) {
        throw new UnsupportedOperationException("issue 4");
    }

}
