import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The challenge mode through the program: difficulty, batch screen, levels, batches,
 * completions and the award panel; then the batch rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DC-16: 1\n");
        Game.toMainMenu();
        // The cheat, so that levels can be won (key 2) and lost (key 8) at once.
        Game.enterCheat();
        Thread.sleep(2200);
    }

    private static void sequence(int[] pool, int[] batch) throws Exception {
        SaveStream state = SaveStream.create();
        for (int i = 0; i < 6; i++) {
            state.writeInt(0);
        }
        for (int i = 0; i < 4; i++) {
            state.writeBoolean(false);
        }
        int[][] arrays = { batch, { 0 }, { 0 }, pool, { 0 }, { 0 } };
        for (int a = 0; a < arrays.length; a++) {
            state.writeInt(arrays[a].length);
            for (int i = 0; i < arrays[a].length; i++) {
                state.writeInt(arrays[a][i]);
            }
        }
        QuestGame.loadState(SaveStream.open(state.toByteArray()));
        QuestGame.selectModeA();
        QuestGame.advanceSequence();
    }

    @Test
    public void a_easyOpensItsBatchScreen() throws Exception {
        // Main menu Exit is selected after the digits; Play opens the golfer first.
        Game.press("DOWN", "SELECT");
        Game.waitFor(32);
        Game.press("SELECT");
        Game.waitFor(1);
        Game.toEasyChallenge();
        assertEquals(0, QuestGame.getMode());
        assertEquals(4, QuestGame.getSequenceLength());
        assertEquals(10, QuestGame.getItemCount());
    }

    @Test
    public void b_aWonLevelMovesToTheNextItem() throws Exception {
        Game.press("SELECT");
        Game.waitFor(33);
        assertEquals(1, QuestGame.getIndex());
        Game.skipIntro();
        Game.sinkBall();
        assertEquals(2, QuestGame.getIndex());
    }

    @Test
    public void c_aFailedLevelRestartsTheBatch() throws Exception {
        Game.skipIntro();
        Game.press("KEY_NUM8");
        Thread.sleep(2500);
        Game.press("SOFT1");
        Thread.sleep(1500);
        assertEquals(1, QuestGame.getIndex());
        assertEquals(33, Resources.current);
    }

    @Test
    public void d_aUsedUpPoolCountsACompletionAndShowsTheAward() throws Exception {
        Game.press("SOFT2");
        Game.waitFor(13);
        // Pause menu: Quit hole goes back to the batch screen.
        Game.press("UP", "SELECT");
        Game.waitFor(37);
        // Test key 2 takes the rest of the pool as the batch and finishes it: the pool is used up.
        Game.press("KEY_NUM2");
        Game.waitFor(45);
        assertEquals(1, QuestGame.getCompletionsForMode());
        assertEquals(4, QuestGame.getSequenceLength());
        assertEquals(6, state()[3].length);
        Game.press("SOFT1");
        Game.waitFor(37);
    }

    @Test
    public void d_theChallengeScreenShowsTheStateAfterACupAndASet() throws Exception {
        // After the cup the record and the fewer shots show at once.
        assertArrayEquals(new String[] { "\\nHoles cleared: 0/10", "Easy challenge\\nCompleted once.",
                "\\nNext set: 4 holes, 16 shots" }, texts());
        // Test key 1 finishes the set: its holes count as cleared, and the suffix is not repeated.
        Game.press("KEY_NUM1");
        Thread.sleep(300);
        assertArrayEquals(new String[] { "\\nHoles cleared: 4/10", "Easy challenge\\nCompleted once.",
                "\\nNext set: 4 holes, 16 shots" }, texts());
    }

    /**
     * Screen 37's header, message and footer lines, as its form holds them.
     */
    private static String[] texts() throws Exception {
        Field form = QuestGame.class.getDeclaredField("form");
        form.setAccessible(true);
        Field texts = Dialog.class.getDeclaredField("texts");
        texts.setAccessible(true);
        String[] lines = (String[]) texts.get(form.get(null));
        return new String[] { lines[2], lines[3], lines[4] };
    }

    /**
     * QuestGame's arrays as its save section holds them: batches A-C, then pools A-C.
     */
    private static int[][] state() throws Exception {
        SaveStream in = SaveStream.open(QuestGame.saveState(SaveStream.create()).toByteArray());
        for (int i = 0; i < 6; i++) {
            in.readInt();
        }
        for (int i = 0; i < 4; i++) {
            in.readBoolean();
        }
        int[][] arrays = new int[6][];
        for (int a = 0; a < 6; a++) {
            arrays[a] = new int[in.readInt()];
            for (int i = 0; i < arrays[a].length; i++) {
                arrays[a][i] = in.readInt();
            }
        }
        return arrays;
    }

    @Test
    public void e_batchRules() throws Exception {
        // A pool of ten draws four distinct items of the pool and keeps the other six.
        sequence(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, new int[] { 0 });
        int[][] arrays = state();
        assertEquals(4, arrays[0].length);
        assertEquals(6, arrays[3].length);
        int seen = 0;
        for (int k = 0; k < 4; k++) {
            seen |= 1 << arrays[0][k];
        }
        for (int k = 0; k < 6; k++) {
            seen |= 1 << arrays[3][k];
        }
        assertEquals(0x7fe, seen);
        // A pool of five draws three, so that no batch of one is left.
        sequence(new int[] { 1, 2, 3, 4, 5 }, new int[] { 0 });
        assertEquals(3, QuestGame.getSequenceLength());
        assertFalse(QuestGame.isModeCompleted());
        // A pool of four or fewer becomes the batch itself; finishing that batch counts a completion.
        int completions = QuestGame.getCompletionsForMode();
        sequence(new int[] { 1, 2 }, new int[] { 0 });
        assertEquals(2, QuestGame.getSequenceLength());
        QuestGame.advanceSequence();
        assertTrue(QuestGame.isModeCompleted());
        assertEquals(completions + 1, QuestGame.getCompletionsForMode());
    }

    @Test
    public void f_saveSectionRoundTrips() throws Exception {
        SaveStream saved = QuestGame.saveState(SaveStream.create());
        int[][] before = state();
        int completions = QuestGame.getCompletionsForMode();
        QuestGame.resetState(SaveStream.create());
        QuestGame.loadState(SaveStream.open(saved.toByteArray()));
        assertEquals(completions, QuestGame.getCompletionsForMode());
        for (int a = 0; a < before.length; a++) {
            assertArrayEquals(before[a], state()[a]);
        }
        // A batch that is its whole pool stays used up through a save: the next one counts a completion.
        sequence(new int[] { 1, 2 }, new int[] { 0 });
        completions = QuestGame.getCompletionsForMode();
        QuestGame.loadState(SaveStream.open(QuestGame.saveState(SaveStream.create()).toByteArray()));
        QuestGame.advanceSequence();
        assertEquals(completions + 1, QuestGame.getCompletionsForMode());
    }
}
