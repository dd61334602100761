/**
 * Awards, fed after a finished batch and shown by MenuController state 10; saved first in the progress record.
 */
public final class Stats {
    public static final int[] codes = {};
    public static final int[] texts = {};
    public static final int[] keys = {};

    public static int[] getResults() {
        throw new UnsupportedOperationException("issue 8");
    }

    public static void select(int slot) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static SaveStream read(SaveStream stream) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void read(int record) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static SaveStream write(SaveStream stream) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static SaveStream writeWithUnlocks(SaveStream stream, boolean resetChallenge, boolean resetNormal) {
        throw new UnsupportedOperationException("issue 9");
    }

}
