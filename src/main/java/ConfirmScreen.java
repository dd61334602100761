/*
 * Runs a two-choice confirm screen with a left and a right icon, each drawn from a selected or an
 * unselected sprite, under a title and over the PageScroller overlay. loadStep builds the
 * resources over several calls, and enter must run before each visit to clear the request flags
 * and restore the shared Cursor position. handleKey only sets flags or moves the selection, and
 * update polls those flags once per frame: it saves challenge data and returns 21 on confirm,
 * returns -3 on back, and returns -1 otherwise. release frees the sprites and the scroller pages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ConfirmScreen {
    private static TextFont titleFont;
    private static int titleHeight;
    private static Sprite[] leftIcons;
    private static Sprite[] rightIcons;
    private static int selection;
    private static boolean confirmRequested;
    private static boolean backRequested;
    private static String title;
    private static ChallengeScreen canvas;

    /**
     * Step 0 allocates the arrays that steps 1 and 2 fill, so it must run first; any step outside
     * 0..4 does nothing.
     */
    public static void loadStep(int step, TextFont font) {
        if (step == 0) {
            leftIcons = new Sprite[2];
            rightIcons = new Sprite[2];
        } else if (step == 1) {
            leftIcons[0] = new Sprite(131300);
            leftIcons[1] = new Sprite(131301);
        } else if (step == 2) {
            rightIcons[0] = new Sprite(131302);
            rightIcons[1] = new Sprite(131303);
        } else if (step == 3) {
            titleFont = font;
            titleHeight = font.getHeight();
        } else if (step == 4) {
            title = Resources.getString(190);
            PageScroller.showOverlay();
            PageScroller.setDefaultArrowMode();
            PageScroller.setEndless();
        }
    }

    /**
     * The null checks and nulling let a second call skip the sprites.
     */
    public static void release() {
        PageScroller.releasePages();
        if (leftIcons != null) {
            for (int i = 0; i < leftIcons.length; i++) {
                leftIcons[i].release();
            }
            leftIcons = null;
        }
        if (rightIcons != null) {
            for (int i = 0; i < rightIcons.length; i++) {
                rightIcons[i].release();
            }
            rightIcons = null;
        }
        title = null;
        titleFont = null;
    }

    public static void enter(ChallengeScreen screen) {
        // Clearing both flags stops a confirm or back from the last visit firing again.
        confirmRequested = false;
        backRequested = false;
        canvas = screen;
        selection = Cursor.getPosition();
        Resources.clearSoftKeys();
        Resources.setSoftKey(0, 0);
        Resources.setSoftKey(5, 0);
    }

    /**
     * Confirm is checked before back, so it wins if both keys came in one frame; neither flag is
     * cleared here, so the same result repeats until enter runs again.
     */
    public static int update(int dt) {
        PageScroller.update(dt);
        if (confirmRequested) {
            canvas.saveChallengeData();
            return 21;
        }
        if (backRequested) {
            selection = Cursor.getPosition();
            return -3;
        }
        return -1;
    }

    public static void render(Graphics g) {
        int width = Resources.getWidth();
        int height = Resources.getHeight();
        // The title sits a quarter of a font height from the top, so a height of 16 gives y 4.
        titleFont.drawString(g, title, width >> 1, titleHeight >> 1 >> 1,
                Graphics.HCENTER | Graphics.TOP);
        int centerY = height >> 1;
        // The icons sit 4 pixels either side of centre, offset by half the icon width: a width of
        // 176 with 40-pixel icons gives x 88-20-4 = 64.
        int x = (width >> 1) - (leftIcons[0].getWidth() >> 1) - 4;
        // Sprite 0 of each pair shows the chosen state, so the left icon uses it when selection is
        // 0 and the right icon when selection is 1.
        if (selection == 0) {
            leftIcons[0].draw(g, x, centerY);
        } else {
            leftIcons[1].draw(g, x, centerY);
        }
        x = (width >> 1) + (rightIcons[0].getWidth() >> 1) + 4;
        if (selection == 1) {
            rightIcons[0].draw(g, x, centerY);
        } else {
            rightIcons[1].draw(g, x, centerY);
        }
        PageScroller.draw(g, true);
    }

    public static void handleKey(int key, int type) {
        // Type 3 events carry a soft key index in key, and type 0 events carry a key code that is
        // translated first.
        int code = Resources.translateKey(key);
        // Soft key 0 confirms in the same way as the 5 key.
        if ((type == 3 && key == 0) || (type == 0 && code == Canvas.KEY_NUM5)) {
            confirmRequested = true;
        } else if (type == 3 && key == 5) {
            backRequested = true;
        } else if (type == 0) {
            // Keys 4 and 6 wrap the selection between 0 and 1, so 4 pressed at 0 gives 1; each
            // move is written to Cursor so the next enter restores it.
            if (code == Canvas.KEY_NUM4) {
                selection--;
                if (selection < 0) {
                    selection = 1;
                }
                Cursor.setPosition(selection);
            } else if (code == Canvas.KEY_NUM6) {
                selection++;
                if (selection >= 2) {
                    selection = 0;
                }
                Cursor.setPosition(selection);
            }
        }
    }
}
