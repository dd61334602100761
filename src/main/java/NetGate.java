import javax.microedition.lcdui.Image;

/**
 * The links pages (screens 26, 29 and 35): one page per entry of the links table (resource
 * 65641) whose link app property 5 holds, each offering that link; the property lists them as
 * "label|url|label|url...".
 * ChallengeScreen pages through them, opens the chosen link, and shows the failure page when the
 * device cannot open it or the no-link page for a link given as "nolink".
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
    /**
     * The links table as ChallengeScreen reads it: per entry (column) the title text, the icon
     * image, the description text and the number of the property 5 link it offers.
     */
    public static int[][] linkTable;

    /**
     * The labels of property 5's links, in order; their urls go to links.
     */
    public static String[] getLabels() {
        String property = Resources.getProperty(5);
        int count = 0;
        for (int i = 0; i < property.length(); i++) {
            if (property.charAt(i) == '|') {
                count++;
            }
        }
        String[] labels = new String[(count + 1) / 2];
        links = new String[labels.length];
        int start = 0;
        for (int i = 0; i < labels.length * 2; i++) {
            int end = property.indexOf('|', start);
            String part = property.substring(start, end < 0 ? property.length() : end);
            if (i % 2 == 0) {
                labels[i / 2] = part;
            } else {
                links[i / 2] = part;
            }
            start = end + 1;
        }
        return labels;
    }

    /**
     * Builds one page per entry whose link property 5 holds, the failure and no-link pages and
     * the arrows. A page's link item and its left soft key give okCommand, the right soft key
     * backCommand.
     */
    public static void init(int[] icons, int[] linkNumbers, int[] titles, int[] descriptions, String[] labels,
            int okCommand, int backCommand) {
        leftArrow = Resources.getImage(65642);
        rightArrow = Resources.getImage(65643);
        String[] urls = links;
        pageCount = 0;
        for (int i = 0; i < titles.length; i++) {
            if (linkNumbers[i] < urls.length) {
                pageCount++;
            }
        }
        pages = new Dialog[pageCount];
        links = new String[pageCount];
        int width = Resources.getWidth();
        if (pageCount > 1) {
            width -= (rightArrow.getWidth() + 5) * 2;
        }
        for (int i = 0, p = 0; i < titles.length; i++) {
            if (linkNumbers[i] >= urls.length) {
                continue;
            }
            links[p] = urls[linkNumbers[i]];
            Dialog page = pages[p++] = new Dialog();
            page.init(1, 3, 1);
            page.addLine(0, 1, Resources.getString(titles[i]), new Image[] { Resources.getImage(icons[i]) }, 0);
            page.addLine(1, 1, Resources.getString(descriptions[i]), null, 0);
            page.addLine(2, 0, labels[linkNumbers[i]], null, okCommand);
            page.commands[0] = okCommand;
            page.commands[1] = backCommand;
            page.setBounds(0, 0, width, Resources.getHeight() - Resources.getSoftkeyHeight());
        }
        failurePage = page(240, backCommand);
        noLinkPage = page(241, backCommand);
        confirmAction = okCommand;
        selected = 0;
        currentIndex = 0;
        lastIndex = 0;
        current = null;
        elapsed = 0;
    }

    private static Dialog page(int text, int backCommand) {
        Dialog page = new Dialog();
        page.init(1, 1, 1);
        page.addLine(0, 1, Resources.getString(text), null, 0);
        page.commands[1] = backCommand;
        page.setBounds(0, 0, Resources.getWidth(), Resources.getHeight() - Resources.getSoftkeyHeight());
        return page;
    }
}
