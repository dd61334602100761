import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dialog as its callers use it. Key presses use the digit key codes 2, 4, 5, 6 and 8 (up, left,
 * fire, right, down), which Resources.translateKey passes through.
 */
public class DialogTest {
    private static TextFont font;
    private static ChallengeScreen canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        font = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, -1);
        Dialog.defaultTitleFont = font;
        Dialog.defaultItemFont = font;
        Dialog.defaultSelectedFont = font;
        // The screen and the soft-key font that Resources.start would set, without its loop.
        DCChallenge.instance = new DCChallenge();
        Resources.createScreen(new TrialController());
        Field softkeys = Resources.class.getDeclaredField("softkeyFont");
        softkeys.setAccessible(true);
        softkeys.set(null, font);
        canvas = new ChallengeScreen(DCChallenge.instance, font, font, font, font);
    }

    private static Dialog menu(int count) {
        Dialog d = new Dialog();
        d.init(1, count, 1);
        return d;
    }

    /** The splash page and ChallengeScreen.layoutWords: literal backslash-n breaks, then word wrap. */
    @Test
    public void wrapTextBreaksAtBackslashNAndWrapsWords() {
        int width = font.stringWidth("aaa bbb");
        String[] lines = Dialog.wrapText("aaa bbb ccc\\n\\nverylongwordhere d", font, width);
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "", "verylongwordhere", "d"}, lines);
        assertEquals(0, Dialog.wrapText(null, font, width).length);
    }

    /** Up/Down pass over disabled and absent items and wrap around at both ends. */
    @Test
    public void selectionSkipsDisabledAndAbsentItemsAndWraps() {
        Dialog d = menu(5);
        d.addLine(0, 0, "Play", null, 10);
        d.addLine(1, 0, "Locked", null, 11);
        d.itemStates[1] = 1;
        d.addLine(3, 0, "Help", null, 13);
        d.addLine(4, 1, "Text", null, -1);
        d.setBounds(0, 0, 176, 200);
        d.reset();
        d.handleKey('8', 0);
        d.handleKey('5', 0);
        assertArrayEquals(new int[] {3, 13}, d.update(10));
        d.handleKey('8', 0);
        d.handleKey('5', 0);
        assertArrayEquals(new int[] {0, 10}, d.update(10));
        d.handleKey('2', 0);
        d.handleKey('5', 0);
        assertArrayEquals(new int[] {3, 13}, d.update(10));
    }

    /**
     * ChallengeScreen.enterScreen picks item 6 on return from the links; reset keeps that once.
     * Select gives {index, command} once; releases give nothing.
     */
    @Test
    public void resetKeepsSelectedIndexOnce() {
        Dialog d = menu(7);
        d.addLine(0, 0, "Play", null, 2);
        d.addLine(6, 0, "More games", null, 1);
        d.setBounds(0, 0, 176, 200);
        d.setSelectedIndex(6);
        d.reset();
        d.handleKey('5', 0);
        d.handleKey('5', 1);
        assertArrayEquals(new int[] {6, 1}, d.update(10));
        assertNull(d.update(10));
        d.reset();
        d.handleKey('5', 0);
        assertArrayEquals(new int[] {0, 2}, d.update(10));
    }

    /** The sound toggle: Left/Right change values[i] at once and give the item's command. */
    @Test
    public void leftRightOnOptionItemChangesValueAndGivesCommand() {
        Dialog d = menu(2);
        d.addLine(0, 0, "Vehicle", null, 12);
        d.addOptionItem(1, "Sound", null, new String[] {"Off", "On"}, null, 18);
        d.setBounds(0, 0, 176, 200);
        d.reset();
        d.handleKey('8', 0);
        d.handleKey('6', 0);
        assertEquals(1, d.values[1]);
        assertArrayEquals(new int[] {1, 18}, d.update(10));
        d.handleKey('4', 0);
        assertEquals(0, d.values[1]);
    }

    /** TrialController: layout without bounds fills the width; a form without entries scrolls by keys. */
    @Test
    public void formLaidOutWithoutBoundsFillsWidthAndScrolls() {
        Dialog d = new Dialog();
        d.init(1, 2, 0);
        d.setTitle("Title", null, 1);
        d.addLine(1, 1, "one\\ntwo\\nthree\\nfour\\nfive\\nsix\\nseven\\neight", null, 0);
        d.layout(176, 60, false);
        assertEquals(176, d.width);
        assertEquals(60, d.height);
        assertTrue(d.scrollable);
        d.reset();
        d.handleKey('8', 0);
        assertTrue(d.scroll > 0);
        d.handleKey('2', 0);
        assertEquals(0, d.scroll);
    }

    /** QuestGame, MenuController and GameEngine shrink a dialog to its content unless it must scroll. */
    @Test
    public void overflowsAndMeasureHeightAgainstBounds() {
        Dialog d = menu(3);
        d.addLine(0, 1, "A line of text that has to wrap at least once here", null, 0);
        d.addLine(2, 1, "\\nEnd", null, 0);
        d.setBounds(10, 20, 156, 300);
        assertFalse(d.overflows());
        int h = d.measureHeight(156, 300);
        assertTrue(h < 300);
        d.setBounds(10, 20, 156, h);
        assertFalse(d.overflows());
        assertEquals(h - 1, d.measureHeight(156, h - 1));
        assertTrue(d.scrollable);
        d.setBounds(10, 20, 156, h - 1);
        assertTrue(d.overflows());
    }

    /**
     * ChallengeScreen.layoutMenu: a popup menu (style 4) is as wide as its widest item, or its
     * title, plus paddings, as tall as its content, and centred above the soft keys.
     */
    @Test
    public void popupMeasuresToWidestItemOrTitle() {
        Dialog d = menu(3);
        d.setStyle(4);
        d.setTitle("T", null, 1);
        d.addLine(0, 0, "Yes", null, 30);
        d.addLine(2, 0, "No, keep it", null, 0);
        canvas.layoutMenu(d);
        assertEquals(font.stringWidth("No, keep it") + 2 * d.paddingX, d.width);
        assertEquals(176 - d.width >> 1, d.x);
        assertEquals(d.measureHeight(176, 200), d.height);
        assertEquals(220 - Resources.getSoftkeyHeight() - d.height >> 1, d.y);
        assertFalse(d.overflows());
        d.setTitle("A title wider than the items", null, 1);
        canvas.layoutMenu(d);
        assertEquals(font.stringWidth("A title wider than the items") + 2 * d.paddingX, d.width);
    }

    /** Blinking: shown and hidden phases alternate as itemTimings say; paint restores the clip. */
    @Test
    public void blinkingItemHidesInItsOffPhase() {
        Dialog d = menu(1);
        d.addLine(0, 0, "NEW", null, 1);
        d.itemTimings = new int[][] {{300, 200}};
        d.setBounds(0, 0, 60, 30);
        d.reset();
        assertTrue(lit(d));
        d.update(300);
        assertFalse(lit(d));
        d.update(200);
        assertTrue(lit(d));
    }

    /** Paints d on black; true if anything was drawn. Checks that paint restored the clip. */
    private static boolean lit(Dialog d) {
        Image image = Image.createImage(80, 40);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 80, 40);
        d.paint(g);
        assertEquals(80, g.getClipWidth());
        assertEquals(40, g.getClipHeight());
        int[] rgb = new int[80 * 40];
        image.getRGB(rgb, 0, 80, 0, 0, 80, 40);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }
}
