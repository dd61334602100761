import java.io.EOFException;

/**
 * Awards: a finished challenge or a cleared normal-mode stage feeds an award code into one of two
 * result slots, and MenuController state 10 shows each slot once. The slots are the first
 * section of the progress record.
 */
public final class Stats {
    /**
     * Award codes by kind: 3-6 are stages 1-4 of the normal mode, 7 + 3 * tier + difficulty a
     * challenge finished for the (tier + 1)th time (tiers 0-4, the last for five times or more).
     * Codes 0-2 are not awarded.
     */
    public static final int[] codes = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
    };
    /**
     * Title text of each award as MenuController picks it: stages at 0, 2, 4 and 6, challenge
     * tiers at 1, 3, 5, 7 and 11; -1 where no award uses the index.
     */
    public static final int[] titleTexts = { 204, 208, 205, 209, 206, 210, 207, 211, -1, -1, -1, 212 };
    /**
     * The line under each title, at the same indexes.
     */
    public static final int[] detailTexts = { 216, 220, 217, 221, 218, 222, 219, 223, -1, -1, -1, 224 };
    private static final int[] results = { -1, -1 };

    /**
     * The two result slots; -1 is empty.
     */
    public static int[] getResults() {
        return results;
    }

    /**
     * Empties a slot once its award has been shown.
     */
    public static void clearSlot(int slot) {
        results[slot] = -1;
    }

    /**
     * Feeds an award code: into the first slot when it is empty, else into the second.
     */
    public static void addAward(int code) {
        results[results[0] == -1 ? 0 : 1] = code;
    }

    public static SaveStream read(SaveStream stream) throws EOFException {
        results[0] = stream.readInt();
        results[1] = stream.readInt();
        return stream;
    }

    public static SaveStream write(SaveStream stream) {
        stream.writeInt(results[0]);
        stream.writeInt(results[1]);
        return stream;
    }

    /**
     * Drops the awards not yet shown of the modes whose progress is reset, then writes.
     */
    public static SaveStream resetState(SaveStream stream, boolean resetChallenge, boolean resetNormal) {
        for (int slot = 0; slot < results.length; slot++) {
            if (results[slot] >= 7 ? resetChallenge : resetNormal) {
                results[slot] = -1;
            }
        }
        return write(stream);
    }
}
