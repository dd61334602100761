import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, panel or form: a title, items, soft key commands and a selection.
 */
public final class Dialog {
    /**
     * Fonts used when setItemFonts gave none; the MIDlet sets them at start.
     */
    static TextFont defaultTitleFont;
    static TextFont defaultItemFont;
    static TextFont defaultSelectedFont;

    /**
     * Space between the parts of an item's row (image, label, option) and between row sprites.
     */
    private static final int GAP = 2;
    private static final int POPUP_FILL = 0xE8E8D0;
    private static final int POPUP_BORDER = 0x404040;
    /**
     * The bar behind the selected item.
     */
    private static final int SELECTION_BAR = 0x80A0E0;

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
    public int paddingX = 4;
    public int paddingY = 2;
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * 0 = selectable entry, 1 = text paragraph, -1 = no item at this index.
     */
    private int[] kinds;
    private int[] itemCommands;
    private String[] texts;
    private String[][] lines;
    private Image[][] images;
    private String[][] options;
    private Image[][] optionImages;
    /**
     * min, max and step of a range item, null for other items.
     */
    private int[][] ranges;
    private Sprite[][] rowSprites;

    private TextFont titleFont;
    private TextFont itemFont;
    private TextFont selectedFont;
    private String titleText;
    private Image titleImage;
    private int titleAlign;
    private int alignment;

    /**
     * Height of the fixed title area (with its paddings), and of the whole content.
     */
    private int titleBlock;
    private int contentHeight;
    private int selected = -1;
    /**
     * Set by setSelectedIndex so that the next reset keeps that selection.
     */
    private boolean selectionSet;
    private int blinkTime;
    private int[] event;

    public void init(int columns, int count, int mode) {
        itemCount = count;
        values = new int[count];
        itemStates = new int[count];
        itemWidths = new int[count];
        itemAnimators = new Sprite[count];
        optionAnimators = new Sprite[count];
        itemBounds = new int[count << 2];
        commands = new int[] {-1, -1};
        kinds = new int[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = -1;
        }
        itemCommands = new int[count];
        texts = new String[count];
        lines = new String[count][];
        images = new Image[count][];
        options = new String[count][];
        optionImages = new Image[count][];
        ranges = new int[count][];
        rowSprites = new Sprite[count][];
        active = true;
    }

    public void addLine(int index, int kind, String text, Image[] images, int command) {
        kinds[index] = kind;
        texts[index] = text;
        this.images[index] = images;
        itemCommands[index] = command;
    }

    /**
     * The sprite is drawn instead of the text.
     */
    public void addAnimatedItem(int index, int kind, String text, Sprite sprite, int command) {
        addLine(index, kind, text, null, command);
        itemAnimators[index] = sprite;
    }

    /**
     * A row of sprites side by side, centred. Its one caller (GameEngine's slot row) passes
     * offsets {50,-1,-1,-1,50} and sizes {6,3,3,3,2} with five equal sprites; nothing plain follows
     * from them, so offsets and sizes are not used. Images are not drawn (the caller gives none).
     */
    public void addItem(int index, int[] offsets, int[] sizes, Image[] images, Sprite[] sprites) {
        addLine(index, 1, null, null, -1);
        rowSprites[index] = sprites;
    }

    /**
     * A selectable entry drawn "text: option"; values[index] is the chosen option.
     */
    public void addOptionItem(int index, String text, Image[] images, String[] options, Image[] optionImages, int command) {
        addLine(index, 0, text, images, command);
        this.options[index] = options;
        this.optionImages[index] = optionImages;
    }

    /**
     * A selectable entry drawn "text: value"; it has no command of its own, so its events carry -1.
     */
    public void addRangeItem(int index, String text, Image[] images, int min, int max, int step) {
        addLine(index, 0, text, images, -1);
        ranges[index] = new int[] {min, max, step};
        values[index] = min;
    }

    /**
     * align takes Graphics anchor bits: LEFT or RIGHT, otherwise centred.
     */
    public void setTitle(String text, Image image, int align) {
        titleText = text;
        titleImage = image;
        titleAlign = align;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Graphics anchor bits for the items: LEFT or RIGHT (otherwise centred), and VCENTER to centre
     * content shorter than the bounds.
     */
    public void setAlignment(int align) {
        alignment = align;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        layout();
    }

    /**
     * Measures the content for the width; unset bounds become 0, 0, width and the content height
     * (at most height), unless popup.
     */
    public void layout(int width, int height, boolean popup) {
        measure(width);
        scrollable = contentHeight > height;
        if (this.width == 0 && !popup) {
            x = 0;
            y = 0;
            this.width = width;
            this.height = Math.min(contentHeight, height);
        }
    }

    public void layout() {
        layout(width, height, false);
    }

    public int measureHeight(int width, int maxHeight) {
        measure(width);
        scrollable = contentHeight > maxHeight;
        return Math.min(contentHeight, maxHeight);
    }

    /**
     * True when the content is taller than the bounds, so that the dialog scrolls.
     */
    public boolean overflows() {
        return contentHeight > height;
    }

    /**
     * A null font keeps the one set before.
     */
    public void setItemFonts(TextFont title, TextFont item, TextFont selected) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (selected != null) {
            selectedFont = selected;
        }
    }

    /**
     * Selects the item, which the next reset keeps.
     */
    public void setSelectedIndex(int index) {
        selected = index;
        selectionSet = true;
        showSelection();
    }

    public void paint(Graphics g) {
        paintAt(g, x, y);
    }

    /**
     * Draws the dialog as if its top-left corner were at px, py, clipped to its size; the clip is
     * restored afterwards.
     */
    public void paintAt(Graphics g, int px, int py) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(px, py, width, height);
        if (style == 4 || style == 5) {
            g.setColor(POPUP_FILL);
            g.fillRect(px, py, width, height);
            g.setColor(POPUP_BORDER);
            g.drawRect(px, py, width - 1, height - 1);
        }
        int top = py;
        if ((alignment & Graphics.VCENTER) != 0 && contentHeight < height) {
            top += (height - contentHeight) >> 1;
        }
        if (titleBlock > paddingY) {
            paintTitle(g, px, top + paddingY);
        }
        g.clipRect(px, top + titleBlock, width, height);
        for (int i = 0; i < itemCount; i++) {
            if (kinds[i] >= 0 && isShown(i)) {
                if (i == selected) {
                    g.setColor(SELECTION_BAR);
                    g.fillRect(px + 2, top + itemBounds[(i << 2) + 1] - scroll, width - 4, itemBounds[(i << 2) + 3]);
                }
                paintItem(g, i, px + itemBounds[i << 2], top + itemBounds[(i << 2) + 1] - scroll);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Advances the blink timings; returns the pending event {itemIndex, commandId} once, or null.
     */
    public int[] update(int dt) {
        blinkTime += dt;
        int[] result = event;
        event = null;
        return result;
    }

    /**
     * type 0 = key press (raw key code), 1 = release, 3 = soft key command (key = command id).
     */
    public void handleKey(int key, int type) {
        if (type == 3) {
            event = new int[] {selected, key};
            return;
        }
        if (type != 0) {
            return;
        }
        int code = Resources.translateKey(key);
        if (code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8) {
            int direction = code == Canvas.KEY_NUM2 ? -1 : 1;
            if (!moveSelection(direction)) {
                int line = itemFont().getHeight() + itemFont().getSpacing();
                scrollTo(scroll + direction * line);
            }
        } else if (isSelectable(selected)) {
            int i = selected;
            if (code == Canvas.KEY_NUM5) {
                if (options[i] != null) {
                    values[i] = (values[i] + 1) % options[i].length;
                }
                event = new int[] {i, itemCommands[i]};
            } else if ((code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) && (options[i] != null || ranges[i] != null)) {
                int direction = code == Canvas.KEY_NUM4 ? -1 : 1;
                if (options[i] != null) {
                    values[i] = (values[i] + direction + options[i].length) % options[i].length;
                } else {
                    int[] range = ranges[i];
                    values[i] = Math.max(range[0], Math.min(range[1], values[i] + direction * range[2]));
                }
                event = new int[] {i, itemCommands[i]};
            }
        }
    }

    /**
     * Shows the dialog afresh: top of the content, first selectable item (unless setSelectedIndex
     * chose one), blinking from the start, and its commands on the soft keys.
     */
    public void reset() {
        scroll = 0;
        blinkTime = 0;
        event = null;
        if (!selectionSet) {
            selected = -1;
            moveSelection(1);
        }
        selectionSet = false;
        showSelection();
        if (commands[0] != -1 || commands[1] != -1) {
            Resources.clearSoftKeys();
            for (int i = 0; i < 2; i++) {
                if (commands[i] != -1) {
                    Resources.setSoftKey(commands[i], i + 1);
                }
            }
        }
    }

    /**
     * Drops every reference; the sprites belong to the callers and are not released here.
     */
    public void release() {
        active = false;
        values = null;
        itemStates = null;
        itemTimings = null;
        itemFonts = null;
        itemWidths = null;
        itemAnimators = null;
        optionAnimators = null;
        captionAnimator = null;
        itemBounds = null;
        kinds = null;
        itemCommands = null;
        texts = null;
        lines = null;
        images = null;
        options = null;
        optionImages = null;
        ranges = null;
        rowSprites = null;
        titleImage = null;
        event = null;
    }

    /**
     * Splits the text at each literal backslash-n and word-wraps every piece to the width; a word
     * wider than the width gets a line of its own. A null text gives no lines.
     */
    public static String[] wrapText(String text, TextFont font, int width) {
        Vector result = new Vector();
        int start = 0;
        while (text != null) {
            int end = text.indexOf("\\n", start);
            String piece = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int wordStart = 0;
            while (wordStart <= piece.length()) {
                int wordEnd = piece.indexOf(' ', wordStart);
                if (wordEnd < 0) {
                    wordEnd = piece.length();
                }
                String word = piece.substring(wordStart, wordEnd);
                wordStart = wordEnd + 1;
                if (word.length() == 0) {
                    continue;
                }
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    result.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
            }
            result.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    private TextFont titleFont() {
        return titleFont != null ? titleFont : defaultTitleFont;
    }

    private TextFont selectedFont() {
        return selectedFont != null ? selectedFont : defaultSelectedFont;
    }

    private TextFont itemFont() {
        return itemFont != null ? itemFont : defaultItemFont;
    }

    /**
     * The font of item i when it is not selected: itemFonts[i] if given, else the item font.
     */
    private TextFont itemFont(int i) {
        if (itemFonts != null && i < itemFonts.length && itemFonts[i] != null) {
            return itemFonts[i];
        }
        return itemFont();
    }

    private TextFont fontOf(int i) {
        return i == selected ? selectedFont() : itemFont(i);
    }

    private boolean isSelectable(int i) {
        return i >= 0 && i < itemCount && kinds[i] == 0 && itemStates[i] != 1;
    }

    /**
     * Width of a text of item i; a selectable item may be drawn with either font, so the wider.
     */
    private int textWidth(int i, String text) {
        int w = itemFont(i).stringWidth(text);
        if (kinds[i] == 0) {
            w = Math.max(w, selectedFont().stringWidth(text));
        }
        return w;
    }

    private int lineHeight(int i) {
        TextFont font = itemFont(i);
        int h = font.getHeight() + font.getSpacing();
        if (kinds[i] == 0) {
            h = Math.max(h, selectedFont().getHeight() + selectedFont().getSpacing());
        }
        return h;
    }

    /**
     * The image left of the text: the current option's image for option items, else images[0].
     */
    private Image leftImage(int i) {
        if (optionImages[i] != null) {
            return optionImages[i][values[i]];
        }
        return images[i] != null ? images[i][0] : null;
    }

    /**
     * Width of the part after the label: the option sprite, or ": " and the widest option or value.
     */
    private int suffixWidth(int i) {
        if (optionAnimators[i] != null) {
            return GAP + optionAnimators[i].getMaxWidth();
        }
        int w = 0;
        if (options[i] != null) {
            for (int k = 0; k < options[i].length; k++) {
                w = Math.max(w, textWidth(i, ": " + options[i][k]));
            }
        } else if (ranges[i] != null) {
            w = Math.max(textWidth(i, ": " + ranges[i][0]), textWidth(i, ": " + ranges[i][1]));
        }
        return w;
    }

    /**
     * Lays the content out for the width: title, then each item's row with its natural width,
     * horizontal place and height.
     */
    private void measure(int width) {
        contentWidth = width;
        columnWidth = width - (paddingX << 1);
        titleWidth = 0;
        titleMargin = paddingX << 1;
        int titleHeight = 0;
        if (!hideTitle) {
            if (captionAnimated && captionAnimator != null) {
                titleWidth = captionAnimator.getWidth();
                titleHeight = captionAnimator.getHeight();
            } else if (titleImage != null) {
                titleWidth = titleImage.getWidth();
                titleHeight = titleImage.getHeight();
            } else if (titleText != null) {
                titleWidth = titleFont().stringWidth(titleText);
                titleHeight = titleFont().getHeight() + titleFont().getSpacing();
            }
        }
        titleBlock = titleHeight > 0 ? titleHeight + (paddingY << 1) : paddingY;
        int top = titleBlock;
        for (int i = 0; i < itemCount; i++) {
            if (kinds[i] < 0) {
                continue;
            }
            int w;
            int h;
            if (rowSprites[i] != null) {
                w = -GAP;
                h = 0;
                for (int k = 0; k < rowSprites[i].length; k++) {
                    w += rowSprites[i][k].getWidth() + GAP;
                    h = Math.max(h, rowSprites[i][k].getHeight());
                }
            } else {
                Image image = leftImage(i);
                int imageWidth = image == null ? 0 : image.getWidth() + GAP;
                h = image == null ? 0 : image.getHeight();
                boolean valued = options[i] != null || ranges[i] != null;
                int labelWidth = 0;
                if (itemAnimators[i] != null) {
                    labelWidth = itemAnimators[i].getWidth();
                    h = Math.max(h, itemAnimators[i].getHeight());
                } else if (valued) {
                    // Option and range items stay on one line.
                    if (texts[i] != null) {
                        labelWidth = textWidth(i, texts[i]);
                    }
                    h = Math.max(h, lineHeight(i));
                } else {
                    lines[i] = wrapText(texts[i], itemFont(i), columnWidth - imageWidth);
                    for (int k = 0; k < lines[i].length; k++) {
                        labelWidth = Math.max(labelWidth, textWidth(i, lines[i][k]));
                    }
                    h = Math.max(h, lines[i].length * lineHeight(i));
                }
                if (optionAnimators[i] != null) {
                    h = Math.max(h, optionAnimators[i].getHeight());
                }
                w = imageWidth + labelWidth + (valued ? suffixWidth(i) : 0);
            }
            itemWidths[i] = w;
            w = Math.min(w, columnWidth);
            int b = i << 2;
            if ((alignment & Graphics.LEFT) != 0) {
                itemBounds[b] = paddingX;
            } else if ((alignment & Graphics.RIGHT) != 0) {
                itemBounds[b] = width - paddingX - w;
            } else {
                itemBounds[b] = (width - w) >> 1;
            }
            itemBounds[b + 1] = top;
            itemBounds[b + 2] = w;
            itemBounds[b + 3] = h;
            top += h;
        }
        contentHeight = top + paddingY;
    }

    private void paintTitle(Graphics g, int px, int ty) {
        int tx = px + ((width - titleWidth) >> 1);
        if ((titleAlign & Graphics.LEFT) != 0) {
            tx = px + paddingX;
        } else if ((titleAlign & Graphics.RIGHT) != 0) {
            tx = px + width - paddingX - titleWidth;
        }
        if (captionAnimated && captionAnimator != null) {
            captionAnimator.draw(g, tx + (titleWidth >> 1), ty + (captionAnimator.getHeight() >> 1));
        } else if (titleImage != null) {
            g.drawImage(titleImage, tx, ty, Graphics.TOP | Graphics.LEFT);
        } else {
            titleFont().drawString(g, titleText, tx, ty + (titleFont().getSpacing() >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws item i with its row's top-left at ix, iy: image, label (sprite or text lines) and the
     * option or value, side by side and centred vertically in the row.
     */
    private void paintItem(Graphics g, int i, int ix, int iy) {
        int w = itemBounds[(i << 2) + 2];
        int cy = iy + (itemBounds[(i << 2) + 3] >> 1);
        if (rowSprites[i] != null) {
            for (int k = 0; k < rowSprites[i].length; k++) {
                Sprite sprite = rowSprites[i][k];
                sprite.draw(g, ix + (sprite.getWidth() >> 1), cy);
                ix += sprite.getWidth() + GAP;
            }
            return;
        }
        Image image = leftImage(i);
        if (image != null) {
            g.drawImage(image, ix, cy, Graphics.LEFT | Graphics.VCENTER);
            ix += image.getWidth() + GAP;
            w -= image.getWidth() + GAP;
        }
        TextFont font = fontOf(i);
        String label = texts[i] != null ? texts[i] : "";
        if (itemAnimators[i] != null) {
            Sprite sprite = itemAnimators[i];
            sprite.draw(g, ix + (sprite.getWidth() >> 1), cy);
            ix += sprite.getWidth();
            w -= sprite.getWidth();
            label = "";
        } else if (options[i] == null && ranges[i] == null) {
            int lineHeight = lineHeight(i);
            int ly = cy - (lines[i].length * lineHeight >> 1) + (font.getSpacing() >> 1);
            for (int k = 0; k < lines[i].length; k++) {
                int lx = ix;
                if ((alignment & Graphics.LEFT) == 0) {
                    int room = w - font.stringWidth(lines[i][k]);
                    lx += (alignment & Graphics.RIGHT) != 0 ? room : room >> 1;
                }
                font.drawString(g, lines[i][k], lx, ly, Graphics.TOP | Graphics.LEFT);
                ly += lineHeight;
            }
        }
        if (options[i] == null && ranges[i] == null) {
            return;
        }
        int ty = cy - (font.getHeight() >> 1);
        if (optionAnimators[i] != null) {
            Sprite sprite = optionAnimators[i];
            int labelWidth = font.stringWidth(label);
            int left = ix + ((w - labelWidth - GAP - sprite.getMaxWidth()) >> 1);
            font.drawString(g, label, left, ty, Graphics.TOP | Graphics.LEFT);
            sprite.setFrame(values[i]);
            sprite.draw(g, left + labelWidth + GAP + (sprite.getMaxWidth() >> 1), cy);
        } else {
            String text = options[i] != null ? options[i][values[i]] : String.valueOf(values[i]);
            if (label.length() > 0) {
                text = label + ": " + text;
            }
            font.drawString(g, text, ix + ((w - font.stringWidth(text)) >> 1), ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * False while item i is in a hidden phase of its blink timings.
     */
    private boolean isShown(int i) {
        if (itemTimings == null || i >= itemTimings.length || itemTimings[i] == null) {
            return true;
        }
        int[] timings = itemTimings[i];
        int total = 0;
        for (int k = 0; k < timings.length; k++) {
            total += timings[k];
        }
        int t = blinkTime % total;
        for (int k = 0; k < timings.length; k++) {
            if (t < timings[k]) {
                return (k & 1) == 0;
            }
            t -= timings[k];
        }
        return true;
    }

    /**
     * Moves the selection to the next selectable item in the direction, wrapping around; false if
     * there is none.
     */
    private boolean moveSelection(int direction) {
        int i = selected;
        if (i < 0) {
            i = direction > 0 ? -1 : itemCount;
        }
        for (int k = 0; k < itemCount; k++) {
            i += direction;
            if (i < 0) {
                i = itemCount - 1;
            } else if (i >= itemCount) {
                i = 0;
            }
            if (isSelectable(i)) {
                selected = i;
                showSelection();
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls so that the selected item is inside the area below the title.
     */
    private void showSelection() {
        if (selected < 0 || selected >= itemCount) {
            return;
        }
        int top = itemBounds[(selected << 2) + 1];
        int bottom = top + itemBounds[(selected << 2) + 3];
        int s = scroll;
        if (bottom + paddingY - s > height) {
            s = bottom + paddingY - height;
        }
        if (top - s < titleBlock) {
            s = top - titleBlock;
        }
        scrollTo(s);
    }

    private void scrollTo(int s) {
        scroll = Math.max(0, Math.min(s, contentHeight - height));
    }
}
