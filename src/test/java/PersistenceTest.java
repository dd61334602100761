import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Progress, settings and the golfer are saved and read back by a later start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistenceTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DC-16: 1\n");
        Game.toMainMenu();
    }

    /**
     * What the MIDlet does at a later start: a new ChallengeScreen reads both records.
     */
    private static ChallengeScreen restart() throws Exception {
        TextFont font = new TextFont(Font.getDefaultFont(), 0, -1);
        return new ChallengeScreen(DCChallenge.instance, font, font, font, font);
    }

    private static byte[] data() {
        return Resources.loadRecordBytes("dcchallengedata");
    }

    @Test
    public void a_firstStartWritesFreshProgress() {
        byte[] record = data();
        int end = record.length;
        // Sections: awards (two empty slots), sound flag, golfer, normal mode, challenge, then
        // hint shown, challenge fresh, normal fresh.
        assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOf(record, 13));
        assertArrayEquals(new byte[] { 0, 1, 1 }, java.util.Arrays.copyOfRange(record, end - 3, end));
    }

    @Test
    public void b_golferIsSavedAndReadBack() throws Exception {
        // Play opens the golfer choice while both modes are fresh.
        Game.press("SELECT");
        Game.waitFor(32);
        Game.press("RIGHT", "SELECT");
        Game.waitFor(1);
        Cursor.setPosition(0);
        restart();
        assertEquals(1, Cursor.getPosition());
    }

    @Test
    public void c_resetChallengeResetsOnlyTheChallenge() throws Exception {
        QuestGame.selectModeA();
        QuestGame.addFullSequenceScore();
        Game.press("SOFT2");
        Game.waitFor(0);
        // Options, Reset progress, Challenge.
        Game.press("DOWN", "SELECT");
        Game.waitFor(3);
        Game.press("DOWN", "DOWN", "SELECT");
        Game.waitFor(12);
        Game.press("SELECT");
        Game.waitFor(3);
        assertEquals(0, QuestGame.getScoreForMode());
    }

    @Test
    public void d_shortRecordKeepsDefaults() throws Exception {
        int golfer = Cursor.getPosition();
        SaveStream header = Stats.write(SaveStream.create());
        header.writeBoolean(true);
        Resources.saveRecord("dcchallengedata", header, 0);
        ChallengeScreen screen = restart();
        assertFalse(screen.isCommandEnabled(72));
        assertEquals(golfer, Cursor.getPosition());
    }

    @Test
    public void e_cheatStopsProgressSaves() throws Exception {
        Game.press("SOFT2");
        Game.waitFor(0);
        Game.enterCheat();
        byte[] before = data();
        // The digits moved the selection to Exit; Play opens the golfer choice.
        Game.press("DOWN", "SELECT");
        Game.waitFor(32);
        Game.press("RIGHT", "SELECT");
        Game.waitFor(1);
        assertEquals(1, Cursor.getPosition());
        assertArrayEquals(before, data());
    }
}
