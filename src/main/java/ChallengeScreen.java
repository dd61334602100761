/*
 * Drives the game's numbered screens. The caller runs enterScreen, then a per-frame update that
 * returns -1 to stay or a result code, then paintScreen or paintWithMenu, keyEvent, handleCommand
 * and leaveScreen, and it loads resources in counted steps. The static challengeActive flag sends
 * level data, loading and saves to QuestGame or to ShopScreen. GameEngine runs the board on screen
 * 33, and NetGate holds the link pages. Progress goes to the record "dcchallengedata" as chained
 * sections that the constructor reads back in write order, while volume and linksVisited go to
 * "dcchallengesettings". getGroupLoadSteps for group 5 must come before its loadGroupStep calls,
 * since it sets modeLoadBase.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChallengeScreen
{
    /**
     * Board engine created in the constructor. Screen 33 hands it frames, paints and keys, and
     * load group 2 and screen 33 load or release its level data in steps.
     */
    private GameEngine gameBoard;
    /**
     * Created only in load group 4 step 0 and released with that group, so screen 23 must not be
     * updated or painted before group 4 has loaded.
     */
    private Sprite splashSprite;
    /**
     * Its frame count is the floor for most load step counts here, and paintLoading maps the
     * percentage onto its frames.
     */
    private Sprite loadingSprite;
    /**
     * Set to sequence 0 in the constructor. drawFrame picks frames 0 to 7 of it, one for each edge
     * and corner.
     */
    private Sprite frameSprite;
    private Sprite[] buttonSprites;
    private Sprite[] iconSprites;
    /**
     * Text lines wrapped from string 60 in load group 4 step 1 and drawn centred on screen 24. Set
     * to null when group 4 is released.
     */
    private String[] pageLines;
    /**
     * Milliseconds left on screen 24. update subtracts each frame's elapsed time and ends the
     * screen once the value drops below zero.
     */
    private int timeLeft = 5000;
    /**
     * Set by a confirm key on screens 23 and 24 and read by update, which then ends either screen
     * early.
     */
    private boolean confirmPressed;
    private Dialog currentMenu;
    /**
     * Screen number stored at the end of enterScreen. recordScreen copies it into recordedScreen.
     */
    private int currentScreen;
    /**
     * Static, and persisted in the data record right after the Stats section. Command 72 is
     * enabled only while it is false.
     */
    private static boolean soundDisabled;
    /**
     * Set when a resume lands on the board screen with no dialog open, and also by requestPause.
     * Cleared by commands 17, 20, 31 and 43 and by quest result 8 or shop result 32. While it is
     * set, load group 2 neither counts nor loads board steps.
     */
    private boolean pauseRequested;
    /**
     * Set by commands 8 and 32 and cleared on entering screen 33. getGroupLoadSteps counts board
     * steps in group 2 only while it is set, and getScreenLoadSteps counts screen 33 steps only
     * while it is clear, so the board steps are counted in one of the two places.
     */
    private boolean playRequested;
    private boolean resumed;
    /**
     * Id of the music track last started, or -1 when none is known to be playing. Tracks are
     * started only when their id differs from this one, so writing -1 makes the next request play.
     */
    private int playingMusicId;
    /**
     * True after outcome 1 on a link screen. While it is set, updateMusic and enterScreen leave
     * the music alone for moves into or out of screen 26.
     */
    private boolean linkOpened;
    /**
     * Persisted in the settings record after the volume byte. Command 1 sets it, and once it is
     * true isItemVisible shows main menu item 6 instead of item 1.
     */
    private boolean linksVisited;
    /**
     * Static mode switch: true sends level data, saves, loading and restarts through QuestGame,
     * false through ShopScreen. Command 2 sets it, and commands 3 and 24 clear it.
     */
    private static boolean challengeActive;
    /**
     * Raised by saveGameData when the challenge side is reset, and persisted second to last in the
     * data record. Together with challengeActive it adds MenuController's 15 load steps to group
     * 5.
     */
    private static boolean challengeModeFresh;
    /**
     * Same role as challengeModeFresh for the normal side. It is the last boolean in the data
     * record.
     */
    private static boolean normalModeFresh;
    /**
     * Persisted after the QuestGame section. Set the first time the board reports its hint shown
     * with an end result, and cleared when both modes are reset.
     */
    private boolean hintShown;
    /**
     * Static, and cleared together with pauseRequested whenever play resumes from the quest or
     * shop screens. While it is set, load group 2 neither counts nor loads board steps.
     */
    private static boolean menuOpen;
    /**
     * Screen this one was entered from, stored by enterScreen. Commands 54, 55, 60 and 61 and the
     * music choice test it.
     */
    private int previousScreen;
    /**
     * Screen copied by recordScreen, which also runs when a resume pauses the board. Command 55
     * reapplies the vehicle skin only when this is 33.
     */
    private int recordedScreen;
    /**
     * Set when the shop screen returns result 10. Screen 38 then counts 133 load steps if the shop
     * is not loaded and runs them with base 0. Entering screen 38 clears it.
     */
    private boolean shopReloadRequested;
    private static final int[] CHEAT_SEQUENCE;
    /**
     * Toggled each time the key sequence matches. While it is true, saveChallengeData writes
     * nothing.
     */
    private boolean cheatActivated;
    /**
     * Allocated on the first checked key, with one slot per sequence entry, and written in ring
     * order by inputIndex.
     */
    private int[] inputHistory;
    /**
     * Counts every screen 0 press that is checked. The newest key goes into slot inputIndex modulo
     * the sequence length.
     */
    private int inputIndex;
    /**
     * Popup shown over menu screen 0 when cheat mode turns on. paintWithMenu draws it, and update
     * releases it once popupTimer runs out.
     */
    private Dialog popupMenu;
    /**
     * Milliseconds the popup stays up. Set to 2000 and counted down in update.
     */
    private int popupTimer;
    /**
     * True when resource property 5 exists. Main menu items 1 and 6 can appear only then.
     */
    private boolean linksConfigured;
    /**
     * True while the trial controller reports code 4. Item 0 of screen 2 then takes text 20.
     */
    private boolean trialMode;
    private TrialController trialController;
    /**
     * While true, update stops forcing DCChallenge.repaintNeeded outside the link screens.
     * Entering screen 33 sets it, and entering screens 0, 3 and 13 clears it.
     */
    private boolean suppressRepaint;
    /**
     * Result of the trial controller's command 2 at construction. It enables command 48 and the
     * building of forms in load group 3.
     */
    private boolean hasBuyUrl;
    /**
     * One-shot flag set by requestExit. The next update clears it, disables softkeys and returns
     * 0.
     */
    private boolean exitRequested;
    /**
     * Small plain monospace font used as the item font on screens 5 and 6. It stays null if
     * creating it throws.
     */
    private TextFont smallFont;
    private TextFont mainFont;
    private TextFont accentFont;
    private TextFont titleFont;
    /**
     * Bold small font made in load group 0 step 0, or the softkey font if that throws, and dropped
     * on release. addMenuItem gives it to the blinking main menu item.
     */
    private TextFont highlightFont;
    private TextFont softkeyFont;
    /**
     * Tile repeated across the whole screen by drawBackgroundTiles.
     */
    private Sprite tileSprite;
    /**
     * Whether highlightFont has been made. While it is false, load group 0 counts one extra step.
     */
    private boolean highlightInitialized;
    /**
     * Main menu index to select once on entering screen 0, where -1 means none.
     */
    private int pendingMenuItem;
    /**
     * Deferred music refresh, run near the start of update for the screen passed in.
     */
    private boolean musicUpdateRequested;
    /**
     * Set when command 69 claims a shop reward, and consumed by the first check of condition 71.
     */
    private boolean rewardGranted;
    /**
     * Static. It is true from class setup until endPanelSetup, and while it is true load group 0
     * adds 11 steps and runs MenuController.setup.
     */
    private static boolean panelSetupPending;
    /**
     * Number of group 5 load steps that come before the quest or shop steps. getGroupLoadSteps
     * computes it, and it is passed to QuestGame.loadStep and ShopScreen.loadStep.
     */
    private static int modeLoadBase;
    /**
     * Sticky reset markers kept by saveGameData. When both are set, hintShown is cleared on save.
     */
    private boolean challengeReset;
    private boolean normalReset;
    /**
     * Set by shop result 32 and cleared by commands 20 and 31. isItemVisible shows item 4 of
     * screen 13 only while it is true.
     */
    private boolean restartAllowed;
    /**
     * Progress frame last shown by paintLoading, reset to 0 on each screen entry.
     */
    private int loadingFrame;
    /**
     * Four digits filled by setTimerDigits and read back by index.
     */
    private static int[] timerDigits;
    /**
     * Six digits of the last value passed to setScoreDigits, most significant first.
     */
    private static int[] scoreDigits;
    /**
     * Shared generator behind randomInt.
     */
    private static final Random random;
    /**
     * Holds either a single unwrapped text in slot 0 after setWord, or wrapped lines after
     * layoutWords. It is null after clearWords.
     */
    private String wordList[];
    /**
     * Pixel width of each wrapped line plus one font spacing, kept parallel to wordList by
     * layoutWords.
     */
    private int[] wordWidths;
    /**
     * Screen width shifted left 12 bits, the same fixed-point scale paintLoading uses.
     */
    private int seed;
    
    public final GameEngine getGameBoard() {
        return this.gameBoard;
    }
    
    public final Sprite getFrameSprite() {
        return this.frameSprite;
    }
    
    /**
     * Draws a frame with width by height steps: edges first, then the corners over the edge ends,
     * so corners stay on top.
     */
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Top edge: frame 1 at every step from x to x + width - 1 on row y, and the bottom, left
        // and right loops that follow use frames 5, 7 and 3 the same way. Example: width 3 and
        // height 2 put top tiles at x, x+1 and x+2, and the right column at x+3 on rows y and y+1.
        this.frameSprite.setFrame(1);
        for (int i = 0; i < width; ++i) {
            this.frameSprite.draw(graphics, x + i, y);
        }
        this.frameSprite.setFrame(5);
        for (int j = 0; j < width; ++j) {
            this.frameSprite.draw(graphics, x + j, y + height);
        }
        this.frameSprite.setFrame(7);
        for (int k = 0; k < height; ++k) {
            this.frameSprite.draw(graphics, x, y + k);
        }
        this.frameSprite.setFrame(3);
        for (int l = 0; l < height; ++l) {
            this.frameSprite.draw(graphics, x + width, y + l);
        }
        // Corner frames 0, 2, 6 and 4 go top-left, top-right, bottom-left and bottom-right. Three
        // of them cover edge tiles already drawn, and the bottom-right one fills the only spot no
        // edge loop reaches.
        this.frameSprite.setFrame(0);
        this.frameSprite.draw(graphics, x, y);
        this.frameSprite.setFrame(2);
        this.frameSprite.draw(graphics, x + width, y);
        this.frameSprite.setFrame(6);
        this.frameSprite.draw(graphics, x, y + height);
        this.frameSprite.setFrame(4);
        this.frameSprite.draw(graphics, x + width, y + height);
    }
    
    /**
     * Only updates the static flag. The value reaches storage at the next saveChallengeData or
     * saveGameData.
     */
    public static void setSoundDisabled(final boolean soundDisabled) {
        ChallengeScreen.soundDisabled = soundDisabled;
    }
    
    public final void requestPause(final boolean pauseRequested) {
        this.pauseRequested = true;
    }
    
    public static boolean isChallengeActive() {
        return ChallengeScreen.challengeActive;
    }
    
    public static boolean isNormalModeFresh() {
        return ChallengeScreen.normalModeFresh;
    }
    
    /**
     * With save true this writes the whole data record, which saveChallengeData skips under trial
     * code 4 or cheat mode. saveGameData passes false because it writes hintShown itself.
     */
    private void setHintShown(final boolean hintShown, final boolean save) {
        this.hintShown = hintShown;
        if (save) {
            this.saveChallengeData();
        }
    }
    
    public static void setMenuOpen(final boolean menuOpen) {
        ChallengeScreen.menuOpen = menuOpen;
    }
    
    /**
     * Remembers the screen shown now, so that command 55 can later tell whether the board was the
     * recorded screen before screen 13.
     */
    public final void recordScreen() {
        this.recordedScreen = this.currentScreen;
    }
    
    public final TextFont getSoftkeyFont() {
        return this.softkeyFont;
    }
    
    /**
     * Builds the board and fonts and reads the trial state. It then restores the data record, or
     * writes a fresh one with both modes reset, and then the settings record. The board receives
     * the restored hintShown last.
     */
    public ChallengeScreen(final DCChallenge midlet, final TextFont mainFont, final TextFont accentFont, final TextFont titleFont, final TextFont softkeyFont) {
        this.trialMode = false;
        this.playingMusicId = -1;
        this.pendingMenuItem = -1;
        this.loadingFrame = 0;
        this.wordList = new String[10];
        this.wordWidths = new int[10];
        this.seed = Resources.getWidth() << 12;
        this.gameBoard = new GameEngine();
        // The engine gets the screen size before its fonts and before any level load.
        GameEngine.setScreenSize(Resources.getWidth(), Resources.getHeight());
        this.softkeyFont = softkeyFont;
        this.mainFont = mainFont;
        this.accentFont = accentFont;
        this.titleFont = titleFont;
        this.gameBoard.setFonts(this.mainFont, this.accentFont, this.titleFont);
        this.tileSprite = SpriteBank.getInstance().getSprite(65816);
        this.linksConfigured = (Resources.getProperty(5) != null);
        this.trialController = Resources.getTrialController();
        // Code 4 is the same code that makes saveChallengeData return without writing.
        this.trialMode = (this.trialController.getExitCode() == 4);
        this.hasBuyUrl = this.trialController.handleCommand(2);
        try {
            // If the font cannot be built, the IOException is dropped and smallFont stays null,
            // and updateMenu then passes that null on as an item font.
            this.smallFont = new TextFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        }
        catch (IOException ignored) {}
        this.buttonSprites = new Sprite[2];
        this.iconSprites = new Sprite[2];
        this.buttonSprites[0] = SpriteBank.getInstance().getSprite(65648);
        this.buttonSprites[1] = SpriteBank.getInstance().getSprite(65650);
        this.iconSprites[0] = SpriteBank.getInstance().getSprite(65651);
        this.iconSprites[1] = SpriteBank.getInstance().getSprite(65653);
        // Leaves wordList and wordWidths null, replacing the arrays allocated above. setWord
        // allocates wordList again on first use.
        this.clearWords();
        (this.frameSprite = new Sprite(65923)).setSequence(0);
        (this.loadingSprite = new Sprite(65921)).setSequence(0);
        final SaveStream data;
        // Each reader returns the stream for the next section: the Stats section, the sound flag,
        // Cursor, ShopScreen, the QuestGame state, then hintShown and the two fresh flags. This is
        // the order both save methods write in.
        if ((data = Resources.loadRecord("dcchallengedata")) != null) {
            // An EOFException stops reading at that point, and any field not yet read keeps its
            // current value.
            try {
                final SaveStream header;
                ChallengeScreen.soundDisabled = (header = Stats.read(data)).readBoolean();
                final SaveStream progress;
                QuestGame.loadState(progress = ShopScreen.read(Cursor.read(header)));
                this.hintShown = progress.readBoolean();
                ChallengeScreen.challengeModeFresh = progress.readBoolean();
                ChallengeScreen.normalModeFresh = progress.readBoolean();
            }
            catch (EOFException ignored) {}
        }
        else {
            // No record yet: writes a first one with both modes reset, which also sets
            // challengeModeFresh and normalModeFresh.
            this.saveGameData(true, true);
        }
        final SaveStream settings;
        // A missing settings record leaves volume and linksVisited as they are, and no settings
        // record is written here.
        if ((settings = Resources.loadRecord("dcchallengesettings")) != null) {
            try {
                final int volume;
                // Volume is stored as one byte, written by saveSettings, and is followed by the
                // linksVisited flag.
                Resources.storeVolume(volume = settings.readByte());
                Resources.setVolume(volume);
                this.linksVisited = settings.readBoolean();
            }
            catch (EOFException ignored) {}
        }
        // The board learns hintShown only after the record has been read, so a restored true
        // reaches it.
        this.gameBoard.setHintShown(this.hintShown);
        this.playingMusicId = -1;
    }
    
    /**
     * update handles the resume on its next call, and paintScreen skips the board while this flag
     * is set. The music id is forgotten so that the next music request plays again.
     */
    public final void markResumed() {
        this.resumed = true;
        this.playingMusicId = -1;
    }
    
    /**
     * Returns -1 to stay on the screen, and any other value is a result for the caller. Screens
     * without a case fall through to the popup countdown and also return -1.
     */
    public final int update(final int screen, final int elapsedMs) {
        if (!this.suppressRepaint) {
            DCChallenge.repaintNeeded = true;
        }
        if (this.exitRequested) {
            this.exitRequested = false;
            SoftkeyState.enabled = false;
            return 0;
        }
        // A resume on the board screen either pauses, when the board shows no dialog, returning
        // 11, or restarts board music; on any other screen it defers a music update to the next
        // call.
        if (this.resumed) {
            this.resumed = false;
            if (screen == 33) {
                if (!this.gameBoard.isInDialog()) {
                    this.pauseRequested = true;
                    this.recordScreen();
                    this.gameBoard.pauseRendering();
                    this.gameBoard.setPaused(true);
                    return 11;
                }
                this.playBoardMusic();
            }
            else {
                this.musicUpdateRequested = true;
            }
        }
        // Runs after the resume block, so a request raised there is applied within this same call
        // for the given screen.
        if (this.musicUpdateRequested) {
            this.updateMusic(screen);
            this.musicUpdateRequested = false;
        }
        switch (screen) {
            case 23: {
                // Screen 23 ends on confirm or when the splash sprite has finished, and only then
                // is confirmPressed cleared. Until that happens the sprite advances by the frame
                // time.
                if (this.confirmPressed || this.splashSprite.isFinished()) {
                    this.confirmPressed = false;
                    return -2;
                }
                this.splashSprite.update(elapsedMs);
                break;
            }
            case 24: {
                if (this.confirmPressed) {
                    return -2;
                }
                // Example: with 16 ms frames, 5000 ms falls to 8 after 312 frames and below zero
                // on the 313th, which returns -2.
                if ((this.timeLeft -= elapsedMs) < 0) {
                    return -2;
                }
                break;
            }
            case 25:
            case 27:
            case 28:
            case 34:
            case 36:
            case 39: {
                final int pageState;
                // A non-zero state from the trial controller ends these screens. trialMode follows
                // whether that state is 4, and screen 39 returns -3 while the others return -2.
                if ((pageState = this.trialController.update(elapsedMs)) != 0) {
                    this.trialMode = (pageState == 4);
                    if (screen == 39) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 26:
            case 29:
            case 35: {
                // The link screens always request a repaint, even while suppressRepaint is set,
                // because the arrows move with NetGate.elapsed.
                DCChallenge.repaintNeeded = true;
                int outcome = 0;
                NetGate.elapsed += elapsedMs;
                int result;
                // With no links the result is 2 at once, and the screen is left with -3.
                if (NetGate.links.length == 0) {
                    result = 2;
                }
                else {
                    Dialog menu = null;
                    // NetGate.selected picks the dialog: an index of 0 or more is a page, -1 is
                    // the failure page and -2 is the no-link page.
                    if (NetGate.selected >= 0) {
                        menu = NetGate.pages[NetGate.selected];
                    }
                    else if (NetGate.selected == -1) {
                        menu = NetGate.failurePage;
                    }
                    else if (NetGate.selected == -2) {
                        menu = NetGate.noLinkPage;
                    }
                    // Events are read only from the dialog already current. When selected points
                    // elsewhere, for example after keyEvent turns the page, the else branch swaps
                    // the new dialog in and resets it, and its events are read from the next call
                    // on.
                    if (NetGate.current != null && NetGate.current == menu) {
                        final int[] event;
                        if ((event = NetGate.current.update(elapsedMs)) != null) {
                            // On the failure or no-link page, any event ends the page. The no-link
                            // page returns to the page remembered in lastIndex, and the failure
                            // page leaves with outcome 2.
                            if (NetGate.currentIndex < 0) {
                                if (NetGate.currentIndex == -2) {
                                    NetGate.selected = NetGate.lastIndex;
                                }
                                else {
                                    outcome = 2;
                                }
                            }
                            else if (event[1] == NetGate.confirmAction) {
                                if ((NetGate.url = NetGate.links[NetGate.currentIndex]).equals("nolink")) {
                                    NetGate.lastIndex = NetGate.currentIndex;
                                    NetGate.selected = -2;
                                }
                                else if (DCChallenge.openLink(NetGate.url)) {
                                    outcome = 1;
                                }
                                else {
                                    NetGate.selected = -1;
                                }
                            }
                            else {
                                // Any event on a page other than the confirm action gives outcome
                                // 2.
                                outcome = 2;
                            }
                        }
                    }
                    else {
                        NetGate.currentIndex = NetGate.selected;
                        NetGate.current = menu;
                        menu.reset();
                    }
                    // Leaving resets both indices to 0, clears the resource cache and drops every
                    // NetGate dialog and arrow, so the pages must be built again before the next
                    // visit.
                    if (outcome != 0) {
                        NetGate.currentIndex = 0;
                        NetGate.selected = 0;
                        Resources.clearCache();
                        NetGate.current = null;
                        NetGate.pages = null;
                        NetGate.failurePage = null;
                        NetGate.noLinkPage = null;
                        NetGate.leftArrow = null;
                        NetGate.rightArrow = null;
                    }
                    result = outcome;
                }
                if (result != 0) {
                    // Outcome 1 means the link opened; linkOpened then keeps the music from
                    // changing on the way back.
                    this.linkOpened = (result == 1);
                    return -3;
                }
                break;
            }
            case 32: {
                return ConfirmScreen.update(elapsedMs);
            }
            case 33: {
                final int result;
                // Any end result from the board first records and saves hintShown, but only once,
                // when the board reports its hint shown and hintShown is not yet set.
                if (((result = this.gameBoard.advanceFrame(elapsedMs)) == 12 || result == 13 || result == 14) && !this.hintShown && this.gameBoard.getHintShown()) {
                    this.setHintShown(true, true);
                }
                // Result 12 moves on. In challenge mode, the last index of a sequence advances the
                // sequence, records an award if the mode is completed, saves and returns 15, while
                // an earlier index just advances and returns 13. In normal mode, the last level
                // saves and returns 15, and any other level moves to the next one and returns 13.
                if (result == 12) {
                    int next = 13;
                    if (ChallengeScreen.challengeActive) {
                        if (QuestGame.isLastIndex()) {
                            QuestGame.advanceSequence();
                            // A new award is fed into Stats before the save so the
                            // written header includes it.
                            if (QuestGame.isModeCompleted()) {
                                Stats.addAward(QuestGame.getAwardCode());
                            }
                            this.saveChallengeData();
                            next = 15;
                        }
                        else {
                            QuestGame.advance();
                        }
                    }
                    else if (ShopScreen.isLastLevel()) {
                        this.saveChallengeData();
                        next = 15;
                    }
                    else {
                        ShopScreen.nextLevel();
                    }
                    return next;
                }
                // Result 13 restarts the same quest index or shop level and returns 14.
                if (result == 13) {
                    if (ChallengeScreen.challengeActive) {
                        QuestGame.resetIndex();
                    }
                    else {
                        ShopScreen.restartLevel();
                    }
                    return 14;
                }
                // Result 14 maps to 16 and result 21 to 11. Every other board result keeps the
                // screen with -1.
                if (result == 14) {
                    return 16;
                }
                if (result == 21) {
                    return 11;
                }
                return -1;
            }
            case 37: {
                final int result;
                // Quest result 8 resumes play, and result 10 advances the sequence with a possible
                // award. In both cases the quest result itself is returned.
                if ((result = QuestGame.onTick(elapsedMs)) == 8) {
                    this.pauseRequested = false;
                    ChallengeScreen.menuOpen = false;
                    this.gameBoard.setPaused(false);
                }
                else if (result == 10) {
                    QuestGame.advanceSequence();
                    if (QuestGame.isModeCompleted()) {
                        Stats.addAward(QuestGame.getAwardCode());
                    }
                }
                return result;
            }
            case 38: {
                final int result;
                // Shop result 32 resumes play and allows the restart item on screen 13, and result
                // 10 asks screen 38 to reload the shop. The shop result is returned unchanged.
                if ((result = ShopScreen.update(elapsedMs)) == 32) {
                    this.pauseRequested = false;
                    ChallengeScreen.menuOpen = false;
                    this.gameBoard.setPaused(false);
                    this.restartAllowed = true;
                }
                else if (result == 10) {
                    this.shopReloadRequested = true;
                }
                return result;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                // Panel screens 40 to 46 return MenuController's result directly.
                return MenuController.pollResult(elapsedMs);
            }
        }
        // The cheat popup is disposed after its 2000 ms time runs out; it counts down only while
        // the current screen falls through the switch.
        if (this.popupTimer > 0 && (this.popupTimer -= elapsedMs) <= 0 && this.popupMenu != null) {
            this.popupMenu.release();
            this.popupMenu = null;
        }
        return -1;
    }
    
    /**
     * Draws one screen by number, and screens without a case draw nothing. Screens 30 and 31 and a
     * resumed screen 33 leave the switch after their case.
     */
    public final void paintScreen(final int screen, final Graphics graphics) {
        final ClipPainter painter;
        (painter = Resources.getPainter()).setGraphics(graphics);
        switch (screen) {
            case 24: {
                final ClipPainter background;
                (background = Resources.getPainter()).setColor(-16234360);
                background.fillRect(0, 0, Resources.getWidth(), Resources.getHeight());
                final int lineHeight = this.mainFont.getHeight();
                for (int i = 0; i < this.pageLines.length; ++i) {
                    // Lines are spaced lineHeight + 1 apart, starting from a top found by centring
                    // n * lineHeight. Example: height 320 with 4 lines of 16 gives a top of (320 -
                    // 64) >> 1 = 128 and lines at 128, 145, 162 and 179.
                    this.mainFont.drawString(graphics, this.pageLines[i], Resources.getWidth() >> 1, (Resources.getHeight() - this.pageLines.length * lineHeight >> 1) + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            case 27:
            case 28:
            case 34:
            case 36:
            case 39: {
                final ClipPainter background;
                (background = Resources.getPainter()).setColor(16777215);
                background.fillRect(0, 0, Resources.getWidth(), Resources.getHeight());
                final TrialController trialController = this.trialController;
                // The trial form is painted only when the controller has a URL and a current form.
                // Otherwise only the filled background shows.
                if (trialController.hasUrl && trialController.currentForm != null) {
                    trialController.currentForm.paintAt(graphics, 0, 0);
                }
                return;
            }
            case 33: {
                // While a resume is pending, nothing is drawn for the board until update clears
                // resumed.
                if (!this.resumed) {
                    this.gameBoard.paint(graphics);
                    return;
                }
                break;
            }
            case 25:
                // Screen 25 draws nothing here.
                return;
            case 26:
            case 29:
            case 35: {
                this.drawBackgroundTiles(graphics);
                // A negative current index means the failure page (-1) or the no-link page (-2) is
                // drawn over the tiles, with no arrows.
                if (NetGate.currentIndex < 0) {
                    if (NetGate.currentIndex == -1) {
                        NetGate.failurePage.paintAt(graphics, 0, 0);
                    }
                    if (NetGate.currentIndex == -2) {
                        NetGate.noLinkPage.paintAt(graphics, 0, 0);
                    }
                    return;
                }
                if (NetGate.current != null) {
                    int x = 0;
                    // With more than one page, the content is shifted right by the right arrow's
                    // width plus 5.
                    if (NetGate.pageCount > 1) {
                        x = NetGate.rightArrow.getWidth() + 5;
                    }
                    NetGate.current.paintAt(graphics, x, 0);
                    if (NetGate.currentIndex > -1 && NetGate.pageCount > 1) {
                        // The arrow offset cycles from 0 to 4 every 120 ms of NetGate.elapsed and
                        // pushes both arrows outward. Example: elapsed 250 gives 250 / 120 = 2,
                        // placing the left arrow at x 3 and anchoring the right arrow at width -
                        // 3.
                        final int offset = NetGate.elapsed / 120 % 5;
                        Resources.drawImage(graphics, NetGate.leftArrow, 5 - offset, Resources.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        Resources.drawImage(graphics, NetGate.rightArrow, Resources.getWidth() - 5 + offset, Resources.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                return;
            }
            case 30:
            case 31: {
                painter.setColor(0);
                painter.fillRect(0, 0, Resources.getWidth(), Resources.getHeight());
                break;
            }
            case 32: {
                this.drawBackgroundTiles(graphics);
                ConfirmScreen.render(graphics);
                return;
            }
            case 37: {
                this.drawBackgroundTiles(graphics);
                QuestGame.render(graphics);
                return;
            }
            case 38: {
                this.drawBackgroundTiles(graphics);
                ShopScreen.paint(graphics);
                return;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                this.drawBackgroundTiles(graphics);
                MenuController.paint(graphics);
                return;
            }
            case 23: {
                painter.setColor(16777215);
                painter.fillRect(0, 0, Resources.getWidth(), Resources.getHeight());
                this.splashSprite.drawAt(Resources.getWidth() >> 1, Resources.getHeight() >> 1);
                return;
            }
        }
    }
    
    /**
     * Runs once per screen change. It sets per-screen state, saves settings after screen 3,
     * records the previous screen and refreshes music, and only then stores the menu and the
     * current screen.
     */
    public final void enterScreen(final int previousScreen, final int screen, final Dialog currentMenu) {
        this.loadingFrame = 0;
        switch (screen) {
            case 0: {
                this.suppressRepaint = false;
                // Coming back from link screen 26 selects item 6, the item isItemVisible shows
                // once links are visited. Otherwise a pending item index is selected once and then
                // cleared.
                if (previousScreen == 26) {
                    currentMenu.setSelectedIndex(6);
                    break;
                }
                if (this.pendingMenuItem != -1) {
                    currentMenu.setSelectedIndex(this.pendingMenuItem);
                    this.pendingMenuItem = -1;
                    break;
                }
                break;
            }
            case 3: {
                this.suppressRepaint = false;
                break;
            }
            case 32: {
                ConfirmScreen.enter(this);
                break;
            }
            case 33: {
                // Entering the board stops the forced repaint, drops the play request that gated
                // load counting, resets the board if a load step asked for it, and starts the
                // board track.
                this.suppressRepaint = true;
                this.playRequested = false;
                this.gameBoard.resetIfRequested();
                this.playBoardMusic();
                break;
            }
            case 37: {
                // After a set, a lost set or a cup the screen shows the new state: the header is
                // reloaded (load step 6) before the rebuild, so its suffix is not repeated.
                QuestGame.loadStep(ChallengeScreen.modeLoadBase, ChallengeScreen.modeLoadBase + 6, this.mainFont, this.accentFont, this);
                QuestGame.requestRebuild();
                QuestGame.buildScreen();
                break;
            }
            case 38: {
                // Clears the reload request raised by shop result 10 as the shop is entered.
                this.shopReloadRequested = false;
                ShopScreen.enter();
                break;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                MenuController.enter();
                break;
            }
            case 31: {
                // Leaving through screen 31 saves progress before asking the midlet to quit.
                this.saveChallengeData();
                DCChallenge.instance.quitRequested = true;
                break;
            }
            case 13: {
                this.suppressRepaint = false;
                break;
            }
        }
        // Any exit from settings screen 3 stores the volume and linksVisited.
        if (previousScreen == 3) {
            this.saveSettings();
        }
        this.previousScreen = previousScreen;
        // Board music is set by playBoardMusic on entry, so screen 33 skips the general music
        // update; leaving screen 26 after an opened link also keeps the current music.
        if ((!this.linkOpened || previousScreen != 26) && screen != 33) {
            this.updateMusic(screen);
        }
        this.currentMenu = currentMenu;
        this.currentScreen = screen;
    }
    
    /**
     * Routes one key event by screen. key is the translated value used for number-key checks,
     * while keyCode and type are passed on unchanged to the screen handlers.
     */
    public final void keyEvent(final int screen, final int keyCode, final int type) {
        final int key = Resources.translateKey(keyCode);
        // A confirm is either a type 0 event whose translated key is KEY_NUM5, or a type 3 event
        // whose key type is 0.
        final boolean confirm = (type == 0 && key == Canvas.KEY_NUM5) || (type == 3 && Resources.getKeyType(keyCode) == 0);
        switch (screen) {
            case 6:
            case 27:
            case 28:
            case 34:
            case 36:
            case 39: {
                final TrialController trialController = this.trialController;
                // Trial screens ignore keys when there is no URL or the controller is exhausted,
                // and otherwise forward them to the current form.
                if (!trialController.hasUrl || trialController.exhausted) {
                    return;
                }
                if (trialController.currentForm != null) {
                    trialController.currentForm.handleKey(keyCode, type);
                }
                return;
            }
            case 5: {
                // Key code 5 is swallowed on screen 5. Other keys reach the end of the method with
                // no effect.
                if (keyCode == 5) {
                    return;
                }
                break;
            }
            case 0: {
                // The sequence check runs only for type 0 events and only when resource property
                // 16 is present. Otherwise screen 0 keys do nothing here.
                if (type == 0 && Resources.getProperty(16) != null) {
                    if (this.inputHistory == null) {
                        this.inputHistory = new int[ChallengeScreen.CHEAT_SEQUENCE.length];
                    }
                    // ring buffer of the last keys, compared against the cheat sequence
                    this.inputHistory[this.inputIndex % ChallengeScreen.CHEAT_SEQUENCE.length] = key;
                    boolean mismatch = false;
                    int i = 0;
                    while (i < ChallengeScreen.CHEAT_SEQUENCE.length && !mismatch) {
                        // Reads from the slot after the newest, which is the oldest key, around to
                        // the newest. Example: inputIndex 11 writes slot 0, then compares slots 1
                        // to 10 and then slot 0 with sequence entries 0 to 10. Unwritten slots
                        // hold 0, which no sequence entry equals, so a match needs at least eleven
                        // presses.
                        if (this.inputHistory[(this.inputIndex + i + 1) % ChallengeScreen.CHEAT_SEQUENCE.length] != ChallengeScreen.CHEAT_SEQUENCE[i]) {
                            mismatch = true;
                        }
                        ++i;
                    }
                    if (!mismatch) {
                        // A match toggles cheat mode in the board, shop and quest modules, and
                        // turning it on also builds the popup. Because inputIndex moves on, the
                        // whole sequence must be entered again to toggle back.
                        if (!this.cheatActivated) {
                            this.cheatActivated = true;
                            this.gameBoard.setCheatMode(true);
                            ShopScreen.setCheatMode(true);
                            QuestGame.setCheatMode(true);
                            // The popup is three quarters of the screen width and centred, with
                            // the softkey height also taken off its height. Example: 240 by 320
                            // with a 20 pixel softkey height gives 180 by 220 at x 30, y 50.
                            final int popupWidth = Resources.getWidth() - (Resources.getWidth() >> 2);
                            final int popupHeight = Resources.getHeight() - (Resources.getHeight() >> 2) - Resources.getSoftkeyHeight();
                            final int popupX = Resources.getWidth() - popupWidth >> 1;
                            final int popupY = Resources.getHeight() - popupHeight >> 1;
                            this.popupTimer = 2000;
                            this.popupMenu = new Dialog();
                            this.popupMenu.init(1, 1, 3);
                            this.popupMenu.addLine(0, 1, Resources.getString(23), null, -1);
                            this.popupMenu.itemStates[0] = 1;
                            this.popupMenu.setStyle(4);
                            this.popupMenu.setBounds(popupX, popupY, popupWidth, popupHeight);
                        }
                        else {
                            this.cheatActivated = false;
                            this.gameBoard.setCheatMode(false);
                            ShopScreen.setCheatMode(false);
                            QuestGame.setCheatMode(false);
                        }
                    }
                    ++this.inputIndex;
                    return;
                }
                break;
            }
            case 23:
            case 24: {
                if (confirm) {
                    this.confirmPressed = true;
                    return;
                }
                break;
            }
            case 33: {
                this.gameBoard.onKeyEvent(keyCode, type);
                return;
            }
            case 32: {
                ConfirmScreen.handleKey(keyCode, type);
                return;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                MenuController.handleKey(keyCode, type);
                return;
            }
            case 37: {
                QuestGame.onKey(keyCode, type);
                return;
            }
            case 38: {
                ShopScreen.keyEvent(keyCode, type);
                return;
            }
            case 25:
            case 30: {
                return;
            }
            case 26:
            case 29:
            case 35: {
                // Link screens ignore keys until a current dialog exists. Number keys 4 and 6 turn
                // pages with wraparound, and then the dialog also receives the key.
                if (NetGate.current == null) {
                    return;
                }
                if (NetGate.pages != null) {
                    int pressed = 0;
                    if (type == 0) {
                        pressed = Resources.translateKey(keyCode);
                    }
                    if (NetGate.currentIndex >= 0) {
                        // Example with three pages: 4 on page 0 goes to page 2, and 6 on page 2
                        // goes to page 0. Only selected changes here, and update swaps the dialog
                        // on its next call. Page turning runs only while a page, not the failure
                        // or no-link page, is current.
                        if (pressed == Canvas.KEY_NUM4) {
                            if (--NetGate.selected < 0) {
                                NetGate.selected = NetGate.pages.length - 1;
                            }
                        }
                        else if (pressed == Canvas.KEY_NUM6 && ++NetGate.selected > NetGate.pages.length - 1) {
                            NetGate.selected = 0;
                        }
                    }
                }
                NetGate.current.handleKey(keyCode, type);
                return;
            }
        }
    }
    
    /**
     * Answers whether a menu condition holds, and conditions without a case are false. Some checks
     * also act, so each call can change state: 73 and 58 set a MenuController state, 55 can
     * reapply the vehicle skin, 69 claims a reward, 71 consumes rewardGranted, and 63 saves
     * progress.
     */
    public final boolean isCommandEnabled(final int condition) {
        switch (condition) {
            default: {
                return false;
            }
            case 54: {
                return this.previousScreen == 3;
            }
            case 73: {
                if (ChallengeScreen.challengeModeFresh) {
                    MenuController.setState(1);
                    return true;
                }
                return false;
            }
            case 48: {
                return this.hasBuyUrl;
            }
            case 74: {
                return !ChallengeScreen.challengeActive;
            }
            case 56: {
                return ChallengeScreen.challengeModeFresh && ChallengeScreen.normalModeFresh;
            }
            case 72: {
                return !ChallengeScreen.soundDisabled;
            }
            case 55: {
                if (this.previousScreen == 13) {
                    // Only when screen 13 was reached from the board is the skin at the cursor
                    // position put back on the vehicle.
                    if (this.recordedScreen == 33) {
                        this.gameBoard.setVehicleSkin(Cursor.getSkin(Cursor.getPosition()), 100, 7);
                    }
                    return true;
                }
                return false;
            }
            case 57: {
                return this.trialController.handleCommand(3);
            }
            case 59: {
                return this.trialController.handleCommand(5);
            }
            case 53:
            case 49: {
                return true;
            }
            case 71: {
                // One-shot: true only on the first check after condition 69 claimed a reward.
                if (this.rewardGranted) {
                    this.rewardGranted = false;
                    return true;
                }
                return false;
            }
            case 68:
            case 65:
            case 64:
            case 62: {
                return !ChallengeScreen.challengeActive;
            }
            case 69: {
                // Claims the shop reward when one exists and has not been claimed, and marks
                // rewardGranted for condition 71.
                if (ShopScreen.hasReward() && !ShopScreen.isRewardClaimed()) {
                    ShopScreen.claimReward();
                    this.rewardGranted = true;
                    return true;
                }
                return false;
            }
            case 67: {
                return false;
            }
            case 70: {
                // An award waiting in Stats opens its panel.
                if (Stats.getResults()[0] != -1 || Stats.getResults()[1] != -1) {
                    MenuController.setState(10);
                    return true;
                }
                return false;
            }
            case 66: {
                return false;
            }
            case 63: {
                // Opening a stage saves progress before switching MenuController to state 5.
                if (ShopScreen.isStageOpened()) {
                    this.saveChallengeData();
                    MenuController.setState(5);
                    return true;
                }
                return false;
            }
            case 47: {
                return false;
            }
            case 58: {
                if (ChallengeScreen.normalModeFresh) {
                    MenuController.setState(1);
                    return true;
                }
                return false;
            }
            case 51: {
                return false;
            }
            case 50: {
                return false;
            }
            case 61: {
                return this.previousScreen == 13;
            }
            case 60: {
                return this.previousScreen == 3;
            }
            case 52: {
                return false;
            }
        }
    }
    
    /**
     * The cheat popup is drawn over the menu only on screen 0.
     */
    public final void paintWithMenu(final int screen, final Graphics graphics, final Dialog menu) {
        this.drawBackgroundTiles(graphics);
        menu.paint(graphics);
        if (screen == 0 && this.popupMenu != null) {
            this.popupMenu.paint(graphics);
        }
    }
    
    private void drawBackgroundTiles(final Graphics graphics) {
        final int width = Resources.getWidth();
        final int height = Resources.getHeight();
        final int tileWidth = this.tileSprite.getWidth();
        final int tileHeight = this.tileSprite.getHeight();
        int columns = 0;
        int rows = 0;
        // Tile counts round up so the tiles cover the whole screen. Example: width 240 with 32
        // pixel tiles gives 8 columns, the last one reaching 256.
        for (; width - columns * tileWidth > 0; ++columns) {}
        for (; height - rows * tileHeight > 0; ++rows) {}
        int x = 0;
        int y = 0;
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                this.tileSprite.draw(graphics, x, y);
                x += tileWidth;
            }
            x = 0;
            y += tileHeight;
        }
    }
    
    /**
     * After this, load group 0 no longer adds 11 steps or calls MenuController.setup.
     */
    public static void endPanelSetup() {
        ChallengeScreen.panelSetupPending = false;
    }
    
    /**
     * Applies a menu command; commands without a case do nothing. Commands change flags, call
     * other modules or save, and none of them picks a screen here.
     */
    public final void handleCommand(final int command) {
        switch (command) {
            case 1: {
                // Only the flag changes. It is written to the settings record by the next
                // saveSettings call.
                this.linksVisited = true;
                break;
            }
            case 2: {
                QuestGame.requestRebuild();
                // Switching to challenge mode also asks QuestGame to rebuild its screen.
                ChallengeScreen.challengeActive = true;
                return;
            }
            case 3: {
                ChallengeScreen.challengeActive = false;
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                QuestGame.selectModeA();
                return;
            }
            case 6: {
                QuestGame.selectModeB();
                return;
            }
            case 7: {
                QuestGame.selectModeC();
                return;
            }
            case 8:
            case 32: {
                this.playRequested = true;
                return;
            }
            case 17: {
                this.pauseRequested = false;
                this.gameBoard.resume();
                return;
            }
            case 18:
            case 25: {
                final int value;
                // Reads value 1 of the current menu, which updateMenu phase 2 sets to 0 or 1 from
                // the volume. Non-zero turns sound on, and track 65537 is then played.
                applySoundSetting((value = this.currentMenu.values[1]) != 0);
                Resources.playSound(65537, 1);
                // Command 25 also forgets the playing track, and with sound on it asks update to
                // restart music on its next call.
                if (command == 25) {
                    if (value == 0) {
                        this.playingMusicId = -1;
                    }
                    else {
                        this.playingMusicId = -1;
                        this.musicUpdateRequested = true;
                    }
                }
                this.saveSettings();
                return;
            }
            case 19:
            case 26:
            case 45: {
                MenuController.setState(11);
                return;
            }
            case 20: {
                this.restartAllowed = false;
                this.gameBoard.setPaused(false);
                this.pauseRequested = false;
                return;
            }
            case 23: {
                return;
            }
            case 24: {
                ChallengeScreen.challengeActive = false;
                return;
            }
            case 27:
            case 47:
            case 49: {
                applySoundSetting(true);
                return;
            }
            case 28: {
                // Commands 28, 29 and 30 reset the challenge side, the normal side, or both, and
                // then write the data record.
                this.saveGameData(true, false);
                return;
            }
            case 29: {
                this.saveGameData(false, true);
                return;
            }
            case 30: {
                this.saveGameData(true, true);
                return;
            }
            case 31: {
                this.restartAllowed = false;
                this.gameBoard.setPaused(false);
                this.pauseRequested = false;
                return;
            }
            case 40: {
                // In challenge mode, command 40 only clears the quest menu state. Otherwise it
                // quits the shop, calls PageScroller.setTouchMode(false, true) and saves progress.
                if (ChallengeScreen.challengeActive) {
                    QuestGame.clearMenuOpen();
                    return;
                }
                ShopScreen.quit();
                PageScroller.setTouchMode(false, true);
                this.saveChallengeData();
                return;
            }
            case 43: {
                // Clears the pause state, then restarts the current quest index or the current
                // shop level.
                this.pauseRequested = false;
                ChallengeScreen.menuOpen = false;
                this.gameBoard.setPaused(false);
                if (ChallengeScreen.challengeActive) {
                    QuestGame.resetIndex();
                    return;
                }
                ShopScreen.restartLevel();
                return;
            }
            case 46: {
                MenuController.setState(12);
                return;
            }
            case 48: {
                applySoundSetting(false);
                return;
            }
        }
    }
    
    /**
     * Screen 2 item 0 takes text 20 in trial mode, and screen 0 item 0 returns the trial URL
     * directly. An empty string from Resources becomes null, and a null stays null.
     */
    public final String getLabelText(final int screen, int textId, final int index) {
        if (screen == 2) {
            if (index == 0 && this.trialMode) {
                textId = 20;
            }
        }
        else if (screen == 0 && index == 0) {
            return this.trialController.getUrl();
        }
        final String text;
        if ((text = Resources.getString(textId)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }
    
    /**
     * Phase 0 does nothing, phase 1 sets the small item fonts on screens 5 and 6, and phase 2
     * copies the volume into value 1 of screens 3 and 13, as 0 when the volume is 0 and 1
     * otherwise. Example: volume 3 gives 1.
     */
    public final void updateMenu(final int screen, final Dialog menu, final int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (screen) {
                    case 5:
                    case 6: {
                        menu.setItemFonts(null, this.smallFont, this.smallFont);
                        break;
                    }
                }
                return;
            }
            if (phase == 2) {
                int value;
                if (Resources.getVolume() == 0) {
                    value = 0;
                }
                else {
                    value = 1;
                }
                switch (screen) {
                    case 3: {
                        menu.values[1] = value;
                        break;
                    }
                    case 13: {
                        menu.values[1] = value;
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Every command except 7 is allowed.
     */
    public static boolean isCommandAllowed(final int command) {
        switch (command) {
            default: {
                return true;
            }
            case 7: {
                return false;
            }
        }
    }
    
    /**
     * Returns the number of load steps a group needs. Groups 0, 2, 4 and 5 are raised to at least
     * the loading sprite's frame count, group 3 always takes 3, and other groups take 0.
     */
    public final int getGroupLoadSteps(final int group) {
        int count = 0;
        // Each load count is raised to at least the loading sprite's frame count, so the progress
        // bar has a step for every frame.
        final int minimum = this.loadingSprite.getFrameCount();
        switch (group) {
            default: {
                return 0;
            }
            // Example with an 8 frame loader: a missing highlight font plus pending panels gives 1
            // + 11 = 12 steps, while a missing font alone gives 1, raised to 8.
            case 0: {
                if (!this.highlightInitialized) {
                    count = 1;
                }
                if (ChallengeScreen.panelSetupPending) {
                    count += 11;
                }
                if (count < minimum) {
                    count = minimum;
                }
                return count;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return minimum;
            }
            case 2: {
                // Board steps are counted only when play was requested and nothing holds the game
                // paused. Otherwise the group still takes the minimum.
                if (!this.pauseRequested && !ChallengeScreen.menuOpen && this.playRequested && !this.gameBoard.isPaused()) {
                    count = this.gameBoard.getLoadSteps();
                }
                if (count < minimum) {
                    count = minimum;
                }
                return count;
            }
            case 5: {
                int steps = PageScroller.getLoadSteps();
                // The 15 extra steps match the MenuController loading in loadGroupStep;
                // modeLoadBase keeps this count so the quest or shop loader steps start after it.
                if ((ChallengeScreen.challengeActive && ChallengeScreen.challengeModeFresh) || (!ChallengeScreen.challengeActive && ChallengeScreen.normalModeFresh)) {
                    steps += 15;
                }
                ChallengeScreen.modeLoadBase = steps;
                // Example: 10 scroller steps with challenge active and fresh give a modeLoadBase
                // of 25, and 33 steps when the quest menu is closed. In normal mode, with the shop
                // not loaded and normal not fresh, the count is 10 + 133 = 143.
                if (ChallengeScreen.challengeActive) {
                    if (!QuestGame.isMenuOpen()) {
                        steps += 8;
                    }
                }
                else if (!ShopScreen.isLoaded()) {
                    steps += 133;
                }
                if (steps < minimum) {
                    steps = minimum;
                }
                return steps;
            }
        }
    }
    
    /**
     * Runs one step of a group. Every loader in the group sees the same step number, and
     * modeLoadBase tells the quest or shop loader where its own steps begin.
     */
    public final void loadGroupStep(final int group, final int step) {
        switch (group) {
            case 5: {
                PageScroller.loadStep(step);
                // Uses the same fresh test as the step count, so MenuController loads only when
                // its 15 steps were counted.
                if ((ChallengeScreen.challengeActive && ChallengeScreen.challengeModeFresh) || (!ChallengeScreen.challengeActive && ChallengeScreen.normalModeFresh)) {
                    MenuController.loadStep(step);
                }
                if (ChallengeScreen.challengeActive) {
                    QuestGame.loadStep(ChallengeScreen.modeLoadBase, step, this.mainFont, this.accentFont, this);
                }
                else {
                    ShopScreen.loadStep(ChallengeScreen.modeLoadBase, step, this.mainFont, this.accentFont, this);
                }
                return;
            }
            case 3: {
                // Group 3 builds the trial forms at step 0, and only when a buy URL exists.
                if (step == 0 && this.hasBuyUrl) {
                    this.trialController.buildForms();
                }
                return;
            }
            case 2: {
                // At step 0 the board receives the active mode's level data, with true as the
                // second argument for the shop, and a reset request. Every step, step 0 included,
                // then runs the board's own loader. Nothing loads while paused or while a menu is
                // open.
                if (!this.pauseRequested && !ChallengeScreen.menuOpen && !this.gameBoard.isPaused()) {
                    if (step == 0) {
                        if (ChallengeScreen.challengeActive) {
                            this.gameBoard.setLevelParams(QuestGame.getLevelData(), false, QuestGame.getLevelInfo());
                        }
                        else {
                            this.gameBoard.setLevelParams(ShopScreen.getLevelData(), true, ShopScreen.getLevelInfo());
                        }
                        this.gameBoard.requestReset();
                    }
                    this.gameBoard.loadStep(step, this);
                    return;
                }
                return;
            }
            case 0: {
                if (step == 0 && !this.highlightInitialized) {
                    this.highlightFont = this.softkeyFont;
                    try {
                        // Falls back to the softkey font assigned above if the bold font cannot be
                        // built.
                        this.highlightFont = new TextFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 16711680, 0);
                    }
                    catch (IOException ignored) {}
                    this.highlightInitialized = true;
                }
                if (ChallengeScreen.panelSetupPending) {
                    MenuController.setup(step, this.mainFont, this.accentFont, this);
                }
                return;
            }
            case 4: {
                if (step == 0) {
                    // Group 4 creates the splash sprite at step 0 and wraps the page text to the
                    // screen width minus 8 at step 1.
                    this.splashSprite = new Sprite(65646);
                    return;
                }
                if (step == 1) {
                    this.pageLines = Dialog.wrapText(Resources.getString(60), this.mainFont, Resources.getWidth() - 8);
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * Releases what a group loaded, under the same conditions that decided whether it was loaded.
     */
    public final void releaseGroup(final int group) {
        switch (group) {
            case 5: {
                if (ChallengeScreen.challengeActive) {
                    if (!QuestGame.isMenuOpen()) {
                        QuestGame.release();
                    }
                }
                else if (!ShopScreen.isLoaded()) {
                    ShopScreen.unload();
                }
                return;
            }
            case 4: {
                this.splashSprite.release();
                this.splashSprite = null;
                this.pageLines = null;
                return;
            }
            case 2: {
                // A paused board keeps its sprites and level data through release.
                if (this.gameBoard != null && !this.gameBoard.isPaused()) {
                    this.gameBoard.releaseSlotSprites();
                    this.gameBoard.releaseSprites();
                    this.gameBoard.unloadLevel();
                    this.gameBoard.clearKeepSprites();
                    this.gameBoard.clearPendingLoad();
                }
                return;
            }
            case 0: {
                // Dropping the font makes the next group 0 load count it and build it again.
                this.highlightFont = null;
                this.highlightInitialized = false;
            }
        }
    }
    
    public final int getScreenLoadSteps(final int screen) {
        int count = 0;
        final int minimum = this.loadingSprite.getFrameCount();
        switch (screen) {
            default: {
                return 0;
            }
            case 40:
            case 44:
            case 45:
            case 46: {
                // Panel screens take 15 steps, the same MenuController load range used in group 5.
                return 15;
            }
            case 38: {
                if (this.shopReloadRequested && !ShopScreen.isLoaded()) {
                    count = 133;
                }
                if (count < minimum) {
                    count = minimum;
                }
                return count;
            }
            case 33: {
                // The board counts its steps here only when no play request is pending and it is
                // not paused. In those other cases the count stays 0 rather than the minimum.
                if (!this.playRequested && !this.gameBoard.isPaused() && (count = this.gameBoard.getLoadSteps()) < minimum) {
                    count = minimum;
                }
                return count;
            }
            case 32: {
                int steps;
                // Example: 12 scroller steps give 19, unless the loader's frame count is higher.
                if ((steps = PageScroller.getLoadSteps() + 7) < minimum) {
                    steps = minimum;
                }
                return steps;
            }
            case 26:
            case 39: {
                return minimum;
            }
            case 25: {
                // Screen 25 takes the frame count whenever that is positive, although its load
                // steps do nothing.
                if (0 < minimum) {
                    count = minimum;
                }
                return count;
            }
        }
    }
    
    /**
     * Becoming shown stops and restores sound and forgets the track, so that the next music
     * request plays again. Being hidden suspends the midlet.
     */
    public final void setShown(final boolean shown) {
        if (shown) {
            Resources.stopSound();
            Resources.restoreSound();
            this.playingMusicId = -1;
            return;
        }
        DCChallenge.instance.suspend();
    }
    
    public final void loadScreenStep(final int screen, final int step) {
        switch (screen) {
            case 25: {
                return;
            }
            case 26: {
                if (step == 1) {
                    // Step 1 reads the link table: a count byte, then count records of four ints,
                    // with record i landing in column i of the four rows. If reading throws, the
                    // entries not yet read stay 0.
                    final ByteArrayInputStream stream = new ByteArrayInputStream(Resources.loadBytes(65641));
                    final DataInputStream input = new DataInputStream(stream);
                    try {
                        final byte count = input.readByte();
                        NetGate.linkTable = new int[4][count];
                        for (int i = 0; i < count; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                NetGate.linkTable[j][i] = input.readInt();
                            }
                        }
                        input.close();
                        stream.close();
                    }
                    catch (IOException ignored) {}
                    Resources.addCommand(34, 226, null, 0);
                    final String[] labels = NetGate.getLabels();
                    // The rows go to NetGate.init in the order 1, 3, 0, 2, together with the
                    // labels, command 34 and the value 5.
                    NetGate.init(NetGate.linkTable[1], NetGate.linkTable[3], NetGate.linkTable[0], NetGate.linkTable[2], labels, 34, 5);
                    return;
                }
                if (step == 2) {
                    this.saveSettings();
                    return;
                }
                break;
            }
            case 32: {
                PageScroller.loadStep(step);
                ConfirmScreen.loadStep(step, this.mainFont);
                return;
            }
            case 33: {
                // Runs the same board load as group 2 step by step, except that here only the
                // paused state blocks it.
                if (!this.gameBoard.isPaused()) {
                    if (step == 0) {
                        if (ChallengeScreen.challengeActive) {
                            this.gameBoard.setLevelParams(QuestGame.getLevelData(), false, QuestGame.getLevelInfo());
                        }
                        else {
                            this.gameBoard.setLevelParams(ShopScreen.getLevelData(), true, ShopScreen.getLevelInfo());
                        }
                        this.gameBoard.requestReset();
                    }
                    this.gameBoard.loadStep(step, this);
                }
                break;
            }
            case 38: {
                if (this.shopReloadRequested) {
                    // A shop reload on screen 38 starts at base 0, since no other loaders share
                    // these steps.
                    ShopScreen.loadStep(0, step, this.mainFont, this.accentFont, this);
                    return;
                }
                break;
            }
            case 39: {
                if (step == 1) {
                    // Step 1 sends trial command 4 before building the forms.
                    this.trialController.handleCommand(4);
                    this.trialController.buildForms();
                    return;
                }
                break;
            }
            case 40:
            case 44:
            case 45:
            case 46: {
                MenuController.loadStep(step);
                return;
            }
        }
    }
    
    public final void leaveScreen(final int screen) {
        switch (screen) {
            case 41:
            // Falls through on purpose so leaving a panel screen also saves settings.
            case 44:
            case 45:
            case 46: {
                MenuController.release();
            }
            case 12: {
                this.saveSettings();
                break;
            }
            case 25: {
                return;
            }
            case 32: {
                ConfirmScreen.release();
                return;
            }
        }
    }
    
    /**
     * Turning sound on keeps a non-zero volume and restores 3 from 0, and turning it off sets 0.
     * Example: volume 2 stays 2, and volume 0 becomes 3. The result is both applied and stored.
     */
    private static void applySoundSetting(final boolean on) {
        int volume;
        if ((volume = Resources.getVolume()) == 0 && on) {
            volume = 3;
        }
        else if (!on) {
            volume = 0;
        }
        Resources.setVolume(volume);
        Resources.storeVolume(volume);
    }
    
    private void updateMusic(final int screen) {
        // Skipped entirely while a link was opened and either this screen or the previous one is
        // 26, so the music playing at the time of the link is left alone.
        if (!this.linkOpened || (screen != 26 && this.previousScreen != 26)) {
            int music = -1;
            // Track 65536 is chosen for the listed screens that pass the test below. Every other
            // screen gets -1, which stops the sound. The choice is remembered, and a track already
            // playing is not restarted.
            switch (screen) {
                case 0:
                case 1:
                case 2:
                case 11:
                case 25:
                case 32:
                case 37:
                case 38:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46: {
                    // The vehicle choice plays menu music only when entered from screen 0 with
                    // normal mode fresh; panels 40, 44, 45 and 46 stop music, and the other listed
                    // screens play 65536.
                    if (screen == 32 ? (this.previousScreen != 0 || !ChallengeScreen.normalModeFresh) : (screen != 25 && (screen == 44 || screen == 40 || screen == 46 || screen == 45))) {
                        break;
                    }
                    music = 65536;
                    break;
                }
            }
            if (music == -1) {
                Resources.stopSound();
            }
            else if (music != this.playingMusicId) {
                Resources.playSound(music, -1);
            }
            this.playingMusicId = music;
        }
    }
    
    private void playBoardMusic() {
        final int musicId;
        // playingMusicId is the id of the track playing; -1 forces the next request to
        // start playing.
        if ((musicId = GameEngine.getMusicId()) != this.playingMusicId) {
            Resources.playSound(musicId, -1);
            this.playingMusicId = musicId;
        }
    }
    
    /**
     * Volume byte is skipped when the stream is read-only, but the linksVisited flag is still
     * written; the loader expects the byte first, so such a record misreads.
     */
    private void saveSettings() {
        final SaveStream saveStream = SaveStream.create();
        final int volume = Resources.getVolume();
        if (!saveStream.readOnly) {
            try {
                saveStream.output.writeByte(volume);
            }
            catch (IOException ignored) {}
        }
        saveStream.writeBoolean(this.linksVisited);
        // The constructor reads the volume byte and then this boolean back from the same record
        // name.
        Resources.saveRecord("dcchallengesettings", saveStream, 1);
    }
    
    public final void clearChallengeReset() {
        this.challengeReset = false;
    }
    
    public final void clearNormalReset() {
        this.normalReset = false;
    }
    
    /**
     * Flags are sticky: once either reset field is set it stays set until clearChallengeReset or
     * clearNormalReset. When both are set, hintShown is cleared before writing.
     */
    private void saveGameData(final boolean resetChallenge, final boolean resetNormal) {
        final SaveStream saveStream = SaveStream.create();
        if (resetChallenge) {
            this.challengeReset = true;
        }
        if (resetNormal) {
            this.normalReset = true;
        }
        if (this.challengeReset && this.normalReset) {
            this.setHintShown(false, false);
            this.gameBoard.setHintShown(false);
        }
        SaveStream stream;
        if (resetChallenge && resetNormal) {
            // Stats decides from the two flags which parts of its state restart. With neither flag
            // set, its current state is written unchanged.
            stream = Stats.resetState(saveStream, true, true);
        }
        else if (resetChallenge) {
            stream = Stats.resetState(saveStream, true, false);
        }
        else if (resetNormal) {
            stream = Stats.resetState(saveStream, false, true);
        }
        else {
            stream = Stats.write(saveStream);
        }
        // The sound flag follows the Stats section, which is where the constructor reads it.
        stream.writeBoolean(ChallengeScreen.soundDisabled);
        // The vehicle choice is written reset when the other mode is already fresh or both
        // are being reset now.
        if ((resetChallenge && ChallengeScreen.normalModeFresh) || (resetNormal && ChallengeScreen.challengeModeFresh) || (resetChallenge && resetNormal)) {
            stream = Cursor.resetState(stream);
        }
        else {
            stream = Cursor.write(stream);
        }
        // Each side resets only its own section: a normal reset rewrites ShopScreen, and a
        // challenge reset rewrites QuestGame.
        if (resetNormal) {
            stream = ShopScreen.resetState(stream);
        }
        else {
            stream = ShopScreen.write(stream);
        }
        if (resetChallenge) {
            stream = QuestGame.resetState(stream);
        }
        else {
            stream = QuestGame.saveState(stream);
        }
        // hintShown was cleared above when both markers are set, so a full reset stores false.
        stream.writeBoolean(this.hintShown);
        // Fresh flags are raised after the sections are written but before they are stored,
        // so the saved booleans already reflect this call.
        if (resetChallenge) {
            ChallengeScreen.challengeModeFresh = true;
        }
        if (resetNormal) {
            ChallengeScreen.normalModeFresh = true;
        }
        stream.writeBoolean(ChallengeScreen.challengeModeFresh);
        stream.writeBoolean(ChallengeScreen.normalModeFresh);
        // The data record is saved with 0 as the third argument, where saveSettings passes 1.
        Resources.saveRecord("dcchallengedata", stream, 0);
    }
    
    /**
     * Clears the static flag and rewrites the settings record, which holds the volume and
     * linksVisited. The flag itself is stored with the next data save.
     */
    public final void clearChallengeModeFresh() {
        ChallengeScreen.challengeModeFresh = false;
        this.saveSettings();
    }
    
    public final void clearNormalModeFresh() {
        ChallengeScreen.normalModeFresh = false;
        this.saveSettings();
    }
    
    /**
     * Writes the current state in the same section order as saveGameData, with no resets.
     */
    public final void saveChallengeData() {
        // Trial controller exit code 4 is the same one that sets trialMode; no data save happens
        // while it is in that state.
        if (Resources.getTrialController().getExitCode() == 4) {
            return;
        }
        // Progress made in cheat mode is never written.
        if (this.cheatActivated) {
            return;
        }
        final SaveStream header;
        (header = Stats.write(SaveStream.create())).writeBoolean(ChallengeScreen.soundDisabled);
        final SaveStream progress;
        (progress = QuestGame.saveState(ShopScreen.write(Cursor.write(header)))).writeBoolean(this.hintShown);
        progress.writeBoolean(ChallengeScreen.challengeModeFresh);
        progress.writeBoolean(ChallengeScreen.normalModeFresh);
        Resources.saveRecord("dcchallengedata", progress, 0);
    }
    
    public final void requestExit() {
        this.exitRequested = true;
    }
    
    /**
     * Decides whether a menu item is added, and screens and indexes without a case are visible. On
     * screen 0, items 1 and 6 exclude each other on linksVisited, item 0 needs a trial URL, and
     * items 4, 7 and 10 never show. Screen 3 hides items 2 and 3, and screen 13 hides item 2 and
     * shows item 4 only when restartAllowed is set.
     */
    private boolean isItemVisible(final int screen, final int index) {
        switch (screen) {
            case 0: {
                if (index == 1) {
                    return this.linksConfigured && !this.linksVisited;
                }
                if (index == 6) {
                    return this.linksConfigured && this.linksVisited;
                }
                if (index == 0) {
                    return this.trialController.getUrl() != null;
                }
                if (index == 10) {
                    return false;
                }
                if (index == 7) {
                    return false;
                }
                if (index == 4) {
                    return false;
                }
                break;
            }
            case 3: {
                if (index == 1) {
                    return true;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 0) {
                    return true;
                }
                break;
            }
            case 13: {
                if (index == 1) {
                    return true;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 4) {
                    return this.restartAllowed;
                }
                if (index == 3) {
                    return true;
                }
                break;
            }
        }
        return true;
    }
    
    public static void configureMenu(final Dialog menu, final int columns, final int count, final int mode) {
        menu.init(columns, count, mode);
    }
    
    public final void setMenuLabel(final Dialog menu, final String text, final Sprite animator, final int align) {
        String caption = text;
        // An animator replaces the text caption. captionAnimated stays true once any animated
        // caption has been set, while captionAnimator follows the latest call and may become null.
        if (animator != null) {
            caption = null;
        }
        menu.setTitle(caption, null, align);
        menu.captionAnimated = (menu.captionAnimated || animator != null);
        menu.captionAnimator = animator;
    }
    
    public static void setMenuImageLabel(final Dialog menu, final String text, final Image image, final int align) {
        // The image title wins, and the text is passed only when there is no image.
        menu.setTitle(image == null ? text : null, image, align);
    }
    
    public final void setItemState(final Dialog menu, final int value, final int index) {
        menu.itemStates[index] = value;
    }
    
    public final void addMenuItem(final int screen, final Dialog menu, final int index, final int kind, final String text, final Sprite animator, final Image[] images, final int command) {
        // Hidden items are skipped before anything is added. On screen 0, item 1 also gets blink
        // timings and the highlight font, and the per-item arrays are created on demand with
        // itemCount entries, so index must be below itemCount.
        if (!this.isItemVisible(screen, index)) {
            return;
        }
        if (animator != null) {
            menu.addAnimatedItem(index, kind, text, animator, command);
        }
        else {
            menu.addLine(index, kind, text, images, command);
        }
        if (screen == 0) {
            boolean blinking = false;
            if (index == 1) {
                blinking = true;
            }
            if (blinking) {
                final int[] timings = { 300, 300, 300, 300, 1000, 300 };
                if (menu.itemTimings == null) {
                    menu.itemTimings = new int[menu.itemCount][];
                }
                menu.itemTimings[index] = timings;
                final TextFont highlightFont = this.highlightFont;
                if (menu.itemFonts == null) {
                    menu.itemFonts = new TextFont[menu.itemCount];
                }
                // highlightFont is null until load group 0 has run, which leaves that item's font
                // null.
                menu.itemFonts[index] = highlightFont;
            }
        }
    }
    
    public final void addMenuOptionItem(final int screen, final Dialog menu, final int index, final String text, final Sprite animator, final Image[] images, final String[] options, final Sprite optionAnimator, final Image[] optionImages, final int command) {
        if (!this.isItemVisible(screen, index)) {
            return;
        }
        // With either animator set, the images are dropped and the animators stored per item, and
        // the item width is widened to the option animator's widest frame.
        if (animator != null || optionAnimator != null) {
            menu.addOptionItem(index, text, null, options, null, command);
            menu.itemWidths[index] = Math.max(menu.itemWidths[index], (optionAnimator != null) ? optionAnimator.getMaxWidth() : 0);
            menu.itemAnimators[index] = animator;
            menu.optionAnimators[index] = optionAnimator;
        }
        else {
            menu.addOptionItem(index, text, images, options, optionImages, command);
        }
    }
    
    public final void addMenuRangeItem(final int screen, final Dialog menu, final int index, final String text, final Sprite animator, final Image[] images, final int min, final int max, final int step) {
        if (!this.isItemVisible(screen, index)) {
            return;
        }
        // An animator replaces the images of the range item, and its min, max and step pass
        // through unchanged.
        if (animator != null) {
            menu.addRangeItem(index, text, null, min, max, step);
            menu.itemAnimators[index] = animator;
        }
        else {
            menu.addRangeItem(index, text, images, min, max, step);
        }
    }
    
    public static void setMenuStyle(final Dialog menu, final int style) {
        menu.setStyle(style);
    }
    
    /**
     * Styles 4 and 5 get a box sized to their content and centred in the space above the softkeys.
     * Every other style fills the screen.
     */
    public final void layoutMenu(final Dialog menu) {
        int width = Resources.getWidth();
        int height = Resources.getHeight();
        int x = 0;
        int y = 0;
        if (menu.style == 4 || menu.style == 5) {
            final int screenWidth = Resources.getWidth();
            final int available = Resources.getHeight() - Resources.getSoftkeyHeight();
            menu.layout(screenWidth, Integer.MAX_VALUE, true);
            int titleSpace = 0;
            if (!menu.hideTitle) {
                titleSpace = Math.max(0, menu.titleWidth + menu.titleMargin);
            }
            int widest = 0;
            for (int k = 0; k < menu.itemCount; ++k) {
                widest = Math.max(widest, menu.itemBounds[(k << 2) + 2]);
            }
            // The width drops the unused part of the column. Example: contentWidth 200,
            // columnWidth 180 and a widest item of 120 give 140, plus 8 when scrollable makes 148,
            // which is centred at x 46 on a 240 pixel screen. A wider title sets the width
            // instead.
            width = Math.max(titleSpace, menu.contentWidth - (menu.columnWidth - widest));
            if (menu.scrollable) {
                width += 8;
            }
            // The height is measured for that width within the space above the softkeys, and the
            // box is centred in that space.
            height = menu.measureHeight(width, available);
            x = screenWidth - width >> 1;
            y = available - height >> 1;
        }
        menu.setBounds(x, y, width, height);
    }
    
    /**
     * Screens 5, 6, 23 and 24 are the only ones reported as not standard.
     */
    public static boolean isStandardScreen(final int screen) {
        switch (screen) {
            default: {
                return true;
            }
            case 5:
            case 6:
            case 23:
            case 24: {
                return false;
            }
        }
    }
    
    public final void paintLoading(final Graphics graphics, final int percent) {
        this.drawBackgroundTiles(graphics);
        final int width = Resources.getWidth();
        final int height = Resources.getHeight();
        // fixed-point (12 fractional bits) mapping of the percentage onto a frame index
        this.loadingFrame = FixedMath.fixedDivide(percent << 12, FixedMath.fixedDivide(100 << 12, this.loadingSprite.getFrameCount() - 1 << 12)) >> 12;
        // Example: 9 frames and percent 50 give 100 / 8 = 12.5 per frame, so frame 50 / 12.5 = 4.
        // Percent 100 gives frame 8, the last.
        this.loadingSprite.setFrame(this.loadingFrame);
        this.loadingSprite.draw(graphics, Resources.getWidth() >> 1, Resources.getHeight() >> 1);
        final int textX = width >> 1;
        // The caption sits two accent-font heights below the centre and is drawn in the main font.
        final int textY = (height >> 1) + 2 * this.accentFont.getHeight();
        this.mainFont.drawString(graphics, Resources.getString(30), textX, textY, Graphics.TOP | Graphics.HCENTER);
    }
    
    public static int getTimerDigit(final int index) {
        return ChallengeScreen.timerDigits[index];
    }
    
    /**
     * Adds 1 to digit 0 with no carry or wrap, so a 9 becomes 10.
     */
    public static void incrementTimerDigit() {
        ++ChallengeScreen.timerDigits[0];
    }
    
    /**
     * Writes the digits of value right-aligned ending at index end - 1, with leading zeros; zero
     * or negative value leaves all zeros. value = 42, end = 4 gives 0,0,4,2. Too many digits index
     * below zero and throw.
     */
    public static void setTimerDigits(int value, final int end) {
        for (int i = 0; i < ChallengeScreen.timerDigits.length; ++i) {
            ChallengeScreen.timerDigits[i] = 0;
        }
        int position = 1;
        while (value > 0) {
            ChallengeScreen.timerDigits[end - position] = value % 10;
            value /= 10;
            ++position;
        }
    }
    
    public static int getScoreDigit(final int index) {
        return ChallengeScreen.scoreDigits[index];
    }
    
    /**
     * Takes the absolute value, zero-fills, then writes digits from index 5 downward. Example:
     * -1234 gives 0,0,1,2,3,4. Seven or more digits index below zero and throw, and
     * Integer.MIN_VALUE stays negative under abs and leaves all zeros.
     */
    public static void setScoreDigits(final int number) {
        for (int i = 0; i < 6; ++i) {
            ChallengeScreen.scoreDigits[i] = 0;
        }
        int value = Math.abs(number);
        int position = 1;
        while (value > 0) {
            ChallengeScreen.scoreDigits[6 - position] = value % 10;
            value /= 10;
            ++position;
        }
    }
    
    public static final int randomInt(final int bound) {
        // Result is below bound for positive bound, except that Integer.MIN_VALUE stays negative
        // under abs and gives a negative remainder.
        return Math.abs(ChallengeScreen.random.nextInt()) % bound;
    }
    
    /**
     * Sums the widths of single characters with no spacing, so an empty string measures 0.
     */
    public static final int measureText(final String text, final TextFont font) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }
    
    /**
     * Returns null when the list is null or the index is past its end. A negative index throws.
     */
    public final String getWord(final int index) {
        if (this.wordList != null && index < this.wordList.length) {
            return this.wordList[index];
        }
        return null;
    }
    
    /**
     * Stores one unwrapped text in slot 0, creating a fresh ten-slot list after clearWords.
     * layoutWords then splits it into lines.
     */
    public final void setWord(final String text) {
        if (this.wordList == null) {
            this.wordList = new String[10];
        }
        this.wordList[0] = text;
    }
    
    /**
     * Leaves both lists null, so getWord returns null and setWord allocates a list again.
     */
    public final void clearWords() {
        for (int i = 0; i < 10; ++i) {
            this.wordList = null;
        }
        for (int j = 0; j < 10; ++j) {
            this.wordWidths = null;
        }
    }
    
    public final void layoutWords(final int unused, final TextFont font) {
        // Wraps the text in slot 0 to the screen width less two font spacings and replaces the
        // list with the resulting lines, so a second call rewraps only the first line. The first
        // argument is not read.
        if (this.wordList != null && this.wordList[0] != null) {
            this.wordList = Dialog.wrapText(this.wordList[0], font, Resources.getWidth() - (font.getSpacing() << 1));
            this.wordWidths = new int[this.wordList.length];
            for (int i = 0; i < this.wordList.length; ++i) {
                this.wordWidths[i] = font.stringWidth(this.wordList[i]) + font.getSpacing();
            }
        }
    }
    
    public final int drawWords(final Graphics graphics, int index, final int x, int y, final TextFont font) {
        final int lineHeight = font.getHeight();
        // Draws up to five lines from the given index; only the first line of the whole list,
        // index 0, skips the line advance.
        for (int i = 0; i < 5; ++i) {
            if (this.getWord(index) != null) {
                if (index > 0) {
                    y += lineHeight;
                }
                font.drawString(graphics, this.getWord(index), x, y, Graphics.TOP | Graphics.HCENTER);
            }
            ++index;
        }
        // Returns the y of the last line drawn. Null entries are skipped without moving y but
        // still use one of the five slots. Example: index 3, y 100 and line height 12 draw at 112,
        // 124, 136, 148 and 160 and return 160.
        return y;
    }
    
    static {
        modeLoadBase = 0;
        // Key codes compared against translated key values; the ring buffer in keyEvent
        // matches when the last eleven keys equal this array in order.
        CHEAT_SEQUENCE = new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM6,
                Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
                Canvas.KEY_NUM3, Canvas.KEY_NUM7 };
        // Four timer digits and six score digits, all zero at start.
        ChallengeScreen.timerDigits = new int[4];
        ChallengeScreen.scoreDigits = new int[6];
        random = new Random();
        // Panel setup is pending from class load until endPanelSetup.
        ChallengeScreen.panelSetupPending = true;
    }
}
