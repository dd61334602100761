import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/**
 * The pages the main menu opens: "More games" with one link in app property 5, then
 * the help and about panels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuPagesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DC-5: Course news|http://127.0.0.1:8080/news\n");
        Game.toMainMenu();
    }

    @Test
    public void a_oneLinkShowsItsPageAndBackReturns() throws Exception {
        // The links table names two links; property 5 holds one.
        Game.press("SELECT");
        Game.waitFor(26);
        Thread.sleep(200);
        assertEquals(1, NetGate.pageCount);
        assertEquals("http://127.0.0.1:8080/news", NetGate.links[0]);
        Game.press("SOFT2");
        Game.waitFor(0);
    }

    @Test
    public void b_helpAndAboutPanelsReturnToTheMainMenu() throws Exception {
        // The visited links are selected on the way back; Help is above them.
        Game.press("UP", "SELECT");
        Game.waitFor(42);
        Game.press("SOFT2");
        Game.waitFor(0);
        // Play is selected now: Options, Help, More games, About.
        Game.press("DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        Game.waitFor(43);
        Game.press("SOFT2");
        Game.waitFor(0);
    }
}
