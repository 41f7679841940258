/*
 * Runs a small game's screens as one state machine on a MIDP Canvas, with nearly all state held in
 * static fields shared by every method. runGameLoop calls updateGame again and again while the
 * host is shown and not paused. Each call reads keys, runs the handler for gameState, sleeps to
 * keep frameDelay, and repaints. paint renders through renderFrame and drawCurrent into a 128x128
 * offscreen image and then copies it to the screen. setState is the one transition routine: it
 * releases what the old state used, loads what the new one needs, sets the soft-key commands, and
 * then commits gameState. Startup is a chain of steps run one per frame in state 90, and progress
 * is stored in a record store as a fixed byte layout built in ScreenBase.dataBuffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own CommandListener: setCommands registers this instance, and commandAction turns
 * the left and right soft-key commands into presses of keys 5 and 6. The state handlers then read
 * those presses the same way as any other key.
 */
class GameScreen extends ScreenBase implements CommandListener {

    /**
     * Milliseconds per frame: 60 by default, 50 in the isMenuState group, 85 in state 60.
     * setState resets it on every change.
     */
    private static int frameDelay = 60;
    /**
     * setState sets this after every transition except to state 90. The next updateGame calls
     * GameBoard.revealAll once while it is set, then clears it.
     */
    private static boolean dirty = false;
    /**
     * initGame takes this from supportsPointer(). At init step 11 it picks state 100 when true and
     * state 10 when false.
     */
    private static boolean introDone = false;
    /**
     * Snapshot of soundOn and soundLevel, taken on entering state 110. Leaving that state with key
     * 6 calls saveGame only if either value differs from the snapshot.
     */
    private static boolean savedSound;
    private static int savedSoundLevel;
    private static int prevSelection = -1;
    /**
     * When not -1, the next entry to state 60 uses this value as the results mode instead of
     * working one out, and resets it to -1.
     */
    private static int pendingResultsMode = -1;
    /**
     * Holds the wrapped text lines built by loadText and drawn by drawTextLines. setState empties
     * it when leaving state 70, 80 or 100.
     */
    private static Vector lines;
    /**
     * Pixel scroll of the text screens. It moves in 14 px steps, one line height, and the handlers
     * keep it at 0 or above.
     */
    public static int scrollOffset;
    public static Font bigFont = null;
    public static Font font;
    public static boolean needsReset = false;
    /**
     * drawLoading raises this by one on each call, and its value mod 4 picks how many dots follow
     * the loading text.
     */
    public static int animTick = 0;
    /**
     * Init step 1 sets loadingScreen and stamps loadStartTime. Step 3 waits until 1000 ms have
     * passed since that stamp and then clears loadingScreen, so the splash stays up for at least a
     * second.
     */
    public static boolean loadingScreen = false;
    public static long loadStartTime = 0L;
    public static Image chainImage;
    /**
     * Filled at init steps 4 and 5. drawSprite takes the entry at idx mod 4, so any cursor index
     * maps onto one of the four images.
     */
    public static Image[] buttonImages = { null, null, null, null };
    String label;
    /**
     * Set at init step 1. Until then renderFrame draws only the loading text, even after the
     * offscreen buffer exists.
     */
    public static boolean ready = false;
    private static final int[][] slotLayouts = { { 2, -1, 6, -1, 8, -1, 4, -1, 2, -1, 6, -1, 8, -1, 4, -1 }, { 3, -1, 3, -1, 3, -1, 3, -1 }, { 9, -1, 9, -1, 9, -1, 9, -1 }, { 3, -1, 6, -1, 3, -1, 2, -1, 2, -1, 3, -1 }, { 3, -1, 6, -1, 3, -1, 4, -1, 6, -1, 6, -1, 3, -1 }, { 7, -1, 8, -1, 2, -1, 4, -1, 3, -1, 4, -1, 6, -1, 6, -1, 3, -1 }, { 7, -1, 8, -1, 2, -1, 4, -1, 3, -1, 2, -1, 2, -1, 3, -1 } };
    private int[] slotCounts = { 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Handshake flag between showLoading and painting. The game thread sets it and waits, and the
     * next paint or renderFrame draws the loading text and clears it, which releases the wait.
     */
    public static boolean loading = false;
    /**
     * Makes loadAnimFrames do its 16 image loads only the first time it is called.
     */
    public static boolean assetsLoaded = false;
    public static Player midiPlayer = null;
    private static Image panelImage = null;
    /**
     * Each menu has a cursor index and an item count. updateMainMenu, updateOptions and
     * updatePause wrap the index from the last item to 0 and from 0 to the last item.
     */
    private static int menuIndex = 0;
    private static int menuCount = 7;
    private static int optionIndex = 0;
    private static int optionCount = 4;
    private static int pauseIndex = 0;
    private static int pauseCount = 2;
    private static int settingsIndex = 0;
    private static int settingsCount = 1;
    private static Image groundImage = null;
    private static Image skyImage = null;
    private static Image tileImage = null;
    /**
     * Map cursor. levelIndex is the horizontal position, three per world, so levelIndex / 3 is the
     * world. columnIndex is the on-screen row, from 0 to 2. levelIndexAt turns the pair into a
     * level number.
     */
    private static int levelIndex = 0;
    private static int columnIndex = 0;
    /**
     * While slideDirection is 1 (next world) or 2 (previous world), slideTimer grows by 24 px per
     * frame until it passes slideDistance. slideDistance is the 103 px gap between worlds on the
     * map.
     */
    private static int slideTimer = 0;
    private static int slideDirection = 0;
    private static int slideDistance = 103;
    public static int unusedCount = 0;
    /**
     * Partial-redraw flags for drawMap. fullRedraw repaints everything, including the sky and the
     * header texts. redrawMap repaints from y 52 down. drawMap clears both after each draw.
     */
    public static boolean redrawMap = true;
    public static boolean fullRedraw = true;
    /**
     * Cursor of the two-choice box shown in state 3. The handler limits it to 0 or 1.
     */
    private static int subIndex = 0;
    private static boolean restartLevel = false;
    private static boolean keepPlaying = false;
    /**
     * Demo playback state. demoData holds the script loaded by loadDemo, demoPos is the next byte
     * to read, demoKey is the current code, and demoWait counts the idle frames left before the
     * next read.
     */
    public static boolean pendingDemo = false;
    public static boolean demoMode = false;
    public static int demoPos = 0;
    public static int demoKey = -1;
    public static int demoWait = 0;
    public static byte[] demoData;
    /**
     * Figures drawn on the results panel when paintState is 1. They are filled in when state 60
     * works out its mode from the level just played.
     */
    public static int currentScore;
    public static int bestScore;
    public static int maxScore;
    /**
     * Makes the static parts of the state 3 box and the state 60 panels draw only once. Each draw
     * clears it, and later frames keep that image in the offscreen buffer.
     */
    public static boolean panelDirty = false;
    public static int[] worldShortfall = { 0, 0, 0 };
    public static Display display = null;
    private static Image mapTiles = null;
    private static GameBoard levelData;
    private static Image loadedImage = null;
    private static Image backgroundImage = null;
    private static Image cachedBackground = null;
    private static Image altBackground = null;
    private static CutscenePlayer overlay = null;
    public static int frameCount = 0;
    /**
     * Current state id. Only setState assigns it, and it stays -1 until the first transition.
     */
    public static int gameState = -1;
    public static int selectedLevel;
    /**
     * Next startup step for runInitStep. In state 90 it also sets the progress bar width as a
     * fraction of 12.
     */
    public static int initStep;
    /**
     * Time base for frame pacing in updateGame. setState and restartGame reset it to now, so time
     * spent in a transition or a pause does not shorten the next frame.
     */
    private static long lastFrameTime;
    /**
     * Set by setCommands and restartGame to ask for a full redraw.
     */
    public static boolean forceRedraw = false;
    /**
     * Every frame is drawn into this image at init step 0's size, and paint copies it to the
     * screen at 0,0.
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics = null;
    public static HostGame host;
    /**
     * Cached soft-key labels and ids. setCommands compares the ids so it can skip rebuilding when
     * nothing changed. The start value -2 is not an id any shown caller passes, so the first call
     * rebuilds.
     */
    public static String leftLabel;
    public static String rightLabel;
    public static int leftCommandId = -2;
    public static int rightCommandId = -2;
    /**
     * One shared StringBuffer, reused by drawMap for its labels instead of building new strings
     * each frame.
     */
    public static StringBuffer textBuffer;
    public static boolean tallScreen;
    public static long unusedTime = 0L;
    public static long timeStep = 50;
    /**
     * Open record store, or null. openSaveStore opens it only when it is null, and closeSaveStore
     * closes it and sets it back to null.
     */
    private static RecordStore saveStore = null;
    // Signature at the start of the save record
    private static final byte[] saveHeader = new byte[] { 83, 121, 121, 32, 86, 101, 114, 61, 48, 50 };
    /**
     * Picks which layout drawStateScreen draws in state 60: 0, 1, 2 or 3. It is set from the
     * results mode on entering that state.
     */
    public static int paintState = -1;
    /**
     * soundLevel ranges from 0 to 5 and is stored in the save record. While soundOn is false,
     * playSound returns at once.
     */
    private static int soundLevel = 5;
    private static boolean soundOn = true;
    /**
     * Id of the track last started by playSound. Asking for the same id again restarts the
     * existing player instead of creating a new one.
     */
    public static int currentTrack = -1;
    /**
     * Built at init step 9. commandFor maps ids 0 to 3 onto these four commands in this order.
     */
    public static Command cmdSelect;
    public static Command cmdMenu;
    public static Command cmdCancel;
    public static Command cmdQuit;
    private static Command leftCommand = null;
    private static Command rightCommand = null;

    /**
     * After super.init(), both screen dimensions are forced to 128, so init step 0 builds a
     * 128x128 buffer and tallScreen stays false.
     */
    public GameScreen(final HostGame main) {
        // The host is kept so exitApp can call destroyApp on it.
        host = main;
        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        font = bigFont;
        lastFrameTime = System.currentTimeMillis();
        lines = new Vector();
        // Resets key states and selects level 0 before the base class is set up.
        resetSelection();
        textBuffer = new StringBuffer(256);
        super.init();
        setupScreen();
        onInit();
        ScreenBase.screenWidth = 128;
        ScreenBase.screenHeight = 128;
    }

    public void onUpdate() {
    }

    /**
     * Restarts the startup chain at step 0. introDone decides at the final step whether state 10
     * or state 100 follows.
     */
    public void initGame() {
        GameScreen.initStep = 0;
        GameScreen.introDone = this.supportsPointer();
    }

    /**
     * Loads the title background and the image drawn below it. cachedBackground keeps the
     * background so entering state 60 in mode 0 can reuse it without loading it again.
     */
    public void loadButtons() {
        GameScreen.backgroundImage = super.loadImage(44);
        GameScreen.loadedImage = super.loadImage(45);
        GameScreen.cachedBackground = GameScreen.backgroundImage;
    }

    /**
     * Loads the 16 board tile images, ids 81 to 96, into GameBoard.tileImages. showLoading runs
     * after each load, so the loading text repaints between loads and the player sees progress.
     */
    public void loadAnimFrames() {
        if (!GameScreen.assetsLoaded) {
            GameScreen.loadedImage = null;
            GameBoard.tileImages = new Image[16];
            loading = true;
            for (int i = 0; i < 16; ++i) {
                GameBoard.tileImages[i] = super.loadImage(81 + i);
                showLoading();
            }
            GameScreen.assetsLoaded = true;
        }
    }

    /**
     * Runs one startup step per call and then advances initStep, so each frame in state 90 does
     * one bounded piece of loading. Step 10 has no case and only advances. If a step throws, the
     * increment is skipped and the same step runs again on the next frame.
     */
    public void runInitStep() {
        int action = 0;
        try {
            switch (GameScreen.initStep) {
                case 0: {
                    // The tall layout needs a height of at least 144 px. The constructor sets
                    // screenHeight to 128, so this is false unless that value changes.
                    if (ScreenBase.screenHeight >= 144) {
                        GameScreen.tallScreen = true;
                    } else {
                        GameScreen.tallScreen = false;
                    }
                    // From now on paint draws through this buffer instead of showing only the
                    // loading text.
                    GameScreen.offscreenImage = Image.createImage(ScreenBase.screenWidth, ScreenBase.screenHeight);
                    GameScreen.offscreenGraphics = GameScreen.offscreenImage.getGraphics();
                    System.out.println( "Created offscreen buffer, dimensions " + ScreenBase.screenWidth + " by " + ScreenBase.screenHeight);
                    break;
                }
                case 1: {
                    GameScreen.loadedImage = super.loadImage(46);
                    GameScreen.loadingScreen = true;
                    GameScreen.loadStartTime = System.currentTimeMillis();
                    // Marks that startup has reached the splash, so renderFrame switches from the
                    // loading text to drawCurrent.
                    ready = true;
                    break;
                }
                case 2: {
                    // Buffer for demo scripts, refilled by loadDemo each time a demo starts.
                    GameScreen.demoData = new byte[150];
                    GameScreen.levelData = new GameBoard(this);
                    break;
                }
                case 3: {
                    // Loads the save and then repaints every 100 ms until the splash has been up
                    // for 1000 ms. For example, if step 3 starts 300 ms after step 1, the loop
                    // runs for about 700 ms.
                    loadSave();
                    for (long now = System.currentTimeMillis(); now - GameScreen.loadStartTime < 1000L; now = System.currentTimeMillis()) {
                        try {
                            Thread.sleep(50L);
                            repaintNow();
                            Thread.sleep(50L);
                        }
                        catch (Exception e) {
                            System.out.println("Exception " + e.toString());
                        }
                    }
                    GameScreen.loadingScreen = false;
                    // The title images load only after the splash ends, because while
                    // loadingScreen is set state 90 draws only the splash image.
                    loadButtons();
                    break;
                }
                case 4: {
                    GameScreen.buttonImages[0] = super.loadImage(72);
                    GameScreen.buttonImages[1] = super.loadImage(73);
                    GameScreen.skyImage = GameScreen.buttonImages[0];
                    break;
                }
                case 5: {
                    // Starts track 0, which playSound sets to loop.
                    playSound(0, true);
                    GameScreen.buttonImages[2] = super.loadImage(74);
                    GameScreen.buttonImages[3] = super.loadImage(75);
                    break;
                }
                case 6: {
                    GameScreen.chainImage = super.loadImage(76);
                    break;
                }
                case 7: {
                    PlayerController.setup(this);
                    break;
                }
                case 8: {
                    // Must exist before the first transition out of state 90. setState calls
                    // overlay.stop on every other transition, and without this object that call
                    // would throw and the transition would not happen.
                    GameScreen.overlay = new CutscenePlayer(this);
                    break;
                }
                case 9: {
                    // Built from gameStrings, so the strings must already be loaded. commandLabel
                    // returns the same strings for ids 0 to 3.
                    GameScreen.cmdSelect = new Command(ScreenBase.gameStrings[6], Command.BACK, 1);
                    GameScreen.cmdMenu = new Command(ScreenBase.gameStrings[7], Command.OK, 1);
                    GameScreen.cmdCancel = new Command(ScreenBase.gameStrings[5], Command.OK, 1);
                    GameScreen.cmdQuit = new Command(ScreenBase.gameStrings[4], Command.BACK, 1);
                    break;
                }
                case 11: {
                    action = 1;
                    break;
                }
            }
            ++GameScreen.initStep;
            // Step 11 leaves state 90. initStep has already moved to 12, which makes the progress
            // bar fill the full width.
            if (action == 1) {
                if (GameScreen.introDone) {
                    this.setState(100);
                } else {
                    this.setState(10);
                }
            }
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Draws a box of cols x rows 16 px tiles from a vertical strip in mapTiles. The frame is the
     * row band (0 top, 3 middle, 6 bottom) plus 0, 1 or 2 for the left, middle or right column.
     * For example, the bottom-right cell is frame 6 + 2 = 8, drawn with the strip shifted up 128
     * px under a 16x16 clip.
     */
    public void drawTiledBox(final Graphics g, final int x, final int y, final int cols, final int rows) {
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                final int px = x + col * 16;
                final int py = y + row * 16;
                g.setClip(px, py, 16, 16);
                int frame;
                if (row == 0) {
                    frame = 0;
                } else if (row == rows - 1) {
                    frame = 6;
                } else {
                    frame = 3;
                }
                // The first column keeps the band's left frame, the last column adds 2, and any
                // column between adds 1. With cols of 1, the single column counts as first and
                // uses the left frame.
                if (col != 0) {
                    if (col == cols - 1) {
                        frame += 2;
                    } else {
                        ++frame;
                    }
                }
                g.drawImage(GameScreen.mapTiles, px, py - frame * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void paintOverlay(final Graphics g) {
    }

    /**
     * Fills the full screen height across 128 px with the header color, draws panelImage at the
     * top left, and centers string stringIdx at y 2. panelImage must be loaded, and setState loads
     * it on entering any isMenuState state.
     */
    private void drawHeader(final Graphics g, final int stringIdx) {
        g.setColor(16737413);
        g.setClip(0, 0, 128, ScreenBase.screenHeight);
        g.fillRect(0, 0, 128, ScreenBase.screenHeight);
        g.drawImage(GameScreen.panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(GameScreen.font);
        g.setColor(0);
        g.drawString(ScreenBase.gameStrings[stringIdx], 64, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * tileImage is a vertical strip of 30x20 frames. Clipping to one cell and shifting the strip
     * up by index * 20 px shows only that frame. For example, index 3 draws the strip at y - 60.
     */
    private static void drawSelector(final Graphics g, final int index, final int x, final int y) {
        g.setClip(x, y, 30, 20);
        g.drawImage(GameScreen.tileImage, x, y - index * 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses frame 1 for a level with nothing collected, frame 3 when the collected count equals
     * costOf(level), and frame 2 for any other value.
     */
    private static void drawLevelCell(final Graphics g, final int level, final int x, final int y) {
        if (GameBoard.collected[level] == 0) {
            drawSelector(g, 1, x, y);
        } else if (GameBoard.collected[level] == GameBoard.costOf(level)) {
            drawSelector(g, 3, x, y);
        } else {
            drawSelector(g, 2, x, y);
        }
    }

    /**
     * Fills the whole screen and writes string 20 followed by dots. Ticks 0, 1, 2 and 3 mod 4 give
     * one, two, three and four dots, and the cycle then repeats.
     */
    public void drawLoading(final Graphics g, final boolean redraw) {
        final int w = ScreenBase.screenWidth;
        final int h = ScreenBase.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        g.setFont(GameScreen.bigFont);
        ++GameScreen.animTick;
        String label;
        if (GameScreen.animTick % 4 == 0) {
            label = ScreenBase.gameStrings[20] + ".";
        } else if (GameScreen.animTick % 4 == 1) {
            label = ScreenBase.gameStrings[20] + "..";
        } else if (GameScreen.animTick % 4 == 2) {
            label = ScreenBase.gameStrings[20] + "...";
        } else {
            label = ScreenBase.gameStrings[20] + "....";
        }
        g.drawString(label, ScreenBase.screenWidth / 3, ScreenBase.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Synchronized on this, the same lock setState uses, so a frame is not drawn while a
     * transition is halfway through. Until startup reaches step 1, or while showLoading is
     * waiting, it draws the loading text and clears loading.
     */
    public synchronized void renderFrame(final Graphics g) {
        if (!GameScreen.loading && GameScreen.ready) {
            this.drawCurrent(g);
        } else {
            this.drawLoading(g, false);
            GameScreen.loading = false;
        }
    }

    /**
     * Takes one of three paths. A pending loading request is drawn straight to the screen. Before
     * init step 0 there is no buffer, so the screen is cleared and the loading text is drawn.
     * Otherwise the frame is rendered into the buffer and copied to the screen.
     */
    public void paint(final Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        try {
            if (GameScreen.loading) {
                this.drawLoading(g, true);
                // Clearing the flag here releases the showLoading poll on the game thread.
                GameScreen.loading = false;
                return;
            }
            if (GameScreen.offscreenGraphics == null) {
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.drawLoading(g, true);
                return;
            }
            // The clip is reset for each frame because the draw routines leave their own clips set
            // on the shared buffer graphics.
            GameScreen.offscreenGraphics.setClip(0, 0, 128, 128);
            this.renderFrame(GameScreen.offscreenGraphics);
            g.drawImage(GameScreen.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e) {
            System.out.println("Exception caught in paint");
            System.out.println(e.toString());
        }
    }

    /**
     * The cursor sprite. idx % 4 picks one of the four button images, so cursor positions 0 and 4
     * share an image.
     */
    public void drawSprite(final Graphics g, final int x, final int y, final int idx) {
        ScreenBase.drawFrame(g, x, y, 4, 4, 1, 2, GameScreen.buttonImages[idx % 4]);
    }

    /**
     * Draws the state 60 panels by paintState. The text for states 1, 2 and 3 draws only while
     * panelDirty is set, and the flag is cleared first. Later frames keep that image in the
     * buffer, and the overlay draws over it each frame.
     */
    public void drawStateScreen(final Graphics g) {
        switch (GameScreen.paintState) {
            case 0:
            case 1: {
                if (GameScreen.panelDirty) {
                    GameScreen.panelDirty = false;
                    if (GameScreen.backgroundImage != null) {
                        g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(15794160);
                    g.setFont(GameScreen.font);
                    if (GameScreen.paintState == 1) {
                        // String 17 is used when the count is exactly 1 and string 41 otherwise.
                        // The same rule is applied to the remaining count in case 3.
                        if (currentScore == 1) {
                            label = ScreenBase.gameStrings[40] + " " + currentScore + " " + ScreenBase.gameStrings[17];
                        } else {
                            label = ScreenBase.gameStrings[40] + " " + currentScore + " " + ScreenBase.gameStrings[41];
                        }
                        g.drawString(label, 64, 2, Graphics.TOP | Graphics.HCENTER);
                        label = ScreenBase.gameStrings[42] + " " + ScreenBase.gameStrings[43] + " " + bestScore;
                        g.drawString(label, 64, 16, Graphics.TOP | Graphics.HCENTER);
                        label = ScreenBase.gameStrings[44] + " " + maxScore;
                        g.drawString(label, 64, 30, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (GameScreen.panelDirty) {
                    GameScreen.panelDirty = false;
                    g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
                    g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.setFont(GameScreen.font);
                    g.setColor(16777215);
                    g.drawString(ScreenBase.gameStrings[9], 64, 3, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(ScreenBase.gameStrings[10], 64, 18, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(ScreenBase.gameStrings[11], 64, 33, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
            case 3: {
                // Remaining count is the total cost minus what has been collected. For example, a
                // total of 100 with 97 collected shows 3 followed by string 41.
                final int collectedTotal = GameBoard.collectedSum();
                final int remaining = GameBoard.totalCost() - collectedTotal;
                if (GameScreen.panelDirty) {
                    GameScreen.panelDirty = false;
                    g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.setFont(GameScreen.font);
                    drawLabel(g, 12, 64, 2);
                    drawLabel(g, 13, 64, 16);
                    if (remaining == 1) {
                        label = remaining + " " + ScreenBase.gameStrings[17];
                    } else {
                        label = remaining + " " + ScreenBase.gameStrings[41];
                    }
                    label = ScreenBase.gameStrings[14] + " " + label;
                    g.drawString(label, 64, 30, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
        }
    }

    /**
     * The selected item gets one color and every other item the normal color. All the menu screens
     * call this with their own cursor.
     */
    public int pickColor(final int currentSelection, final int itemIndex) {
        if (currentSelection == itemIndex) {
            return 16776960;
        }
        return 16777215;
    }

    /**
     * Maps items 0 to 6 onto strings 26 to 32 and draws the item at y 21 + 13 * displayRow. For
     * example, display row 2 lands at y 47. An index outside 0 to 6 draws an empty string.
     */
    private void drawMenuItem(final Graphics g, final int itemIndex, final int displayRow) {
        String itemText = "";
        switch (itemIndex) {
            case 0: {
                itemText = ScreenBase.gameStrings[26];
                break;
            }
            case 1: {
                itemText = ScreenBase.gameStrings[27];
                break;
            }
            case 2: {
                itemText = ScreenBase.gameStrings[28];
                break;
            }
            case 3: {
                itemText = ScreenBase.gameStrings[29];
                break;
            }
            case 4: {
                itemText = ScreenBase.gameStrings[30];
                break;
            }
            case 5: {
                itemText = ScreenBase.gameStrings[31];
                break;
            }
            case 6: {
                itemText = ScreenBase.gameStrings[32];
                break;
            }
        }
        g.setColor(pickColor(GameScreen.menuIndex, itemIndex));
        g.drawString(itemText, 30, 21 + 13 * displayRow, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the screen for gameState into g and then the cutscene overlay on top, whatever the
     * state. needsReset, set by restartGame, makes GameBoard.revealAll run once before drawing,
     * and any error there is ignored.
     */
    public void drawCurrent(final Graphics g) {
        try {
            if (GameScreen.needsReset) {
                GameBoard.revealAll();
                GameScreen.needsReset = false;
            }
        }
        catch (Exception ex) {}
        try {
            switch (GameScreen.gameState) {
                case 10: {
                    if (GameScreen.backgroundImage != null) {
                        g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (GameScreen.loadedImage != null) {
                        g.drawImage(GameScreen.loadedImage, 0, GameScreen.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    this.paintOverlay(g);
                    break;
                }
                case 20: {
                    this.drawHeader(g, 25);
                    // Shows seven rows starting at menuScroll.
                    for (int row = ScreenBase.menuScroll; row < ScreenBase.menuScroll + 7; ++row) {
                        this.drawMenuItem(g, row, row - ScreenBase.menuScroll);
                    }
                    // The cursor sits 3 px above the text row of the selected item and uses the
                    // same 13 px pitch. For example, menuIndex 2 with menuScroll 0 puts it at y
                    // 44.
                    this.drawSprite(g, 10, 21 + 13 * (GameScreen.menuIndex - ScreenBase.menuScroll) - 3, GameScreen.menuIndex);
                    this.paintOverlay(g);
                    break;
                }
                case 110: {
                    this.drawHeader(g, 31);
                    g.setColor(-1);
                    // Both branches draw on the same row; soundOn only chooses between strings 49
                    // and 50.
                    if (GameScreen.soundOn) {
                        g.setColor(this.pickColor(GameScreen.settingsIndex, 0));
                        g.drawString(ScreenBase.gameStrings[49], 30, 21, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(this.pickColor(GameScreen.settingsIndex, 0));
                        g.drawString(ScreenBase.gameStrings[50], 30, 21, Graphics.TOP | Graphics.LEFT);
                    }
                    this.drawSprite(g, 10, 21 + 13 * GameScreen.settingsIndex - 3, GameScreen.pauseIndex);
                    this.paintOverlay(g);
                    break;
                }
                case 70: {
                    this.drawHeader(g, 28);
                    this.drawTextLines(g);
                    this.paintOverlay(g);
                    break;
                }
                case 80: {
                    this.drawHeader(g, 30);
                    this.drawTextLines(g);
                    this.paintOverlay(g);
                    break;
                }
                case 100: {
                    this.drawHeader(g, 47);
                    this.drawTextLines(g);
                    this.paintOverlay(g);
                    break;
                }
                // Four options at a 13 px pitch from y 21. updateGame acts on the choice, and
                // updateOptions moves the cursor.
                case 40: {
                    this.drawHeader(g, 36);
                    final int baseY = 21;
                    g.setColor(this.pickColor(GameScreen.optionIndex, 0));
                    g.drawString(ScreenBase.gameStrings[56], 30, baseY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(this.pickColor(GameScreen.optionIndex, 1));
                    g.drawString(ScreenBase.gameStrings[38], 30, baseY + 13, Graphics.TOP | Graphics.LEFT);
                    g.setColor(this.pickColor(GameScreen.optionIndex, 2));
                    g.drawString(ScreenBase.gameStrings[32], 30, baseY + 26, Graphics.TOP | Graphics.LEFT);
                    g.setColor(this.pickColor(GameScreen.optionIndex, 3));
                    g.drawString(ScreenBase.gameStrings[39], 30, baseY + 39, Graphics.TOP | Graphics.LEFT);
                    this.drawSprite(g, 10, baseY + 13 * GameScreen.optionIndex - 3, GameScreen.optionIndex);
                    this.paintOverlay(g);
                    break;
                }
                // The default choice is row 1, because setState sets pauseIndex to 1 on entering
                // state 30.
                case 30: {
                    this.drawHeader(g, 33);
                    g.setColor(this.pickColor(GameScreen.pauseIndex, 0));
                    g.drawString(ScreenBase.gameStrings[34], 30, 21, Graphics.TOP | Graphics.LEFT);
                    g.setColor(this.pickColor(GameScreen.pauseIndex, 1));
                    g.drawString(ScreenBase.gameStrings[35], 30, 34, Graphics.TOP | Graphics.LEFT);
                    this.drawSprite(g, 10, 21 + 13 * GameScreen.pauseIndex - 3, GameScreen.pauseIndex);
                    this.paintOverlay(g);
                    break;
                }
                case 60: {
                    this.drawStateScreen(g);
                    this.paintOverlay(g);
                    break;
                }
                // States 0 and 1 draw the board each frame. State 3 leaves the last board image in
                // the buffer and draws its box over it. The frame and fixed text draw once, while
                // the two choices redraw every frame to follow subIndex.
                case 3:
                case 0:
                case 1: {
                    if (GameScreen.gameState != 3) {
                        GameBoard.render(g, PlayerController.tileKind);
                    }
                    if (GameScreen.gameState == 3) {
                        if (GameScreen.panelDirty) {
                            GameScreen.panelDirty = false;
                            // Seven by five 16 px tiles make a 112x80 box at 4,30, the same area
                            // the clip below limits the text to.
                            drawTiledBox(g, 4, 30, 7, 5);
                            g.setClip(4, 30, 112, 80);
                            g.setFont(GameScreen.font);
                            g.setColor(-1);
                            g.drawString(ScreenBase.gameStrings[21], 14, 37, Graphics.TOP | Graphics.LEFT);
                            g.drawString(ScreenBase.gameStrings[22], 14, 54, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(this.pickColor(GameScreen.subIndex, 0));
                        g.drawString(ScreenBase.gameStrings[23], 33, 71, Graphics.TOP | Graphics.LEFT);
                        g.setColor(this.pickColor(GameScreen.subIndex, 1));
                        g.drawString(ScreenBase.gameStrings[24], 33, 88, Graphics.TOP | Graphics.LEFT);
                    }
                    this.paintOverlay(g);
                    break;
                }
                case 50: {
                    this.drawMap(g);
                    break;
                }
                // Before step 1, ready is false and a fixed text is drawn. From step 1 to step 3
                // the splash is centered on a filled screen. After that the title images are drawn
                // with a progress bar.
                case 90: {
                    if (!GameScreen.ready) {
                        g.setColor(0);
                        g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
                        g.setColor(16777215);
                        g.setFont(GameScreen.bigFont);
                        g.drawString("\u00e7ant g\u00e9n", ScreenBase.screenWidth / 2, ScreenBase.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    if (GameScreen.loadingScreen) {
                        if (GameScreen.loadedImage != null) {
                            g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
                            g.drawImage(GameScreen.loadedImage, ScreenBase.screenWidth / 2, ScreenBase.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        break;
                    }
                    else {
                        g.setClip(0, 0, 128, 128);
                        if (GameScreen.backgroundImage != null) {
                            g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        if (GameScreen.loadedImage != null) {
                            g.drawImage(GameScreen.loadedImage, 0, GameScreen.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        // The bar grows with initStep out of 12 and is centered. For example,
                        // initStep 6 gives 64 px, drawn from x 32 to x 96 at screenHeight - 31.
                        final int barWidth = 128 * GameScreen.initStep / 12;
                        g.setClip(0, 0, 128, 128);
                        g.setColor(3026549);
                        g.fillRect(ScreenBase.screenWidth / 2 - barWidth / 2, ScreenBase.screenHeight - 31, barWidth, 4);
                        break;
                    }
                }
            }
            // The overlay is drawn last so it sits on top of every state's image.
            if (GameScreen.overlay != null) {
                GameScreen.overlay.draw(g);
            }
        }
        catch (Exception ex2) {
            System.out.println("Game state = " + GameScreen.gameState);
            System.out.println("ERROR: in paint");
            System.err.println(ex2.toString());
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the caller continues only after
     * the frame is on screen.
     */
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Runs one tick: checks the dirty flag, polls input and the overlay, then runs the handler for
     * gameState. If the handler changed state, pacing and repaint are skipped, so the new state's
     * first tick follows at once on the next call. Any exception is printed and the tick ends.
     */
    public void updateGame() {
        final int prevState = GameScreen.gameState;
        int action = 0;
        try {
            if (GameScreen.dirty) {
                GameBoard.revealAll();
            }
            super.onIdle();
            GameScreen.dirty = false;
            ++GameScreen.frameCount;
            this.updateKeys();
            this.onUpdate();
            if (GameScreen.overlay != null) {
                GameScreen.overlay.update();
            }
            switch (GameScreen.gameState) {
                case 10: {
                    // Any key leaves the title screen for the main menu.
                    if (ScreenBase.anyKeyPressed) {
                        playSound(8, false);
                        this.setState(20);
                    }
                    break;
                }
                case 110: {
                    // Key 6 leaves settings. The early return skips saveGame when both values
                    // still match the snapshot taken on entry.
                    if (GameScreen.keyJustPressed[6]) {
                        playSound(8, false);
                        this.setState(20);
                        if (GameScreen.savedSound == GameScreen.soundOn && GameScreen.savedSoundLevel == GameScreen.soundLevel) {
                            return;
                        }
                        saveGame();
                        return;
                    }
                    if (GameScreen.keyTriggered[0]) {
                        playSound(8, false);
                        if (GameScreen.settingsIndex > 0) {
                            --GameScreen.settingsIndex;
                        } else {
                            GameScreen.settingsIndex = GameScreen.settingsCount - 1;
                        }
                    }
                    if (GameScreen.keyTriggered[2]) {
                        playSound(8, false);
                        if (GameScreen.settingsIndex < GameScreen.settingsCount - 1) {
                            ++GameScreen.settingsIndex;
                        } else {
                            GameScreen.settingsIndex = 0;
                        }
                    }
                    switch (GameScreen.settingsIndex) {
                        case 0: {
                            // Key 3 or key 1 toggles sound. The click is played only after turning
                            // sound on, because playSound does nothing while soundOn is false.
                            if (GameScreen.keyJustPressed[3] || GameScreen.keyJustPressed[1]) {
                                if (GameScreen.soundOn) {
                                    GameScreen.soundOn = false;
                                    break;
                                }
                                GameScreen.soundOn = true;
                                this.playSound(8, false);
                                break;
                            } else {
                                break;
                            }
                        }
                        case 1: {
                            // Keeps soundLevel within 0 to 5. Each step plays a click.
                            if (GameScreen.keyTriggered[3] && GameScreen.soundLevel > 0) {
                                this.playSound(8, false);
                                --GameScreen.soundLevel;
                            }
                            if (GameScreen.keyTriggered[1] && GameScreen.soundLevel < 5) {
                                this.playSound(8, false);
                                ++GameScreen.soundLevel;
                                break;
                            }
                            else {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 20: {
                    this.updateMainMenu();
                    break;
                }
                case 40: {
                    // Choice 0 returns to state 1 without reloading the level. Choice 1 enters
                    // state 0, which reloads selectedLevel. Choice 2 goes to the main menu and
                    // choice 3 to the map.
                    if (GameScreen.keyJustPressed[5] || GameScreen.keyJustPressed[4]) {
                        this.playSound(8, false);
                        switch (GameScreen.optionIndex) {
                            case 0: {
                                this.setState(1);
                                break;
                            }
                            case 1: {
                                this.setState(0);
                                break;
                            }
                            case 2: {
                                this.setState(20);
                                break;
                            }
                            case 3: {
                                this.setState(50);
                                break;
                            }
                        }
                    }
                    this.updateOptions();
                    break;
                }
                case 30: {
                    // Choice 0 deletes the save and goes back to the title screen. Choice 1, the
                    // default, only returns to the main menu.
                    if (GameScreen.keyJustPressed[6]) {
                        playSound(8, false);
                        this.setState(20);
                    }
                    if (GameScreen.keyJustPressed[5] || GameScreen.keyJustPressed[4]) {
                        this.playSound(8, false);
                        switch (GameScreen.pauseIndex) {
                            case 0: {
                                deleteSave();
                                this.setState(10);
                                break;
                            }
                            case 1: {
                                this.setState(20);
                                break;
                            }
                        }
                    }
                    this.updatePause();
                    break;
                }
                case 3:
                case 0:
                case 1: {
                    // During a demo, key 5, 6 or 4 ends playback and returns to the main menu.
                    if (GameScreen.demoMode && (GameScreen.keyJustPressed[5] || GameScreen.keyJustPressed[6] || GameScreen.keyJustPressed[4])) {
                        this.setState(20);
                        return;
                    }
                    // A soft key opens the options in states 0 and 1. In state 3 it is ignored, so
                    // the box there must be answered with its own choices.
                    if (ScreenBase.isSoftKeyPressed()) {
                        if (GameScreen.gameState != 3) {
                            this.setState(40);
                            return;
                        }
                    }
                    if (GameScreen.gameState == 0) {
                        GameBoard.animate();
                        this.tickIntro();
                    } else if (GameScreen.gameState == 1) {
                        GameBoard.animate();
                        this.tickPlay();
                    } else if (GameScreen.gameState == 3) {
                        if (GameScreen.keyTriggered[0] && GameScreen.subIndex > 0) {
                            --GameScreen.subIndex;
                        }
                        if (GameScreen.keyTriggered[2] && GameScreen.subIndex < 1) {
                            ++GameScreen.subIndex;
                        }
                        if (GameScreen.keyJustPressed[4] || GameScreen.keyJustPressed[5] || GameScreen.keyJustPressed[6]) {
                            GameScreen.pendingDemo = false;
                            // subIndex 0 sets restartLevel and 1 sets keepPlaying. Both flags stay
                            // set until setState(0) clears them. While keepPlaying is set, tickPlay
                            // does not return to state 3 on deadlock.
                            if (GameScreen.subIndex == 0) {
                                GameScreen.restartLevel = true;
                            } else {
                                GameScreen.keepPlaying = true;
                                GameScreen.pendingDemo = false;
                            }
                        }
                        if (GameScreen.restartLevel) {
                            this.setState(0);
                        }
                        if (GameScreen.keepPlaying) {
                            this.setState(1);
                        }
                    }
                    // The board is evaluated every frame in all three of these states, including
                    // while the state 3 box is shown.
                    GameBoard.evaluateBoard();
                    break;
                }
                case 90: {
                    this.runInitStep();
                    break;
                }
                case 100: {
                    // Stops scrolling once the offset reaches lines * 14 - 64. For example, 10
                    // lines give a limit of 76, and scrolling stops at 84 because 70 is still
                    // under the limit.
                    if (GameScreen.keyTriggered[2] && GameScreen.scrollOffset < GameScreen.lines.size() * 14 - 64) {
                        GameScreen.scrollOffset += 14;
                    }
                    if (GameScreen.keyTriggered[0] && GameScreen.scrollOffset > 0) {
                        GameScreen.scrollOffset -= 14;
                    }
                    break;
                }
                case 50: {
                    // worldShortfall holds what each of worlds 0 to 2 still needs to reach its
                    // target, clamped at 0. A value of 0 means the next world can be entered.
                    for (int i = 0; i < 3; ++i) {
                        GameScreen.worldShortfall[i] = GameBoard.targets[i] - GameBoard.sumRow(i, false);
                        if (GameScreen.worldShortfall[i] < 0) {
                            GameScreen.worldShortfall[i] = 0;
                        }
                    }
                    // Select and back are only accepted while no world slide is running, so a
                    // slide always finishes before the map is left.
                    if (GameScreen.slideDirection == 0) {
                        if (GameScreen.keyJustPressed[5] || GameScreen.keyJustPressed[4]) {
                            this.playSound(8, false);
                            // The 16 tile images must be loaded before state 0 draws the board.
                            this.loadAnimFrames();
                            this.setState(0);
                            return;
                        }
                        if (GameScreen.keyJustPressed[6]) {
                            this.playSound(8, false);
                            this.setState(20);
                            return;
                        }
                    }
                    this.moveMap();
                    break;
                }
                case 60: {
                    // Any of the three keys, or the end of the cutscene, returns to the map.
                    if (GameScreen.keyJustPressed[5] || GameScreen.keyJustPressed[6] || GameScreen.keyJustPressed[4] || CutscenePlayer.finished) {
                        this.setState(50);
                        this.playSound(8, false);
                        break;
                    }
                    break;
                }
                case 70:
                case 80: {
                    if (GameScreen.keyJustPressed[6]) {
                        this.playSound(8, false);
                        this.setState(20);
                    }
                    // Unlike state 100, these screens also scroll while the key is held, one line
                    // per frame.
                    if ((GameScreen.keyJustPressed[2] || GameScreen.keyHeld[2]) && GameScreen.scrollOffset < GameScreen.lines.size() * 14 - 64) {
                        GameScreen.scrollOffset += 14;
                    }
                    if ((GameScreen.keyJustPressed[0] || GameScreen.keyHeld[0]) && GameScreen.scrollOffset > 0) {
                        GameScreen.scrollOffset -= 14;
                        break;
                    }
                    break;
                }
            }
            // Example of the pacing: with frameDelay 60, lastFrameTime 1000 and now 1020, it
            // sleeps 40 ms. If the tick already ran past 1060, it does not sleep and the time base
            // jumps to now.
            if (prevState == GameScreen.gameState) {
                final long now = System.currentTimeMillis();
                if (now > GameScreen.lastFrameTime + GameScreen.frameDelay) {
                    GameScreen.lastFrameTime = now;
                } else {
                    Thread.sleep(GameScreen.frameDelay - (now - GameScreen.lastFrameTime));
                    GameScreen.lastFrameTime = System.currentTimeMillis();
                }
                this.repaintNow();
            }
        }
        catch (Exception e) {
            System.out.println("ERROR: in run");
            System.out.println("Game state = " + GameScreen.gameState);
            System.err.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Ids 0 to 3 map onto strings 6, 7, 5 and 4, the same strings used to build the commands at
     * init step 9. Any other id, such as -1, gives null.
     */
    public String commandLabel(final int id) {
        switch (id) {
            case 0: {
                return ScreenBase.gameStrings[6];
            }
            case 1: {
                return ScreenBase.gameStrings[7];
            }
            case 2: {
                return ScreenBase.gameStrings[5];
            }
            case 3: {
                return ScreenBase.gameStrings[4];
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Any id outside 0 to 3 gives null, which setCommands treats as no command on that side.
     */
    public Command commandFor(final int id) {
        switch (id) {
            case 0: {
                return GameScreen.cmdSelect;
            }
            case 1: {
                return GameScreen.cmdMenu;
            }
            case 2: {
                return GameScreen.cmdCancel;
            }
            case 3: {
                return GameScreen.cmdQuit;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Commands other than the current left and right ones are ignored.
     */
    public void commandAction(final Command cmd, final Displayable d) {
        if (cmd == GameScreen.leftCommand) {
            this.pressKey(5);
        } else if (cmd == GameScreen.rightCommand) {
            this.pressKey(6);
        }
    }

    /**
     * forceRedraw is set even when the pair has not changed. When it has changed, the old commands
     * are removed before the new ones are added, so only two are ever attached. For example,
     * setCommands(2, -1) attaches cmdCancel on the left and nothing on the right.
     */
    public void setCommands(final int left, final int right) {
        GameScreen.forceRedraw = true;
        if (GameScreen.leftCommandId == left && GameScreen.rightCommandId == right) {
            return;
        }
        GameScreen.leftLabel = this.commandLabel(left);
        GameScreen.rightLabel = this.commandLabel(right);
        if (GameScreen.leftCommand != null) {
            this.removeCommand(GameScreen.leftCommand);
        }
        if (GameScreen.rightCommand != null) {
            this.removeCommand(GameScreen.rightCommand);
        }
        GameScreen.leftCommand = this.commandFor(left);
        GameScreen.rightCommand = this.commandFor(right);
        if (GameScreen.leftCommand != null) {
            this.addCommand(GameScreen.leftCommand);
        }
        if (GameScreen.rightCommand != null) {
            this.addCommand(GameScreen.rightCommand);
        }
        this.setCommandListener(this);
        GameScreen.leftCommandId = left;
        GameScreen.rightCommandId = right;
    }

    /**
     * Loads or releases the three images used by the map screen. setState loads them on entering
     * state 50 and releases them on leaving it. tileImage is also the selector strip that
     * drawSelector draws from.
     */
    public void setGameImages(final boolean load) {
        if (load) {
            GameScreen.skyImage = null;
            HostGame.collectGarbage();
            if (GameScreen.skyImage == null || GameScreen.tileImage == null) {
                GameScreen.tileImage = super.loadImage(56);
                GameScreen.skyImage = super.loadImage(54);
            }
            if (GameScreen.groundImage == null) {
                GameScreen.groundImage = super.loadImage(55);
            }
        } else {
            GameScreen.skyImage = null;
            GameScreen.tileImage = null;
            GameScreen.groundImage = null;
        }
    }

    /**
     * Loads panelImage only if it is missing. Passing false releases it.
     */
    public void setPanelImage(final boolean load) {
        if (load && GameScreen.panelImage == null) {
            GameScreen.panelImage = super.loadImage(57);
        } else if (!load) {
            GameScreen.panelImage = null;
        }
    }

    /**
     * With load true, it loads both images if either is missing. With load false it only calls
     * collectGarbage, and mapTiles and markerImage stay loaded.
     */
    public void setMapImages(final boolean load) {
        if (load && (GameScreen.mapTiles == null || GameBoard.markerImage == null)) {
            GameScreen.mapTiles = super.loadImage(52);
            GameBoard.markerImage = super.loadImage(53);
        }
        HostGame.collectGarbage();
    }

    /**
     * The eight states that share panelImage and the 50 ms frame delay.
     */
    private boolean isMenuState(final int state) {
        return state == 20 || state == 40 || state == 30 || state == 80 || state == 70 || state == 100 || state == 110 || state == 50;
    }

    /**
     * The one place state changes. It leaves the old state, enters the new one, then commits
     * gameState, zeroes frameCount, resets the frame clock, calls revealAll and clears key states.
     * Exceptions are swallowed, and gameState is assigned last, so a failure partway through
     * leaves the old state in place.
     */
    public synchronized void setState(final int newState) {
        try {
            if (newState == 90) {
                // State 90 skips all unload and load work, because startup has not yet created the
                // overlay or loaded the images that the other paths touch.
                GameScreen.gameState = newState;
                resetSelection();
                GameScreen.dirty = false;
                return;
            }
            // Any cutscene still running is stopped on every transition.
            GameScreen.overlay.stop();
            GameScreen.frameDelay = isMenuState(newState) ? 50 : 60;
            // panelImage is shared by the states in isMenuState. It is dropped only when moving
            // from that group to a state outside it, so menu-to-menu moves keep it loaded.
            if (isMenuState(GameScreen.gameState) && !isMenuState(newState)) {
                setPanelImage(false);
            }
            switch (GameScreen.gameState) {
                case 0:
                case 1:
                case 3:
                case 40: {
                    // Leaving the board or options calls setMapImages(false) unless the new state
                    // is 1, 3 or 40.
                    if (newState != 1) {
                        if (newState != 3 && newState != 40) {
                            this.setMapImages(false);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 50: {
                    setGameImages(false);
                    break;
                }
                case 10: {
                    onReset();
                    HostGame.collectGarbage();
                    break;
                }
                case 60: {
                    // Only backgroundImage is dropped. cachedBackground and altBackground keep
                    // their images for the next results screen.
                    GameScreen.backgroundImage = null;
                    onReset();
                    break;
                }
                case 70:
                case 80:
                case 100: {
                    // Empties the line list so the next text screen starts from an empty list.
                    this.clearLines();
                    break;
                }
            }
            HostGame.collectGarbage();
            GameScreen.dirty = true;
            // Entering the group from outside loads panelImage. frameDelay was already set above,
            // 50 ms in the group and 60 outside it.
            if (!isMenuState(GameScreen.gameState) && isMenuState(newState)) {
                setPanelImage(true);
            }
            HostGame.collectGarbage();
            switch (newState) {
                case 0: {
                    // Loads the chosen level and the player, and clears both deadlock choice flags
                    // so state 3 can set them again.
                    GameScreen.levelData.loadLevel(GameScreen.selectedLevel);
                    PlayerController.loadLevel();
                    this.setMapImages(true);
                    GameScreen.subIndex = 0;
                    GameScreen.restartLevel = false;
                    GameScreen.keepPlaying = false;
                    this.setCommands(1, 0);
                    break;
                }
                case 1: {
                    // A demo loads its script and level here. Outside a demo the current board is
                    // kept, so resuming from the options screen continues where play stopped.
                    if (GameScreen.demoMode) {
                        loadDemo(GameScreen.selectedLevel);
                        GameScreen.levelData.loadLevel(GameScreen.selectedLevel);
                        PlayerController.loadLevel();
                    }
                    this.setMapImages(true);
                    this.setCommands(1, 0);
                    GameBoard.revealAll();
                    break;
                }
                case 3: {
                    // Plays track 3 once, and panelDirty makes the box's fixed parts draw on the
                    // next frame.
                    this.playSound(3, false);
                    GameScreen.panelDirty = true;
                    break;
                }
                case 20: {
                    GameScreen.menuIndex = 0;
                    ScreenBase.menuScroll = 0;
                    this.setCommands(2, -1);
                    break;
                }
                case 30: {
                    GameScreen.pauseIndex = 1;
                    this.setCommands(2, 3);
                    break;
                }
                case 40: {
                    GameScreen.optionIndex = 0;
                    this.setCommands(2, -1);
                    break;
                }
                case 10: {
                    // Coming from startup, the title images are already loaded from init step 3,
                    // so they are not loaded again.
                    if (GameScreen.gameState != 90) {
                        this.loadButtons();
                    }
                    this.setCommands(2, -1);
                    break;
                }
                case 50: {
                    this.setGameImages(true);
                    this.setCommands(2, 3);
                    // The first map frame does a full redraw.
                    GameScreen.redrawMap = true;
                    GameScreen.fullRedraw = true;
                    break;
                }
                case 60: {
                    // Overrides the 50 or 60 ms set at the start of setState.
                    GameScreen.frameDelay = 85;
                    HostGame.collectGarbage();
                    int mode;
                    // The results mode is picked in priority order: a queued pendingResultsMode
                    // first, then a finished game (7), then all levels collected (6). Otherwise
                    // the level's own count decides between 0 and 3.
                    if (GameScreen.pendingResultsMode != -1) {
                        mode = GameScreen.pendingResultsMode;
                        GameScreen.pendingResultsMode = -1;
                    } else if (GameBoard.isComplete()) {
                        mode = 7;
                    } else if (GameBoard.allCollected()) {
                        mode = 6;
                    } else {
                        // For example, with matchCount 5, tileCosts 5 and collected 3, maxScore
                        // rises to 5 and mode 0 is chosen. With matchCount 4 instead, mode 3 is
                        // chosen and falls into the default branch.
                        GameScreen.currentScore = GameBoard.matchCount;
                        GameScreen.bestScore = GameBoard.tileCosts[GameBoard.levelNumber];
                        GameScreen.maxScore = GameBoard.collected[GameBoard.levelNumber];
                        if (GameScreen.currentScore > GameScreen.maxScore) {
                            GameScreen.maxScore = GameScreen.currentScore;
                        }
                        if (GameScreen.currentScore == GameScreen.bestScore) {
                            mode = 0;
                        } else {
                            mode = 3;
                        }
                    }
                    // Mode 0 gives paintState 0 and scene 0. Mode 6 gives paintState 3 and scene
                    // 6. Mode 7 gives paintState 2 and scene 7. Any other mode gives paintState 1
                    // and scene 3. Modes 0 and 7 play track 0, and the others play track 1.
                    switch (mode) {
                        case 0: {
                            GameScreen.paintState = 0;
                            if (GameScreen.cachedBackground == null) {
                                GameScreen.cachedBackground = super.loadImage(44);
                            }
                            GameScreen.backgroundImage = GameScreen.cachedBackground;
                            GameScreen.overlay.startScene(0);
                            this.playSound(0, true);
                            break;
                        }
                        case 6: {
                            GameScreen.paintState = 3;
                            if (GameScreen.altBackground == null) {
                                GameScreen.altBackground = super.loadImage(51);
                            }
                            GameScreen.backgroundImage = GameScreen.altBackground;
                            GameScreen.overlay.startScene(6);
                            this.playSound(1, true);
                            break;
                        }
                        case 7: {
                            GameScreen.paintState = 2;
                            if (GameScreen.altBackground == null) {
                                GameScreen.altBackground = super.loadImage(51);
                            }
                            GameScreen.backgroundImage = GameScreen.altBackground;
                            GameScreen.overlay.startScene(7);
                            this.playSound(0, true);
                            break;
                        }
                        default: {
                            GameScreen.paintState = 1;
                            if (GameScreen.altBackground == null) {
                                GameScreen.altBackground = super.loadImage(51);
                            }
                            GameScreen.backgroundImage = GameScreen.altBackground;
                            GameScreen.overlay.startScene(3);
                            this.playSound(1, true);
                            break;
                        }
                    }
                    this.setCommands(2, -1);
                    GameScreen.panelDirty = true;
                    break;
                }
                case 70:
                case 80: {
                    // The text screens get only a right command, and its key 6 press is what
                    // leaves them.
                    this.setCommands(-1, 3);
                    if (newState == 70) {
                        // loadText appends to the shared line list, which setState emptied when
                        // the last text screen was left.
                        this.loadText("/PlayGuide.txt");
                        break;
                    }
                    if (newState == 80) {
                        this.loadText("/AboutGame.txt");
                        break;
                    }
                    break;
                }
                case 100: {
                    this.setCommands(-1, -1);
                    break;
                }
                case 110: {
                    GameScreen.settingsIndex = 0;
                    this.setCommands(-1, 3);
                    // Snapshot used by the state 110 handler to decide whether leaving needs a
                    // save.
                    GameScreen.savedSound = GameScreen.soundOn;
                    GameScreen.savedSoundLevel = GameScreen.soundLevel;
                    break;
                }
                default:
                    break;
            }
            // Assigned after all the enter work, so drawCurrent and updateGame see the new state
            // only once it is ready.
            GameScreen.gameState = newState;
            GameScreen.frameCount = 0;
            GameScreen.lastFrameTime = System.currentTimeMillis();
            GameBoard.revealAll();
            super.resetAllKeyStates();
        }
        catch (Exception e) {}
    }

    /**
     * Steps the player's drop-in bounce on each frame. Waits 12 frames in state 0, about 720 ms
     * at 60 ms per frame, before loading the frames and moving to state 1.
     */
    public void tickIntro() {
        // Runs every frame in state 0. frameCount was zeroed by setState, so the 12-frame wait
        // counts from entry.
        PlayerController.triggerShake(GameScreen.frameDelay);
        if (GameScreen.frameCount >= 12) {
            this.loadAnimFrames();
            this.setState(1);
        }
        PlayerController.refreshSprite();
    }

    /**
     * Blocks the calling thread until a paint has drawn the loading text. It sets loading,
     * repaints, then polls every 50 ms until paint or renderFrame clears the flag. It keeps
     * waiting as long as no paint clears it.
     */
    public void showLoading() {
        GameScreen.loading = true;
        try {
            Thread.sleep(50L);
            this.repaintNow();
            while (GameScreen.loading) {
                Thread.sleep(50L);
            }
        }
        catch (Exception e) {
            System.out.println("Error in loading screen");
            System.out.println("Exception " + e.toString());
        }
    }

    /**
     * Runs one frame of play; errors from PlayerController.update are ignored. On exit, a demo
     * returns to the main menu. Otherwise a better matchCount is stored as the level's score and
     * saved before the results screen. A deadlock sends play to the state 3 box unless keepPlaying
     * is set.
     */
    public void tickPlay() {
        try {
            PlayerController.update();
        }
        catch (Exception e) {}
        if (PlayerController.checkExit()) {
            if (GameScreen.demoMode) {
                this.setState(20);
            } else {
                try {
                    if (GameBoard.matchCount > GameBoard.collected[GameBoard.levelNumber]) {
                        // Scores are kept as bytes, so only values up to 127 survive this cast
                        // unchanged.
                        GameBoard.collected[GameBoard.levelNumber] = (byte)GameBoard.matchCount;
                        saveGame();
                    }
                }
                catch (Exception e) {
                    System.out.println("exception caught in saving");
                }
                this.showLoading();
                this.setState(60);
            }
        }
        if (!GameScreen.keepPlaying && GameBoard.deadlocked) {
            GameScreen.pendingDemo = true;
            this.setState(3);
        }
    }

    /**
     * While sliding, it advances 24 px per frame until past slideDistance, then moves one column
     * and stops. For example, 24, 48, 72, 96 and 120 take five frames to pass 103. Otherwise keys
     * 1 and 3 move across the map, and at a world edge they start a slide. Keys 2 and 0 move
     * columnIndex within 0 to 2.
     */
    public void moveMap() {
        final int prevSlide = GameScreen.slideDirection;
        if (GameScreen.slideDirection != 0) {
            GameScreen.slideTimer += 24;
            if (GameScreen.slideTimer > GameScreen.slideDistance) {
                if (GameScreen.slideDirection == 1) {
                    ++GameScreen.levelIndex;
                } else {
                    --GameScreen.levelIndex;
                }
                GameScreen.slideTimer = 0;
                GameScreen.slideDirection = 0;
                GameScreen.selectedLevel = this.levelIndexAt(GameScreen.levelIndex, GameScreen.columnIndex);
                GameScreen.fullRedraw = true;
                GameScreen.redrawMap = true;
            }
        } else {
            if (GameScreen.keyTriggered[1]) {
                if ((GameScreen.levelIndex + 1) % 3 == 0) {
                    // From the last column of a world, moving on starts a slide only if the
                    // world's collected sum has reached its target.
                    if (this.currentWorld() < 3 && GameBoard.sumRow(this.currentWorld(), false) >= GameBoard.targets[this.currentWorld()]) {
                        this.playSound(8, false);
                        GameScreen.slideDirection = 1;
                    }
                } else {
                    this.playSound(8, false);
                    ++GameScreen.levelIndex;
                    GameScreen.redrawMap = true;
                }
            }
            if (GameScreen.keyTriggered[3]) {
                if (GameScreen.levelIndex % 3 == 0) {
                    if (this.currentWorld() > 0) {
                        this.playSound(8, false);
                        GameScreen.slideDirection = 2;
                    }
                } else {
                    this.playSound(8, false);
                    --GameScreen.levelIndex;
                    GameScreen.redrawMap = true;
                }
            }
            if (GameScreen.keyTriggered[2] && GameScreen.columnIndex < 2) {
                this.playSound(8, false);
                ++GameScreen.columnIndex;
                GameScreen.redrawMap = true;
            }
            if (GameScreen.keyTriggered[0] && GameScreen.columnIndex > 0) {
                this.playSound(8, false);
                --GameScreen.columnIndex;
                GameScreen.redrawMap = true;
            }
            GameScreen.selectedLevel = this.levelIndexAt(GameScreen.levelIndex, GameScreen.columnIndex);
        }
    }

    /**
     * Picks the clip for this frame. A full redraw covers the whole screen with the sky. A map
     * redraw covers from y 52 down. A running slide covers only the 61 px band of the level grid.
     * With none of these it draws nothing.
     */
    private void drawMapHeader(final Graphics g) {
        boolean drawSky = false;
        if (GameScreen.fullRedraw) {
            g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            drawSky = true;
        } else if (GameScreen.redrawMap) {
            g.setClip(0, 52, ScreenBase.screenWidth, ScreenBase.screenHeight - 52);
        } else {
            if (GameScreen.slideDirection == 0) {
                return;
            }
            g.setClip(0, 52, ScreenBase.screenWidth, 61);
        }
        if (drawSky) {
            g.drawImage(GameScreen.skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(255, 100, 133);
        g.fillRect(0, GameScreen.skyImage.getHeight(), ScreenBase.screenWidth, 65);
        g.drawImage(GameScreen.groundImage, 0, GameScreen.skyImage.getHeight() + 65, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws only what the redraw flags ask for. fullRedraw draws the header texts and world
     * markers, any redraw or slide draws the level grid, and redrawMap or fullRedraw draws the
     * selected level's name and score.
     */
    private void drawMap(final Graphics g) {
        g.setFont(GameScreen.font);
        this.drawMapHeader(g);
        if (GameScreen.fullRedraw) {
            GameScreen.textBuffer.setLength(0);
            g.setClip(0, 0, 128, 128);
            // Past the last world, the header shows a bonus total summed over all four worlds
            // instead of a shortfall.
            if (this.currentWorld() >= 3) {
                int bonusTotal = 0;
                for (int i = 0; i < 4; ++i) {
                    bonusTotal += GameBoard.sumRow(i, true) - GameBoard.sumRow(i, false);
                }
                GameScreen.textBuffer.append(ScreenBase.gameStrings[18]);
                GameScreen.textBuffer.append(" " + bonusTotal);
            } else if (GameScreen.worldShortfall[this.currentWorld()] == 0) {
                GameScreen.textBuffer.append(ScreenBase.gameStrings[52]);
            } else {
                GameScreen.textBuffer.append(ScreenBase.gameStrings[16]);
                GameScreen.textBuffer.append(" ");
                GameScreen.textBuffer.append(GameScreen.worldShortfall[this.currentWorld()]);
            }
            g.setColor(1114112);
            g.drawString(GameScreen.textBuffer.toString(), 63, 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(255, 255, 255);
            // World names are strings 0 to 3, indexed by the current world.
            g.drawString(ScreenBase.gameStrings[this.currentWorld()], 92, 18, Graphics.TOP | Graphics.HCENTER);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(ScreenBase.gameStrings[19]);
            GameScreen.textBuffer.append(" : ");
            GameScreen.textBuffer.append(GameBoard.sumRow(this.currentWorld(), false));
            GameScreen.textBuffer.append("/");
            GameScreen.textBuffer.append(GameBoard.sumRow(this.currentWorld(), true));
            g.drawString(GameScreen.textBuffer.toString(), 17, 31, Graphics.TOP | Graphics.LEFT);
            // Marks each of the first three worlds that still has a shortfall.
            for (int i = 0; i < 3; ++i) {
                if (GameScreen.worldShortfall[i] > 0) {
                    drawSelector(g, 7, 18 + 16 * i, 20);
                }
            }
            drawSelector(g, 6, 16 * this.currentWorld(), 16);
        }
        if (GameScreen.redrawMap || GameScreen.fullRedraw || GameScreen.slideDirection != 0) {
            for (int col = 0; col < 3; ++col) {
                for (int row = 0; row < 12; ++row) {
                    int horizontalShift;
                    if (GameScreen.slideDirection == 2) {
                        horizontalShift = GameScreen.slideTimer;
                    } else if (GameScreen.slideDirection == 1) {
                        horizontalShift = -GameScreen.slideTimer;
                    } else {
                        horizontalShift = 0;
                    }
                    final int y = 55 + 20 * col;
                    // Each world is 103 px wide and the view is shifted so the current world
                    // starts at x 25. For example, with levelIndex 4, map position 5 sits at 25 +
                    // 54 + 103 - 103 = 79, while position 0 lands at -78 and is culled.
                    final int x = 25 + 27 * (row % 3) + horizontalShift + GameScreen.slideDistance * (row / 3) - GameScreen.slideDistance * (GameScreen.levelIndex / 3);
                    // Cells outside x -24 to 128 are off screen and are skipped.
                    if (x <= 128 && x >= -24) {
                        drawLevelCell(g, this.levelIndexAt(row, col), x, y);
                    }
                }
            }
            if (GameScreen.slideDirection == 0) {
                final int cellY = 55 + 20 * GameScreen.columnIndex;
                drawSelector(g, 0, 25 + 27 * (GameScreen.levelIndex % 3) - 3, cellY - 2);
            }
        }
        if (GameScreen.redrawMap || GameScreen.fullRedraw) {
            g.setClip(0, 0, 128, 128);
            g.setColor(-1);
            GameScreen.textBuffer.setLength(0);
            // The number shown is the level's place within its world, from 1 to 9. For example,
            // selectedLevel 14 shows 6 and string 72.
            GameScreen.textBuffer.append(GameScreen.selectedLevel % 9 + 1);
            GameScreen.textBuffer.append(", ");
            GameScreen.textBuffer.append(ScreenBase.gameStrings[58 + GameScreen.selectedLevel]);
            g.drawString(GameScreen.textBuffer.toString(), 76, 114, Graphics.TOP | Graphics.RIGHT);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(GameBoard.collected[GameScreen.selectedLevel]);
            GameScreen.textBuffer.append("/");
            GameScreen.textBuffer.append(GameBoard.costOf(GameScreen.selectedLevel));
            g.drawString(GameScreen.textBuffer.toString(), 108, 114, Graphics.TOP | Graphics.HCENTER);
            // Arrows appear only when not sliding: a left arrow when a previous world exists, and
            // a right arrow when the next world is open.
            if (GameScreen.slideDirection == 0) {
                if (this.currentWorld() > 0) {
                    drawSelector(g, 4, 6, 76);
                }
                if (this.currentWorld() < 3 && GameScreen.worldShortfall[this.currentWorld()] == 0) {
                    drawSelector(g, 5, 113, 76);
                }
            }
        }
        GameScreen.fullRedraw = false;
        GameScreen.redrawMap = false;
        this.paintOverlay(g);
    }

    /**
     * Stops and frees any earlier player before creating the new one, so only one player exists at
     * a time. A loopCount of -1 makes MMAPI loop the track without end.
     */
    private void playMidi(final String resourceName, final int loopCount) {
        try {
            final InputStream midiStream = this.getClass().getResourceAsStream(resourceName);
            if (GameScreen.midiPlayer != null) {
                GameScreen.midiPlayer.stop();
                GameScreen.midiPlayer.deallocate();
                GameScreen.midiPlayer.close();
                GameScreen.midiPlayer = null;
            }
            GameScreen.midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
            GameScreen.midiPlayer.prefetch();
            GameScreen.midiPlayer.setLoopCount(loopCount);
            GameScreen.midiPlayer.start();
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    public void setupScreen() {
    }

    public void onInit() {
    }

    public static void onReset() {
    }

    /**
     * Ids 0 and 1 loop, and ids 3, 4, 9 and 10 play once. The resource name is built from
     * FrameData.regionTable at the chosen index. The reload argument is not read.
     */
    public void playSound(final int soundId, final boolean reload) {
        if (!GameScreen.soundOn) {
            return;
        }
        try {
            // After the default branch has stopped the music, midiPlayer is null, so asking for
            // the same id again builds a new player.
            if (GameScreen.currentTrack == soundId && GameScreen.midiPlayer != null) {
                GameScreen.midiPlayer.stop();
                GameScreen.midiPlayer.prefetch();
                GameScreen.midiPlayer.start();
                return;
            }
            int index;
            int loops;
            switch (soundId) {
                case 0: {
                    index = 291;
                    loops = -1;
                    break;
                }
                case 1: {
                    index = 294;
                    loops = -1;
                    break;
                }
                case 3: {
                    index = 300;
                    loops = 1;
                    break;
                }
                case 4: {
                    index = 306;
                    loops = 1;
                    break;
                }
                case 9: {
                    index = 303;
                    loops = 1;
                    break;
                }
                case 10: {
                    index = 297;
                    loops = 1;
                    break;
                }
                default: {
                    // Any other id stops the music
                    if (GameScreen.midiPlayer != null) {
                        GameScreen.midiPlayer.stop();
                        GameScreen.midiPlayer.close();
                        GameScreen.midiPlayer = null;
                    }
                    return;
                }
            }
            this.playMidi("/pak" + FrameData.regionTable[index] + ".dat", loops);
            GameScreen.currentTrack = soundId;
        }
        catch (Exception ex) {}
    }

    /**
     * Key 5 or 4 acts on the selected item. Item 0 opens the map for normal play, and item 1
     * starts a demo on level 0. Items 2 to 5 open the guide, state 30, the about text and the
     * settings. Any other item exits the app.
     */
    public void updateMainMenu() {
        if (GameScreen.keyJustPressed[5] || GameScreen.keyJustPressed[4]) {
            this.playSound(8, false);
            switch (GameScreen.menuIndex) {
                case 0: {
                    GameScreen.demoMode = false;
                    this.setState(50);
                    break;
                }
                case 1: {
                    GameScreen.demoMode = true;
                    GameScreen.selectedLevel = 0;
                    this.loadAnimFrames();
                    this.setState(1);
                    break;
                }
                case 2: {
                    this.setState(70);
                    break;
                }
                case 3: {
                    this.setState(30);
                    break;
                }
                case 4: {
                    this.setState(80);
                    break;
                }
                case 5: {
                    this.setState(110);
                    break;
                }
                default: {
                    exitApp(true);
                    break;
                }
            }
        }
        if (GameScreen.keyTriggered[2]) {
            this.playSound(8, false);
            if (GameScreen.menuIndex < GameScreen.menuCount - 1) {
                ++GameScreen.menuIndex;
                // menuScroll follows menuIndex so the highlighted item stays within the seven
                // visible rows.
                if (GameScreen.menuIndex >= 7 + ScreenBase.menuScroll) {
                    ++ScreenBase.menuScroll;
                }
            } else {
                GameScreen.menuIndex = 0;
            }
        }
        if (GameScreen.keyTriggered[0]) {
            this.playSound(8, false);
            if (GameScreen.menuIndex > 0) {
                --GameScreen.menuIndex;
                if (GameScreen.menuIndex < ScreenBase.menuScroll) {
                    --ScreenBase.menuScroll;
                }
            } else {
                GameScreen.menuIndex = GameScreen.menuCount - 1;
            }
        }
    }

    /**
     * Moves the options cursor with wraparound. For example, pressing key 2 on item 3 returns to
     * item 0.
     */
    public void updateOptions() {
        if (GameScreen.keyTriggered[2]) {
            this.playSound(8, false);
            if (GameScreen.optionIndex < GameScreen.optionCount - 1) {
                ++GameScreen.optionIndex;
            } else {
                GameScreen.optionIndex = 0;
            }
        }
        if (GameScreen.keyTriggered[0]) {
            this.playSound(8, false);
            if (GameScreen.optionIndex > 0) {
                --GameScreen.optionIndex;
            } else {
                GameScreen.optionIndex = GameScreen.optionCount - 1;
            }
        }
    }

    /**
     * Moves the two-item cursor with wraparound, so either key toggles between 0 and 1.
     */
    public void updatePause() {
        if (GameScreen.keyTriggered[2]) {
            this.playSound(8, false);
            if (GameScreen.pauseIndex < GameScreen.pauseCount - 1) {
                ++GameScreen.pauseIndex;
            } else {
                GameScreen.pauseIndex = 0;
            }
        }
        if (GameScreen.keyTriggered[0]) {
            this.playSound(8, false);
            if (GameScreen.pauseIndex > 0) {
                --GameScreen.pauseIndex;
            } else {
                GameScreen.pauseIndex = GameScreen.pauseCount - 1;
            }
        }
    }

    /**
     * Each world holds 9 levels: three map positions by three rows, with rows 3 apart. For
     * example, map position 5 in row 1 gives 9 + 2 + 3 = 14.
     */
    private int levelIndexAt(final int row, final int col) {
        return 9 * (row / 3) + row % 3 + col * 3;
    }

    /**
     * Three map positions per world, so levelIndex 0 to 11 gives worlds 0 to 3.
     */
    private int currentWorld() {
        return GameScreen.levelIndex / 3;
    }

    public void resetSelection() {
        super.resetAllKeyStates();
        GameScreen.selectedLevel = 0;
    }

    /**
     * Run by runGameLoop after a pause. It marks every panel and the map for a full redraw, asks
     * drawCurrent to call revealAll, resets the frame clock and releases all keys.
     */
    public void restartGame() {
        GameScreen.lastFrameTime = System.currentTimeMillis();
        GameScreen.panelDirty = true;
        GameBoard.revealAll();
        GameScreen.fullRedraw = true;
        GameScreen.redrawMap = true;
        GameScreen.forceRedraw = true;
        GameScreen.needsReset = true;
        super.releaseAllKeys();
    }

    public void exitApp(final boolean force) {
        GameScreen.host.destroyApp(force);
    }

    /**
     * Any stored score above its level's cost is reset to 0. For example, 12 collected on a level
     * that costs 10 becomes 0. The result is false if any level was reset.
     */
    public static boolean validateScores() {
        boolean ok = true;
        for (int i = 0; i < 36; ++i) {
            if (GameBoard.collected[i] > GameBoard.costOf(i)) {
                System.out.println("Level " + i + " has invalid score, resetting it.");
                GameBoard.collected[i] = 0;
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Opens without creating the store, so with no save nothing is read and the scores stay as
     * they are.
     */
    public static void loadSave() {
        openSaveStore(false);
        if (GameScreen.saveStore != null) {
            readSave();
            closeSaveStore();
            validateScores();
        }
    }

    /**
     * Opens, creating the store if needed, and writes. The store stays open for the next
     * openSaveStore to reuse.
     */
    public static void saveGame() {
        openSaveStore(true);
        if (GameScreen.saveStore != null) {
            writeSave(false);
        }
    }

    /**
     * Does nothing if a store is already open. A failure leaves saveStore null, and the callers
     * check for that.
     */
    public static void openSaveStore(final boolean createIfMissing) {
        try {
            if (GameScreen.saveStore != null) {
                return;
            }
            GameScreen.saveStore = RecordStore.openRecordStore("SYYScore", createIfMissing);
        }
        catch (Exception ex) {
            System.err.println(ex.toString());
            System.out.println("No saved game found");
        }
    }

    public static void closeSaveStore() {
        try {
            GameScreen.saveStore.closeRecordStore();
            GameScreen.saveStore = null;
        }
        catch (Exception ex) {}
    }

    /**
     * Reads only the first record into dataBuffer. A header mismatch returns before any field is
     * read, leaving the current values. A sound flag of 0 turns sound off, and any other value
     * leaves soundOn unchanged.
     */
    public static void readSave() {
        try {
            if (GameScreen.saveStore.getNumRecords() > 0) {
                // dataBuffer is overwritten below, so loadedPakIndex is set to -1.
                ScreenBase.loadedPakIndex = -1;
                final RecordEnumeration re = GameScreen.saveStore.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    final int recordId = re.nextRecordId();
                    GameScreen.saveStore.getRecord(recordId, ScreenBase.dataBuffer, 0);
                    for (int i = 0; i < GameScreen.saveHeader.length; ++i) {
                        if (GameScreen.saveHeader[i] != ScreenBase.dataBuffer[i]) {
                            return;
                        }
                    }
                    for (int i = 0; i < 36; ++i) {
                        // With the 10-byte header, scores occupy bytes 10 to 45, the sound flag
                        // byte 46, the spare byte 47 and the sound level byte 48.
                        GameBoard.collected[i] = ScreenBase.dataBuffer[i + GameScreen.saveHeader.length];
                    }
                    if (ScreenBase.dataBuffer[36 + GameScreen.saveHeader.length] == 0) {
                        GameScreen.soundOn = false;
                    }
                    GameScreen.soundLevel = ScreenBase.dataBuffer[36 + GameScreen.saveHeader.length + 2];
                }
            }
        }
        catch (Exception e) {}
    }

    // Record layout: header, 36 level scores, sound flag, spare byte, sound level
    public static void writeSave(final boolean clearLevels) {
        ScreenBase.loadedPakIndex = -1;
        for (int i = 0; i < GameScreen.saveHeader.length; ++i) {
            ScreenBase.dataBuffer[i] = GameScreen.saveHeader[i];
        }
        // When set, the scores in memory are zeroed before they are copied, so the record is
        // written with all levels cleared.
        if (clearLevels) {
            for (int i = 0; i < 36; ++i) {
                GameBoard.collected[i] = 0;
            }
        }
        for (int i = 0; i < 36; ++i) {
            ScreenBase.dataBuffer[i + GameScreen.saveHeader.length] = GameBoard.collected[i];
        }
        if (GameScreen.soundOn) {
            ScreenBase.dataBuffer[36 + GameScreen.saveHeader.length] = 1;
        } else {
            ScreenBase.dataBuffer[36 + GameScreen.saveHeader.length] = 0;
        }
        ScreenBase.dataBuffer[36 + GameScreen.saveHeader.length + 1] = 0;
        ScreenBase.dataBuffer[36 + GameScreen.saveHeader.length + 2] = (byte)GameScreen.soundLevel;
        try {
            // Overwrites the first record if one exists, otherwise adds one. Either way the record
            // is 49 bytes.
            if (GameScreen.saveStore.getNumRecords() > 0) {
                final RecordEnumeration re = GameScreen.saveStore.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    final int recordId = re.nextRecordId();
                    GameScreen.saveStore.setRecord(recordId, ScreenBase.dataBuffer, 0, 36 + GameScreen.saveHeader.length + 3);
                }
            } else {
                GameScreen.saveStore.addRecord(ScreenBase.dataBuffer, 0, 36 + GameScreen.saveHeader.length + 3);
            }
        }
        catch (Exception ex) {
            System.err.println(ex.toString());
        }
    }

    /**
     * The store is closed first, since an open store cannot be deleted. clearCollected runs only
     * if the store was deleted; a failed delete leaves the scores as they are.
     */
    public static void deleteSave() {
        try {
            closeSaveStore();
            RecordStore.deleteRecordStore("SYYScore");
            GameBoard.clearCollected();
        }
        catch (Exception ex) {}
    }

    /**
     * Each call either counts down a wait or reads the next code. For example, the bytes 1, 5, 10,
     * 4 give key 1, then -1 for ten calls, then key 4.
     */
    public static void advanceDemo() {
        if (GameScreen.demoMode) {
            if (GameScreen.demoWait > 0) {
                --GameScreen.demoWait;
            } else {
                GameScreen.demoKey = GameScreen.demoData[GameScreen.demoPos];
                ++GameScreen.demoPos;
                // Code 5 is followed by a count of idle frames
                if (GameScreen.demoKey == 5) {
                    GameScreen.demoWait = GameScreen.demoData[GameScreen.demoPos];
                    ++GameScreen.demoPos;
                    GameScreen.demoKey = -1;
                }
            }
        }
    }

    /**
     * In a demo only code 4 counts as the action button. Live play reads
     * ScreenBase.isActionTriggered and passes the result to setDemoRecording.
     */
    public static boolean demoButtonPressed() {
        if (GameScreen.demoMode) {
            if (GameScreen.demoKey == 4) {
                return true;
            }
            return false;
        } else {
            final boolean pressed = ScreenBase.isActionTriggered();
            setDemoRecording(pressed);
            return pressed;
        }
    }

    /**
     * Demo codes 0 to 3 are directions, and any higher code, including the wait marker 5, gives
     * -1. In live play the first of keys 0 to 3 found pressed wins, checked in that order.
     */
    public static int readDemoInput() {
        int dir;
        if (GameScreen.demoMode) {
            dir = currentDemoKey();
            if (dir > 3) {
                dir = -1;
            }
        } else {
            if (GameScreen.keyTriggered[0] || GameScreen.keyHeld[0] || GameScreen.keyJustPressed[0]) {
                dir = 0;
            } else if (GameScreen.keyTriggered[1] || GameScreen.keyHeld[1] || GameScreen.keyJustPressed[1]) {
                dir = 1;
            } else if (GameScreen.keyTriggered[2] || GameScreen.keyHeld[2] || GameScreen.keyJustPressed[2]) {
                dir = 2;
            } else if (GameScreen.keyTriggered[3] || GameScreen.keyHeld[3] || GameScreen.keyJustPressed[3]) {
                dir = 3;
            } else {
                dir = -1;
            }
            setDemoKey(dir);
        }
        return dir;
    }

    /**
     * For example, level 0 reads /Demos/Demo0dat.txt. Setting demoKey to 5 makes the direction and
     * button reads give nothing until advanceDemo reads the first byte.
     */
    public void loadDemo(int levelNumber) {
        final String path = "/Demos/Demo" + levelNumber + "dat.txt";
        try {
            readResource(path, GameScreen.demoData);
        }
        catch (Exception ex) {
            System.out.println("hmm there was an exception :" + ex.toString());
        }
        GameScreen.demoPos = 0;
        GameScreen.demoWait = 0;
        GameScreen.demoKey = 5;
    }

    /**
     * Reads exactly 130 bytes with readFully. Any failure, including a shorter resource, is
     * swallowed and leaves the rest of buf as it was.
     */
    public void readResource(final String path, final byte[] buf) {
        try {
            ScreenBase.loadedPakIndex = -1;
            final InputStream in = this.getClass().getResourceAsStream(path);
            if (in == null) {
                System.out.println("inputstream is null");
            }
            final DataInputStream drs = new DataInputStream(in);
            drs.readFully(buf, 0, 130);
            in.close();
        }
        catch (Exception ex) {}
    }

    public static void setDemoRecording(final boolean enabled) {
    }

    public static void setDemoKey(final int key) {
    }

    public static int currentDemoKey() {
        return GameScreen.demoKey;
    }

    /**
     * Runs forever. The inner loop ticks the game while the host is not paused and the canvas is
     * shown. After that, every 400 ms it calls restartGame, so the screen is fully redrawn when
     * ticking resumes.
     */
    public static void runGameLoop() {
        while (true) {
            try {
                while (!HostGame.paused && HostGame.gameCanvas.isShown()) {
                    HostGame.gameCanvas.updateGame();
                }
                Thread.sleep(400L);
                HostGame.gameCanvas.restartGame();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Builds display lines no wider than about 114 px, reading the stream one byte at a time and
     * dropping bytes acceptsChar rejects. When the width is reached or a newline arrives, the text
     * before the last space or newline becomes a line, and the break character is dropped. For
     * example, "Hello world" followed by a newline gives the line "Hello world" and an empty
     * buffer.
     */
    public void loadText(final String path) {
        final StringBuffer lineBuffer = new StringBuffer();
        GameScreen.scrollOffset = 0;
        try {
            final InputStream in = this.getClass().getResourceAsStream(path);
            int ch;
            while ((ch = in.read()) != -1) {
                if (!super.acceptsChar((char)ch)) {
                    continue;
                }
                if (GameScreen.font.stringWidth(lineBuffer.toString()) < 114 && ch != 10) {
                    lineBuffer.append((char)ch);
                } else {
                    lineBuffer.append((char)ch);
                    // Wrap at the last space or newline in the buffer
                    int lastSpace;
                    for (lastSpace = lineBuffer.length() - 1; lineBuffer.charAt(lastSpace) != ' ' && lineBuffer.charAt(lastSpace) != '\n'; --lastSpace) {}
                    if (lastSpace > 0) {
                        final char[] chunk = new char[lastSpace];
                        lineBuffer.getChars(0, lastSpace, chunk, 0);
                        GameScreen.lines.addElement(new String(chunk, 0, chunk.length));
                        lineBuffer.delete(0, lastSpace + 1);
                    } else {
                        final char[] chunk2 = { ' ' };
                        GameScreen.lines.addElement(new String(chunk2, 0, chunk2.length));
                        lineBuffer.delete(0, chunk2.length);
                    }
                }
            }
            // A last line with no newline after it is kept too.
            if (lineBuffer.length() > 0) {
                GameScreen.lines.addElement(lineBuffer.toString());
            }
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void clearLines() {
        GameScreen.lines.removeAllElements();
    }

    public void drawTextLines(final Graphics g) {
        final int visibleLines = 115 / 14 + 1;
        int first = (16 + GameScreen.scrollOffset - 25) / 14;
        if (0 > first) {
            first = 0;
        }
        int last = first + visibleLines + 2;
        if (GameScreen.lines.size() < last) {
            last = GameScreen.lines.size();
        }
        g.setFont(GameScreen.font);
        g.setColor(255, 255, 255);
        g.setClip(0, 16, 128, 99);
        for (int i = first; i < last; ++i) {
            g.drawString(GameScreen.lines.elementAt(i).toString(), 64, 25 + 14 * i - GameScreen.scrollOffset, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void drawLabel(final Graphics g, final int stringIdx, final int x, final int y) {
        g.drawString(ScreenBase.gameStrings[stringIdx], x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Same stop as playSound's default branch, but it also runs while sound is off, and it leaves
     * currentTrack unchanged.
     */
    public void stopMidi() {
        try {
            if (GameScreen.midiPlayer != null) {
                GameScreen.midiPlayer.stop();
                GameScreen.midiPlayer.close();
                GameScreen.midiPlayer = null;
            }
        }
        catch (Exception ex) {}
    }

}
