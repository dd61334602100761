/*
 * Runs one level of a ball game seen in isometric view: a vehicle aims and shoots a ball across a
 * 64 by 64 tile map toward a hole object, under the rules of one of five modes. Key events only
 * set flags and bits (pressedKeys, pressedOk and the others), and advanceFrame reads them on its
 * next call, so input never changes state in the middle of a step. moveObject is the single
 * physics step; it moves the ball, and paint also uses it to move a probe object that previews the
 * shot line. Each tileMap cell packs a height in its low byte and a tile type in its high byte,
 * and getHeightAt, getTileType, moveObject, drawTerrain and markDepth all decode it that way. When
 * a level ends, results go to QuestGame while a challenge is active and to ShopScreen otherwise,
 * and both are shown in a Dialog.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives one level: staged loading through loadStep, fixed-step simulation and the state machine
 * in advanceFrame, and isometric drawing in paint. Most level data sits in static fields, so only
 * one engine can hold a level at a time. World units are 1024 per tile, and a tile cell is found
 * with value >> 10.
 */
public final class GameEngine {
    private ChallengeScreen canvas;
    private boolean paused;
    private TextFont mainFont;
    private TextFont accentFont;
    private TextFont titleFont;
    /**
     * Line height of the main font, set in setFonts; layoutDialog and the dialog paint use it, so
     * setFonts must run before either.
     */
    private int rowHeight;
    /**
     * timeNow at the moment setGameState last ran; getStateElapsed measures the time spent in the
     * current state from it.
     */
    private int stateStartTime;
    private int shotCount = 0;
    /**
     * Sum of shotCount over the levels of a round, added in the result state and cleared by
     * startRound.
     */
    private int totalShots;
    /**
     * Sum of the mode 5 shot limits given out in a round, shown against totalShots in the final
     * mode 5 result.
     */
    private int totalShotLimit;
    /**
     * Shot strength stored while charging, as power times speedScale / 100; moveObject adds it
     * along the vehicle angle only during state 3.
     */
    private int currentSpeed = 0;
    /**
     * Starts at 1000 at load step 7. Each shot or each second of play lowers it, and each wall hit
     * by the ball adds 10.
     */
    private int timeBudget;
    /**
     * Shared slots: 0 and 1 are the screen size, 2 and 3 the respawn point, 5 and 6 the map origin
     * cell, 7 and 8 the level start position, and 9 the final 16-bit value of the level data.
     */
    private static int[] params = new int[10];
    private int resourceId;
    /**
     * Read from the level data; getTileType uses it to choose the type given to cells outside the
     * map.
     */
    private int mapType;
    /**
     * Shots allowed on this level. It is read from the level at step 6 and replaced at step 21 in
     * a challenge and in modes 3, 4 and 5.
     */
    private int shotLimit;
    /**
     * Mode 5 limit carried from one level to the next: set to 5 on a round's first hole, lowered
     * after finishing under the limit and raised after a loss while below 7.
     */
    private int carriedShotLimit;
    /**
     * Rule set 1 to 5. As the code treats them: 1 counts shots, 2 runs a countdown clock, 3 allows
     * one shot, 4 counts star pickups over 8 shots, and 5 carries the shot limit between levels.
     */
    private int mode;
    /**
     * True from load step 7 until updateCamera finishes the fly-over. While it is set, aiming
     * ignores keys and the message timer does not run.
     */
    private boolean inIntro;
    /**
     * Set once updateCamera has aimed the intro camera at the hole, so that the target is chosen
     * only once per load.
     */
    private boolean cameraLocked = false;
    private static int[][] trackData;
    /**
     * False until the hint messages have run or a level end is reached. While false, messages 187,
     * 188 and 189 gate aiming in state 0.
     */
    private boolean hintShown;
    private int starCount;
    private int totalStars;
    private int holesInOne;
    /**
     * Mode 2 clock in ms. A 0 here keeps the countdown from running, because advanceFrame
     * subtracts only while it is above 0.
     */
    private int timeLimit;
    /**
     * Whole seconds derived from timeLimit by updateSecondsLeft. It is shown on the HUD and tested
     * for the mode 2 alert and for the end of a round.
     */
    private int secondsLeft;
    /**
     * Counts each updateSecondsLeft call that sees secondsLeft drop, so a jump of several seconds
     * adds only one.
     */
    private int secondsUsed;
    private int totalSecondsUsed;
    /**
     * Seconds won from time pickups, 5 each. The mode 2 totals dialog shows it, and only
     * startRound clears it.
     */
    private int bonusSeconds;
    /**
     * Set at the first launch of a level. The mode 2 countdown waits for it, and resetIfRequested
     * clears it.
     */
    private boolean timerActive;
    /**
     * Cleared by the first checkRoundEnded call that reports the clock at 0, so a timed-out round
     * is reported once per load.
     */
    private boolean roundActive;
    private Sprite launchSprite;
    private boolean launchShown;
    private Sprite holedSprite;
    private Sprite holeInOneSprite;
    private boolean celebrating;
    private Sprite counterSprite;
    private Sprite modeSprite;
    private Sprite alertSprite;
    private Sprite warnSprite;
    private Sprite powerMeterSprite;
    private Sprite needleSprite;
    private Sprite lastPowerSprite;
    private Sprite tickerSprite;
    private Sprite overlaySprite;
    private boolean alertShown;
    private boolean warnShown;
    private boolean launchPromptShown;
    /**
     * blinkOn and blinkOff are the two phases of the HUD mode-icon blink, and blinkTimer holds the
     * ms left in the current phase. blinkOnce makes the running blink stop after one on-off cycle.
     */
    private boolean blinkOnce;
    private boolean blinkOn;
    private boolean blinkOff;
    private int blinkTimer;
    /**
     * Ms left before the scrolling message hides; 0 hides it at once. paint resets it while the
     * text is still scrolling.
     */
    private int messageTimer;
    private String message;
    private int messageId;
    /**
     * Screen-pixel offset of the view. It is static so the static projection helpers can read it.
     * drawTerrain swaps it and paint negates it for a while, and both restore it afterwards.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera position after the previous updateCamera call. The intro ends on the first step that
     * leaves the camera where it was.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    /**
     * Depth key per half-tile screen block, allocated at step 22 and filled at step 29 by
     * markDepth; isInView compares world points against it.
     */
    private short[][] depthMap;
    /**
     * Image id per tile type. The value -1 stands for types 16 to 20, and type 0 uses altTileIds
     * instead, varied by cell position.
     */
    private static int[] tileIds;
    private static int[] altTileIds;
    /**
     * The launcher object that captured the ball last; state 19 and paint read its animation and
     * position.
     */
    private static GameObject launcher;
    /**
     * Cells indexed [y][x], built at steps 8 to 11. The low byte is the height in steps of 1024
     * world units, and the high byte is the tile type.
     */
    private static short[][] tileMap;
    /**
     * Signed steering momentum: positive while turning one way and negative the other, capped at
     * 60 either way.
     */
    private static int steerAccum;
    /**
     * One row per terrain rectangle: kind, x0, y0, x1, y1 and base height. setupLevelStep stamps
     * them into tileMap, and paint draws moving stripes for kinds 16 to 19.
     */
    private static short[][] terrainData;
    /**
     * One row per wall: cached length in steps of 256, endpoints x0, y0, x1, y1 in half cells, and
     * wall kind. moveObject rewrites entries 0 and 5 during play.
     */
    private static short[][] wallData;
    /**
     * timeNow of the last ball contact with each kind 1 wall; paint shows that wall in other
     * colours for 200 ms after it.
     */
    private static int[] wallHitTimes;
    /**
     * Six signed bytes per aim zone; alignAim reads the cell bounds and target cell from them.
     */
    private static byte[][] aimZones;
    /**
     * The ball is in objects, so it is drawn and ticked with the rest. The probe is kept out of
     * that list and is only driven by paint's shot preview.
     */
    private static GameObject ball;
    private static GameObject probe;
    private static GameObject vehicle;
    private static int tileW;
    private static int tileH;
    private static int halfTileW;
    public static int halfTileH;
    private static int worldW;
    private static int worldH;
    /**
     * Current charge power from 0 to 1023. It sets the needle frame while charging and goes back
     * to 0 on entering aim or charge.
     */
    private int chargePower;
    /**
     * Terrain ring buffer, one tile wider than the screen (rounded to whole tiles) and worldH
     * high; paint redraws only the columns that scroll in.
     */
    private Image backBuffer;
    /**
     * World x at the logical start of the ring buffer. It moves one tile at a time as columns are
     * redrawn.
     */
    private int scrollOffset;
    /**
     * Signed count of tile columns the ring start has moved, put back to 0 after one full turn of
     * the buffer.
     */
    private int scrollTile;
    private boolean bufferDirty;
    private boolean resetRequested;
    private boolean bonusEnabled;
    private int holeNumber;
    private byte[] levelBytes;
    private boolean keepSprites;
    private boolean pendingLoad;
    /**
     * Real ms summed from advanceFrame's elapsed values since step 7.
     */
    private int tickTotal;
    /**
     * Simulated ms. It advances 20 per physics step and stays between 120 ms behind and 20 ms
     * ahead of tickTotal. All state clocks compare against it.
     */
    private int timeNow;
    private int speedScale;
    private int viewState;
    /**
     * Queued end transition: -1 for none, 4 for state 6 and 5 for state 7. It is applied at the
     * start of the next 20 ms step.
     */
    private int pendingTransition = -1;
    /**
     * One-shot input flags set by onKeyEvent. advanceFrame handles at most one per frame, in the
     * order of its if-chain, and the rest wait for later frames.
     */
    private boolean pressedOk;
    private boolean pressedRetry;
    private boolean pressedQuit;
    private boolean pressedPause;
    private boolean skipIntro;
    private boolean cheatHole;
    private boolean cheatGiveUp;
    private boolean refreshSoftKeys;
    /**
     * Set when a nearly stopped ball touches the ring around a type 123 object; while set, state 4
     * does not end the turn. respawnBall and load step 3 clear it.
     */
    private static boolean crashed = false;
    /**
     * Last target chosen by updateCamera; the next call starts from it when no state picks a new
     * one.
     */
    private int camTargetX = 0;
    private int camTargetY = 0;
    /**
     * Ms of play not yet charged to timeBudget in levels with 10 or more shots.
     */
    private int playTimeAccum;
    /**
     * Ten preview points, with x, y and z in the first three slots; paint fills them in state 0
     * and paintAimDots draws them.
     */
    private int[][] trajectory = new int[10][4];
    /**
     * Draw and update list. It starts with twenty objects made by the short constructor, then the
     * level's objects, the two track extras when present, and finally ball and vehicle. The step
     * loop reorders it for depth, and wall hits may append to it.
     */
    private Vector objects;
    /**
     * Blocker objects collected by loadLevel. A level may hold at most eight of them, the array
     * length.
     */
    private GameObject[] stopObjects = new GameObject[8];
    private int stopCount = 0;
    /**
     * paint draws nothing while this is false. advanceFrame sets it once the intro camera or the
     * first dialog is ready, and leaving a dialog clears it.
     */
    private boolean frameReady;
    /**
     * Its length sets the ticker timing in showMessage and paint. It is null until the intro ends,
     * and unloadLevel clears it.
     */
    private String statusText;
    private int[] digitBuf = new int[10];
    /**
     * Bit mask of the number keys held down; onKeyEvent sets and clears it, and states 3, 19 and
     * the end of the intro clear it.
     */
    private int pressedKeys;
    /**
     * Value returned by advanceFrame. As the code uses them: 0 aim, 1 charge, 2 wait for the
     * vehicle, 3 launch, 4 ball moving, 5 ball in hole, 6 end after holing, 7 end after a loss, 8
     * and 9 briefings, 10 result, 11 retry offer, 12 to 14 exits, 15 start, 17 ball lost, 18
     * teleport pause, 19 launcher, 20 celebration, 21 pause.
     */
    private int gameState;
    /**
     * Copy of the last state set through setGameState. Direct writes (the pause state 21 and the
     * exits 12 to 14) leave it alone, so resume can return to it.
     */
    private int prevState;
    private boolean cheatMode = false;
    /**
     * Column offsets and sizes passed with the five slot sprites to Dialog.addItem in the result
     * dialog.
     */
    private final int[] layoutOffsets = {50, -1, -1, -1, 50};
    private final int[] layoutSizes = {6, 3, 3, 3, 2};
    private Dialog dialog;
    private int dialogHeight;
    private int dialogTop;
    private Sprite dialogIcon;
    private Sprite filledSlotSprite;
    private Sprite emptySlotSprite;
    private Sprite bonusSprite;
    /**
     * True from startRound until a result or retry dialog is left. It selects the briefing at step
     * 16 and the extra work of steps 162 to 167.
     */
    private boolean firstHole;
    /**
     * True when the result dialog shows the totals of the round or challenge sequence rather than
     * this level alone.
     */
    private boolean showDetails;
    /**
     * Set by markLost in a challenge so that state 7 offers the retry dialog (11) instead of the
     * result dialog.
     */
    private boolean offerRetry;
    /**
     * Running counts of slot sprites placed into result dialogs. Each dialog built adds to them,
     * and this class never resets them.
     */
    private int filledSlotCount;
    private int emptySlotCount;

    public final void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Each advanceFrame call clears the flag first, so it stays true only until the next frame
     * unless the pause key sets it again.
     */
    public final boolean isPaused() {
        return paused;
    }

    public final void setFonts(TextFont main, TextFont accent, TextFont title) {
        mainFont = main;
        accentFont = accent;
        titleFont = title;
        // The HUD text in paint is skipped while titleFont or accentFont is null, so the HUD
        // counters appear only after this call.
        rowHeight = mainFont.getHeight();
    }

    public final void setHintShown(boolean value) {
        hintShown = value;
    }

    public final boolean getHintShown() {
        return hintShown;
    }

    public final int getShotLimit() {
        return shotLimit;
    }

    public final int getStarCount() {
        return starCount;
    }

    public final int getHolesInOne() {
        return holesInOne;
    }

    public final int getSecondsLeft() {
        return secondsLeft;
    }

    private void setTimeLimitSeconds(int seconds) {
        // A limit of 0 keeps the countdown off. Example: 50 seconds is stored as 50000 ms, and
        // each frame in play subtracts its elapsed ms.
        timeLimit = seconds * 1000;
    }

    private boolean checkRoundEnded() {
        // Only mode 2 ends a round early. It reports true once when secondsLeft reaches 0 outside
        // the end and dialog states, then clears roundActive so later calls return false.
        if (roundActive && mode == 2
                && gameState != 8 && gameState != 10 && gameState != 11 && gameState != 6 && gameState != 7) {
            if (secondsLeft <= 0) {
                roundActive = false;
                return true;
            }
            return false;
        }
        return false;
    }

    private void stopMovingObjects() {
        // These are the blocker types loadLevel collects into stopObjects. State 1 becomes 10,
        // which ends their bouncing in moveObject.
        int count = objects.size();
        for (int i = 0; i < count; i++) {
            GameObject obj;
            switch ((obj = (GameObject) objects.elementAt(i)).type) {
                case 24:
                case 25:
                case 28:
                case 29:
                case 32:
                case 33:
                case 37:
                case 38:
                    // Only blockers still in state 1 are switched, so calling this again after
                    // they stopped changes nothing.
                    if (obj.state == 1) {
                        obj.setState(10);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void requestReset() {
        resetRequested = true;
    }

    public final void resetIfRequested() {
        // secondsLeft is refreshed even when no reset is pending.
        updateSecondsLeft();
        if (resetRequested) {
            resetRequested = false;
            pressedOk = false;
            pressedPause = false;
            skipIntro = false;
            cheatHole = false;
            cheatGiveUp = false;
            secondsUsed = 0;
            timerActive = false;
            starCount = 0;
            launchShown = false;
            celebrating = false;
            blinkOnce = false;
            alertShown = false;
            warnShown = false;
            blinkOn = false;
            blinkOff = false;
            launchPromptShown = false;
            // Outside a challenge each reset sets ShopScreen status -1; markLost later sets 0 when
            // the level is lost.
            if (!ChallengeScreen.isChallengeActive()) {
                ShopScreen.setStatus(-1);
            }
        }
    }

    public final void setLevelParams(int levelResourceId, boolean bonus, int number) {
        // loadStep reads these later: resourceId at step 2, and bonusEnabled and holeNumber in
        // loadLevel at step 6, so set them before those steps run.
        holeNumber = number;
        bonusEnabled = bonus;
        resourceId = levelResourceId;
    }

    /**
     * Puts the vehicle in the given skin at its place, as loadLevel does for the chosen vehicle.
     */
    public final void setVehicleSkin(int skin, int scale, int view) {
        // speedScale is the percentage turning charge power into shot speed; loadLevel resets it
        // to 100. vehicle is created at step 6, so this call is valid only after that step.
        speedScale = scale;
        viewState = view;
        vehicle.setup(vehicle.x, vehicle.y, vehicle.z, skin);
    }

    public final int getLoadSteps() {
        // Challenge mode returns 163; normal mode 168, one more than 167, the highest step
        // loadStep handles.
        int extra = 0;
        if (!ChallengeScreen.isChallengeActive()) {
            extra++;
            extra++;
            extra++;
            extra++;
            extra++;
        }
        return 163 + extra;
    }

    public final void clearKeepSprites() {
        keepSprites = false;
    }

    public final void clearPendingLoad() {
        pendingLoad = false;
    }

    /**
     * Performs one slice of level loading per call. Steps must come in increasing order, because
     * each reads what earlier ones built: levelBytes at 2, canvas and mode at 3 to 5, the parsed
     * level at 6, the tile map at 8 to 14, and queued sprites at 31 to 34. Step numbers without a
     * branch do nothing.
     */
    public final void loadStep(int step, ChallengeScreen screen) {
        if (step == 1) {
            // Drops the previous level's data and detaches the canvas. HUD sprites survive, since
            // releaseSprites frees them separately.
            unloadLevel();
        } else if (step == 2) {
            // The raw bytes stay here until step 6 parses them; unloadLevel drops them.
            levelBytes = Resources.loadBytes(resourceId);
        } else if (step == 3) {
            // The camera goes back to the map corner and cameraLocked is cleared, so the intro
            // fly-over in updateCamera searches for the hole again for this level.
            canvas = screen;
            roundActive = true;
            cameraLocked = false;
            cameraX = 0;
            cameraY = 0;
            crashed = false;
            stopCount = 0;
        } else if (step == 4) {
            // A challenge always uses mode 1 rules; otherwise the mode comes from ShopScreen.
            // Steps 5, 21, 142, 143 and 164 to 166 branch on this value.
            if (ChallengeScreen.isChallengeActive()) {
                mode = 1;
            } else {
                mode = ShopScreen.getMode();
            }
        } else if (step == 5) {
            if (ChallengeScreen.isChallengeActive()) {
                setTimeLimitSeconds(0);
            } else if (mode == 2) {
                // 50 seconds matches the "50" shown in the mode 2 briefing (step 166).
                setTimeLimitSeconds(50);
            } else {
                setTimeLimitSeconds(0);
            }
        } else if (step >= 6 && step <= 7) {
            if (step == 6) {
                // loadLevel fills terrainData, wallData, objects, aimZones, ball, probe, vehicle,
                // shotLimit and params 5 to 9, and also sets the tile image tables.
                loadLevel(new DataInputStream(new ByteArrayInputStream(levelBytes)));
            } else if (step == 7) {
                // The respawn point starts at the level's start position. State 0 later moves it
                // to wherever the ball comes to rest before each shot.
                params[2] = params[7];
                params[3] = params[8];
                tickTotal = 0;
                timeNow = 0;
                stateStartTime = 0;
                shotCount = 0;
                // timeBudget, timeNow and the shot count restart per level. tickTotal restarts at
                // 0 too, so the catch-up loop in advanceFrame starts from a clean clock.
                timeBudget = 1000;
                playTimeAccum = 0;
                inIntro = true;
                crashed = false;
            }
        } else if (step >= 8 && step <= 14) {
            // Builds the tile map in setupLevelStep. Steps 8 to 14 must run before step 18, which
            // reads heights through getHeightAt.
            setupLevelStep(step);
        } else if (step >= 15 && step <= 20) {
            if (step == 15) {
                // Puts every object into state 1 before the first state is chosen.
                resetObjects();
            }
            // Picks the first state. A round's first hole outside a challenge gets the briefing
            // (8), later mode 5 holes get their own dialog (9), and everything else goes straight
            // to the start state 15. Clearing pendingTransition drops any end transition left from
            // the previous level.
            if (step == 16) {
                if (!ChallengeScreen.isChallengeActive()) {
                    if (firstHole) {
                        setGameState(8);
                    } else if (mode == 5) {
                        setGameState(9);
                    } else {
                        setGameState(15);
                    }
                } else {
                    setGameState(15);
                }
                pendingTransition = -1;
            } else if (step >= 17 && step <= 19) {
                // Step 17 sets the camera, 18 drops objects onto the ground, and 19 puts the ball
                // on the respawn point.
                setupStartStep(step);
            } else if (step == 20) {
                // Runs after the ball is placed at step 19, so the vehicle faces the target of the
                // aim zone the ball starts in.
                alignAim();
            }
        } else if (step == 21) {
            if (ChallengeScreen.isChallengeActive()) {
                // Trial shots: 5 before the first completion, 4 after one, 3 after more.
                int limit = 5;
                int completions;
                // Example: QuestGame reports 2 completions, so limit is 5 - 2 = 3. With exactly 1
                // completion it is 4.
                if ((completions = QuestGame.getCompletionsForMode()) > 1) {
                    limit -= 2;
                } else if (completions == 1) {
                    limit--;
                }
                shotLimit = limit;
            } else {
                // Modes 4, 3 and 5 replace the level's shot count. Modes 1 and 2 keep the value
                // read from the level data at step 6.
                int sessionMode;
                if ((sessionMode = ShopScreen.getMode()) == 4) {
                    shotLimit = 8;
                } else if (sessionMode == 3) {
                    shotLimit = 1;
                } else if (sessionMode == 5) {
                    int added;
                    // Example: the first hole gives 5 and carriedShotLimit 5. Finishing it in 3
                    // shots lowers the carry to 4 in state 6, so the next hole allows 4.
                    if (firstHole) {
                        added = 5;
                        shotLimit = 5;
                        carriedShotLimit = shotLimit;
                    } else {
                        added = carriedShotLimit;
                        shotLimit = carriedShotLimit;
                    }
                    // totalShotLimit builds up per level for the mode 5 summary.
                    totalShotLimit += added;
                }
            }
        } else if (step == 22) {
            // One short per halfTileW by halfTileH block of screen. Example with tileW 32 and the
            // default world size: 512 / 8 = 64 rows and 1024 / 16 = 64 columns.
            depthMap = new short[worldH / halfTileH][worldW / halfTileW];
        } else if (step == 23) {
            // The back buffer is the screen width plus one tile, raised to a whole number of
            // tiles. Example with screen width 240 and tileW 32: 272 is not a multiple of 32, so
            // it becomes 304, and 304 / 32 * 32 = 288 pixels.
            int width;
            if ((width = params[0] + tileW) % tileW != 0) {
                width += tileW;
            }
            backBuffer = Image.createImage(width / tileW * tileW, worldH);
            // Makes paint draw the whole buffer once before it switches to redrawing only scrolled
            // columns.
            bufferDirty = true;
        } else if (step >= 24 && step <= 29) {
            if (step == 29) {
                // Walks the map in the same diagonal order as drawTerrain, starting at the map
                // origin, and marks each cell's screen footprint in depthMap.
                int col = params[5];
                int row = params[6];
                // Uses the world size, which step 10 may have widened. Example with tileW 32: 1024
                // / 32 + 3 = 35 cells per pass and 512 / 8 + 12 = 76 passes.
                int cols = worldW / (halfTileW << 1) + 3;
                int rows = worldH / halfTileH + 12;
                for (int r = 0; r < rows; r++) {
                    int cellY = row;
                    int cellX = col;
                    // Each inner step adds 1 to both cell coordinates, which moves one tile width
                    // right on screen. Each pass starts half a tile lower than the last,
                    // alternately half a tile left (row - 1) and half a tile right (col + 1).
                    if ((r & 1) == 1) {
                        row--;
                    } else {
                        col++;
                    }
                    for (int c = 0; c < cols; c++) {
                        markDepth(++cellX, ++cellY);
                    }
                }
            }
        } else if (step == 30) {
            // Frees cached resources after parsing and marking, before the sprite queue for this
            // level is filled.
            Resources.clearCache();
        } else if (step == 31) {
            // Queues every object's sprite resources for the bank loads at steps 35 to 135. A type
            // 123 object also builds trackData. When the loop reaches the last object, the two
            // extra types 5000 and 5001, which loadLevel added beside it, are queued.
            int hasTrackCentre = 0;
            int count = objects.size();
            for (int i = 0; i < count; i++) {
                GameObject obj = (GameObject) objects.elementAt(i);
                SpriteBank.getInstance().enqueue(GameObject.getResourceIds(obj.type));
                if (obj.type == 123) {
                    trackData = obj.buildTrack();
                    hasTrackCentre = 1;
                }
                if (i == count - 1 && hasTrackCentre != 0) {
                    hasTrackCentre = 0;
                    SpriteBank.getInstance().enqueue(GameObject.getResourceIds(5000));
                    SpriteBank.getInstance().enqueue(GameObject.getResourceIds(5001));
                }
            }
        } else if (step >= 32 && step <= 34) {
            // Fixed entries: type 211, type 212 (the kind moveObject spawns on wall hits) and the
            // aim-dot sprite that paintAimDots fetches by the same id.
            if (step == 32) {
                SpriteBank.getInstance().enqueue(GameObject.getResourceIds(211));
            }
            if (step == 33) {
                SpriteBank.getInstance().enqueue(GameObject.getResourceIds(212));
            }
            if (step == 34) {
                SpriteBank.getInstance().enqueue(new int[]{131151});
            }
        } else if (step >= 35 && step <= 135) {
            // Steps 35 to 135 load sprite bank entries 0 to 100.
            SpriteBank.getInstance().load(step - 35);
        } else if (step >= 136 && step <= 160) {
            // A timer of 0 keeps the ticker hidden until showMessage starts it.
            if (step == 136) {
                messageTimer = 0;
            }
            // The HUD sprites are made only on a first load. Once they are kept (keepSprites), step
            // 161 rewinds the existing ones instead.
            if (!keepSprites) {
                if (step == 137) {
                    // Both finish sprites play once (repeat 1), so isFinished can become true; the
                    // celebration and state 6 wait for that.
                    holedSprite = new Sprite(131258);
                    holedSprite.setSequence(0);
                    holedSprite.setRepeat(1);
                } else if (step == 138) {
                    holeInOneSprite = new Sprite(131261);
                    holeInOneSprite.setSequence(0);
                    holeInOneSprite.setRepeat(1);
                } else if (step == 139) {
                    // Drawn in the top-left HUD. Its bounds 0 and 1 place the counter text and the
                    // mode icon.
                    counterSprite = new Sprite(131170);
                } else if (step == 140) {
                    modeSprite = new Sprite(131176);
                } else if (step == 141) {
                    modeSprite.setSequence(0);
                } else if (step == 142) {
                    // The frame index is mode - 1. Any other mode leaves the sprite's current
                    // frame.
                    switch (mode) {
                        case 1:
                            modeSprite.setFrame(0);
                            break;
                        case 2:
                            modeSprite.setFrame(1);
                            break;
                        case 3:
                            modeSprite.setFrame(2);
                            break;
                        case 4:
                            modeSprite.setFrame(3);
                            break;
                        case 5:
                            modeSprite.setFrame(4);
                            break;
                    }
                } else {
                    // Steps 143 to 151 map to cases 0 to 8. Steps 147 and 148 create nothing, and
                    // steps 152 to 160 match no case.
                    switch (step - 143) {
                        case 0:
                            switch (mode) {
                                case 1:
                                    alertSprite = new Sprite(131172);
                                    break;
                                case 2:
                                    alertSprite = new Sprite(131182);
                                    break;
                                case 3:
                                    alertSprite = new Sprite(131179);
                                    break;
                                case 4:
                                    alertSprite = new Sprite(131168);
                                    // Only mode 4 creates the second warning sprite, which
                                    // advanceFrame starts on the last shot. Other modes skip it,
                                    // and the null check below allows for that.
                                    warnSprite = new Sprite(131172);
                                    break;
                                case 5:
                                    alertSprite = new Sprite(131169);
                                    break;
                            }
                            // mode must be 1 to 5 by this step so that alertSprite has been
                            // created.
                            alertSprite.setSequence(0);
                            alertSprite.setRepeat(1);
                            if (warnSprite != null) {
                                warnSprite.setSequence(0);
                                warnSprite.setRepeat(1);
                            }
                            break;
                        case 1:
                            powerMeterSprite = new Sprite(131175);
                            break;
                        case 2:
                            needleSprite = new Sprite(131173);
                            break;
                        case 3:
                            lastPowerSprite = new Sprite(131237);
                            break;
                        case 4:
                        case 5:
                            break;
                        case 6:
                            tickerSprite = new Sprite(131275);
                            break;
                        case 7:
                            // Played once each time a launcher fires in state 19, at the
                            // launcher's screen position offset by GameObject.launcherFrame.
                            launchSprite = new Sprite(131201);
                            launchSprite.setSequence(0);
                            launchSprite.setRepeat(1);
                            break;
                        case 8:
                            overlaySprite = new Sprite(-1);
                            break;
                    }
                }
            }
        } else if (step == 161) {
            // Rewinds the one-shot sprites so they can play again on this level. The step runs in
            // every load but acts only while keepSprites is still set from step 162 of an earlier
            // load.
            if (keepSprites) {
                holedSprite.setSequence(0);
                holeInOneSprite.setSequence(0);
                alertSprite.setSequence(0);
                launchSprite.setSequence(0);
                if (warnSprite != null) {
                    warnSprite.setSequence(0);
                }
            }
        } else if (step == 162 && firstHole) {
            // The first hole of a round keeps its sprites for later loads and marks a reload as pending.
            keepSprites = true;
            pendingLoad = true;
        }
        // Steps 163 to 167 are never matched above, so they only act here, on a round's first hole
        // in non-trial play.
        if (firstHole && !ChallengeScreen.isChallengeActive()) {
            switch (step) {
                case 163:
                    // Starts the round with no retry offer; in a challenge, markLost sets it on a
                    // loss.
                    offerRetry = false;
                    break;
                case 164:
                    // Slot sprites for the five-slot row of the result dialog. bonusSprite is the
                    // mode 2 pickup icon shown in the briefing.
                    filledSlotSprite = new Sprite(131193);
                    emptySlotSprite = new Sprite(131194);
                    if (mode == 2) {
                        bonusSprite = new Sprite(131196);
                    }
                    break;
                case 165:
                    // Briefing dialog painted in state 8. State 9 or state 10 later replaces it
                    // with a new Dialog.
                    dialog = new Dialog();
                    dialog.init(1, 7, 1);
                    dialog.hideBack = true;
                    break;
                case 166: {
                    int levelCount = ShopScreen.getLevelCount();
                    String levelName = Resources.getString(ShopScreen.getLevelNameId());
                    String modeText = null;
                    switch (mode) {
                        case 1:
                            modeText = Resources.getString(115);
                            break;
                        case 2:
                            modeText = Resources.getString(116);
                            break;
                        case 3:
                            modeText = Resources.getString(117);
                            break;
                        case 4:
                            modeText = Resources.getString(118);
                            break;
                        case 5:
                            modeText = Resources.getString(119);
                            break;
                    }
                    String[] args = new String[1];
                    // Rows 0 to 2 are the same in every mode: heading, level name and mode name.
                    // Rows from 3 on depend on the mode.
                    dialog.addLine(0, 1, Resources.getString(120), null, 0);
                    dialog.addLine(1, 1, levelName, null, 0);
                    // Each \\n in these strings is a two-character backslash-n sequence in the
                    // text, not a newline character.
                    dialog.addLine(2, 1, "\\n" + modeText + "\\n", null, 0);
                    String text;
                    switch (mode) {
                        case 1:
                            // The shot count shown is the limit just set at step 21, which runs
                            // before this step.
                            args[0] = "" + shotLimit;
                            text = Resources.formatString(Resources.getString(122), args);
                            dialog.addLine(3, 1, text, null, 0);
                            dialog.addLine(4, 1, "\\n" + Resources.getString(123), null, 0);
                            break;
                        case 2:
                            args[0] = "50";
                            text = Resources.formatString(Resources.getString(124), args);
                            dialog.addLine(3, 1, text + "\\n", null, 0);
                            // bonusSprite exists only in mode 2 (created at step 164), so it is
                            // passed only in this case.
                            dialog.addAnimatedItem(4, 1, null, bonusSprite, 0);
                            // 5 matches the 5000 ms added per type 12 pickup in moveObject.
                            args[0] = "5";
                            text = Resources.formatString(Resources.getString(125), args);
                            dialog.addLine(5, 1, text, null, 0);
                            dialog.addLine(6, 1, "\\n" + Resources.getString(126), null, 0);
                            break;
                        case 3:
                            dialog.addLine(3, 1, Resources.getString(127), null, 0);
                            break;
                        case 4: {
                            String[] pair = new String[2];
                            // 8 and 6 match the mode 4 shot count and the starCount value that
                            // stops the blockers.
                            pair[0] = "8";
                            pair[1] = "6";
                            text = Resources.formatString(Resources.getString(128), pair);
                            dialog.addLine(3, 1, text, null, 0);
                            dialog.addLine(4, 1, "\\n" + Resources.getString(129), null, 0);
                            break;
                        }
                        case 5:
                            // Mode 5 shows how many levels the round has, taken from ShopScreen.
                            args[0] = "" + levelCount;
                            text = Resources.formatString(Resources.getString(130), args);
                            dialog.addLine(3, 1, text, null, 0);
                            dialog.addLine(4, 1, "\\n" + Resources.getString(131), null, 1);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 167:
                    // layoutDialog reads the canvas attached at step 3 and the fonts from
                    // setFonts.
                    layoutDialog();
                    break;
                default:
                    break;
            }
        }
    }

    public final void unloadLevel() {
        // Frees per-level data so a new level can load. tileMap, ball, vehicle, the HUD sprites
        // and the tile tables stay until the next load replaces them.
        backBuffer = null;
        Resources.clearCache();
        terrainData = null;
        wallData = null;
        wallHitTimes = null;
        aimZones = null;
        levelBytes = null;
        if (objects != null) {
            // Each object is released before the list itself is dropped.
            for (int i = 0; i < objects.size(); i++) {
                ((GameObject) objects.elementAt(i)).release();
            }
            objects = null;
        }
        if (bonusSprite != null) {
            bonusSprite.release();
            bonusSprite = null;
        }
        // Clearing statusText means showMessage must not be called again until the next intro has
        // set it.
        pendingLoad = false;
        statusText = null;
        if (canvas != null) {
            canvas.clearWords();
            canvas = null;
        }
    }

    public final void releaseSprites() {
        // Frees the HUD sprites and the dialog made during loading. Every field is null-checked,
        // so a second call, or a call before any load, does nothing. The next load recreates them
        // at steps 137 to 151 only while keepSprites is false.
        if (holedSprite != null) {
            holedSprite.release();
            holedSprite = null;
        }
        if (holeInOneSprite != null) {
            holeInOneSprite.release();
            holeInOneSprite = null;
        }
        if (counterSprite != null) {
            counterSprite.release();
            counterSprite = null;
        }
        if (modeSprite != null) {
            modeSprite.release();
            modeSprite = null;
        }
        if (alertSprite != null) {
            alertSprite.release();
            alertSprite = null;
        }
        if (warnSprite != null) {
            warnSprite.release();
            warnSprite = null;
        }
        if (powerMeterSprite != null) {
            powerMeterSprite.release();
            powerMeterSprite = null;
        }
        if (needleSprite != null) {
            needleSprite.release();
            needleSprite = null;
        }
        if (lastPowerSprite != null) {
            lastPowerSprite.release();
            lastPowerSprite = null;
        }
        if (tickerSprite != null) {
            tickerSprite.release();
            tickerSprite = null;
        }
        if (overlaySprite != null) {
            overlaySprite.release();
            overlaySprite = null;
        }
        if (dialog != null) {
            dialog.release();
            dialog = null;
        }
    }

    public GameEngine() {
        new TileRenderer();
        MathUtil.init();
        // Tile sizes all come from the width of one sprite. Example with width 32: tileH 16,
        // halfTileW 16, halfTileH 8, worldW 1024 and worldH 512.
        tileH = (tileW = new Sprite(Resources.loadImage(131134, true), true).getWidth()) / 2;
        halfTileW = tileW >> 1;
        halfTileH = tileH >> 1;
        // These are static, so load step 10 keeps any widening to the screen size for later levels
        // until the next engine is built.
        worldW = tileW << 6 >> 1;
        worldH = tileH << 6 >> 1;
    }

    private void setGameState(int state) {
        // Enters a state: it records the state, restarts its clock and does the entry work below.
        // prevState takes the same value, so resume after a pause returns here.
        gameState = state;
        prevState = gameState;
        stateStartTime = timeNow;
        switch (state) {
            case 0: {
                // Entering aim moves the vehicle onto the ball and puts the hole, ball and vehicle
                // in state 1. The vehicle then turns toward the aim zone's target, and speed and
                // power start at 0.
                vehicle.x = ball.x;
                vehicle.y = ball.y;
                vehicle.z = ball.z;
                GameObject hole;
                if ((hole = findHole(1)) != null) {
                    hole.setState(1);
                }
                ball.setState(1);
                vehicle.setState(1);
                alignAim();
                currentSpeed = 0;
                chargePower = 0;
                return;
            }
            case 1:
                currentSpeed = 0;
                chargePower = 0;
                return;
            case 2:
                // State 2 waits for the vehicle to leave its state 5 before it launches.
                vehicle.setState(5);
                messageTimer = 0;
                return;
            case 5:
                // The ball's state 7 is set as it drops into the hole; state 5 waits 2 s after
                // this.
                ball.setState(7);
                return;
            case 6:
                // The end animation places the vehicle 1000 units back from the ball on both axes,
                // at ground height. The first end reached in a round also marks the hint as shown;
                // the return and the break both end the method.
                vehicle.setState(11);
                vehicle.x = ball.x - 1000;
                vehicle.y = ball.y - 1000;
                vehicle.z = getHeightAt(vehicle.x, vehicle.y);
                blinkOn = false;
                blinkOff = false;
                if (!hintShown) {
                    hintShown = true;
                    return;
                }
                break;
            case 7:
                vehicle.setState(12);
                vehicle.x = ball.x - 1000;
                vehicle.y = ball.y - 1000;
                vehicle.z = getHeightAt(vehicle.x, vehicle.y);
                blinkOn = false;
                blinkOff = false;
                if (!hintShown) {
                    hintShown = true;
                    return;
                }
                break;
            case 9: {
                // Builds the mode 5 dialog. The text depends on whether Cursor position is 0 and
                // on firstHole, and the count shown is shotLimit on the first hole and
                // carriedShotLimit afterwards. Outside mode 5 the dialog stays empty.
                dialog = new Dialog();
                dialog.init(1, 4, 1);
                if (mode == 5) {
                    String[] args = new String[1];
                    if (Cursor.getPosition() == 0) {
                        if (firstHole) {
                            dialog.addLine(0, 1, Resources.getString(139), null, 0);
                            String text = Resources.getString(140);
                            args[0] = "" + shotLimit;
                            dialog.addLine(1, 1, "\\n" + Resources.formatString(text, args), null, 0);
                            dialog.addLine(2, 1, "\\n" + Resources.getString(141), null, 0);
                        } else {
                            dialog.addLine(0, 1, Resources.getString(142), null, 0);
                            String text = Resources.getString(143);
                            args[0] = "" + carriedShotLimit;
                            dialog.addLine(1, 1, "\\n" + Resources.formatString(text, args), null, 0);
                            dialog.addLine(2, 1, "\\n" + Resources.getString(144), null, 0);
                        }
                    } else if (firstHole) {
                        dialog.addLine(0, 1, Resources.getString(132), null, 0);
                        String text = Resources.getString(133);
                        args[0] = "" + shotLimit;
                        dialog.addLine(1, 1, "\\n" + Resources.formatString(text, args), null, 0);
                        dialog.addLine(2, 1, "\\n" + Resources.getString(134), null, 0);
                    } else {
                        dialog.addLine(0, 1, Resources.getString(135), null, 0);
                        dialog.addLine(1, 1, "\\n" + Resources.getString(136), null, 0);
                        String text = Resources.getString(137);
                        args[0] = "" + carriedShotLimit;
                        dialog.addLine(2, 1, "\\n" + Resources.formatString(text, args), null, 0);
                        dialog.addLine(3, 1, "\\n" + Resources.getString(138), null, 0);
                    }
                }
                layoutDialog();
                break;
            }
            case 17:
                // Ball state 4 starts its lost sequence; state 17 waits for the ball to report 7
                // before respawning it.
                ball.setState(4);
                return;
            case 19:
                // Clearing pressedKeys means only a press made after the launcher grabs the ball
                // can fire it.
                launchPromptShown = true;
                pressedKeys = 0;
                return;
            case 20:
                return;
            default:
                break;
        }
    }

    private GameObject findHole(int type) {
        // Returns the first object of type 1 in list order, or null when there is none.
        int count = objects.size();
        for (int i = 0; i < count; i++) {
            GameObject obj;
            if ((obj = (GameObject) objects.elementAt(i)).type == 1) {
                return obj;
            }
        }
        return null;
    }

    public static int getTrackValue(int row, int col) {
        // Valid only after load step 31 has found a type 123 object.
        return trackData[row][col];
    }

    public final int getTimeNow() {
        return timeNow;
    }

    private final int getStateElapsed() {
        return timeNow - stateStartTime;
    }

    public static void setScreenSize(int width, int height) {
        // Static, so it can be called before any engine exists. Step 10, step 23, updateCamera and
        // paint read these values.
        params[0] = width;
        params[1] = height;
    }

    public final int getShotCount() {
        return shotCount;
    }

    private void resetObjects() {
        for (int i = 0; i < objects.size(); i++) {
            GameObject obj;
            if ((obj = (GameObject) objects.elementAt(i)) != null) {
                // Null entries are skipped.
                obj.setState(1);
            }
        }
    }

    private void setupStartStep(int step) {
        // Runs before the first frame. It keeps the frame hidden until advanceFrame judges the
        // intro or dialog ready.
        if (step == 17) {
            updateCamera(0);
            frameReady = false;
        } else if (step == 18) {
            int count = objects.size();
            for (int i = 0; i < count; i++) {
                GameObject obj = (GameObject) objects.elementAt(i);
                // Every object, including ball and vehicle, is set onto the ground height of its
                // cell.
                obj.z = getHeightAt(obj.x, obj.y);
            }
        }
        if (step == 19) {
            // Places the ball on the respawn point that step 7 set to the start position.
            respawnBall();
        }
    }

    /**
     * Runs one display frame. First at most one queued input flag is handled, and each branch
     * clears only its own flag. Otherwise animations and timers advance, and the state machine
     * runs in fixed 20 ms steps until timeNow reaches tickTotal. States 12, 13 and 14 are set only
     * here, after the result and retry dialogs.
     */
    public final int advanceFrame(int elapsed) {
        if (paused) {
            paused = false;
        }
        // OK moves from the briefing to play (through the mode 5 dialog first in mode 5), from the
        // mode 5 dialog to play, and from the result dialog to exit 12.
        if (pressedOk) {
            pressedOk = false;
            if (gameState == 8) {
                if (mode == 5) {
                    setGameState(9);
                } else {
                    setGameState(15);
                    refreshSoftKeys = true;
                }
            } else if (gameState == 9) {
                setGameState(15);
                refreshSoftKeys = true;
            } else if (gameState == 10) {
                frameReady = false;
                firstHole = false;
                // Written directly, not through setGameState, so no entry work runs and prevState
                // keeps the result state.
                gameState = 12;
            }
        } else if (pressedRetry) {
            pressedRetry = false;
            if (gameState == 11) {
                frameReady = false;
                firstHole = false;
                gameState = 13;
            }
        } else if (pressedQuit) {
            pressedQuit = false;
            if (gameState == 11) {
                frameReady = false;
                firstHole = false;
                gameState = 14;
            }
        } else if (pressedPause) {
            // Pause writes state 21 directly and leaves prevState for resume. This branch needs
            // the canvas attached at load step 3.
            pressedPause = false;
            Resources.clearTitles();
            canvas.requestPause(true);
            paused = true;
            Resources.showMessage(13, Resources.getString(6));
            gameState = 21;
        } else if (cheatHole) {
            cheatHole = false;
            refreshSoftKeys = true;
            messageTimer = 0;
            // The first shot makes shotCount 1 even without going through state 3.
            if (shotCount == 0) {
                shotCount = 1;
            }
            if (mode == 4) {
                starCount = 14;
            }
            GameObject hole;
            (hole = findHole(1)).setState(2);
            ball.x = hole.x;
            ball.y = hole.y;
            ball.z = hole.z;
            ball.velocityX = 0;
            ball.velocityY = 0;
            ball.velocityZ = 10;
            setGameState(4);
            moveObject(ball);
            if (mode == 4) {
                stopMovingObjects();
            }
        } else if (cheatGiveUp) {
            // Forces a loss. Mode 2 empties the clock and other modes use up the shots, and
            // pendingTransition 5 moves to state 7 at the start of the next simulation step.
            cheatGiveUp = false;
            refreshSoftKeys = true;
            markLost();
            messageTimer = 0;
            if (mode == 2) {
                timeLimit = 0;
            } else {
                shotCount = shotLimit;
            }
            pendingTransition = 5;
        } else {
            // Dialog animations run only in the four dialog states.
            if ((gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11) && dialog != null) {
                dialog.update(elapsed);
            }
            for (int i = 0; i < objects.size(); i++) {
                // update runs once per frame with the real elapsed ms; think runs once per 20 ms
                // step further down.
                GameObject obj = (GameObject) objects.elementAt(i);
                obj.update(elapsed);
            }
            // With shotLimit of 10 or more, each full second of play in the aiming, charging and
            // shot states costs 1000 / shotLimit of timeBudget. Example: shotLimit 20 costs 50 a
            // second.
            if (hasManyShots() && shotCount > 0
                    && (gameState == 0 || gameState == 1 || gameState == 3 || gameState == 4)) {
                playTimeAccum += elapsed;
                // At most one second is charged per frame and the rest is kept, so a frame of 2500
                // ms charges one second now and carries 1500 over.
                if (playTimeAccum > 1000) {
                    playTimeAccum -= 1000;
                    timeBudget -= 1000 / shotLimit;
                }
            }
            // The hole-in-one sprite plays for a first-shot finish outside mode 3, and the holed
            // sprite otherwise. paint chooses the same sprite by the same test.
            if (celebrating) {
                if (mode != 3 && shotCount == 1) {
                    holeInOneSprite.update(elapsed);
                    if (holeInOneSprite.isFinished()) {
                        celebrating = false;
                    }
                } else {
                    holedSprite.update(elapsed);
                    if (holedSprite.isFinished()) {
                        celebrating = false;
                    }
                }
            }
            // When the launch sprite finishes it is hidden and set back to frame 0 for the next
            // launcher.
            if (launchShown) {
                launchSprite.update(elapsed);
                if (launchSprite.isFinished()) {
                    launchShown = false;
                    launchSprite.setFrame(0);
                }
            }
            // The mode 2 countdown only starts after the first shot (timerActive), pauses in the
            // result, pause and goal states, and stops at 0. updateSecondsLeft then turns what is left
            // into whole seconds.
            if (mode == 2 && gameState != 8 && gameState != 10 && gameState != 11
                    && gameState != 5 && gameState != 20 && gameState != 6 && gameState != 7) {
                if (timerActive && timeLimit > 0) {
                    timeLimit -= elapsed;
                    if (timeLimit < 0) {
                        timeLimit = 0;
                    }
                }
                // Called every frame in mode 2, even before timerActive, so secondsLeft shows the
                // full limit from the start of the level.
                updateSecondsLeft();
            }
            // When the alert finishes, the mode icon starts blinking, except in mode 4, where the
            // warning sprite starts the blink instead.
            if (alertShown) {
                alertSprite.update(elapsed);
                if (alertSprite.isFinished()) {
                    alertShown = false;
                    // In mode 4 the finished alert starts no blink. There the finished warning
                    // sprite starts it instead.
                    if (mode != 4) {
                        blinkOn = true;
                        if (mode == 1 || mode == 5) {
                            blinkTimer = 300;
                        } else if (mode == 2) {
                            blinkTimer = 200;
                        }
                    }
                }
            }
            if (warnShown) {
                // Plays only in mode 4, because only that mode creates warnSprite and sets
                // warnShown.
                warnSprite.update(elapsed);
                if (warnSprite.isFinished()) {
                    warnShown = false;
                    if (mode == 4) {
                        blinkOn = true;
                        blinkTimer = 300;
                    }
                }
            }
            // Blink cycle of the HUD mode icon: on phase, then off phase, repeating until stopped.
            if (blinkOn || blinkOff) {
                // Phase lengths in ms, on then off: modes 1, 4 and 5 use 300 and 150; mode 2 uses
                // 200 and 100; mode 3 uses 3000 and 300. paint hides the icon only during the off
                // phase.
                blinkTimer -= elapsed;
                if (blinkTimer <= 0) {
                    if (blinkOn) {
                        blinkOn = false;
                        blinkOff = true;
                        if (mode != 1 && mode != 4) {
                            if (mode == 2) {
                                blinkTimer = 100;
                            } else if (mode == 3) {
                                blinkTimer = 300;
                            } else if (mode == 5) {
                                blinkTimer = 150;
                            }
                        } else {
                            blinkTimer = 150;
                        }
                    } else if (blinkOff) {
                        blinkOff = false;
                        // blinkOnce turns the blink into a single cycle. The first shot in
                        // mode 2 uses it, so that blink stops after one on-off.
                        if (blinkOnce) {
                            blinkOnce = false;
                        } else {
                            blinkOn = true;
                            if (mode != 1 && mode != 4) {
                                if (mode == 2) {
                                    blinkTimer = 200;
                                } else if (mode == 3) {
                                    blinkTimer = 3000;
                                } else if (mode == 5) {
                                    blinkTimer = 300;
                                }
                            } else {
                                blinkTimer = 300;
                            }
                        }
                    }
                }
            }
            // Alert triggers: modes 1 and 5 alert while aiming the last shot (shotCount ==
            // shotLimit - 1); mode 2 at secondsLeft 5; mode 4 at starCount 6, with the warning on the
            // last shot. None starts while a blink is running.
            switch (mode) {
                case 1:
                    // These tests run every frame. Setting alertShown again while the alert plays
                    // has no further effect. Once the blink it starts is running, the alert cannot
                    // start again.
                    if (gameState == 0 && shotCount == shotLimit - 1 && !blinkOn && !blinkOff) {
                        alertShown = true;
                    }
                    break;
                case 2:
                    if (secondsLeft == 5 && !blinkOn && !blinkOff) {
                        alertShown = true;
                    }
                    break;
                case 4:
                    if (starCount == 6 && !blinkOn && !blinkOff) {
                        alertShown = true;
                    }
                    if (gameState == 0 && shotCount == shotLimit - 1 && !blinkOn && !blinkOff) {
                        warnShown = true;
                    }
                    break;
                case 5:
                    if (gameState == 0 && shotCount == shotLimit - 1 && !blinkOn && !blinkOff) {
                        alertShown = true;
                    }
                    break;
                default:
                    break;
            }
            // The message timer does not run during the intro, so a message set then waits until
            // the intro ends.
            if (!inIntro && messageTimer > 0) {
                messageTimer -= elapsed;
            }
            tickTotal += elapsed;
            // From five seconds of total time on, every frame refreshes the soft keys.
            if (tickTotal >= 5000) {
                // Sets the flag every frame from then on, so the soft keys are rebuilt each frame
                // after the first five seconds.
                refreshSoftKeys = true;
            }
            // Keeps simulated time between 120 ms behind and 20 ms ahead of real time. Example:
            // after a 500 ms stall timeNow is pulled to 120 ms behind and the loop runs 6 steps;
            // the rest of the stall is dropped from simulation time.
            if (timeNow < tickTotal - 120) {
                timeNow = tickTotal - 120;
            }
            if (timeNow > tickTotal + 20) {
                timeNow = tickTotal + 20;
            }
            // Fixed 20 ms simulation steps.
            while (timeNow < tickTotal) {
                timeNow += 20;
                // Transitions requested in an earlier step are applied before this step's state
                // handling, so markLost has always run before state 6 or 7 begins.
                if (pendingTransition != -1) {
                    int pending = pendingTransition;
                    pendingTransition = -1;
                    switch (pending) {
                        case 4:
                            setGameState(6);
                            break;
                        case 5:
                            setGameState(7);
                            break;
                        default:
                            break;
                    }
                }
                // Keys are read once per step, so a handler that clears pressedKeys affects only
                // later steps.
                int keys = pressedKeys;
                // In this labelled block, break stateStep skips the result-dialog code after the
                // switch. The plain breaks in states 6 and 7 fall into it.
                stateStep: {
                    switch (gameState) {
                        case 0:
                            // Aiming ignores keys during the intro. Afterwards the respawn point
                            // follows the ball, so a ball lost later returns to where this aim
                            // began.
                            if (!inIntro) {
                                if (checkRoundEnded()) {
                                    markLost();
                                    pendingTransition = 5;
                                } else {
                                    params[2] = ball.x;
                                    params[3] = ball.y;
                                    // Until the hint is done, all keys wait. Message 187 blocks
                                    // everything (updateCamera swaps it for 188 on a camera key).
                                    // With any other message a left or right press switches to
                                    // 189, and only while 189 shows do steering and charging act.
                                    if (!hintShown) {
                                        if (messageId == 187
                                                || messageId != 189 && (keys & 0x40) == 0 && (keys & 0x80) == 0) {
                                            break stateStep;
                                        }
                                        if (messageId != 189) {
                                            showMessage(189);
                                        }
                                    }
                                    // Steering speeds up the longer a direction is held.
                                    // steerAccum grows by one per step up to 60, the angle moves
                                    // by steerAccum / 4 each step, and turning the other way first
                                    // resets it to 0. Example: held for 8 steps, the vehicle turns
                                    // 2 units per step.
                                    if ((keys & 0x40) != 0) {
                                        if (steerAccum < 0) {
                                            steerAccum = 0;
                                        }
                                        if (steerAccum < 60) {
                                            steerAccum++;
                                        }
                                        vehicle.angle += steerAccum >> 2;
                                    } else if ((keys & 0x80) != 0) {
                                        if (steerAccum > 0) {
                                            steerAccum = 0;
                                        }
                                        if (steerAccum > -60) {
                                            steerAccum--;
                                        }
                                        vehicle.angle += steerAccum >> 2;
                                    } else if ((keys & 0x400) != 0) {
                                        setGameState(1);
                                    } else {
                                        // With no key held the momentum is dropped, so the next
                                        // turn starts slowly again.
                                        steerAccum = 0;
                                    }
                                }
                            }
                            break stateStep;
                        // Charging. Releasing the key within 150 ms cancels back to aiming; after
                        // that the power swings up and down while the key is held, and a release
                        // fires.
                        case 1: {
                            if (checkRoundEnded()) {
                                markLost();
                                pendingTransition = 5;
                                break stateStep;
                            }
                            int sinceState;
                            if ((sinceState = timeNow - stateStartTime) < 150) {
                                if ((keys & 0x400) == 0) {
                                    setGameState(0);
                                }
                                break stateStep;
                            }
                            int power;
                            // Power gains 333/512 per ms. The mask 0x7ff wraps it every 2048, and
                            // values above 1023 are folded back down. Example: 800 ms held gives
                            // 650 * 333 >> 9 = 422; 1800 ms gives 1073, which folds to 974.
                            if ((power = (sinceState - 150) * 333 >> 9 & 0x7ff) > 1023) {
                                power = 2047 - power;
                            }
                            chargePower = power;
                            // Scales power by speedScale percent. It is stored only while the key
                            // is held, so a release fires with the value from the step before.
                            int speed = power * speedScale / 100;
                            if ((keys & 0x400) == 0) {
                                // The needle frame at release is copied to lastPowerSprite, which
                                // paint shows during the next charge as the mark of the previous
                                // shot.
                                lastPowerSprite.setFrame(needleSprite.getFrameIndex());
                                setGameState(2);
                                break stateStep;
                            }
                            currentSpeed = speed;
                            break stateStep;
                        }
                        case 2:
                            // Waits for the vehicle to leave state 5. The first launch of the
                            // level starts the mode 2 clock and a single blink of the icon.
                            if (checkRoundEnded()) {
                                markLost();
                                pendingTransition = 5;
                                break stateStep;
                            }
                            if (vehicle.state != 5) {
                                setGameState(3);
                                if (!timerActive) {
                                    timerActive = true;
                                    if (mode == 2) {
                                        blinkOnce = true;
                                        blinkOn = true;
                                        blinkTimer = 200;
                                    }
                                }
                                vehicle.setState(1);
                            }
                            break stateStep;
                        case 3:
                            // Launch step: moveObject adds currentSpeed along the vehicle angle
                            // only while gameState is 3, so this single call makes the whole push.
                            moveObject(ball);
                            pressedKeys = 0;
                            shotCount++;
                            chargePower = 0;
                            if (!hasManyShots()) {
                                // With fewer than 10 shots each shot costs 1000 / (3 * shotLimit)
                                // of timeBudget, so shotLimit must not be 0 here. Example: shotLimit
                                // 5 costs 66.
                                timeBudget -= 1000 / (3 * shotLimit);
                            }
                            setGameState(4);
                            break stateStep;
                        case 4:
                            moveObject(ball);
                            // A turn ends only once moveObject has brought speed to exactly 0 and
                            // the ball is neither lost (state 17) nor held by a track (crashed).
                            // Outside mode 2 a stop on the last allowed shot loses; mode 2 loses
                            // when checkRoundEnded reports the clock at 0.
                            if (ball.speed == 0 && gameState != 17 && !crashed) {
                                if (mode != 2 && shotCount == shotLimit) {
                                    markLost();
                                    pendingTransition = 5;
                                } else if (checkRoundEnded()) {
                                    markLost();
                                    pendingTransition = 5;
                                } else {
                                    setGameState(0);
                                }
                            }
                            // With cheatMode on, key bit 0x1000 during a moving ball moves it onto
                            // the hole and reruns the step, as the cheatHole branch of
                            // advanceFrame does.
                            if (cheatMode && (keys & 0x1000) != 0) {
                                GameObject hole;
                                if ((hole = findHole(1)) != null) {
                                    ball.x = hole.x;
                                    ball.y = hole.y;
                                    ball.z = hole.z;
                                }
                                ball.velocityX = 0;
                                ball.velocityY = 0;
                                ball.velocityZ = 10;
                                if (shotCount < 1) {
                                    shotCount = 1;
                                }
                                setGameState(4);
                                moveObject(ball);
                            }
                            break stateStep;
                        case 5:
                            // Waits 2 s after the ball drops, then moves the respawn point to the
                            // ball and starts the celebration.
                            if (getStateElapsed() > 2000) {
                                params[2] = ball.x;
                                params[3] = ball.y;
                                setGameState(20);
                            }
                            break stateStep;
                        case 6:
                            // State 6 waits for the vehicle to leave state 11 and for the matching
                            // celebration sprite to finish. holeInOneSprite is used only for a
                            // first-shot finish outside mode 3.
                            if (vehicle.state != 11 && (mode == 3 && holedSprite.isFinished()
                                    || mode != 3 && shotCount == 1 && holeInOneSprite.isFinished()
                                    || shotCount > 1 && holedSprite.isFinished())) {
                                // Finishing under the shot count in a level with more than 3 shots
                                // takes one from carriedShotLimit. State 7 gives one back in mode 5 when
                                // shotLimit is under 7.
                                if (shotCount < shotLimit && shotLimit > 3) {
                                    carriedShotLimit--;
                                }
                                // A plain break here leaves the switch and runs the result-dialog
                                // code below.
                                setGameState(10);
                                break;
                            }
                            break stateStep;
                        case 7:
                            // Waits for the vehicle to finish its end animation. A challenge loss,
                            // where markLost set offerRetry, goes to the retry dialog instead of
                            // the result.
                            if (vehicle.state != 12) {
                                if (offerRetry) {
                                    setGameState(11);
                                    break;
                                }
                                if (mode == 5 && shotLimit < 7) {
                                    carriedShotLimit++;
                                }
                                setGameState(10);
                                break;
                            }
                            break stateStep;
                        case 15:
                            // Start of play. The respawn point goes back to the level start and
                            // one physics step settles the ball, then aiming begins. alignAim is
                            // called again after setGameState(0) has already aimed.
                            params[2] = params[7];
                            params[3] = params[8];
                            moveObject(ball);
                            setGameState(0);
                            alignAim();
                            // Mode 3 starts a long blink of the icon: 3000 ms on and 300 ms off,
                            // repeating.
                            if (mode == 3) {
                                blinkOn = true;
                                blinkTimer = 3000;
                            }
                            refreshSoftKeys = true;
                            break stateStep;
                        case 17:
                            // Waits until the ball finishes its lost sequence, then respawns it
                            // and lets state 4 end the turn normally.
                            if (ball.state == 7) {
                                respawnBall();
                                setGameState(4);
                            }
                            break stateStep;
                        case 18:
                            // The teleport pause lasts 1 s before the ball resumes as a moving
                            // ball.
                            if (getStateElapsed() > 1000) {
                                ball.setState(1);
                                setGameState(4);
                            }
                            break stateStep;
                        case 19:
                            // The launcher's animation phase sets the throw. offset swings from
                            // -2000 to 2000 and the upward speed from 14000 to 20000 over one
                            // period, and launcher type 41 to 44 picks the axis and sign. Example
                            // with period 400 and phase 100: offset 0, velocityZ 20000 - 100 *
                            // 6000 / 200 = 17000. The period must be at least 4.
                            if ((keys & 0x4000000) != 0) {
                                launchPromptShown = false;
                                launchShown = true;
                                ball.velocityX = 0;
                                int period = launcher.animator.getLength();
                                int phase = launcher.getElapsed() % period;
                                int offset = (Math.abs(period / 2 - phase) - period / 4) * 2000 / (period / 4);
                                if (launcher.type == 42) {
                                    ball.velocityY = offset;
                                } else if (launcher.type == 43) {
                                    ball.velocityY = -offset;
                                } else if (launcher.type == 44) {
                                    ball.velocityX = offset;
                                } else if (launcher.type == 41) {
                                    ball.velocityX = -offset;
                                }
                                ball.velocityZ = 20000 - Math.abs(period / 2 - phase) * 2000 * 3 / (period / 2);
                                ball.speed = 1700;
                                // The ball starts 15000 above the launcher, and the launcher goes
                                // to state 10.
                                ball.z = launcher.z + 15000;
                                pressedKeys = 0;
                                launcher.setState(10);
                                moveObject(ball);
                                setGameState(4);
                            }
                            break stateStep;
                        case 20:
                            // Lasts one step: it starts the celebration and queues state 6 for the
                            // next step. In mode 3 every ball holed counts toward holesInOne.
                            celebrating = true;
                            if (mode == 3) {
                                holesInOne++;
                            }
                            pendingTransition = 4;
                            break stateStep;
                        default:
                            break stateStep;
                    }
                    // Reached only from states 6 and 7 after they set state 10 or 11. ShopScreen
                    // counters and totals are updated once per result screen here.
                    refreshSoftKeys = true;
                    switch (gameState) {
                        case 10: {
                            // Challenge results go to QuestGame and others to ShopScreen. The end
                            // of a sequence or round switches the dialog to its totals through
                            // showDetails.
                            if (ChallengeScreen.isChallengeActive()) {
                                if (QuestGame.isLastIndex()) {
                                    QuestGame.addFullSequenceScore();
                                }
                            } else {
                                ShopScreen.countResult();
                                if (ShopScreen.isComplete()) {
                                    ShopScreen.completeRound();
                                }
                            }
                            canvas.clearWords();
                            // Totals build up across levels until startRound clears them.
                            totalShots += shotCount;
                            if (mode == 2) {
                                totalSecondsUsed += secondsUsed;
                            }
                            if (mode == 4) {
                                totalStars += starCount;
                            }
                            // The result dialog is rebuilt each time this state is reached.
                            dialog = new Dialog();
                            dialog.init(1, 7, 1);
                            int sessionMode;
                            if (ChallengeScreen.isChallengeActive()) {
                                sessionMode = 1;
                            } else {
                                sessionMode = ShopScreen.getMode();
                            }
                            if (ChallengeScreen.isChallengeActive()) {
                                // The challenge result shows the position in the sequence and the
                                // QuestGame mode name, then either the sequence score or this
                                // level's shots.
                                int index = QuestGame.getIndex();
                                int total = QuestGame.getSequenceLength();
                                String[] args = new String[2];
                                if (QuestGame.isLastIndex()) {
                                    showDetails = true;
                                } else {
                                    showDetails = false;
                                }
                                dialog.addLine(0, 1, Resources.getString(63), null, 0);
                                String text = Resources.getString(145);
                                args[0] = "" + index;
                                args[1] = "" + total;
                                String line = Resources.formatString(text, args);
                                dialog.addLine(1, 1, "\\n" + line, null, 0);
                                switch (QuestGame.getMode()) {
                                    case 0:
                                        line = Resources.getString(103);
                                        break;
                                    case 1:
                                        line = Resources.getString(104);
                                        break;
                                    case 2:
                                        line = Resources.getString(105);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.addLine(2, 1, line, null, 0);
                                if (showDetails) {
                                    String progressText = Resources.getString(121);
                                    args[0] = "" + QuestGame.getScoreForMode();
                                    args[1] = "" + QuestGame.getItemCount();
                                    dialog.addLine(3, 1, "\\n" + Resources.formatString(progressText, args), null, 0);
                                    dialog.addLine(4, 1, "\\n" + Resources.getString(67), null, 0);
                                } else {
                                    String shotsText = Resources.getString(146);
                                    args[0] = "" + shotCount;
                                    args[1] = "" + shotLimit;
                                    dialog.addLine(3, 1, "\\n" + Resources.formatString(shotsText, args), null, 0);
                                }
                            } else {
                                // row tracks the first free dialog row after the score line; the
                                // slot caption and the slot row go there.
                                int row = 0;
                                dialog.hideBack = true;
                                String levelName = Resources.getString(ShopScreen.getLevelNameId());
                                String modeText = null;
                                switch (sessionMode) {
                                    case 1:
                                        modeText = Resources.getString(115);
                                        break;
                                    case 2:
                                        modeText = Resources.getString(116);
                                        break;
                                    case 3:
                                        modeText = Resources.getString(117);
                                        break;
                                    case 4:
                                        modeText = Resources.getString(118);
                                        break;
                                    case 5:
                                        modeText = Resources.getString(119);
                                        break;
                                    default:
                                        break;
                                }
                                int hole = ShopScreen.getHole();
                                int levelCount = ShopScreen.getLevelCount();
                                String[] args = new String[2];
                                if (ShopScreen.isComplete()) {
                                    showDetails = true;
                                } else {
                                    showDetails = false;
                                }
                                dialog.addLine(0, 1, levelName, null, 0);
                                dialog.addLine(1, 1, "", null, 0);
                                dialog.addLine(2, 1, modeText, null, 0);
                                // The per-level view adds a level counter on row 3 and so moves
                                // the score to row 4. The totals view puts the score on row 3.
                                if (!showDetails) {
                                    String text = Resources.getString(145);
                                    args[0] = "" + hole;
                                    args[1] = "" + levelCount;
                                    dialog.addLine(3, 1, Resources.formatString(text, args), null, 0);
                                }
                                switch (sessionMode) {
                                    case 1: {
                                        String text = Resources.getString(146);
                                        if (showDetails) {
                                            args[0] = "" + totalShots;
                                            args[1] = "" + ShopScreen.getShotTotal();
                                        } else {
                                            args[0] = "" + shotCount;
                                            args[1] = "" + shotLimit;
                                        }
                                        String formatted = Resources.formatString(text, args);
                                        if (showDetails) {
                                            dialog.addLine(3, 1, "\\n" + formatted, null, 0);
                                            row = 4;
                                            break;
                                        }
                                        dialog.addLine(4, 1, "\\n" + formatted, null, 0);
                                        row = 5;
                                        break;
                                    }
                                    case 2: {
                                        String text;
                                        if (showDetails) {
                                            args[0] = "" + totalSecondsUsed;
                                            args[1] = "" + ShopScreen.getTimeTotal();
                                            text = Resources.getString(148);
                                        } else {
                                            args = new String[1];
                                            args[0] = "" + secondsLeft;
                                            text = Resources.getString(147);
                                        }
                                        String formatted = Resources.formatString(text, args);
                                        if (showDetails) {
                                            dialog.addLine(3, 1, "\\n" + formatted, null, 0);
                                            row = 4;
                                        } else {
                                            dialog.addLine(4, 1, "\\n" + formatted, null, 0);
                                            row = 5;
                                        }
                                        // The bonus line appears only in the totals view, on the
                                        // row after the score.
                                        if (showDetails && bonusSeconds > 0) {
                                            String[] bonusArgs = new String[1];
                                            bonusArgs[0] = "" + bonusSeconds;
                                            dialog.addLine(4, 1, Resources.formatString(Resources.getString(149), bonusArgs), null, 0);
                                            row = 5;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        String[] hitArgs = new String[1];
                                        hitArgs[0] = "" + holesInOne;
                                        String formatted = Resources.formatString(Resources.getString(150), hitArgs);
                                        if (showDetails) {
                                            dialog.addLine(3, 1, "\\n" + formatted, null, 0);
                                            row = 4;
                                            break;
                                        }
                                        dialog.addLine(4, 1, "\\n" + formatted, null, 0);
                                        row = 5;
                                        break;
                                    }
                                    case 4: {
                                        String text = Resources.getString(151);
                                        if (showDetails) {
                                            args[0] = "" + totalStars;
                                            // 14 per level matches the "/14" of the level's counter,
                                            // the starCount value the cheat's hole sets in mode 4.
                                            args[1] = "" + levelCount * 14;
                                        } else {
                                            args[0] = "" + starCount;
                                            args[1] = "14";
                                        }
                                        String formatted = Resources.formatString(text, args);
                                        if (showDetails) {
                                            dialog.addLine(3, 1, "\\n" + formatted, null, 0);
                                            row = 4;
                                            break;
                                        }
                                        dialog.addLine(4, 1, "\\n" + formatted, null, 0);
                                        row = 5;
                                        break;
                                    }
                                    case 5: {
                                        if (showDetails) {
                                            args[0] = "" + totalShots;
                                            args[1] = "" + totalShotLimit;
                                        } else {
                                            args[0] = "" + shotCount;
                                            args[1] = "" + shotLimit;
                                        }
                                        String formatted = Resources.formatString(Resources.getString(146), args);
                                        if (showDetails) {
                                            dialog.addLine(3, 1, "\\n" + formatted, null, 0);
                                            row = 4;
                                            break;
                                        }
                                        dialog.addLine(4, 1, "\\n" + formatted, null, 0);
                                        row = 5;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // The slot row shows five sprites, filled first and then empty;
                                // mode 3 shows it only in the totals view. The count from
                                // ShopScreen must be 0 to 5 to fit the array.
                                if (mode != 3 || mode == 3 && showDetails) {
                                    int filled;
                                    String caption;
                                    if (showDetails) {
                                        filled = ShopScreen.getEarnedSlots();
                                        caption = Resources.getString(153);
                                    } else {
                                        filled = ShopScreen.getFreeSlots();
                                        caption = Resources.getString(152);
                                    }
                                    dialog.addLine(row, 1, "\\n" + caption, null, 0);
                                    Sprite[] slots = new Sprite[5];
                                    for (int k = 0; k < filled; k++) {
                                        slots[k] = filledSlotSprite;
                                        filledSlotCount++;
                                    }
                                    for (int k = filled; k < 5; k++) {
                                        slots[k] = emptySlotSprite;
                                        emptySlotCount++;
                                    }
                                    dialog.addItem(row + 1, layoutOffsets, layoutSizes, null, slots);
                                }
                            }
                            layoutDialog();
                            break;
                        }
                        case 11: {
                            // The retry dialog is filled only in a challenge, the only case where
                            // markLost offers a retry.
                            dialog = new Dialog();
                            dialog.init(1, 8, 1);
                            if (ChallengeScreen.isChallengeActive()) {
                                int index = QuestGame.getIndex();
                                int total = QuestGame.getSequenceLength();
                                String[] args = new String[2];
                                dialog.addLine(0, 1, Resources.getString(63), null, 0);
                                String text = Resources.getString(145);
                                args[0] = "" + index;
                                args[1] = "" + total;
                                String line = Resources.formatString(text, args);
                                dialog.addLine(1, 1, "\\n" + line, null, 0);
                                switch (QuestGame.getMode()) {
                                    case 0:
                                        line = Resources.getString(103);
                                        break;
                                    case 1:
                                        line = Resources.getString(104);
                                        break;
                                    case 2:
                                        line = Resources.getString(105);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.addLine(2, 1, line + "\\n", null, 0);
                                dialog.addLine(3, 1, Resources.getString(154), null, 0);
                                dialog.addLine(4, 1, Resources.getString(155) + "\\n", null, 0);
                                dialog.addLine(5, 1, Resources.getString(156), null, 0);
                                dialog.addLine(6, 1, Resources.getString(157) + "\\n", null, 0);
                                dialog.addLine(7, 1, Resources.getString(158), null, 0);
                            }
                            layoutDialog();
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Tick objects and keep them roughly depth-sorted for drawing.
                for (int i = 0; i < objects.size(); i++) {
                    GameObject obj;
                    (obj = (GameObject) objects.elementAt(i)).think();
                    // One bubble pass per step. An object swaps one place forward when it has flag
                    // bit 1 and the one before lacks it, or when its x - y is smaller and the one
                    // before lacks the flag. Flagged objects drift to the front and the rest
                    // toward rising x - y, at most one place forward per step.
                    if (i > 0) {
                        GameObject prev = (GameObject) objects.elementAt(i - 1);
                        if ((obj.flags & 1) != 0 && (prev.flags & 1) == 0
                                || obj.x - obj.y < prev.x - prev.y && (prev.flags & 1) == 0) {
                            objects.setElementAt(prev, i);
                            objects.setElementAt(obj, i - 1);
                        }
                    }
                }
                // In a challenge the blockers are stopped every step, so none of them ever moves.
                if (ChallengeScreen.isChallengeActive()) {
                    stopMovingObjects();
                }
                // The camera moves once per 20 ms step, with the keys held at that moment.
                updateCamera(pressedKeys);
                // frameReady turns on when the first thing to show is ready: the intro camera in a
                // challenge or a normal level, the briefing on a first hole, or the mode 5 dialog.
                if (!frameReady) {
                    if (ChallengeScreen.isChallengeActive()) {
                        if (inIntro && cameraLocked) {
                            frameReady = true;
                        }
                    } else if (ShopScreen.isFirstHole()) {
                        if (gameState == 8) {
                            frameReady = true;
                            refreshSoftKeys = true;
                        }
                    } else if (mode == 5) {
                        if (gameState == 9) {
                            frameReady = true;
                            refreshSoftKeys = true;
                        }
                    } else if (inIntro && cameraLocked) {
                        frameReady = true;
                    }
                }
            }
        }
        // Soft-key command 1 is for the dialog states, 2 and 7 for state 11, and 9 (with 14 during
        // the intro) for play.
        if (refreshSoftKeys) {
            Resources.clearSoftKeys();
            if (gameState != 8 && gameState != 9 && gameState != 10) {
                if (gameState == 11) {
                    Resources.setSoftKey(2, 0);
                    Resources.setSoftKey(7, 0);
                } else {
                    if (gameState == 0 && inIntro) {
                        Resources.setSoftKey(14, 0);
                    }
                    Resources.setSoftKey(9, 0);
                }
            } else {
                Resources.setSoftKey(1, 0);
            }
            refreshSoftKeys = false;
        }
        return gameState;
    }

    private void updateSecondsLeft() {
        // Converts timeLimit through ChallengeScreen's digit buffer. Digits 0 to 2 count as
        // hundreds, tens and units of seconds, and any non-zero digit 3 rounds up. Example: digits
        // 0, 1, 2 and 3 give 12 + 1 = 13.
        int previousSeconds = secondsLeft;
        ChallengeScreen.setScoreDigits(timeLimit);
        secondsLeft = 0;
        secondsLeft += 100 * ChallengeScreen.getScoreDigit(0);
        secondsLeft += 10 * ChallengeScreen.getScoreDigit(1);
        secondsLeft += ChallengeScreen.getScoreDigit(2);
        if (ChallengeScreen.getScoreDigit(3) > 0) {
            secondsLeft++;
        }
        // Increases from time pickups do not count as seconds used.
        if (previousSeconds > secondsLeft) {
            secondsUsed += 1;
        }
    }

    private void alignAim() {
        // Only the last aim zone containing the ball takes effect. Bytes 1 and 3 bound the X
        // cells, 4 and 2 the Y cells, and 0 and 5 give the cell whose centre the vehicle is turned
        // to face.
        int cellX = ball.x >> 10;
        int cellY = ball.y >> 10;
        if (aimZones != null) {
            int length = aimZones.length;
            for (int i = 0; i < length; ++i) {
                byte[] zone;
                byte minX = (zone = aimZones[i])[1];
                byte maxX = zone[3];
                byte maxY = zone[2];
                byte minY = zone[4];
                if (cellX >= minX && cellX < maxX && cellY >= minY && cellY < maxY) {
                    // Zone bytes are signed, and the target is measured from the ball's exact
                    // position.
                    int dx = (zone[0] << 10) + 512 - ball.x;
                    int dy = (zone[5] << 10) + 512 - ball.y;
                    // norm is the cosine of the direction scaled to 1024. The | 1 keeps the
                    // divisor non-zero when the ball sits on the target.
                    int norm = (dx << 10) / (MathUtil.sqrt(dx * dx + dy * dy) | 1);
                    int angle = 0;
                    // Binary search of the angle whose cosine matches the normalised direction.
                    for (int bit = 256; bit != 0; bit >>= 1) {
                        angle ^= bit;
                        if (MathUtil.cosTable[angle] < norm) {
                            angle ^= bit;
                        }
                    }
                    // The search yields 0 to 511 and relies on cosTable falling over that range. A
                    // negative dy mirrors the angle, and & 0x3ff wraps it into 0 to 1023.
                    if (dy < 0) {
                        angle = -angle;
                    }
                    vehicle.angle = angle & 0x3ff;
                }
            }
        }
        // Leaves no stored shot speed after re-aiming.
        currentSpeed = 0;
    }

    private void updateCamera(int keys) {
        // Moves the camera for one step and stores it where toScreenX, toScreenY and isInView read
        // it. step is a quarter tile (8 pixels with tileW 32), tripled while the intro is being
        // skipped.
        int step = tileW >> 2;
        int camX = cameraX;
        int camY = cameraY;
        // Follow box of 30% to 70% of the width and 40% to 80% of the height. Example with 240 by
        // 320: x 72 to 168 and y 128 to 256.
        int topLimit = (params[1] << 2) / 10;
        int bottomLimit = (params[1] << 3) / 10;
        int leftLimit = params[0] * 3 / 10;
        int rightLimit = params[0] * 7 / 10;
        int targetX = camTargetX;
        int targetY = camTargetY;
        // On the first intro step outside aiming, the target becomes the hole offset by half the
        // screen. cameraLocked then keeps this from running again in this load.
        if (inIntro && gameState != 0 && !cameraLocked) {
            GameObject hole;
            if ((hole = findHole(1)) != null) {
                targetX = hole.getScreenX() - (Resources.getWidth() >> 1);
                targetY = hole.getScreenY() - (Resources.getHeight() >> 1);
                cameraLocked = true;
            }
        } else if (gameState == 0) {
            // In state 0 during the intro the target stays on the hole for 2 s, unless skipped,
            // and then becomes the ball offset by half the screen. After the intro the target is
            // the ball's screen point.
            if (inIntro) {
                if (skipIntro) {
                    step *= 3;
                    targetX = ball.getScreenX() - (Resources.getWidth() >> 1);
                    targetY = ball.getScreenY() - (Resources.getHeight() >> 1);
                } else if (getStateElapsed() >= 2000) {
                    targetX = ball.getScreenX() - (Resources.getWidth() >> 1);
                    targetY = ball.getScreenY() - (Resources.getHeight() >> 1);
                }
            } else {
                targetX = ball.getScreenX();
                targetY = ball.getScreenY();
            }
        } else if (gameState == 4 || gameState == 5) {
            targetX = ball.getScreenX();
            targetY = ball.getScreenY();
        }
        if (gameState == 0) {
            if (inIntro) {
                if (!skipIntro && getStateElapsed() >= 2000) {
                }
            } else {
                // After the intro the aim target is pushed ahead of the vehicle along its angle,
                // through the same (x + y, x - y) projection that toScreenX and toScreenY use.
                int cosV = MathUtil.cos(vehicle.angle) << 1;
                int sinV = MathUtil.sin(vehicle.angle) << 1;
                targetX += (cosV + sinV) * tileW >> 11;
                targetY += (cosV - sinV) * tileH >> 11;
            }
        }
        // Outside aiming, launching and the end states: during the intro the camera jumps straight
        // to the target (each pair of lines just assigns it, and a target of exactly 0 leaves that
        // axis alone). Otherwise it moves just far enough to bring the target back inside the box.
        if (gameState != 0 && gameState != 19 && gameState != 6 && gameState != 7) {
            if (inIntro) {
                if (targetX > 0) {
                    camX += targetX - camX;
                } else if (targetX < 0) {
                    camX -= camX - targetX;
                }
                if (targetY > 0) {
                    camY += targetY - camY;
                } else if (targetY < 0) {
                    camY -= camY - targetY;
                }
            } else {
                if (targetX > rightLimit) {
                    camX += targetX - rightLimit;
                }
                if (targetY > bottomLimit) {
                    camY += targetY - bottomLimit;
                }
                if (targetX < leftLimit) {
                    camX -= leftLimit - targetX;
                }
                if (targetY < topLimit) {
                    camY -= topLimit - targetY;
                }
            }
        } else {
            if (gameState == 6 || gameState == 7) {
                topLimit = bottomLimit - (tileH << 1);
                bottomLimit += tileH << 1;
            }
            // State 0 during the intro: for the first 2 s the camera sits on the target. After
            // that, or when skipping, it moves one step per axis toward the ball while the target
            // lies more than step away.
            if (gameState == 0 && inIntro) {
                if (!skipIntro && getStateElapsed() < 2000) {
                    if (targetX > 0) {
                        camX += targetX - camX;
                    } else if (targetX < 0) {
                        camX -= camX - targetX;
                    }
                    if (targetY > 0) {
                        camY += targetY - camY;
                    } else if (targetY < 0) {
                        camY -= camY - targetY;
                    }
                } else {
                    if (targetX > step) {
                        camX += step;
                    }
                    if (targetY > step) {
                        camY += step;
                    }
                    if (targetX < -step) {
                        camX -= step;
                    }
                    if (targetY < -step) {
                        camY -= step;
                    }
                }
            } else {
                // While the first hint is pending, any camera key swaps message 187 for 188; the
                // steering check in state 0 then waits for 189.
                if (!hintShown && ((keys & 1) != 0 || (keys & 2) != 0 || (keys & 4) != 0 || (keys & 8) != 0)
                        && messageId == 187) {
                    showMessage(188);
                }
                // The corner number keys pan the view toward their corner of the screen by one
                // step on both axes. Without them the camera follows the target in steps, and in
                // state 19 that target is the launcher.
                if (gameState != 6 && gameState != 7) {
                    if ((keys & 1) != 0) {
                        camX -= step;
                        camY -= step;
                    } else if ((keys & 2) != 0) {
                        camX += step;
                        camY -= step;
                    } else if ((keys & 4) != 0) {
                        camX -= step;
                        camY += step;
                    } else if ((keys & 8) != 0) {
                        camX += step;
                        camY += step;
                    } else {
                        if (gameState == 19) {
                            targetX = toScreenX(launcher.x, launcher.y);
                            targetY = toScreenY(launcher.x, launcher.y, launcher.z);
                        }
                        if (targetX > rightLimit) {
                            camX += step;
                        }
                        if (targetY > bottomLimit) {
                            camY += step;
                        }
                        if (targetX < leftLimit) {
                            camX -= step;
                        }
                        if (targetY < topLimit) {
                            camY -= step;
                        }
                    }
                }
            }
        }
        // Clamped to the world rectangle. Step 10 makes the world at least as big as the screen,
        // so the upper bounds are never below 0.
        if (camX < 0) {
            camX = 0;
        }
        if (camY < 0) {
            camY = 0;
        }
        if (camX > worldW - params[0]) {
            camX = worldW - params[0];
        }
        if (camY > worldH - params[1]) {
            camY = worldH - params[1];
        }
        cameraX = camX;
        cameraY = camY;
        // The intro fly-over ends once the camera has come to rest.
        if (inIntro && gameState == 0 && (skipIntro || getStateElapsed() >= 2000)
                && cameraX == lastCameraX && cameraY == lastCameraY) {
            inIntro = false;
            refreshSoftKeys = true;
            skipIntro = false;
            if (!hintShown) {
                // statusText is set before showMessage because showMessage sizes its timer from
                // statusText's length.
                statusText = Resources.getString(189);
                showMessage(187);
            }
            // Clears the keys so that a press that ended the intro does not also steer or charge.
            pressedKeys = 0;
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        // Kept as the starting target for the next call, for states that set none.
        camTargetX = targetX;
        camTargetY = targetY;
    }

    // One physics step of an object against the terrain, walls and other objects.
    // Returns 1 when the step ended in a collision or a fall, 0 otherwise.
    private int moveObject(GameObject obj) {
        // Speed is capped before the step. It is then recomputed from the horizontal velocity
        // below.
        if (obj.speed > 1700) {
            obj.setSpeed(1700);
        }
        short[][] map = tileMap;
        int startX = obj.x;
        int startY = obj.y;
        int startZ = obj.z;
        int cellX = startX >> 10;
        int cellY = startY >> 10;
        int tileType = 0;
        int groundZ = 0;
        // Cells outside 0 to 63 leave ground height 0 and tile type 0.
        if (cellX >= 0 && cellY >= 0 && cellX < 64 && cellY < 64) {
            short cellValue;
            // Ground height is the low byte times 1024, plus 4 per unit across the cell on ramp
            // types, so a ramp rises 4096 (four height steps) over one cell. Types 2 and 16 rise
            // with x, 3 and 17 with y, 4 and 18 fall with y, and 5 and 19 fall with x.
            groundZ = ((cellValue = map[cellY][cellX]) & 0xff) << 10;
            switch (tileType = cellValue >> 8 & 0xff) {
                case 2:
                case 16:
                    groundZ += (startX & 0x3ff) << 2;
                    break;
                case 3:
                case 17:
                    groundZ += (startY & 0x3ff) << 2;
                    break;
                case 4:
                case 18:
                    groundZ += 1024 - (startY & 0x3ff) << 2;
                    break;
                case 5:
                case 19:
                    groundZ += 1024 - (startX & 0x3ff) << 2;
                    break;
                default:
                    break;
            }
        }
        int heightDiff = startZ - groundZ;
        obj.speed = MathUtil.sqrt(obj.velocityX * obj.velocityX + obj.velocityY * obj.velocityY);
        // Horizontal speed under 20 together with |velocityZ| under 5 counts as at rest, and the object
        // is frozen exactly. State 4 depends on speed reaching exactly 0 before it ends the turn.
        if (obj.speed < 20 && obj.velocityZ * obj.velocityZ < 25) {
            obj.speed = 0;
            obj.velocityX = 0;
            obj.velocityY = 0;
            obj.velocityZ = 0;
        }
        // A fast vertical speed sets the low bit of speed, so the object still counts as moving.
        // Ramps, conveyors and pushes use the same bit further down, so an object on them never
        // reaches speed 0.
        if (obj.velocityZ > 375 || obj.velocityZ < -375) {
            obj.speed |= 1;
        }
        int accX = 0;
        int accY = 0;
        // Friction opposes the velocity with strength 10 on type 21, 1 on type 20 and 4 elsewhere,
        // clamped so it never reverses the motion. Example: velocityX 300 at speed 500 with factor
        // 4 gives -(614 * 4) >> 10 = -3.
        if (obj.speed > 0) {
            int factor;
            if (tileType == 21) {
                factor = 10;
            } else if (tileType == 20) {
                factor = 1;
            } else {
                factor = 4;
            }
            if ((accX = -((obj.velocityX << 10) / obj.speed) * factor >> 10) > 0 && accX > -obj.velocityX
                    || accX < 0 && accX < -obj.velocityX) {
                accX = -obj.velocityX;
            }
            if ((accY = -((obj.velocityY << 10) / obj.speed) * factor >> 10) > 0 && accY > -obj.velocityY
                    || accY < 0 && accY < -obj.velocityY) {
                accY = -obj.velocityY;
            }
        }
        // Slopes act only within 256 of the ground. Ramp types 2 to 5 add 8 per step downhill, and
        // conveyor types 16 to 19 raise the velocity along their direction to at least 400.
        if (heightDiff < 256) {
            switch (tileType) {
                case 2:
                    accX -= 8;
                    break;
                case 3:
                    accY -= 8;
                    break;
                case 4:
                    accY += 8;
                    break;
                case 5:
                    accX += 8;
                    break;
                case 16:
                    if (obj.velocityX < 400) {
                        obj.velocityX = 400;
                    }
                    break;
                case 17:
                    if (obj.velocityY < 400) {
                        obj.velocityY = 400;
                    }
                    break;
                case 18:
                    if (obj.velocityY > -400) {
                        obj.velocityY = -400;
                    }
                    break;
                case 19:
                    if (obj.velocityX > -400) {
                        obj.velocityX = -400;
                    }
                    break;
                default:
                    break;
            }
        }
        // In state 3 the shot speed is added along the vehicle angle. On type 21 the object is
        // also lifted 500.
        if (gameState == 3) {
            accX += currentSpeed * MathUtil.cos(vehicle.angle) >> 9;
            accY += currentSpeed * MathUtil.sin(vehicle.angle) >> 9;
            obj.speed |= 1;
            if (tileType == 21) {
                obj.z += 500;
            }
        }
        obj.velocityX += accX;
        obj.velocityY += accY;
        // Position advances by a quarter of the velocity each 20 ms step. For example, velocityX
        // 1000 moves the object 250 units, about a quarter tile.
        obj.x = startX + (obj.velocityX >> 2);
        obj.y = startY + (obj.velocityY >> 2);
        obj.z = startZ + (obj.velocityZ >> 2);
        int nextCellX = obj.x >> 10;
        int nextCellY = obj.y >> 10;
        int nextHeight = 0;
        int nextTile = 0;
        // Cell walls: moving into a cell more than 5 height steps above the object undoes that
        // axis's move and reflects its velocity at 3/4. Example: an object at z 2048 is stopped by
        // cells of height 8 or more. x is tested first, then y against the column that is left.
        if (nextCellX >= 0 && nextCellY >= 0 && nextCellX < 64 && nextCellY < 64) {
            int wallHeight = map[cellY][nextCellX] & 0xff;
            int zLimit = (obj.z >> 10) + 5;
            if (wallHeight > zLimit) {
                obj.velocityX = -obj.velocityX * 3 >> 2;
                obj.x = startX;
                nextCellX = startX >> 10;
            }
            if ((nextHeight = map[nextCellY][nextCellX] & 0xff) > zLimit) {
                obj.velocityY = -obj.velocityY * 3 >> 2;
                obj.y = startY;
                nextCellY = startY >> 10;
            }
        }
        // Recomputes the ground under the new position. Any ramp or conveyor marks the object as
        // moving.
        if (nextCellX >= 0 && nextCellY >= 0 && nextCellX < 64 && nextCellY < 64) {
            short cellValue;
            nextHeight = ((cellValue = map[nextCellY][nextCellX]) & 0xff) << 10;
            switch (nextTile = cellValue >> 8 & 0xff) {
                case 2:
                case 16:
                    nextHeight += (obj.x & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;
                case 3:
                case 17:
                    nextHeight += (obj.y & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;
                case 4:
                case 18:
                    nextHeight += 1023 - (obj.y & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;
                case 5:
                case 19:
                    nextHeight += 1023 - (obj.x & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;
                default:
                    break;
            }
        }
        // zDiff is the height above the new ground. Above 256 the object falls, gaining 500 of
        // downward velocity per step. From 1 to 256 it eases down by half the gap. At or below the
        // ground the result depends on the tile type.
        int zDiff;
        if ((zDiff = obj.z - nextHeight) > 256) {
            obj.velocityZ -= 500;
            obj.speed |= 1;
        } else if (zDiff > 0) {
            obj.velocityZ -= zDiff >> 1;
        } else {
            // Flat types bounce a falling object at half speed. Ramps push it up by four times its
            // depth, or by a fixed 12384 when it is over 3096 under. Types 6 and 21 stop vertical
            // motion. Any type not listed, 0 included, counts as a fall.
            switch (nextTile) {
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 20:
                case 22:
                    if (obj.velocityZ < 0) {
                        obj.velocityZ = -obj.velocityZ >> 1;
                    }
                    obj.z = nextHeight;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 16:
                case 17:
                case 18:
                case 19:
                    if (zDiff > -3096) {
                        obj.velocityZ -= zDiff << 2;
                        obj.z = nextHeight;
                        break;
                    }
                    obj.velocityZ += 12384;
                    obj.z = nextHeight;
                    break;
                case 6:
                case 21:
                    obj.velocityZ = 0;
                    obj.z = nextHeight;
                    break;
                default:
                    // The preview probe simply stops at a fall and reports it, with no state
                    // change.
                    if (obj.type == 207) {
                        obj.velocityX = 0;
                        obj.velocityY = 0;
                        obj.velocityZ = 0;
                        return 1;
                    }
                    // A fall starts the lost state once; tile 14 also marks the ball with flag
                    // 0x10. The object is set onto the ground there.
                    if (gameState != 17) {
                        if (nextTile == 14) {
                            ball.flags |= 0x10;
                        }
                        setGameState(17);
                        obj.z = getHeightAt(obj.x, obj.y);
                    }
                    return 1;
            }
        }
        int hitWall = 0;
        // Walls are tested only while moving and within 8192 (eight height steps) of the ground
        // both before and after the move.
        if (obj.speed > 0 && heightDiff < 8192 && zDiff < 8192) {
            int hitFlag = 0;
            int bestDist = Integer.MAX_VALUE;
            int length = wallData.length;
            for (int w = 0; w < length; w++) {
                short[] wall;
                // Endpoints are stored in half cells, hence << 9; wall[5] is the wall kind.
                int ax = (wall = wallData[w])[1] << 9;
                int ay = wall[2] << 9;
                int bx = wall[3] << 9;
                int by = wall[4] << 9;
                int segLength = (wall[0] & 0xff) << 8;
                int minX;
                int maxX;
                if (ax < bx) {
                    minX = ax;
                    maxX = bx;
                } else {
                    minX = bx;
                    maxX = ax;
                }
                int minY;
                int maxY;
                if (ay < by) {
                    minY = ay;
                    maxY = by;
                } else {
                    minY = by;
                    maxY = ay;
                }
                // A 600-unit margin around the segment's bounding box skips far walls before any
                // division.
                int bboxX0 = minX - 600;
                int bboxY0 = minY - 600;
                maxX += 600;
                maxY += 600;
                if (obj.x >= bboxX0 && obj.x <= maxX && obj.y >= bboxY0 && obj.y <= maxY) {
                    int bounce = 0;
                    // The kind sets an extra rebound along the new direction: 0 for none, 130 for
                    // kind 1 and 200 for kind 2. Kind 4 walls are skipped. A kind 2 wall touched
                    // by the ball becomes kind 4, so it acts only once.
                    switch (wall[5]) {
                        case 0:
                            bounce = 0;
                            break;
                        case 1:
                            bounce = 130;
                            break;
                        case 2:
                            bounce = 200;
                            break;
                        case 4:
                            continue;
                        default:
                            break;
                    }
                    int ex = bx - ax;
                    int ey = by - ay;
                    // The length is cached in wall[0] in steps of 256 and kept to eight bits. After
                    // the first contact a wall uses its length rounded down to a multiple of 256.
                    // A wall shorter than 256 stores 0 and is measured again on every contact. The
                    // | 1 prevents a zero length for degenerate walls.
                    if (segLength == 0) {
                        segLength = MathUtil.sqrt(ex * ex + ey * ey) | 1;
                        wall[0] = (byte) (segLength >> 8);
                    }
                    // nx and ny are the wall direction scaled to 1024. cross is the signed
                    // distance from the wall's line and dot the distance along the wall; dot below
                    // 0 or above the length means the contact is with an end point.
                    int nx = (ex << 10) / segLength;
                    int ny = (ey << 10) / segLength;
                    int rx = obj.x - ax;
                    int ry;
                    int cross = (ry = obj.y - ay) * nx - rx * ny >> 10;
                    int dot;
                    if ((dot = rx * nx + ry * ny >> 10) < 0) {
                        int dx = obj.x - ax;
                        int dy = obj.y - ay;
                        int d2;
                        // A contact within 400 units (160000 squared) is applied only when it is
                        // closer than every earlier contact in this pass.
                        if ((d2 = dx * dx + dy * dy) <= 160000 && d2 < bestDist) {
                            bestDist = d2;
                            // End point: the normal runs from the end point to the step's starting
                            // position, and only motion toward the end point is reflected. push is
                            // 480/256 of the approach speed, so the normal part ends at -7/8 of
                            // itself and the tangent keeps 7/8. Example: vn -800 gives push 1500
                            // and a new vn of 700.
                            int ox = startX - ax;
                            int oy = startY - ay;
                            int olen = MathUtil.sqrt(ox * ox + oy * oy) | 1;
                            int ux = (ox << 10) / olen;
                            int uy = (oy << 10) / olen;
                            int vn = obj.velocityX * ux + obj.velocityY * uy >> 10;
                            int vt = obj.velocityY * ux - obj.velocityX * uy >> 10;
                            if (vn < 0) {
                                int push = -vn * 480 >> 8;
                                int slide = -vt << 5 >> 8;
                                obj.velocityX += push * ux - slide * uy >> 10;
                                obj.velocityY += push * uy + slide * ux >> 10;
                                hitFlag = 1;
                                if (wall[5] == 2 && obj.type != 207) {
                                    wall[5] = 4;
                                }
                            }
                        }
                    } else if (dot <= segLength) {
                        int d2;
                        if ((d2 = cross * cross) <= 160000 && d2 < bestDist) {
                            bestDist = d2;
                            // Along the segment: vn * cross < 0 means the object moves toward the
                            // line. The same 7/8 reflection applies, then bounce is added along
                            // the new direction.
                            int vn = obj.velocityY * nx - obj.velocityX * ny >> 10;
                            int vt = obj.velocityX * nx + obj.velocityY * ny >> 10;
                            if (vn * cross < 0) {
                                int push = -vn * 480 >> 8;
                                int slide = -vt << 5 >> 8;
                                if (wall[5] == 2 && obj.type != 207) {
                                    wall[5] = 4;
                                }
                                if (wall[5] == 1 && obj.type != 207) {
                                    // Records the hit time so that paint shows this kind 1 wall in
                                    // its flash colours for 200 ms.
                                    wallHitTimes[w] = timeNow;
                                }
                                obj.velocityX += slide * nx - push * ny >> 10;
                                obj.velocityY += slide * ny + push * nx >> 10;
                                // Divides by the speed from the start of the step, which is above
                                // 0 because this block requires speed > 0.
                                int dirX = (obj.velocityX << 10) / obj.speed;
                                int dirY = (obj.velocityY << 10) / obj.speed;
                                obj.velocityX += bounce * dirX >> 10;
                                obj.velocityY += bounce * dirY >> 10;
                                hitFlag = 1;
                            }
                        }
                    } else {
                        int dx = obj.x - bx;
                        int dy = obj.y - by;
                        int d2;
                        if ((d2 = dx * dx + dy * dy) <= 160000 && d2 < bestDist) {
                            bestDist = d2;
                            int ox = startX - bx;
                            int oy = startY - by;
                            int olen = MathUtil.sqrt(ox * ox + oy * oy) | 1;
                            int ux = (ox << 10) / olen;
                            int uy = (oy << 10) / olen;
                            int vn = obj.velocityX * ux + obj.velocityY * uy >> 10;
                            int vt = obj.velocityY * ux - obj.velocityX * uy >> 10;
                            if (vn < 0) {
                                int push = -vn * 480 >> 8;
                                int slide = -vt << 5 >> 8;
                                obj.velocityX += push * ux - slide * uy >> 10;
                                obj.velocityY += push * uy + slide * ux >> 10;
                                hitFlag = 1;
                                if (wall[5] == 2 && obj.type != 207) {
                                    wall[5] = 4;
                                }
                            }
                        }
                    }
                }
            }
            // A wall hit by the ball adds 10 to timeBudget and places a type 212 object at the
            // contact. The first object in state 7 is reused before a new one is appended, and its
            // number is set to 10.
            hitWall = hitFlag;
            if (hitFlag != 0 && obj.type != 207) {
                timeBudget += 10;
                int spawnX = obj.x;
                int spawnY = obj.y;
                int spawnZ = obj.z;
                GameObject spawned = null;
                int count = objects.size();
                for (int i = 0; i < count; i++) {
                    GameObject cand;
                    if ((cand = (GameObject) objects.elementAt(i)).state == 7) {
                        cand.setup(spawnX, spawnY, spawnZ, 212);
                        spawned = cand;
                        break;
                    }
                }
                if (spawned == null) {
                    spawned = new GameObject(this, spawnX, spawnY, spawnZ, 212);
                    objects.addElement(spawned);
                }
                spawned.number = 10;
            }
        }
        // After a wall hit the object tests no other objects in this step.
        if (hitWall != 0) {
            return 1;
        }
        // Object contacts. The probe (207) reacts only to the eight blocker types, so the preview
        // bends around them and triggers nothing else. Objects with boxWidth 0 are skipped.
        int count = objects.size();
        for (int i = 0; i < count; i++) {
            GameObject other;
            if ((other = (GameObject) objects.elementAt(i)) != obj && other.boxWidth != 0
                    && (obj.type != 207 || other.type == 25 || other.type == 24 || other.type == 33
                    || other.type == 32 || other.type == 29 || other.type == 28 || other.type == 38
                    || other.type == 37)) {
                int otherType = other.type;
                int otherX = other.x;
                int otherY = other.y;
                // Contacts count only while the object is at most 10000 above the ground.
                if (obj.z - getHeightAt(obj.x, obj.y) <= 10000) {
                    switch (otherType) {
                        case 1:
                        case 2: {
                            // Within 850 units (722500 squared) of a type 1 or 2 object: from 500
                            // to 850 the object is pulled in by 45 per step (100 in mode 3).
                            // Inside 500 it loses 1/32 of its velocity per step. Below speed 500 a
                            // type 1 object takes the ball (state 5), and a type 2 object moves it
                            // to its linked exit and pauses in state 18.
                            int dx = otherX - obj.x;
                            int dy = otherY - obj.y;
                            int d2;
                            if ((d2 = dx * dx + dy * dy) < 722500) {
                                if (d2 >= 250000) {
                                    obj.speed |= 1;
                                    int pull;
                                    if (mode == 3) {
                                        pull = 100;
                                    } else {
                                        pull = 45;
                                    }
                                    int len = MathUtil.sqrt(dx * dx + dy * dy) | 1;
                                    int ux = (dx << 10) / len;
                                    int uy = (dy << 10) / len;
                                    obj.velocityX += ux * pull >> 10;
                                    obj.velocityY += uy * pull >> 10;
                                    obj.speed = MathUtil.sqrt(obj.velocityX * obj.velocityX + obj.velocityY * obj.velocityY);
                                    if (obj.speed > 1700) {
                                        obj.setSpeed(1700);
                                    }
                                    break;
                                }
                                obj.velocityX = obj.velocityX * 31 >> 5;
                                obj.velocityY = obj.velocityY * 31 >> 5;
                                if (obj.speed < 500) {
                                    if (otherType == 1 && gameState != 5) {
                                        setGameState(5);
                                        other.setState(2);
                                    }
                                    GameObject exit;
                                    if (otherType == 2 && (exit = other.link) != null) {
                                        obj.x = exit.x;
                                        obj.y = exit.y;
                                        obj.z = getHeightAt(obj.x, obj.y);
                                        obj.velocityX = 0;
                                        obj.velocityY = 0;
                                        obj.velocityZ = 0;
                                        setGameState(18);
                                        other.setState(10);
                                        exit.setState(10);
                                    }
                                }
                            }
                            break;
                        }
                        case 4:
                        case 5:
                            if (other.collidesWith(obj) && otherType != 4 && otherType == 5 && other.state == 1) {
                                other.setState(10);
                                GameObject exit;
                                if ((exit = other.link) != null) {
                                    exit.setState(10);
                                }
                            }
                            break;
                        case 12:
                            if (!ChallengeScreen.isChallengeActive() && other.collidesWith(obj) && other.state == 1) {
                                // 5000 ms matches the "5" shown in the mode 2 briefing (load
                                // step 166); change both together.
                                timeLimit += 5000;
                                // bonusSeconds is what the mode 2 totals dialog shows as gained.
                                bonusSeconds += 5;
                                other.setState(4);
                            }
                            break;
                        case 13:
                            if (!ChallengeScreen.isChallengeActive() && other.collidesWith(obj) && other.state == 1) {
                                starCount++;
                                // Reaching 6 stops the moving blockers. In mode 4 the cheat's
                                // hole sets starCount to 14 and stops the blockers itself, so
                                // this value is only reached by collecting.
                                if (starCount == 6) {
                                    stopMovingObjects();
                                }
                                other.setState(4);
                            }
                            break;
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            // Push pads 14 to 21 switch to state 10 on first touch. They then add
                            // 40 (types 14 to 17) or 30 (types 18 to 21) per step of overlap to
                            // one velocity axis, in a direction fixed by type.
                            if (other.collidesWith(obj)) {
                                if (other.state == 1) {
                                    other.setState(10);
                                }
                                if (otherType == 14) {
                                    obj.velocityY += 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 17) {
                                    obj.velocityY -= 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 16) {
                                    obj.velocityX += 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 15) {
                                    obj.velocityX -= 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 18) {
                                    obj.velocityY -= 30;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 21) {
                                    obj.velocityY += 30;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 20) {
                                    obj.velocityX -= 30;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 19) {
                                    obj.velocityX += 30;
                                    obj.speed |= 1;
                                }
                            }
                            break;
                        case 22:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            // Three groups. 22, 26, 30 and 35 throw the object up by 10000 once
                            // they have been in state 1 for over 3 s. 27, 31 and 36 are traps that
                            // end the shot. The blockers reflect x (24, 28, 32, 37) or y (25, 29,
                            // 33, 38) velocity while in state 1.
                            if (other.collidesWith(obj)) {
                                if (otherType != 22 && otherType != 30 && otherType != 26 && otherType != 35) {
                                    if (otherType != 27 && otherType != 31 && otherType != 36) {
                                        if ((otherType == 24 || otherType == 32 || otherType == 28 || otherType == 37)
                                                && other.state == 1) {
                                            // The position steps back by the full reversed
                                            // velocity, four times the usual per-step move, so the
                                            // object is pushed clear of the blocker.
                                            obj.velocityX = -obj.velocityX;
                                            obj.x += obj.velocityX;
                                        }
                                        if (otherType != 25 && otherType != 33 && otherType != 29 && otherType != 38
                                                || other.state != 1) {
                                            break;
                                        }
                                        obj.velocityY = -obj.velocityY;
                                        obj.y += obj.velocityY;
                                        break;
                                    }
                                    if (other.state == 1) {
                                        other.setState(10);
                                    }
                                    // A trap ends the shot when it is already in state 10 and
                                    // either it is older than 200 ms or the object is nearly
                                    // stopped (speed under 34). The flag bit on ball
                                    // records which kind of hit it was.
                                    if (other.state == 10 && (other.getElapsed() > 200 || obj.speed < 34)
                                            && gameState != 17) {
                                        if (otherType == 31) {
                                            ball.flags |= 0x40;
                                        } else {
                                            ball.flags |= 8;
                                        }
                                        setGameState(17);
                                    }
                                    break;
                                }
                                if (other.state == 1 && other.getElapsed() > 3000) {
                                    obj.velocityZ = 10000;
                                    obj.z += 10000;
                                    other.setState(10);
                                }
                            }
                            break;
                        case 23:
                        case 40:
                            // Touching sets state 8, and once the object reports state 10 the shot
                            // ends with ball flag 0x20.
                            if (other.collidesWith(obj)) {
                                if (other.state == 1) {
                                    other.setState(8);
                                }
                                if (other.state == 10 && gameState != 17) {
                                    ball.flags |= 0x20;
                                    setGameState(17);
                                }
                            }
                            break;
                        case 34:
                            // The object must stay in contact for over 400 ms of state 8 before
                            // the trap closes and the shot ends with flag 0x40.
                            if (other.collidesWith(obj)) {
                                if (other.state == 1) {
                                    other.setState(8);
                                }
                                if (other.state == 8 && other.getElapsed() > 400) {
                                    other.setState(10);
                                    if (gameState != 17) {
                                        ball.flags |= 0x40;
                                        setGameState(17);
                                    }
                                }
                            }
                            break;
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            // Any of the four launcher types in state 1 captures the ball. It is
                            // parked at the launcher's position far below ground (z -150000) while
                            // state 19 waits for the launch key.
                            if (other.collidesWith(obj) && other.state == 1) {
                                launcher = other;
                                other.setState(9);
                                ball.velocityX = 0;
                                ball.velocityY = 0;
                                ball.velocityZ = 0;
                                ball.x = otherX;
                                ball.y = otherY;
                                ball.z = -150000;
                                setGameState(19);
                            }
                            break;
                        case 123:
                            // A nearly stopped object between 3584 and 6656 units from the type
                            // 123 object is marked crashed and frozen, which keeps state 4 from
                            // ending the turn.
                            if (other.collidesWith(obj) && obj.speed < 20) {
                                int distX = Math.abs(other.x - obj.x);
                                int distY = Math.abs(other.y - obj.y);
                                int dist;
                                if ((dist = MathUtil.sqrt(distX * distX + distY * distY)) < 6656 && dist > 3584) {
                                    crashed = true;
                                    obj.speed = 0;
                                }
                            }
                            break;
                        case 5000:
                        case 5001:
                            // The two extras that loadLevel adds at the type 123 object's position
                            // end the shot with flag 0x20 on touch.
                            if (other.collidesWith(obj) && gameState != 17) {
                                ball.flags |= 0x20;
                                setGameState(17);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return 0;
    }

    private static void respawnBall() {
        // Static because it touches only static fields. velocityZ -100 squared is over 25, so the
        // first physics step does not treat the ball as at rest.
        ball.setState(1);
        vehicle.setState(1);
        ball.x = params[2];
        ball.y = params[3];
        ball.z = getHeightAt(ball.x, ball.y);
        ball.velocityX = 0;
        ball.velocityY = 0;
        ball.velocityZ = -100;
        ball.speed = 1;
        crashed = false;
    }

    private int getTileType(int tileX, int tileY) {
        // Cells outside the map read as 7 or 14, depending on mapType. Both fall into the landing
        // switch's fall case. Row and column 0 count as outside.
        int type = 7;
        switch (mapType) {
            case 0:
                type = 7;
                break;
            case 1:
                type = 7;
                break;
            case 2:
                type = 14;
                break;
            case 3:
                type = 14;
                break;
            default:
                break;
        }
        // A null tileMap, before step 8, also gives the off-map type.
        if (tileX > 0 && tileX < 64 && tileY > 0 && tileY < 64 && tileMap != null) {
            type = tileMap[tileY][tileX] >> 8 & 0xff;
        }
        return type;
    }

    public static final int getHeightAt(int x, int y) {
        // Returns the ground height in world units: the low byte times 1024, plus the slope term
        // on ramps. Cells outside 1 to 63, or any cell before step 8, give 0.
        if (tileMap == null) {
            return 0;
        }
        int cellX = x >> 10;
        int cellY = y >> 10;
        int height = 0;
        if (cellX > 0 && cellX < 64 && cellY > 0 && cellY < 64) {
            if ((x & 0x3ff) == 0 && (y & 0x3ff) == 0) {
                // Exactly on a corner: take the highest of the four touching cells.
                short cell;
                int type = (cell = tileMap[cellY][cellX]) >> 8 & 0xff;
                int h0 = cell & 0xff;
                // Each cell counts as 4 higher when its ramp's high edge touches this corner.
                // Example: a west neighbour of type 2 rises with x, so its high edge is on this
                // corner and it counts as height + 4.
                if (type == 5 || type == 4 || type == 19 || type == 18) {
                    h0 += 4;
                }
                short cellN;
                int typeN = (cellN = tileMap[cellY - 1][cellX]) >> 8 & 0xff;
                int hN = cellN & 0xff;
                if (typeN == 5 || typeN == 3 || typeN == 19 || typeN == 17) {
                    hN += 4;
                }
                short cellW;
                int typeW = (cellW = tileMap[cellY][cellX - 1]) >> 8 & 0xff;
                int hW = cellW & 0xff;
                if (typeW == 4 || typeW == 2 || typeW == 18 || typeW == 16) {
                    hW += 4;
                }
                short cellNW;
                int typeNW = (cellNW = tileMap[cellY - 1][cellX - 1]) >> 8 & 0xff;
                int hNW = cellNW & 0xff;
                if (typeNW == 2 || typeNW == 3 || typeNW == 16 || typeNW == 17) {
                    hNW += 4;
                }
                if (h0 < hN) {
                    h0 = hN;
                }
                if (h0 < hW) {
                    h0 = hW;
                }
                if (h0 < hNW) {
                    h0 = hNW;
                }
                height = h0 << 10;
            } else {
                short cell;
                int type = (cell = tileMap[cellY][cellX]) >> 8 & 0xff;
                height = (cell & 0xff) << 10;
                if (type != 0) {
                    int offset = 0;
                    switch (type) {
                        case 2:
                        case 16:
                            offset = x & 0x3ff;
                            break;
                        case 3:
                        case 17:
                            offset = y & 0x3ff;
                            break;
                        case 4:
                        case 18:
                            offset = 1023 - (y & 0x3ff);
                            break;
                        case 5:
                        case 19:
                            offset = 1023 - (x & 0x3ff);
                            break;
                        default:
                            break;
                    }
                    // offset runs 0 to 1023, so a ramp adds up to 4092 above its base inside one
                    // cell.
                    height += offset << 2;
                }
            }
        }
        return height;
    }

    private boolean hasManyShots() {
        if (shotLimit >= 10) {
            return true;
        }
        return false;
    }

    private void paintAimDots(int unused, Graphics graphics) {
        // Draws the ten points saved by paint in state 0, so in state 1 the line stays where it
        // was when charging began. The frame changes every 128 ms and is offset by the point
        // index.
        for (int i = 0; i < 10; i++) {
            int px = trajectory[i][0];
            int py = trajectory[i][1];
            int pz = trajectory[i][2];
            int sx = toScreenX(px, py);
            int sy = toScreenY(px, py, pz);
            Sprite dots = SpriteBank.getInstance().getSprite(131151);
            dots.setFrame(((-timeNow >>> 7) + i) % dots.getFrameCount());
            dots.draw(graphics, sx, sy);
        }
    }

    private void drawTerrain(int camX, int camY, int width, int height, Graphics graphics, int dstX, int dstY) {
        Graphics buf;
        (buf = backBuffer.getGraphics()).setClip(dstX, dstY, width, height);
        graphics.setColor(4175662);
        graphics.fillRect(dstX, dstY, width, height);
        int savedX = cameraX;
        int savedY = cameraY;
        cameraX = camX - dstX;
        cameraY = camY - dstY;
        int colStart = camX / tileW - 1;
        int rowStart = camY / tileH - 1;
        int cols = width / tileW + 3;
        // The start cell is the rectangle's top-left tile column and row turned back into cell
        // coordinates, with a margin of one to two cells.
        int startTileX = params[5] - 2 + colStart + rowStart;
        int startTileY = params[6] - 1 + colStart - rowStart;
        // More passes are run for rectangles near the top, so cells raised by height from lower
        // rows are still reached.
        for (int r = 0; r < 64 - rowStart + 10; r++) {
            int tileY = startTileY;
            int tileX = startTileX;
            if ((r & 1) == 1) {
                startTileY--;
            } else {
                startTileX++;
            }
            for (int c = 0; c < cols; c++) {
                tileY++;
                tileX++;
                if (isDrawn(tileX, tileY)) {
                    int originX = params[5];
                    int originY = params[6];
                    int type = getTileType(tileX, tileY);
                    // The same projection as toScreenX and toScreenY without height: sx is (x + y)
                    // half tiles across and sy is (x - y) half tiles down, relative to the origin
                    // cell.
                    int sx = (tileX + tileY - originX - originY + 1) * halfTileW - cameraX;
                    int sy = (tileX - tileY - originX + originY - 1) * halfTileH - cameraY;
                    int imageId = getTileImageId(type, tileX, tileY);
                    boolean drawn = false;
                    // Cells in the two outer rows and columns are never drawn; the base fill shows
                    // there.
                    if (tileX > 1 && tileX < 63 && tileY > 1 && tileY < 63) {
                        short tile;
                        int tileType = (tile = tileMap[tileY][tileX]) >> 8 & 0xff;
                        drawn = true;
                        // One height step raises a tile by halfTileH / 4 pixels, the same scale
                        // toScreenY uses for z.
                        int h0 = (tile & 0xff) * halfTileH >> 2;
                        int hN = (tileMap[tileY - 1][tileX] & 0xff) * halfTileH >> 2;
                        int hE = (tileMap[tileY][tileX + 1] & 0xff) * halfTileH >> 2;
                        sy -= h0;
                        int lx = tileX - originX;
                        int ly = tileY - originY;
                        // Screen points of the north (y - 1) and east (x + 1) neighbours at their
                        // own heights; the side faces fill the gap between this tile's top and
                        // theirs.
                        int sxN = (lx + ly - 1 + 1) * halfTileW - cameraX;
                        int syN = (lx - ly + 1 - 1) * halfTileH - hN - cameraY;
                        int sxE = (lx + 1 + ly + 1) * halfTileW - cameraX;
                        int syE = (lx + 1 - ly - 1) * halfTileH - hE - cameraY;
                        int wx = lx + originX;
                        int wy = ly + originY;
                        imageId = getTileImageId(tileType, wx, wy);
                        int syTop = sy + halfTileH;
                        int stepY = tileH;
                        // The diagonal edge types 8, 10 and 11 first draw the tile of the
                        // neighbour across the diagonal. Type 8 also stacks edge images down to
                        // that neighbour's top.
                        switch (tileType) {
                            case 8:
                                if (isDrawn(wx + 1, wy - 1)) {
                                    TileRenderer.drawTile(buf, sx, syN,
                                            getTileImageId(getTileType(wx + 1, wy - 1), wx, wy));
                                }
                                while (syTop < syN) {
                                    TileRenderer.drawTile(buf, sxN + halfTileW, syTop, getTileImageId(24, wx, wy));
                                    if ((syTop += stepY) >= syN) {
                                        TileRenderer.drawTile(buf, sx, syN, getTileImageId(25, wx, wy));
                                    }
                                }
                                break;
                            case 10:
                                if (isDrawn(wx - 1, wy - 1)) {
                                    TileRenderer.drawTile(buf, sx, syN,
                                            getTileImageId(getTileType(wx - 1, wy - 1), wx, wy));
                                }
                                break;
                            case 11:
                                if (isDrawn(wx + 1, wy + 1)) {
                                    TileRenderer.drawTile(buf, sx, syE,
                                            getTileImageId(getTileType(wx + 1, wy + 1), wx, wy));
                                }
                                break;
                            default:
                                break;
                        }
                        int typeN = getTileType(wx, wy - 1);
                        int typeE = getTileType(wx + 1, wy);
                        // Faces toward a lower north or east neighbour are drawn, as are faces
                        // toward a neighbour at equal height that is a ramp rising away (types 3
                        // and 4 to the north, 2 and 5 to the east). The loops then stack side
                        // images one tile height apart down to the neighbour's top.
                        if (tileType != 8) {
                            if (tileType != 10) {
                                if (h0 > hN || h0 == hN && (typeN == 4 || typeN == 3)) {
                                    TileRenderer.drawTile(buf, sx, sy + halfTileH, getTileImageId(26, wx, wy));
                                    TileRenderer.drawTile(buf, sxN, syN + halfTileH, getTileImageId(27, wx, wy));
                                }
                                while (syTop < syN) {
                                    if (syTop <= syN - tileH) {
                                        TileRenderer.drawTile(buf, sxN + halfTileW, syTop, getTileImageId(26, wx, wy));
                                    }
                                    if ((syTop += stepY) >= syN) {
                                        if (syN - sy > tileH) {
                                            TileRenderer.drawTile(buf, sxN + halfTileW, syN - tileH,
                                                    getTileImageId(26, wx, wy));
                                        }
                                        TileRenderer.drawTile(buf, sxN, syN + halfTileH, getTileImageId(27, wx, wy));
                                    }
                                }
                            }
                            if (tileType != 11) {
                                if (h0 > hE || h0 == hE && (typeE == 5 || typeE == 2)) {
                                    TileRenderer.drawTile(buf, sx, sy + halfTileH, getTileImageId(28, wx, wy));
                                    TileRenderer.drawTile(buf, sxE, syE + halfTileH, getTileImageId(29, wx, wy));
                                }
                                int syE2 = sy + halfTileH;
                                while (syE2 < syE) {
                                    if (syE2 <= syE - tileH) {
                                        TileRenderer.drawTile(buf, sxE - halfTileW, syE2, getTileImageId(28, wx, wy));
                                    }
                                    if ((syE2 += stepY) >= syE) {
                                        if (syE - sy > tileH) {
                                            TileRenderer.drawTile(buf, sxE - halfTileW, syE - tileH,
                                                    getTileImageId(28, wx, wy));
                                        }
                                        TileRenderer.drawTile(buf, sxE, syE + halfTileH, getTileImageId(29, wx, wy));
                                    }
                                }
                            }
                        }
                    }
                    // The tile top is drawn last, over its own side faces.
                    if (drawn) {
                        TileRenderer.drawTile(buf, sx, sy + halfTileH, imageId);
                    }
                }
            }
        }
        cameraX = savedX;
        cameraY = savedY;
    }

    // Pairs each teleporter entrance (type 2) with the next exit (type 3) in the list.
    private void linkTeleporters() {
        int count = objects.size();
        for (int i = 0; i < count; i++) {
            GameObject entrance;
            if ((entrance = (GameObject) objects.elementAt(i)).type == 2) {
                // An entrance with no later exit keeps a null link, which moveObject checks before
                // teleporting. Two entrances before one exit both link to it.
                for (int j = i + 1; j < count; j++) {
                    GameObject exit;
                    if ((exit = (GameObject) objects.elementAt(j)).type == 3) {
                        entrance.link = exit;
                        break;
                    }
                }
            }
        }
    }

    private final void loadLevel(DataInputStream stream) {
        // Level layout in order: terrain rectangles, walls, objects, aim zones, start cell, map
        // type, origin, shot count and a final 16-bit value. Any read failure leaves the level
        // partly loaded; the tile tables at the end are set regardless.
        try {
            int terrainCount;
            // Terrain bytes come in the order kind, x0, y1, x1, y0, base height, which is why the
            // indices are shuffled.
            terrainData = new short[terrainCount = stream.readUnsignedByte()][6];
            for (int i = 0; i < terrainCount; i++) {
                short[] entry;
                (entry = new short[6])[0] = (short) stream.readUnsignedByte();
                entry[1] = (short) stream.readUnsignedByte();
                entry[4] = (short) stream.readUnsignedByte();
                entry[3] = (short) stream.readUnsignedByte();
                entry[2] = (short) stream.readUnsignedByte();
                entry[5] = (short) stream.readUnsignedByte();
                terrainData[i] = entry;
            }
            int wallCount;
            // The count comes from read(), so at the end of the stream it is -1. The allocation
            // then throws and the catch below takes over.
            wallData = new short[wallCount = stream.read()][6];
            wallHitTimes = new int[wallCount];
            // Wall bytes go to entries 1 to 5. Entry 0 stays 0 until moveObject caches the length
            // there.
            for (int i = 0; i < wallCount; i++) {
                short[] entry;
                (entry = new short[6])[1] = (short) stream.readUnsignedByte();
                entry[2] = (short) stream.readUnsignedByte();
                entry[3] = (short) stream.readUnsignedByte();
                entry[4] = (short) stream.readUnsignedByte();
                entry[5] = (short) stream.readUnsignedByte();
                wallData[i] = entry;
            }
            int objectCount = stream.read();
            objects = new Vector();
            // Twenty objects from the short constructor lead the list, ahead of the level's own
            // objects.
            for (int i = 0; i < 20; i++) {
                objects.addElement(new GameObject(this));
            }
            int hasTrackCentre = 0;
            int centreX = 0;
            int centreY = 0;
            int centreZ = 0;
            for (int i = 0; i < objectCount; i++) {
                // Object records are five bytes: x, y, z, a skipped byte and the type. x and y are
                // in half cells, so << 9 gives world units.
                short px = (short) stream.readUnsignedByte();
                short py = (short) stream.readUnsignedByte();
                short pz = (short) stream.readUnsignedByte();
                stream.readUnsignedByte();
                short kind = (short) stream.readUnsignedByte();
                GameObject obj;
                switch ((obj = new GameObject(this, px << 9, py << 9, pz, kind)).type) {
                    case 1:
                        objects.addElement(obj);
                        break;
                    case 13:
                        // Type 13 pickups are kept only when setLevelParams enabled them.
                        if (bonusEnabled) {
                            objects.addElement(obj);
                        }
                        break;
                    // The blockers are also collected in stopObjects.
                    case 24:
                    case 25:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 37:
                    case 38:
                        objects.addElement(obj);
                        stopObjects[stopCount] = obj;
                        stopCount++;
                        break;
                    case 123:
                        objects.addElement(obj);
                        hasTrackCentre = 1;
                        centreX = obj.x;
                        centreY = obj.y;
                        centreZ = obj.z;
                        break;
                    case 130:
                    case 131:
                    case 132:
                    case 133:
                        // Types 130 to 133 carry the hole number passed to setLevelParams.
                        obj.number = holeNumber;
                        objects.addElement(obj);
                        break;
                    default:
                        objects.addElement(obj);
                        break;
                }
            }
            // A type 123 object gets two extra objects of types 5000 and 5001 at its position.
            // Touching them ends the shot in moveObject.
            if (hasTrackCentre != 0) {
                objects.addElement(new GameObject(this, centreX, centreY, centreZ, 5000));
                objects.addElement(new GameObject(this, centreX, centreY, centreZ, 5001));
            }
            linkTeleporters();
            int zoneCount;
            aimZones = new byte[zoneCount = stream.read()][6];
            for (int i = 0; i < zoneCount; i++) {
                byte[] entry;
                (entry = new byte[6])[1] = (byte) stream.read();
                entry[4] = (byte) stream.read();
                entry[3] = (byte) stream.read();
                entry[2] = (byte) stream.read();
                entry[0] = (byte) stream.read();
                entry[5] = (byte) stream.read();
                aimZones[i] = entry;
            }
            byte startCellX = (byte) stream.read();
            byte startCellY = (byte) stream.read();
            // The start position is given in half-cell units, with x + 512 and y - 512. Example:
            // start cell (4, 6) gives (2560, 2560).
            params[7] = (startCellX << 9) + 512;
            params[8] = (startCellY << 9) - 512;
            ball = new GameObject(this, params[7], params[8], 512, 206);
            probe = new GameObject(this, params[7], params[8], 512, 207);
            int cursor;
            // Cursor position 0 or 1 picks vehicle type 198 or 199. Any other position keeps the
            // vehicle from the previous level.
            switch (cursor = Cursor.getPosition()) {
                case 0:
                    vehicle = new GameObject(this, params[7], params[8], 512, 198);
                    break;
                case 1:
                    vehicle = new GameObject(this, params[7], params[8], 512, 199);
                    break;
                default:
                    break;
            }
            int skin = Cursor.getSkin(cursor);
            // Scale and view state reset to their defaults for every level; setVehicleSkin can
            // change them afterwards.
            speedScale = 100;
            viewState = 7;
            vehicle.setup(vehicle.x, vehicle.y, vehicle.z, skin);
            if (dialogIcon != null) {
                dialogIcon.release();
                dialogIcon = null;
            }
            switch (Cursor.getPosition()) {
                case 0:
                    dialogIcon = new Sprite(-1);
                    break;
                case 1:
                    dialogIcon = new Sprite(-1);
                    break;
                default:
                    break;
            }
            // Ball and vehicle go last in the list. The probe is left out, so it is neither drawn
            // nor ticked.
            objects.addElement(ball);
            objects.addElement(vehicle);
            mapType = stream.read();
            // The origin bytes are read as signed and halved with an arithmetic shift. Example: a
            // byte of 20 gives cell 10.
            params[5] = (byte) stream.read() >> 1;
            params[6] = (byte) stream.read() >> 1;
            // The level's own shot count; step 21 may replace it.
            shotLimit = (byte) stream.read();
            int high = (byte) stream.read() & 0xff;
            // The final value is a big-endian 16-bit number.
            params[9] = high << 8 | (byte) stream.read() & 0xff;
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the try block, so the tables exist even when parsing failed. altTileIds gives
        // type 0 cells an image chosen by their position.
        altTileIds = new int[]{131143, 131155, 131143, 131155, 131130, 131150, 131130, 131150, 131143, 131155,
                131143, 131155, 131130, 131150, 131130, 131150};
        // Indexed by tile type. Types 24 to 29 hold the side and edge images drawTerrain stacks,
        // and types 16 to 20 hold -1.
        tileIds = new int[]{131150, 131134, 131142, 131153, 131139, 131112, 131127, 131164, 131147, 131110, 131107,
                131160, 131108, 131158, 131126, 131104, -1, -1, -1, -1, -1, 131127, 131108, 131129, 131165, 131121,
                131148, 131103, 131156, 131106, 131158};
    }

    private final boolean setupLevelStep(int step) {
        // Steps 8 to 14 must run in order: allocate, fill, widen the world, stamp the terrain, then
        // set object heights.
        if (step == 8) {
            tileMap = new short[64][64];
        } else if (step == 9) {
            // Fills every cell with the off-map type at height 0. mapType was read at step 6.
            int fill = getTileType(-1, -1);
            for (int col = 0; col < 64; col++) {
                for (int row = 0; row < 64; row++) {
                    tileMap[row][col] = (short) (fill << 8);
                }
            }
        } else if (step == 10) {
            // Widens the world to at least the screen size, so the camera clamp in updateCamera
            // never gets a negative upper bound.
            if (worldH < params[1]) {
                worldH = params[1];
            }
            if (worldW < params[0]) {
                worldW = params[0];
            }
        } else if (step == 11) {
            // Rasterise the terrain rectangles (ramps and diagonal edges) into the tile map.
            int count = terrainData.length;
            for (int i = 0; i < count; i++) {
                short[] rect;
                short x0 = (rect = terrainData[i])[1];
                short y0 = rect[2];
                short x1 = rect[3];
                short y1 = rect[4];
                short base = rect[5];
                short kind = rect[0];
                // Corners may come in either order. The rectangle covers x0 to x1 - 1 and y0 to y1
                // - 1, so equal corners mark nothing.
                if (x0 > x1) {
                    short swap = x0;
                    x0 = x1;
                    x1 = swap;
                }
                if (y0 > y1) {
                    short swap = y0;
                    y0 = y1;
                    y1 = swap;
                }
                for (int row = y0; row < y1; row++) {
                    for (int col = x0; col < x1; col++) {
                        // Ramps add 4 height steps per cell along their direction, so the heights
                        // join up with the in-cell slope in getHeightAt. Example: a type 2
                        // rectangle from x 10 with base 3 gives heights 3, 7 and 11 in columns 10,
                        // 11 and 12.
                        int rise = 0;
                        if (col > 0 && col < 64 && row > 0 && row < 64) {
                            short cellType = kind;
                            switch (kind) {
                                case 2:
                                case 16:
                                    rise = col - x0 << 2;
                                    break;
                                case 3:
                                case 17:
                                    rise = row - y0 << 2;
                                    break;
                                case 4:
                                case 18:
                                    rise = y1 - row - 1 << 2;
                                    break;
                                case 5:
                                case 19:
                                    rise = x1 - col - 1 << 2;
                                    break;
                                // The diagonal kinds cut the rectangle. Cells on one side become
                                // flat type 1, cells on the diagonal keep the diagonal kind, and
                                // cells on the other side are left as they were. Example for kind
                                // 8 with x0 = y0 = 0: (0, 2) becomes flat, (2, 2) is the edge and
                                // (3, 1) is skipped.
                                case 8: {
                                    int dx = col - x0;
                                    int dy = row - y0;
                                    if (dx - dy < 0) {
                                        cellType = 1;
                                        break;
                                    }
                                    if (dx - dy == 0) {
                                        break;
                                    }
                                    continue;
                                }
                                case 9: {
                                    int dx = col - x0;
                                    int dy = row - y0;
                                    if (dx - dy > 0) {
                                        cellType = 1;
                                        break;
                                    }
                                    if (dx - dy == 0) {
                                        break;
                                    }
                                    continue;
                                }
                                case 10: {
                                    int dx = col - x0;
                                    int dy = row - y0;
                                    int diagonal = x1 - x0 - 1;
                                    if (dx + dy > diagonal) {
                                        cellType = 1;
                                        break;
                                    }
                                    if (dx + dy == diagonal) {
                                        break;
                                    }
                                    continue;
                                }
                                case 11: {
                                    int dx = col - x0;
                                    int dy = row - y0;
                                    int diagonal = x1 - x0 - 1;
                                    if (dx + dy < diagonal) {
                                        cellType = 1;
                                        break;
                                    }
                                    if (dx + dy == diagonal) {
                                        break;
                                    }
                                    continue;
                                }
                                default:
                                    break;
                            }
                            // The height is base plus rise kept to 8 bits, so a sum over 255
                            // wraps; the type goes in the high byte.
                            tileMap[row][col] = (short) (rise + base & 0xff | cellType << 8);
                        }
                    }
                }
            }
        } else if (step != 12 && step != 13 && step == 14) {
            for (int i = 0; i < objects.size(); i++) {
                GameObject obj = (GameObject) objects.elementAt(i);
                obj.z = getHeightAt(obj.x, obj.y);
            }
        }
        return true;
    }

    public final void pauseRendering() {
        // paint draws nothing until advanceFrame or resume sets the flag again.
        frameReady = false;
    }

    public final void paint(Graphics graphics) {
        // Draws the whole view when frameReady is set: terrain from the back buffer, conveyor
        // stripes, walls, the aim preview, objects, finish and launch sprites, HUD and any dialog.
        // The back buffer is a ring. scrollOffset is the world x of its logical start and
        // scrollTile the column where it wraps, so horizontal camera moves redraw only the tile
        // columns that come into view.
        if (frameReady) {
            if (wallData == null) {
                return;
            }
            int width = backBuffer.getWidth();
            int height = backBuffer.getHeight();
            if (bufferDirty) {
                // The first frame after load step 23 draws the whole buffer.
                scrollOffset = cameraX;
                scrollTile = 0;
                drawTerrain(scrollOffset, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        backBuffer.getGraphics(), 0, 0);
                bufferDirty = false;
            } else {
                // Redraw only the tile columns that scrolled into the ring buffer.
                Graphics buffer = backBuffer.getGraphics();
                // Each pass redraws one tile-wide column on the side the camera moved toward and
                // moves scrollOffset by a tile. A move right of less than a tile redraws nothing
                // yet, while any move left redraws at least one column.
                int shift = cameraX - scrollOffset;
                int columns = Math.abs(shift) / tileW;
                if (shift < 0) {
                    columns++;
                }
                while (--columns >= 0) {
                    int srcX;
                    int dstX;
                    if (shift >= tileW) {
                        srcX = scrollOffset + width;
                        dstX = scrollTile * tileW;
                        scrollOffset += tileW;
                        if (scrollTile < 0) {
                            dstX += width;
                        }
                        scrollTile++;
                    } else {
                        dstX = scrollTile * tileW - tileW;
                        scrollOffset -= tileW;
                        if (scrollTile <= 0) {
                            dstX += width;
                        }
                        scrollTile--;
                        srcX = scrollOffset;
                    }
                    // After a full turn of the ring the column count returns to 0.
                    if (Math.abs(scrollTile * tileW) == width) {
                        scrollTile = 0;
                    }
                    int srcY = 0;
                    int rows;
                    if ((rows = 0 * tileH) < 0) {
                        srcY = 0 - rows;
                        rows += height;
                    } else if (rows > 0) {
                        srcY = 0 + (height - rows);
                    } else {
                        rows = height;
                    }
                    drawTerrain(srcX, srcY, tileW, rows, buffer, dstX, 0);
                    if (rows < height) {
                        drawTerrain(srcX, 0, tileW, height - rows, buffer, dstX, rows);
                    }
                }
            }
            // The buffer is drawn at its scrolled position, again below it when it is shorter than
            // the screen, and again to the side where the ring wraps.
            int camY = cameraY;
            int shift = cameraX - scrollOffset;
            int drawX = -scrollTile * tileW - shift;
            int drawY = 0 * tileH - camY;
            int belowY = drawY + height;
            graphics.drawImage(backBuffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            if (belowY < params[1]) {
                graphics.drawImage(backBuffer, drawX, belowY, Graphics.TOP | Graphics.LEFT);
            }
            int wrapX;
            if (scrollTile >= 0) {
                wrapX = drawX + width;
            } else {
                wrapX = drawX - width;
            }
            if (wrapX < params[0]) {
                graphics.drawImage(backBuffer, wrapX, drawY, Graphics.TOP | Graphics.LEFT);
                if (belowY < params[1]) {
                    graphics.drawImage(backBuffer, wrapX, belowY, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Animated conveyor stripes on terrain of kinds 16 to 19.
            int terrainCount = terrainData.length;
            // The camera statics are negated for the stripe loops so those formulas can add them,
            // and flipped back after the loop.
            cameraX = -cameraX;
            cameraY = -cameraY;
            for (int i = 0; i < terrainCount; i++) {
                short[] rect;
                short kind;
                if ((kind = (rect = terrainData[i])[0]) == 16 || kind == 18 || kind == 17 || kind == 19) {
                    // Rectangle corners relative to the map origin, with y shifted by one.
                    int x0 = rect[1] - params[5];
                    int y0 = rect[2] - params[6] + 1;
                    int x1 = rect[3] - params[5];
                    int y1 = rect[4] - params[6] + 1;
                    short baseHeight = rect[5];
                    int phase;
                    // phase moves 3 world units per ms and wraps every 2048, two cells, which is
                    // the stripe spacing, so each stripe slides exactly onto the next before
                    // wrapping. lift raises it 4 per unit, as a ramp rises.
                    int lift = (phase = timeNow * 3 & 0x7ff) << 2;
                    switch (kind) {
                        // Each stripe is three one-pixel lines in three colours stacked upward,
                        // drawn across the rectangle every two cells. offset adds 8 per stripe,
                        // the 4-per-cell ramp rise.
                        case 16: {
                            int offset = 0;
                            int fromY = y0 << 10;
                            int toY = y1 << 10;
                            for (int col = x0; col < x1; col += 2) {
                                int px = (col << 10) + phase;
                                int pz = (offset + baseHeight << 10) + lift;
                                offset += 8;
                                int rise = pz * halfTileH >> 2 >> 10;
                                int sx0 = (px + fromY) * halfTileW >> 10;
                                int sx1 = (px + toY) * halfTileW >> 10;
                                int sy0 = (px - fromY) * halfTileH >> 10;
                                int sy1 = (px - toY) * halfTileH >> 10;
                                int startX = sx0 + cameraX;
                                int startY = sy0 + halfTileH + cameraY;
                                int endX = sx1 + cameraX;
                                int endY = sy1 + halfTileH + cameraY;
                                graphics.setColor(13678079);
                                graphics.drawLine(startX - halfTileW, startY - rise - 2, endX - halfTileW, endY - rise - 2);
                                graphics.setColor(9064167);
                                graphics.drawLine(startX - halfTileW, startY - rise - 1, endX - halfTileW, endY - rise - 1);
                                graphics.setColor(3276926);
                                graphics.drawLine(startX - halfTileW, startY - rise, endX - halfTileW, endY - rise);
                            }
                            break;
                        }
                        case 17: {
                            int offset = 0;
                            int fromX = x0 << 10;
                            int toX = x1 << 10;
                            for (int row = y0; row < y1; row += 2) {
                                int py = (row << 10) + phase;
                                int pz = (offset + baseHeight << 10) + lift;
                                offset += 8;
                                int rise = pz * halfTileH >> 2 >> 10;
                                int sx0 = (fromX + py) * halfTileW >> 10;
                                int sx1 = (toX + py) * halfTileW >> 10;
                                int sy0 = (fromX - py) * halfTileH >> 10;
                                int sy1 = (toX - py) * halfTileH >> 10;
                                int startX = sx0 + cameraX;
                                int startY = sy0 + halfTileH + cameraY;
                                int endX = sx1 + cameraX;
                                int endY = sy1 + halfTileH + cameraY;
                                graphics.setColor(13678079);
                                graphics.drawLine(startX - halfTileW, startY - rise - 2, endX - halfTileW, endY - rise - 2);
                                graphics.setColor(9064167);
                                graphics.drawLine(startX - halfTileW, startY - rise - 1, endX - halfTileW, endY - rise - 1);
                                graphics.setColor(3276926);
                                graphics.drawLine(startX - halfTileW, startY - rise, endX - halfTileW, endY - rise);
                            }
                            break;
                        }
                        case 18: {
                            int offset = 0;
                            int fromX = x0 << 10;
                            int toX = x1 << 10;
                            // The falling kinds 18 and 19 start two cells in at the top height and
                            // move the other way, with offset dropping 8 per stripe.
                            int startHeight = baseHeight + (y1 - y0 - 2 << 2);
                            for (int row = y0 + 2; row < y1 + 2; row += 2) {
                                int py = (row << 10) - phase;
                                int pz = (offset + startHeight << 10) + lift;
                                offset -= 8;
                                int rise = pz * halfTileH >> 2 >> 10;
                                int sx0 = (fromX + py) * halfTileW >> 10;
                                int sx1 = (toX + py) * halfTileW >> 10;
                                int sy0 = (fromX - py) * halfTileH >> 10;
                                int sy1 = (toX - py) * halfTileH >> 10;
                                int startX = sx0 + cameraX;
                                int startY = sy0 + halfTileH + cameraY;
                                int endX = sx1 + cameraX;
                                int endY = sy1 + halfTileH + cameraY;
                                graphics.setColor(13678079);
                                graphics.drawLine(startX - halfTileW, startY - rise - 2, endX - halfTileW, endY - rise - 2);
                                graphics.setColor(9064167);
                                graphics.drawLine(startX - halfTileW, startY - rise - 1, endX - halfTileW, endY - rise - 1);
                                graphics.setColor(3276926);
                                graphics.drawLine(startX - halfTileW, startY - rise, endX - halfTileW, endY - rise);
                            }
                            break;
                        }
                        case 19: {
                            int offset = 0;
                            int fromY = y0 << 10;
                            int toY = y1 << 10;
                            int startHeight = baseHeight + (x1 - x0 - 2 << 2);
                            for (int col = x0 + 2; col < x1 + 2; col += 2) {
                                int px = (col << 10) - phase;
                                int pz = (offset + startHeight << 10) + lift;
                                offset -= 8;
                                int rise = pz * halfTileH >> 2 >> 10;
                                int sx0 = (px + fromY) * halfTileW >> 10;
                                int sx1 = (px + toY) * halfTileW >> 10;
                                int sy0 = (px - fromY) * halfTileH >> 10;
                                int sy1 = (px - toY) * halfTileH >> 10;
                                int startX = sx0 + cameraX;
                                int startY = sy0 + halfTileH + cameraY;
                                int endX = sx1 + cameraX;
                                int endY = sy1 + halfTileH + cameraY;
                                graphics.setColor(13678079);
                                graphics.drawLine(startX - halfTileW, startY - rise - 2, endX - halfTileW, endY - rise - 2);
                                graphics.setColor(9064167);
                                graphics.drawLine(startX - halfTileW, startY - rise - 1, endX - halfTileW, endY - rise - 1);
                                graphics.setColor(3276926);
                                graphics.drawLine(startX - halfTileW, startY - rise, endX - halfTileW, endY - rise);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            cameraX = -cameraX;
            cameraY = -cameraY;
            short[][] walls = wallData;
            if (walls != null) {
                int pulse;
                // pulse is a triangle wave from 0 to 1023 with a 1024 ms period; kind 1 walls
                // blend their colours with it.
                if ((pulse = timeNow << 1 & 0x7ff) > 1023) {
                    pulse = 2047 - pulse;
                }
                // Each wall is drawn as halfTileH stacked lines, with the colour blended from
                // bottom to top. Kind 1 walls change colour for 200 ms after a hit; kind 4 walls
                // are not drawn.
                for (int layer = 0; layer < halfTileH; layer++) {
                    int wallCount = walls.length;
                    for (int w = 0; w < wallCount; w++) {
                        int colorFrom;
                        int colorTo;
                        // Kinds 0 to 3 each have a bottom and top colour. Kind 1 switches to flash
                        // colours within 200 ms of a hit, and any other kind is skipped.
                        switch (walls[w][5]) {
                            case 0:
                                colorFrom = 14786560;
                                colorTo = 14810880;
                                break;
                            case 1:
                                if (timeNow - wallHitTimes[w] > 200) {
                                    colorFrom = MathUtil.lerpColor(7733248, 7753472, 1024, pulse);
                                    colorTo = MathUtil.lerpColor(16712194, 16755456, 1024, pulse);
                                    break;
                                }
                                colorFrom = 234880362;
                                colorTo = 16775403;
                                break;
                            case 2:
                                colorFrom = 1638400;
                                colorTo = 14745600;
                                break;
                            case 3:
                                colorFrom = 7864320;
                                colorTo = 14745600;
                                break;
                            default:
                                continue;
                        }
                        graphics.setColor(MathUtil.lerpColor(colorFrom, colorTo, halfTileH - 1, layer));
                        short[] wall;
                        int ax = (wall = wallData[w])[1] << 9;
                        int ay = wall[2] << 9;
                        int bx = wall[3] << 9;
                        int by = wall[4] << 9;
                        // Endpoints use the same projection as toScreenX and toScreenY with the
                        // height term written out. A zero-length wall is stretched by one pixel so
                        // it still draws.
                        int az = getHeightAt(ax, ay) * halfTileH >> 12;
                        int relAx = ax - (params[5] << 10);
                        int relAy = ay - (params[6] << 10);
                        int screenAx = ((relAx + relAy) * halfTileW >> 10) - cameraX;
                        int screenAy = ((relAx - relAy) * halfTileH >> 10) - az - cameraY;
                        int bz = getHeightAt(bx, by) * halfTileH >> 12;
                        int relBx = bx - (params[5] << 10);
                        int relBy = by - (params[6] << 10);
                        int screenBx = ((relBx + relBy) * halfTileW >> 10) - cameraX;
                        int screenBy = ((relBx - relBy) * halfTileH >> 10) - bz - cameraY;
                        if (screenBx == screenAx && screenBy == screenAy) {
                            screenBx++;
                            screenBy++;
                        }
                        graphics.drawLine(screenAx, screenAy - layer, screenBx, screenBy - layer);
                        // Two lines per layer give walls a two-pixel width.
                        graphics.drawLine(screenAx + 1, screenAy - layer, screenBx + 1, screenBy - layer);
                    }
                }
            }
            if (gameState == 0) {
                // Simulate the aiming line with the probe object.
                probe.x = ball.x;
                probe.y = ball.y;
                probe.z = ball.z;
                // The probe reruns the real physics from the ball. Type 207 is left out of every
                // side effect in moveObject, so the preview changes no level state except the
                // cached wall lengths.
                probe.velocityX = 1360 * MathUtil.cos(vehicle.angle) >> 9;
                probe.velocityY = 1360 * MathUtil.sin(vehicle.angle) >> 9;
                probe.velocityZ = 0;
                // Ten dots, each two physics steps apart at the fixed preview speed 1360, which is
                // reapplied before every step. A step that returns 1 places the dot early, and the
                // next dot continues from there.
                for (int i = 0; i < 10; i++) {
                    int steps = 0;
                    while (steps < 2) {
                        steps++;
                        probe.setSpeed(1360);
                        int stopped = moveObject(probe);
                        if (steps == 2 || stopped == 1) {
                            trajectory[i][0] = probe.x;
                            trajectory[i][1] = probe.y;
                            trajectory[i][2] = probe.z;
                            break;
                        }
                    }
                }
                paintAimDots(viewState, graphics);
            }
            // While charging, the dots from the last aiming frame are drawn again, so the line
            // stays fixed.
            if (gameState == 1) {
                paintAimDots(viewState, graphics);
            }
            for (int i = 0; i < objects.size(); i++) {
                GameObject obj = (GameObject) objects.elementAt(i);
                // In a challenge, pickups of types 12 and 13 are not drawn; moveObject also
                // ignores contact with them there.
                if (!ChallengeScreen.isChallengeActive() || obj.type != 12 && obj.type != 13) {
                    obj.draw(graphics);
                }
            }
            if (celebrating) {
                // The finish sprite is drawn at the first type 1 object found; setting i to count
                // ends the search.
                int holeX = 0;
                int holeY = 0;
                int count = objects.size();
                for (int i = 0; i < count; i++) {
                    GameObject obj;
                    if ((obj = (GameObject) objects.elementAt(i)).type == 1) {
                        holeX = toScreenX(obj.x, obj.y);
                        holeY = toScreenY(obj.x, obj.y, obj.z);
                        i = count;
                    }
                }
                if (mode != 3 && shotCount == 1) {
                    holeInOneSprite.draw(graphics, holeX, holeY);
                } else {
                    holedSprite.draw(graphics, holeX, holeY);
                }
            }
            if (launchShown) {
                int sx = toScreenX(launcher.x, launcher.y);
                int sy = toScreenY(launcher.x, launcher.y, launcher.z);
                launchSprite.draw(graphics, sx + GameObject.launcherFrame.x, sy + GameObject.launcherFrame.y);
            }
            int screenW = Resources.getWidth();
            int screenH = Resources.getHeight();
            if (titleFont != null && accentFont != null) {
                int fontHeight = titleFont.getHeight();
                String counter = null;
                String shotText = null;
                int panelOffset = 0;
                switch (mode) {
                    case 1:
                        // The counter shows shots against the limit in modes 1, 3 and 5, seconds
                        // in mode 2, and stars out of 14 in mode 4, which also shows shots on a
                        // second panel.
                        counter = shotCount + "/" + shotLimit;
                        break;
                    case 2:
                        counter = "" + secondsLeft;
                        break;
                    case 3:
                        counter = shotCount + "/" + shotLimit;
                        break;
                    case 4:
                        counter = starCount + "/" + 14;
                        shotText = shotCount + "/" + shotLimit;
                        break;
                    case 5:
                        counter = shotCount + "/" + shotLimit;
                        break;
                    default:
                        break;
                }
                if (mode == 4) {
                    // The mode 4 second panel sits just above the soft-key row.
                    panelOffset = screenH - 2 - canvas.getSoftkeyFont().getHeight() - counterSprite.getMaxHeight();
                }
                counterSprite.draw(graphics, 0, 0);
                if (mode == 4) {
                    counterSprite.draw(graphics, 0, panelOffset);
                }
                Rect box = counterSprite.getBounds(0);
                int textX = box.x + (box.width >> 1);
                // Operator precedence makes this (box.y + box.height - fontHeight) / 2.
                int textY = box.y + box.height - fontHeight >> 1;
                titleFont.drawString(graphics, counter, textX, textY, Graphics.TOP | Graphics.HCENTER);
                if (mode == 4) {
                    titleFont.drawString(graphics, shotText, textX, textY + panelOffset, Graphics.TOP | Graphics.HCENTER);
                }
                Rect slot = counterSprite.getBounds(1);
                int slotX = slot.x;
                int slotY = slot.y;
                if (mode != 4) {
                    // The mode icon is hidden only during the off phase of a blink.
                    if (!blinkOn && !blinkOff) {
                        modeSprite.draw(graphics, slotX, slotY);
                    } else if (blinkOn) {
                        modeSprite.draw(graphics, slotX, slotY);
                    }
                } else {
                    modeSprite.draw(graphics, slotX, slotY);
                }
                if (alertShown) {
                    alertSprite.draw(graphics, slotX, slotY);
                }
                // The lower mode 4 icon uses frame 0 and blinks; frame 3 is then put back for the
                // upper icon.
                if (mode == 4) {
                    int lowerY = slotY + panelOffset;
                    modeSprite.setFrame(0);
                    if (!blinkOn && !blinkOff || blinkOn) {
                        modeSprite.draw(graphics, slotX, lowerY);
                    }
                    modeSprite.setFrame(3);
                    if (warnShown) {
                        warnSprite.draw(graphics, slotX, lowerY);
                    }
                }
                if (gameState == 1) {
                    powerMeterSprite.draw(graphics, 0, 0);
                    int level;
                    // The needle frame is power scaled to 0 to 25, minus one. Example: power 512
                    // gives 12, so frame 11; power 0 draws no needle.
                    if ((level = (gameState == 1 ? chargePower : -9999) * 25 / 1023) > 0) {
                        needleSprite.setFrame(level - 1);
                        needleSprite.draw(graphics, 0, 0);
                    }
                    // The mark of the previous shot appears from the second charge of a level on.
                    if (shotCount > 0) {
                        lastPowerSprite.draw(graphics, 0, 0);
                    }
                }
                if (launchPromptShown) {
                    SpriteBank.getInstance().getSprite(131304).draw(graphics, screenW >> 1, screenH - 2 - canvas.getSoftkeyFont().getHeight());
                }
                // Scrolling message ticker.
                if (messageTimer > 0 && tickerSprite != null) {
                    int boxHeight = tickerSprite.getHeight();
                    int boxWidth = tickerSprite.getWidth();
                    // The text crosses the box from right to left over duration ms, 100 ms per
                    // character of statusText, while the drawn text is message. Once it has fully
                    // left the box the timer restarts.
                    int duration = statusText.length() * 100;
                    graphics.setClip((screenW >> 1) - (boxWidth >> 1), screenH - boxHeight, boxWidth,
                            tickerSprite.getMaxHeight());
                    tickerSprite.setPosition(screenW >> 1, screenH);
                    int tickerX = (screenW >> 1) + (boxWidth >> 1)
                            - (accentFont.stringWidth(statusText) + boxWidth) * (duration - messageTimer) / duration;
                    accentFont.drawString(graphics, message, tickerX, screenH - boxHeight, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenW, screenH);
                    if (tickerX < (screenW >> 1) - (boxWidth >> 1) - accentFont.stringWidth(message)) {
                        messageTimer = statusText.length() * 100;
                    }
                }
            }
            // Dialogs draw over the HUD. The canvas frame goes around them and any canvas words go
            // above.
            if (gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11) {
                dialog.paint(graphics);
                canvas.drawFrame(graphics, dialog.x, dialog.y, dialog.width, dialog.height);
                if (canvas.getWord(0) != null) {
                    canvas.drawWords(graphics, 0, Resources.getWidth() >> 1, rowHeight >> 2, mainFont);
                }
                // The icon is drawn in every dialog except the mode 5 briefing. dialogIcon comes
                // from loadLevel for Cursor position 0 or 1.
                if (mode != 5 || gameState != 8) {
                    dialogIcon.draw(graphics, 0, dialogTop + dialogHeight - 16 + canvas.getFrameSprite().getFrameHeight(1));
                }
            }
        }
    }

    private void showMessage(int id) {
        // statusText must be set before this call, as updateCamera does at the end of the intro,
        // because the ticker lasts 100 ms per character of it.
        message = Resources.getString(id);
        messageTimer = statusText.length() * 100;
        messageId = id;
    }

    public final void drawNumber(Graphics graphics, int spriteId, int value, int x, int y) {
        // Draws value centred on x, using each digit's value as the frame index. Digits are
        // collected least significant first and drawn right to left, and the sign is dropped; ten
        // digits cover any int. Example: 305 with width 6 draws 5 at x + 6, 0 at x and 3 at x - 6.
        Sprite digits = SpriteBank.getInstance().getSprite(spriteId);
        int count = 0;
        do {
            digitBuf[count] = Math.abs(value % 10);
            value /= 10;
            count++;
        } while (value != 0 && count < digitBuf.length);
        int digitWidth;
        int total = (digitWidth = digits.getWidth()) * count;
        for (int i = 0; i < count; i++) {
            digits.setFrame(digitBuf[i]);
            digits.draw(graphics, x + total / 2 - digitWidth / 2 - i * digitWidth, y);
        }
    }

    private static int getTileImageId(int type, int tileX, int tileY) {
        // Types past the table end fall back to type 0. Type 0 takes its image from altTileIds by
        // (x & 3) + 4y, masked to 16 entries. Example: cell (5, 2) gives 1 + 8 = 9.
        if (type >= tileIds.length) {
            type = 0;
        }
        int imageId;
        if (type == 0) {
            imageId = altTileIds[(tileX & 3) + (tileY << 2) & 0xf];
        } else {
            imageId = tileIds[type];
        }
        return imageId;
    }

    private void markDepth(int cellX, int cellY) {
        // A cell's footprint covers two depth columns and rises one row per four height steps,
        // less one. Each entry stores the cell's x - y, the same depth key the object sort uses.
        int baseX = params[5];
        int baseY = params[6];
        if (cellX > 1 && cellX < 63 && cellY > 1 && cellY < 63) {
            short cell = tileMap[cellY][cellX];
            if (depthMap != null) {
                // Same projection as drawTerrain, in half-tile blocks. Example: a height byte of 9
                // gives span 9 >> 2 = 2, less one = 1, so the current row and the row above are
                // marked.
                int column = cellX + cellY - baseX - baseY + 1;
                int row = cellX - cellY - baseX + baseY - 1;
                int span;
                if ((span = (cell & 0xff) >> 2) > 0) {
                    span--;
                }
                for (int k = 0; k <= span; k++) {
                    // Blocks outside depthMap are skipped one at a time.
                    if (column > 0 && row - k >= 0 && column < depthMap[0].length && row < depthMap.length) {
                        depthMap[row - k][column] = (short) (cellX - cellY);
                        depthMap[row - k][column - 1] = (short) (cellX - cellY);
                    }
                }
            }
        }
    }

    private boolean isDrawn(int tileX, int tileY) {
        int type;
        // Types 7, 13, 15, 23 and 30 are not drawn, so cells of those types show only the base
        // fill.
        if ((type = getTileType(tileX, tileY)) != 7 && type != 23 && type != 30 && type != 13 && type != 15) {
            return true;
        }
        return false;
    }

    public final boolean isInView(int screenX, int screenY, int worldX, int worldY) {
        boolean visible = true;
        // Screen point to depth cell; false when a cell in front covers the world point.
        int cellX = (screenX + cameraX) / halfTileW;
        int cellY = (screenY + cameraY) / halfTileH;
        if (cellX >= 0 && cellY >= 0 && cellX < depthMap[0].length && cellY < depthMap.length
                && depthMap[cellY][cellX] > (worldX - worldY >> 10) + 1) {
            visible = false;
        }
        return visible;
    }

    public static int toScreenX(int x, int y) {
        // Example with halfTileW 16, halfTileH 8, origin 0 and camera 0: x = y = 2048 gives screen
        // x 64, and z 4096 lifts screen y by 8.
        int offset = (params[5] + params[6]) * halfTileW;
        return ((x + y) * halfTileW >> 10) - offset - cameraX;
    }

    public static int toScreenY(int x, int y, int z) {
        // The origin cell maps to screen (0, 0) before the camera is subtracted. One height step
        // of 1024 lifts the point by a quarter of halfTileH, the same scale drawTerrain uses.
        int offset = (params[5] - params[6]) * halfTileH;
        int lift = z * halfTileH >> 12;
        return ((x - y) * halfTileH >> 10) - offset - cameraY - lift;
    }

    public final boolean isInDialog() {
        // True in the briefing, result and retry dialogs.
        if (gameState != 8 && gameState != 10 && gameState != 11 && gameState != 9) {
            return false;
        }
        return true;
    }

    public final void onKeyEvent(int keyCode, int action) {
        // Action 0 is a key press and 1 a release; action 3 delivers soft-key commands in keyCode
        // (1 OK, 2 retry, 7 quit, 14 skip intro, 9 or 13 pause), which match the soft keys set in
        // advanceFrame. Every branch only sets flags that the next advanceFrame reads.
        int keyMapped = Resources.translateKey(keyCode);
        if (action != 0 && action != 1) {
            if (action == 3) {
                if (keyCode == 1) {
                    pressedOk = true;
                    return;
                }
                if (keyCode == 2) {
                    pressedRetry = true;
                    return;
                }
                if (keyCode == 7) {
                    pressedQuit = true;
                    return;
                }
                if (keyCode == 14) {
                    skipIntro = true;
                    return;
                }
                if (keyCode == 13 || keyCode == 9) {
                    pressedPause = true;
                }
            }
        } else {
            if (dialog != null) {
                // The dialog receives every raw press and release, whatever the state.
                dialog.handleKey(keyCode, action);
            }
            if (gameState != 8 && gameState != 9 && gameState != 10 && gameState != 11) {
                // During the intro only a press of number key 5 acts, and it skips the fly-over.
                if (inIntro) {
                    if (action == 0 && keyMapped == Canvas.KEY_NUM5) {
                        skipIntro = true;
                    }
                } else {
                    // Number keys map to bit masks. 1, 3, 7 and 9 set bits 1, 2, 4 and 8 for
                    // panning; 4 and 6 include 0x40 and 0x80 for steering; 5 sets 0x400 for
                    // charging plus 0x4000000 for launching. A release clears only bits, so
                    // 0x4000000 stays set until a state clears pressedKeys.
                    int bits = 0;
                    int extraBits = 0;
                    switch (keyMapped) {
                        case Canvas.KEY_NUM0:
                            bits = 2048;
                            break;
                        case Canvas.KEY_NUM1:
                            bits = 1;
                            break;
                        case Canvas.KEY_NUM2:
                            bits = 272;
                            break;
                        case Canvas.KEY_NUM3:
                            bits = 2;
                            break;
                        case Canvas.KEY_NUM4:
                            bits = 4194368;
                            break;
                        case Canvas.KEY_NUM5:
                            bits = 1024;
                            extraBits = 67108864;
                            break;
                        case Canvas.KEY_NUM6:
                            bits = 8388736;
                            break;
                        case Canvas.KEY_NUM7:
                            bits = 4;
                            break;
                        case Canvas.KEY_NUM8:
                            bits = 544;
                            break;
                        case Canvas.KEY_NUM9:
                            bits = 8;
                            break;
                        default:
                            break;
                    }
                    if (action == 0) {
                        pressedKeys |= bits | extraBits;
                    } else if (action == 1) {
                        pressedKeys &= ~bits;
                    }
                    if (action == 0) {
                        // These cheat checks compare keyCode directly with the Canvas constants,
                        // not keyMapped.
                        if (keyCode == Canvas.KEY_NUM2 && gameState == 0 && cheatMode) {
                            cheatHole = true;
                        }
                        if (keyCode == Canvas.KEY_NUM8 && gameState == 0 && cheatMode) {
                            cheatGiveUp = true;
                        }
                    }
                }
            } else if (frameReady && action == 0 && keyMapped == Canvas.KEY_NUM5
                    && (gameState == 11 || gameState == 8 || gameState == 9 || gameState == 10)) {
                // In dialogs the select key works as OK, and also as retry in state 11.
                pressedOk = true;
                if (gameState == 11) {
                    pressedRetry = true;
                }
            }
        }
    }

    public final void resume() {
        // Returns to the state saved in prevState. A pause taken while charging comes back to
        // aiming, because the held key was cleared.
        pressedKeys = 0;
        gameState = prevState;
        frameReady = true;
        if (gameState == 1) {
            setGameState(0);
        }
        refreshSoftKeys = true;
    }

    public final void setCheatMode(boolean value) {
        cheatMode = value;
    }

    public final void startRound() {
        // Marks the next level as a round's first hole and clears the totals that the result state
        // builds up. The mode 5 carry is reset at step 21 instead.
        firstHole = true;
        totalShots = 0;
        totalSecondsUsed = 0;
        bonusSeconds = 0;
        totalStars = 0;
        holesInOne = 0;
        totalShotLimit = 0;
    }

    private void markLost() {
        // In a challenge a loss offers a retry, which state 7 turns into state 11. Otherwise
        // ShopScreen status 0 is set and the result dialog follows.
        if (ChallengeScreen.isChallengeActive()) {
            offerRetry = true;
            return;
        }
        ShopScreen.setStatus(0);
        offerRetry = false;
    }

    private void layoutDialog() {
        // Fits the dialog between the top of the screen and the soft keys. Its height loses the
        // soft-key row and frame heights 1 and 5, then one text row plus half of frame height 1
        // for each canvas word line shown (up to two), or 10 pixels at each end when none shows. A
        // dialog that does not overflow is resized to its measured height, centred and raised by
        // 10.
        Sprite panel = canvas.getFrameSprite();
        int screenW = Resources.getWidth();
        int screenH = Resources.getHeight();
        dialogHeight = screenH - 2 - canvas.getSoftkeyFont().getHeight();
        dialogTop = screenH - dialogHeight >> 2;
        dialogHeight -= panel.getFrameHeight(1) + panel.getFrameHeight(5);
        int covered = 0;
        if (canvas.getWord(0) != null) {
            covered++;
            if (canvas.getWord(1) != null) {
                covered++;
            }
        }
        for (int i = 0; i < covered; i++) {
            dialogHeight -= rowHeight;
            dialogTop += rowHeight;
            dialogHeight -= panel.getFrameHeight(1) >> 1;
            dialogTop += panel.getFrameHeight(1) >> 1;
        }
        if (covered == 0) {
            dialogHeight -= 20;
            dialogTop += 10;
        }
        dialog.setBounds(10, dialogTop, screenW - 20, dialogHeight);
        if (!dialog.overflows()) {
            int measured = dialog.measureHeight(screenW - 20, dialogHeight);
            dialog.setBounds(10, (screenH - measured >> 1) - 10, screenW - 20, measured);
        }
        dialog.setItemFonts(mainFont, accentFont, mainFont);
        dialog.layout();
    }

    public final void releaseSlotSprites() {
        // Both are null-checked; the next first-hole load outside a challenge recreates them at
        // step 164.
        if (filledSlotSprite != null) {
            filledSlotSprite.release();
            filledSlotSprite = null;
        }
        if (emptySlotSprite != null) {
            emptySlotSprite.release();
            emptySlotSprite = null;
        }
    }

    public static int getMusicId() {
        return 65638;
    }
}
