/*
 * Runs a level campaign in which each mode's level range is split into rounds of up to four
 * levels, drawn at random without repeats from a spare pool. startLevel fills the pool with every
 * level in the range, and pickSubset draws the next round; advance and isDone walk the current
 * round through index and current. buildResultMenu builds a Dialog showing progress, completions
 * and a point limit, and handleKey sets flags that update turns into return codes. save, load and
 * initDefaults keep all three sets in one fixed order. Every member is static; GameCanvas is
 * reached through game, which loadStep sets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Keeps separate completions, progress, order and spare pool for each of three modes. Every accessor
 * reads the set picked by mode.
 */
public final class LevelSession {
    private static GameCanvas game;
    /**
     * Bumped by pickSubset each time a mode's whole pool has been played.
     */
    private static int completionsA;
    private static int completionsB;
    private static int completionsC;
    /**
     * Counts levels played in the current pass; extend adds a round's length and startLevel resets
     * it to 0.
     */
    private static int progressA;
    private static int progressB;
    private static int progressC;
    /**
     * The current round; it is the same array as the spare pool when the round takes everything
     * left.
     */
    private static int[] orderA;
    private static int[] orderB;
    private static int[] orderC;
    /**
     * Levels not yet drawn into a round.
     */
    private static int[] spareA;
    private static int[] spareB;
    private static int[] spareC;
    /**
     * initDefaults sets these, and the first buildResultMenu for each mode clears one and calls
     * startLevel.
     */
    private static boolean poolPendingA;
    private static boolean poolPendingB;
    private static boolean poolPendingC;
    private static boolean finished;
    private static int itemCount;
    private static String statusText;
    private static String detailText;
    private static String headerText;
    private static String footerText;
    private static Dialog menu;
    /**
     * Set by handleKey, acted on by update, and cleared only by buildResultMenu.
     */
    private static boolean playPressed;
    private static boolean menuPressed;
    private static boolean finishSetRequested;
    private static boolean finishModeRequested;
    private static boolean modeCompleted;
    private static boolean menuOpen;
    private static boolean rebuildText;
    private static boolean cheatMode;
    private static Layout mainFont;
    private static Layout accentFont;

    private static int mode;
    /**
     * 1-based level number that getLevelData turns into an index of LevelRanges.values.
     */
    private static int current;
    /**
     * Counts the levels taken from the round, so after n advances it is n and current is the
     * round's entry n-1.
     */
    private static int index;

    static {
        cheatMode = false;
    }

    public static void markRebuild() {
        rebuildText = true;
    }

    public static boolean isMenuOpen() {
        return menuOpen;
    }

    public static void clearMenuOpen() {
        menuOpen = false;
    }

    public static void setCheatMode(boolean on) {
        cheatMode = on;
    }

    public static int getCompletions() {
        // Any mode other than 0, 1 or 2 reads as 0 here and in getProgress.
        switch (mode) {
            case 0: return completionsA;
            case 1: return completionsB;
            case 2: return completionsC;
            default: return 0;
        }
    }

    public static boolean isModeCompleted() {
        return modeCompleted;
    }

    public static int getProgress() {
        switch (mode) {
            case 0: return progressA;
            case 1: return progressB;
            case 2: return progressC;
            default: return 0;
        }
    }

    public static int getItemCount() {
        return itemCount;
    }

    public static int getIndex() {
        return index;
    }

    /**
     * From index 0 this moves to 1 and reads entry 0; callers must check isDone first, since an
     * index equal to the round length reads past its end.
     */
    public static void advance() {
        index++;
        switch (mode) {
            case 0: current = orderA[index - 1]; break;
            case 1: current = orderB[index - 1]; break;
            case 2: current = orderC[index - 1]; break;
        }
    }

    public static boolean isDone() {
        if (index == getOrderLength()) {
            return true;
        }
        return false;
    }

    public static int getOrderLength() {
        int len = 0;
        switch (mode) {
            case 0: len = orderA.length; break;
            case 1: len = orderB.length; break;
            case 2: len = orderC.length; break;
        }
        return len;
    }

    /**
     * current must be at least 1, because level n reads entry n-1.
     */
    public static int getLevelData() {
        return LevelRanges.values[current - 1];
    }

    public static int getMode() {
        return mode;
    }

    public static void useModeA() {
        mode = 0;
    }

    public static void useModeB() {
        mode = 1;
    }

    public static void useModeC() {
        mode = 2;
    }

    /**
     * Steps are counted from base so the caller can interleave other loaders; step base+7 must run
     * before reset, buildResultMenu or startLevel, which all use game.
     */
    public static void loadStep(int base, int step, Layout main, Layout accent, GameCanvas screen) {
        if (step == base || step == base + 1 || step == base + 2 || step == base + 3 || step == base + 4) {
            // nothing to load in these steps
        } else if (step == base + 5) {
            mainFont = main;
            accentFont = accent;
        } else if (step == base + 6) {
            headerText = Resources.getText(107);
        } else if (step == base + 7) {
            game = screen;
            screen.saveProgress();
        }
    }

    public static void reset() {
        mainFont = null;
        accentFont = null;
        statusText = null;
        detailText = null;
        headerText = null;
        if (menu != null) {
            menu.release();
            menu = null;
        }
        // Needs game from loadStep; the menu is released only if one was built.
        game.releaseResources();
    }

    /**
     * Flags and soft keys are reset every call, but the text and the Dialog are rebuilt only after
     * markRebuild has set rebuildText.
     */
    public static void buildResultMenu() {
        playPressed = false;
        menuPressed = false;
        finishSetRequested = false;
        finishModeRequested = false;
        modeCompleted = false;
        GameCanvas.setOverlay(false);
        if (rebuildText) {
            rebuildText = false;
            String[] args = new String[1];
            detailText = null;
            switch (mode) {
                case 0:
                    // With one completion the status has its own string; with more, a detail line
                    // carries the count; with none, the status is the same as for several but has
                    // no detail.
                    if (completionsA == 1) {
                        statusText = Resources.getText(99);
                    } else if (completionsA > 1) {
                        statusText = Resources.getText(103);
                        detailText = Resources.getText(95);
                        args[0] = "" + completionsA;
                    } else {
                        statusText = Resources.getText(103);
                    }
                    // poolPendingA is set by initDefaults, so the first visit to a mode starts its
                    // level here.
                    if (poolPendingA) {
                        poolPendingA = false;
                        startLevel();
                    }
                    break;
                case 1:
                    if (completionsB == 1) {
                        statusText = Resources.getText(100);
                    } else if (completionsB > 1) {
                        statusText = Resources.getText(104);
                        detailText = Resources.getText(95);
                        args[0] = "" + completionsB;
                    } else {
                        statusText = Resources.getText(104);
                    }
                    if (poolPendingB) {
                        poolPendingB = false;
                        startLevel();
                    }
                    break;
                case 2:
                    if (completionsC == 1) {
                        statusText = Resources.getText(101);
                    } else if (completionsC > 1) {
                        statusText = Resources.getText(105);
                        detailText = Resources.getText(95);
                        args[0] = "" + completionsC;
                    } else {
                        statusText = Resources.getText(105);
                    }
                    if (poolPendingC) {
                        poolPendingC = false;
                        startLevel();
                    }
                    break;
            }
            if (statusText != null) {
                detailText = Resources.format(detailText, args);
            }
            int low = 0;
            int high = 0;
            int prog = 0;
            switch (mode) {
                case 0: low = LevelRanges.rangeA[0]; high = LevelRanges.rangeA[1]; prog = progressA; break;
                case 1: low = LevelRanges.rangeB[0]; high = LevelRanges.rangeB[1]; prog = progressB; break;
                case 2: low = LevelRanges.rangeC[0]; high = LevelRanges.rangeC[1]; prog = progressC; break;
            }
            // The range is inclusive, so a range of 10 to 25 gives 16 items, and the header reads
            // its text followed by "prog/16".
            itemCount = high - low + 1;
            headerText = new StringBuffer().append(Resources.getText(107)).append(" ").append(prog).append("/").append(itemCount).toString();
            String[] fmtArgs = new String[2];
            switch (mode) {
                case 0: fmtArgs[0] = "" + orderA.length; break;
                case 1: fmtArgs[0] = "" + orderB.length; break;
                case 2: fmtArgs[0] = "" + orderC.length; break;
            }
            StringBuffer sb = new StringBuffer().append("");
            int[] seq = null;
            int completions = 0;
            switch (mode) {
                case 0: seq = orderA; completions = completionsA; break;
                case 1: seq = orderB; completions = completionsB; break;
                case 2: seq = orderC; completions = completionsC; break;
            }
            // five points per item, reduced by one per item for each earlier completion (at most two)
            int shotLimit = seq.length * 5;
            // For a 4-level round the limit is 20, 16 after one completion, and 12 after two or
            // more.
            if (completions >= 2) {
                shotLimit -= seq.length << 1;
            } else if (completions >= 1) {
                shotLimit -= seq.length;
            }
            fmtArgs[1] = sb.append(shotLimit).toString();
            footerText = Resources.getText(106);
            footerText = Resources.format(footerText, fmtArgs);
            int screenW = Resources.getScreenWidth();
            int screenH = Resources.getScreenHeight();
            int idx = 0;
            if (menu != null) {
                menu.release();
            }
            menu = null;
            Dialog m = menu = new Dialog();
            m.init(1, 10, 1);
            menu.centered = true;
            // The items are a title, an empty line, the header, the status, an optional detail
            // line and the footer.
            menu.setItem(idx++, 1, Resources.getText(85), null, 0);
            menu.setItem(idx++, 1, null, null, 0);
            menu.setItem(idx++, 1, new StringBuffer().append("\\n").append(headerText).toString(), null, 0);
            menu.setItem(idx++, 1, statusText, null, 0);
            if (detailText != null) {
                menu.setItem(idx++, 1, detailText, null, 0);
            }
            menu.setItem(idx++, 1, new StringBuffer().append("\\n").append(footerText).toString(), null, 0);
            menu.setFonts(mainFont, accentFont, mainFont);
            menu.setStyle(2);
            menu.scrollOffset = 0;
            menu.focusIndex = 0;
            // The height left after 2 pixels and the soft key font is used, with an eighth of the
            // cut as top margin: a 208-pixel screen and a 16-pixel font give 190 high and a margin
            // of 18>>2>>1 = 2.
            int availH = screenH - 2;
            int softH = game.getSoftKeyFont().getHeight();
            availH -= softH;
            int margin = (screenH - availH) >> 2;
            margin >>= 1;
            menu.setBounds(0, margin, screenW, availH);
            // When the items overflow, the measured height is used and the menu is centred
            // vertically.
            if (!menu.fitsBounds()) {
                availH = menu.measureHeight(screenW, availH);
                menu.setBounds(0, (screenH - availH) >> 1, screenW, availH);
            }
        }
        Resources.clearSoftKeys();
        // Soft keys 1 and 13 are the ones handleKey treats as play and menu.
        Resources.setSoftKey(1, 0);
        Resources.setSoftKey(13, 0);
    }

    /**
     * The flags are checked in a fixed order: play restarts the round and returns 8, menu turns
     * the overlay on and returns 9, and both cheats return 10.
     */
    public static int update(int type) {
        menu.update(type);
        if (playPressed) {
            restartLevel();
            menuOpen = false;
            return 8;
        }
        if (menuPressed) {
            GameCanvas.setOverlay(true);
            menuOpen = true;
            return 9;
        }
        if (finishSetRequested) {
            extend();
            return 10;
        }
        if (finishModeRequested) {
            switch (mode) {
                // Pointing the order at the spare array makes the next pickSubset take its
                // completion branch.
                case 0: orderA = spareA; break;
                case 1: orderB = spareB; break;
                case 2: orderC = spareC; break;
            }
            return 10;
        }
        return -1;
    }

    public static void restartLevel() {
        // Leaves the state as one advance would: index 1 with the round's first level loaded.
        index = 1;
        switch (mode) {
            case 0: current = orderA[0]; break;
            case 1: current = orderB[0]; break;
            case 2: current = orderC[0]; break;
        }
        index = 1;
        game.getScene().restart();
    }

    /**
     * Called when a round is finished; progress 8 with a 4-level round becomes 12.
     */
    public static void extend() {
        switch (mode) {
            case 0: progressA += orderA.length; break;
            case 1: progressB += orderB.length; break;
            case 2: progressC += orderC.length; break;
        }
    }

    public static void render(Graphics g) {
        menu.paint(g);
    }

    public static void handleKey(int keyCode, int action) {
        // The menu sees each key before the flags are set.
        menu.handleKey(keyCode, action);
        int gameAction = Resources.getGameAction(keyCode);
        // 53 is the value of Canvas.KEY_NUM5, so the 5 key plays as well as soft key 1.
        if (action == 3 && keyCode == 1 || action == 0 && gameAction == 53) {
            playPressed = true;
            return;
        }
        if (action == 3 && keyCode == 13) {
            menuPressed = true;
            return;
        }
        // The cheat shortcuts are the 1 and 2 number keys (Canvas.KEY_NUM1 and KEY_NUM2) and only
        // work after setCheatMode(true).
        if (action == 0 && cheatMode) {
            if (keyCode == 49) {
                finishSetRequested = true;
            }
            if (keyCode == 50) {
                finishModeRequested = true;
            }
        }
    }

    public static final void pickSubset() {
        int[] order = null;
        int[] spare = null;
        switch (mode) {
            case 0: order = orderA; spare = spareA; break;
            case 1: order = orderB; spare = spareB; break;
            case 2: order = orderC; spare = spareC; break;
        }
        // The same array in both slots means the last round used the whole remaining pool. The
        // level restarts and the completion count grows.
        if (order == spare) {
            startLevel();
            switch (mode) {
                case 0: completionsA++; break;
                case 1: completionsB++; break;
                case 2: completionsC++; break;
            }
            modeCompleted = true;
            return;
        }
        // A pool of four or fewer becomes the final round through the same array, so the next call
        // counts a completion; a 16-level range gives rounds of 4, 4, 4 and then the last 4.
        if (spare.length <= 4) {
            switch (mode) {
                case 0: orderA = spareA; break;
                case 1: orderB = spareB; break;
                case 2: orderC = spareC; break;
            }
            return;
        }
        // draw distinct random entries from the spare pool; the rest stay spare
        int maxIdx = spare.length - 1;
        int drawCount = 4;
        // A pool of five yields a round of three, which leaves two for a final round.
        if (spare.length == 5) {
            maxIdx = 3;
            drawCount = 3;
        }
        int[] selected = new int[drawCount];
        for (int i = 0; i < selected.length; i++) {
            int val = 0;
            boolean ok = false;
            // Redraws until the value is not already in the round, so the round holds distinct
            // levels.
            while (!ok) {
                val = spare[GameCanvas.randomInt(maxIdx)];
                ok = true;
                for (int j = 0; j < selected.length; j++) {
                    if (selected[j] == val) {
                        ok = false;
                    }
                }
            }
            selected[i] = val;
        }
        // rest keeps the unselected values in pool order and becomes the new spare pool.
        int restSize = spare.length - selected.length;
        int ri = 0;
        int[] rest = new int[restSize];
        for (int i = 0; i < spare.length; i++) {
            boolean inSel = false;
            int val = spare[i];
            for (int j = 0; j < selected.length; j++) {
                if (selected[j] == val) {
                    inSel = true;
                }
            }
            if (!inSel) {
                rest[ri] = val;
                ri++;
            }
        }
        spare = rest;
        switch (mode) {
            case 0: orderA = selected; spareA = spare; break;
            case 1: orderB = selected; spareB = spare; break;
            case 2: orderC = selected; spareC = spare; break;
        }
    }

    /**
     * Refills the pool with every level from low to high, sets progress to 0, draws the first
     * round and saves; game must already be set.
     */
    private static void startLevel() {
        int low = 0;
        int high = 0;
        int spareLen = 0;
        switch (mode) {
            case 0: low = LevelRanges.rangeA[0]; high = LevelRanges.rangeA[1]; progressA = 0; break;
            case 1: low = LevelRanges.rangeB[0]; high = LevelRanges.rangeB[1]; progressB = 0; break;
            case 2: low = LevelRanges.rangeC[0]; high = LevelRanges.rangeC[1]; progressC = 0; break;
        }
        spareLen = high - low + 1;
        int[] all = new int[spareLen];
        for (int i = 0; i < spareLen; i++) {
            all[i] = low + i;
        }
        switch (mode) {
            case 0: spareA = all; break;
            case 1: spareB = all; break;
            case 2: spareC = all; break;
        }
        itemCount = spareLen;
        pickSubset();
        game.saveProgress();
    }

    /**
     * The order is three completion counts, three progress values, three pending flags, finished,
     * then each order and spare array as a length followed by its values; load reads in exactly
     * this order.
     */
    public static SaveData save(SaveData f) {
        f.writeInt(completionsA);
        f.writeInt(completionsB);
        f.writeInt(completionsC);
        f.writeInt(progressA);
        f.writeInt(progressB);
        f.writeInt(progressC);
        f.writeBoolean(poolPendingA);
        f.writeBoolean(poolPendingB);
        f.writeBoolean(poolPendingC);
        f.writeBoolean(finished);
        f.writeInt(orderA.length);
        for (int i = 0; i < orderA.length; i++) {
            f.writeInt(orderA[i]);
        }
        f.writeInt(orderB.length);
        for (int i = 0; i < orderB.length; i++) {
            f.writeInt(orderB[i]);
        }
        f.writeInt(orderC.length);
        for (int i = 0; i < orderC.length; i++) {
            f.writeInt(orderC[i]);
        }
        f.writeInt(spareA.length);
        for (int i = 0; i < spareA.length; i++) {
            f.writeInt(spareA[i]);
        }
        f.writeInt(spareB.length);
        for (int i = 0; i < spareB.length; i++) {
            f.writeInt(spareB[i]);
        }
        f.writeInt(spareC.length);
        for (int i = 0; i < spareC.length; i++) {
            f.writeInt(spareC[i]);
        }
        return f;
    }

    public static SaveData load(SaveData f) {
        completionsA = f.readInt();
        completionsB = f.readInt();
        completionsC = f.readInt();
        progressA = f.readInt();
        progressB = f.readInt();
        progressC = f.readInt();
        poolPendingA = f.readBoolean();
        poolPendingB = f.readBoolean();
        poolPendingC = f.readBoolean();
        finished = f.readBoolean();
        int len = 0;
        orderA = new int[len = f.readInt()];
        for (int i = 0; i < len; i++) {
            orderA[i] = f.readInt();
        }
        orderB = new int[len = f.readInt()];
        for (int i = 0; i < len; i++) {
            orderB[i] = f.readInt();
        }
        orderC = new int[len = f.readInt()];
        for (int i = 0; i < len; i++) {
            orderC[i] = f.readInt();
        }
        spareA = new int[len = f.readInt()];
        for (int i = 0; i < len; i++) {
            spareA[i] = f.readInt();
        }
        spareB = new int[len = f.readInt()];
        for (int i = 0; i < len; i++) {
            spareB[i] = f.readInt();
        }
        spareC = new int[len = f.readInt()];
        for (int i = 0; i < len; i++) {
            spareC[i] = f.readInt();
        }
        // A drawn order and the pool left after it share no item, so an order that starts with
        // its pool's first item was that pool (or both are initDefaults' placeholders), and
        // shares its array again for pickSubset.
        if (orderA[0] == spareA[0]) {
            orderA = spareA;
        }
        if (orderB[0] == spareB[0]) {
            orderB = spareB;
        }
        if (orderC[0] == spareC[0]) {
            orderC = spareC;
        }
        return f;
    }

    /**
     * Each one-element zero array is a placeholder until the pending flag makes buildResultMenu
     * call startLevel for that mode; the defaults are then written with save.
     */
    public static SaveData initDefaults(SaveData f) {
        completionsA = 0;
        completionsB = 0;
        completionsC = 0;
        progressA = 0;
        progressB = 0;
        progressC = 0;
        poolPendingA = true;
        poolPendingB = true;
        poolPendingC = true;
        finished = false;
        orderA = new int[1];
        for (int i = 0; i < 1; i++) {
            orderA[i] = 0;
        }
        orderB = new int[1];
        for (int i = 0; i < 1; i++) {
            orderB[i] = 0;
        }
        orderC = new int[1];
        for (int i = 0; i < 1; i++) {
            orderC[i] = 0;
        }
        spareA = new int[1];
        for (int i = 0; i < 1; i++) {
            spareA[i] = 0;
        }
        spareB = new int[1];
        for (int i = 0; i < 1; i++) {
            spareB[i] = 0;
        }
        spareC = new int[1];
        for (int i = 0; i < 1; i++) {
            spareC[i] = 0;
        }
        return save(f);
    }
}
