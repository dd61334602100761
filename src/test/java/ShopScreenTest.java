import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The normal mode through the calls its callers make: the hub as ChallengeScreen drives screen 38,
 * each hole's result as GameEngine reports it and the round's end as ChallengeScreen routes it.
 * Keys use the digit key codes, which Resources.translateKey passes through.
 */
public class ShopScreenTest {
    private static TextFont font;
    private static ChallengeScreen canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        DCChallenge.instance = new DCChallenge();
        font = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0);
        Dialog.defaultTitleFont = font;
        Dialog.defaultItemFont = font;
        Dialog.defaultSelectedFont = font;
        Resources.createScreen(new TrialController());
        // The first run writes every section reset, which marks the normal mode fresh.
        canvas = new ChallengeScreen(DCChallenge.instance, font, font, font, font);
        // ChallengeScreen's group 5 loads the page scroller before the hub.
        for (int i = 0; i < 4; i++) {
            PageScroller.loadStep(i);
        }
    }

    /**
     * Fresh normal-mode progress (command 29 also drops its awards not yet shown and marks the
     * mode fresh), and the hub loaded and shown.
     */
    @Before
    public void freshHub() {
        canvas.handleCommand(29);
        ShopScreen.setCheatMode(false);
        showHub();
    }

    private static void showHub() {
        for (int i = 0; i < 133; i++) {
            ShopScreen.loadStep(0, i, font, font, canvas);
        }
        ShopScreen.enter();
    }

    private static void press(int key) {
        ShopScreen.keyEvent(key, 0);
        ShopScreen.keyEvent(key, 1);
    }

    /** Turns the hub one page to the right, as the Right key does. */
    private static void nextPage() {
        press('6');
        for (int i = 0; i < 100 && PageScroller.isAnimating(); i++) {
            assertEquals(-1, ShopScreen.update(40));
        }
    }

    /**
     * Plays the shown page's round to the hub again, sinking the holes marked true: Play, then per
     * hole GameEngine's start, loss and result calls and ChallengeScreen's next level. Returns
     * whether the round opened a stage, as ChallengeScreen asks (condition 63) before the hub.
     */
    private static boolean playRound(boolean[] sink) {
        press('5');
        assertEquals(32, ShopScreen.update(40));
        for (int i = 0; i < sink.length; i++) {
            ShopScreen.setStatus(-1);
            if (!sink[i]) {
                ShopScreen.setStatus(0);
            }
            ShopScreen.countResult();
            if (ShopScreen.isComplete()) {
                ShopScreen.completeRound();
            }
            if (!ShopScreen.isLastLevel()) {
                ShopScreen.nextLevel();
            }
        }
        boolean opened = ShopScreen.isStageOpened();
        showHub();
        return opened;
    }

    private static boolean[] holes(int sunk) {
        boolean[] sink = new boolean[5];
        for (int i = 0; i < sunk; i++) {
            sink[i] = true;
        }
        return sink;
    }

    @Test
    public void aRoundPlaysItsStagesFiveHolesInOrder() {
        assertTrue(ChallengeScreen.isNormalModeFresh());
        press('5');
        assertEquals(32, ShopScreen.update(40));
        assertFalse(ChallengeScreen.isNormalModeFresh());
        assertTrue(ShopScreen.isLoaded());
        assertEquals(1, ShopScreen.getMode());
        boolean[] sink = { true, false, true, true, true };
        for (int i = 0; i < 5; i++) {
            assertEquals(66001 + i, ShopScreen.getLevelData());
            assertEquals(165 + i, ShopScreen.getLevelNameId());
            assertEquals(i + 1, ShopScreen.getLevelInfo());
            assertEquals(i + 1, ShopScreen.getHole());
            assertEquals(i == 0, ShopScreen.isFirstHole());
            ShopScreen.setStatus(-1);
            if (!sink[i]) {
                ShopScreen.setStatus(0);
            }
            ShopScreen.countResult();
            assertEquals(i == 0 ? 5 : 4, ShopScreen.getFreeSlots());
            assertEquals(i == 4, ShopScreen.isComplete());
            assertEquals(i == 4, ShopScreen.isLastLevel());
            if (i < 4) {
                ShopScreen.nextLevel();
            }
        }
        ShopScreen.completeRound();
        assertEquals(4, ShopScreen.getEarnedSlots());
        showHub();
        assertFalse(ShopScreen.isLoaded());
    }

    @Test
    public void theHubPlaysTheShownPageAndOpensItsMenu() {
        ShopScreen.paint(Image.createImage(176, 220).getGraphics());
        nextPage();
        ShopScreen.paint(Image.createImage(176, 220).getGraphics());
        ShopScreen.keyEvent(13, 3);
        assertEquals(9, ShopScreen.update(40));
        assertEquals(-1, ShopScreen.update(40));
        ShopScreen.keyEvent(1, 3);
        assertEquals(32, ShopScreen.update(40));
        assertEquals(2, ShopScreen.getMode());
        assertEquals(66001, ShopScreen.getLevelData());
    }

    @Test
    public void restartReplaysTheHoleAndQuitAbandonsTheRound() {
        press('5');
        ShopScreen.update(40);
        ShopScreen.countResult();
        ShopScreen.nextLevel();
        ShopScreen.restartLevel();
        assertEquals(66002, ShopScreen.getLevelData());
        ShopScreen.quit();
        assertFalse(ShopScreen.isLoaded());
        press('5');
        ShopScreen.update(40);
        assertEquals(66001, ShopScreen.getLevelData());
        assertEquals(5, ShopScreen.getFreeSlots());
    }

    @Test
    public void stageOneClearsWithSixHolesAndOpensModeThree() {
        playRound(holes(4));
        nextPage();
        assertFalse(playRound(holes(1)));
        assertEquals(1, ShopScreen.getStage());
        assertEquals(2, PageScroller.getPageCount());
        // A worse round keeps the best one.
        playRound(holes(0));
        assertTrue(playRound(holes(2)));
        assertEquals(2, ShopScreen.getStage());
        // Its panel has been shown once the hub shows.
        assertFalse(ShopScreen.isStageOpened());
        assertEquals(3, PageScroller.getPageCount());
        nextPage();
        press('5');
        ShopScreen.update(40);
        assertEquals(3, ShopScreen.getMode());
        assertEquals(66006, ShopScreen.getLevelData());
    }

    @Test
    public void aStagesAwardIsGivenOnce() {
        playRound(holes(5));
        nextPage();
        playRound(holes(1));
        assertTrue(ShopScreen.hasReward() && !ShopScreen.isRewardClaimed());
        ShopScreen.claimReward();
        assertEquals(3, Stats.getResults()[0]);
        assertTrue(ShopScreen.isRewardClaimed());
        playRound(holes(5));
        assertTrue(ShopScreen.isRewardClaimed());
        assertEquals(-1, Stats.getResults()[1]);
    }

    @Test
    public void theLastStageGivesItsAwardButOpensNothing() {
        ShopScreen.setCheatMode(true);
        press('2');
        assertEquals(10, ShopScreen.update(40));
        showHub();
        assertEquals(4, ShopScreen.getStage());
        assertEquals(5, PageScroller.getPageCount());
        assertTrue(ShopScreen.isRewardClaimed());
        for (int i = 0; i < 4; i++) {
            nextPage();
        }
        assertFalse(playRound(holes(3)));
        assertEquals(5, ShopScreen.getMode());
        assertFalse(ShopScreen.isRewardClaimed());
        ShopScreen.claimReward();
        assertEquals(6, Stats.getResults()[0]);
    }

    @Test
    public void testKeyOneWinsTheShownStage() {
        press('1');
        assertEquals(-1, ShopScreen.update(40));
        ShopScreen.setCheatMode(true);
        press('1');
        assertEquals(10, ShopScreen.update(40));
        assertEquals(2, ShopScreen.getStage());
        assertFalse(ShopScreen.isRewardClaimed());
    }
}
