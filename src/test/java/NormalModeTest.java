import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The normal mode through the program: a round that opens a stage and its panels, with the first
 * hole's hint ticker, then a challenge set after it, and the golfer changed
 * from the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NormalModeTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DC-16: 1\n");
        Game.toMainMenu();
        // The cheat, so that holes are sunk at once (key 2) and a stage is won on the hub (key 1).
        Game.enterCheat();
        Thread.sleep(2200);
    }

    /**
     * One hole: the briefing or fly-over skipped, then the ball sunk.
     */
    private static void sinkHole() throws Exception {
        Game.skipIntro();
        Game.sinkBall();
    }

    /**
     * The pixels of colour rgb on the screen from x, y to the bottom, width wide.
     */
    private static int count(int x, int y, int width, int rgb) {
        BufferedImage screen = Game.screen();
        int count = 0;
        for (int j = y; j < Resources.getHeight(); j++) {
            for (int i = x; i < x + width; i++) {
                count += (screen.getRGB(i, j) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void a_aRoundThatOpensAStageShowsItsPanelsThenTheHub() throws Exception {
        // The digits moved the selection to Exit; Play opens the golfer choice first.
        Game.press("DOWN", "SELECT");
        Game.waitFor(32);
        Game.press("SELECT");
        Game.waitFor(1);
        Game.press("SELECT");
        Game.waitFor(41);
        Game.press("SELECT");
        Game.waitFor(38);
        // Test key 1 wins stage 1; the round of mode 3 (page 3) then clears stage 2.
        Game.press("KEY_NUM1");
        Thread.sleep(500);
        Game.press("RIGHT");
        Thread.sleep(800);
        Game.press("RIGHT");
        Thread.sleep(800);
        Game.press("SELECT");
        Game.waitFor(33);
        assertEquals(3, ShopScreen.getMode());
        // The round's briefing comes before the first hole's fly-over.
        Thread.sleep(1000);
        Game.press("SELECT");
        Thread.sleep(1000);
        Game.press("SELECT");
        // The first hole's hint ticker runs in the bottom band, beside the Pause soft key.
        int band = Resources.getHeight() - Resources.getSoftkeyHeight();
        int ticker = 0;
        for (int i = 0; i < 50 && ticker <= 40; i++) {
            Thread.sleep(100);
            ticker = count(0, band, 140, 0xFFE000);
        }
        assertTrue(ticker > 40);
        assertTrue(count(140, band, 36, 0xFFFFFF) > 20);
        Game.sinkBall();
        for (int hole = 1; hole < 5; hole++) {
            sinkHole();
        }
        Game.waitFor(40);
        Game.press("SOFT1");
        Game.waitFor(45);
        Game.press("SOFT1");
        Game.waitFor(38);
        assertEquals(3, ShopScreen.getStage());
    }

    @Test
    public void b_aChallengeSetAfterItEndsOnTheChallengePanels() throws Exception {
        // Hub menu, Main menu, Play, Challenge, Easy, its intro.
        Game.press("SOFT2");
        Game.waitFor(11);
        Game.press("DOWN", "SELECT");
        Game.waitFor(0);
        Game.press("SELECT");
        Game.waitFor(1);
        Game.toEasyChallenge();
        // Test key 1 finishes the sets of four; the last set, of two holes, is played.
        Game.press("KEY_NUM1");
        Thread.sleep(300);
        Game.press("KEY_NUM1");
        Thread.sleep(300);
        Game.press("SELECT");
        Game.waitFor(33);
        sinkHole();
        sinkHole();
        Game.waitFor(45);
        Game.press("SOFT1");
        Game.waitFor(37);
    }

    @Test
    public void c_theGolferChangedFromThePauseMenuGoesBackToTheLevel() throws Exception {
        Game.press("SELECT");
        Game.waitFor(33);
        // The hole's intro dialog has no Pause soft key.
        Game.skipIntro();
        Game.press("SOFT2");
        Game.waitFor(13);
        // Continue, then up to Golfer past Quit hole.
        Game.press("UP", "UP", "SELECT");
        Game.waitFor(32);
        Game.press("RIGHT", "SELECT");
        Game.waitFor(13);
        assertEquals(1, Cursor.getPosition());
        Game.press("SELECT");
        Game.waitFor(33);
    }
}
