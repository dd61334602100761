import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Normal mode: the level series, its screen 38 and its progress.
 * <p>
 * The series has four stages. Each mode is one round of five holes, played on the five holes of
 * the stage that opens it (stage 1 holes 66001-66005 ... stage 4 holes 66016-66020). Every hole
 * sunk in a round fills one of its five slots; the best round of each mode is kept, and a stage
 * is cleared, and the next one opened with its mode, once the best rounds of its modes together
 * fill STAGE_GOAL slots. Clearing a stage earns its award (Stats codes 3-6), given once.
 * <p>
 * A round runs from Play on the hub to the hub again: arriving at the hub, or quitting to the main
 * menu, ends it, so a round left half-way is abandoned and the next Play starts it at hole 1.
 */
public final class ShopScreen {
    private static final int LEVEL_COUNT = 5;
    private static final int FIRST_LEVEL = 66001;
    /**
     * Text id of the name of level FIRST_LEVEL; the other levels' names follow in order.
     */
    private static final int FIRST_NAME = 165;
    /**
     * The stage that opens each mode (modes 1-5), whose holes the mode's round plays.
     */
    private static final int[] MODE_STAGE = { 1, 1, 2, 3, 4 };
    /**
     * Slots the best rounds of a stage's modes must fill together to clear it (stages 1-4).
     */
    private static final int[] STAGE_GOAL = { 6, 2, 3, 3 };

    private static ChallengeScreen canvas;
    private static TextFont mainFont;
    private static TextFont accentFont;
    private static Sprite filledSlot;
    private static Sprite emptySlot;
    private static Dialog[] pages;
    private static boolean playPressed;
    private static boolean menuPressed;
    private static boolean winRequested;
    private static boolean openRequested;
    private static boolean cheatMode;

    // Progress, kept in the save section.
    private static int cleared;
    private static int awarded;
    private static int[] best = new int[MODE_STAGE.length];

    // The round.
    private static boolean playing;
    private static int mode = 1;
    private static int hole;
    private static int status;
    private static int played;
    private static int sunk;
    private static int shotTotal;
    private static boolean opened;

    /**
     * Field order must match write.
     */
    public static SaveStream read(SaveStream stream) throws EOFException {
        cleared = stream.readInt();
        awarded = stream.readInt();
        for (int i = 0; i < best.length; ++i) {
            best[i] = stream.readInt();
        }
        return stream;
    }

    public static SaveStream write(SaveStream stream) {
        stream.writeInt(cleared);
        stream.writeInt(awarded);
        for (int i = 0; i < best.length; ++i) {
            stream.writeInt(best[i]);
        }
        return stream;
    }

    /**
     * Fresh progress: stage 1, no slots, no awards.
     */
    public static SaveStream resetState(SaveStream stream) {
        cleared = 0;
        awarded = 0;
        for (int i = 0; i < best.length; ++i) {
            best[i] = 0;
        }
        mode = 1;
        return write(stream);
    }

    public static boolean isLastLevel() {
        return hole == LEVEL_COUNT;
    }

    public static void nextLevel() {
        ++hole;
    }

    /**
     * Nothing of a hole is counted before its result, so replaying it keeps the round as it is.
     */
    public static void restartLevel() {
    }

    /**
     * Returns 32 for Play (the round has started), 9 for the menu, 10 after a cheat key (the hub is
     * rebuilt) and -1 otherwise.
     */
    public static int update(int dt) {
        PageScroller.update(dt);
        if (playPressed) {
            playPressed = false;
            startRound(PageScroller.getCurrentPage());
            return 32;
        }
        if (menuPressed) {
            menuPressed = false;
            ChallengeScreen.setMenuOpen(true);
            return 9;
        }
        if (winRequested) {
            winRequested = false;
            // Every round of the shown page's stage counts as won with all its holes.
            int stage = MODE_STAGE[PageScroller.getCurrentPage() - 1];
            for (int i = 0; i < best.length; ++i) {
                if (MODE_STAGE[i] == stage) {
                    best[i] = LEVEL_COUNT;
                }
            }
            checkStage();
            return 10;
        }
        if (openRequested) {
            openRequested = false;
            // Opens the last stage, without awards for the stages skipped.
            cleared = Math.max(cleared, STAGE_GOAL.length - 1);
            awarded = cleared;
            return 10;
        }
        return -1;
    }

    /**
     * Shows the hub: any round in play ends here (with it the stage it opened, whose panel has
     * been shown), and the pages are built afresh from the progress, one per open mode, starting
     * at the mode played last.
     */
    public static void enter() {
        playPressed = false;
        menuPressed = false;
        winRequested = false;
        openRequested = false;
        playing = false;
        opened = false;
        ChallengeScreen.setMenuOpen(false);
        PageScroller.releasePages();
        int width = Resources.getWidth();
        // Room for the page arrows at both edges, and for the soft keys below.
        int margin = width >> 3;
        int height = Resources.getHeight() - 2 - canvas.getSoftkeyFont().getHeight();
        int count = 0;
        while (count < MODE_STAGE.length && MODE_STAGE[count] <= getStage()) {
            ++count;
        }
        pages = new Dialog[count];
        for (int i = 0; i < count; ++i) {
            pages[i] = buildPage(i + 1);
            pages[i].setBounds(margin, 0, width - (margin << 1), height);
        }
        PageScroller.setPages(pages, null);
        PageScroller.setItemSize(width);
        PageScroller.setPage(mode - 1);
        Resources.clearSoftKeys();
        Resources.setSoftKey(1, 0);
        Resources.setSoftKey(13, 0);
    }

    /**
     * The page of a mode: its stage, name and rule, its best round as text and as a row of five
     * slots, and what its stage still needs.
     */
    private static Dialog buildPage(int pageMode) {
        int stage = MODE_STAGE[pageMode - 1];
        String[] args = new String[2];
        String rule = null;
        switch (pageMode) {
        case 1:
            rule = Resources.getString(193);
            break;
        case 2:
            // 50 matches the clock GameEngine sets for mode 2.
            args[0] = "50";
            rule = Resources.formatString(Resources.getString(124), args);
            break;
        case 3:
            rule = Resources.getString(127);
            break;
        case 4:
            // 8 and 6 match GameEngine's mode 4 shots and the stars that stop the blockers.
            args[0] = "8";
            args[1] = "6";
            rule = Resources.formatString(Resources.getString(128), args);
            break;
        case 5:
            args[0] = "" + LEVEL_COUNT;
            rule = Resources.formatString(Resources.getString(130), args);
            break;
        }
        Sprite[] slots = new Sprite[LEVEL_COUNT];
        for (int i = 0; i < LEVEL_COUNT; ++i) {
            if (i < best[pageMode - 1]) {
                slots[i] = filledSlot;
            } else {
                slots[i] = emptySlot;
            }
        }
        String progress;
        if (stage <= cleared) {
            progress = Resources.getString(194);
        } else {
            args[0] = "" + getMissingSlots(stage);
            progress = Resources.formatString(Resources.getString(195), args);
        }
        Dialog page = new Dialog();
        page.init(1, 6, 1);
        args[0] = "" + stage;
        page.addLine(0, 1, Resources.formatString(Resources.getString(185), args), null, 0);
        page.addLine(1, 1, Resources.getString(114 + pageMode), null, 0);
        page.addLine(2, 1, rule, null, 0);
        args[0] = "" + best[pageMode - 1];
        args[1] = "" + LEVEL_COUNT;
        page.addLine(3, 1, "\\n" + Resources.formatString(Resources.getString(186), args), null, 0);
        page.addItem(4, null, null, null, slots);
        page.addLine(5, 1, "\\n" + progress, null, 0);
        page.setItemFonts(mainFont, accentFont, mainFont);
        // Centred both ways in its bounds.
        page.setAlignment(2);
        page.paddingX = 0;
        page.paddingY = 0;
        return page;
    }

    /**
     * Draws the pages where the scroller has them, then its arrows.
     */
    public static void paint(Graphics g) {
        int width = Resources.getWidth();
        int scroll = PageScroller.getScrollPos();
        for (int i = 0; i < pages.length; ++i) {
            int x = scroll + i * width;
            // Scrolling wraps round past either end, where a page shows one whole turn away.
            if (x >= width) {
                x -= PageScroller.getScrollRange();
            } else if (x <= -width) {
                x += PageScroller.getScrollRange();
            }
            if (x > -width && x < width) {
                pages[i].paintAt(g, x + pages[i].x, pages[i].y);
            }
        }
        PageScroller.draw(g, false);
    }

    /**
     * Left and Right turn the pages; Play is soft key 1 or Select, Menu soft key 13.
     */
    public static void keyEvent(int key, int type) {
        pages[PageScroller.getCurrentPage() - 1].handleKey(key, type);
        PageScroller.handleKey(key, type);
        int code = Resources.translateKey(key);
        if ((type == 3 && key == 1) || (type == 0 && code == Canvas.KEY_NUM5)) {
            playPressed = true;
        } else if (type == 3 && key == 13) {
            menuPressed = true;
        } else if (type == 0 && cheatMode) {
            // Cheat keys: '1' and '2'.
            if (key == Canvas.KEY_NUM1) {
                winRequested = true;
            }
            if (key == Canvas.KEY_NUM2) {
                openRequested = true;
            }
        }
    }

    public static void setCheatMode(boolean on) {
        cheatMode = on;
    }

    /**
     * Leaves the round in play, if any.
     */
    public static void quit() {
        playing = false;
    }

    /**
     * The resource id of the hole in play.
     */
    public static int getLevelData() {
        return FIRST_LEVEL + (MODE_STAGE[mode - 1] - 1) * LEVEL_COUNT + hole - 1;
    }

    /**
     * The number the hole's signs show: its place in the round.
     */
    public static int getLevelInfo() {
        return hole;
    }

    /**
     * True while a round is in play, so that the hub stays loaded under the level and its menus.
     */
    public static boolean isLoaded() {
        return playing;
    }

    public static void unload() {
        PageScroller.releasePages();
        pages = null;
        if (filledSlot != null) {
            filledSlot.release();
            filledSlot = null;
        }
        if (emptySlot != null) {
            emptySlot.release();
            emptySlot = null;
        }
        mainFont = null;
        accentFont = null;
    }

    /**
     * Loads one part per call; step - base runs 0 to 3, and other steps do nothing. canvas is set
     * at the first step, which enter needs.
     */
    public static void loadStep(int base, int step, TextFont main, TextFont accent, ChallengeScreen screen) {
        if (step == base) {
            canvas = screen;
            mainFont = main;
            accentFont = accent;
            return;
        }
        if (step == base + 1) {
            filledSlot = new Sprite(131193);
            return;
        }
        if (step == base + 2) {
            emptySlot = new Sprite(131194);
            return;
        }
        if (step == base + 3) {
            PageScroller.showOverlay();
            return;
        }
    }

    /**
     * True once a stage has been cleared: the last cleared stage has an award.
     */
    public static boolean hasReward() {
        return cleared > 0;
    }

    public static boolean isRewardClaimed() {
        return awarded == cleared;
    }

    /**
     * Gives the award of the last cleared stage and sets the award panel.
     */
    public static void claimReward() {
        awarded = cleared;
        Stats.addAward(Stats.codes[2 + cleared]);
        MenuController.setState(10);
    }

    /**
     * True when the round just finished opened a new stage.
     */
    public static boolean isStageOpened() {
        return opened;
    }

    /**
     * -1 when a hole starts, 0 when it is lost; a hole still at -1 at its result was sunk.
     */
    public static void setStatus(int value) {
        status = value;
    }

    public static int getMode() {
        return mode;
    }

    public static int getLevelCount() {
        return LEVEL_COUNT;
    }

    /**
     * The text id of the hole's name.
     */
    public static int getLevelNameId() {
        return FIRST_NAME + getLevelData() - FIRST_LEVEL;
    }

    /**
     * Counts the result of the hole in play, won or lost, and its shot limit.
     */
    public static void countResult() {
        ++played;
        if (status != 0) {
            ++sunk;
        }
        shotTotal += canvas.getGameBoard().getShotLimit();
    }

    public static boolean isComplete() {
        return played == LEVEL_COUNT;
    }

    /**
     * Keeps the round if it is the mode's best, and clears the stage if that fills its goal.
     */
    public static void completeRound() {
        if (sunk > best[mode - 1]) {
            best[mode - 1] = sunk;
        }
        checkStage();
    }

    public static int getHole() {
        return hole;
    }

    /**
     * The shot limits of the round's holes added up.
     */
    public static int getShotTotal() {
        return shotTotal;
    }

    /**
     * The round's time in seconds: GameEngine's 50 s clock for each hole.
     */
    public static int getTimeTotal() {
        return 50 * LEVEL_COUNT;
    }

    /**
     * The round's slots: the holes sunk.
     */
    public static int getEarnedSlots() {
        return sunk;
    }

    /**
     * The slots the round can still fill: one less for each hole lost so far.
     */
    public static int getFreeSlots() {
        return LEVEL_COUNT - (played - sunk);
    }

    /**
     * True on the round's first hole, whose briefing GameEngine shows (its firstHole flag lasts
     * from startRound to the first result); the board is drawn from the briefing on.
     */
    public static boolean isFirstHole() {
        return hole == 1;
    }

    /**
     * The newest open stage, 1-4.
     */
    public static int getStage() {
        return Math.min(cleared + 1, STAGE_GOAL.length);
    }

    /**
     * Starts the round of a mode at its first hole; GameEngine's totals and briefing start with
     * it, and a fresh normal mode (its intro shown) is fresh no more.
     */
    private static void startRound(int roundMode) {
        mode = roundMode;
        hole = 1;
        played = 0;
        sunk = 0;
        shotTotal = 0;
        opened = false;
        playing = true;
        canvas.getGameBoard().startRound();
        if (ChallengeScreen.isNormalModeFresh()) {
            canvas.clearNormalModeFresh();
            canvas.clearNormalReset();
        }
    }

    /**
     * Clears the newest stage once its modes' best rounds fill its goal; a stage before the last
     * then opens the next.
     */
    private static void checkStage() {
        if (cleared < STAGE_GOAL.length && getMissingSlots(cleared + 1) == 0) {
            ++cleared;
            opened = cleared < STAGE_GOAL.length;
        }
    }

    /**
     * The slots a stage still needs, 0 when its goal is filled.
     */
    private static int getMissingSlots(int stage) {
        int filled = 0;
        for (int i = 0; i < best.length; ++i) {
            if (MODE_STAGE[i] == stage) {
                filled += best[i];
            }
        }
        return Math.max(STAGE_GOAL[stage - 1] - filled, 0);
    }
}
