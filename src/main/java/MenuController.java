/*
 * Drives a text panel screen through a numeric state. setup wires fonts, the canvas and two fixed
 * panels, and loadStep fills a per-state panel one step at a time; enter, handleKey, pollResult,
 * paint and release then run while the screen is shown. All fields are static and shared, so setup
 * step 1 and load step 1 must run before anything touches the canvas or the panel. States 11 and
 * 12 show the fixed panels, and every other state shows the panel built by load step 1. handleKey
 * only queues flags, which pollResult turns into a result code on its next call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuController {

	/**
	 * Read by nearly every method to pick the panel and its texts. It starts at 0 and changes only
	 * through setState.
	 */
	private static int state;
	/**
	 * Supplies the header words, frame sprite, softkey font and frame drawing. It is set by setup
	 * step 1 and must be set before loading, layout, painting or release use it.
	 */
	private static ChallengeScreen canvas;
	
	/**
	 * Rebuilt by load step 1 and shown in every state except 11 and 12. release frees it and sets
	 * it back to null.
	 */
	private static Dialog panel;
    /**
     * Created by setup step 5, filled by step 7 and laid out by step 9, then shown in state 11.
     * release leaves it alone.
     */
    private static Dialog helpPanel;
    /**
     * Created by setup step 6, filled by step 8 and laid out by step 10, then shown in state 12.
     * release leaves it alone.
     */
    private static Dialog aboutPanel;
    
	/**
	 * Used for the header words and as the first and third item font of every panel that
	 * layoutPanel lays out. The accent font is the second item font.
	 */
	private static TextFont mainFont;
	private static TextFont accentFont;
	/**
	 * Height of one header word line, read from the main font in setup step 4. layoutPanel uses it
	 * to push the panel down, and paint uses it to place the words.
	 */
	private static int itemHeight;
	
	/**
	 * Set by handleKey and cleared by pollResult when it acts on them, so each press yields at
	 * most one result.
	 */
	private static boolean actionPending;
	private static boolean backPending;
	/**
	 * Raised by load step 14 in states 5 to 10. It is cleared at the start of every pollResult
	 * call and again when an action is handled.
	 */
	private static boolean exitRequested;
	
	static {

		// State 0 has no texts of its own in loadStep, so a real state should be set before the
		// load steps run.
		state = 0;
    }
	
    public MenuController() {
    }

    /**
     * Only stores the value. The panel texts follow it after the next run of load steps, so call
     * this before loadStep.
     */
    public static void setState(int newState) {
        state = newState;
    }

    /**
     * Runs one load step against the current state. Step 1 builds a fresh panel, steps 2 to 12
     * fill it with state-specific text, 13 lays it out, and 14 raises the exit flag. Any other step
     * does nothing.
     */
    public static void loadStep(int step) {

        switch (step) {
            case 1:
                // Dropping the old reference first means that if the constructor throws, panel is
                // left null rather than pointing at the old panel.
                panel = null;
                (panel = new Dialog()).init(1, 5, 1);
                return;

            default: {
                // Step 1 has already returned, so this branch only gets steps below 1, steps above
                // 12, and 13 or 14.
                if (step < 2 || step > 12) {
                    if (step == 13) {
                    	// Step 13 is meant to follow the text steps. layoutPanel sets the bounds
                    	// and fonts and then lays out the dialog with whatever lines were added.
                    	layoutPanel(panel);
                    }
                    else if (step == 14) {
                        // The exit flag is set only in states 5 to 10; in any other state step 14
                        // is ignored.
                        if (state == 5 || state == 9 || state == 6 || state == 7 ||
                            state == 10 || state == 8) {
                            exitRequested = true;
                        }
                    }
                    break;
                }

                // In state 1, steps 2 and 3 set and lay out the header word, and steps 5 and 6 add
                // lines with first arguments 1 and 2. Step 4 and steps 7 to 12 add nothing.
                if (state == 1) {
					// Challenge mode and normal mode each have their own strings; step 3 does the
					// same thing in both.
					if (ChallengeScreen.isChallengeActive()) {
					    if (step == 2) {
					        canvas.setWord(Resources.getString(85));
					    } else
					    if (step == 3) {
					        canvas.layoutWords(0, mainFont);
					    } else
					    if (step == 5) {
					    	panel.addLine(1, 1, Resources.getString(86), null, 0);
					    } else
					    if (step == 6) {
					    	// The literal is a backslash followed by n, not a newline character,
					    	// and it is passed to addLine as it is. The same pair appears in every
					    	// later line built this way.
					    	panel.addLine(2, 1, new StringBuffer().append("\\n").append(Resources.getString(87)).toString(), null, 0);
					    }
					} else {
					    if (step == 2) {
					        canvas.setWord(Resources.getString(88));
					    } else
					    if (step == 3) {
					        canvas.layoutWords(0, mainFont);
					    } else
					    if (step == 5) {
					    	panel.addLine(1, 1, Resources.getString(89), null, 0);
					    } else
					    if (step == 6) {
					    	panel.addLine(2, 1, new StringBuffer().append("\\n").append(Resources.getString(90)).toString(), null, 0);
					    }
					}
				}
				else if (state == 5) {
				    String text = null;
				    // The stage is read once per call and drives both the header word at step 2
				    // and the second line at step 5.
				    int stage = ShopScreen.getStage();
				
				    if (step == 2) {
				        // A stage outside 1 to 4 leaves text null, so null is handed to setWord.
				        switch (stage) {
				        case 1:
				            text = Resources.getString(160);
				            break;
				
				        case 2:
				            text = Resources.getString(161);
				            break;
				
				        case 3:
				            text = Resources.getString(162);
				            break;
				
				        case 4:
				            text = Resources.getString(163);
				            break;
				        }
				        
				        canvas.setWord(text);
				        canvas.layoutWords(0, mainFont);
				    }
				    else if (step == 4) {
				    	panel.addLine(1, 1, Resources.getString(164), null, 0);
				    }
				    else if (step == 5) {
				
				        // Stage 1, or any stage outside 2 to 4, adds no second line.
				        switch (stage) {
				        case 2:
				        	panel.addLine(2, 1, Resources.getString(117), null, 0);
				            break;
				
				        case 3:
				        	panel.addLine(2, 1, Resources.getString(118), null, 0);
				            break;
				
				        case 4:
				        	panel.addLine(2, 1, Resources.getString(119), null, 0);
				            break;
				        }
				    }
				}
				else if (state == 6) {
				    String text = null;
				    int completions = 0;
				
				    // Step 3 does nothing in this state, because step 2 already sets and lays out
				    // the header word.
				    if (step == 2) {
				        canvas.setWord(Resources.getString(91));
				        canvas.layoutWords(0, mainFont);
				    }
				    else if (step == 4) {
				        completions = QuestGame.getCompletionsForMode();
				
				        switch (QuestGame.getMode()) {
				        case 0:
				            // Completions of 0 or less, or a mode outside 0 to 2, leave text null.
				            if (completions == 1) {
				                text = Resources.getString(99);
				            } else if (completions > 1) {
				                text = Resources.getString(103);
				            }
				            break;
				
				        case 1:
				            if (completions == 1) {
				                text = Resources.getString(100);
				            } else if (completions > 1) {
				                text = Resources.getString(104);
				            }
				            break;
				
				        case 2:
				            if (completions == 1) {
				                text = Resources.getString(101);
				            } else if (completions > 1) {
				                text = Resources.getString(105);
				            }
				            break;
				        }
				
				        // With several completions the line becomes the mode text, "\\n", then string
				        // 95 with the count substituted. For example, 3 completions formats string 95
				        // with "3".
				        if (completions > 1) {
				            text = new StringBuffer().append(text).append("\\n").toString();
				            text = new StringBuffer().append(text).append(Resources.getString(95)).toString();
				            text = Resources.formatString(text, new String[] {
				                new StringBuffer().append("").append(completions).toString()
				            });
				        }
				        
				        panel.addLine(1, 1, text, null, 0);
				    }
				    else if (step == 5) {
				    	panel.addLine(2, 1, new StringBuffer().append("\\n").append(Resources.getString(96)).toString(), null, 0);
				    }
				}
				else if (state == 7) {
				    String text = null;
				
				    if (step == 2) {
				        canvas.setWord(Resources.getString(91));
				        canvas.layoutWords(0, mainFont);
				    }
				    else if (step == 4) {
				        // The mode's name string is joined by a space to string 102. For example,
				        // mode 1 gives string 48, a space, then string 102. A mode outside 0 to 2
				        // leaves text null.
				        switch (QuestGame.getMode()) {
				        case 0:
				            text = new StringBuffer().append(Resources.getString(47)).append(" ").append(Resources.getString(102)).toString();
				            break;
				
				        case 1:
				            text = new StringBuffer().append(Resources.getString(48)).append(" ").append(Resources.getString(102)).toString();
				            break;
				
				        case 2:
				            text = new StringBuffer().append(Resources.getString(49)).append(" ").append(Resources.getString(102)).toString();
				            break;
				        }
				        
				        panel.addLine(1, 1, text, null, 0);
				    }
				    else if (step == 5) {
				        // Exactly one completion uses string 98. Any other count, including 0,
				        // formats string 95 with the count; for example, 0 completions gives "0"
				        // and 4 gives "4".
				        int completions = QuestGame.getCompletionsForMode();
				
				        if (completions == 1) {
				            text = Resources.getString(98);
				        } else {
				        	text = Resources.formatString(Resources.getString(95), new String[] {
				        		new StringBuffer().append("").append(completions).toString()
				        	});
				        }
				        
				        panel.addLine(2, 1, text, null, 0);
				    }
				    else if (step == 6) {
				    	// Steps 6 and 7 add the third and fourth lines, each starting with the
				    	// backslash-n pair.
				    	panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(97)).toString(), null, 0);
				    }
				    else if (step == 7) {
				    	panel.addLine(4, 1, new StringBuffer().append("\\n").append(Resources.getString(96)).toString(), null, 0);
				    }
				}
				else if (state == 8) {
				    if (step == 2) {
				        canvas.setWord(Resources.getString(91));
				        canvas.layoutWords(0, mainFont);
				    }
				    else if (step == 3) {
				    	// Unlike in state 1, step 3 here adds a line, because step 2 has already
				    	// laid out the words.
				    	panel.addLine(0, 1, new StringBuffer().append(Resources.getString(92)).append("\\n").toString(), null, 0);
				    }
				    else if (step == 5) {
				    	panel.addLine(2, 1, Resources.getString(93), null, 0);
				    }
				} else
				if (state == 9) {
					// States 9 and 10 mark the panel closable for every step from 2 to 12, not only
					// for the steps that add text.
					panel.closable = true;
				    if (step == 2) {
				        canvas.setWord(Resources.getString(191));
				        canvas.layoutWords(0, mainFont);
				    }
				    else if (step == 3) {
				        // The line is the mode's string followed by "!" and the backslash-n pair.
				        // A mode outside 0 to 2 adds nothing.
				        switch (QuestGame.getMode()) {
				        case 0:
				        	panel.addLine(0, 1, new StringBuffer().append(Resources.getString(201)).append("!").append("\\n").toString(), null, 0);
				            break;
				
				        case 1:
				        	panel.addLine(0, 1, new StringBuffer().append(Resources.getString(202)).append("!").append("\\n").toString(), null, 0);
				            break;
				
				        case 2:
				        	panel.addLine(0, 1, new StringBuffer().append(Resources.getString(203)).append("!").append("\\n").toString(), null, 0);
				            break;
				        }
				    }
				    else if (step == 5) {
				        // Step 5 adds a mode-specific closing line under the same rule: nothing is
				        // added for a mode outside 0 to 2.
				        switch (QuestGame.getMode()) {
				        case 0:
				        	panel.addLine(2, 1, new StringBuffer().append("\\n").append(Resources.getString(213)).toString(), null, 0);
				            break;
				
				        case 1:
				        	panel.addLine(2, 1, new StringBuffer().append("\\n").append(Resources.getString(214)).toString(), null, 0);
				            break;
				
				        case 2:
				        	panel.addLine(2, 1, new StringBuffer().append("\\n").append(Resources.getString(215)).toString(), null, 0);
				            break;
				        }
				    }
				} else 
				if (state == 10) {
					panel.closable = true;
					if (step == 2) {
				        canvas.setWord(Resources.getString(191));
				        canvas.layoutWords(0, mainFont);
				    }
				    else if (step == 4) {
				        int code = 0;
				        // The first slot takes priority; the second is read only when the first is
				        // -1, and the chosen slot is cleared. If both are -1, code stays 0
				        // and only a code equal to 0 can match.
				        int results[] = Stats.getResults();
				        
				        if (results[0] != -1) {
				            code = results[0];
				            Stats.clearSlot(0);
				        }
				        else if (results[1] != -1) {
				            code = results[1];
				            Stats.clearSlot(1);
				        }
				        
				        // The first match in the order below wins, so if two entries of
				        // Stats.codes are equal, the earlier index decides. Each match adds a
				        // title and a detail line from the same index of Stats's title and detail
				        // tables. Codes 7, 8, 10, 11, 13, 14, 16, 17, 19 and 20 also add string
				        // 192 as a third line. For example, a code equal to Stats.codes[12] shows
				        // entry 3 with no third line.
				        if (code == Stats.codes[3]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[0])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[0]), null, 0);
						    return;
						} else
				        if (code == Stats.codes[4]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[2])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[2]), null, 0);
						    return;
						} else
						if (code == Stats.codes[5]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[4])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[4]), null, 0);
						    return;
						} else
						if (code == Stats.codes[6]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[6])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[6]), null, 0);
						    return;
						} else
						if (code == Stats.codes[7]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[1])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[1]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[8]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[1])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[1]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[9]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[1])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[1]), null, 0);
						    return;
						} else
						if (code == Stats.codes[10]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[3])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[3]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[11]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[3])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[3]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[12]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[3])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[3]), null, 0);
						    return;
						} else
						if (code == Stats.codes[13]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[5])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[5]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[14]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[5])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[5]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[15]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[5])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[5]), null, 0);
						    return;
						} else
						if (code == Stats.codes[16]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[7])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[7]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[17]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[7])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[7]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[18]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[7])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[7]), null, 0);
						    return;
						} else
						if (code == Stats.codes[19]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[11])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[11]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						} else
						if (code == Stats.codes[20]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[11])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[11]), null, 0);
						    panel.addLine(3, 1, new StringBuffer().append("\\n").append(Resources.getString(192)).toString(), null, 0);
						    return;
						}
						else
						if (code == Stats.codes[21]) {
						    panel.addLine(0, 1, new StringBuffer().append(Resources.getString(Stats.titleTexts[11])).append("\\n").toString(), null, 0);
						    panel.addLine(2, 1, Resources.getString(Stats.detailTexts[11]), null, 0);
						    return;
						}
						// When no code matches, nothing is added, although the slot that was read
						// has already been passed to clearSlot.
						return;
				    }
				}
            }
        }
    }

    /**
     * Wires one piece of shared state per step. Step 1 sets the canvas, which the layout, paint and
     * release steps use. Steps 7 and 8 assume steps 5 and 6 made their panels first. Steps 9 and 10
     * also need steps 1 to 4.
     */
    public static void setup(int step, TextFont main, TextFont accent, ChallengeScreen screen) {

        // Steps outside 1 to 11 do nothing. The order of the cases in the switch has no effect;
        // only the step order described above matters.
        switch (step) {
            case 2:
                mainFont = main;
                return;

            case 3:
                accentFont = accent;
                return;

            case 1:
                canvas = screen;
                return;

            case 4:
                // The item height comes from the first font argument; the second one is ignored
                // here.
                itemHeight = main.getHeight();
                return;

            case 5:
                (helpPanel = new Dialog()).init(1, 5, 1);
                return;

            case 6:
                (aboutPanel = new Dialog()).init(1, 5, 1);
                return;

            case 7:
                // The help text is string 73 with its single placeholder filled by the fixed text
                // "5".
                helpPanel.addLine(0, 1, Resources.formatString(Resources.getString(73), new String[] {
                    "5"
                }), null, 0);
                return;

            case 8:
                aboutPanel.addLine(0, 1, Resources.getString(74), null, 0);
                return;

            case 9:
                layoutPanel(helpPanel);
                return;

            case 10:
                layoutPanel(aboutPanel);
                return;

            case 11:
                // Called as the last numbered step, after both fixed panels are laid out.
                ChallengeScreen.endPanelSetup();
                return;
        }
    }
    
    /**
     * First gives the dialog the whole free area under the header words. If overflows then reports
     * false, it shrinks the dialog to its measured height and centres it vertically, moving it
     * below the header words if they overlap. The fonts are set and layout runs last, after the
     * bounds are final.
     */
    private static void layoutPanel(Dialog dialog) {

		Sprite frame = canvas.getFrameSprite();
		int width = Resources.getWidth();
		int height = Resources.getHeight();
		int usableHeight = height - 2 - canvas.getSoftkeyFont().getHeight();
		int headerBottom = 0;
		int headerItems = 0;
	    // Subtraction binds tighter than the shift, so this is (height - usableHeight) / 4. For
	    // example, height = 320 and a footer of 40 give usableHeight = 278 and panelY = 10.
	    int panelY = height - usableHeight >> 2;
	    // For example, a usableHeight of 278 with sprite frames 1 and 5 each 8 high leaves a
	    // panelHeight of 262.
	    int panelHeight = usableHeight - (frame.getFrameHeight(1) + frame.getFrameHeight(5));
	    
	    // count the header items that are shown (the second only if the first is)
	    if (canvas.getWord(0) != null) {
            headerItems++;
            if (canvas.getWord(1) != null) {
                headerItems++;
            }
        }
	    // each shown item pushes the panel down and shrinks it
		for (int n = 0; n < headerItems; n++) {
            // Each header item costs its height plus half the spacing: headerBottom and panelY move
            // down by that much and the height shrinks by the same amount.
            headerBottom += itemHeight + (frame.getFrameHeight(1) >> 1);
            panelHeight -= itemHeight + (frame.getFrameHeight(1) >> 1);
            panelY += itemHeight + (frame.getFrameHeight(1) >> 1);
        }
		
		// With no header words, the panel is instead inset by 7 at the top and 7 at the bottom. By
		// comparison, two words with an itemHeight of 20 and a frame 1 height of 8 moved panelY
		// down by 2 × 24 = 48.
		if (headerItems == 0) {
            panelHeight -= 14;
	        panelY += 7;
	    }
		// x is fixed at 10 and the width is reduced by 20, which leaves 10 pixels on each side.
		dialog.setBounds(10, panelY, width - 20, panelHeight);
		
		// Only a dialog whose content fits is shrunk. An overflowing dialog keeps the full area
		// set just above.
		if (!dialog.overflows()) {
			int dialogHeight = dialog.measureHeight(width - 20, panelHeight);
		    // Centred on the whole screen height, not on the usable area. For example, a height of
		    // 320 and a dialogHeight of 100 give 110.
		    int dialogY = height - dialogHeight >> 1;
		    
		    // If centring would reach into the header words, the dialog starts 6 pixels below
		    // them. For example, a headerBottom of 48 and a dialogY of 40 give 54.
		    if (headerBottom > 0 && dialogY <= headerBottom) {
		        dialogY = headerBottom + 6;
		    }
		    dialog.setBounds(10, dialogY, width - 20, dialogHeight);
		}
		dialog.setItemFonts(mainFont, accentFont, mainFont);
		dialog.layout();
	}

    /**
     * Frees only the per-state panel and the header words; the help and about panels built by
     * setup stay. A second call leaves the panel alone, because it is already null.
     */
    public static void release() {

        if (panel != null) {
            panel.release();
            panel = null;
        }
        if (canvas != null) {
            canvas.clearWords();
        }
    }

    /**
     * Clears any queued action or back, so a press made before entering is not acted on. It resets
     * the fixed panel's scroll to 0 and sets a single softkey: 5 in states 11 and 12, and 1
     * otherwise. These numbers match handleKey, where type 3 with key 5 queues back and type 3
     * with key 1 queues action.
     */
    public static void enter() {

        actionPending = false;
        backPending = false;
        
        if (state == 11) {
            helpPanel.scroll = 0;
        }
        else if (state == 12) {
            aboutPanel.scroll = 0;
        }
        Resources.clearSoftKeys();
        
        if (state == 11 || state == 12) {
        	Resources.setSoftKey(5, 0);
        }
        else {
        	Resources.setSoftKey(1, 0);
        }
    }

    /**
     * Updates the shown panel by dt, then turns a queued action into a state-specific code or a
     * queued back into -3. It returns -1 when nothing is queued, or when an action comes in a
     * state with no case. When both are queued, the action wins and back stays queued, so the next
     * call returns -3.
     */
    public static int pollResult(int dt) {
 
        // The exit flag raised by load step 14 lasts only until the next poll.
        if (exitRequested) {
            exitRequested = false;
        }
        if (state == 11) {
            helpPanel.update(dt);
        }
        else if (state == 12) {
            aboutPanel.update(dt);
        }
        else {
        	// Outside states 11 and 12 this needs the panel created by load step 1.
        	panel.update(dt);
        }
        if (actionPending) {
            actionPending = false;
            exitRequested = false;
            
            if (state == 1) {
                // In challenge mode the challenge reset flag and the mode's fresh flag (its intro
            	// has now been shown) are cleared before the result is returned.
            	if (ChallengeScreen.isChallengeActive()) {
                    canvas.clearChallengeReset();
	                canvas.clearChallengeModeFresh();
                }
                return 44;
            }
            else if (state == 5) {
                return 42;
            }
            else if (state == 6 || state == 7) {
                return 41;
            }
            else if (state == 8) {
            	return 35;
            }
            else if (state == 9) {
            	return 36;
            }
            else if (state == 10) {
                // Returns 37 while slot 1 holds a value other than -1, and 36 otherwise. Load step
                // 4 calls clearSlot on whichever slot it showed, so the result depends on which
                // slot was shown.
                if (Stats.getResults()[1] != -1) {
                    return 37;
                } else {
                    return 36;
                }
            }
        }
        else if (backPending) {
        	backPending = false;
            return -3;
        }
        return -1;
    }

    /**
     * Draws the shown panel and its frame, then the header words at half the screen width and a
     * quarter of the item height from the top. For example, a width of 240 and an itemHeight of 20
     * put them at x 120, y 5.
     */
    public static void paint(Graphics g) {

        if (state == 11) {
            paintPanel(g, helpPanel);
        }
        else if (state == 12) {
            paintPanel(g, aboutPanel);
        }
        else {
            paintPanel(g, panel);
        }
         
		if (canvas.getWord(0) != null) {
			canvas.drawWords(g, 0, Resources.getWidth() >> 1, itemHeight >> 2, mainFont);
		}
    }
    
    /**
     * The frame is drawn after the panel, so it appears on top of whatever the panel paints along
     * its edges.
     */
    private static void paintPanel(Graphics g, Dialog dialog) {
    	
        dialog.paint(g);
        canvas.drawFrame(g, dialog.x, dialog.y, dialog.width, dialog.height);
    }

    /**
     * Every key goes to the shown panel first, even when it also queues an action or a back.
     * Outside states 11 and 12 the key is forwarded only if load step 1 has created the panel.
     */
    public static void handleKey(int key, int type) {

        if (state == 11) {
            helpPanel.handleKey(key, type);
        }
        else if (state == 12) {
            aboutPanel.handleKey(key, type);
        }
        else if (panel != null) {
        	panel.handleKey(key, type);
        }
        int code = Resources.translateKey(key);
        
        // Type 3 with key 1 queues action and key 5 queues back; type 0 queues action only for
        // mapped key 5.
        if (type == 3) {
            if (key == 1) {
                actionPending = true;
            }
            if (key == 5) {
                backPending = true;
            }
        }
        else if (type == 0 && code == Canvas.KEY_NUM5) {
            actionPending = true;
        }
    }
}
