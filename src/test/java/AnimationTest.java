import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The animation player, its resource format and the bank, through their callers where they can
 * run without the rest of the framework.
 */
public class AnimationTest {
    /**
     * Frame 0 is 4x2 cut at 0,0 and drawn 2 left of and 1 above the anchor; frame 1 is 2x2 cut at
     * 4,0 and drawn at the anchor. Track 0 shows frame 1 for 100 ms, frame 0 for 50, frame 1 for
     * 100.
     */
    private static final String FORMAT = "image 65816\n"
            + "frame 0 0 4 2 -2 -1\n"
            + "frame 4 0 2 2 0 0\n"
            + "track 1:100 0:50 1:100\n";

    private static GameEngine engine;

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
        engine = new GameEngine();
    }

    private static Sprite player() {
        return new Sprite(new Animation(FORMAT.getBytes()));
    }

    @Test
    public void bankStepsLoadQueuedIdsAndAMissingIdIsAnError() {
        engine.loadStep(30, null);
        engine.loadStep(32, null);
        engine.loadStep(33, null);
        engine.loadStep(34, null);
        // 131151 is queued already and -1 is skipped, so the missing id is entry 1.
        SpriteBank.getInstance().enqueue(new int[] { 131151, -1, 65535 });
        engine.loadStep(35, null);
        try {
            engine.loadStep(36, null);
            fail("a missing id loads");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("65535.anim") >= 0);
        }
        engine.loadStep(37, null);
        Resources.clearCache();
    }

    @Test
    public void framesAdvanceByTheirTimes() {
        Sprite sprite = player();
        sprite.start(0, -1, false);
        sprite.update(99);
        assertEquals(0, sprite.getFrameIndex());
        sprite.update(1);
        assertEquals(1, sprite.getFrameIndex());
        // 60 ms ends the 50 ms step and carries 10 into the next, so 90 more end that one too.
        sprite.update(60);
        assertEquals(2, sprite.getFrameIndex());
        sprite.update(90);
        assertEquals(0, sprite.getFrameIndex());
        assertEquals(250, sprite.getLength());
        // Repeats count down; GameEngine rewinds its one-shot HUD sprites with setSequence(0).
        sprite.start(0, 3, false);
        assertEquals(3, sprite.getRemaining());
        sprite.update(250);
        assertEquals(2, sprite.getRemaining());
        sprite.update(500);
        assertEquals(0, sprite.getRemaining());
        assertTrue(sprite.isFinished());
        sprite.setSequence(0);
        assertEquals(3, sprite.getRemaining());
        sprite.setRepeat(-1);
        sprite.update(100000);
        assertFalse(sprite.isFinished());
        assertEquals(-1, sprite.getRemaining());
    }

    @Test
    public void oneShotsFinishHoldingTheLastFrameUnlessLooped() {
        // The ball's fall (loop true) rests on its first frame and the ball goes to state 7.
        GameObject ball = new GameObject(engine, 0, 0, 0, 206);
        ball.setState(4);
        ball.update(10000);
        assertTrue(ball.animator.isFinished());
        assertEquals(0, ball.animator.getFrameIndex());
        ball.think();
        assertEquals(7, ball.state);
        // The vehicle's end pose (loop false) holds its last frame into state 13.
        GameObject vehicle = new GameObject(engine, 0, 0, 0, 198);
        vehicle.setState(11);
        vehicle.update(10000);
        assertEquals(vehicle.animator.getFrameCount() - 1, vehicle.animator.getFrameIndex());
        vehicle.think();
        assertEquals(13, vehicle.state);
    }

    @Test
    public void noArtIsAnEmptyFinishedPlayer() {
        // Effect 211 starts in state 4 with no art and leaves it at once.
        GameObject effect = new GameObject(engine, 0, 0, 0, 211);
        effect.think();
        assertEquals(7, effect.state);
    }

}
