import javax.microedition.lcdui.Graphics;

/**
 * Normal mode: the level series, its screen 38 and its progress.
 */
public final class ShopScreen {
    public static SaveStream read(SaveStream stream) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static SaveStream write(SaveStream stream) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static SaveStream writeUnlocked(SaveStream stream) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean isLastLevel() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void nextLevel() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void restartLevel() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int update(int dt) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void enter() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void paint(Graphics g) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void keyEvent(int key, int type) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void setCheatMode(boolean on) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void quit() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getLevelData() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getLevelInfo() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean isLoaded() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void unload() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void loadStep(int base, int step, TextFont main, TextFont accent, ChallengeScreen screen) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean hasReward() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean isRewardClaimed() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void claimReward() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean isBonusAvailable() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void setStatus(int status) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getMode() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getLevelCount() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getLevelId() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void advanceStep() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean isComplete() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void completeRound() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getAttemptCount() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getBonusLimit() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getBonusCount() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getEarnedSlots() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getFreeSlots() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean isReplaying() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int getStage() {
        throw new UnsupportedOperationException("issue 7");
    }

}
