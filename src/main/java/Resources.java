import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static framework: screen size, keys, soft keys, texts, app properties, records, images, sound
 * and the painter.
 */
public final class Resources {
    /**
     * Images by id, kept until clearCache.
     */
    private static final Hashtable images = new Hashtable();
    private static Hashtable texts;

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

    /**
     * One line of the text table, "id=text"; blank lines and lines starting with # are skipped.
     */
    private static void addText(String line) {
        int split = line.indexOf('=');
        if (line.length() > 0 && line.charAt(0) != '#' && split > 0) {
            texts.put(Integer.valueOf(line.substring(0, split).trim()), line.substring(split + 1));
        }
    }

    /**
     * Texts by id, from /res/text.txt (UTF-8). A text breaks lines with a literal backslash-n and
     * takes arguments as {0}, {1} and so on.
     */
    public static String getString(int id) {
        if (texts == null) {
            texts = new Hashtable();
            String table;
            try {
                table = new String(read(Resources.class.getResourceAsStream("/res/text.txt")), "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
            for (int start = 0, end; start < table.length(); start = end + 1) {
                if ((end = table.indexOf('\n', start)) < 0) {
                    end = table.length();
                }
                addText(table.substring(start, end));
            }
        }
        return (String) texts.get(new Integer(id));
    }

    public static String formatString(String text, String[] args) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int end = text.indexOf('}', i);
            if (c == '{' && end > i + 1) {
                int index = Integer.parseInt(text.substring(i + 1, end));
                out.append(args[index]);
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void clearCache() {
        images.clear();
        SpriteBank.getInstance().clear();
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
        return read(open(id, ".bin"));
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

    /**
     * The resource file of an id: /res/<id><suffix>. A missing file is an error.
     */
    static InputStream open(int id, String suffix) {
        InputStream in = Resources.class.getResourceAsStream("/res/" + id + suffix);
        if (in == null) {
            throw new IllegalArgumentException("no resource " + id + suffix);
        }
        return in;
    }

    static byte[] read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public static Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        if (image == null) {
            try {
                image = Image.createImage(open(id, ".png"));
            } catch (IOException e) {
                throw new IllegalArgumentException("image " + id + ": " + e);
            }
            images.put(new Integer(id), image);
        }
        return image;
    }

    public static Animation load(int id) {
        return new Animation(read(open(id, ".anim")));
    }

}
