/*
 * Loads a game level and then draws it. loadGame pulls in sprite sets, the text file, tile images
 * and binary maps, and caches each by name hash so unchanged resources are kept. calcViewport then
 * derives the view sizes and camera limits from the map header. Each tick the camera eases or
 * snaps toward a target, and newly exposed tiles are drawn into a wrapped offscreen buffer that
 * drawMapBuffer copies to the screen around a paint rectangle. Drawing requests are packed as bit
 * fields into an int buffer by the write methods and replayed by runCommands, after resetState
 * rewinds that buffer each tick; texts live in one byte array whose inline markup bytes the
 * measure, draw and wrap methods all interpret.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field except instanceCount is static, so the engine state is one shared set of fields used
 * through static calls.
 */
public abstract class GameEngine {
    public static String defaultText = "";
    public static String emptyText = "";
    /**
     * Set while a game runs; it gates the per-tick camera and command work in tick, the copying of
     * dynamic texts for queued commands, and whether loadGame keeps layers, images and the script
     * check.
     */
    public static boolean gameActive = false;
    public static boolean spareFlag = false;
    public static boolean reserveFlag = false;
    public static int errorLevel = 0;
    public static int stageCode = -1;
    /**
     * While set, drawMap returns without drawing anything.
     */
    public static boolean paused = false;
    public static int scriptLevel = 0;
    /**
     * tick turns these requests into blankScreen, and drawMap then fills the screen black instead
     * of drawing the map.
     */
    public static boolean blankRequested = false;
    public static boolean unblankRequested = false;
    public static boolean blankScreen = false;
    public static int pendingLevel = -1;
    public static int stateValue = -1;
    public static boolean registered = false;
    public static boolean registryOption = false;
    public static int registryValue = -1;
    public static String deviceName = "samsung d800";
    public static boolean extraOption = false;
    public static long startMillis = 0L;
    public static int speedFactor = 1;
    public int instanceCount = 0;
    public static int intervalCount = 0;
    static String userAgent = "SAMSUNG-SGH-D800 ";
    static int dataStamp = 0;
    static int registrationKey = -1;
    public static int loadStage;
    /**
     * Nonzero makes drawTile draw nothing and makes drawMapBuffer copy the buffer unshifted at the
     * origin; loadGame sets it to 0.
     */
    public static int loadFlag;
    public static boolean reserveSwitch = false;
    public static Image[] imageArray = null;
    public static boolean[] imageLoaded = null;
    /**
     * SpriteSet that renderAll hands to runCommands. loadGame replaces it only when the scene or
     * text file name hash changes; otherwise it just reloads the page images.
     */
    public static SpriteSet currentScene;
    public static SpriteSet nextScene;
    public static short sceneIndex;
    public static boolean cameraJump;
    public static Random random = new Random();
    /**
     * Set on a camera jump. drawVisibleTiles repaints the whole visible window while this or
     * cameraReset is set, even if the camera position is unchanged.
     */
    public static boolean cameraMoved;
    public static int drawStep = 1;
    /**
     * Marks how far loadGame has got, and is -1 when no load is running; stopWithError appends it
     * to the error text.
     */
    public static int loadStep = -1;
    /**
     * wrapText adds this many pixels to a line while the height of the lines already produced is
     * below indentLimit, and resets both fields to 0 when done.
     */
    public static int indentWidth;
    public static int indentLimit;
    /**
     * Minimum time in milliseconds that loadGame lasts when a loading screen is pending, measured
     * from its start; it is reset to 0 at the end.
     */
    public static int pauseTime = 0;
    public static boolean loading = false;
    /**
     * Percentage shown on the loading screen; loadGame ends with 101, after 100.
     */
    public static int loadProgress;
    public static boolean spareOption = false;
    /**
     * pendingLoad and pendingTextLoad decide whether setLoadProgress repaints at all. loadGame
     * waits out pauseTime if pendingLoad, pendingTextLoad or pendingBotlay is set.
     */
    public static boolean pendingLoad;
    public static boolean keepCache;
    public static boolean pendingTextLoad;
    public static boolean pendingBotlay;
    public static String statusLine = "";
    public static int keyCounter1 = 0;
    public static int keyCounter2 = 0;
    public static int keyCounter3 = 0;
    public static int stateSlot;
    public static int xCoord;
    public static int yCoord;
    public static boolean spareToggle;
    public static int zoomLevel;
    public static int alphaLevel;
    public static short pivotX;
    public static short pivotY;
    public static short extraShort;
    /**
     * Forces drawVisibleTiles to redraw the whole window and sends updateScrollTiles down its
     * full-redraw path. createMapBuffer and snap-mode setCameraTarget set it; drawVisibleTiles
     * clears it.
     */
    public static boolean cameraReset;
    /**
     * Modes 0 and 4 ease the camera toward its target in updateCamera, and modes 1 and 5 snap in
     * setCameraTarget. Mode 2 makes the map buffer start at slot 0 and sit centered instead of
     * wrapping with the camera.
     */
    protected static int cameraMode;
    // one bit for each sprite page group whose pages are loaded (SpriteSet)
    public static int enabledMask = 65535;
    public static int tileStep = 1;
    /**
     * When layerCount is positive and the game runs, getTileIndex passes the row (layerMode 0) or
     * the column (layerMode 2) through Logger.mapValue for layer layerIndex before indexing the
     * map.
     */
    public static int layerCount;
    public static int layerIndex;
    public static int layerMode;
    /**
     * Only one of mapTiles8 and mapTiles16 holds the main layer's cells, and isByteMap tells
     * which; cells are row-major at x + y * mapWidthInit.
     */
    public static byte[] mapTiles8;
    public static short[] mapTiles16;
    public static boolean isByteMap;
    /**
     * One flag byte per map cell, all zero unless the level file supplies them.
     */
    public static byte[] mapFlags;
    /**
     * Logical screen size. While runCommands draws into an offscreen image, these hold that
     * image's size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int marginA;
    public static int marginB;
    public static int loadFlagI;
    public static int loadFlagJ;
    public static boolean noMap = true;
    public static int drawWidth;
    public static int drawHeight;
    /**
     * Pixel border on each side of the screen that the map does not cover, computed from the raw
     * values by calcViewport.
     */
    public static short clipLeftPx;
    public static short clipTopPx;
    public static short clipRightPx;
    public static short clipBottomPx;
    /**
     * The border is either in pixels or, when clipRelative is set, in 64ths of a tile: a raw 32
     * with 16-pixel tiles gives 32 * 16 * 2 >> 7 = 8 pixels.
     */
    public static short rawClipLeft;
    public static short rawClipTop;
    public static short rawClipRight;
    public static short rawClipBottom;
    /**
     * When set, calcViewport recomputes the clip pixels from the raw values and then clears it.
     */
    public static boolean cameraDirty;
    public static boolean clipRelative;
    /**
     * Screen rectangle, right and bottom exclusive, that drawMapBuffer and image command 17 leave
     * undrawn. Command 12 sets it, and calcViewport clears it to all zero, which means no
     * rectangle.
     */
    public static short paintLeft;
    public static short paintTop;
    public static short paintRight;
    public static short paintBottom;
    /**
     * A nonzero fadeMode makes command 17 ignore the paint rectangle. fadeR, fadeG and fadeB are
     * the color that writeRectCommand appends for colored shapes.
     */
    public static byte fadeMode = 0;
    public static short fadeR = 255;
    public static short fadeG = 255;
    public static short fadeB = 255;
    public static int stateNr = 0;
    public static Layer[] layerStack = new Layer[3];
    public static boolean[] layerEnabled = new boolean[3];
    /**
     * Map size in tiles from the level header; mapWidthInit is the row stride used by
     * getTileIndex.
     */
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    public static int mapWidthInit;
    public static int mapHeightInit;
    public static int mapSize;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Draw area rounded up by one tile when it is not a whole number of tiles; for example, 170
     * pixels with 16-pixel tiles becomes 186.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Limits for the camera center in 1/128-pixel units. The minimum is half the draw area
     * (drawWidth << 6), so a clamped target keeps its center at least half the draw area from each
     * map edge.
     */
    public static int minScrollX;
    public static int maxScrollX;
    public static int minScrollY;
    public static int maxScrollY;
    public static int maxTileX;
    public static int maxTileY;
    /**
     * Slots of the wrapped map buffer per axis, one more than the tiles that fit the view;
     * viewPixelsX and viewPixelsY are their size in pixels.
     */
    public static int viewTilesX;
    public static int viewTilesY;
    public static int viewPixelsX;
    public static int viewPixelsY;
    public static int tilesetColumns;
    public static int baseColumns;
    public static int baseTileCount;
    /**
     * Map pixel at the view's top-left corner, derived from the smoothed center minus half the
     * draw area.
     */
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    /**
     * Smoothed and target camera centers in 1/128-pixel fixed point, so pixel 100 is 12800.
     */
    public static int cameraSmoothX;
    public static int cameraSmoothY;
    public static int desiredX;
    public static int desiredY;
    public static int deltaX;
    public static int deltaY;
    /**
     * updateCamera moves the smoothed center by this fraction of the remaining distance each tick.
     */
    public static int smoothDivisor = 8;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Half the draw area in 1/128 pixels, subtracted from a center to get the top-left corner.
     */
    public static int halfWidthFixed;
    public static int halfHeightFixed;
    public static Image baseSetImage;
    public static Image tilesetImage;
    /**
     * updateCamera does nothing until setCameraTarget sets this; loadGame clears it.
     */
    public static boolean cameraActive = false;
    /**
     * drawMap replays the recorded commands only while this is set; loadGame clears it.
     */
    public static boolean commandsPending = false;
    public static boolean reserveMarker = false;
    /**
     * Text file loaded together with the scene. Its hash is cached next to the scene's, so a
     * change to either reloads both.
     */
    public static String mapFilename = "text.txt";
    public static String tilesetName;
    public static String baseSetName;
    public static String sceneName;
    public static String nextSceneName;
    public static String mapLevelName;
    public static String botlayLevelName;
    public static String extraName;
    public static String botlaySetName;
    public static String botlayOverrideName;
    /**
     * Name hashes of loaded resources, used to skip reloads: 0 tileset, 1 base set, 2 scene, 5
     * botlay set, 6 botlay override, 7 script id, 8 palette, 9 text file.
     */
    public static int[] cacheKeys;
    /**
     * Clip rectangle set by commands 13 and 16 in runCommands, where equal corners mean it is
     * empty; command 24 copies it to and from the saved fields.
     */
    public static int clipX1;
    public static int clipY1;
    public static int clipX2;
    public static int clipY2;
    public static int savedClipX1;
    public static int savedClipY1;
    public static int savedClipX2;
    public static int savedClipY2;
    public static int cachedTileCount;
    public static int cachedBaseCount;
    public static int spareInt;
    /**
     * Second tile layer, drawn under the main map when layers are supported and botlayEnabled is
     * set; its cells use the same format as the main layer.
     */
    public static byte[] botlayTiles8;
    public static short[] botlayTiles16;
    public static boolean botlayIsByteMap;
    public static boolean botlayEnabled;
    public static boolean useBotlayOverride;
    public static Image botlayImage;
    public static int botlayColumns;
    /**
     * Fonts indexed by the markup digit; font 0 is the fallback for any index out of range.
     */
    public static GlyphFont[] fonts;
    public static boolean configFlag = false;
    public static int configWidth = 150;
    public static int configHeight = 100;
    /**
     * Added to a target's y before setCameraTarget turns it into fixed point.
     */
    public static int cameraOffsetY = 0;
    public static int configDelay = 2000;
    public static int configInterval = 200;
    public static boolean configEnabled = true;
    public static boolean configOverride = false;
    public static int configStep = 1;
    /**
     * When false, loadLevel stores every level in the main-layer arrays, and the botlay layer is
     * neither loaded nor drawn.
     */
    public static boolean layersSupported = true;
    public static int configSpeedX = 60;
    public static int configSpeedY = 60;
    public static int configScale = 100;
    public static int configBase = 0;
    public static int configLimit = 100;
    public static int colorR = 255;
    public static int colorG = 255;
    public static int colorB = 255;
    public static int highlightR = 205;
    public static int highlightG = 0;
    public static int highlightB = 224;
    public static int shadowR = 0;
    public static int shadowG = 0;
    public static int shadowB = 0;
    public static int accentR = 205;
    public static int accentG = 0;
    public static int accentB = 224;
    public static boolean configVisible = true;
    public static int configOffset = 0;
    public static int configMarginX = 30;
    public static int configMarginY = 30;
    public static int configPadX = 4;
    public static int configPadY = 4;
    /**
     * Up to 50 key/value pairs that getText consults after the application properties;
     * addTextOverride fills them from index 0 without gaps.
     */
    public static String[] textKeys = new String[50];
    public static String[] textValues = new String[50];
    public static boolean messageShown = false;
    /**
     * Text painted while showLoadingMessage has messageShown set.
     */
    public static String loadingMessage;
    public static String diskSpaceMessage = "Not enough diskspace space.\nPlease free some memory.";
    public static String noPackageMessage = "No matching package found.";
    public static String deviceCheckMessage = "Checking device limits now.\nIn case of freeze please restart application.\n";
    public static int spareCounter = 0;
    static int reserveCounter = 0;
    public static boolean loadingGame = false;
    private static int tileColStart;
    private static int tileRowStart;
    private static int lastTileCol;
    private static int lastTileRow;
    /**
     * Wrapped offscreen copy of the visible tiles, one tile larger than the view each way, drawn
     * through mapGraphics.
     */
    protected static Image mapBuffer = null;
    protected static BaseCanvas mapGraphics;
    /**
     * Raw cell value last drawn into each buffer slot, or -1 when unknown, so drawTile can skip
     * unchanged slots; tileCacheExtra does the same for the botlay layer.
     */
    public static short[] tileCache;
    public static short[] tileCacheExtra;
    /**
     * All texts of the text file sit in textBytes. Text i occupies textOffsets[i] up to
     * textOffsets[i + 1], ends with '|', and is followed by a 0 when it is shorter than its slot.
     */
    public static boolean textReady;
    public static String currentTextFile;
    public static int textCount;
    public static int[] textOffsets;
    public static byte[] textBytes;
    /**
     * Measured width per text, or -1 when it must be measured again; textFlags keeps the font used
     * and the flag bits set by measureText.
     */
    public static short[] textWidths;
    private static short[] textHeights;
    private static byte[] textFlags;
    public static byte currentFont;
    public static byte textStyle;
    public static boolean useCopiedTexts;
    /**
     * Paired with specialCharCodes by index: encodeText replaces specialChars[j] with the codes in
     * specialCharCodes[j], and decodeText maps a code back by its first entry.
     */
    private static final char[] specialChars = {'\u0104', '\u0105', '\u0106', '\u0107', '\u010c', '\u010d', '\u010e', '\u010f',
            '\u0110', '\u0111', '\u0118', '\u0119', '\u011a', '\u011b', '\u011e', '\u011f', '\u0130', '\u0131',
            '\u0132', '\u0133', '\u013a', '\u013d', '\u013e', '\u0141', '\u0142', '\u0143', '\u0144', '\u0147',
            '\u0148', '\u0150', '\u0151', '\u0152', '\u0153', '\u0154', '\u0155', '\u0158', '\u0159', '\u015a',
            '\u015b', '\u015e', '\u015f', '\u0170', '\u0171', '\u0160', '\u0161', '\u0164', '\u0165', '\u016e',
            '\u016f', '\u0178', '\u0179', '\u017a', '\u017b', '\u017c', '\u017d', '\u017e', '\u0401', '\u0451',
            '\u2026', '\u20ac', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2018', '\u2019',
            '\u201a', '\u201b', '\u201c', '\u201d', '\u201e', '\u201f', '\u2024', '\u2025', '\u00a3', '\u00a4'};
    /**
     * Entries hold one to three codes; decodeText matches only on the first, so a multi-code entry
     * is not rebuilt into one character.
     */
    private static final int[][] specialCharCodes = {{128}, {129}, {130}, {131}, {132}, {133}, {134}, {100, 39}, {135}, {136},
            {137}, {138}, {139}, {140}, {141}, {142}, {185}, {143}, {73, 74}, {105, 106}, {205}, {76, 39}, {108, 39},
            {144}, {145}, {146}, {147}, {148}, {149}, {213}, {214}, {208}, {240}, {150}, {151}, {152}, {153}, {154},
            {155}, {156}, {157}, {158}, {159}, {162}, {163}, {165}, {116, 39}, {178}, {179}, {184}, {167}, {175}, {174},
            {171}, {181}, {182}, {189}, {190}, {46, 46, 46}, {127}, {45}, {45}, {45}, {45}, {45}, {45}, {39}, {39},
            {39}, {39}, {34}, {34}, {34}, {34}, {46}, {46, 46}, {190}, {189}};
    /**
     * Bit-packed drawing commands, written by the write methods and read by runCommands; writeBits
     * doubles the array when it is full.
     */
    public static int[] commandBuffer;
    public static int commandBufferSize = 700;
    /**
     * Snapshots of dynamic texts taken when sprite commands are queued during play. Slot 0 stays
     * unused and the full check stops at 499, so at most 498 copies fit per frame.
     */
    public static byte[][] copiedTexts = new byte[500][];
    public static short[] copiedWidths = new short[500];
    public static short[] copiedHeights = new short[500];
    public static byte[] copiedFlags = new byte[500];
    public static int copiedCount;
    /**
     * Cursor shared by writeBits and readBits: the word index, the bit position inside that word,
     * and the word being filled or read.
     */
    public static int bufferIndex;
    public static int bitOffset;
    public static int bitWord;
    /**
     * Last pair written by writeVolumes, so an identical pair is not written again.
     */
    private static short lastAlpha;
    private static short lastInverseAlpha;
    private static int resetMarker;
    public static int drawPass;
    /**
     * mainCanvas is the screen canvas passed to runCommands; offscreenCanvas is a painter on an
     * imageArray image after command 29.
     */
    static BaseCanvas offscreenCanvas;
    static BaseCanvas mainCanvas;
    // a text box is open: show and hide events are left alone
    public static boolean busy = false;
    public static boolean networkActive = false;
    public static boolean callbacksEnabled = false;
    public static boolean workerRunning = false;
    public static boolean inputBlocked = false;
    public static boolean debugLog = false;
    public static boolean loggerReady = false;
    // show and hide events before this time are ignored (display switches)
    public static long ignoreEventsUntil = 0L;
    public static int mapRevision = 0;
    public static boolean mapFlag = false;
    public static int physicalWidth;
    public static int physicalHeight;
    public static int baseWidth;
    public static int baseHeight;
    public static int offsetX;
    public static int offsetY;
    // the logical screen is the physical view divided by this
    public static int scaleUnit = 1;
    public static short formatVersion;
    public static boolean reuseEntries = false;
    public static ObjectSetEntry[] objectEntries;
    public static boolean progressStarted = false;
    public static boolean progressShown = false;
    public static boolean progressDrawn = false;
    // the loading screen
    public static boolean showSplash = true;
    public static boolean showScroll = false;
    public static boolean showProgress = true;
    public static boolean showBackground = false;
    public static boolean showPercent = true;
    public static int barX = 20;
    public static int barRightMargin = 20;
    public static int barBottomMargin = 20;
    public static int barHeight = 10;
    public static int barInset = 2;
    public static int bgR = 0;
    public static int bgG = 0;
    public static int bgB = 0;
    public static int bgR2 = 0;
    public static int bgG2 = 0;
    public static int bgB2 = 0;
    public static int outlineR = 255;
    public static int outlineG = 255;
    public static int outlineB = 255;
    public static int innerR = 0;
    public static int innerG = 0;
    public static int innerB = 0;
    public static int fillR = 0;
    public static int fillG = 170;
    public static int fillB = 255;
    public static int textR = 255;
    public static int textG = 255;
    public static int textB = 255;
    public static String percentText = "%d%%";
    public static SpriteSet scrollTiles;
    public static int scrollBase = 0;
    public static int scrollCount = 0;
    public static int scrollStride = 1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean tiledScroll = false;

    public static boolean canLoad(int scriptId, int mode) {
        return true;
    }

    /**
     * Stores the percentage and repaints at once, but only while a text or level loading screen is
     * pending; otherwise the call does nothing and loadProgress keeps its old value.
     */
    public static void setLoadProgress(int progress) {
        if (!pendingTextLoad && !pendingLoad) {
            return;
        }

        loadProgress = progress;
        CGame.gameCanvas.repaintNow();
    }

    /**
     * Loads a level in a fixed order because later steps use earlier results: sprite sets and
     * texts, the botlay layer, the tileset, the map binary with calcViewport, the base set, and
     * then the map buffer sized from the viewport. Each resource is reloaded only when its name
     * hash differs from cacheKeys. A failed script check or image load calls stopWithError and
     * returns at once, leaving loadStep at the step reached, which the error text reports.
     */
    public static void loadGame(int scriptId, int mode) {
        // Start time for the pauseTime wait at the end.
        long startTime = System.currentTimeMillis();
        loading = true;
        setLoadProgress(0);
        GfxPainter.reset();

        loadStep = 0;
        GameScreen.scale = 0;

        // Outside a running game the layer stack is closed and dropped, and imageArray below is
        // cleared, so nothing from the previous level's layers or images survives.
        if (!gameActive) {
            releaseLayers(true);
        }

        loadStage = 1;
        loadFlag = 0;
        clipBottomPx = 0;
        clipLeftPx = 0;
        clipRightPx = 0;
        clipTopPx = 0;

        if (!gameActive) {
            imageArray = null;
            imageLoaded = null;
        }

        noMap = false;

        loadStep = 1;

        if (nextSceneName != null) {
            nextScene = null;

            // The three loading-screen flags are saved and restored around the SpriteSet
            // constructor, so whatever it does to them does not change how this load is shown.
            boolean savedPendingLoad = pendingLoad;
            boolean savedTextLoad = pendingTextLoad;
            boolean savedKeepCache = keepCache;

            nextScene = new SpriteSet(nextSceneName, true);

            pendingLoad = savedPendingLoad;
            pendingTextLoad = savedTextLoad;
            keepCache = savedKeepCache;

            nextSceneName = null;
        }

        loadStep = 2;

        setLoadProgress(5);

        System.gc();
        System.gc();
        System.gc();

        loadStep = 3;

        if (!gameActive) {
            if (!canLoad(scriptId, 0)) {
                stopWithError("Loading scripts failed.");
                return;
            }

            cacheKeys[7] = scriptId;
        }

        setLoadProgress(20);

        loadStep = 4;

        GameScreen.drawMode = 2;

        mapBuffer = null;
        mapGraphics = null;

        System.gc();

        loadStep = 5;

        if (sceneName != null) {
            int sceneHash = sceneName.hashCode();
            int textHash = mapFilename.hashCode();

            // The scene is rebuilt when either its own name or the text file changed; the second
            // argument is true when only the text file changed. If both match, only its page
            // images are loaded again.
            if (sceneHash != cacheKeys[2] || textHash != cacheKeys[9]) {
                currentScene = null;

                currentScene = new SpriteSet(sceneName, sceneHash == cacheKeys[2]);

                // stopWithError clears CGame.running, so a failed scene load ends here.
                if (!CGame.running) {
                    return;
                }

                setLoadProgress(40);

                // Texts are loaded with the scene only when at least one font exists.
                if (fonts != null && fonts.length > 0) {
                    loadText(mapFilename);
                }

                cacheKeys[2] = sceneHash;
                cacheKeys[9] = textHash;
            } else {
                currentScene.loadPageImages();
            }
        }

        loadStep = 6;

        setLoadProgress(80);

        cameraJump = true;

        // The botlay image is reloaded only when its set name or override name changed; an
        // override of "*" or null counts as none and hashes to -1. Its level file is read on every
        // load.
        if (layersSupported && botlayEnabled) {
            int botlayHash = botlaySetName.hashCode();
            int overrideHash = -1;

            if (botlayOverrideName != null && !botlayOverrideName.equals("*")) {
                overrideHash = botlayOverrideName.hashCode();
            }

            if (botlayHash != cacheKeys[5] || overrideHash != cacheKeys[6]) {
                loadStep = 7;

                botlayImage = loadImage(new StringBuffer().append("/").append(botlaySetName).append(".png").toString(), useBotlayOverride ? (new StringBuffer().append("/").append(botlayOverrideName).append(".png").toString()) : null);

                if (botlayImage == null) {
                    stopWithError("Failed to load botlay set. Maybe inking failed? Check palettes!");
                    return;
                }

                loadStep = 8;
            }

            cacheKeys[5] = botlayHash;
            cacheKeys[6] = overrideHash;

            loadLevel(botlayLevelName, 1, 0);
            loadStep = 9;
        } else {
            botlayImage = null;
            cacheKeys[5] = -1;
            cacheKeys[6] = -1;
        }

        setLoadProgress(85);

        int tilesetHash = -1;
        int baseHash = -1;
        int paletteHash = -1;

        String level;

        // The map binary comes from mapLevelName, unless that is null or "*", in which case the
        // tileset name is used.
        if (mapLevelName != null && !mapLevelName.equals("*")) {
            level = mapLevelName;
        } else {
            level = tilesetName;
        }

        // A tileset of null or "*" means the level has no map at all.
        if (tilesetName != null && !tilesetName.equals("*")) {
            tilesetHash = tilesetName.hashCode();
            noMap = false;
        } else {
            noMap = true;
        }

        if (baseSetName != null) {
            baseHash = baseSetName.hashCode();
        }

        if (level != null) {
            level.hashCode();
        }

        boolean tilesetReloaded = false;

        // paletteHash stays -1 here, so the check comes down to whether the tileset name changed.
        if (tilesetHash != cacheKeys[0] || paletteHash != cacheKeys[8]) {
            tilesetImage = null;

            if (!noMap) {
                tilesetImage = loadImage(new StringBuffer().append("/").append(tilesetName).append(".png").toString(), null);

                if (tilesetImage == null) {
                    stopWithError(new StringBuffer().append("Failed to load tileset ").append(tilesetName).toString());
                    return;
                }

                loadStep = 10;

                if (tilesetImage == null) {
                    stopWithError(new StringBuffer().append("Failed to load tileset ").append(tilesetName).toString());
                }
            }

            cacheKeys[0] = tilesetHash;
            cacheKeys[8] = paletteHash;
            tilesetReloaded = true;
        }

        setLoadProgress(90);

        if (!noMap) {
            loadStep = 11;

            // loadLevel sets the map and tile sizes that calcViewport and the column counts depend
            // on, so those run only after it succeeds.
            if (loadLevel(level, 0, 0)) {
                loadStep = 12;

                calcViewport();

                loadStep = 13;

                tilesetColumns = tilesetImage.getWidth() / tileWidth;

                if (layersSupported && botlayEnabled) {
                    botlayColumns = botlayImage.getWidth() / tileWidth;
                }
            }
        } else {
            // Without a map, a 100 by 100 grid of 16-pixel tiles still gives calcViewport a
            // 1600-pixel world to bound the camera.
            tileWidth = 16;
            tileHeight = 16;
            mapWidthTiles = 100;
            mapHeightTiles = 100;
            mapWidthInit = 100;
            mapHeightInit = 100;

            calcViewport();
        }

        if (baseSetName != null && !baseSetName.equals("*")) {
            // The base set is reloaded when its name changed or the tileset was reloaded; the
            // tileset path is passed as the second path to loadImage.
            if (baseHash != cacheKeys[1] || tilesetReloaded) {
                String palettePath = null;

                if (tilesetName != null && !tilesetName.equals("*")) {
                    palettePath = new StringBuffer().append("/").append(tilesetName).append(".png").toString();
                }

                loadStep = 12;

                baseSetImage = loadImage(new StringBuffer().append("/").append(baseSetName).append(".png").toString(), palettePath);

                loadStep = 13;

                if (baseSetImage == null) {
                    stopWithError("loading of baseset failed");
                    return;
                }

                // Columns and tile count of the base set: a 128 by 64 image of 16-pixel tiles
                // gives 8 columns and 8 * 64 / 16 = 32 tiles, so map tile numbers from 32 up come
                // from the tileset.
                baseColumns = baseSetImage.getWidth() / tileWidth;
                baseTileCount = baseColumns * baseSetImage.getHeight() / tileHeight;
            }
        } else {
            baseColumns = 0;
            baseTileCount = 0;
        }

        cacheKeys[1] = baseHash;

        // A tileset only one pixel wide is treated as none, so drawTileImage draws nothing for
        // tile numbers beyond the base set.
        if (tilesetImage != null && tilesetImage.getWidth() == 1) {
            tilesetImage = null;
        }

        setLoadProgress(95);

        // createMapBuffer needs viewTilesX and viewTilesY from calcViewport, which is why it runs
        // last.
        if (!noMap) {
            loadStep = 14;

            createMapBuffer();

            loadStep = 15;
        } else {
            tileCache = null;
            tileCacheExtra = null;
            mapBuffer = null;
        }

        setLoadProgress(97);

        loadStep = 20;

        cameraActive = false;
        commandsPending = false;
        enabledMask = 65535;

        loadStep = 23;

        loadStep = 24;

        // When a loading screen is shown, the load is stretched to at least pauseTime
        // milliseconds, polling every 50 ms.
        if (pendingTextLoad || pendingLoad || pendingBotlay) {
            setLoadProgress(100);
            while (System.currentTimeMillis() - startTime < pauseTime) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
            }
        }

        setLoadProgress(101);

        if (nextScene != null) {
            nextScene = null;
        }

        // Clearing the tileset name means the next loadGame runs without a map unless a new name
        // is set.
        tilesetName = null;
        loading = false;
        pendingLoad = false;
        pauseTime = 0;
        pendingBotlay = false;
        // Keys are blocked for 200 ms and cleared, so presses made during loading are not acted
        // on.
        GameScreen.keyBlockUntil = System.currentTimeMillis() + 200L;
        GameScreen.clearKeys(false);

        loadStep = -1;
    }

    /**
     * Stores a text override in the first free slot. A key already present as the same String
     * object (compared by reference) returns true without changing its value; with all 50 slots
     * taken, the method returns false.
     */
    public static boolean addTextOverride(String key, String value) {
        int freeSlot = -1;

        for (int i = 0; i < textKeys.length; i++) {
            if (textKeys[i] == null) {
                freeSlot = i;
                break;
            }
            if (key == textKeys[i]) {
                return true;
            }
        }

        if (freeSlot == -1) {
            return false;
        }

        textKeys[freeSlot] = key;
        textValues[freeSlot] = value;

        return true;
    }

    /**
     * Looks a key up first in the application properties, where an empty value counts as absent,
     * then in the override table up to its first empty slot; if neither has it, the key itself is
     * returned. TEXT_GAME_VERSION is read as the MIDlet-Version property.
     */
    public static String getText(String key) {
        if (key.compareTo("TEXT_GAME_VERSION") == 0) {
            key = "MIDlet-Version";
        }

        String property = CGame.instance.getAppProperty(key);

        if (property != null && property.length() > 0) {
            return property;
        }

        int i = 0;

        while (true) {
            if (i < textKeys.length) {
                if (textKeys[i] != null) {
                    if (key.compareTo(textKeys[i]) != 0) {
                        i++;
                        continue;
                    }

                    return textValues[i];
                }
            }
            break;
        }

        return key;
    }

    /**
     * Replaces each $(NAME) with getText(NAME). For "Hi $(X)!" with X set to "Bob", the first pass
     * finds start 3 and end 6 and builds "Hi Bob"; no further marker is found, so "!" is appended.
     * A "$(" without a closing ")" is left as written, and text without markers comes back
     * unchanged.
     */
    public static String expandVariables(String text) {
        String result = "";
        int pos = 0;

        while (true) {
            int start = text.indexOf("$(", pos);

            if (start == -1) {
                if (pos == 0) {
                    break;
                }

                return new StringBuffer().append(result).append(text.substring(pos)).toString();
            }

            int end = text.indexOf(")", start + 2);

            if (end == -1) {
                if (pos == 0) {
                    break;
                }

                return new StringBuffer().append(result).append(text.substring(pos)).toString();
            }

            String value = getText(text.substring(start + 2, end));

            result = new StringBuffer().append(result).append(text.substring(pos, start)).toString();
            result = new StringBuffer().append(result).append(value).toString();
            pos = end + 1;
        }

        return text;
    }

    /**
     * Logs the message, keeps the first error text shown, adds the load step when a load is
     * running, and clears CGame.running so that loops checking it stop.
     */
    public static void stopWithError(String msg) {
        System.err.println(new StringBuffer().append("StopApp ").append(msg).toString());

        if (GameScreen.errorText.length() == 0) {
            GameScreen.errorText = msg;
        }

        if (loadStep != -1) {
            GameScreen.errorText = new StringBuffer().append(GameScreen.errorText).append("\nloading stage: ").append(loadStep).toString();
        }

        CGame.running = false;
    }

    /**
     * Repaints the message about every 10 ms until duration milliseconds have passed since the
     * call; a duration of zero or less keeps it repainting with no time limit. An interrupted
     * sleep resumes the loop without resetting the start time.
     */
    public static void showLoadingMessage(int duration, String message) {
        long start = System.currentTimeMillis();

        loadingMessage = message;
        messageShown = true;

        do {
            try {
                do {
                    CGame.gameCanvas.repaintNow();
                    Thread.yield();
                    Thread.sleep(10L);
                } while (duration <= 0 || System.currentTimeMillis() - start <= duration);
                break;
            } catch (InterruptedException iex) {
            }
        } while (true);

        messageShown = false;
    }

    /**
     * Replays the recorded commands onto canvas using the current scene's sprites.
     */
    public static void renderAll(BaseCanvas canvas, boolean flag) {
        runCommands(canvas, currentScene);
    }

    /**
     * Vibrates for at least 100 ms. Returns false without vibrating when vibration is disabled or
     * unsupported, and otherwise the result of Display.vibrate.
     */
    public static boolean vibrate2(int pattern, int duration) {
        if (duration < 100) {
            duration = 100;
        }

        if (!CGame.vibrationEnabled) {
            return false;
        }

        if (!CGame.vibrationSupported) {
            return false;
        }

        Display display = Display.getDisplay(CGame.instance);

        return display.vibrate(duration);
    }

    /**
     * Reads until length bytes have arrived or the stream reports no more, so the count returned
     * may be short; a length of -1 means fill the buffer from offset to its end. An IOException
     * stops the game and returns 0.
     */
    public static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        if (length == -1) {
            length = buffer.length - offset;
        }

        try {
            int total = 0;

            for (int read = 0; total < length; total += read) {
                read = stream.read(buffer, offset + total, length - total);

                if (read <= 0) {
                    return total;
                }
            }

            return total;
        } catch (IOException ioexception) {
            stopWithError("readByteArray failed");
            return 0;
        }
    }

    /**
     * Little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234. At end of stream read()
     * returns -1, which turns the whole result into -1.
     */
    public static int readUnsignedShort(InputStream stream) {
        try {
            int low = stream.read();
            int high = stream.read();
            return low | high << 8;
        } catch (IOException ioexception) {
            stopWithError("readInt2 failed");
            return 0;
        }
    }

    /**
     * The cast sign-extends, so 0xFFFE becomes -2.
     */
    public static int readShort(InputStream stream) {
        return (short) readUnsignedShort(stream);
    }

    /**
     * Little-endian 32-bit value, the counterpart of writeInt. Unlike the other readers, it
     * returns 0 on an IOException without stopping the game.
     */
    public static int readInt(InputStream stream) {
        try {
            int b0 = stream.read();
            int b1 = stream.read();
            int b2 = stream.read();
            int b3 = stream.read();
            return b0 | b1 << 8 | b2 << 16 | b3 << 24;
        } catch (IOException ioexception) {
            return 0;
        }
    }

    /**
     * Writes the value low byte first; OutputStream.write keeps only the low 8 bits of each
     * shifted argument.
     */
    public static boolean writeInt(OutputStream out, int value) {
        try {
            out.write(value & 0xff);
            out.write(value >> 8);
            out.write(value >> 16);
            out.write(value >> 24);
            return true;
        } catch (IOException ie) {
            stopWithError("writeInt4 failed");
            return false;
        }
    }

    /**
     * Returns a stored record's size when Platform knows one. Otherwise it opens the resource and
     * uses available(), and if that reports 0 it counts the bytes by skipping 1024 at a time. A
     * resource that cannot be opened gives 0.
     */
    public static int getFileSize(String resPath) {
        int size = 0;

        if (!resPath.startsWith("/")) {
            resPath = new StringBuffer().append("/").append(resPath).toString();
        }

        InputStream stream = null;

        int knownSize = Platform.getRecordSize(resPath);

        if (knownSize > 0) {
            return knownSize;
        }

        if (stream == null) {
            stream = CGame.instance.openResource(resPath);
        }

        if (stream == null) {
            return 0;
        }

        try {
            size = stream.available();

            if (size != 0) {
                stream.close();
                return size;
            }

            long skipped;
            do {
                skipped = stream.skip(1024L);
                if (skipped <= 0L) {
                    break;
                }
                size = (int) ((long) size + skipped);
            } while (true);

            stream.close();
            return size;
        } catch (IOException ie) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            return size;
        }
    }

    /**
     * The path gets a leading '/' and is lowercased. A stream from Platform's records is preferred
     * over the application's bundled resource, and null comes back when neither opens.
     */
    public static InputStream openResource(String resPath) {
        InputStream stream = null;

        if (!resPath.startsWith("/")) {
            resPath = new StringBuffer().append("/").append(resPath).toString();
        }

        String lowerPath = resPath.toLowerCase();

        if (stream == null) {
            stream = Platform.openRecordStream(lowerPath);
        }

        if (stream == null) {
            try {
                stream = CGame.instance.openResource(lowerPath);
            } catch (Exception ignored) {
                stream = null;
            }
        }

        return stream;
    }

    /**
     * Returns a stored record's bytes directly when Platform has one. Otherwise it sizes the
     * resource with getFileSize and reads exactly that many bytes; a short read stops the game and
     * returns null, and any exception returns null.
     */
    public static byte[] readFileBytes(String path, boolean isJsr75) {
        String lowerPath = path.toLowerCase();

        try {
            String normalizedPath = lowerPath;

            if (!normalizedPath.startsWith("/")) {
                normalizedPath = new StringBuffer().append("/").append(normalizedPath).toString();
            }

            String lookupKey = normalizedPath.toLowerCase();

            if (Platform.containsRecord(lookupKey)) {
                return Platform.readRecord(lookupKey);
            }

            int size = getFileSize(lowerPath);
            InputStream stream = openResource(lowerPath);

            if (stream == null) {
                return null;
            }

            byte[] buffer = new byte[size];
            int bytesRead = readFully(stream, buffer, 0, size);
            stream.close();

            if (size == bytesRead) {
                return buffer;
            }

            stopWithError(new StringBuffer().append("readFile failed. readByteArray returned wrong size ").append(size).append(" read ").append(bytesRead).toString());
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static Image createImage(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the file cannot be read or its bytes do not decode as an image; any
     * Throwable during decoding is caught.
     */
    public static Image loadImage(String primaryPath, String fallbackPath) {
        try {
            byte[] rawBytes = readFileBytes(primaryPath, false);

            if (rawBytes == null) {
                return null;
            }

            return Image.createImage(rawBytes, 0, rawBytes.length);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a level binary: width, height, tile width, tile height, a cell-format byte, the cells,
     * and then, for the main layer, an optional flags block. layerId 1 fills the botlay arrays
     * instead, but the size fields are overwritten either way.
     */
    protected static boolean loadLevel(String levelName, int layerId, int byteFlag) {
        String filePath = new StringBuffer().append("/").append(levelName).append(".bin").toString();
        InputStream istream = openResource(filePath);

        if (istream == null) {
            stopWithError(new StringBuffer().append("Unable to load level data: ").append(levelName).append(".bin").toString());
            return false;
        }

        try {
            int sizeMarker = istream.read();

            // A leading zero means the map dimensions follow as 16-bit values
            if (sizeMarker == 0) {
                mapWidthTiles = readUnsignedShort(istream);
                mapHeightTiles = readUnsignedShort(istream);
            } else {
                // Otherwise the marker itself is the width and the next byte is the height; 40
                // then 30 gives a 40 by 30 map of 1200 cells.
                mapWidthTiles = sizeMarker;
                mapHeightTiles = istream.read();
            }

            mapWidthInit = mapWidthTiles;
            mapHeightInit = mapHeightTiles;
            tileWidth = istream.read();
            tileHeight = istream.read();
            mapSize = mapWidthTiles * mapHeightTiles;

            // Format 1 stores one byte per cell; any other value stores two little-endian bytes
            // per cell.
            if (istream.read() == 1) {
                if (layersSupported) {
                    if (layerId == 0) {
                        mapTiles8 = new byte[mapSize];
                        mapTiles16 = null;
                        isByteMap = true;
                    } else {
                        botlayTiles8 = new byte[mapSize];
                        botlayTiles16 = null;
                        botlayIsByteMap = true;
                    }
                } else {
                    mapTiles8 = new byte[mapSize];
                    mapTiles16 = null;
                    isByteMap = true;
                }

                byte[] targetArr = mapTiles8;

                if (layersSupported && layerId == 1) {
                    targetArr = botlayTiles8;
                }

                readFully(istream, targetArr, 0, mapSize);
            } else {
                if (layersSupported) {
                    if (layerId == 0) {
                        mapTiles16 = new short[mapSize];
                        mapTiles8 = null;
                        isByteMap = false;
                    } else {
                        botlayTiles16 = new short[mapSize];
                        botlayTiles8 = null;
                        botlayIsByteMap = false;
                    }
                } else {
                    mapTiles16 = new short[mapSize];
                    mapTiles8 = null;
                    isByteMap = false;
                }

                isByteMap = false;

                short[] targetShorts = mapTiles16;

                if (layersSupported && layerId == 1) {
                    targetShorts = botlayTiles16;
                }

                for (int i = 0; i < mapSize; i++) {
                    targetShorts[i] = (short) readUnsignedShort(istream);
                }
            }

            // Flags belong to the main layer only; the array is allocated zeroed and filled only
            // when the next byte is 1.
            if (!layersSupported || layerId == 0) {
                mapFlags = new byte[mapSize];

                if (istream.read() == 1) {
                    readFully(istream, mapFlags, 0, mapSize);
                }
            }

            istream.close();
            return true;
        } catch (Exception e1) {
            stopWithError(new StringBuffer().append("Failed to read: ").append(levelName).toString());
            try {
                istream.close();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Derives the draw area, the wrapped buffer's size and the camera limits from the screen, clip
     * and map sizes. With a 176 by 208 screen, no borders and 16-pixel tiles, drawWidth 176 is a
     * whole number of tiles, so viewWidth is 176, maxTileX 11, viewTilesX 12 and viewPixelsX 192.
     * It must run after the map and tile sizes are known and before createMapBuffer.
     */
    protected static void calcViewport() {
        if (cameraDirty) {
            if (clipRelative) {
                clipLeftPx = (short) (rawClipLeft * tileWidth << 1 >> 7);
                clipTopPx = (short) (rawClipTop * tileHeight << 1 >> 7);
                clipRightPx = (short) (rawClipRight * tileWidth << 1 >> 7);
                clipBottomPx = (short) (rawClipBottom * tileHeight << 1 >> 7);
            } else {
                clipLeftPx = rawClipLeft;
                clipTopPx = rawClipTop;
                clipRightPx = rawClipRight;
                clipBottomPx = rawClipBottom;
            }
            cameraDirty = false;
        }

        drawWidth = screenWidth - clipLeftPx - clipRightPx;
        drawHeight = screenHeight - clipTopPx - clipBottomPx;
        halfWidth = drawWidth >> 1;
        halfHeight = drawHeight >> 1;
        halfWidthFixed = halfWidth << 7;
        halfHeightFixed = halfHeight << 7;
        mapPixelWidth = mapWidthTiles * tileWidth;
        mapPixelHeight = mapHeightTiles * tileHeight;

        if (drawWidth % tileWidth == 0) {
            viewWidth = drawWidth;
        } else {
            viewWidth = drawWidth + tileWidth;
        }

        if (drawHeight % tileHeight == 0) {
            viewHeight = drawHeight;
        } else {
            viewHeight = drawHeight + tileHeight;
        }

        // For a 40-tile map in that setup, minScrollX is 176 << 6, i.e. 88 pixels in fixed point,
        // and maxScrollX is 640 * 128 - 11264, i.e. pixel 552, so a clamped center stays 88 pixels
        // from each edge.
        minScrollX = drawWidth << 6;
        maxScrollX = (mapPixelWidth << 7) - minScrollX;
        minScrollY = drawHeight << 6;
        maxScrollY = (mapPixelHeight << 7) - minScrollY;
        maxTileX = viewWidth / tileWidth;
        maxTileY = viewHeight / tileHeight;
        paintBottom = 0;
        paintRight = 0;
        paintTop = 0;
        paintLeft = 0;
        viewTilesX = maxTileX + 1;
        viewTilesY = maxTileY + 1;
        viewPixelsX = viewTilesX * tileWidth;
        viewPixelsY = viewTilesY * tileHeight;
    }

    /**
     * Keeps the target center inside the scroll limits computed by calcViewport.
     */
    protected static void clampCamera() {
        if (desiredX < minScrollX) {
            desiredX = minScrollX;
        } else if (desiredX > maxScrollX) {
            desiredX = maxScrollX;
        }

        if (desiredY < minScrollY) {
            desiredY = minScrollY;
        } else if (desiredY > maxScrollY) {
            desiredY = maxScrollY;
        }
    }

    /**
     * Takes a target center in map pixels; cameraOffsetY is added to y before the shift, so y +
     * cameraOffsetY is what becomes fixed point. In snap modes 1 and 5 the camera jumps when the
     * target is more than one view away, when a reset is pending, or when a jump was requested.
     * The smoothed center is set to the target, so updateCamera has nothing to ease.
     */
    public static void setCameraTarget(int x, int y) {
        desiredX = x << 7;
        desiredY = y + cameraOffsetY << 7;
        clampCamera();

        if (cameraMode == 1 || cameraMode == 5) {
            if (Math.abs(cameraSmoothX - desiredX) > viewWidth << 7 || Math.abs(cameraSmoothY - desiredY) > viewHeight << 7 || cameraReset) {
                cameraJump = true;
            }

            if (cameraJump) {
                // Target x 100 gives 12800; subtracting halfWidthFixed 11264 for a 176-pixel draw
                // area and shifting back gives cameraX 12.
                cameraX = desiredX - halfWidthFixed >> 7;
                cameraY = desiredY - halfHeightFixed >> 7;
                cameraMoved = true;
                cameraReset = true;
                cameraJump = false;
            }

            cameraSmoothX = desiredX;
            cameraSmoothY = desiredY;
        }

        cameraActive = true;
    }

    /**
     * In modes 0 and 4 the smoothed center moves 1/smoothDivisor of the way each tick, so 800
     * fixed-point units away with divisor 8 moves 100. Integer division leaves it up to divisor -
     * 1 units short. The top-left camera pixel is then recomputed and newly exposed tiles are
     * drawn into the map buffer.
     */
    protected static void updateCamera() {
        if (cameraActive) {
            if (cameraMode == 0 || cameraMode == 4) {
                deltaX = desiredX - cameraSmoothX;
                deltaY = desiredY - cameraSmoothY;
                cameraSmoothX += deltaX / smoothDivisor;
                cameraSmoothY += deltaY / smoothDivisor;
            }

            cameraX = cameraSmoothX - halfWidthFixed >> 7;
            cameraY = cameraSmoothY - halfHeightFixed >> 7;

            if (!noMap) {
                updateScrollTiles();
            }
        }
    }

    /**
     * Applies pending blank requests. During play it then rewinds the command buffer before
     * Logger.tick and the camera update, so commands written this tick start from the beginning of
     * the buffer.
     */
    protected static void tick() {
        if (blankRequested) {
            blankScreen = true;
            blankRequested = false;
        }

        if (unblankRequested) {
            blankScreen = false;
            unblankRequested = false;
        }

        if (gameActive) {
            resetState();
            Logger.tick();
            updateCamera();
        }
    }

    /**
     * Draws nothing while paused, and fills a blank screen with black instead of drawing the map.
     * Recorded commands are replayed on top when commandsPending is set.
     */
    protected static void drawMap(BaseCanvas canvas) {
        if (paused) {
            return;
        }

        if (!blankScreen) {
            if (!noMap) {
                drawMapBuffer(canvas);
            }
        } else {
            canvas.setClip(0, 0, CGame.gameCanvas.getWidth(), CGame.gameCanvas.getHeight());
            canvas.setColor(0, 0, 0);
            canvas.fillRect(0, 0, CGame.gameCanvas.getWidth(), CGame.gameCanvas.getHeight());
        }

        if (commandsPending) {
            drawPass = 0;
            renderAll(canvas, false);
        }
    }

    /**
     * Row-major cell index: x 3, y 2 on a 40-wide map gives 83. The remap through Logger.mapValue
     * keeps only the low 8 bits of the replaced coordinate.
     */
    public static int getTileIndex(int x, int y) {
        if (layerMode == 0) {
            if (layerCount > 0 && gameActive) {
                y = Logger.mapValue(layerIndex, y) & 0xFF;
            }
        } else if (layerMode == 2 && layerCount > 0 && gameActive) {
            x = Logger.mapValue(layerIndex, x) & 0xFF;
        }

        return x + y * mapWidthInit;
    }

    /**
     * Reads record 1 of the "reg" store: a little-endian int key, a registered byte, a value byte
     * and an option byte. The store is opened without creating it, and any exception, such as the
     * store not existing yet, is ignored.
     */
    static void loadRegistration() {
        Object obj = null;
        int state = 0;

        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("").append("reg").toString(), false);
            store.getNumRecords();
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            registrationKey = readInt(bais);
            registered = bais.read() != 0;
            registryValue = bais.read();

            if (bais.read() != 0) {
                registryOption = true;
            }

            store.closeRecordStore();
        } catch (Exception ex2) {
        }
    }

    /**
     * Writes the same four-field layout that loadRegistration reads, with the registered byte set
     * to 1 only when stateValue is 999. It replaces record 1 if the store has records and adds it
     * otherwise; errors are ignored.
     */
    static void saveRegistration(int value) {
        Object obj = null;
        int state = 0;

        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("").append("reg").toString(), true);
            int recordCount = store.getNumRecords();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeInt(baos, registrationKey);

            if (stateValue == 999) {
                baos.write(1);
            } else {
                baos.write(0);
            }

            baos.write(value);

            if (registryOption) {
                baos.write(1);
            } else {
                baos.write(0);
            }

            byte[] data = baos.toByteArray();

            if (recordCount > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ex2) {
        }
    }

    /**
     * With all set, each layer is closed and reset and the stack itself is dropped, so later calls
     * return at once; otherwise the layers are only reset.
     */
    public static void releaseLayers(boolean all) {
        if (layerStack == null) {
            return;
        }

        if (all) {
            for (int li = 0; li < layerStack.length; li++) {
                if (layerStack[li] != null) {
                    layerStack[li].close();
                    layerStack[li].reset();
                }
            }
            layerStack = null;
        } else {
            for (int li = 0; li < layerStack.length; li++) {
                if (layerStack[li] != null) {
                    layerStack[li].reset();
                }
            }
        }
    }

    /**
     * Allocates the map buffer one tile larger than the view in each direction, and a tile cache
     * with one slot per buffer tile. Every slot starts at -1, so each is drawn on first use, and
     * cameraReset makes the next update draw the whole window.
     */
    public static void createMapBuffer() {
        int cols = viewTilesX;
        int rows = viewTilesY;

        tileCache = null;
        tileCacheExtra = null;
        cameraReset = true;

        try {
            mapBuffer = null;
            mapGraphics = null;

            if (mapBuffer == null) {
                mapBuffer = Image.createImage(viewWidth + tileWidth, viewHeight + tileHeight);
            }
        } catch (NullPointerException ex) {
        }

        mapGraphics = new GfxPainter(mapBuffer);
        tileCache = new short[cols * rows];

        if (layersSupported) {
            tileCacheExtra = new short[cols * rows];
        }

        for (int idx = 0; idx < cols * rows; idx++) {
            tileCache[idx] = -1;
            if (layersSupported) {
                tileCacheExtra[idx] = -1;
            }
        }
    }

    /**
     * Redraws every visible tile into the buffer when the camera moved or a reset is pending,
     * though drawTile's cache still skips slots already showing the right cell. Buffer slots wrap,
     * so tile column 12 with 12 slots lands in slot 0.
     */
    static void drawVisibleTiles() {
        int cols = viewTilesX;
        int rows = viewTilesY;

        if (!cameraReset && !cameraMoved && cameraX == lastCameraX && cameraY == lastCameraY) {
            return;
        }

        lastCameraX = cameraX;
        lastCameraY = cameraY;
        cameraReset = false;
        tileColStart = cameraX / tileWidth;
        tileRowStart = cameraY / tileHeight;
        int colEnd = tileColStart + cols;

        // Columns and rows beyond the map edge are not drawn.
        if (colEnd > mapWidthTiles) {
            colEnd = mapWidthTiles;
        }

        int rowEnd = tileRowStart + rows;

        if (rowEnd > mapHeightTiles) {
            rowEnd = mapHeightTiles;
        }

        int bufferCol;
        int firstBufferRow;

        // In camera mode 2 the buffer does not wrap, so slots start at 0.
        if (cameraMode != 2) {
            bufferCol = tileColStart % cols;
            firstBufferRow = tileRowStart % rows;
        } else {
            bufferCol = 0;
            firstBufferRow = 0;
        }

        for (int col = tileColStart; col < colEnd; col++) {
            int bufferRow = firstBufferRow;

            for (int row = tileRowStart; row < rowEnd; row++) {
                drawTile(col, row, bufferCol, bufferRow, -1, null);

                if (++bufferRow == rows) {
                    bufferRow = 0;
                }
            }

            if (++bufferCol == cols) {
                bufferCol = 0;
            }
        }

        lastTileCol = tileColStart;
        lastTileRow = tileRowStart;
    }

    // Redraws only the tile columns and rows that scrolled into view since the last frame
    static void updateScrollTiles() {
        int colEnd = 0;
        int newColStart = -1;
        int scrolledLeft = 0;
        int scrolledRight = 0;
        int scrolledUp = 0;
        int scrolledDown = 0;

        tileColStart = cameraX / tileWidth;
        tileRowStart = cameraY / tileHeight;

        // Nothing is drawn while the camera's top-left lies above or to the left of the map.
        if (tileColStart >= 0 && tileRowStart >= 0) {
            // A move of less than one buffer width and height, with no pending reset, is handled
            // incrementally; anything larger falls through to drawVisibleTiles.
            if (tileColStart - lastTileCol < viewTilesX && tileColStart - lastTileCol > -viewTilesX && tileRowStart - lastTileRow < viewTilesY && tileRowStart - lastTileRow > -viewTilesY && !cameraReset) {
                int bufferCol = tileColStart % viewTilesX;
                int firstBufferCol = bufferCol;
                int firstBufferRow = tileRowStart % viewTilesY;

                if (lastTileCol != tileColStart) {
                    int count;

                    // Scrolling right exposes columns starting one buffer width past the old first
                    // column. Going from column 10 to 12 with 12 slots makes columns 22 and 23
                    // new; the loop starts at column 12 in slot 0 and reaches column 22 in slot
                    // 10.
                    if (lastTileCol < tileColStart) {
                        newColStart = lastTileCol + viewTilesX;
                        count = tileColStart - lastTileCol;
                        scrolledRight = 1;
                    } else {
                        // Scrolling left exposes the columns from the new first column up to the
                        // old one, and every column in the loop range is drawn.
                        count = lastTileCol - tileColStart;
                        newColStart = tileColStart;
                        scrolledLeft = 1;
                    }

                    if (count > viewTilesX) {
                        count = viewTilesX;
                    }

                    colEnd = newColStart + count;
                    int rowEnd = tileRowStart + viewTilesY;

                    if (colEnd > mapWidthTiles) {
                        colEnd = mapWidthTiles;
                    }

                    if (rowEnd > mapHeightTiles) {
                        rowEnd = mapHeightTiles;
                    }

                    for (int col = tileColStart; col < colEnd; col++) {
                        if (scrolledRight != 0 && col >= newColStart || scrolledLeft != 0) {
                            int bufferRow = firstBufferRow;

                            for (int row = tileRowStart; row < rowEnd; row++) {
                                drawTile(col, row, bufferCol, bufferRow, -1, null);
                                bufferRow++;

                                if (bufferRow == viewTilesY) {
                                    bufferRow = 0;
                                }
                            }
                        }

                        bufferCol++;

                        if (bufferCol == viewTilesX) {
                            bufferCol = 0;
                        }
                    }
                }

                if (lastTileRow != tileRowStart) {
                    int newRowStart;
                    int count;

                    // Rows work like columns: scrolling down exposes rows starting one buffer
                    // height past the old first row, and scrolling up exposes the rows from the
                    // new first row.
                    if (lastTileRow < tileRowStart) {
                        newRowStart = lastTileRow + viewTilesY;
                        count = tileRowStart - lastTileRow;
                        scrolledDown = 1;
                    } else {
                        count = lastTileRow - tileRowStart;
                        newRowStart = tileRowStart;
                        scrolledUp = 1;
                    }

                    // The row pass covers only the columns the column pass did not draw. After a
                    // left scroll it starts at colEnd and continues the slot count; after a right
                    // scroll it stops at newColStart, with the slot reset to the first one.
                    int colFrom = tileColStart;

                    if (lastTileCol > tileColStart) {
                        colFrom = colEnd;
                    }

                    int colTo = tileColStart + viewTilesX;

                    if (lastTileCol < tileColStart) {
                        colTo = newColStart;
                        bufferCol = firstBufferCol;
                    }

                    if (count > viewTilesY) {
                        count = viewTilesY;
                    }

                    int rowEnd = newRowStart + count;

                    if (colTo > mapWidthTiles) {
                        colTo = mapWidthTiles;
                    }

                    if (rowEnd > mapHeightTiles) {
                        rowEnd = mapHeightTiles;
                    }

                    for (int col = colFrom; col < colTo; col++) {
                        int bufferRow = firstBufferRow;

                        for (int row = tileRowStart; row < rowEnd; row++) {
                            // Scrolling down draws only the rows from newRowStart on; scrolling up
                            // draws every row before rowEnd.
                            if (scrolledDown != 0 && row >= newRowStart || scrolledUp != 0) {
                                drawTile(col, row, bufferCol, bufferRow, -1, null);
                            }

                            bufferRow++;

                            if (bufferRow == viewTilesY) {
                                bufferRow = 0;
                            }
                        }

                        bufferCol++;

                        if (bufferCol == viewTilesX) {
                            bufferCol = 0;
                        }
                    }
                }

                lastTileCol = tileColStart;
                lastTileRow = tileRowStart;
                return;
            }

            drawVisibleTiles();
            return;
        }
    }

    /**
     * Draws one map cell. Without a target canvas, screenX and screenY are buffer slots and the
     * cell goes into the map buffer, skipped when the cache already shows the same raw value. With
     * a target canvas they are pixel positions, and the tile is drawn there directly, uncached and
     * clipped to the screen border.
     */
    private static void drawTile(int tileX, int tileY, int screenX, int screenY, int layerId, BaseCanvas targetCanvas) {
        if (loadFlag != 0) {
            return;
        }

        int botFlip = -1;
        int botIndex = -1;
        int botRaw = -1;
        int mapIndex = getTileIndex(tileX, tileY);
        int yIndex = screenY;

        if (yIndex < 0) {
            yIndex = 0;
        }

        int cacheIndex = screenX + yIndex * viewTilesX;

        if (mapIndex >= 0 && cacheIndex >= 0) {
            int raw;
            int tileFlip;
            int tileIndex;

            // The top bits of a map cell hold the flip mode, the rest the tile number
            if (isByteMap) {
                if (mapIndex >= mapTiles8.length) {
                    return;
                }

                // A byte 0xC5 gives flip 3 and tile 5; in the 16-bit branch, 0x4010 gives flip 1
                // and tile 16.
                raw = mapTiles8[mapIndex] & 0xff;
                tileFlip = raw >>> 6;
                tileIndex = raw & 0x3f;
            } else {
                if (mapIndex >= mapTiles16.length) {
                    return;
                }

                raw = mapTiles16[mapIndex] & 0xffff;
                tileFlip = raw >>> 14;
                tileIndex = raw & 0x3fff;
            }

            // Direct draws skip tile 0 and ignore the botlay layer.
            if (targetCanvas != null) {
                if (tileIndex != 0) {
                    drawTileImage(screenX, screenY, tileIndex, tileFlip, -1, targetCanvas);
                }
                return;
            }

            // The botlay cell at the same index is read so that the cache comparison covers both
            // layers.
            if (layersSupported && botlayEnabled) {
                if (botlayIsByteMap) {
                    if (botlayTiles8 == null) {
                        return;
                    }

                    if (mapIndex < 0 || mapIndex >= botlayTiles8.length) {
                        return;
                    }

                    botRaw = botlayTiles8[mapIndex] & 0xff;
                    botFlip = botRaw >>> 6;
                    botIndex = botRaw & 0x3f;
                } else {
                    if (botlayTiles16 == null) {
                        return;
                    }

                    if (mapIndex < 0 || mapIndex >= botlayTiles16.length) {
                        return;
                    }

                    botRaw = botlayTiles16[mapIndex] & 0xffff;
                    botFlip = botRaw >>> 14;
                    botIndex = botRaw & 0x3fff;
                }
            }

            if (tileCache == null) {
                return;
            }

            // With two layers, a slot is redrawn when either layer's raw value differs from what
            // the slot shows.
            if (layersSupported && botlayEnabled) {
                if (tileCache[cacheIndex] == raw && tileCacheExtra[cacheIndex] == botRaw) {
                    return;
                }

                tileCacheExtra[cacheIndex] = (short) botRaw;
            } else if (tileCache[cacheIndex] == raw) {
                return;
            }

            tileCache[cacheIndex] = (short) raw;
            int px = screenX * tileWidth;
            int py = screenY * tileHeight;

            if (layersSupported && botlayEnabled) {
                // The botlay tile is drawn first and the main tile over it; a main tile of 0
                // leaves the botlay visible.
                drawTileImage(px, py, botIndex, botFlip, 1, targetCanvas);

                if (tileIndex != 0) {
                    drawTileImage(px, py, tileIndex, tileFlip, 0, targetCanvas);
                }
            } else {
                drawTileImage(px, py, tileIndex, tileFlip, 0, targetCanvas);
            }
            return;
        }
    }

    /**
     * Finds a tile's place in its source image and draws it clipped to one tile. Main-layer
     * numbers below baseTileCount come from the base set and the rest from the tileset: with 32
     * base tiles, 10 tileset columns and 16-pixel tiles, tile 40 is tileset tile 8 at x 128, y 0.
     * layerHint 1 takes the botlay image instead.
     */
    public static void drawTileImage(int x, int y, int tileIndex, int flipMode, int layerHint, BaseCanvas canvas) {
        boolean isBaseSet = layerHint == 0 || layerHint == -1;
        Image sourceImg = baseSetImage;

        if (canvas == null) {
            canvas = mapGraphics;
        }

        int xStart;
        int yStart;

        if (layersSupported && layerHint == 1) {
            sourceImg = botlayImage;
            xStart = tileIndex % botlayColumns * tileWidth;
            yStart = tileIndex / botlayColumns * tileHeight;
        } else {
            // Without a base set image the tileset is the source; loadGame sets baseTileCount to 0
            // when no base set is named, so each number is then a tileset index.
            if (baseSetImage == null) {
                sourceImg = tilesetImage;
            }

            if (tileIndex >= baseTileCount) {
                int tilesetIndex = tileIndex - baseTileCount;
                sourceImg = tilesetImage;
                xStart = tilesetIndex % tilesetColumns * tileWidth;
                yStart = tilesetIndex / tilesetColumns * tileHeight;
            } else {
                xStart = tileIndex % baseColumns * tileWidth;
                yStart = tileIndex / baseColumns * tileHeight;
            }
        }

        if (sourceImg == null) {
            return;
        }

        int drawX = x;
        int drawY = y;
        int clipW = tileWidth;
        int clipH = tileHeight;

        // layerHint -1 marks a direct draw, which is clipped to the screen minus its borders
        // rather than to the whole tile.
        if (layerHint == -1) {
            if (drawX <= clipLeftPx) {
                clipW -= clipLeftPx - drawX;
                drawX = clipLeftPx;
            }

            if (drawY <= clipTopPx) {
                clipH -= clipTopPx - drawY;
                drawY = clipTopPx;
            }

            if (drawX + clipW > screenWidth - clipRightPx) {
                clipW = screenWidth - clipRightPx - drawX;
            }

            if (drawY + clipH > screenHeight - clipBottomPx) {
                clipH = screenHeight - clipBottomPx - drawY;
            }

            canvas.setClip(drawX, drawY, clipW, clipH);
        } else {
            canvas.setClip(x, y, tileWidth, tileHeight);
        }

        int imgW = sourceImg.getWidth();
        int imgH = sourceImg.getHeight();

        // The flip mode goes to drawImage as its transform, and for flipped modes the source
        // offset is measured from the image's far edge. A 256-pixel-wide image with xStart 32 and
        // 16-pixel tiles is placed at x - 208 in mode 1; mode 2 does the same for y and mode 3 for
        // both, while other values draw nothing.
        switch (flipMode) {
            case 0: {
                canvas.drawImage(sourceImg, x - xStart, y - yStart, 0, isBaseSet);
                break;
            }
            case 1: {
                canvas.drawImage(sourceImg, x - (imgW - xStart - tileWidth), y - yStart, 1, isBaseSet);
                break;
            }
            case 2: {
                canvas.drawImage(sourceImg, x - xStart, y - (imgH - yStart - tileHeight), 2, isBaseSet);
                break;
            }
            case 3: {
                canvas.drawImage(sourceImg, x - (imgW - xStart - tileWidth), y - (imgH - yStart - tileHeight), 3, isBaseSet);
                break;
            }
            default:
                break;
        }
    }

    // Draws the wrapped map buffer in four quadrants, leaving out the area covered by the paint rectangle
    protected static void drawMapBuffer(BaseCanvas gfx) {
        // While loadFlag is set, the buffer is copied as it is at the origin.
        if (loadFlag != 0) {
            gfx.setClip(0, 0, viewWidth, viewHeight);
            gfx.drawImage(mapBuffer, 0, 0, 0, false);
            return;
        }

        int ox;
        int oy;

        // The buffer wraps every viewPixelsX, so its copy starts at minus cameraX modulo that:
        // cameraX 200 with a 192-pixel wrap gives ox -8. Mode 2 instead centers the unwrapped
        // buffer in the draw area.
        if (cameraMode != 2) {
            ox = -cameraX % viewPixelsX;
            oy = -cameraY % viewPixelsY;
        } else {
            ox = drawWidth - viewWidth >> 1;
            oy = drawHeight - viewHeight >> 1;
        }

        short minX = clipLeftPx;
        short minY = clipTopPx;
        short maxX = (short) (minX + drawWidth);
        short maxY = (short) (minY + drawHeight);

        // A paint rectangle covering the whole draw area leaves nothing to draw.
        if (paintLeft <= minX && paintTop <= minY && paintBottom >= maxY && paintRight >= maxX) {
            return;
        }

        short paintL = paintLeft;
        short paintR = paintRight;
        short paintT = paintTop;
        short paintB = paintBottom;

        if (paintL < minX) {
            paintL = minX;
        }
        if (paintT < minY) {
            paintT = minY;
        }
        if (paintR > maxX) {
            paintR = maxX;
        }
        if (paintB > maxY) {
            paintB = maxY;
        }

        // Four copies of the buffer, placed one wrap apart in each direction, cover the draw area
        // whatever the offset; each copy is drawn clipped to its share of the screen.
        int x1 = ox + minX;
        int y1 = oy + minY;
        short x2 = (short) (x1 + viewPixelsX);
        short y2 = (short) (y1 + viewPixelsY);
        short x3 = (short) (x2 + viewPixelsX);
        short y3 = (short) (y2 + viewPixelsY);

        for (int quad = 4; quad != 0; quad--) {
            short qMinX;
            short qMaxX;
            short qMinY;
            short qMaxY;

            switch (quad) {
                case 1: {
                    qMinX = x2;
                    qMaxX = x3;
                    qMinY = y2;
                    qMaxY = y3;
                    break;
                }
                case 2: {
                    qMinX = (short) x1;
                    qMaxX = x2;
                    qMinY = y2;
                    qMaxY = y3;
                    break;
                }
                case 3: {
                    qMinX = x2;
                    qMaxX = x3;
                    qMinY = (short) y1;
                    qMaxY = y2;
                    break;
                }
                default: {
                    qMinX = (short) x1;
                    qMaxX = x2;
                    qMinY = (short) y1;
                    qMaxY = y2;
                    break;
                }
            }

            short qdx = qMinX;
            short qdy = qMinY;

            if (qMinX < minX) {
                qMinX = minX;
            }

            if (qMinY < minY) {
                qMinY = minY;
            }

            if (qMaxX > maxX) {
                qMaxX = maxX;
            }

            if (qMaxY > maxY) {
                qMaxY = maxY;
            }

            // A quadrant that overlaps the paint rectangle is drawn as up to four strips: above
            // the rectangle, to its left, to its right, and below it.
            if (qMaxX > paintL && qMinX < paintR && qMinY < paintB && qMaxY > paintT) {
                if (qMaxX - qMinX > 0 && paintT - qMinY > 0) {
                    gfx.setClip(qMinX, qMinY, qMaxX - qMinX, paintT - qMinY);
                    gfx.drawImage(mapBuffer, qdx, qdy, 0, false);
                }

                if (paintL - qMinX > 0 && qMaxY - paintT > 0) {
                    gfx.setClip(qMinX, paintT, paintL - qMinX, qMaxY - paintT);
                    gfx.drawImage(mapBuffer, qdx, qdy, 0, false);
                }

                if (qMaxX - paintR > 0 && qMaxY - paintT > 0) {
                    gfx.setClip(paintR, paintT, qMaxX - paintR, qMaxY - paintT);
                    gfx.drawImage(mapBuffer, qdx, qdy, 0, false);
                }

                if (paintR - paintL > 0 && qMaxY - paintB > 0) {
                    gfx.setClip(paintL, paintB, paintR - paintL, qMaxY - paintB);
                    gfx.drawImage(mapBuffer, qdx, qdy, 0, false);
                }
            } else {
                gfx.setClip(minX, minY, qMaxX - minX, qMaxY - minY);
                gfx.drawImage(mapBuffer, qdx, qdy, 0, false);
            }
        }
    }

    /**
     * Draws the map cells overlapping a region straight onto canvas, without the buffer, placed
     * from the camera as the screen shows them. With cameraX 200, no border and 16-pixel tiles,
     * offX is -8, alignedX is 192 and the first column is 12, so column 12 lands at pixel -8.
     */
    public static void drawMapRegion(BaseCanvas canvas, int left, int right, int top, int bottom) {
        int regionLeft = left + clipLeftPx;
        int regionRight = right + clipLeftPx;
        int regionTop = top + clipTopPx;
        int regionBottom = bottom + clipTopPx;

        int tileW = tileWidth;
        int tileH = tileHeight;
        int startX = cameraX - clipLeftPx;
        int startY = cameraY - clipTopPx;
        int offX = -(startX % tileW);
        int offY = -(startY % tileH);
        int alignedX = startX / tileW * tileW;
        int alignedY = startY / tileH * tileH;
        int firstCol = startX / tileW;

        if (firstCol < 0) {
            firstCol = 0;
        }

        int firstRow = startY / tileH;

        if (firstRow < 0) {
            firstRow = 0;
        }

        // Two extra columns and rows cover the partly visible tiles at both edges.
        int colEnd = firstCol + viewPixelsX / tileW + 2;

        if (colEnd > mapWidthTiles) {
            colEnd = mapWidthTiles;
        }

        int rowEnd = firstRow + viewPixelsY / tileH + 2;

        if (rowEnd > mapHeightTiles) {
            rowEnd = mapHeightTiles;
        }

        for (int tx = firstCol; tx < colEnd; tx++) {
            int px = offX + tx * tileW - alignedX;

            for (int ty = firstRow; ty < rowEnd; ty++) {
                int py = offY + ty * tileH - alignedY;

                if (px + tileW > regionLeft && px < regionRight && py < regionBottom && py + tileH > regionTop) {
                    drawTile(tx, ty, px, py, -1, canvas);
                }
            }
        }
    }

    /**
     * Marks every stored and dynamic text as unmeasured, so the next width or height query
     * measures it again with the current fonts.
     */
    public static void resetTileCache() {
        for (int i = 0; i < textCount; i++) {
            textWidths[i] = -1;
        }

        if (Logger.dynamicTexts != null) {
            for (int i = 0; i < Logger.dynamicTexts.length; i++) {
                Logger.dynamicWidths[i] = -1;
            }
        }
    }

    /**
     * Negative ids set a Logger dynamic text, and other ids overwrite text in place in textBytes;
     * either way a '|' is added unless the text already ends with one. The new text plus its '|'
     * must fit the slot up to textOffsets[textId + 1], since writing continues past it otherwise.
     * For example, "Hello" in a 10-byte slot becomes "Hello|" followed by a 0.
     */
    public static void setText(int textId, String text) {
        if (textId < 0) {
            int len = text.length();

            if (len != 0 && text.charAt(len - 1) == '|') {
                Logger.setDynamicText(-textId, text);
            } else {
                Logger.setDynamicText(-textId, new StringBuffer().append(text).append('|').toString());
            }
            return;
        }

        int pos = textOffsets[textId];
        int len = text.length();

        for (int i = 0; i < text.length(); i++) {
            textBytes[pos++] = (byte) text.charAt(i);
        }

        if (len == 0 || text.charAt(len - 1) != '|') {
            textBytes[pos++] = 124;
        }

        // A 0 ends a text that is shorter than its slot; a text that fills the slot exactly needs
        // none.
        if (pos != textOffsets[textId + 1]) {
            textBytes[pos] = 0;
        }

        textWidths[textId] = -1;
    }

    /**
     * Length without the closing '|'. Bytes are counted up to a 0 or the slot end, starting from
     * -1, so "Hello|" gives 5. Dynamic texts use their array length minus one, and any exception
     * gives 0.
     */
    public static int getTextLength(int textId) {
        try {
            if (textId < 0) {
                if (useCopiedTexts) {
                    return copiedTexts[-textId].length - 1;
                }
                return Logger.dynamicTexts[-textId].length - 1;
            }

            int end = textOffsets[textId + 1];
            int start = textOffsets[textId];
            int len = -1;

            while (start < end && textBytes[start] != 0) {
                start++;
                len++;
            }

            if (len <= 0) {
                return 0;
            }
            return len;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Measures again when no width is stored or the font bits in the flags differ from
     * currentFont, then returns the width from the store chosen by the id's sign and
     * useCopiedTexts.
     */
    public static int getTextWidth(int textId) {
        if ((textId < 0 ? (useCopiedTexts ? copiedWidths[-textId] : Logger.dynamicWidths[-textId]) : textWidths[textId]) == -1
                || ((textId < 0 ? (useCopiedTexts ? copiedFlags[-textId] : Logger.dynamicFlags[-textId]) : textFlags[textId]) & 0x1f) != currentFont) {
            measureText(textId, currentFont);
        }

        return textId < 0 ? (useCopiedTexts ? copiedWidths[-textId] : Logger.dynamicWidths[-textId]) : textWidths[textId];
    }

    /**
     * Runs the same check as getTextWidth, then returns the measured height.
     */
    public static int getTextHeight(int textId) {
        if ((textId < 0 ? (useCopiedTexts ? copiedWidths[-textId] : Logger.dynamicWidths[-textId]) : textWidths[textId]) == -1
                || ((textId < 0 ? (useCopiedTexts ? copiedFlags[-textId] : Logger.dynamicFlags[-textId]) : textFlags[textId]) & 0x1f) != currentFont) {
            measureText(textId, currentFont);
        }

        return textId < 0 ? (useCopiedTexts ? copiedHeights[-textId] : Logger.dynamicHeights[-textId]) : textHeights[textId];
    }

    /**
     * Stored bytes become chars by a plain cast, so bytes from 0x80 up give chars with the high
     * bits set; wrapText masks with 0xff before comparing.
     */
    public static String getTextString(int textId) {
        if (textId < 0) {
            return Logger.getDynamicText(-textId);
        }

        int len = getTextLength(textId);
        int start = textOffsets[textId];
        char[] chars = new char[len];

        for (int i = 0; i < len; i++) {
            chars[i] = (char) textBytes[start + i];
        }

        return new String(chars, 0, len);
    }

    /**
     * Loads a text file unless it is already the current one. The .txt extension replaces any
     * other, so "level1.dat" reads "level1.txt". The file holds a little-endian int that, when
     * above 65535, selects 32-bit offsets instead of 16-bit ones, then the text count, count + 1
     * offsets, and the bytes up to the last offset. Progress runs from 0 to 50 when this call
     * started the loading screen, and from 40 to 60 when loadGame did.
     */
    public static boolean loadText(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            fileName = "text.txt";
        }

        if (currentTextFile == null) {
            currentTextFile = "";
        }

        if (fileName.compareTo(currentTextFile) == 0) {
            return true;
        }

        textReady = false;
        textCount = 0;
        textWidths = null;
        textHeights = null;
        textBytes = null;
        textOffsets = null;
        currentFont = 0;
        currentTextFile = fileName;

        int ownsLoading = 0;

        if (!loading) {
            loading = true;
            ownsLoading = 1;
            setLoadProgress(0);
        }

        int dotPos = currentTextFile.lastIndexOf(46);
        String filePath;

        if (dotPos != -1) {
            filePath = new StringBuffer().append(currentTextFile.substring(0, dotPos)).append(".txt").toString();
        } else {
            filePath = new StringBuffer().append(currentTextFile).append(".txt").toString();
        }

        InputStream istream = openResource(new StringBuffer().append("/").append(filePath).toString());

        try {
            int largeFileFlag = readInt(istream);
            textCount = readInt(istream);
            textOffsets = new int[textCount + 1];
            textWidths = new short[textCount];
            textHeights = new short[textCount];
            textFlags = new byte[textCount];

            if (largeFileFlag > 65535) {
                for (int i = 0; i <= textCount; i++) {
                    textOffsets[i] = readInt(istream);
                }
            } else {
                for (int i = 0; i <= textCount; i++) {
                    textOffsets[i] = readUnsignedShort(istream);
                }
            }

            int totalBytes = textOffsets[textCount];

            // Two spare bytes after the last text keep the lookahead at pos + 1 after a trailing
            // marker inside the array.
            textBytes = new byte[totalBytes + 2];
            readFully(istream, textBytes, 0, totalBytes);

            int progressDivisor = totalBytes / 5 + 1;

            for (int i = 0; i < totalBytes; i++) {
                byte current = textBytes[i];

                // A space before '?', '!' or ':' becomes a non-breaking space
                if (i > 0 && (current == 63 || current == 33 || current == 58) && textBytes[i - 1] == 32) {
                    // As a signed byte, 0xA0 is -96.
                    textBytes[i - 1] = -96;
                }

                // Progress is reported about five times over the text bytes.
                if (i % progressDivisor == 0) {
                    int progress;

                    if (ownsLoading != 0) {
                        progress = 50 * i / totalBytes;
                    } else {
                        progress = 40 + 20 * i / totalBytes;
                    }

                    setLoadProgress(progress);
                }
            }

            istream.close();
        } catch (Exception ex) {
            stopWithError(new StringBuffer().append("Failed creating text ").append(filePath).toString());
        }

        textStyle = 0;

        // Old measurements belong to the previous file's texts, so all of them are marked
        // unmeasured.
        resetTileCache();

        // Only the call that started the loading screen ends it and clears the pending flags.
        if (ownsLoading != 0) {
            loading = false;
            pendingLoad = false;
            pendingTextLoad = false;
            keepCache = false;
        }

        textReady = true;
        return true;
    }

    // Markup bytes: '^' number placeholder, '|' line break, 0xA4 line height, 0xAA font switch, 0xAC style
    public static void drawMarkupText(BaseCanvas canvas, int fontIndex, int x, int y, int alignX, int alignY, int textId, int number) {
        // An invalid font index falls back to font 0. A single-line text without markup is drawn
        // in one call; anything else is drawn line by line, with each line measured first and then
        // drawn.
        if (fontIndex < 0 || fontIndex >= fonts.length || fonts[fontIndex] == null) {
            fontIndex = 0;
        }

        textStyle = 0;

        int lineHeight = fonts[fontIndex].getHeight();
        // The length includes the closing '|', so 1 means an empty text.
        int length = getTextLength(textId) + 1;

        if (length == 1) {
            return;
        }

        // The text is measured with this font if it is unmeasured or was measured with another
        // font.
        if ((textId < 0 ? (useCopiedTexts ? copiedWidths[-textId] : Logger.dynamicWidths[-textId]) : textWidths[textId]) == -1
                || ((textId < 0 ? (useCopiedTexts ? copiedFlags[-textId] : Logger.dynamicFlags[-textId]) : textFlags[textId]) & 0x1f) != fontIndex) {
            measureText(textId, fontIndex);
        }

        byte flags = textId < 0 ? (useCopiedTexts ? copiedFlags[-textId] : Logger.dynamicFlags[-textId]) : textFlags[textId];

        // Fast path: flag 0x80 (one line), no markup bit 0x20, and either no '^' placeholder or no
        // number to put in it (-999999).
        if ((flags & 0x80) != 0 && ((flags & 0x40) == 0 || number == -999999) && (flags & 0x20) == 0) {
            int start = 0;
            int count = getTextLength(textId);

            if (count <= 0) {
                return;
            }

            // On this path only a font switch at the very start is honoured: byte 0xAA (signed
            // -86) followed by a digit, so '2' selects font 2.
            if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][start] : Logger.dynamicTexts[-textId][start]) : textBytes[textOffsets[textId] + start]) == -86) {
                fontIndex = (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][start + 1] : Logger.dynamicTexts[-textId][start + 1]) : textBytes[textOffsets[textId] + start + 1]) - 48;

                if (fontIndex < 0 || fontIndex >= fonts.length || fonts[fontIndex] == null) {
                    fontIndex = 0;
                }

                start += 2;
                count -= 2;
                lineHeight = fonts[fontIndex].getHeight();
            }

            GlyphFont activeFont = fonts[fontIndex];

            // alignX 1 centers on x and 2 right-aligns; alignY does the same for the whole text
            // height.
            if (alignX == 1) {
                x -= (textId < 0 ? (useCopiedTexts ? copiedWidths[-textId] : Logger.dynamicWidths[-textId]) : textWidths[textId]) >> 1;
            } else if (alignX == 2) {
                x -= textId < 0 ? (useCopiedTexts ? copiedWidths[-textId] : Logger.dynamicWidths[-textId]) : textWidths[textId];
            }

            // The line's baseline sits half a line below y, minus the font's baseline offset.
            int drawY = y + (lineHeight >> 1) - activeFont.baseline;

            if (alignY == 1) {
                drawY -= (textId < 0 ? (useCopiedTexts ? copiedHeights[-textId] : Logger.dynamicHeights[-textId]) : textHeights[textId]) >> 1;
            } else if (alignY == 2) {
                drawY -= textId < 0 ? (useCopiedTexts ? copiedHeights[-textId] : Logger.dynamicHeights[-textId]) : textHeights[textId];
            }

            activeFont.drawChars(canvas, textId < 0 ? (useCopiedTexts ? copiedTexts[-textId] : Logger.dynamicTexts[-textId]) : textBytes, textId < 0 ? start : textOffsets[textId] + start, count, x, drawY, false);
        } else {
            GlyphFont activeFont = fonts[fontIndex];
            // Without a number, '^' draws as itself.
            String numberText = "^";

            if (number != -999999) {
                numberText = Integer.toString(number);
            }

            byte[] numberBytes = new byte[numberText.length()];

            for (int i = numberText.length() - 1; i >= 0; i--) {
                numberBytes[i] = (byte) numberText.charAt(i);
            }

            int segmentStart = 0;
            int lineWidth = 0;
            int lineY = y;

            if (alignY == 1) {
                lineY -= (textId < 0 ? (useCopiedTexts ? copiedHeights[-textId] : Logger.dynamicHeights[-textId]) : textHeights[textId]) >> 1;
            } else if (alignY == 2) {
                lineY -= textId < 0 ? (useCopiedTexts ? copiedHeights[-textId] : Logger.dynamicHeights[-textId]) : textHeights[textId];
            }

            int lineStarted = 0;
            int hasMarkup = 0;
            int savedLineHeight = lineHeight;
            GlyphFont savedFont = activeFont;
            byte savedStyle = textStyle;

            // The first pass over each line adds up its width and applies markup as it goes; at a
            // '|' or the end of the text, the line is aligned and drawn.
            for (int pos = 0; pos < length; pos++) {
                int curChar = (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos]) & 0xff;

                switch (curChar) {
                    case 94:
                        lineWidth += activeFont.stringWidth(numberBytes, 0, -1);
                        hasMarkup = 1;
                        break;
                    case 124:
                        break;
                    // 0xA4 sets the line height to the font height plus the next byte minus 52, so
                    // '6' adds 2 pixels and '4' adds none; before the first line is drawn, it also
                    // moves the start down by half the new height. A marker followed by '|' is
                    // ignored.
                    case 164:
                        if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos + 1] : Logger.dynamicTexts[-textId][pos + 1]) : textBytes[textOffsets[textId] + pos + 1]) == 124) {
                            pos++;
                            break;
                        }

                        lineHeight = activeFont.getHeight()
                                + (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos + 1] : Logger.dynamicTexts[-textId][pos + 1]) : textBytes[textOffsets[textId] + pos + 1])
                                - 52;

                        if (lineStarted == 0) {
                            lineY += lineHeight >> 1;
                        }

                        lineStarted = 1;
                        hasMarkup = 1;
                        pos++;
                        break;
                    // 0xAA switches to the font given by the next byte minus 48, falling back to
                    // font 0.
                    case 170:
                        if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos + 1] : Logger.dynamicTexts[-textId][pos + 1]) : textBytes[textOffsets[textId] + pos + 1]) == 124) {
                            pos++;
                            break;
                        }

                        int fontIdx = (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos + 1] : Logger.dynamicTexts[-textId][pos + 1]) : textBytes[textOffsets[textId] + pos + 1]) - 48;

                        if (fontIdx >= 0 && fontIdx < fonts.length) {
                            activeFont = fonts[fontIdx];
                        } else {
                            activeFont = fonts[0];
                        }

                        lineHeight = activeFont.getHeight();
                        hasMarkup = 1;
                        pos++;
                        break;
                    // 0xAC sets textStyle to the next byte minus 52.
                    case 172:
                        if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos + 1] : Logger.dynamicTexts[-textId][pos + 1]) : textBytes[textOffsets[textId] + pos + 1]) == 124) {
                            pos++;
                            break;
                        }

                        textStyle = (byte) ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos + 1] : Logger.dynamicTexts[-textId][pos + 1]) : textBytes[textOffsets[textId] + pos + 1]) - 52);
                        hasMarkup = 1;
                        pos++;
                        break;
                    default:
                        lineWidth += activeFont.charWidth(curChar);
                        break;
                }

                if (pos == length - 1 || curChar == 124) {
                    if (lineWidth > 0) {
                        // One pixel is taken off the summed width before aligning.
                        lineWidth--;

                        int drawX = x;
                        int lineEnd = pos;

                        if (alignX == 1) {
                            drawX -= lineWidth >> 1;
                        } else if (alignX == 2) {
                            drawX -= lineWidth;
                        }

                        if (lineStarted == 0) {
                            lineY = lineY + (lineHeight >> 1) - activeFont.baseline;
                            lineStarted = 1;
                        }

                        // A line with no markup or placeholder is drawn in one call.
                        if (hasMarkup == 0) {
                            activeFont.drawChars(canvas, textId < 0 ? (useCopiedTexts ? copiedTexts[-textId] : Logger.dynamicTexts[-textId]) : textBytes, textId < 0 ? segmentStart : textOffsets[textId] + segmentStart, lineEnd - segmentStart, drawX, lineY, false);
                        } else {
                            // Otherwise font, line height and style are restored to their values
                            // at the line start, since measuring changed them, and the line is
                            // drawn in segments between markup bytes.
                            lineHeight = savedLineHeight;
                            activeFont = savedFont;
                            textStyle = savedStyle;

                            int scan;

                            for (scan = segmentStart; scan < lineEnd; scan++) {
                                switch ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][scan] : Logger.dynamicTexts[-textId][scan]) : textBytes[textOffsets[textId] + scan]) & 0xff) {
                                    case 94: {
                                        int afterX = activeFont.drawChars(canvas, textId < 0 ? (useCopiedTexts ? copiedTexts[-textId] : Logger.dynamicTexts[-textId]) : textBytes,
                                                textId < 0 ? segmentStart : textOffsets[textId] + segmentStart, scan - segmentStart, drawX, lineY, false);
                                        drawX = activeFont.drawChars(canvas, numberBytes, 0, numberBytes.length, afterX, lineY, false);
                                        segmentStart = scan + 1;
                                        break;
                                    }
                                    case 164:
                                        if (scan - segmentStart > 0) {
                                            drawX = activeFont.drawChars(canvas, textId < 0 ? (useCopiedTexts ? copiedTexts[-textId] : Logger.dynamicTexts[-textId]) : textBytes,
                                                    textId < 0 ? segmentStart : textOffsets[textId] + segmentStart, scan - segmentStart, drawX, lineY, false);
                                        }

                                        if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][scan + 1] : Logger.dynamicTexts[-textId][scan + 1])
                                                : textBytes[textOffsets[textId] + scan + 1]) == 124) {
                                            scan++;
                                            segmentStart = scan + 1;
                                            break;
                                        }

                                        lineHeight = activeFont.getHeight() + (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][scan + 1] : Logger.dynamicTexts[-textId][scan + 1])
                                                : textBytes[textOffsets[textId] + scan + 1]) - 52;
                                        scan++;
                                        segmentStart = scan + 1;
                                        break;
                                    case 170: {
                                        if (scan - segmentStart > 0) {
                                            drawX = activeFont.drawChars(canvas, textId < 0 ? (useCopiedTexts ? copiedTexts[-textId] : Logger.dynamicTexts[-textId]) : textBytes,
                                                    textId < 0 ? segmentStart : textOffsets[textId] + segmentStart, scan - segmentStart, drawX, lineY, false);
                                        }

                                        if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][scan + 1] : Logger.dynamicTexts[-textId][scan + 1])
                                                : textBytes[textOffsets[textId] + scan + 1]) == 124) {
                                            scan++;
                                            segmentStart = scan + 1;
                                            break;
                                        }

                                        int fontIdx = (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][scan + 1] : Logger.dynamicTexts[-textId][scan + 1])
                                                : textBytes[textOffsets[textId] + scan + 1]) - 48;

                                        if (fontIdx >= 0 && fontIdx < fonts.length) {
                                            activeFont = fonts[fontIdx];
                                        } else {
                                            activeFont = fonts[0];
                                        }

                                        lineHeight = activeFont.getHeight();
                                        scan++;
                                        segmentStart = scan + 1;
                                        break;
                                    }
                                    case 172:
                                        if (scan - segmentStart > 0) {
                                            drawX = activeFont.drawChars(canvas, textId < 0 ? (useCopiedTexts ? copiedTexts[-textId] : Logger.dynamicTexts[-textId]) : textBytes,
                                                    textId < 0 ? segmentStart : textOffsets[textId] + segmentStart, scan - segmentStart, drawX, lineY, false);
                                        }

                                        if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][scan + 1] : Logger.dynamicTexts[-textId][scan + 1])
                                                : textBytes[textOffsets[textId] + scan + 1]) == 124) {
                                            scan++;
                                            segmentStart = scan + 1;
                                            break;
                                        }

                                        textStyle = (byte) ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][scan + 1] : Logger.dynamicTexts[-textId][scan + 1])
                                                : textBytes[textOffsets[textId] + scan + 1]) - 52);
                                        scan++;
                                        segmentStart = scan + 1;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (scan - segmentStart > 0) {
                                activeFont.drawChars(canvas, textId < 0 ? (useCopiedTexts ? copiedTexts[-textId] : Logger.dynamicTexts[-textId]) : textBytes, textId < 0 ? segmentStart : textOffsets[textId] + segmentStart,
                                        scan - segmentStart, drawX, lineY, false);
                            }

                            // The state at the end of the line carries into the next line.
                            savedLineHeight = lineHeight;
                            savedFont = activeFont;
                            savedStyle = textStyle;
                        }
                    }

                    // The next line starts after the '|', one line height lower.
                    hasMarkup = 0;
                    lineWidth = 0;
                    segmentStart = pos + 1;
                    lineY += lineHeight;
                }
            }
        }
    }

    /**
     * Draws the value right-justified in width characters, padded with '0' when padding is 1 and
     * with spaces otherwise, so value 42, width 5, padding 1 draws "00042". Alignment assumes
     * every character is as wide as '0', giving 5 * that width - 1 here. A value with more digits
     * than width is drawn whole.
     */
    public static void drawNumberField(BaseCanvas canvas, int fontIndex, int x, int y, int alignX, int alignY, int value, int width, int padding) {
        GlyphFont activeFont = fonts[fontIndex];

        textStyle = 0;

        int zeroWidth = activeFont.charWidth(48);
        int drawOriginX = x;
        int drawOriginY = y;
        String valueStr = Integer.toString(value);
        int valueLength = valueStr.length();
        int paddingCount = width - valueLength;

        if (paddingCount < 0) {
            paddingCount = 0;
        }

        byte[] tempBytes = new byte[valueLength + paddingCount];

        for (int i = 0; i < paddingCount; i++) {
            tempBytes[i] = (byte) (padding == 1 ? 48 : 32);
        }

        for (int i = 0; i < valueLength; i++) {
            tempBytes[paddingCount + i] = (byte) valueStr.charAt(i);
        }

        int totalWidth;

        if (valueLength < width) {
            totalWidth = width * zeroWidth - 1;
        } else {
            totalWidth = valueLength * zeroWidth - 1;
        }

        if (alignX == 1) {
            drawOriginX -= totalWidth >> 1;
        } else if (alignX == 2) {
            drawOriginX -= totalWidth;
        }

        int fontHeight = activeFont.getHeight();

        drawOriginY = drawOriginY + (fontHeight >> 1) - activeFont.baseline;

        if (alignY == 1) {
            drawOriginY -= fontHeight >> 1;
        } else if (alignY == 2) {
            drawOriginY -= fontHeight;
        }

        activeFont.drawChars(canvas, tempBytes, 0, valueLength + paddingCount, drawOriginX, drawOriginY, true);
    }

    // Stores width, height and flags of a text: low bits font, 0x20 markup, 0x40 number placeholder, 0x80 single line
    private static void measureText(int textId, int fontIndex) {
        // Without fonts nothing is measured, and the stored values stay as they were.
        if (fonts == null) {
            return;
        }

        if (fontIndex < 0 || fontIndex >= fonts.length) {
            fontIndex = 0;
        }

        GlyphFont activeFont = fonts[fontIndex];
        int lineCount = 1;
        int lineWidth = 0;
        int lineHeight = activeFont.getHeight();
        int length = getTextLength(textId);

        textStyle = 0;

        int maxWidth = 0;
        int flags = fontIndex;

        // Widths are summed per line; each '|' starts a new line, and the widest line is kept.
        for (int pos = 0; pos < length; pos++) {
            int curChar = (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos]) & 0xff;

            switch (curChar) {
                // A '^' reserves the width of three '0' characters.
                case 94:
                    lineWidth += 3 * activeFont.charWidth(48);
                    flags |= 0x40;
                    break;
                case 124:
                    lineCount++;

                    if (maxWidth < lineWidth) {
                        maxWidth = lineWidth;
                    }

                    lineWidth = 0;
                    break;
                // Markup bytes take their argument from the next byte and add no width; if that
                // byte is '|', the marker has no effect and the '|' does not start a new line.
                case 164: {
                    pos++;

                    if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos]) == 124) {
                        break;
                    }

                    byte size = textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos];
                    lineHeight = activeFont.getHeight() + size - 52;
                    flags |= 0x20;
                    break;
                }
                case 170: {
                    pos++;

                    if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos]) == 124) {
                        break;
                    }

                    int idx = (textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos]) - 48;

                    if (idx >= 0 && idx < fonts.length) {
                        activeFont = fonts[idx];
                    } else {
                        activeFont = fonts[0];
                    }

                    lineHeight = activeFont.getHeight();
                    flags |= 0x20;
                    break;
                }
                case 172:
                    pos++;

                    if ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos]) == 124) {
                        break;
                    }

                    textStyle = (byte) ((textId < 0 ? (useCopiedTexts ? copiedTexts[-textId][pos] : Logger.dynamicTexts[-textId][pos]) : textBytes[textOffsets[textId] + pos]) - 52);
                    flags |= 0x20;
                    break;
                default:
                    lineWidth += activeFont.charWidth(curChar);
                    break;
            }
        }

        if (maxWidth < lineWidth) {
            maxWidth = (short) lineWidth;
        }

        // The width is the widest line minus the font's spacing. The height is the last line
        // height set times the line count, so "A|BC" in a 10-pixel font is 20 high.
        int width = maxWidth - activeFont.spacing(-1);

        if (textId < 0) {
            if (useCopiedTexts) {
                copiedWidths[-textId] = (short) width;
            } else {
                Logger.dynamicWidths[-textId] = (short) width;
            }
        } else {
            textWidths[textId] = (short) width;
        }

        if (textId < 0) {
            if (useCopiedTexts) {
                copiedHeights[-textId] = (short) (lineHeight * lineCount);
            } else {
                Logger.dynamicHeights[-textId] = (short) (lineHeight * lineCount);
            }
        } else {
            textHeights[textId] = (short) (lineHeight * lineCount);
        }

        // 0x80 marks single-line texts, which drawMarkupText may draw in one call.
        if (lineCount == 1) {
            flags |= 0x80;
        }

        if (textId < 0) {
            if (useCopiedTexts) {
                copiedFlags[-textId] = (byte) flags;
            } else {
                Logger.dynamicFlags[-textId] = (byte) flags;
            }
        } else {
            textFlags[textId] = (byte) flags;
        }
    }

    /**
     * Breaks text textId into lines no wider than boxWidth after $() expansion, and returns the
     * number of lines. Bit 0 of flg joins the lines with '|' into text dat1; otherwise line n goes
     * to text dat1 + n. Bit 1 makes '|' a forced break; otherwise '|' counts as a space and lines
     * may break there.
     */
    public static int wrapText(int flg, int dat1, int textId, int boxWidth) {
        int actLines = 0;
        // The trailing '|' makes sure the last line is emitted.
        String text = expandVariables(new StringBuffer().append(getTextString(textId)).append('|').toString());
        String line = "";
        int lastCutTxt = 0;
        int visibleWidth = 0;
        int pos = 0;
        int wordStart = -1;
        int possibleHyphenPos = -1;
        int length = text.length();
        int startPos = 0;
        GlyphFont font = fonts[currentFont];

        textStyle = 0;
        byte savedStyle = textStyle;

        while (pos < length) {
            char chr = text.charAt(pos);

            switch (chr & 0xff) {
                // A space marks a break point and then falls through to add its width.
                case 32:
                    wordStart = pos;
                default:
                    lastCutTxt += font.charWidth(chr);
                    break;
                case 124:
                    // A forced break sets the width to 9999, so the check below always ends the
                    // line.
                    if ((flg & 2) != 0) {
                        wordStart = -1;
                        lastCutTxt = 9999;
                        break;
                    }

                    wordStart = pos;
                    lastCutTxt += font.charWidth(32);
                    break;
                // '~' marks a break point that takes no width; if a line ends there, a '-' is
                // added, and the '~' itself is removed from every line.
                case 126:
                    wordStart = pos;
                    possibleHyphenPos = pos;
                    break;
                // Markup bytes skip their argument: 0xA4 adds no width, and 0xAA switches the
                // measuring font.
                case 164:
                    pos++;
                    break;
                case 170: {
                    pos++;
                    int idx = text.charAt(pos) - 48;

                    if (idx >= 0 && idx < fonts.length) {
                        font = fonts[idx];
                    }
                    break;
                }
                case 172:
                    pos++;
                    textStyle = (byte) (text.charAt(pos) - 52);
                    break;
            }

            pos++;

            int width = lastCutTxt;

            if (possibleHyphenPos != -1 && possibleHyphenPos == wordStart) {
                width += font.charWidth(45);
            }

            // visibleWidth sums line heights, so while the lines already made are shorter than
            // indentLimit, each line is given indentWidth more pixels; with a limit of 24 and a
            // 12-pixel font, the first two lines are indented.
            if (visibleWidth < indentLimit) {
                width += indentWidth;
            }

            if (width <= boxWidth && pos < length) {
                continue;
            }

            int textLeft;

            // An overlong line breaks at the last break point; otherwise the line ends here,
            // before any '|' that closed it.
            if (width > boxWidth && wordStart != -1) {
                textLeft = wordStart;
            } else {
                textLeft = pos;

                if (text.charAt(pos - 1) == '|') {
                    textLeft--;
                }

                wordStart = textLeft;
            }

            String indentPrefix = "";

            if (visibleWidth < indentLimit) {
                byte currentStyle = textStyle;
                textStyle = savedStyle;

                int indentSize = 0;

                // The indent is built from spaces until it reaches indentWidth pixels; a
                // zero-width space stops the loop after one.
                while (indentSize < indentWidth) {
                    indentPrefix = new StringBuffer().append(indentPrefix).append(' ').toString();
                    indentSize += font.charWidth(32);

                    if (indentSize <= 0) {
                        break;
                    }
                }

                textStyle = currentStyle;
                savedStyle = currentStyle;
            }

            String segment = new StringBuffer().append(indentPrefix).append(text.substring(startPos, textLeft)).toString();

            if (flg < 2) {
                segment = segment.replace('|', ' ');
            }

            StringBuffer lineBuffer = new StringBuffer(segment);

            for (int i = 0; i < lineBuffer.length(); i++) {
                if (lineBuffer.charAt(i) == '~') {
                    lineBuffer.deleteCharAt(i--);
                }
            }

            if (wordStart == possibleHyphenPos) {
                lineBuffer.append('-');
            }

            lineBuffer.append('|');

            if ((flg & 1) != 0) {
                line = new StringBuffer().append(line).append(lineBuffer.toString()).toString();
            } else {
                setText(dat1, lineBuffer.toString());
                dat1++;
            }

            // The next line starts after the break character when that was a space, '|' or '~'.
            char last = text.charAt(wordStart);

            if (last == ' ' || last == '|' || last == '~') {
                wordStart++;
            }

            startPos = wordStart;
            pos = wordStart;
            possibleHyphenPos = -1;
            wordStart = -1;
            lastCutTxt = 0;
            actLines++;
            visibleWidth += font.getHeight();
        }

        if ((flg & 1) != 0) {
            if (line.endsWith("|")) {
                line = line.substring(0, line.length() - 1);
            }

            setText(dat1, line);
        }

        indentWidth = 0;
        indentLimit = 0;
        return actLines;
    }

    /**
     * If the text is wider than maxWidth, cuts it before the first character that crosses the
     * limit and returns 1; with 6-pixel characters and a limit of 20, "ABCD" crosses at D and
     * becomes "ABC". Returns 0 when the text fits, or when a '|' comes before the crossing point,
     * in which case nothing is cut.
     */
    public static int trimTextToWidth(int textId, int maxWidth) {
        if (getTextWidth(textId) <= maxWidth) {
            return 0;
        }

        String text = getTextString(textId);
        int width = 0;
        int pos = 0;
        int length = text.length();
        GlyphFont font = fonts[currentFont];

        textStyle = 0;

        while (pos < length) {
            char ch = text.charAt(pos);

            switch (ch & 0xff) {
                case 124:
                    return 0;
                // Markup bytes and their argument add no width.
                case 164:
                    pos += 2;
                    continue;
                case 170: {
                    pos++;
                    int idx = text.charAt(pos) - 48;

                    if (idx >= 0 && idx < fonts.length) {
                        font = fonts[idx];
                    }
                    pos++;
                    continue;
                }
                case 172:
                    pos++;
                    textStyle = (byte) (text.charAt(pos) - 52);
                    pos++;
                    continue;
                default:
                    width += font.charWidth(ch);

                    if (width > maxWidth) {
                        setText(textId, text.substring(0, pos));
                        return 1;
                    }

                    pos++;
                    continue;
            }
        }

        return 0;
    }

    public static void setTextEncoded(int textId, String text) {
        setText(textId, encodeText(text));
    }

    /**
     * Characters below U+0100 pass through, and U+0410 to U+044F become one byte each, from 192 up
     * to 255. Other characters are looked up in specialChars and replaced by their codes, and
     * those found in neither are dropped.
     */
    public static String encodeText(String s) {
        int len = s.length();
        StringBuffer buf = new StringBuffer(len);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            if (c >= '\u0100') {
                if (c >= '\u0410' && c < '\u0450') {
                    buf.append((char) (c - 1040 + 192 & 0xff));
                }

                for (int j = 0; j < specialChars.length; j++) {
                    if (c == specialChars[j]) {
                        for (int k = 0; k < specialCharCodes[j].length; k++) {
                            buf.append((char) specialCharCodes[j][k]);
                        }
                        break;
                    }
                }
            } else {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /**
     * Each input character yields exactly one output character. From 0x80 up, its low byte is
     * matched against the first code of each table entry and the first match is taken; otherwise
     * the low byte itself stands.
     */
    public static String decodeText(String s) {
        char[] input = s.toCharArray();
        char[] output = new char[input.length];

        for (int i = 0; i < input.length; i++) {
            if (input[i] >= '\u0080') {
                boolean found = false;
                int j = 0;

                while (j < specialCharCodes.length) {
                    if ((byte) input[i] != (byte) specialCharCodes[j][0]) {
                        j++;
                        continue;
                    }

                    output[i] = specialChars[j];

                    if (specialCharCodes[j].length > 1) {
                        j++;
                    }

                    found = true;
                    break;
                }

                if (!found) {
                    output[i] = (char) (input[i] & 0xff);
                }
            } else {
                output[i] = input[i];
            }
        }

        return new String(output);
    }

    /**
     * Allocates commandBufferSize ints, 700 by default.
     */
    public static void initBitBuffer() {
        commandBuffer = new int[commandBufferSize];
        resetBitBuffer();
    }

    public static void resetBitBuffer() {
    }

    /**
     * Appends the low numBits bits of value to bitWord, lowest bit first, starting at bitOffset.
     * When the word fills, it is stored (doubling the buffer if needed), and the bits that did not
     * fit start the next word; with bitOffset 28, writing 0xAB puts its low 4 bits at the top of
     * the word and leaves 0xA at offset 4. For numBits 32, Java wraps 1 << 32 to 1, so the mask is
     * 0 and 32 zero bits are written.
     */
    public static void writeBits(int value, int numBits) {
        int masked = value & (1 << numBits) - 1;
        int shifted = masked << bitOffset;

        bitWord |= shifted;
        bitOffset += numBits;

        if (bitOffset > 31) {
            if (bufferIndex >= commandBuffer.length) {
                int[] grown = new int[commandBuffer.length * 2];

                System.arraycopy(commandBuffer, 0, grown, 0, commandBuffer.length);
                commandBuffer = grown;
            }

            commandBuffer[bufferIndex] = bitWord;
            bufferIndex++;
            bitOffset -= 32;
            bitWord = masked >>> numBits - bitOffset;
        }
    }

    /**
     * Sign-extends, so the 20-bit field 0xFFFFF becomes -1.
     */
    public static int readSignedBits(int numBits, boolean signed) {
        int result = readBits(numBits);

        if (!signed) {
            return result;
        }

        int zeros = 32 - numBits;

        return result << zeros >> zeros;
    }

    /**
     * Reverse of writeBits: takes numBits from bitOffset, and when the field crosses a word, moves
     * to the next word and places its low bits above those already read.
     */
    public static int readBits(int numBits) {
        int val = bitWord >>> bitOffset & (1 << numBits) - 1;

        bitOffset += numBits;

        if (bitOffset > 31) {
            bufferIndex++;
            bitOffset -= 32;
            bitWord = commandBuffer[bufferIndex];

            int mask = (1 << bitOffset) - 1;

            val = (bitWord & mask) << numBits - bitOffset | val;
        }

        return val;
    }

    /**
     * Opcode 29 with a 10-bit image index; runCommands then draws into imageArray[id], and an
     * index of -1 returns to the screen canvas.
     */
    public static void writeMessageId(int id) {
        writeBits(29, 5);
        writeBits(id, 10);
    }

    /**
     * Opcode 1 with a 16-bit field, which runCommands reads as the scene frame to draw at x, y.
     * Coordinates outside -524288 to 524287, the signed 20-bit range, drop the command without
     * writing anything.
     */
    public static void writeLine(boolean visible, int color, int x, int y) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            writeBits(1, 5);
            writeBits(visible ? 1 : 0, 1);
            writeBits(x, 20);
            writeBits(y, 20);
            writeBits(color, 16);
            return;
        }
    }

    /**
     * Opcode 28, which runCommands draws with scene.drawSprite. The angle is brought into 0 to
     * 3599 to fit its 12 bits (-90 becomes 3510), and both scales must lie within ±1000, inside 12
     * signed bits; otherwise nothing is written.
     */
    public static void writeImageCommand(int worldCoords, int imageId, int x, int y, int angle, int scaleX, int scaleY, int offsetX, int offsetY) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            if (scaleX >= -1000 && scaleX <= 1000 && scaleY >= -1000 && scaleY <= 1000) {
                int normalizedAngle = angle % 3600;

                if (normalizedAngle < 0) {
                    normalizedAngle += 3600;
                }

                writeBits(28, 5);
                writeBits(worldCoords, 1);
                writeBits(x, 20);
                writeBits(y, 20);
                writeBits(imageId, 16);
                writeBits(normalizedAngle, 12);
                writeBits(scaleX, 12);
                writeBits(scaleY, 12);
                writeBits(offsetX, 12);
                writeBits(offsetY, 12);
                return;
            }
            return;
        }
    }

    /**
     * Opcode 21. runCommands uses the first field as a font index, with 65535 meaning none, and
     * the other two as that font's x and y offsets.
     */
    public static void writeThreeFields(int stateId, int zone, int animId) {
        writeBits(21, 5);
        writeBits(stateId, 16);
        writeBits(zone, 16);
        writeBits(animId, 16);
    }

    /**
     * The opcode arrives as imgId, and the fields match runCommands' text commands 3 to 5: two
     * align fields, the current font, a 16-bit text id and a 31-bit number. A negative text id
     * survives the 16 bits because runCommands sign-extends bit 15, so -3 goes out as 0xFFFD and
     * comes back as -3.
     */
    public static void writeSpriteCommand(boolean visible, int imgId, int x, int y, int flipH, int flipV, int fontOrNeg, int frame) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            // Dynamic texts are copied so later changes do not affect queued commands
            if (fontOrNeg < 0 && gameActive) {
                if (copiedCount <= 0) {
                    copiedCount = 1;
                }

                // When the copy table is full, the command is dropped.
                if (copiedCount + 1 >= copiedTexts.length) {
                    return;
                }

                copiedWidths[copiedCount] = Logger.dynamicWidths[-fontOrNeg];
                copiedHeights[copiedCount] = Logger.dynamicHeights[-fontOrNeg];
                copiedFlags[copiedCount] = Logger.dynamicFlags[-fontOrNeg];

                int length = Logger.dynamicTexts[-fontOrNeg].length;

                copiedTexts[copiedCount] = new byte[length];
                System.arraycopy(Logger.dynamicTexts[-fontOrNeg], 0, copiedTexts[copiedCount], 0, length);

                fontOrNeg = -copiedCount;
                copiedCount++;
            }

            writeBits(imgId, 5);
            writeBits(visible ? 1 : 0, 1);
            writeBits(x, 20);
            writeBits(y, 20);
            writeBits(flipH, 2);
            writeBits(flipV, 2);
            writeBits(currentFont, 5);
            writeBits(fontOrNeg, 16);
            writeBits(frame, 31);
            return;
        }
    }

    /**
     * The opcode arrives as imgId, followed by an 11-bit width and height; opcodes 6, 7, 15, 25
     * and 26 also carry the fade color. runCommands draws 6 as an outline, 7 as a fill, 15 as a
     * line, and 25 and 26 as ellipses around x, y; 12 sets the paint rectangle, 13 the clip, 14
     * draws a map region, and 16 intersects the clip.
     */
    public static void writeRectCommand(boolean visible, int imgId, int x, int y, int w, int h) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            writeBits(imgId, 5);
            writeBits(visible ? 1 : 0, 1);
            writeBits(x, 20);
            writeBits(y, 20);
            writeBits(w, 11);
            writeBits(h, 11);

            if (imgId == 6 || imgId == 7 || imgId == 15 || imgId == 25 || imgId == 26) {
                writeBits(fadeR, 8);
                writeBits(fadeG, 8);
                writeBits(fadeB, 8);
            }
            return;
        }
    }

    /**
     * Opcode 17: an imageArray image drawn at x, y, left out where it lies under the paint
     * rectangle.
     */
    public static void writePointCommand(boolean visible, int imageId, int x, int y) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            writeBits(17, 5);
            writeBits(visible ? 1 : 0, 1);
            writeBits(x, 20);
            writeBits(y, 20);
            writeBits(imageId, 10);
            return;
        }
    }

    /**
     * Opcode 27: an imageArray image with a 10-bit index, drawn by drawRegion with the angle,
     * scales and offsets, under the same range checks as writeImageCommand.
     */
    public static void writeTimedCommand(int worldCoords, int imageId, int x, int y, int angle, int scaleX, int scaleY, int offsetX, int offsetY) {
        if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
            if (scaleX >= -1000 && scaleX <= 1000 && scaleY >= -1000 && scaleY <= 1000) {
                int normalizedAngle = angle % 3600;

                if (normalizedAngle < 0) {
                    normalizedAngle += 3600;
                }

                writeBits(27, 5);
                writeBits(worldCoords, 1);
                writeBits(x, 20);
                writeBits(y, 20);
                writeBits(imageId, 10);
                writeBits(normalizedAngle, 12);
                writeBits(scaleX, 12);
                writeBits(scaleY, 12);
                writeBits(offsetX, 12);
                writeBits(offsetY, 12);
                return;
            }
            return;
        }
    }

    /**
     * Opcode 24: 1 saves the clip rectangle, and 0 restores it.
     */
    public static void writeStateFlag(int state) {
        writeBits(24, 5);
        writeBits(state, 1);
    }

    /**
     * Opcode 18, with the value clamped to 0 to 100 and followed by its complement; runCommands
     * turns it into SpriteSet.defaultAlpha, so 130 is written as 100 and 0.
     */
    public static void writeVolumes(int music, int sfx) {
        if (music == lastAlpha && sfx == lastInverseAlpha) {
            return;
        }

        if (music > 100) {
            music = 100;
        }

        if (music < 0) {
            music = 0;
        }

        int inverse = 100 - music;

        writeBits(18, 5);
        writeBits(music, 16);
        writeBits(inverse, 16);
        lastAlpha = (short) music;
        lastInverseAlpha = (short) inverse;
    }

    // Replays the recorded command stream onto the given canvas
    public static void runCommands(BaseCanvas canvas, SpriteSet scene) {
        mainCanvas = canvas;
        offscreenCanvas = null;

        // During play, negative text ids in commands refer to the copies taken when the commands
        // were queued.
        if (gameActive) {
            useCopiedTexts = true;
        }

        // The copies are rebuilt as commands are written for the next frame.
        copiedCount = 0;

        int origW = screenWidth;
        int origH = screenHeight;

        // Two 32-bit zero writes end the stream with opcode 0 and push both the partly filled word
        // and the one after it into the buffer, so the terminator can be read even when it
        // straddles a word.
        writeBits(0, 32);
        writeBits(0, 32);

        // Reading starts at the first word and shares its cursor with writing; resetState rewinds
        // it before the next recording.
        bufferIndex = 0;
        bitOffset = 0;
        bitWord = commandBuffer[0];

        while (true) {
            int msgId = readBits(5);

            // Opcode 0 ends the replay and restores the screen size and the text source.
            if (msgId == 0) {
                offscreenCanvas = null;
                screenWidth = origW;
                screenHeight = origH;

                if (gameActive) {
                    useCopiedTexts = false;
                }
                return;
            }

            // Opcode 29 redirects drawing into an image and takes that image's size as the screen
            // size for clipping; -1 goes back to the screen.
            if (msgId == 29) {
                int imgIndex = readSignedBits(10, true);

                if (imgIndex == -1) {
                    offscreenCanvas = null;
                    canvas = mainCanvas;
                    screenWidth = origW;
                    screenHeight = origH;
                    continue;
                }

                int width = imageArray[imgIndex].getWidth();
                int height = imageArray[imgIndex].getHeight();
                offscreenCanvas = null;
                offscreenCanvas = new GfxPainter(imageArray[imgIndex]);
                canvas = offscreenCanvas;
                screenWidth = width;
                screenHeight = height;
                continue;
            }

            // The 1-bit flag marks world coordinates, which during play become screen pixels by
            // subtracting the camera.
            if (msgId == 28) {
                SpriteSet.useAltViewport = readBits(1) != 0;

                int x1 = readSignedBits(20, true);
                int y1 = readSignedBits(20, true);

                if (gameActive && SpriteSet.useAltViewport) {
                    x1 -= cameraX;
                    y1 -= cameraY;
                }

                int spriteId = readBits(16);
                int angle = readBits(12);
                int scaleX = readSignedBits(12, true);
                int scaleY = readSignedBits(12, true);
                int offsetX = readSignedBits(12, true);
                int offsetY = readSignedBits(12, true);

                if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                    scene.drawSprite(canvas, spriteId, x1, y1, angle, scaleX, scaleY, offsetX, offsetY, false);
                }
                continue;
            }

            if (msgId == 27) {
                SpriteSet.useAltViewport = readBits(1) != 0;

                int x1 = readSignedBits(20, true);
                int y1 = readSignedBits(20, true);

                if (gameActive && SpriteSet.useAltViewport) {
                    x1 -= cameraX;
                    y1 -= cameraY;
                }

                int imgId = readBits(10);
                int angle = readBits(12);
                int scaleX = readSignedBits(12, true);
                int scaleY = readSignedBits(12, true);
                int offsetX = readSignedBits(12, true);
                int offsetY = readSignedBits(12, true);

                if (imageArray != null && imgId < imageArray.length) {
                    Image image = imageArray[imgId];
                    int width = image.getWidth();
                    int height = image.getHeight();

                    if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                        canvas.drawRegion(image, x1, y1, 0, 0, width, height, angle, scaleX, scaleY, offsetX, offsetY, 0);
                    }
                }
                continue;
            }

            // Opcodes up to 17, plus 25 and 26, share this header. Screen-space commands other
            // than frames, texts and map regions are shifted by the clip border.
            if (msgId <= 17 || msgId == 25 || msgId == 26) {
                SpriteSet.useAltViewport = readBits(1) != 0;

                int x1 = readSignedBits(20, true);
                int y1 = readSignedBits(20, true);

                if (gameActive && SpriteSet.useAltViewport) {
                    x1 -= cameraX;
                    y1 -= cameraY;
                }

                if (msgId != 1 && msgId != 2 && msgId != 3 && msgId != 4 && msgId != 5 && msgId != 14 && !SpriteSet.useAltViewport) {
                    x1 += clipLeftPx;
                    y1 += clipTopPx;
                }

                switch (msgId) {
                    case 1:
                        scene.drawFrame(canvas, readBits(16), x1, y1, false);
                        continue;
                    case 2:
                        scene.drawFrame(canvas, readBits(16), x1, y1, true);
                        continue;
                    case 3:
                    case 4:
                    case 5: {
                        int alignX = readBits(2);
                        int alignY = readBits(2);
                        int fontIndex = readBits(5);
                        int textId = readBits(16);
                        // Shifting left and then right sign-extends the 31-bit number.
                        int number = readBits(31) << 1 >> 1;

                        if ((textId & 0x8000) != 0) {
                            textId |= 0xffff0000;
                        }

                        switch (msgId) {
                            case 3:
                                drawMarkupText(canvas, fontIndex, x1, y1, alignX, alignY, textId, -999999);
                                continue;
                            case 4:
                                drawMarkupText(canvas, fontIndex, x1, y1, alignX, alignY, textId, number);
                                continue;
                            case 5:
                                // Number fields pack the width into the text id's low 4 bits and
                                // the padding above them.
                                drawNumberField(canvas, fontIndex, x1, y1, alignX, alignY, number, textId & 0xf, textId >> 4);
                                continue;
                            default:
                                continue;
                        }
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 25:
                    case 26: {
                        int w1 = readBits(11);
                        int h1 = readBits(11);

                        switch (msgId) {
                            case 6:
                            case 7:
                            case 25:
                            case 26: {
                                int r1 = readBits(8);
                                int g1 = readBits(8);
                                int b1 = readBits(8);
                                canvas.setColor(r1, g1, b1);

                                if (msgId == 7) {
                                    if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                                        if (SpriteSet.defaultAlpha != 100) {
                                            canvas.setColor(r1, g1, b1);
                                            // An alpha other than 100 fills with a pattern; the
                                            // filled size is w + 1 by h + 1.
                                            canvas.fillPatternRect(x1, y1, w1 + 1, h1 + 1, SpriteSet.defaultAlpha);
                                            continue;
                                        }
                                        canvas.fillRect(x1, y1, w1 + 1, h1 + 1);
                                    }
                                    continue;
                                }

                                if (msgId == 6) {
                                    if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                                        w1--;
                                        h1--;
                                        canvas.drawLine(x1, y1, x1 + w1, y1);
                                        canvas.drawLine(x1 + w1, y1, x1 + w1, y1 + h1);
                                        canvas.drawLine(x1 + w1, y1 + h1, x1, y1 + h1);
                                        canvas.drawLine(x1, y1 + h1, x1, y1);
                                    }
                                    continue;
                                }

                                if (msgId == 25) {
                                    if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                                        // Ellipses 25 and 26 are centered on x, y.
                                        canvas.drawEllipse(x1 - w1 / 2, y1 - h1 / 2, w1, h1);
                                    }
                                    continue;
                                }

                                if (msgId == 26 && SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                                    canvas.fillEllipse(x1 - w1 / 2, y1 - h1 / 2, w1, h1);
                                }
                                continue;
                            }
                            case 8:
                            case 9: {
                                // These 31- and 12-bit fields are read only to keep the stream
                                // aligned with what was written.
                                readBits(31);
                                readBits(12);
                                canvas.setColor(readBits(8), readBits(8), readBits(8));

                                if (msgId == 9) {
                                    if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                                        canvas.setClip(x1, y1, w1, h1);
                                        canvas.fillEllipse(x1, y1, w1 + 1, h1 + 1);
                                    }
                                    continue;
                                }

                                if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                                    w1--;
                                    h1--;
                                    canvas.drawEllipse(x1, y1, w1 + 1, h1 + 1);
                                }
                                continue;
                            }
                            case 12:
                                // Paint rectangle edges are exclusive, so x 10 with w 20 gives a
                                // right edge of 31, and the rectangle is clamped to the screen.
                                paintLeft = (short) x1;
                                paintRight = (short) (x1 + w1 + 1);
                                paintTop = (short) y1;
                                paintBottom = (short) (y1 + h1 + 1);

                                if (paintLeft < 0) {
                                    paintLeft = 0;
                                }

                                if (paintTop < 0) {
                                    paintTop = 0;
                                }

                                if (paintRight > screenWidth) {
                                    paintRight = (short) screenWidth;
                                }

                                if (paintBottom > screenHeight) {
                                    paintBottom = (short) screenHeight;
                                }
                                continue;
                            case 13:
                                // A zero width or height empties the clip rectangle.
                                if (w1 != 0 && h1 != 0) {
                                    clipX1 = x1;
                                    clipX2 = x1 + w1;
                                    clipY1 = y1;
                                    clipY2 = y1 + h1;
                                    continue;
                                }

                                clipY2 = 0;
                                clipY1 = 0;
                                clipX2 = 0;
                                clipX1 = 0;
                                continue;
                            case 14:
                                drawMapRegion(canvas, x1, w1, y1, h1);
                                continue;
                            case 16: {
                                // An empty rectangle is replaced; otherwise the new one is
                                // intersected with it.
                                if (clipX1 == clipX2 && clipY1 == clipY2) {
                                    clipX1 = x1;
                                    clipX2 = x1 + w1;
                                    clipY1 = y1;
                                    clipY2 = y1 + h1;
                                    continue;
                                }

                                int x2 = x1 + w1;
                                int y2 = y1 + h1;

                                if (x1 > clipX1) {
                                    clipX1 = x1;
                                }

                                if (y1 > clipY1) {
                                    clipY1 = y1;
                                }

                                if (x2 < clipX2) {
                                    clipX2 = x2;
                                }

                                if (y2 < clipY2) {
                                    clipY2 = y2;
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    case 15: {
                        int w1 = readBits(11);
                        int h1 = readBits(11);
                        // dx and dy are signed 11-bit values, so 2047 becomes -1.
                        int dx = w1 << 21 >> 21;
                        int dy = h1 << 21 >> 21;
                        int r1 = readBits(8);
                        int g1 = readBits(8);
                        int b1 = readBits(8);

                        if (SpriteSet.clipToViewport(canvas, 0, 0, screenWidth, screenHeight)) {
                            canvas.setColor(r1, g1, b1);
                            canvas.drawLine(x1, y1, x1 + dx, y1 + dy);
                        }
                        continue;
                    }
                    case 17: {
                        int imgId = readBits(10);

                        if (imageArray != null && imgId < imageArray.length) {
                            int w2 = 0;
                            int h2 = 0;

                            try {
                                w2 = imageArray[imgId].getWidth();
                                h2 = imageArray[imgId].getHeight();
                            } catch (Exception ignored) {
                            }

                            short oldPaintLeft = paintLeft;
                            short oldPaintRight = paintRight;
                            short oldPaintTop = paintTop;
                            short oldPaintBottom = paintBottom;
                            int imgLeft = x1;
                            int imgTop = y1;
                            int imgRight = x1 + w2;
                            int imgBottom = y1 + h2;

                            // During a fade the paint rectangle is ignored and the whole image is
                            // drawn.
                            if (fadeMode != 0) {
                                oldPaintBottom = 0;
                                oldPaintTop = 0;
                                oldPaintRight = 0;
                                oldPaintLeft = 0;
                            }

                            boolean noPaintRect = oldPaintLeft == 0 && oldPaintRight == 0 && oldPaintTop == 0 && oldPaintBottom == 0;

                            // Only the parts of the image outside the paint rectangle are drawn
                            if (!noPaintRect && imgRight > oldPaintLeft && imgLeft < oldPaintRight && imgTop < oldPaintBottom && imgBottom > oldPaintTop) {
                                // The strips lie above, below, left of and right of the paint
                                // rectangle, and each is drawn only if the image reaches into it.
                                if (imgBottom > oldPaintTop && imgTop < oldPaintTop && SpriteSet.clipToViewport(canvas, imgLeft, imgTop, imgRight - imgLeft, oldPaintTop - imgTop)) {
                                    try {
                                        canvas.drawImage(imageArray[imgId], x1, y1, 0, true);
                                    } catch (Exception ignored) {
                                    }
                                }

                                if (imgTop < oldPaintBottom && imgBottom > oldPaintBottom && SpriteSet.clipToViewport(canvas, imgLeft, oldPaintBottom, imgRight - imgLeft, imgBottom - oldPaintBottom)) {
                                    try {
                                        canvas.drawImage(imageArray[imgId], x1, y1, 0, true);
                                    } catch (Exception ignored) {
                                    }
                                }

                                if (imgRight > oldPaintLeft && imgLeft < oldPaintLeft && SpriteSet.clipToViewport(canvas, imgLeft, imgTop, oldPaintLeft - imgLeft, imgBottom - imgTop)) {
                                    try {
                                        canvas.drawImage(imageArray[imgId], x1, y1, 0, true);
                                    } catch (Exception ignored) {
                                    }
                                }

                                if (imgLeft < oldPaintRight && imgRight > oldPaintRight && SpriteSet.clipToViewport(canvas, oldPaintRight, imgTop, imgRight - oldPaintRight, imgBottom - imgTop)) {
                                    try {
                                        canvas.drawImage(imageArray[imgId], x1, y1, 0, true);
                                    } catch (Exception ignored) {
                                    }
                                }
                                continue;
                            }

                            if (SpriteSet.clipToViewport(canvas, x1, y1, w2, h2)) {
                                try {
                                    canvas.drawImage(imageArray[imgId], x1, y1, 0, true);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        continue;
                    }
                    default:
                        break;
                }
            }

            switch (msgId) {
                case 18:
                case 19: {
                    int raw1 = readBits(16);
                    int raw2 = readBits(16);
                    // Both 16-bit fields are sign-extended. A pair that does not add up to 100 is
                    // reconciled before it becomes the default alpha.
                    int opacity = raw1 << 16 >> 16;
                    int inverse = raw2 << 16 >> 16;

                    switch (msgId) {
                        case 18:
                            if (opacity + inverse != 100) {
                                if (opacity >= inverse && opacity < 100) {
                                    if (inverse > 100) {
                                        inverse = 100;
                                    }
                                    opacity = 100 - inverse;
                                } else {
                                    if (opacity > 100) {
                                        opacity = 100;
                                    }
                                }
                            }
                            SpriteSet.defaultAlpha = (byte) opacity;
                            continue;
                        default:
                            continue;
                    }
                }
                case 21: {
                    int fontId = readBits(16);
                    int offsetX = readBits(16);
                    int offsetY = readBits(16);

                    // 65535 marks that no font is addressed.
                    if (fontId != -1 && fontId != 65535) {
                        try {
                            fonts[fontId].offsetX = (short) offsetX;
                            fonts[fontId].offsetY = (short) offsetY;
                        } catch (Exception ignored) {
                        }
                    }
                    continue;
                }
                case 24:
                    // 1 saves the clip rectangle, and 0 restores the saved one.
                    if (readBits(1) == 1) {
                        savedClipX1 = clipX1;
                        savedClipY1 = clipY1;
                        savedClipX2 = clipX2;
                        savedClipY2 = clipY2;
                        continue;
                    }

                    clipX1 = savedClipX1;
                    clipY1 = savedClipY1;
                    clipX2 = savedClipX2;
                    clipY2 = savedClipY2;
                    continue;
                default:
                    continue;
            }
        }
    }

    public static void idle() {
    }

    /**
     * Rewinds the command buffer with an empty first word, and primes writeVolumes so that a value
     * of 100 with complement 0 is not written until another value has been written.
     */
    public static void resetState() {
        commandBuffer[0] = 0;
        bitWord = 0;
        bufferIndex = 0;
        bitOffset = 0;
        lastAlpha = 100;
        lastInverseAlpha = 0;
        resetMarker = -10;
    }
}
