import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The trial flow of a JAD with a buy URL, a timeout and a launch limit of 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DC-10: http://127.0.0.1:8080/buy\nDC-11: 30\nDC-12: 2\nDC-16: 1\n");
    }

    @Test
    public void a_trialPageComesBeforeTheMainMenu() throws Exception {
        Game.waitFor(23);
        Game.press("SELECT");
        Game.waitFor(24);
        Game.press("SELECT");
        Game.waitFor(5);
        Game.press("SELECT");
        Game.waitFor(27);
        assertEquals(1, Resources.loadRecordBytes("pc")[0]);
        Game.press("SOFT1");
        Game.waitFor(0);
    }

    @Test
    public void b_launchCountCrossingTheLimitShowsTheSpentForm() {
        assertEquals(TrialController.STATE_UNKNOWN, new TrialController().state);
        assertEquals(TrialController.STATE_NEW_FORM, new TrialController().state);
        assertEquals(3, Resources.loadRecordBytes("pc")[0]);
    }

    @Test
    public void c_menuBuyPageReturnsOnContinue() throws Exception {
        // Main menu item 0 is the buy page while a buy URL is set; its right soft key continues.
        Game.press("SELECT");
        Game.waitFor(39);
        Game.press("SOFT2");
        Game.waitFor(0);
    }

    @Test
    public void d_progressIsNotSavedInTheTrial() throws Exception {
        byte[] before = Resources.loadRecordBytes("dcchallengedata");
        // Play opens the golfer choice first; confirming it asks for a save.
        Game.press("DOWN", "SELECT");
        Game.waitFor(32);
        Game.press("RIGHT", "SELECT");
        Game.waitFor(1);
        assertEquals(1, Cursor.getPosition());
        assertTrue(java.util.Arrays.equals(before, Resources.loadRecordBytes("dcchallengedata")));
    }

    @Test
    public void d_theTrialPageShowsAfterACup() throws Exception {
        Game.press("SOFT2");
        Game.waitFor(0);
        // The cheat: test key 2 on the challenge screen finishes the difficulty.
        Game.enterCheat();
        Thread.sleep(2200);
        // The digits moved the selection to Exit; past the buy page to Play, the golfer (nothing
        // is saved in the trial, so both modes are still fresh), Challenge, Easy, its intro.
        Game.press("DOWN", "DOWN", "SELECT");
        Game.waitFor(32);
        Game.press("SELECT");
        Game.waitFor(1);
        Game.toEasyChallenge();
        Game.press("KEY_NUM2");
        Game.waitFor(45);
        Game.press("SOFT1");
        Game.waitFor(36);
        // Its left soft key continues to the challenge screen.
        Game.press("SOFT1");
        Game.waitFor(37);
        // Hub menu, Main menu, Play.
        Game.press("SOFT2");
        Game.waitFor(11);
        Game.press("DOWN", "SELECT");
        Game.waitFor(0);
        Game.press("DOWN", "SELECT");
        Game.waitFor(1);
    }

    @Test
    public void e_buyOpensTheUrlAndEndsTheGame() throws Exception {
        Game.press("SOFT2");
        Game.waitFor(0);
        Game.press("SELECT");
        Game.waitFor(39);
        Game.press("SOFT1");
        for (int i = 0; i < 100 && !Resources.getTrialController().exhausted; i++) {
            Thread.sleep(50);
        }
        assertTrue(Resources.getTrialController().exhausted);
        Thread.sleep(300);
        assertFalse(Resources.running);
    }
}
