import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it makes the fonts, the trial controller, the game's
 * ChallengeScreen and the screen whose thread runs the game.
 */
public final class DCChallenge extends MIDlet {
    public static DCChallenge instance;
    /**
     * Set by the game when the whole screen, soft keys included, must be painted again.
     */
    public static boolean repaintNeeded;
    /**
     * Set by the game on the exit screen; the loop then ends the MIDlet.
     */
    public boolean quitRequested;

    protected void startApp() {
        if (instance != null) {
            Resources.resume();
            return;
        }
        instance = this;
        try {
            TextFont main = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0);
            TextFont accent = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFE000, 0);
            TextFont title = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0);
            TextFont softkeys = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, -1);
            Dialog.defaultTitleFont = title;
            Dialog.defaultItemFont = main;
            Dialog.defaultSelectedFont = accent;
            Canvas screen = Resources.createScreen(new TrialController());
            Resources.start(new ChallengeScreen(this, main, accent, title, softkeys), softkeys);
            Display.getDisplay(this).setCurrent(screen);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    protected void pauseApp() {
        suspend();
    }

    /**
     * Ends the game: the loop stops, the sound stops and the MIDlet tells the host it is done.
     */
    protected void destroyApp(boolean unconditional) {
        Resources.stop();
        Resources.stopSound();
        notifyDestroyed();
    }

    /**
     * Stops the sound while the game is hidden.
     */
    public void suspend() {
        Resources.stopSound();
    }

    /**
     * Asks the device to open url; false when it cannot.
     */
    public static boolean openLink(String url) {
        try {
            instance.platformRequest(url);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
