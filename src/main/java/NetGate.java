import javax.microedition.lcdui.Image;

/**
 * The links pages (screens 26, 29 and 35).
 */
public final class NetGate {
    public static String[] links;
    public static Dialog[] pages;
    public static int pageCount;
    public static Dialog failurePage;
    public static Dialog noLinkPage;
    public static Image leftArrow;
    public static Image rightArrow;
    public static int selected;
    public static int currentIndex;
    public static int lastIndex;
    public static Dialog current;
    public static int confirmAction;
    public static String url;
    public static int elapsed;
    public static int[][] layout;

    public static String[] getLabels() {
        throw new UnsupportedOperationException("issue 10");
    }

    public static void init(int[] a, int[] b, int[] c, int[] d, String[] labels, int okCommand, int backCommand) {
        throw new UnsupportedOperationException("issue 10");
    }

}
