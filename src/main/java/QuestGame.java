/*
 * Tracks three modes (0, 1, 2), each a consecutive range of items from ItemTable that is played in
 * random batches of up to four until the mode's pool is used up, and builds and draws the intro
 * dialog for the current batch. All eight loadStep steps must run first so that the sprites,
 * fonts, header and canvas exist for buildScreen, render and prepareSequence. buildScreen builds
 * the Dialog after requestRebuild, onKey sets input flags, and onTick turns those flags into
 * result codes. resetIndex and advance walk the batch, and advanceSequence draws the next batch
 * from the pending pool. A batch that is the same array as its pool marks the pool as used up;
 * saveState, loadState and resetState keep this state through SaveStream in one fixed field order.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static state of three modes (0, 1, 2); each mode keeps completions, score, poolPending flag, current
 * sequence and pending pool.
 */
public final class QuestGame {
	/**
	 * Set by loadStep's last step; release, buildScreen, render, resetIndex and prepareSequence
	 * all dereference it.
	 */
	private static ChallengeScreen canvas;
	/**
	 * Built by buildScreen; onTick, render and onKey call it without a null check, so buildScreen
	 * must have run with needsRebuild set.
	 */
	private static Dialog form;
	private static TextFont mainFont;
	private static TextFont accentFont;
	private static String message;
	private static String detail;
	private static String header;
	private static String footer;
	/**
	 * Times the mode's pool has been used up; advanceSequence raises it each time the pool
	 * restarts.
	 */
	private static int completionsA;
	private static int completionsB;
	private static int completionsC;
	/**
	 * Set to zero by prepareSequence and raised by a whole batch length in addFullSequenceScore.
	 */
	private static int scoreA;
	private static int scoreB;
	private static int scoreC;
	/**
	 * The batch being played; it may be the very same array as the matching remaining field, which
	 * marks the last batch of the pool.
	 */
	private static int[] sequenceA;
	private static int[] sequenceB;
	private static int[] sequenceC;
	/**
	 * Pool items not yet drawn into a batch; prepareSequence refills it with the mode's full
	 * range.
	 */
	private static int[] remainingA;
	private static int[] remainingB;
	private static int[] remainingC;
	/**
	 * True after resetState; buildScreen clears it and builds the first real pool for the mode.
	 */
	private static boolean poolPendingA;
	private static boolean poolPendingB;
	private static boolean poolPendingC;
	/**
	 * Saved, loaded and reset with the mode state; nothing else in this class reads it.
	 */
	private static boolean penaltyFlag;
	private static int itemCount;
	private static Sprite formSprite;
	private static Sprite category1Icon;
	private static Sprite category2Icon;
	private static Sprite category3Icon;
	private static Sprite category4Icon;
	/**
	 * Set by advanceSequence when a pool restarts and cleared by buildScreen.
	 */
	private static boolean modeCompleted;
	private static int currentItem;
	/**
	 * 1-based position in the current batch; currentItem is the batch entry at index - 1.
	 */
	private static int index;
	/**
	 * Input flags that onKey sets and onTick reads; buildScreen clears them so a key from an
	 * earlier screen is not acted on.
	 */
	private static boolean playPressed;
	private static boolean menuPressed;
	private static boolean finishSetRequested;
	private static boolean finishModeRequested;
	private static boolean needsRebuild;
	private static boolean menuOpen;
	private static boolean cheatMode = false;
	/**
	 * Picks which of the A, B or C fields every switch below uses; set only through selectModeA,
	 * selectModeB and selectModeC.
	 */
	private static int mode;

	public static void requestRebuild() {
		needsRebuild = true;
	}

	public static boolean isMenuOpen() {
		return menuOpen;
	}

	public static void clearMenuOpen() {
		menuOpen = false;
	}

	public static void setCheatMode(boolean on) {
		cheatMode = on;
	}

	public static int getCompletionsForMode() {
		switch (mode) {
		case 0:
			return completionsA;
		case 1:
			return completionsB;
		case 2:
			return completionsC;
		default:
			return 0;
		}
	}

	public static boolean isModeCompleted() {
		return modeCompleted;
	}

	public static int getScoreForMode() {
		switch (mode) {
		case 0:
			return scoreA;
		case 1:
			return scoreB;
		case 2:
			return scoreC;
		default:
			return 0;
		}
	}

	public static int getItemCount() {
		return itemCount;
	}

	public static int getIndex() {
		return index;
	}

	/**
	 * The item being played, which the level's number signs show.
	 */
	public static int getLevelInfo() {
		return currentItem;
	}

	/**
	 * The award code (Stats.codes) of the mode whose pool advanceSequence has just used up: its
	 * difficulty and how often it has been finished, five times or more counting as five.
	 */
	public static int getAwardCode() {
		// For mode 1 finished three times: 7 + 3 * (3 - 1) + 1 = 14; ten completions count as
		// five, giving 7 + 12 + mode.
		return 7 + 3 * (Math.min(getCompletionsForMode(), 5) - 1) + mode;
	}

	public static void advance() {
		// After resetIndex the index is 1 at sequence[0]; with a four-item batch, three calls
		// reach index 4 and sequence[3], where isLastIndex turns true.
		index++;
		switch (mode) {
		case 0:
			currentItem = sequenceA[index - 1];
			break;
		case 1:
			currentItem = sequenceB[index - 1];
			break;
		case 2:
			currentItem = sequenceC[index - 1];
			break;
		}
	}

	public static boolean isLastIndex() {
		if (index == getSequenceLength()) {
			return true;
		}
		return false;
	}

	public static int getSequenceLength() {
		int len = 0;
		switch (mode) {
		case 0:
			len = sequenceA.length;
			break;
		case 1:
			len = sequenceB.length;
			break;
		case 2:
			len = sequenceC.length;
			break;
		}
		return len;
	}

	/**
	 * Items are 1-based into levelIds, so currentItem must be at least 1.
	 */
	public static int getLevelData() {
		return ItemTable.levelIds[currentItem - 1];
	}

	public static int getMode() {
		return mode;
	}

	public static void selectModeA() {
		mode = 0;
	}

	public static void selectModeB() {
		mode = 1;
	}

	public static void selectModeC() {
		mode = 2;
	}

	/**
	 * Loads one resource per call; step - base runs 0 to 7, and other values do nothing.
	 */
	public static void loadStep(int base, int step, TextFont main,
			TextFont accent, ChallengeScreen screen) {
		if (step == base) {
			formSprite = new Sprite(65817);
			return;
		}
		if (step == base + 1) {
			category1Icon = new Sprite(65891);
			return;
		}
		if (step == base + 2) {
			category2Icon = new Sprite(65890);
			return;
		}
		if (step == base + 3) {
			category3Icon = new Sprite(65889);
			return;
		}
		if (step == base + 4) {
			category4Icon = new Sprite(65888);
			return;
		}
		if (step == base + 5) {
			mainFont = main;
			accentFont = accent;
			return;
		}
		if (step == base + 6) {
			header = Resources.getString(107);
			return;
		}
		if (step == base + 7) {
			canvas = screen;
			screen.saveChallengeData();
			return;
		}
	}

	public static void release() {
		mainFont = null;
		accentFont = null;
		message = null;
		detail = null;
		header = null;
		if (form != null) {
			form.release();
			form = null;
		}
		if (category1Icon != null) {
			category1Icon.release();
			category1Icon = null;
		}
		if (category2Icon != null) {
			category2Icon.release();
			category2Icon = null;
		}
		if (category3Icon != null) {
			category3Icon.release();
			category3Icon = null;
		}
		if (category4Icon != null) {
			category4Icon.release();
			category4Icon = null;
		}
		canvas.clearWords();
	}

	/**
	 * Runs on every entry to this screen: it always resets the input flags and soft keys, but it
	 * rebuilds the dialog text and layout only after requestRebuild.
	 */
	public static void buildScreen() {
		playPressed = false;
		menuPressed = false;
		finishSetRequested = false;
		finishModeRequested = false;
		modeCompleted = false;
		ChallengeScreen.setMenuOpen(false);
		if (needsRebuild) {
			needsRebuild = false;
			String[] args = new String[1];
			switch (mode) {
			case 0:
				// One completion gets its own message; none or several get the mode's default
				// message, and several also add a detail line with the count.
				if (completionsA == 1) {
					message = Resources.getString(99);
				} else if (completionsA > 1) {
					message = Resources.getString(103);
					detail = Resources.getString(95);
					args[0] = "" + completionsA;
				} else {
					message = Resources.getString(103);
				}
				// The poolPending flag is true after resetState, so the first build in each mode
				// replaces the placeholder arrays with a fresh pool.
				if (poolPendingA) {
					poolPendingA = false;
					prepareSequence();
				}
				break;
			case 1:
				if (completionsB == 1) {
					message = Resources.getString(100);
				} else if (completionsB > 1) {
					message = Resources.getString(104);
					detail = Resources.getString(95);
					args[0] = "" + completionsB;
				} else {
					message = Resources.getString(104);
				}
				if (poolPendingB) {
					poolPendingB = false;
					prepareSequence();
				}
				break;
			case 2:
				if (completionsC == 1) {
					message = Resources.getString(101);
				} else if (completionsC > 1) {
					message = Resources.getString(105);
					detail = Resources.getString(95);
					args[0] = "" + completionsC;
				} else {
					message = Resources.getString(105);
				}
				if (poolPendingC) {
					poolPendingC = false;
					prepareSequence();
				}
				break;
			}
			if (message != null) {
				detail = Resources.formatString(detail, args);
			}
			int minValue = 0;
			int maxValue = 0;
			int score = 0;
			switch (mode) {
			case 0:
				minValue = ItemTable.modeARange[0];
				maxValue = ItemTable.modeARange[1];
				score = scoreA;
				break;
			case 1:
				minValue = ItemTable.modeBRange[0];
				maxValue = ItemTable.modeBRange[1];
				score = scoreB;
				break;
			case 2:
				minValue = ItemTable.modeCRange[0];
				maxValue = ItemTable.modeCRange[1];
				score = scoreC;
				break;
			}
			// The mode's whole range size; a range of 1 to 12 gives 12, and the header shows the
			// score against it, for example 3/12.
			itemCount = maxValue - minValue + 1;
			header = header + " " + score + "/" + itemCount;
			String[] params = new String[2];
			switch (mode) {
			case 0:
				// The first footer parameter is the size of the current batch.
				params[0] = "" + sequenceA.length;
				break;
			case 1:
				params[0] = "" + sequenceB.length;
				break;
			case 2:
				params[0] = "" + sequenceC.length;
				break;
			}
			StringBuffer sb = new StringBuffer("");
			int[] seq = null;
			int completions = 0;
			switch (mode) {
			case 0:
				seq = sequenceA;
				completions = completionsA;
				break;
			case 1:
				seq = sequenceB;
				completions = completionsB;
				break;
			case 2:
				seq = sequenceC;
				completions = completionsC;
				break;
			}
			// Five shots per item, reduced by one or two per item after earlier completions
			int shotLimit = seq.length * 5;
			// With four items: 20 shots, 16 after one completion, 12 after two or more.
			if (completions >= 2) {
				shotLimit -= seq.length << 1;
			} else if (completions >= 1) {
				shotLimit -= seq.length;
			}
			params[1] = sb.append(shotLimit).toString();
			footer = Resources.formatString(
					Resources.getString(106), params);
			int screenWidth = Resources.getWidth();
			int screenHeight = Resources.getHeight();
			form = null;
			form = new Dialog();
			form.init(1, 10, 1);
			form.wrapText = true;
			// Rows are title, blank, header, message, optional detail, footer and then the
			// animated sprite; bodyIndex tracks the next free row, so without detail the footer
			// moves up one row.
			form.addLine(0, 1, Resources.getString(85), null, 0);
			form.addLine(1, 1, null, null, 0);
			form.addLine(2, 1, "\\n" + header, null, 0);
			form.addLine(3, 1, message, null, 0);
			int bodyIndex = 4;
			if (detail != null) {
				form.addLine(4, 1, detail, null, 0);
				++bodyIndex;
			}
			form.addLine(bodyIndex, 1, "\\n" + footer, null, 0);
			form.addAnimatedItem(++bodyIndex, 1, null, formSprite, 0);
			form.setItemFonts(mainFont, accentFont, mainFont);
			form.setAlignment(2);
			form.paddingX = 0;
			form.paddingY = 0;
			// With a screen 320 high and a soft-key font 16 high: usable height 302, then (18 >>
			// 2) >> 1 gives a top padding of 2, and the form height is 302 minus one icon height.
			int usableHeight = screenHeight - 2
					- canvas.getSoftkeyFont().getHeight();
			int topPadding = (screenHeight - usableHeight >> 2) >> 1;
			int formHeight = usableHeight - category1Icon.getHeight();
			form.setBounds(0, topPadding, screenWidth, formHeight);
			// When the content fits, the form shrinks to its measured height and is centred above
			// the icon row; for a screen 320 high, content 200 high and icons 20 high, the top is
			// 50.
			if (!form.overflows()) {
				int reflowHeight = form.measureHeight(screenWidth, formHeight);
				topPadding = (screenHeight - reflowHeight - category1Icon
						.getHeight()) >> 1;
				form.setBounds(0, topPadding, screenWidth, reflowHeight);
			}
		}
		Resources.clearSoftKeys();
		Resources.setSoftKey(1, 0);
		Resources.setSoftKey(13, 0);
	}

	/**
	 * Returns 8 for play, 9 for menu, 10 for the cheat keys, and -1 otherwise; play wins if
	 * several flags are set.
	 */
	public static int onTick(int elapsed) {
		form.update(elapsed);
		if (playPressed) {
			// resetIndex starts the batch at its first item and asks the board to reset before
			// result 8 is returned.
			resetIndex();
			menuOpen = false;
			return 8;
		}
		if (menuPressed) {
			ChallengeScreen.setMenuOpen(true);
			menuOpen = true;
			return 9;
		}
		if (finishSetRequested) {
			// Scores the whole current batch as played.
			addFullSequenceScore();
			return 10;
		}
		if (finishModeRequested) {
			// Makes the batch the same array as the pool, so the next advanceSequence treats the
			// pool as used up and restarts it, counting a completion.
			switch (mode) {
			case 0:
				sequenceA = remainingA;
				break;
			case 1:
				sequenceB = remainingB;
				break;
			case 2:
				sequenceC = remainingC;
				break;
			}
			return 10;
		}
		return -1;
	}

	public static void resetIndex() {
		index = 1;
		switch (mode) {
		case 0:
			currentItem = sequenceA[0];
			break;
		case 1:
			currentItem = sequenceB[0];
			break;
		case 2:
			currentItem = sequenceC[0];
			break;
		}
		index = 1;
		canvas.getGameBoard().requestReset();
	}

	public static void addFullSequenceScore() {
		switch (mode) {
		case 0:
			scoreA += sequenceA.length;
			break;
		case 1:
			scoreB += sequenceB.length;
			break;
		case 2:
			scoreC += sequenceC.length;
			break;
		}
	}

	public static void render(Graphics g) {
		form.paint(g);
		int screenWidth = Resources.getWidth();
		int spriteWidth = category1Icon.getWidth();
		int startX = 0;
		// baseY lies half an icon height above the soft-key area at the bottom of the screen.
		int baseY = Resources.getHeight() - 2
				- canvas.getSoftkeyFont().getHeight() - (category1Icon.getHeight() >> 1);
		int[] seq = null;
		switch (mode) {
		case 0:
			seq = sequenceA;
			break;
		case 1:
			seq = sequenceB;
			break;
		case 2:
			seq = sequenceC;
			break;
		}
		// Centres the row of icons with a gap of 2 between them; for width 240, icon width 20 and
		// four items, startX is 120 - 1 - 10 - 20 - 2 = 87, and the icons go at 87, 109, 131 and
		// 153.
		if (seq.length == 4) {
			startX = (screenWidth >> 1) - 1 - (spriteWidth >> 1) - spriteWidth
					- 2;
		} else if (seq.length == 3) {
			startX = (screenWidth >> 1) - (spriteWidth >> 1) - 2
					- (spriteWidth >> 1);
		} else if (seq.length == 2) {
			startX = (screenWidth >> 1) - 1 - (spriteWidth >> 1);
		} else if (seq.length == 1) {
			startX = screenWidth >> 1;
		}
		for (int i = 0; i < seq.length; ++i) {
			int item = seq[i];
			// The four category ranges map each item to an icon; an item in none of them draws
			// nothing but still takes its slot.
			int category = 0;
			if (item >= ItemTable.category1Range[0]
					&& item <= ItemTable.category1Range[1]) {
				category = 1;
			} else if (item >= ItemTable.category2Range[0]
					&& item <= ItemTable.category2Range[1]) {
				category = 2;
			} else if (item >= ItemTable.category3Range[0]
					&& item <= ItemTable.category3Range[1]) {
				category = 3;
			} else if (item >= ItemTable.category4Range[0]
					&& item <= ItemTable.category4Range[1]) {
				category = 4;
			}
			if (category == 1) {
				category1Icon.draw(g, startX, baseY);
			} else if (category == 2) {
				category2Icon.draw(g, startX, baseY);
			} else if (category == 3) {
				category3Icon.draw(g, startX, baseY);
			} else if (category == 4) {
				category4Icon.draw(g, startX, baseY);
			}
			startX += spriteWidth + 2;
		}
	}

	/**
	 * Play is checked first and returns early, so it overrides menu.
	 */
	public static void onKey(int keyCode, int typeCode) {
		// The dialog sees every key first, so it can scroll before the play and menu checks run.
		form.handleKey(keyCode, typeCode);
		int gameCode = Resources.translateKey(keyCode);
		// Type 3 carries the ids 1 and 13 that buildScreen registers as soft keys; type 0 is a
		// keypad key, and key 5 also starts play.
		if ((typeCode == 3 && keyCode == 1)
				|| (typeCode == 0 && gameCode == Canvas.KEY_NUM5)) {
			playPressed = true;
			return;
		}
		if (typeCode == 3 && keyCode == 13) {
			menuPressed = true;
		} else if (typeCode == 0 && cheatMode) {
			// Cheat keys: '1' and '2'.
			if (keyCode == Canvas.KEY_NUM1) {
				finishSetRequested = true;
			}
			if (keyCode == Canvas.KEY_NUM2) {
				finishModeRequested = true;
			}
		}
	}

	/**
	 * Moves the mode to its next batch in one of three ways. If the batch is the pool itself, the
	 * pool restarts and a completion is counted. If four or fewer items remain, the batch becomes
	 * the pool itself. Otherwise a random batch is drawn from the pool. A pool of 10 goes as 4
	 * drawn, 4 drawn, then the last 2 shared.
	 */
	public static final void advanceSequence() {
		int[] playSeq = null;
		int[] pendSeq = null;
		switch (mode) {
		case 0:
			playSeq = sequenceA;
			pendSeq = remainingA;
			break;
		case 1:
			playSeq = sequenceB;
			pendSeq = remainingB;
			break;
		case 2:
			playSeq = sequenceC;
			pendSeq = remainingC;
			break;
		}
		// Reference equality means the previous batch was the whole pool; the pool is then
		// rebuilt, and that counts as one more completion.
		if (playSeq == pendSeq) {
			// prepareSequence calls this method again, but its new pool is a fresh array, so that
			// second call draws rather than looping.
			prepareSequence();
			switch (mode) {
			case 0:
				++completionsA;
				break;
			case 1:
				++completionsB;
				break;
			case 2:
				++completionsC;
				break;
			}
			modeCompleted = true;
			return;
		}
		// Sharing the array here is what lets the next call detect a used-up pool through
		// reference equality.
		if (pendSeq.length <= 4) {
			switch (mode) {
			case 0:
				sequenceA = remainingA;
				break;
			case 1:
				sequenceB = remainingB;
				break;
			case 2:
				sequenceC = remainingC;
				break;
			}
			return;
		}
		int endIdx = pendSeq.length - 1;
		int drawCount = 4;
		// With exactly five left, three are drawn so that two stay for the final shared batch; a
		// pool of 9 goes 4, 3, then 2.
		if (pendSeq.length == 5) {
			endIdx = 3;
			drawCount = 3;
		}
		// Randomly pick distinct items from the pending pool
		int[] drawn = new int[drawCount];
		for (int i = 0; i < drawn.length; ++i) {
			int value = 0;
			boolean isUnique = false;
			while (!isUnique) {
				value = pendSeq[ChallengeScreen.randomInt(endIdx)];
				isUnique = true;
				for (int j = 0; j < drawn.length; ++j) {
					if (drawn[j] == value) {
						isUnique = false;
					}
				}
			}
			drawn[i] = value;
		}
		// Keep the items that were not drawn as the new pending pool
		int[] remaining = null;
		// The pool holds distinct consecutive values, so exactly drawCount entries match and
		// writeIdx ends at remainCount.
		int remainCount = pendSeq.length - drawn.length;
		int writeIdx = 0;
		remaining = new int[remainCount];
		for (int i = 0; i < pendSeq.length; ++i) {
			boolean matched = false;
			int pendVal = pendSeq[i];
			for (int j = 0; j < drawn.length; ++j) {
				if (drawn[j] == pendVal) {
					matched = true;
				}
			}
			if (!matched) {
				remaining[writeIdx] = pendVal;
				++writeIdx;
			}
		}
		switch (mode) {
		case 0:
			sequenceA = drawn;
			remainingA = remaining;
			break;
		case 1:
			sequenceB = drawn;
			remainingB = remaining;
			break;
		case 2:
			sequenceC = drawn;
			remainingC = remaining;
			break;
		}
	}

	/**
	 * Restarts the mode: zeroes its score, fills the pool with every item in its range (a range of
	 * 5 to 12 gives the eight items 5 through 12), draws the first batch and saves the challenge
	 * data.
	 */
	private static void prepareSequence() {
		int rangeMin = 0;
		int rangeMax = 0;
		switch (mode) {
		case 0:
			rangeMin = ItemTable.modeARange[0];
			rangeMax = ItemTable.modeARange[1];
			scoreA = 0;
			break;
		case 1:
			rangeMin = ItemTable.modeBRange[0];
			rangeMax = ItemTable.modeBRange[1];
			scoreB = 0;
			break;
		case 2:
			rangeMin = ItemTable.modeCRange[0];
			rangeMax = ItemTable.modeCRange[1];
			scoreC = 0;
			break;
		}
		int total = rangeMax - rangeMin + 1;
		int[] full = new int[total];
		for (int i = 0; i < total; ++i) {
			full[i] = rangeMin + i;
		}
		switch (mode) {
		case 0:
			remainingA = full;
			break;
		case 1:
			remainingB = full;
			break;
		case 2:
			remainingC = full;
			break;
		}
		itemCount = total;
		advanceSequence();
		canvas.saveChallengeData();
	}

	/**
	 * Writes each array as its length followed by its entries, in the same order that loadState
	 * reads; a batch shared with its pool is written twice as two copies.
	 */
	public static SaveStream saveState(SaveStream ss) {
		ss.writeInt(completionsA);
		ss.writeInt(completionsB);
		ss.writeInt(completionsC);
		ss.writeInt(scoreA);
		ss.writeInt(scoreB);
		ss.writeInt(scoreC);
		ss.writeBoolean(poolPendingA);
		ss.writeBoolean(poolPendingB);
		ss.writeBoolean(poolPendingC);
		ss.writeBoolean(penaltyFlag);
		ss.writeInt(sequenceA.length);
		for (int i = 0; i < sequenceA.length; ++i) {
			ss.writeInt(sequenceA[i]);
		}
		ss.writeInt(sequenceB.length);
		for (int i = 0; i < sequenceB.length; ++i) {
			ss.writeInt(sequenceB[i]);
		}
		ss.writeInt(sequenceC.length);
		for (int i = 0; i < sequenceC.length; ++i) {
			ss.writeInt(sequenceC[i]);
		}
		ss.writeInt(remainingA.length);
		for (int i = 0; i < remainingA.length; ++i) {
			ss.writeInt(remainingA[i]);
		}
		ss.writeInt(remainingB.length);
		for (int i = 0; i < remainingB.length; ++i) {
			ss.writeInt(remainingB[i]);
		}
		ss.writeInt(remainingC.length);
		for (int i = 0; i < remainingC.length; ++i) {
			ss.writeInt(remainingC[i]);
		}
		return ss;
	}

	/**
	 * Creates separate arrays; a sequence that shared its array with the pending pool when saved
	 * shares it again, as advanceSequence needs to restart a used-up pool.
	 */
	public static SaveStream loadState(SaveStream ss) throws EOFException {
		completionsA = ss.readInt();
		completionsB = ss.readInt();
		completionsC = ss.readInt();
		scoreA = ss.readInt();
		scoreB = ss.readInt();
		scoreC = ss.readInt();
		poolPendingA = ss.readBoolean();
		poolPendingB = ss.readBoolean();
		poolPendingC = ss.readBoolean();
		penaltyFlag = ss.readBoolean();
		int count = 0;
		// Each array is read back as a length followed by that many ints, matching saveState's
		// layout.
		sequenceA = new int[count = ss.readInt()];
		for (int i = 0; i < count; ++i) {
			sequenceA[i] = ss.readInt();
		}
		sequenceB = new int[count = ss.readInt()];
		for (int i = 0; i < count; ++i) {
			sequenceB[i] = ss.readInt();
		}
		sequenceC = new int[count = ss.readInt()];
		for (int i = 0; i < count; ++i) {
			sequenceC[i] = ss.readInt();
		}
		remainingA = new int[count = ss.readInt()];
		for (int i = 0; i < count; ++i) {
			remainingA[i] = ss.readInt();
		}
		remainingB = new int[count = ss.readInt()];
		for (int i = 0; i < count; ++i) {
			remainingB[i] = ss.readInt();
		}
		remainingC = new int[count = ss.readInt()];
		for (int i = 0; i < count; ++i) {
			remainingC[i] = ss.readInt();
		}
		// A drawn batch and the pool left after it share no item, so a sequence that starts with
		// its pool's first item was that pool (or both are resetState's placeholders).
		if (sequenceA[0] == remainingA[0]) {
			sequenceA = remainingA;
		}
		if (sequenceB[0] == remainingB[0]) {
			sequenceB = remainingB;
		}
		if (sequenceC[0] == remainingC[0]) {
			sequenceC = remainingC;
		}
		return ss;
	}

	/**
	 * One-element zero placeholders; the poolPending flags make the first buildScreen in each mode
	 * replace them.
	 */
	public static SaveStream resetState(SaveStream ss) {
		completionsA = 0;
		completionsB = 0;
		completionsC = 0;
		scoreA = 0;
		scoreB = 0;
		scoreC = 0;
		poolPendingA = true;
		poolPendingB = true;
		poolPendingC = true;
		penaltyFlag = false;
		sequenceA = new int[1];
		for (int i = 0; i < 1; ++i) {
			sequenceA[i] = 0;
		}
		sequenceB = new int[1];
		for (int i = 0; i < 1; ++i) {
			sequenceB[i] = 0;
		}
		sequenceC = new int[1];
		for (int i = 0; i < 1; ++i) {
			sequenceC[i] = 0;
		}
		remainingA = new int[1];
		for (int i = 0; i < 1; ++i) {
			remainingA[i] = 0;
		}
		remainingB = new int[1];
		for (int i = 0; i < 1; ++i) {
			remainingB[i] = 0;
		}
		remainingC = new int[1];
		for (int i = 0; i < 1; ++i) {
			remainingC[i] = 0;
		}
		// Also writes the reset values to the stream through saveState.
		return saveState(ss);
	}
}
