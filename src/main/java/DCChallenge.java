import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts.
 */
public final class DCChallenge extends MIDlet {
    public static DCChallenge instance;
    public static boolean repaintNeeded;
    public boolean quitRequested;

    protected void startApp() {
        throw new UnsupportedOperationException("issue 3");
    }

    protected void pauseApp() {
        throw new UnsupportedOperationException("issue 3");
    }

    protected void destroyApp(boolean unconditional) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void suspend() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean openLink(String url) {
        throw new UnsupportedOperationException("issue 3");
    }

}
