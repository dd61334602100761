/**
 * Gates play behind a trial prompt: the constructor reads a URL, a timeout and a launch limit from
 * properties, counts launches in a stored record, and picks one of three dialogs through state.
 * update builds the dialogs lazily and shows the one at index state, mapping their commands to
 * results: 4 to exit, opening the URL once on a background thread through run, or ending the
 * application. handleCommand lets outside commands switch state. Without a URL property, update
 * returns 2 and handleCommand returns false.
 */
public final class TrialController implements Runnable {
    private String url;
    private boolean started;
    private boolean done;
    int timeoutMs;
    private int launchLimit;
    private int launchCount;
    boolean exhausted;
    boolean exitRequested;

    /**
     * state indexes forms: 0 shows the body text, 1 is shown once launches pass the limit, and 2
     * is the repeat form.
     */
    int state = STATE_UNKNOWN;
    private Dialog[] forms;
    Dialog currentForm;

    private boolean linkEnabled;
    boolean hasUrl;
    int unusedCounter;
    static final int STATE_UNKNOWN = 0;
    static final int STATE_NEW_FORM = 1;
    static final int STATE_REPEAT_FORM = 2;

    public TrialController() {
        url = Resources.getProperty(10);
        hasUrl = (url != null);
        // Links are off only when the property is literally "nolink".
        linkEnabled = !"nolink".equals(url);

        String s;
        if ((s = Resources.getProperty(11)) != null) {
            // The property is in seconds, so 30 becomes 30000.
            timeoutMs = Integer.parseInt(s) * 1000;
        }
        if ((s = Resources.getProperty(12)) != null) {
            launchLimit = Integer.parseInt(s);
            if (launchLimit != 0) {
                // the launch counter is kept in the "pc" record
                byte[] data;
                if ((data = Resources.loadRecordBytes("pc")) != null) {
                    // The count is stored as a single byte.
                    launchCount = data[0];
                } else {
                    data = new byte[1];
                }
                launchCount++;
                data[0] = (byte) launchCount;
                Resources.saveRecord("pc", data, 1);
                // With a limit of 5, the sixth launch gives a count of 6 and starts on form 1.
                if (launchCount > launchLimit) {
                    state = STATE_NEW_FORM;
                }
            }
        }
    }

    public final boolean handleCommand(int id) {
        if (!hasUrl) {
            return false;
        }
        if (id == 2) {
            Resources.resume();
            if (launchCount > launchLimit) {
                state = STATE_NEW_FORM;
                return true;
            }
            state = STATE_UNKNOWN;
            return true;
        }
        if (id == 4) {
            exitRequested = false;
            state = STATE_REPEAT_FORM;
            return true;
        }
        return false;
    }

    public final int update(int input) {
        if (!hasUrl) {
            return 2;
        }
        if (exhausted) {
            return 0;
        }
        int result = 0;
        if (forms == null) {
            buildForms();
        }
        // On the first call or after state changes, the form is only reset and shown, and that
        // frame's input is not processed.
        if (currentForm == null || currentForm != forms[state]) {
            currentForm = forms[state];
            currentForm.reset();
        } else {
            int[] cmds;
            if ((cmds = currentForm.update(input)) != null) {
                if (cmds[1] == 1) {
                    result = 4;
                    exitRequested = true;
                } else if (cmds[1] == 24) {
                    // started makes the link open only once; run sets done, and that ends the
                    // trial through exhausted below.
                    if (!started) {
                        started = true;
                        new Thread(this).start();
                    }
                } else if (cmds[1] == 5) {
                    result = 4;
                    exitRequested = true;
                } else if (cmds[1] == 6) {
                    exhausted = true;
                }
            }
        }
        if (started && done) {
            started = false;
            exhausted = true;
        }
        // A nonzero result drops the forms so the next update rebuilds them with fresh strings.
        if (result != 0) {
            state = STATE_UNKNOWN;
            Resources.clearSoftKeys();
            currentForm = null;
            forms = null;
        }
        if (exhausted) {
            // Once exhausted, the application is destroyed and later updates return 0 at once.
            try {
                DCChallenge.instance.destroyApp(false);
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public final void run() {
        done = false;
        DCChallenge.openLink(url);
        done = true;
    }

    public final void buildForms() {
        String body = Resources.getString(229);
        String head;
        if (launchLimit > 0) {
            // The remaining count is limit - count + 1, so a limit of 5 at launch 3 shows 3.
            body = body + "\\n" + Resources.formatString(Resources.getString(230), new String[] {
                    "" + (launchLimit - launchCount + 1),
            });
            if (launchCount > launchLimit) {
                head = Resources.getString(231);
            } else {
                head = Resources.getString(232);
            }
        } else {
            head = Resources.getString(232);
        }
        String help;
        String tail;
        if (linkEnabled) {
            Resources.addCommand(24, 233, null, 0);
            help = head + "\\n" + Resources.getString(45);
            tail = Resources.getString(51);
        } else {
            tail = Resources.getString(234);
            help = head + "\\n" + tail;
        }
        forms = new Dialog[3];
        String label = Resources.getString(235);
        int w = Resources.getWidth();
        int h = Resources.getHeight();
        Dialog d;

        d = forms[0] = new Dialog();
        d.init(1, 2, 0);
        d.setTitle(label, null, 1);
        d.addLine(1, 1, body, null, 0);
        d.commands[0] = 1;
        d.layout(w, h, false);

        d = forms[1] = new Dialog();
        d.init(1, 2, 0);
        d.setTitle(label, null, 1);
        d.addLine(1, 1, help, null, 0);
        if (linkEnabled) {
            d.commands[0] = 24;
        }
        d.commands[1] = 6;
        d.layout(w, h, false);

        d = forms[2] = new Dialog();
        d.init(1, 2, 0);
        d.setTitle(label, null, 1);
        d.addLine(1, 1, tail, null, 0);
        if (linkEnabled) {
            d.commands[0] = 24;
        }
        // Over the limit, the third form ends the trial with command 6; otherwise command 5 exits
        // with result 4.
        if (launchCount > launchLimit) {
            d.commands[1] = 6;
        } else {
            d.commands[1] = 5;
        }
        d.layout(w, h, false);
    }

    public final String getUrl() {
        if (!hasUrl) {
            return null;
        }
        return Resources.getString(50);
    }

    public final int getExitCode() {
        return hasUrl ? 4 : 2;
    }
}
