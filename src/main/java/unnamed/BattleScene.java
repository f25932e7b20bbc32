/*
 * Runs one fighting match: it loads two fighters and their frame images, steps the game in fixed
 * ticks according to a shared state number, and paints the arena, fighters, HUD and text overlays.
 * startNewGame builds carA and calls nextRound, which picks the next opponent and calls loadLevel;
 * loadLevel builds or reinitialises carB, streams images through loadFrames and ends in
 * setupRound, which places the fighters and picks the opening state. runFrameLoop calls
 * handleInput and updateFrame once per elapsed tick, and paint draws according to currentState.
 * The states are 1 loading, 2 and 3 menus, 4 opening camera move, 11 timed prompt, 10 fighting and
 * 5 end of an exchange. gameMode changes scoring and timers: mode 2 steps through
 * Fighter.codeTable entries, mode 3 shows the keys of a selected move, and mode 4 runs two Agents
 * until any key is pressed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    /**
     * Denominator of the loading bar. It is the 100 units that loadLevel adds directly plus one
     * unit per frame index in each of the three 604-index loadFrames passes (100 + 3 × 604 =
     * 1912), so a complete load ends exactly at the maximum.
     */
    private static int loadProgressMax = 1912;
    /**
     * exitToScreen clears this, which ends the catch-up loop in runFrameLoop even when more ticks
     * are due.
     */
    private boolean running;
    /**
     * Wall-clock time in milliseconds at which the current timed phase ends: the state-11 prompt,
     * the state-5 end delay or the three-second win-pose message.
     */
    private long deadlineMillis;
    /**
     * Remaining fight time in milliseconds, reduced by tickMillis on each tick in states 10 and
     * 11. Integer.MAX_VALUE means no limit. The HUD reads it as two digits, e.g. 37500 gives 37500
     * / 10000 = 3 and 37500 % 10000 / 1000 = 7.
     */
    private int timeLeft;
    /**
     * Shared statically. setState copies the old value into previousState, which is how the
     * state-2 menu returns to the state it interrupted.
     */
    public static int currentState;
    public static int previousState;
    /**
     * Mode-3 display: cursorIndex names the state whose code is inspected. selectedIndex and
     * selectionTimer keep the last state that had direction keys on screen for 10 more paints
     * after the cursor moves to a state without them.
     */
    public static int cursorIndex = 0;
    public static int selectedIndex = 0;
    public static int selectionTimer = 0;
    /**
     * playerIndex of each fighter when its images were last loaded. freeUnusedImages drops every
     * cached frame of a fighter whose playerIndex no longer matches. Both start at -1.
     */
    private int aFrame = -1;
    private int bFrame = -1;
    /**
     * Static and created once in loadLevel. releaseResources nulls it, so a new game builds a
     * fresh one.
     */
    public static SmoothFollower camera;
    /**
     * carA is updated with Game.inputCode and starts on the left facing right. carB is always an
     * Agent, starts on the right, and is updated with timeLeft.
     */
    private Fighter carA;
    private Fighter carB;
    /**
     * Head image set indexes produced by mapHeadStyles. loadFrames reads the file
     * /vfm_heads(N+1).dat for each, so style 0 reads /vfm_heads1.dat.
     */
    private int headStyleA;
    private int headStyleB;
    public static int gameMode;
    /**
     * Outside mode 2 this counts the opponents reached in this game. In mode 2, advanceStep and
     * retreatStep reuse it as a 1-based index into Fighter.codeTable, and a value above the table
     * length means every code has been done.
     */
    private int round;
    /**
     * Text drawn over the scene in state 5. It is chosen by endExchange or by the win-pose step in
     * updateFrame.
     */
    private String statusMessage;
    /**
     * The three ground colours used by paintGround and by the stage-edge arc in paintScene.
     */
    private int darkColor = 0x998888;
    private int mediumColor = 0x665653;
    private int lightColor = 0xCCCCCC;
    private Image shadowImage;
    private Image keysImage;
    /**
     * Advanced by loadLevel and loadFrames and read by paint in state 1.
     */
    private int loadProgress;
    /**
     * Time of the next toggle of the mode-4 blinking caption. paintScene flips blinkOn and moves
     * this 750 ms ahead.
     */
    private long blinkTimeMillis;
    private boolean blinkOn;
    /**
     * Mode-2 counter drawn as "stepCount / totalSteps". totalSteps is the number of codeTable
     * entries for which carA has a state, counted in loadLevel.
     */
    private int stepCount;
    private int totalSteps;
    /**
     * Set when carA's comboCount equals the current target code. On the next tick that finds carA
     * in a standing state, the scene advances to the next code. While it is set, the key-stepping
     * commands are ignored and every target key is drawn as entered.
     */
    private boolean awaitingTurn;
    /**
     * Static so that requestRedraw can set it. paint clears it after every paint, and the partial
     * redraws (HUD dirty mark, mode-2 header, menu layout) run only while it is set.
     */
    private static boolean redrawNeeded;
    /**
     * Consumed by the next runFrameLoop call, which restarts the tick clock at the current time.
     */
    private boolean resetTimerRequested = false;
    /**
     * Time of the next due tick. setState and requestTimerReset move it to now, so ticks missed
     * during loading or a menu are not replayed in a burst.
     */
    private long nextTickMillis;
    private int tickMillis;
    /**
     * Per-player tint values indexed by playerIndex and passed to PngEncoder.createImage for body
     * frames. tintPaletteSmall serves the head frames in the same way.
     */
    private static final int[] tintPalette = {
        1211218336, -823146788, -12354996, -1707635294,
        -591697419, -645155770, 1515688301, -1928695041
    };
    private static final int[] tintPaletteSmall = {
        -1486184705, -1975343203, 1607675402, 1196677275,
        1868412951, -1591553223, -2078847249, 408324629
    };
    /**
     * Scratch buffer shared by all skipBytes calls. Skipped bytes are read into it in chunks of at
     * most 200 and discarded.
     */
    private static byte[] skipBuffer = new byte[200];

    public BattleScene() {
        resetState();
    }

    /**
     * Leaves the scene in state 0 with a fresh ten-entry counter array. At 41 ms per tick the loop
     * runs about 24 ticks per second (1000 / 41 ≈ 24.4).
     */
    private void resetState() {
        setState(0);
        Game.inputFlag = 0;
        Game.playerSlot = 0;
        Game.counters = new int[10];
        deadlineMillis = 0L;
        tickMillis = 41; // milliseconds per game tick
    }

    /**
     * Leaves the match. State 0 and running = false stop runFrameLoop. Input codes and counters
     * are cleared so the next screen does not see stale keys. Fighters, camera and shadow image
     * are released before Game.switchScreen takes over.
     */
    private void exitToScreen(int screen) {
        setState(0);
        GameCore.frameDelay = 10;
        running = false;
        Game.inputCode = 0;
        Game.commandCode = 0;
        Game.inputFlag = 0;
        Game.playerSlot = 0;
        for (int idx = 0; idx < Game.counters.length; idx++) {
            Game.counters[idx] = 0;
        }

        releaseResources();
        Game.switchScreen(screen);
    }

    public final void startNewGame() {
        setState(1);
        GameCore.waitForRepaint();
        // nextRound advances the stage once before the first fight. In mode 1 the stage goes from
        // -1 to 0, and index (0 & 7) + 1 = 1 is used. In mode 0 it goes from 0 to 1, and index 1
        // is used directly. So both modes meet characterOrder[1] first, which matches the opponent
        // passed on the next line.
        if (Game.getMode() == 1) {
            Game.setStage(-1);
        } else {
            Game.setStage(0);
        }

        mapHeadStyles(Game.getPlayerCharacter(), Game.getCharacterOrder()[1]);
        setGameMode(Game.getMode());
        // loadSettings branches on gameMode, so it must run after setGameMode.
        loadSettings();
        round = 0;
        // Drops fighters, camera and shadow image left from an earlier game before the new carA is
        // built. keysImage is not cleared and is reused.
        releaseResources();

        if (gameMode != 4) {
            carA = new PlayerVehicle(headStyleA, null, 1);
        } else {
            carA = new Agent(headStyleA, null, 1, 80);
        }

        // Start value for carA. In mode 1, setupRound adds 17 to whatever carA has left instead of
        // resetting it.
        carA.setHitPoints(68);
        nextRound();
    }

    private void releaseResources() {
        camera = null;
        shadowImage = null;
        carA = null;
        carB = null;
        Fighter.releaseStateData();
        System.gc();
    }

    private void nextRound() {
        round++;
        // In mode 0, once the character order is exhausted nextOpponent returns -1. mapHeadStyles
        // has no case for -1, so headStyleB keeps its previous value.
        mapHeadStyles(Game.getPlayerCharacter(), nextOpponent());
        loadLevel();
        // The sound cycles with the round: round 1 plays 2, round 2 plays 3, round 3 plays 1. The
        // pause menu's resume in updateFrame plays the same sound.
        Game.playSound(1 + round % 3);
    }

    private void loadLevel() {
        setState(1);
        loadProgress = 0;
        loadProgressMax = 1912;
        GameCore.waitForRepaint();
        int aiLevel = 0;
        // AI strength of carB. Example in mode 0 with pace 4 at round 2: 3 × 4 + 2 × 4 × 3 / 4 =
        // 12 + 6 = 18. Modes 2 and 3 use 0.
        if (gameMode == 0) {
            aiLevel = 3 * Settings.pace + round * Settings.pace * 3 / 4;
        } else if (gameMode == 1) {
            aiLevel = 5 + round;
        } else if (gameMode == 4) {
            aiLevel = 80;
        }

        // carB is reused after the first round. The cast works only because carB is always created
        // as an Agent.
        if (carB == null) {
            carB = new Agent(headStyleB, null, -1, aiLevel);
        } else {
            ((Agent) carB).initPlayer(headStyleB, null, -1, aiLevel);
        }

        Game.activeFighter = carB;
        loadProgress += 40;
        GameCore.waitForRepaint();

        // For every carA state whose property 12 is non-zero, carA looks up the state index for
        // that state's property 0 shifted one nibble left, and Fighter.refreshState is called with
        // carB and that index. The second loop does the same with the roles swapped. A failure for
        // one state is printed and skipped, so loading continues.
        int stateIdx;
        for (stateIdx = 0; stateIdx < Fighter.getStateCount(); stateIdx++) {
            if (carA.getStateProp(stateIdx, 12) != 0) {
                try {
                    Fighter.refreshState(carB,
                            carA.findStateIndex(carA.getStateProp(stateIdx, 0) << 4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        loadProgress += 20;
        GameCore.waitForRepaint();

        for (stateIdx = 0; stateIdx < Fighter.getStateCount(); stateIdx++) {
            if (carB.getStateProp(stateIdx, 12) != 0) {
                try {
                    Fighter.refreshState(carA,
                            carB.findStateIndex(carB.getStateProp(stateIdx, 0) << 4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        loadProgress += 20;
        GameCore.waitForRepaint();
        // Wins, palettes and loaded-move flags are reset before freeUnusedImages runs. Slots that
        // are freed are then refilled by the three loadFrames calls below.
        carA.roundsWon = 0;
        carB.roundsWon = 0;
        carA.setPalette(true);
        carB.setPalette(true);
        carA.clearLoadedMoves();
        carB.clearLoadedMoves();
        // freeUnusedImages compares each playerIndex with aFrame and bFrame from the previous
        // load. Those fields are updated only after loadFrames, so the comparison sees the old
        // values.
        freeUnusedImages();
        loadProgress += 20;
        GameCore.waitForRepaint();
        // Heads are loaded before the shared body frames. Each call adds 604 to loadProgress, one
        // per frame index.
        loadFrames("/vfm_heads" + (headStyleA + 1) + ".dat", 1);
        loadFrames("/vfm_heads" + (headStyleB + 1) + ".dat", 2);
        loadFrames("/vfm_body.dat", 0);
        aFrame = carA.playerIndex;
        bFrame = carB.playerIndex;

        if (gameMode == 2) {
            // count the codes this fighter can perform
            totalSteps = 1;
            // totalSteps counts how many codes carA has. Example with a three-entry table where
            // carA has states only for codes 1 and 3, starting at round 1: the first call skips 2
            // and stops at 3. The loop's call finds no entry above 3, wraps to 0 and recurses to
            // 1, so the loop ends with totalSteps = 2 and round back at 1.
            advanceStep(true);

            while (round != 1) {
                advanceStep(true);
                totalSteps++;
            }
        }

        // The keys sprite sheet is read only once per BattleScene, because releaseResources does
        // not clear it.
        if (keysImage == null) {
            byte[] keys = ResourceLoader.readResource("/vf_keys.png");
            keysImage = Image.createImage(keys, 0, keys.length);
        }

        if (shadowImage == null) {
            shadowImage = Image.createImage(
                    ResourceLoader.readResource("/vfm_shadow.png"), 0,
                    ResourceLoader.readResource("/vfm_shadow.png").length);
        }

        // Each fighter keeps a reference to the other, and Game.counters is replaced for the new
        // level.
        carA.opponent = carB;
        carB.opponent = carA;
        Game.commandCode = 0;
        Game.inputCode = 0;
        Game.counters = new int[10];
        if (camera == null) {
            camera = new SmoothFollower();
        }

        System.gc();
        // Starts the mode-4 caption blink from the moment loading finishes.
        blinkTimeMillis = System.currentTimeMillis();
        setupRound();
    }

    private void setupRound() {
        // Modes 2 and 3 open with a five-second state-11 prompt. Mode 4 starts fighting at once in
        // state 10. Every other mode opens with the state-4 camera move.
        if (gameMode != 2 && gameMode != 3) {
            if (gameMode != 4) {
                setState(4);
            } else {
                setState(10);
            }

        } else {
            deadlineMillis = System.currentTimeMillis() + 5000L;
            setState(11);
        }

        // Counters are cleared for every exchange, not only for every level.
        for (int idx = 0; idx < Game.counters.length; idx++) {
            Game.counters[idx] = 0;
        }

        carA.resetToStand();
        carB.resetToStand();
        // In mode 1, health carries over between opponents with a bonus of 17, e.g. 30 left
        // becomes 47. Elsewhere it resets to 68.
        if (gameMode == 1) {
            carA.setHitPoints(carA.hitPoints + 17);
        } else {
            carA.setHitPoints(68);
        }

        carB.setHitPoints(68);
        // The fighters start at mirrored positions 7168 units either side of zero, facing each
        // other.
        carA.setPosition(-7168, 0);
        carB.setPosition(7168, 0);
        carA.moveDirection = 1;
        carB.moveDirection = -1;
        carA.facing = 1;
        carB.facing = -1;
        camera.snapTo(carA.getPlaneOffset() + 7168, -32768);
        // A limit of -1 means no time limit, stored as Integer.MAX_VALUE so the ≤ 0 timeout test
        // never triggers.
        if (Settings.timeLimitSeconds == -1) {
            timeLeft = Integer.MAX_VALUE;
        } else {
            timeLeft = Settings.timeLimitSeconds * 1000;
        }

        Runtime.getRuntime().gc();
        // The HUD is limited to modes other than 2 and 4. Max values are set before the first
        // update so the bars scale to the opening health.
        if (gameMode != 4 && gameMode != 2) {
            Hud.setMaxValues(carA.hitPoints, carB.hitPoints,
                    Settings.roundsToWin, carA.roundsWon, carB.roundsWon);
            Hud.update(
                    timeLeft / 10000,
                    timeLeft % 10000 / 1000,
                    carA.hitPoints,
                    carB.hitPoints,
                    carA.roundsWon,
                    carB.roundsWon);
        }

        updateFrame();
        // Resets GameCore's frame time so the time spent loading and placing the fighters is not
        // counted as one long frame.
        GameCore.instance.lastFrameTime = System.currentTimeMillis();
    }

    private void pauseGame() {
        setState(2);
        // Pausing resizes the shared menu to height 138 while keeping its width.
        Game.getMenu().setSize(Game.getMenu().width, 138);
    }

    private void updateFrame() {
        int distX;
        // The distances are absolute values taken before this tick's moves. The camera, the hit
        // tests and the push-apart step below all use these values.
        if ((distX = this.carB.posX - this.carA.posX) < 0) {
            distX = -distX;
        }

        int distY;
        if ((distY = this.carB.posY - this.carA.posY) < 0) {
            distY = -distY;
        }

        BattleScene.camera.update();
        // Mode 4 ends at once when its 40-second limit runs out, whatever the state.
        if (gameMode == 4 && timeLeft <= 0) {
            exitToScreen(2);
        }

        // Input code 12345 opens the pause menu at entry 17 from any state from 4 upward, except
        // in mode 4. The lastFrameTime reset keeps the pause itself out of frame timing.
        if (Game.inputCode == 12345 && getState() >= 4 && gameMode != 4) {
            Game.inputCode = 0;
            pauseGame();
            Game.getMenu().goToEntry(17);
            Game.clearInput();
            GameCore.instance.lastFrameTime = System.currentTimeMillis();
        }

        int action;
        switch (getState()) {
            case 2:
                // In state 2, Storage.dispatch returns 0 for resume and 3 for quit. Resume reloads
                // the settings, so option changes made in the menu apply at once, and returns to
                // previousState. Codes 8 and 12345 are consumed so they do not act again on the
                // next tick.
                action = Storage.dispatch(Game.inputCode);
                if (Game.inputCode == 8 || Game.inputCode == 12345) {
                    Game.inputCode = 0;
                }

                if (action == 0) {
                    loadSettings();
                    setState(previousState);
                    Game.playSound(1 + round % 3);
                    GameCore.instance.lastFrameTime = System.currentTimeMillis();
                } else if (action == 3) {
                    // Quitting resets the stage to -1 before leaving for screen 3.
                    Game.setStage(-1);
                    exitToScreen(3);
                }
                break;
            case 3:
                action = Storage.dispatch(Game.inputCode);
                if (Game.inputCode == 8) {
                    Game.inputCode = 0;
                }

                // In the state-3 menu, action 0 clears both win counts and restarts the exchange
                // against the same opponent. Action 1 leaves for screen 3.
                if (action == 0) {
                    this.carA.roundsWon = 0;
                    this.carB.roundsWon = 0;
                    this.setupRound();
                } else if (action == 1) {
                    exitToScreen(3);
                }
                break;
            case 4:
                // The opening move aims the camera above carA and raises it further the farther
                // apart the fighters are. Once the camera's Y passes -64 the state switches to the
                // one-second state-11 prompt.
                camera.setTarget(this.carA.getPlaneOffset() + 7168, -8192 - (distX >> 1));
                this.carA.tickIdle();
                this.carB.tickIdle();
                if (camera.getY() > -64) {
                    setState(11);
                    this.deadlineMillis = System.currentTimeMillis() + 1000L;
                }
                break;
            case 5:
                // The camera settles on the fighter with more health. A tie goes to carB.
                if (this.carA.hitPoints > this.carB.hitPoints) {
                    camera.setTarget(this.carA.getPlaneOffset(), -8192);
                } else {
                    camera.setTarget(this.carB.getPlaneOffset(), -8192);
                }

                this.carA.tickIdle();
                this.carB.tickIdle();
                if (gameMode != 4 && gameMode != 2) {
                    Hud.update(
                            timeLeft / 10000,
                            timeLeft % 10000 / 1000,
                            this.carA.hitPoints,
                            this.carB.hitPoints,
                            this.carA.roundsWon,
                            this.carB.roundsWon);
                }

                // Once the end delay passes, the winning side takes the winner's pose first with a
                // three-second message; the next pass, with that pose showing, decides
                // the match.
                if (System.currentTimeMillis() >= this.deadlineMillis) {
                    // Mode 4 leaves at the end delay without any win pose. In mode 2, once carA
                    // holds the pose, the match ends on screen 4.
                    if (gameMode == 4) {
                        exitToScreen(2);
                    } else if (this.carA.roundsWon == Settings.roundsToWin) {
                        if (this.carA.currentState != this.carA.winPoseState) {
                            statusMessage = GameCore.getText(8);
                            deadlineMillis = System.currentTimeMillis() + 3000L;
                            this.carA.enterWinPose();
                        } else if (gameMode == 2) {
                            if (this.carA.currentState != this.carA.winPoseState) {
                                this.carA.enterWinPose();
                            } else {
                                exitToScreen(4);
                            }
                        } else if (gameMode == 0 && round >= 8) {
                            nextOpponent();
                            exitToScreen(2);
                        } else {
                            nextRound();
                        }
                    } else if (this.carB.roundsWon == Settings.roundsToWin) {
                        // Once carB holds its pose, mode 0 with the bonus setting offers the
                        // state-3 menu at entry 18. pauseGame is called first so the menu is
                        // sized, and setState(3) then replaces state 2.
                        if (this.carB.currentState == this.carB.winPoseState) {
                            if (Settings.bonusEnabled && gameMode == 0) {
                                pauseGame();
                                setState(3);
                                Game.getMenu().goToEntry(18);
                            } else {
                                exitToScreen(2);
                            }
                        } else {
                            statusMessage = GameCore.getText(9);
                            this.deadlineMillis = System.currentTimeMillis() + 3000L;
                            this.carB.enterWinPose();
                        }
                    } else {
                        // When neither side has reached roundsToWin, a new exchange starts with
                        // the same fighters.
                        this.setupRound();
                    }
                }
                break;
            case 10:
            case 11:
                int targetY;
                // The camera rises with distance until it reaches a limit. Integer division keeps
                // the vertical target updating only while 851968 / (8192 + distX/2) ≥ 29, which
                // holds while 8192 + distX/2 ≤ 29378, i.e. distX ≤ 42373. Farther apart, only X
                // follows carA.
                if (gameMode != 4) {
                    targetY = -8192 - (distX >> 1);
                    if (851968 / (8192 + (distX >> 1)) > 28) {
                        camera.setTarget(this.carA.getPlaneOffset() + 7168, targetY);
                    } else {
                        BattleScene.camera.targetX = this.carA.getPlaneOffset() + 7168;
                    }
                } else {
                    // Mode 4 centres the camera between the two Agents and raises it by the full
                    // horizontal distance.
                    camera.setTarget((this.carA.getPlaneOffset() + this.carB.getPlaneOffset()) >> 1, -2048 - distX);
                }

                // A timeout switches to state 5, so it ends the exchange only once.
                if (timeLeft <= 0) {
                    endExchange();
                }

                // In mode 2, after a matched code, the next code is offered only when carA is back
                // in a standing state. Running past the last table entry forces a finish: carA
                // ends with more health than carB and its win count is set to roundsToWin, so
                // state 5 takes carA's winning branch.
                if (awaitingTurn && (this.carA.currentState == this.carA.standState
                                || this.carA.currentState == this.carA.standAltState
                            )) {
                    awaitingTurn = false;
                    advanceStep(false);
                    if (round > Fighter.codeTable.length) {
                        this.carB.setHitPoints(1);
                        this.carA.setHitPoints(2);
                        this.endExchange();
                        this.carA.roundsWon = Settings.roundsToWin;
                    }
                }

                // leftFighter and rightFighter follow facing rather than position. The edge test
                // below uses them to decide which fighter can leave on which side.
                Fighter leftFighter;
                Fighter rightFighter;
                if (this.carA.facing == 1) {
                    leftFighter = this.carA;
                    rightFighter = this.carB;
                } else {
                    leftFighter = this.carB;
                    rightFighter = this.carA;
                }

                // Past either stage edge at 52992, the fighter on that side is pushed out by
                // tryRingOut, which may end the exchange; both fighters then only idle this tick.
                if (leftFighter.getPlaneOffset() < -52992) {
                    if (leftFighter.tryRingOut()) {
                        endExchange();
                    }

                    this.carA.tickIdle();
                    this.carB.tickIdle();
                } else if (rightFighter.getPlaneOffset() > 52992) {
                    if (rightFighter.tryRingOut()) {
                        endExchange();
                    }

                    this.carB.tickIdle();
                    this.carA.tickIdle();
                } else if ((System.currentTimeMillis() & 1L) == 0L) {
                    this.carA.update(Game.inputCode);
                    this.carB.update(timeLeft);
                } else {
                    this.carB.update(timeLeft);
                    this.carA.update(Game.inputCode);
                }

                // Both directions are tested every tick, so both fighters can land a hit on the
                // same tick.
                tryHitOpponent(this.carA, this.carB, distX, distY);
                tryHitOpponent(this.carB, this.carA, distX, distY);
                int comboCount;
                // In mode 2 the target counts as done when comboCount equals the current codeTable
                // entry. Health and the HUD are not used there.
                if (gameMode == 2) {
                    comboCount = this.carA.comboCount;
                    if (this.round <= Fighter.codeTable.length
                            && comboCount == Fighter.codeTable[this.round - 1]) {
                        awaitingTurn = true;
                    }
                } else if (gameMode != 4) {
                    Hud.update(
                            timeLeft / 10000,
                            timeLeft % 10000 / 1000,
                            this.carA.hitPoints,
                            this.carB.hitPoints,
                            this.carA.roundsWon,
                            this.carB.roundsWon);
                }

                // Facing is re-derived from positions only while one of the fighters is in a
                // moving state.
                if (this.carA.isMovingState(this.carA.currentState)
                        || this.carB.isMovingState(this.carB.currentState)) {
                    if (this.carA.posX < this.carB.posX) {
                        this.carA.facing = 1;
                        this.carB.facing = -1;
                    } else {
                        this.carA.facing = -1;
                        this.carB.facing = 1;
                    }
                }

                // push overlapping fighters apart
                if (distX < 5120 && distY < 5120) {
                    // Each fighter moves half the overlap away from the other. Example: distX =
                    // 3072 gives (3072 - 5120) >> 1 = -1024, so carA facing right moves 1024 left
                    // and carB facing left moves 1024 right, and the gap becomes 5120.
                    this.carA.translate(this.carA.facing * (distX - 5120 >> 1), 0);
                    this.carB.translate(
                            this.carB.facing * (distX - 5120 >> 1), 0);
                }
        }
    }

    /**
     * The stage is advanced first, then used as an index. Outside mode 0 the index wraps over
     * entries 1 to 8, e.g. stage 9 gives (9 & 7) + 1 = 2. In mode 0, a stage at or past the end of
     * the order returns -1.
     */
    private static int nextOpponent() {
        Game.setStage(Game.getStage() + 1);
        if (Game.getStage() >= Game.getCharacterOrder().length && Game.getMode() == 0) {
            return -1;
        }

        if (Game.getMode() == 0) {
            return Game.getCharacterOrder()[Game.getStage()];
        }

        return Game.getCharacterOrder()[(Game.getStage() & 7) + 1];
    }

    /**
     * Maps character numbers to head styles: 0→0, 1→4, 2→5, 3→1, 4→2, 5→3, 6→7, 7→6. Any other
     * value leaves that side's style unchanged.
     */
    private void mapHeadStyles(int characterA, int characterB) {
        switch (characterA) {
            case 0:
                headStyleA = 0;
                break;
            case 1:
                headStyleA = 4;
                break;
            case 2:
                headStyleA = 5;
                break;
            case 3:
                headStyleA = 1;
                break;
            case 4:
                headStyleA = 2;
                break;
            case 5:
                headStyleA = 3;
                break;
            case 6:
                headStyleA = 7;
                break;
            case 7:
                headStyleA = 6;
        }

        switch (characterB) {
            case 0:
                headStyleB = 0;
                break;
            case 1:
                headStyleB = 4;
                break;
            case 2:
                headStyleB = 5;
                break;
            case 3:
                headStyleB = 1;
                break;
            case 4:
                headStyleB = 2;
                break;
            case 5:
                headStyleB = 3;
                break;
            case 6:
                headStyleB = 7;
                break;
            case 7:
                headStyleB = 6;
        }

    }

    private void setGameMode(int mode) {
        gameMode = mode;
    }

    /**
     * Static entry point that forces the next paint to redraw the parts drawn only on demand.
     */
    public static void requestRedraw() {
        redrawNeeded = true;
    }

    public final void paint(Graphics canvas) {
        OptionMenu menu = Game.getMenu();
        switch (getState()) {
            case 1:
                // The bar value is on a 0–256 scale: (loadProgress << 16) / loadProgressMax >> 8.
                // Example: 956 of 1912 gives 32768 >> 8 = 128, half way.
                Game.drawProgress(canvas, (loadProgress << 16) / loadProgressMax >> 8,
                        redrawNeeded);
                break;
            case 2:
            case 3:
                // The menu is re-centred around (88, 104) on a forced redraw or when its
                // pending-redraw value is -1. For a menu 120 wide with bottom 80, the origin is
                // (28, 64).
                if (redrawNeeded || menu.getPendingRedraw() == -1) {
                    menu.needsLayout = true;
                    menu.setOrigin(88 - (menu.width >> 1),
                            104 - (menu.getBottomY() >> 1));
                }

                menu.paint(canvas);
                // The state-3 menu gets -1 for its second soft key where state 2 gets 1.
                if (getState() != 3) {
                    Game.drawSoftKeys(canvas, 0, 1);
                } else {
                    Game.drawSoftKeys(canvas, 0, -1);
                }
                break;
            case 4:
            case 5:
            case 10:
            case 11:
                paintScene(canvas);
                if (gameMode != 4) {
                    Game.drawSoftKeys(canvas, -1, 2);
                }
        }

        // Cleared after every paint, so each request for a redraw affects one frame.
        redrawNeeded = false;
    }

    private void paintScene(Graphics canvas) {
        Graphics gfx = canvas;
        canvas.setFont(Game.smallBoldFont);
        // The playfield below the 32-pixel top strip is cleared first. Each mode then fills that
        // top strip with the HUD, the key icons, the mode-2 target, or a plain fill.
        canvas.setColor(11452142);
        canvas.fillRect(0, 32, 176, 176);
        if (gameMode != 4 && gameMode != 2 && gameMode != 3) {
            if (redrawNeeded) {
                Hud.markDirty();
            }

            Hud.paint(canvas, 11452142, false);
        } else if (gameMode == 3) {
            gfx.setColor(11452142);
            gfx.fillRect(0, 0, 176, 32);
            // a move code holds one key per nibble; values above 1 are directions
            boolean hasDirection = false;
            // Each code holds five nibbles, read from bit 16 down to bit 0. A nibble above 1 is
            // drawn as a key. Example: code 0x00324 has nibbles 0, 0, 3, 2, 4, so three icons are
            // drawn at x = 4, 20 and 36.
            int code = carA.getStateProp(cursorIndex, 0);

            int shift;
            for (shift = 16; shift >= 0; shift -= 4) {
                if ((code >> shift & 15) > 1) {
                    hasDirection = true;
                    break;
                }
            }

            // A state with direction keys is selected and held for 10 paints. After that the
            // display falls back to state 0.
            if (hasDirection) {
                selectedIndex = cursorIndex;
                selectionTimer = 10;
            } else {
                if (selectionTimer > 0) {
                    selectionTimer--;
                }

                if (selectionTimer == 0) {
                    selectedIndex = 0;
                }
            }

            code = carA.getStateProp(selectedIndex, 0);
            int keyX = 4;

            for (shift = 16; shift >= 0; shift -= 4) {
                int key;
                if ((key = code >> shift & 15) > 1) {
                    // When the fighter faces left, keys 2 and 3 are swapped so the arrows match
                    // the mirrored sprite. Example: 3, 2, 4 is drawn as 2, 3, 4.
                    if (carA.facing == -1) {
                        if (key == 2) {
                            key = 3;
                        } else if (key == 3) {
                            key = 2;
                        }
                    }
                    // Icons are 12×12 cells in keysImage, with key k taken from column (k - 2) ×
                    // 12. Row 0 holds the normal set. The mode-2 code below uses row 12 for keys
                    // already entered.
                    Game.drawSpriteFrame(gfx, keysImage, (key - 2) * 12, 0, 12, 12,
                            keyX, 2, 20);
                    keyX += 16;
                }
            }

            Hud.paint(gfx, 11452142, true);
        } else if (gameMode == 2 && round <= Fighter.codeTable.length) {
            int targetCode = Fighter.codeTable[round - 1];
            // The mode-2 header is redrawn only on forced redraws. It shows text 19 when the
            // target move's property 12 is set and text 21 otherwise, with "step / total" drawn at
            // the right edge.
            if (redrawNeeded) {
                canvas.setColor(11452142);
                canvas.fillRect(0, 0, 176, 32);
                canvas.setFont(Game.smallBoldFont);
                if (carA.getStateProp(carA.findStateIndex(targetCode), 12) != 0) {
                    OptionMenu.drawTextStyled(canvas,
                            GameCore.getText(19), 4, 0, 20, 0xFFFF7F, 0, 2);
                } else {
                    OptionMenu.drawTextStyled(canvas,
                            GameCore.getText(21), 4, 0, 20, 0xFFFF7F, 0, 2);
                }

                OptionMenu.drawTextStyled(
                        canvas,
                        String.valueOf(stepCount) + " / "
                                + totalSteps, 172, 0, 24, 0xFFFF7F, 0, 2);
            }

            // A comboCount above the target counts as nothing entered. The loop then shifts the
            // entered keys left one nibble at a time until they line up with the target's leading
            // key. Example: target 0x234 and progress 0x2 give 0x20, then 0x200, and the loop
            // stops because 0x200 > 0x23.
            int progress;
            if ((progress = carA.comboCount) > targetCode) {
                progress = 0;
            }

            // align the entered keys with the leading key of the target code
            for (; progress != 0 && progress <= targetCode >> 4; progress <<= 4) {
            }

            int keyX = 4;

            // Target keys are compared nibble by nibble from the leading end. With target 0x234
            // and progress 0x200, key 2 matches and is drawn from the entered row, and key 3 does
            // not match. After the first mismatch, progress is set to 0, so every later key is
            // drawn as not entered. While awaitingTurn is set, all keys are drawn as entered.
            for (int shift = 16; shift >= 0; shift -= 4) {
                int key;
                if ((key = targetCode >> shift & 15) != 0) {
                    if (!awaitingTurn && key != (progress >> shift & 15)) {
                        if (carA.facing == -1) {
                            if (key == 2) {
                                key = 3;
                            } else if (key == 3) {
                                key = 2;
                            }
                        }

                        Game.drawSpriteFrame(gfx, keysImage, (key - 2) * 12, 0, 12, 12, keyX,
                                2 + gfx.getFont().getHeight(), 20);
                        progress = 0;
                    } else {
                        if (carA.facing == -1) {
                            if (key == 2) {
                                key = 3;
                            } else if (key == 3) {
                                key = 2;
                            }
                        }

                        Game.drawSpriteFrame(gfx, keysImage, (key - 2) * 12, 12, 12, 12, keyX,
                                2 + gfx.getFont().getHeight(), 20);
                    }

                    keyX += 16;
                }
            }

        } else {
            canvas.fillRect(0, 0, 176, 32);
        }

        // Screen positions are the camera offsets plus 88, half the 176-pixel width, horizontally
        // and plus 55 (92 - 37) vertically.
        this.carB.setDrawOffset(BattleScene.camera.offsetX(this.carB.posX) + 88,
                BattleScene.camera.offsetY(this.carB.posY) - 37 + 92);
        this.carA.setDrawOffset(BattleScene.camera.offsetX(this.carA.posX) + 88,
                BattleScene.camera.offsetY(this.carA.posY) - 37 + 92);
        // A fighter in its ring-out state is drawn before the ground, so the ground covers it.
        boolean aRingOut = this.carA.currentState == this.carA.ringOutState;

        boolean bRingOut;
        if ((bRingOut = this.carB.currentState == this.carB.ringOutState)) {
            this.carB.draw(gfx);
        }

        if (aRingOut) {
            this.carA.draw(gfx);
        }

        gfx.setColor(9402484);
        int cameraX = BattleScene.camera.getX();
        int cameraY = BattleScene.camera.getY();
        // The horizon moves by three quarters of the camera's Y. Example: cameraY = -40 gives -40
        // >> 2 = -10, -(-40 + 10) = 30, and horizonY = 70.
        int horizonY = -(cameraY - (cameraY >> 2)) + 40;
        int groundX = 0;
        int groundWidth = 176;
        boolean leftEdge = false;
        boolean rightEdge = false;
        // When a stage edge comes into view, the ground is narrowed. Left edge: cameraX = -150
        // gives groundX = -(-150 - 88 + 207) = 31 and width 145. Right edge: cameraX = 180 gives
        // width 176 - (268 - 247) = 155.
        if (cameraX - 88 < -207) {
            groundX = -(cameraX - 88 + 207);
            groundWidth = 176 - groundX;
            leftEdge = true;
        } else if (cameraX + 88 > 247) {
            groundX = 0;
            groundWidth = 176 - (cameraX + 88 - 207 - 40);
            rightEdge = true;
        }

        // The ground band is 5 plus half the camera's upward offset tall. The floor below it is
        // capped at 50 pixels and ends at the 208-pixel bottom.
        int floorY = horizonY + (-(BattleScene.camera.getY() >> 1) + 5);
        int floorHeight;
        if ((floorHeight = 208 - floorY) > 50) {
            floorHeight = 50;
        }

        // Radius of the quarter-circle wedge drawn at a visible stage edge, derived from the
        // horizon and the bottom of the floor.
        int arcRadius = 208 - horizonY + 6 - (208 - (floorY + floorHeight));
        if (leftEdge) {
            // The wedge spans 20 degrees from 270° (straight down) in MIDP fillArc angles. The
            // left edge sweeps -20 (clockwise) and the right edge +20 (counter-clockwise), and the
            // ground is inset by up to 5 pixels next to it.
            int inset = Math.min(groundX, 5);
            gfx.setColor(darkColor);
            gfx.fillArc(
                    groundX - arcRadius + inset,
                    208 - (208 - horizonY) - arcRadius,
                    arcRadius << 1,
                    arcRadius << 1,
                    270,
                    -20);
            paintGround(gfx, groundX + inset, horizonY, groundWidth);
        } else if (rightEdge) {
            int inset = Math.min(176 - groundWidth, 5);
            gfx.setColor(darkColor);
            gfx.fillArc(
                    groundWidth - arcRadius - inset,
                    208 - (208 - horizonY) - arcRadius,
                    arcRadius << 1,
                    arcRadius << 1,
                    270,
                    20);
            paintGround(gfx, groundX, horizonY, groundWidth - inset);
        } else {
            paintGround(gfx, groundX, horizonY, groundWidth);
        }

        // Shadows sit 35 pixels below the ground reference, with anchor 3 (HCENTER | VCENTER). The
        // frame's x offset is subtracted for carA and added for carB, scaled by each fighter's
        // moveDirection.
        int shadowY = BattleScene.camera.offsetY(0) - 37 + 92;
        if (!aRingOut) {
            gfx.drawImage(shadowImage, this.carA.moveDirection * 16 + this.carA.drawX
                    - this.carA.getXOffset(this.carA.path[this.carA.frameIndex])
                            * this.carA.moveDirection, shadowY + 35, 3);
        }

        if (!bRingOut) {
            gfx.drawImage(shadowImage, this.carB.moveDirection * 16 + this.carB.drawX
                    + this.carB.getXOffset(this.carB.path[this.carB.frameIndex])
                            * this.carB.moveDirection, shadowY + 35, 3);
        }

        // While carB's current state has property 12 set, carB is drawn last and so appears over
        // carA. Otherwise carA is drawn on top.
        if (carB.getStateProp(carB.currentState, 12) != 0) {
            if (!aRingOut) {
                this.carA.draw(gfx);
            }

            if (!bRingOut) {
                this.carB.draw(gfx);
            }
        } else {
            if (!bRingOut) {
                this.carB.draw(gfx);
            }

            if (!aRingOut) {
                this.carA.draw(gfx);
            }
        }

        if (gameMode != 4) {
            if (getState() == 4) {
                canvas.setFont(Game.largeBoldItalicFont);
                // Mode 1 shows stage + 1 because its stage counts from 0 for the first opponent,
                // while mode 0 counts from 1. Both label the first opponent 1.
                if (gameMode == 1) {
                    OptionMenu.drawTextStyled(canvas,
                            GameCore.getText(5) + (Game.getStage() + 1),
                            88, 64, 65, 0xFFFF7F, 0, 2);
                } else {
                    OptionMenu.drawTextStyled(canvas,
                            GameCore.getText(5) + Game.getStage(), 88,
                            64, 65, 0xFFFF7F, 0, 2);
                }

                // The exchange number is the sum of both win counts plus 1. A draw adds no win, so
                // the same number is shown again after a draw.
                if (Settings.roundsToWin > 1) {
                    canvas.setFont(Game.smallBoldFont);
                    OptionMenu.drawTextStyled(canvas,
                            GameCore.getText(6) + (this.carA.roundsWon
                                            + this.carB.roundsWon + 1),
                            88, 84, 65, 0xFFFF7F, 0, 2);
                }
            } else if (getState() == 11) {
                if (gameMode != 2) {
                    canvas.setFont(Game.largeBoldFont);
                    paintCenteredText(canvas, GameCore.getText(7), 44);
                } else {
                    canvas.setFont(Game.smallBoldFont);
                    paintCenteredText(canvas, GameCore.getText(14), 54);
                    OptionMenu.drawText(
                            canvas,
                            GameCore.getText(16),
                            88,
                            54 + canvas.getFont().getHeight(),
                            65,
                            0xFFFF7F,
                            0);
                }

                // The change from the state-11 prompt to fighting happens here in paint once the
                // deadline passes, so it waits for a paint call.
                if (System.currentTimeMillis() >= this.deadlineMillis) {
                    setState(10);
                }
            }

            // In state 5, mode 2 shows the completion texts only when carA's win count equals
            // roundsToWin, the value set when every code has been done.
            if (getState() == 5) {
                if (gameMode != 2) {
                    canvas.setFont(Game.largeBoldFont);
                    paintCenteredText(canvas, statusMessage, 52);
                } else if (this.carA.roundsWon == Settings.roundsToWin) {
                    canvas.setFont(Game.largeBoldFont);
                    paintCenteredText(canvas, GameCore.getText(17), 20);
                    OptionMenu.drawText(canvas,
                            GameCore.getText(18), 88,
                            20 + canvas.getFont().getHeight(), 65, 0xFFFF7F, 0);
                }
            }
        } else if (gameMode == 4) {
            // Toggles the mode-4 caption every 750 ms. The caption is drawn only during the "on"
            // half.
            if (System.currentTimeMillis() >= this.blinkTimeMillis) {
                if (this.blinkTimeMillis == 0L) {
                    this.blinkTimeMillis = System.currentTimeMillis();
                }

                this.blinkOn = !this.blinkOn;
                this.blinkTimeMillis = System.currentTimeMillis() + 750L;
            }

            if (this.blinkOn) {
                canvas.setFont(Game.largeBoldItalicFont);
                OptionMenu.drawText(canvas,
                        GameCore.getText(147), 88,
                        156, 65, 0xFFFF00, 0);
            }
        }

    }

    private void paintGround(Graphics canvas, int x, int y, int w) {
        // The unbounded case tiles the ground in 88-pixel steps. Java division truncates toward
        // zero, so cameraX 200 gives offset 24 and tile count 2, and cameraX -100 gives offset -12
        // and tile count -1.
        int scrollOffset = BattleScene.camera.getX() % 88;
        int scrollTiles = BattleScene.camera.getX() / 88;
        int bandHeight = -(BattleScene.camera.getY() >> 1) + 5;
        int floorHeight;
        if ((floorHeight = 208 - (y + bandHeight)) > 50) {
            floorHeight = 50;
        }

        // With x > 0 the left stage edge is visible. The tiles are laid out from x rightward, and
        // the medium band extends 28 pixels left beneath the edge wedge.
        if (x > 0) {
            canvas.setColor(mediumColor);
            canvas.fillRect(x - 28, y + bandHeight + floorHeight, w + 28, 208 - (y + bandHeight + floorHeight));
            canvas.setColor(darkColor);
            canvas.fillRect(x, y, 16, bandHeight);
            canvas.fillRect(x + 16, y + bandHeight, 88, floorHeight);
            canvas.fillRect(x + 16 + 88, y, 88, bandHeight);
            canvas.fillRect(x, y + bandHeight, 16, floorHeight);
            canvas.setColor(lightColor);
            canvas.fillRect(x + 16, y, 88, bandHeight);
            canvas.fillRect(x + 16 + 88, y + bandHeight, 88, floorHeight);
        } else {
            // With x == 0 and w < 176 the right edge is visible. The tiles are laid out leftward
            // from w, and the medium band extends 29 pixels past w.
            if (x == 0 && w < 176) {
                canvas.setColor(mediumColor);
                canvas.fillRect(0, y + bandHeight + floorHeight, w + 29, 208 - (y + bandHeight + floorHeight));
                canvas.setColor(darkColor);
                canvas.fillRect(w - 32, y, 32, bandHeight);
                canvas.fillRect(w - 32 - 88, y + bandHeight, 88, floorHeight);
                canvas.fillRect(w - 32 - 176, y, 88, bandHeight);
                canvas.fillRect(w - 32, y + bandHeight, 32, floorHeight);
                canvas.fillRect(w - 32 - 88, y, 88, bandHeight);
                canvas.fillRect(w - 176, y + bandHeight, 9, floorHeight);
                canvas.setColor(lightColor);
                canvas.fillRect(w + 9 - 176, y + bandHeight, 88, floorHeight);
                canvas.fillRect(w - 176, y, 9, bandHeight);
            } else {
                // Neither edge is visible, so the alternating light and dark 88-wide tiles scroll
                // with the camera. The tile count selects extra fills when the camera is more than
                // one tile off centre.
                canvas.setColor(mediumColor);
                canvas.fillRect(0, y + bandHeight + floorHeight, 176, 208 - (y + bandHeight + floorHeight));
                canvas.setColor(lightColor);
                canvas.fillRect(x - scrollOffset + w + scrollTiles * (w >> 1), y, w >> 1, bandHeight);
                if (scrollTiles > 1) {
                    canvas.setColor(lightColor);
                    canvas.fillRect(
                            x - scrollOffset - (w >> 1) - 88 + scrollTiles * (w >> 1),
                            y,
                            w >> 1,
                            bandHeight);
                    canvas.fillRect(
                            x - scrollOffset - (w >> 1) + scrollTiles * (w >> 1), y, w >> 1, bandHeight);
                    canvas.setColor(darkColor);
                    canvas.fillRect(
                            x - scrollOffset - (w >> 1) - 88 + scrollTiles * (w >> 1),
                            y + bandHeight,
                            w >> 1,
                            floorHeight);
                } else if (scrollTiles < -1) {
                    canvas.setColor(darkColor);
                    canvas.fillRect(
                            x - scrollOffset + (w >> 1) + scrollTiles * (w >> 1),
                            y + bandHeight,
                            w >> 1,
                            floorHeight);
                } else {
                    canvas.setColor(lightColor);
                    canvas.fillRect(
                            x - scrollOffset + (w >> 1) + scrollTiles * (w >> 1),
                            y + bandHeight,
                            w >> 1,
                            floorHeight);
                }

                if (scrollTiles < -1) {
                    canvas.setColor(darkColor);
                    canvas.fillRect(
                            x - scrollOffset + (w >> 1) + w + scrollTiles * (w >> 1),
                            y,
                            w >> 1,
                            bandHeight);
                    canvas.setColor(lightColor);
                    canvas.fillRect(
                            x - scrollOffset + (w >> 1) + w + scrollTiles * (w >> 1),
                            y + bandHeight,
                            w >> 1,
                            floorHeight);
                } else {
                    canvas.fillRect(x - scrollOffset + scrollTiles * (w >> 1), y, w >> 1, bandHeight);
                }

                canvas.setColor(lightColor);
                canvas.fillRect(x - scrollOffset - (w >> 1) + scrollTiles * (w >> 1), y + bandHeight, w >> 1, floorHeight);
                canvas.setColor(darkColor);
                canvas.fillRect(x + (w >> 1) - scrollOffset + scrollTiles * (w >> 1), y, w >> 1, bandHeight);
                canvas.fillRect(x - (w >> 1) - scrollOffset + scrollTiles * (w >> 1), y, w >> 1, bandHeight);
                canvas.fillRect(x + w - scrollOffset + scrollTiles * (w >> 1), y + bandHeight, w >> 1, floorHeight);
                canvas.fillRect(x - scrollOffset + scrollTiles * (w >> 1), y + bandHeight, w >> 1, floorHeight);
            }
        }
    }

    private static void paintCenteredText(Graphics canvas, String text, int y) {
        // Draws yellow text horizontally centred at x = 88, with anchor 65 (HCENTER | BASELINE) at
        // baseline y.
        OptionMenu.drawText(canvas, text, 88, y, 65, 0xFFFF7F, 0);
    }

    private static void loadSettings() {
        int[] settings;
        // Indices 4 and 5 of the stored table give sound and vibration in every mode. Indices 0–2
        // give rounds, time and pace, but only in mode 0. Indices 7–10 give the lock, freeze and
        // auto-advance flags.
        Settings.soundEnabled = (settings = Storage.buildTable())[4] != 0;
        Settings.vibrationEnabled = settings[5] != 0;
        if (gameMode == 0) {
            Settings.roundsToWin = settings[0];
            Settings.timeLimitSeconds = settings[1];
            Settings.pace = settings[2];
            Settings.bonusEnabled = true;
        } else if (gameMode == 4) {
            // Mode 4 is fixed to one round of 40 seconds without vibration. Mode 1 plays one round
            // without a time limit. Any other mode outside 0, 2 and 3 plays one round of 60
            // seconds.
            Settings.roundsToWin = 1;
            Settings.timeLimitSeconds = 40;
            Settings.vibrationEnabled = false;
        } else if (gameMode != 2 && gameMode != 3) {
            if (gameMode == 1) {
                Settings.roundsToWin = 1;
                Settings.timeLimitSeconds = -1;
            } else {
                Settings.roundsToWin = 1;
                Settings.timeLimitSeconds = 60;
            }
        } else {
            // Modes 2 and 3 use -1 for both values. -1 disables the timer, and roundsToWin is
            // reached only through the explicit assignment in updateFrame.
            Settings.roundsToWin = -1;
            Settings.timeLimitSeconds = -1;
        }

        Settings.p1Locked = settings[7] != 0;
        Settings.p2Locked = settings[8] != 0;
        Settings.timerFrozen = settings[9] != 0;
        Settings.autoAdvance = settings[10] != 0;
    }

    public static final int getState() {
        return currentState;
    }

    /**
     * Every state change marks a full redraw and restarts the tick clock at the current time.
     */
    private final void setState(int v) {
        previousState = currentState;
        currentState = v;
        redrawNeeded = true;
        nextTickMillis = System.currentTimeMillis();
    }

    public final void requestTimerReset() {
        resetTimerRequested = true;
    }

    /**
     * Only opp's hitPoints are lowered; mode 2 takes no damage, and a locked side's fighter
     * takes none either. Returns true when the current state connects, whether or not damage was
     * dealt.
     */
    private final boolean tryHitOpponent(Fighter self, Fighter opp, int dx,
            int dy) {
        // The move connects when the horizontal gap is within the move's reach (property 3), or
        // when the move has property 12 set and the opponent is not in a moving state.
        if (dx <= self.getStateProp(self.currentState, 3)
                || self.getStateProp(self.currentState, 12) != 0
                        && !opp.isMovingState(opp.currentState)) {
            // Property 7 picks the vertical test. Type 1 needs a non-moving opponent. Types 0 and
            // 2 need dy < 5120. Type 3 needs dy < 8960 and the opponent's guard off. tryLandAttack
            // runs only after one of these tests passes.
            int hitType = self.getStateProp(self.currentState, 7);
            if ((!opp.isMovingState(opp.currentState) && hitType == 1
                    || dy < 5120 && (hitType == 2 || hitType == 0)
                    || dy < 8960 && !opp.guardOn && hitType == 3)
                    && self.tryLandAttack()) {
                if (gameMode != 2
                        && (!Settings.p1Locked || opp != this.carA)
                        && (!Settings.p2Locked || opp != this.carB)) {
                    // Damage is the move's property 2, and hit points may go below zero.
                    opp.setHitPoints(opp.hitPoints
                            - self.getStateProp(self.currentState, 2));
                }

                if (opp.hitPoints <= 0) {
                    // A knockout sets both fighters' speedScale to 3 before the exchange ends.
                    this.carA.speedScale = 3;
                    this.carB.speedScale = 3;
                    this.endExchange();
                }

                return true;
            }
        }

        return false;
    }

    private void advanceStep(boolean wrap) {
        // stepCount moves with round but is reset to 1 when the search runs off the end of the
        // table.
        stepCount++;
        // skip codes this fighter has no move for
        while (round < Fighter.codeTable.length) {
            round++;
            // An entry counts only when carA has a state for its code. Setting redrawNeeded makes
            // the mode-2 header show the new target.
            if (this.carA.findStateIndex(Fighter.codeTable[round - 1]) != -1) {
                redrawNeeded = true;
                return;
            }
        }

        // At the end of the table, wrap restarts the search from the first entry. Without wrap,
        // round goes one past the end, which updateFrame treats as all codes done.
        if (round == Fighter.codeTable.length) {
            if (wrap) {
                round = 0;
                advanceStep(true);
            } else {
                round++;
            }

            stepCount = 1;
        }

    }

    /**
     * Moves round back to the previous entry that carA has a state for, stopping at entry 1. From
     * entry 1 with wrap, it jumps past the end and searches back from the last entry, then sets
     * stepCount to totalSteps.
     */
    private void retreatStep(boolean wrap) {
        stepCount--;
        if (round > 1) {
            do {
                if (round <= 1) {
                    break;
                }

                round--;
            } while (this.carA.findStateIndex(Fighter.codeTable[this.round - 1]) == -1);
        } else {
            if (wrap) {
                round = Fighter.codeTable.length + 1;
                retreatStep(true);
            }

            stepCount = totalSteps;
        }

        redrawNeeded = true;
    }

    /**
     * Only outside modes 2 and 3 does the fighter with more hitPoints win the exchange; equal
     * values score for neither and give the draw message. The end state always waits three
     * seconds.
     */
    private void endExchange() {
        // In modes 2 and 3 neither win count changes and statusMessage keeps its last value.
        if (gameMode != 2 && gameMode != 3) {
            if (this.carA.hitPoints > this.carB.hitPoints) {
                this.carA.roundsWon = this.carA.roundsWon + 1;
            } else if (this.carB.hitPoints > this.carA.hitPoints) {
                this.carB.roundsWon = this.carB.roundsWon + 1;
            }

            // A ring-out uses text 13 whatever the health. Otherwise text 10 is used for a draw,
            // text 12 for a timeout and text 11 for any other win.
            if (this.carA.currentState != this.carA.ringOutState
                    && this.carB.currentState != this.carB.ringOutState) {
                if (this.carB.hitPoints == this.carA.hitPoints) {
                    statusMessage = GameCore.getText(10);
                } else if (timeLeft <= 0) {
                    statusMessage = GameCore.getText(12);
                } else {
                    statusMessage = GameCore.getText(11);
                }
            } else {
                statusMessage = GameCore.getText(13);
            }
        }

        // Both the scoring and the non-scoring paths wait three seconds in state 5 before
        // updateFrame decides what follows.
        deadlineMillis = System.currentTimeMillis() + 3000L;
        setState(5);
    }

    /**
     * Catch-up loop: every tick due by now is processed. Example: with nextTickMillis 100 ms
     * behind, ticks run at -100, -59 and -18, and the next due time +23 ends the loop after three
     * ticks.
     */
    public final void runFrameLoop() {
        running = true;
        long now = System.currentTimeMillis();
        if (this.resetTimerRequested) {
            this.nextTickMillis = now;
            this.resetTimerRequested = false;
        }

        while (this.running && this.nextTickMillis <= now) {
            handleInput();
            // Only states 10 and 11 consume fight time, and only when a limit exists and the timer
            // is not frozen.
            if (getState() >= 10) {
                this.updateFrame();
                this.nextTickMillis += this.tickMillis;
                if (Settings.timeLimitSeconds != -1 && !Settings.timerFrozen) {
                    this.timeLeft -= this.tickMillis;
                }
                continue;
            }

            // States 2 to 5 update without touching the timer. States 0 and 1 run no frame update.
            if (getState() > 1) {
                this.updateFrame();
                this.nextTickMillis += this.tickMillis;
            }
        }

    }

    private void handleInput() {
        Game.updateInput();
        // In mode 4 any input code leaves for screen 3.
        if (Game.inputCode != 0 && gameMode == 4) {
            exitToScreen(3);
        } else {
            if (currentState != 2) {
                // Commands 35 and 42 equal the Canvas KEY_POUND and KEY_STAR codes. Outside state
                // 2, they step forward or back through mode-2 codes, and 35 skips to the next
                // opponent when auto-advance is on. Each command is cleared after use so it acts
                // once.
                switch (Game.commandCode) {
                    case 35:
                        if (gameMode == 2 && currentState != 5
                                && !this.awaitingTurn) {
                            advanceStep(true);
                        } else if (Settings.autoAdvance) {
                            nextRound();
                        }

                        Game.commandCode = 0;
                        break;
                    case 42:
                        if (gameMode == 2 && currentState != 5
                                && !this.awaitingTurn) {
                            retreatStep(true);
                        }

                        Game.commandCode = 0;
                }
            }

        }
    }

    /**
     * Target 0 loads body frames for both fighters. Target 1 loads carA's head frames and target 2
     * loads carB's. Only frames whose move flag is set and whose slot is still empty are decoded.
     */
    private void loadFrames(String path, int target) {
        InputStream stream = this.getClass().getResourceAsStream(path);
        boolean[] flagsA = this.carA.loadedMoves;
        boolean[] flagsB = this.carB.loadedMoves;
        Image[] framesA = null;
        Image[] framesB = null;
        if (target == 0) {
            if (this.carA.frontImages == null) {
                this.carA.frontImages = new Image[604];
            }

            if (this.carB.frontImages == null) {
                this.carB.frontImages = new Image[604];
            }

            framesA = this.carA.frontImages;
            framesB = this.carB.frontImages;
        } else if (target == 1) {
            if (this.carA.backImages == null) {
                this.carA.backImages = new Image[604];
            }

            framesA = this.carA.backImages;
        } else if (target == 2) {
            if (this.carB.backImages == null) {
                this.carB.backImages = new Image[604];
            }

            framesA = this.carB.backImages;
        }

        redrawNeeded = true;
        int idx = 0;

        try {
            int blockWidth;
            int blockHeight;
            int payloadLength;
            int ptrA;
            int ptrB;
            int hotX;
            int hotYA;
            int hotYB;
            // The body frames are split into four files of 151 indices each (0–150, 151–301,
            // 302–452, 453–603), and stream is switched before indices 151, 302 and 453.
            for (; idx < 604; idx++) {
                // the body frames are split over four files
                switch (idx) {
                    case 151:
                        if (target == 0) {
                            stream.close();
                            System.gc();
                            stream =
                                    this.getClass().getResourceAsStream("/vfm_body2.dat");
                        }
                        break;
                    case 302:
                        if (target == 0) {
                            stream.close();
                            System.gc();
                            stream =
                                    this.getClass().getResourceAsStream("/vfm_body3.dat");
                        }
                        break;
                    case 453:
                        if (target == 0) {
                            stream.close();
                            System.gc();
                            stream =
                                    this.getClass().getResourceAsStream("/vfm_body4.dat");
                        }
                }

                loadProgress++;
                // Each frame record starts with one width byte, and 0 marks an empty index with no
                // further bytes. It then holds a height byte, a big-endian 16-bit payload length,
                // five 32-bit values and the RLE payload.
                if ((blockWidth = stream.read()) != 0) {
                    blockHeight = stream.read();
                    payloadLength = stream.read() << 8 | stream.read();
                    if (target == 0) {
                        if ((!flagsA[idx] || this.carA.frontImages[idx] != null)
                                && (!flagsB[idx] || this.carB.frontImages[idx] != null)) {
                            // Skipping payloadLength + 20 passes over the five 4-byte values and
                            // the payload, so the stream stays aligned on the next record.
                            skipBytes(stream, payloadLength + 20);
                            continue;
                        }
                    } else if (target == 1) {
                        if (!flagsA[idx] || this.carA.backImages[idx] != null) {
                            skipBytes(stream, payloadLength + 20);
                            continue;
                        }
                    } else if (target == 2) {
                        if (!flagsB[idx] || this.carB.backImages[idx] != null) {
                            skipBytes(stream, payloadLength + 20);
                            continue;
                        }
                    }

                    // The five 32-bit values are little-endian: the first byte read is the lowest.
                    ptrA = stream.read()
                            | stream.read() << 8
                            | stream.read() << 16
                            | stream.read() << 24;
                    ptrB = stream.read()
                            | stream.read() << 8
                            | stream.read() << 16
                            | stream.read() << 24;
                    hotX = stream.read()
                            | stream.read() << 8
                            | stream.read() << 16
                            | stream.read() << 24;
                    hotYA = stream.read()
                            | stream.read() << 8
                            | stream.read() << 16
                            | stream.read() << 24;
                    hotYB = stream.read()
                            | stream.read() << 8
                            | stream.read() << 16
                            | stream.read() << 24;
                    // Body pixels are decoded once and turned into an image for each fighter,
                    // using that fighter's palette, pointer value and tint.
                    byte[] pixels = decodeRle(
                            stream, payloadLength, blockWidth, blockHeight);
                    if (target == 0) {
                        if (flagsA[idx] && framesA[idx] == null) {
                            framesA[idx] = PngEncoder.createImage(blockWidth, blockHeight, 48,
                                    pixels, this.carA.activePalette, 0, ptrA, tintPalette[
                                            this.carA.playerIndex], hotX, hotYA);
                        }

                        if (flagsB[idx] && framesB[idx] == null) {
                            framesB[idx] = PngEncoder.createImage(blockWidth, blockHeight, 48,
                                    pixels, this.carB.activePalette, 0, ptrB, tintPalette[
                                            this.carB.playerIndex], hotX, hotYB, 2);
                        }
                    } else if (target == 1) {
                        if (flagsA[idx] && framesA[idx] == null) {
                            framesA[idx] = PngEncoder.createImage(blockWidth, blockHeight, 16,
                                    pixels, this.carA.headPalette, 0, ptrA, tintPaletteSmall[
                                            this.carA.playerIndex], hotX, hotYA);
                        }
                    } else if (target == 2 && flagsB[idx] && framesA[idx] == null) {
                        framesA[idx] = PngEncoder.createImage(blockWidth, blockHeight, 16,
                                pixels, this.carB.headPalette, 0, ptrB, tintPaletteSmall[
                                        this.carB.playerIndex], hotX, hotYB, 2);
                    }

                    // Every tenth decoded index waits for a repaint so the loading bar advances
                    // during long loads.
                    if (idx % 10 == 0) {
                        GameCore.waitForRepaint();
                    }
                }
            }

            stream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        GameCore.waitForRepaint();
    }

    /**
     * Counts down by what each read reports. Example: 250 bytes are skipped as reads of up to 200
     * and then the remaining 50.
     */
    private static void skipBytes(InputStream stream, int bytesToSkip) {
        int bytesLeft = bytesToSkip;

        while (bytesLeft > 0) {
            int chunk;
            if (bytesLeft >= skipBuffer.length) {
                chunk = skipBuffer.length;
            } else {
                chunk = bytesLeft;
            }

            try {
                bytesLeft -= stream.read(skipBuffer, 0, chunk);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * For each fighter, frames are dropped when its playerIndex changed since the last load or
     * when the move is no longer flagged, so the next loadFrames refills exactly those. A fighter
     * without front images also loses its back images. A garbage collection and a 1 ms sleep
     * follow.
     */
    private void freeUnusedImages() {
        int idx;
        if (this.carA.frontImages != null) {
            for (idx = 0; idx < 604; idx++) {
                if (this.carA.playerIndex != this.aFrame || !this.carA.loadedMoves[idx]) {
                    this.carA.frontImages[idx] = null;
                    this.carA.backImages[idx] = null;
                }
            }
        } else {
            this.carA.backImages = null;
        }

        if (this.carB.frontImages != null) {
            for (idx = 0; idx < 604; idx++) {
                if (this.carB.playerIndex != this.bFrame || !this.carB.loadedMoves[idx]) {
                    this.carB.frontImages[idx] = null;
                    this.carB.backImages[idx] = null;
                }
            }
        } else {
            this.carB.backImages = null;
        }

        System.gc();
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a width × height array from exactly payloadBytes input bytes. The catches sit inside
     * the loop, so a failed write still consumes the remaining payload bytes.
     */
    private static final byte[] decodeRle(InputStream stream, int payloadBytes, int blockWidth,
            int blockHeight) {
        byte[] pixels = new byte[blockWidth * blockHeight];

        int writeIdx = 0;
        for (int readIdx = 0; readIdx < payloadBytes; readIdx++) {
            try {
                // top two bits: repeat count (0 = run length in next byte), low six bits: pixel value
                byte ctrl;
                // Example: control byte 0x85 (binary 10 000101) gives count 2 and value 5, so two
                // pixels of 5. Bytes 0x07 0x0A give count 0, so 10 pixels of value 7 follow.
                byte mode = (byte) ((ctrl = (byte) stream.read()) >> 6 & 3);
                byte value = (byte) (ctrl & 63);
                if (mode == 0) {
                    byte runLength = (byte) stream.read();
                    // The run-length byte is part of the payload, so the read index is advanced
                    // for it too.
                    readIdx++;

                    for (int k = 0; k < runLength; k++) {
                        pixels[writeIdx++] = value;
                    }
                } else if (mode == 1) {
                    pixels[writeIdx++] = value;
                } else if (mode == 2) {
                    pixels[writeIdx++] = value;
                    pixels[writeIdx++] = value;
                } else {
                    pixels[writeIdx++] = value;
                    pixels[writeIdx++] = value;
                    pixels[writeIdx++] = value;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return pixels;
    }

}
