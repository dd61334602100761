import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 20 courses (res/66001.bin to 66020.bin) and the rules they rest on, played through the
 * GameEngine of a ChallengeScreen in challenge play, as ChallengeScreen drives it: the staged load
 * commands, 20 ms frames, key 4/6 to aim, 5 held to charge, commands 1, 2 and 7 in the dialogs.
 * A few private fields are read (the ball, the intro flag) or set (a state) to stage one rule.
 */
public class LevelTest {
    private static ChallengeScreen hud;
    private static GameEngine board;
    private static Graphics g;

    /**
     * Per course: its shot limit in the file, then turn (aim units, + is key 4) and hold (ms of
     * key 5) for each shot of a play that holes it. The plays were found with the engine itself.
     */
    private static final int[][] PLAYS = {
        {4, -8, 640}, {4, 384, 1540}, {4, 40, 1120}, {4, -8, 1000}, {4, -8, 940},
        {4, -8, 640}, {4, 5, 820}, {4, -8, 1480}, {4, -8, 1120}, {4, -24, 1060},
        {4, 426, 1020}, {4, 15, 1360}, {4, -8, 1300}, {4, 48, 1300}, {4, 336, 1600},
        {3, 496, 1000}, {3, 0, 1000, -8, 520}, {4, 2, 1540}, {4, 296, 1300, -498, 1240}, {5, 24, 1480},
    };

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        TextFont main = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0);
        TextFont accent = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFE000, 0);
        TextFont title = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0);
        Dialog.defaultTitleFont = title;
        Dialog.defaultItemFont = main;
        Dialog.defaultSelectedFont = accent;
        DCChallenge midlet = new DCChallenge();
        DCChallenge.instance = midlet;
        Resources.createScreen(new TrialController());
        hud = new ChallengeScreen(midlet, main, accent, title, main);
        hud.handleCommand(2); // the challenge menu's command: trial play
        board = hud.getGameBoard();
        g = Image.createImage(176, 220).getGraphics();
    }

    private static Object field(String name) throws Exception {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(board);
    }

    private static void setField(String name, Object value) throws Exception {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(board, value);
    }

    private static GameObject ball() throws Exception {
        return (GameObject) field("ball");
    }

    private static int frame() {
        int state = board.advanceFrame(20);
        board.paint(g);
        return state;
    }

    private static int frames(int n) {
        int state = 0;
        for (int i = 0; i < n; i++) {
            state = frame();
        }
        return state;
    }

    /** ChallengeScreen's load: setup, prepare, every load step, start; then the intro, skipped with 5. */
    private static void load(int id) throws Exception {
        board.setHintShown(true);
        board.setLevelParams(id, false, 7);
        board.requestReset();
        for (int i = 0; i < board.getLoadSteps(); i++) {
            board.loadStep(i, hud);
        }
        board.resetIfRequested();
        for (int i = 0; i < 2000 && (!field("gameState").equals(0) || field("inIntro").equals(Boolean.TRUE)); i++) {
            if (i == 5) {
                board.onKeyEvent(53, 0);
            }
            if (i == 6) {
                board.onKeyEvent(53, 1);
            }
            frame();
        }
        assertEquals(Boolean.FALSE, field("inIntro"));
    }

    /** Turns by delta with taps of 4 or 6; the turn per frame grows while a key is held. */
    private static void turn(int delta) {
        boolean left = delta < 0;
        int rest = Math.abs(delta);
        while (rest > 0) {
            int n = left ? 1 : 4;
            while (turned(n + 1, left) <= rest) {
                n++;
            }
            board.onKeyEvent(left ? 54 : 52, 0);
            frames(n);
            board.onKeyEvent(left ? 54 : 52, 1);
            frame();
            rest -= turned(n, left);
        }
    }

    private static int turned(int frames, boolean left) {
        int sum = 0;
        for (int i = 1; i <= frames; i++) {
            sum += left ? -(-Math.min(i, 60) >> 2) : Math.min(i, 60) >> 2;
        }
        return sum;
    }

    /** One shot as a player makes it (a look round, aim, 5 held for hold ms); returns the state it ends in. */
    private static int shot(int delta, int hold) throws Exception {
        frames(150);
        turn(delta);
        board.onKeyEvent(53, 0);
        assertEquals(1, frame());
        for (int t = 0; t < hold; t += 20) {
            frame();
        }
        board.onKeyEvent(53, 1);
        int state = 0;
        for (int i = 0; i < 20000; i++) {
            state = frame();
            if (i > 0 && (state == 0 || state == 5 || state == 7)) {
                break;
            }
        }
        return state;
    }

    private static int waitFor(int state) {
        int s = -1;
        for (int i = 0; i < 1000 && s != state; i++) {
            s = frame();
        }
        return s;
    }

    private static int command(int id) {
        board.onKeyEvent(id, 3);
        return frame();
    }

    // ------------------------------------------------------------------ the courses

    /** Every course loads, its ball rests on ground, and the play found for it holes within the file's limit; OK then gives 12. */
    @Test
    public void everyCourseIsHoledWithKeysWithinItsShotLimit() throws Exception {
        for (int n = 0; n < 20; n++) {
            load(66001 + n);
            assertEquals(163, board.getLoadSteps());
            GameObject ball = ball();
            assertTrue(GameEngine.getHeightAt(ball.x, ball.y) > 0);
            assertEquals(GameEngine.getHeightAt(ball.x, ball.y), ball.z);
            int state = 0;
            for (int k = 1; k < PLAYS[n].length && state == 0; k += 2) {
                state = shot(PLAYS[n][k], PLAYS[n][k + 1]);
            }
            assertEquals("course " + (66001 + n), 5, state);
            assertTrue(board.getShotCount() <= PLAYS[n][0]);
            assertEquals(10, waitFor(10));
            // The result dialog answers only OK.
            assertEquals(10, command(2));
            assertEquals(10, command(7));
            assertEquals(12, command(1));
        }
    }

    /** A short putt rolls, stops on the green and hands the next shot back. */
    @Test
    public void aShortShotRollsStopsAndAimsAgain() throws Exception {
        load(66001);
        int x = ball().x;
        assertEquals(0, shot(0, 400));
        assertTrue(ball().x > x + 2048);
        assertEquals(0, ball().speed);
        assertEquals(1, board.getShotCount());
    }

    /**
     * Five missed shots in challenge play end in the failure dialog, which answers only retry (2,
     * or select) with 13 and quit (7) with 14; OK does nothing there.
     */
    @Test
    public void runningOutOfShotsOffersRetryAndQuit() throws Exception {
        int[] commands = {2, 7};
        for (int c = 0; c < 3; c++) {
            load(66003);
            for (int k = 0; k < 5; k++) {
                assertEquals(k < 4 ? 0 : 7, shot(512, 300));
            }
            assertEquals(11, waitFor(11));
            assertEquals(11, command(1));
            if (c < 2) {
                assertEquals(13 + c, command(commands[c]));
            } else {
                // Select retries on the frame after the press.
                board.onKeyEvent(53, 0);
                assertEquals(11, frame());
                assertEquals(13, frame());
            }
        }
    }

    // ------------------------------------------------------------------ the rules

    /** A wall sends the ball back at 7/8 of the speed it came in with, and keeps it on its side. */
    @Test
    public void wallsReflectTheBall() throws Exception {
        load(66001);
        GameObject ball = ball();
        ball.x = 38 * 1024;
        ball.y = 31 * 1024 + 512;
        ball.velocityX = 800;
        setField("gameState", 4);
        int before = 0;
        while (ball.velocityX > 0) {
            before = ball.velocityX;
            frame();
            assertTrue(ball.x < 40 * 1024);
        }
        assertEquals(-before * 7 / 8, ball.velocityX, 8);
    }

    /** A ball left on a ramp rolls down it and comes to rest on the flat below. */
    @Test
    public void rampsRollTheBallDownhill() throws Exception {
        load(66004);
        GameObject ball = ball();
        ball.x = 32 * 1024 + 512;
        ball.z = GameEngine.getHeightAt(ball.x, ball.y);
        setField("gameState", 4);
        assertEquals(0, waitFor(0));
        assertTrue(ball.x < 30 * 1024);
    }

    /** Over the hole the ball drops only when it is slower than 500. */
    @Test
    public void theHoleTakesOnlyABallSlowerThan500() throws Exception {
        int[] speeds = {501, 499};
        for (int k = 0; k < 2; k++) {
            load(66001);
            GameObject ball = ball();
            ball.x = 37 * 1024 + 412;
            ball.y = 32 * 1024 + 512;
            ball.velocityX = speeds[k];
            setField("gameState", 4);
            assertEquals(k == 0 ? 4 : 5, frame());
        }
    }

    /** The last shot ends the level only when the ball stops, so it can still hole. */
    @Test
    public void theLastShotCanStillHole() throws Exception {
        load(66001);
        for (int k = 0; k < 4; k++) {
            assertEquals(0, shot(512, 200));
        }
        assertEquals(5, shot(0, 640));
        assertEquals(5, board.getShotCount());
        assertEquals(10, waitFor(10));
    }

    /** Number signs draw their value with the digit sprite the object passes (65697). */
    @Test
    public void numberSignsDrawDigits() {
        Image image = Image.createImage(40, 20);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 40, 20);
        board.drawNumber(graphics, 65697, 42, 20, 10);
        int[] pixels = new int[800];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            lit += (pixels[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertTrue(lit > 10);
    }
}
