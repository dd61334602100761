import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The static framework: screen size, keys, soft keys, texts, app properties, records, images,
 * sound and the painter. It shows one full-screen Canvas, and its thread (the one instance's
 * run) goes through the screens of /res/screens.txt with ChallengeScreen's callbacks.
 */
public final class Resources implements Runnable {
    /**
     * Images by id, kept until clearCache.
     */
    private static final Hashtable images = new Hashtable();
    private static Hashtable texts;
    private static final ClipPainter painter = new ClipPainter();

    private static Canvas screen;
    private static ChallengeScreen game;
    private static TrialController trialController;
    private static TextFont softkeyFont;
    private static int width;
    private static int height;

    /**
     * Screen definitions by id: {kind ("menu" or "custom"), groups (int[]), keep (Boolean),
     * {mode, style, title text} (int[]), items (Vector of String[] lines), back (String[] line or
     * null), codes (Hashtable of Integer to route)}.
     */
    private static Hashtable screens;
    /**
     * Soft-key commands by id: {label text id, type}; type 0 is the OK type.
     */
    private static final Hashtable commands = new Hashtable();
    private static final int[] softCommands = { -1, -1 };
    /**
     * Titles that showMessage set for menu screens, by screen id.
     */
    private static final Hashtable titles = new Hashtable();

    static int current = -1;
    private static Dialog menu;
    private static final Vector loadedGroups = new Vector();
    private static int loadingPercent = -1;
    private static final Vector keyQueue = new Vector();
    private static long lastFrame;
    static boolean running;

    private static int volume = 3;
    private static int storedVolume = 3;
    private static Player player;

    /**
     * Creates the full-screen Canvas and reads the screen table; the screen size is known from
     * here on.
     */
    static Canvas createScreen(TrialController controller) {
        trialController = controller;
        screen = new Canvas() {
            protected void paint(Graphics g) {
                Resources.paint(g);
            }

            protected void keyPressed(int keyCode) {
                Resources.keyPressed(keyCode);
            }

            protected void keyReleased(int keyCode) {
                Resources.keyReleased(keyCode);
            }

            protected void pointerPressed(int x, int y) {
                Touch.pressed = true;
            }

            protected void pointerReleased(int x, int y) {
                Touch.pressed = false;
            }

            protected void hideNotify() {
                if (game != null) {
                    game.setShown(false);
                }
            }

            protected void showNotify() {
                if (game != null) {
                    game.setShown(true);
                    game.markResumed();
                }
            }

            protected void sizeChanged(int w, int h) {
                width = w;
                height = h;
            }
        };
        screen.setFullScreenMode(true);
        width = screen.getWidth();
        height = screen.getHeight();
        readScreens();
        return screen;
    }

    /**
     * Starts the loop: the MIDlet hands over the game and the soft-key font, and the first screen
     * is 23.
     */
    static void start(ChallengeScreen challengeScreen, TextFont font) {
        game = challengeScreen;
        softkeyFont = font;
        running = true;
        new Thread(new Resources()).start();
    }

    static void stop() {
        running = false;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * App property id from the JAD, attribute "DC-<id>"; null when absent.
     */
    public static String getProperty(int id) {
        return DCChallenge.instance.getAppProperty("DC-" + id);
    }

    public static TrialController getTrialController() {
        return trialController;
    }

    // ------------------------------------------------------------------ records

    public static SaveStream loadRecord(String name) {
        byte[] data = loadRecordBytes(name);
        return data == null ? null : SaveStream.open(data);
    }

    /**
     * The first record of the store, or null when the store does not exist yet.
     */
    public static byte[] loadRecordBytes(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void saveRecord(String name, SaveStream stream, int mode) {
        saveRecord(name, stream.toByteArray(), mode);
    }

    /**
     * Writes the store's one record; mode is the store's RecordStore auth mode (0 private, 1 any).
     */
    public static void saveRecord(String name, byte[] data, int mode) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true, mode, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IllegalStateException("record " + name + ": " + e);
        }
    }

    // ------------------------------------------------------------------ sound

    public static int getVolume() {
        return volume;
    }

    /**
     * Volume 0 (off) to 3, applied to the sound playing.
     */
    public static void setVolume(int value) {
        volume = value;
        if (volume == 0) {
            stopSound();
        } else if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 100 / 3);
            }
        }
    }

    /**
     * Remembers the chosen volume, which restoreSound applies again after an interruption.
     */
    public static void storeVolume(int value) {
        storedVolume = value;
    }

    public static void restoreSound() {
        setVolume(storedVolume);
    }

    /**
     * Plays sound id (/res/<id>.mid) loops times, -1 for ever; nothing while the volume is 0. A
     * device without sound plays nothing.
     */
    public static void playSound(int id, int loops) {
        stopSound();
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(open(id, ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ------------------------------------------------------------------ resources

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

    /**
     * The image of id: the cached one when keep is true, otherwise decoded afresh and not cached.
     */
    public static Image loadImage(int id, boolean keep) {
        if (keep) {
            return Resources.getImage(id);
        }
        try {
            return Image.createImage(Resources.open(id, ".png"));
        } catch (IOException e) {
            throw new IllegalArgumentException("image " + id + ": " + e);
        }
    }

    public static byte[] loadBytes(int id) {
        return read(open(id, ".bin"));
    }

    public static Animation load(int id) {
        return new Animation(read(open(id, ".anim")));
    }

    public static void clearCache() {
        images.clear();
        SpriteBank.getInstance().clear();
    }

    public static ClipPainter getPainter() {
        return painter;
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    // ------------------------------------------------------------------ texts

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
            String[] lines = readLines("/res/text.txt");
            for (int i = 0; i < lines.length; i++) {
                addText(lines[i]);
            }
        }
        return (String) texts.get(new Integer(id));
    }

    private static String[] readLines(String name) {
        String table;
        try {
            table = new String(read(Resources.class.getResourceAsStream(name)), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return lines(table);
    }

    /**
     * The lines of a text, each trimmed.
     */
    static String[] lines(String text) {
        Vector lines = new Vector();
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) < 0) {
                end = text.length();
            }
            lines.addElement(text.substring(start, end).trim());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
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
                out.append(args[Integer.parseInt(text.substring(i + 1, end))]);
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ keys and soft keys

    /**
     * Maps a key code to a digit code 48-57: digits stay, the arrows give 50, 56, 52 and 54 and
     * fire gives 53; any other key gives 0.
     */
    public static int translateKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        int action;
        try {
            action = screen.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            default:
                return 0;
        }
    }

    /**
     * The type of a soft-key command: 0 for the OK type, -1 for an unknown command.
     */
    public static int getKeyType(int command) {
        int[] definition = (int[]) commands.get(new Integer(command));
        return definition == null ? -1 : definition[1];
    }

    public static int getSoftkeyHeight() {
        return softkeyFont.getHeight() + 2;
    }

    /**
     * Defines a soft-key command: its label text and type (0 = OK). image is not drawn.
     */
    public static void addCommand(int command, int textId, Image image, int type) {
        commands.put(new Integer(command), new int[] { textId, type });
    }

    public static void clearSoftKeys() {
        softCommands[0] = -1;
        softCommands[1] = -1;
    }

    /**
     * Puts a command on a soft key: position 1 left, 2 right, 0 by its type (OK left, others
     * right).
     */
    public static void setSoftKey(int command, int position) {
        if (position == 0) {
            position = getKeyType(command) == 0 ? 1 : 2;
        }
        softCommands[position - 1] = command;
    }

    /**
     * Restarts the frame clock, so the time spent away does not reach the next update.
     */
    public static void resume() {
        lastFrame = System.currentTimeMillis();
    }

    /**
     * Sets the title of menu screen id the next time it is shown.
     */
    public static void showMessage(int id, String text) {
        titles.put(new Integer(id), text);
    }

    /**
     * Forgets the titles that showMessage set.
     */
    public static void clearTitles() {
        titles.clear();
    }

    /**
     * Soft keys (-6 left, -7 right) send the command on them as an event of type 3; other keys
     * send their code as a press (0) and a release (1).
     */
    private static void keyPressed(int keyCode) {
        int soft = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
        if (soft == -1) {
            keyQueue.addElement(new int[] { keyCode, 0 });
        } else if (softCommands[soft] != -1) {
            keyQueue.addElement(new int[] { softCommands[soft], 3 });
        }
    }

    private static void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            keyQueue.addElement(new int[] { keyCode, 1 });
        }
    }

    // ------------------------------------------------------------------ the loop

    public void run() {
        try {
            go(23);
            resume();
            while (running && !DCChallenge.instance.quitRequested) {
                long now = System.currentTimeMillis();
                int dt = (int) (now - lastFrame);
                lastFrame = now;
                frame(dt);
                // The level (33) scrolls its ticker in the bottom band, so it repaints it too.
                if (DCChallenge.repaintNeeded || current == 33) {
                    DCChallenge.repaintNeeded = false;
                    screen.repaint();
                } else {
                    screen.repaint(0, 0, width, height - getSoftkeyHeight());
                }
                screen.serviceRepaints();
                long spent = System.currentTimeMillis() - now;
                if (spent < 40) {
                    Thread.sleep(40 - spent);
                }
            }
        } catch (InterruptedException e) {
            // the MIDlet is ending
        }
        if (DCChallenge.instance.quitRequested) {
            DCChallenge.instance.destroyApp(true);
        }
    }

    /**
     * One frame: the keys that arrived, then the screen's update and the code it returns.
     */
    static void frame(int dt) {
        while (!keyQueue.isEmpty()) {
            int[] key = (int[]) keyQueue.elementAt(0);
            keyQueue.removeElementAt(0);
            game.keyEvent(current, key[0], key[1]);
            if (menu != null && key[1] == 3 && key[0] == menu.commands[1]) {
                choose(((Object[]) screens.get(new Integer(current)))[5]);
            } else if (menu != null) {
                menu.handleKey(key[0], key[1]);
            }
        }
        int screenId = current;
        int code = game.update(current, dt);
        if (code != -1) {
            if (code > 0) {
                game.handleCommand(code);
            }
            follow(route(code));
        } else if (menu != null && screenId == current) {
            int[] event = menu.update(dt);
            if (event != null) {
                Vector items = (Vector) ((Object[]) screens.get(new Integer(current)))[4];
                for (int i = 0; i < items.size(); i++) {
                    String[] item = (String[]) items.elementAt(i);
                    if (Integer.parseInt(item[1]) == event[0]) {
                        choose(item);
                    }
                }
            }
        }
    }

    /**
     * A menu's item (chosen with Select or the Select soft key, or its value changed) or its back
     * soft key: the command goes to handleCommand, then its route is followed.
     */
    private static void choose(Object line) {
        String[] words = (String[]) line;
        game.handleCommand(Integer.parseInt(words[words[0].equals("back") ? 1 : 4]));
        follow(words[words.length - 1]);
    }

    /**
     * The route of a code on the current screen, else the default screen's (-1), else null.
     */
    private static String route(int code) {
        Object[] definition = (Object[]) screens.get(new Integer(current));
        String target = (String) ((Hashtable) definition[6]).get(new Integer(code));
        if (target == null) {
            definition = (Object[]) screens.get(new Integer(-1));
            target = (String) ((Hashtable) definition[6]).get(new Integer(code));
        }
        return target;
    }

    /**
     * Follows a route "[cond]target|[cond]target|target": the conditions are asked in order,
     * only on the taken path; "-" or no route stays.
     */
    private static void follow(String route) {
        if (route == null || route.equals("-")) {
            return;
        }
        int start = 0;
        while (true) {
            int end = route.indexOf('|', start);
            String choice = route.substring(start, end < 0 ? route.length() : end);
            if (choice.charAt(0) == '[') {
                int close = choice.indexOf(']');
                if (!game.isCommandEnabled(Integer.parseInt(choice.substring(1, close)))) {
                    start = end + 1;
                    continue;
                }
                choice = choice.substring(close + 1);
            }
            go(Integer.parseInt(choice));
            return;
        }
    }

    /**
     * Moves from the current screen to screen to: the leave hook, the group loads and releases,
     * the screen's own load, its menu, then the enter hook.
     */
    static void go(int to) {
        Object[] target = (Object[]) screens.get(new Integer(to));
        int from = current;
        if (from != -1) {
            game.leaveScreen(from);
        }
        int[] groups = (int[]) target[1];
        if (!((Boolean) target[2]).booleanValue()) {
            for (int i = loadedGroups.size() - 1; i >= 0; i--) {
                Integer group = (Integer) loadedGroups.elementAt(i);
                if (!contains(groups, group.intValue())) {
                    loadedGroups.removeElementAt(i);
                    game.releaseGroup(group.intValue());
                }
            }
        }
        for (int i = 0; i < groups.length; i++) {
            Integer group = new Integer(groups[i]);
            if (!loadedGroups.contains(group)) {
                loadedGroups.addElement(group);
                int steps = game.getGroupLoadSteps(groups[i]);
                for (int step = 0; step < steps; step++) {
                    game.loadGroupStep(groups[i], step);
                    showLoading(step, steps);
                }
            }
        }
        int steps = game.getScreenLoadSteps(to);
        for (int step = 0; step < steps; step++) {
            game.loadScreenStep(to, step);
            showLoading(step, steps);
        }
        loadingPercent = -1;
        if (menu != null) {
            menu.release();
            menu = null;
        }
        clearSoftKeys();
        Dialog built = null;
        if (target[0].equals("menu")) {
            game.recordScreen();
            built = buildMenu(to, target);
        }
        game.enterScreen(from, to, built);
        menu = built;
        current = to;
        DCChallenge.repaintNeeded = true;
        resume();
    }

    private static boolean contains(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    private static void showLoading(int step, int steps) {
        loadingPercent = (step + 1) * 100 / steps;
        screen.repaint();
        screen.serviceRepaints();
    }

    /**
     * Builds menu screen id through ChallengeScreen's menu callbacks: the caption, the items (a
     * hidden item is skipped by the callbacks), disabled items, the style, fonts and layout; the
     * soft keys are Select (command 0) and the screen's back command.
     */
    private static Dialog buildMenu(int id, Object[] definition) {
        Dialog built = new Dialog();
        int[] settings = (int[]) definition[3];
        Vector items = (Vector) definition[4];
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            count = Math.max(count, Integer.parseInt(((String[]) items.elementAt(i))[1]) + 1);
        }
        ChallengeScreen.configureMenu(built, 1, count, settings[0]);
        String title = (String) titles.get(new Integer(id));
        if (title == null && settings[2] != -1) {
            title = game.getLabelText(id, settings[2], -1);
        }
        game.setMenuLabel(built, title, null, 1);
        for (int i = 0; i < items.size(); i++) {
            String[] item = (String[]) items.elementAt(i);
            int index = Integer.parseInt(item[1]);
            int command = Integer.parseInt(item[4]);
            String text = game.getLabelText(id, Integer.parseInt(item[3]), index);
            if (item[0].equals("option")) {
                String[] options = new String[item.length - 6];
                for (int k = 0; k < options.length; k++) {
                    options[k] = getString(Integer.parseInt(item[5 + k]));
                }
                game.addMenuOptionItem(id, built, index, text, null, null, options, null, null, command);
            } else {
                game.addMenuItem(id, built, index, Integer.parseInt(item[2]), text, null, null, command);
            }
            if (!ChallengeScreen.isCommandAllowed(command)) {
                game.setItemState(built, 1, index);
            }
        }
        ChallengeScreen.setMenuStyle(built, settings[1]);
        game.updateMenu(id, built, 1);
        game.layoutMenu(built);
        game.updateMenu(id, built, 2);
        built.commands[0] = 0;
        String[] back = (String[]) definition[5];
        if (back != null) {
            built.commands[1] = Integer.parseInt(back[1]);
        }
        built.reset();
        return built;
    }

    /**
     * Reads /res/screens.txt: "command id text type", "screen id kind groups keep mode style
     * title" (groups "-" for none, "1,2" for several; keep "keep" or "-"; title -1 for none), then
     * under a screen "item index kind text command route", "option index kind text command
     * option-texts... route", "back command route" and "code code route". Screen -1 holds the
     * default codes.
     */
    private static void readScreens() {
        screens = new Hashtable();
        String[] lines = readLines("/res/screens.txt");
        Object[] definition = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            String[] words = split(lines[i]);
            if (words[0].equals("command")) {
                addCommand(Integer.parseInt(words[1]), Integer.parseInt(words[2]), null, Integer.parseInt(words[3]));
            } else if (words[0].equals("screen")) {
                String[] groupWords = words[3].equals("-") ? new String[0] : split(words[3].replace(',', ' '));
                int[] groups = new int[groupWords.length];
                for (int k = 0; k < groups.length; k++) {
                    groups[k] = Integer.parseInt(groupWords[k]);
                }
                definition = new Object[] { words[2], groups, new Boolean(words[4].equals("keep")),
                        new int[] { Integer.parseInt(words[5]), Integer.parseInt(words[6]), Integer.parseInt(words[7]) },
                        new Vector(), null, new Hashtable() };
                screens.put(Integer.valueOf(words[1]), definition);
            } else if (words[0].equals("back")) {
                definition[5] = words;
            } else if (words[0].equals("code")) {
                ((Hashtable) definition[6]).put(Integer.valueOf(words[1]), words[2]);
            } else {
                ((Vector) definition[4]).addElement(words);
            }
        }
    }

    static String[] split(String line) {
        Vector words = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start) {
                    words.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    // ------------------------------------------------------------------ painting

    private static void paint(Graphics g) {
        painter.setGraphics(g);
        if (loadingPercent >= 0) {
            game.paintLoading(g, loadingPercent);
        } else if (menu != null) {
            game.paintWithMenu(current, g, menu);
        } else if (current != -1) {
            game.paintScreen(current, g);
        }
        g.setClip(0, 0, width, height);
        if (SoftkeyState.enabled && ChallengeScreen.isStandardScreen(current) && loadingPercent < 0) {
            int barHeight = getSoftkeyHeight();
            g.setColor(0);
            // On the level (33) the ticker runs in the bottom band: only the labels get a box.
            if (current != 33) {
                g.fillRect(0, height - barHeight, width, barHeight);
            }
            drawSoftkey(g, softCommands[0], 2, Graphics.LEFT);
            drawSoftkey(g, softCommands[1], width - 2, Graphics.RIGHT);
        }
    }

    private static void drawSoftkey(Graphics g, int command, int x, int anchor) {
        int[] definition = (int[]) commands.get(new Integer(command));
        if (definition != null) {
            String label = getString(definition[0]);
            int box = softkeyFont.stringWidth(label) + 4;
            g.setColor(0);
            g.fillRect(anchor == Graphics.LEFT ? 0 : width - box, height - getSoftkeyHeight(), box, getSoftkeyHeight());
            softkeyFont.drawString(g, label, x, height - 1, Graphics.BOTTOM | anchor);
        }
    }
}
