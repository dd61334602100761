import javax.microedition.lcdui.Graphics;

/**
 * A two-choice confirm screen. All of its state is static, so only one can be live at a time.
 */
public final class ConfirmScreen {
    private static TextFont titleFont;
    private static int titleY;
    private static Sprite[] leftIcons;
    private static Sprite[] rightIcons;
    private static int selection;
    private static boolean quitRequested;
    private static boolean backRequested;
    private static String title;
    private static ChallengeScreen game;

    /**
     * Steps must run in order, because step 0 allocates the arrays that steps 1 and 2 fill.
     */
    public static void initStep(int step, TextFont font) {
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
            titleY = font.getHeight();
        } else if (step == 4) {
            title = Resources.getString(190);
            PageScroller.showOverlay();
            PageScroller.setDefaultArrowMode();
            PageScroller.setInitialState();
        }
    }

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

    public static void enter(ChallengeScreen canvas) {
        quitRequested = false;
        backRequested = false;
        game = canvas;
        // Restores the last chosen option from the cursor.
        Cursor.setPosition(selection = Cursor.getPosition());
        Resources.clearSoftKeys();
        Resources.setSoftKey(0, 0);
        Resources.setSoftKey(5, 0);
    }

    /**
     * Returns 21 after saving on confirm, -3 on back, and -1 while still waiting.
     */
    public static int update(int state) {
        PageScroller.update(state);
        if (quitRequested) {
            game.saveChallengeData();
            return 21;
        }
        if (backRequested) {
            selection = Cursor.getPosition();
            return -3;
        }
        return -1;
    }

    public static void render(Graphics g) {
        int w = Resources.getWidth();
        int h = Resources.getHeight();
        // The title sits a quarter of a font height from the top, so a height of 16 gives y 4.
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
        int y = titleY >> 1 >> 1;
        titleFont.drawString(g, title, w >> 1, y, 17);
        int cy = h >> 1;
        // The icons sit 4 px either side of the centre. Element 0 is drawn for the selected side,
        // element 1 otherwise.
        int x = (w >> 1) - (leftIcons[0].getWidth() >> 1) - 4;
        if (selection == 0) {
            leftIcons[0].draw(g, x, cy);
        } else {
            leftIcons[1].draw(g, x, cy);
        }
        x = (w >> 1) + (rightIcons[0].getWidth() >> 1) + 4;
        if (selection == 1) {
            rightIcons[0].draw(g, x, cy);
        } else {
            rightIcons[1].draw(g, x, cy);
        }
        PageScroller.draw(g, true);
    }

    public static void handleKey(int keyCode, int action) {
        int gameAction = Resources.translateKey(keyCode);
        // Soft key 0 confirms in the same way as game action 53.
        if ((action == 3 && keyCode == 0) || (action == 0 && gameAction == 53)) {
            quitRequested = true;
        } else if (action == 3 && keyCode == 5) {
            backRequested = true;
        } else if (action == 0) {
            // Selection wraps between 0 and 1. The cursor is kept in step so that enter can
            // restore it.
            if (gameAction == 52) {
                selection--;
                if (selection < 0) {
                    selection = 1;
                }
                Cursor.setPosition(selection);
            } else if (gameAction == 54) {
                selection++;
                if (selection >= 2) {
                    selection = 0;
                }
                Cursor.setPosition(selection);
            }
        }
    }
}
