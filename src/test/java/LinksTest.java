import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The links pages from the main menu, and the cheat sequence there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DC-5: News|http://127.0.0.1:8080/news|Tips|nolink\nDC-16: 1\n");
        Game.toMainMenu();
    }

    @Test
    public void a_pagesWrapAndNolinkShowsItsPage() throws Exception {
        // The first selectable item is the new "More games".
        Game.press("SELECT");
        Game.waitFor(26);
        assertEquals(2, NetGate.pageCount);
        Game.press("LEFT");
        assertEquals(1, NetGate.selected);
        Game.press("RIGHT");
        assertEquals(0, NetGate.selected);
        Game.press("RIGHT", "SELECT");
        Thread.sleep(200);
        assertEquals(-2, NetGate.currentIndex);
        Game.press("SOFT2");
        Thread.sleep(200);
        assertEquals(1, NetGate.currentIndex);
    }

    @Test
    public void b_openingALinkReturnsToTheMenu() throws Exception {
        Game.press("LEFT", "SELECT");
        Game.waitFor(0);
        // The visited links move to item 6, which is selected on the way back.
        assertEquals(1, Resources.loadRecordBytes("dcchallengesettings")[1]);
    }

    @Test
    public void c_cheatSequenceShowsItsPopup() throws Exception {
        int before = centre();
        Game.enterCheat();
        Thread.sleep(200);
        assertNotEquals(before, centre());
        Thread.sleep(2200);
        assertEquals(before, centre());
    }

    private static int centre() {
        return Game.screen().getRGB(30, 170);
    }
}
