import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static framework: screen size, keys, soft keys, texts, app properties, records, images, sound
 * and the painter.
 */
public final class Resources {
    public static int getWidth() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int getHeight() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String getProperty(int id) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static TrialController getPageController() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static SaveStream loadRecord(String name) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static byte[] loadRecordBytes(String name) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void saveRecord(String name, SaveStream stream, int mode) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void saveRecord(String name, byte[] data, int mode) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int getVolume() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void setVolume(int volume) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void storeVolume(int volume) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void playSound(int id, int loops) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void stopSound() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void restoreSound() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static ClipPainter getPainter() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String getString(int id) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String formatString(String text, String[] args) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void clearCache() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int translateKey(int keyCode) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int getKeyType(int command) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int getSoftkeyHeight() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static byte[] loadBytes(int id) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void addCommand(int command, int textId, Image image, int type) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void clearSoftKeys() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void setFlag(int command, int position) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void resume() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void showMessage(int screen, String text) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void resetPanels() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Image getImage(int id) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Animation load(int id) {
        throw new UnsupportedOperationException("issue 3");
    }

}
