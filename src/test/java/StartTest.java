/*
 * Starts the game in the test host and walks its screens in name order, each test resuming where
 * the last one left off: it reaches the main menu, toggles sound in Options and checks that the
 * change is stored, then backs out and exits.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The game starts in the host and walks its screens as a user walks them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DC-5: News|http://127.0.0.1:8080/news\n");
    }

    @Test
    public void a_startupReachesTheMainMenu() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void b_optionsTogglesSoundAndSavesIt() throws Exception {
        // Main menu: More games (new), Play, Options.
        Game.press("DOWN", "DOWN", "SELECT");
        Game.waitFor(3);
        assertEquals(3, Resources.getVolume());
        Game.press("DOWN", "SELECT");
        Thread.sleep(300);
        // The toggle drops the volume from 3 to 0, and the settings record's first byte already
        // holds 0, so the change is saved at once.
        assertEquals(0, Resources.getVolume());
        assertEquals(0, Resources.loadRecordBytes("dcchallengesettings")[0]);
    }

    @Test
    public void c_backReturnsAndExitEndsTheGame() throws Exception {
        Game.press("SOFT2");
        Game.waitFor(0);
        // A second back press from the main menu reaches screen 31; the quit flag is read only
        // after a pause.
        Game.press("SOFT2");
        Game.waitFor(31);
        Thread.sleep(500);
        assertTrue(DCChallenge.instance.quitRequested);
    }
}
