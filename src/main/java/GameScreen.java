/*
 * Runs the game on a full-screen MIDP GameCanvas. The first call to run performs initGame, which
 * loads key codes from id.ent and a key layout from k.map. Each later call updates, paints
 * synchronously through repaintNow, waits out the frame budget and re-queues itself with
 * callSerially while CGame.running holds. Key events pass through handleKey, which maps raw codes
 * to logical slots in the shared keyHeld, keyDownState and keyEdgeState arrays. Show and hide
 * notifications mute and restore sound, suspend and resume scripts and the Logger, and raise
 * markers in slots 30 and 31. Painting draws either the loading screen (background, scroll frames,
 * progress bar, percent label) or the game map, guarded by the painting and paintPending flags
 * that run's wait loop also reads.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Runnable is the per-frame body used by both the thread and callSerially; playerUpdate reacts
 * only to a DEVICE_UNAVAILABLE media event.
 */
public class GameScreen extends GameCanvas implements Runnable,
		PlayerListener {

	/**
	 * Set once in the constructor from getGraphics(); repaintNow paints into this off-screen
	 * buffer and then flushes it.
	 */
	public static Graphics graphics;

	public static boolean running = false;
	public static boolean sleepWhenIdle = true;

	public static int repaintCount = 0;

	Image defaultImage;
	public boolean defaultImageShown = false;

	public static int lastKey = -1;
	public static String logText = "";

	public static String infoText = "";

	/**
	 * Millisecond timestamp; until the clock passes it, keyPressed and keyReleased drop the event
	 * and wipe all key state.
	 */
	public static long keyBlockUntil = 0;

	/**
	 * When set, the next update makes this canvas current on the display, re-enters full-screen
	 * mode and clears the flag.
	 */
	public static boolean loadPending = false;

	// three key codes per logical key slot
	private static short[] keyMap;

	// per-slot press and release markers
	public static byte[] keyDownState;
	/**
	 * handleKey only ever sets entries in these arrays to 1, and in this class only clearKeys sets
	 * them back to 0. Any mapped key also raises slot 30, key code 32 raises slots 33 and 30, and
	 * show and hide events raise slot 31.
	 */
	public static byte[] keyEdgeState;

	// per-slot state of keys currently held
	public static byte[] keyHeld;

	public static int lastKeyPressed;
	/**
	 * Holds the last slot below 13 that matched a key press.
	 */
	public static int selectedIndex;

	public static int stateCode = 0;

	public static int phase = 0;

	public static int sceneIndex = 0;

	public static int drawMode = 0;

	public static int fpsLimit = 0;

	/**
	 * Frame budget in ms that run uses while fpsLimit is 0 or less; a positive fpsLimit replaces
	 * it with 1000 / fpsLimit, so 20 gives 50.
	 */
	public static int frameDelayMs = 68;

	private Thread gameThread;

	/**
	 * update calls GameEngine.tick only while this is set.
	 */
	public static boolean pendingUpdate = false;

	public static long pressTime;
	public static long lastInputTime;

	private static boolean loaded = false;

	private long lastFpsStamp = 0;
	private long nowStamp = 0;
	private long framesSinceStamp = 0;
	/**
	 * Number of update calls counted in the last window longer than 999 ms.
	 */
	public static int fps;
	/**
	 * Running sum of the fps samples in frameTimes, kept by subtracting the sample being
	 * overwritten before adding the new one.
	 */
	private int tickSum;

	private long fpsWindowStart = 0;
	private long frameStart = 0;
	private long frameCounter = 0;
	/**
	 * Frames that reached the map-drawing step in drawGame during the last window longer than 999
	 * ms.
	 */
	private int fpsMeasured;

	// k.map values 1 to 19 index these; id.ent gives the first ten.
	public static int[] keyCodes = new int[19];

	/**
	 * On its first drawn frame drawGame clears to white; after that it clears to black, and only
	 * while an offset is set.
	 */
	public static boolean firstPaint = true;

	/**
	 * loadMap is called with keyMode << 1 as the record id, so keyMode 0 selects record 0 and
	 * keyMode 1 selects record 2.
	 */
	public static byte keyMode = 0;

	public static long startTime = 0;

	public static int scrollPos = 0;

	public static int lastScroll = 0;

	public static int scrollOffset = 0;

	public static boolean suspended = false;

	/**
	 * When set, showNotify and hideNotify only update their counters and the hidden flag.
	 */
	public static boolean skipShowEvents = false;

	/**
	 * When set, any key release also clears every held slot and marks each one as released.
	 */
	public static boolean clearOnRelease = false;

	public static int textCount = 0;

	public static int pendingTicks = 0;

	public static int hasProgress = 0;

	/**
	 * Holds null, "landscape" or "portrait"; isLandscape reads it.
	 */
	public static String orientation = null;

	/**
	 * These three hold the record id of the last k.map load together with the engine revision and
	 * flag at that time; loadMap returns at once when all three still match.
	 */
	public static int cachedMapKey = -1;

	public static int cachedMapVersion = -1;

	public static boolean cachedMapFlag = false;

	private boolean started = false;

	GameLoader loaderThread;

	public static int lastPercent = 0;

	public static int hitCount = 0;

	public static int missCount = 0;

	public static int lastMapId = -1;
	public static boolean hidden = false;
	/**
	 * -1 means nothing is saved; otherwise 1 or 0 records CGame.soundOn from before a hide event
	 * muted it, and a repeated hide leaves the saved value alone.
	 */
	public static byte savedSoundState = -1;
	public static int showCount = 0;
	public static int hideCount = 0;

	/**
	 * Reentry guard for drawGame; drawAll, drawGame, resetFlags and onShowEvent clear it.
	 */
	static boolean painting = false;
	/**
	 * This class only clears the flag; run's wait loop after a repaint ends once it is false or
	 * after 100 ms.
	 */
	static boolean paintPending = false;

	private boolean paintedOnce = false;

	/**
	 * While positive, repaintNow and update return early, and drawAll draws nothing unless the
	 * default image is still waiting to be shown.
	 */
	public static int paintLock = 0;

	public int imageFrames = 0;

	boolean isPlaying = false;

	/**
	 * drawGame increments frameSkipCount on each call and returns until it reaches skipFrames; the
	 * counter is never reset here, so every later call draws.
	 */
	public static int skipFrames = 0;
	public static int frameSkipCount = 0;

	/**
	 * Set by a hide event; once the canvas is shown again, update sleeps one second and then
	 * clears it.
	 */
	public static boolean hiddenSleep = false;

	public static long debugStamp = 0;

	private static long paintEnd = 0;

	private static long startStamp = 0;

	private long unusedStamp = 0;

	public static int scale = 1;

	/**
	 * Ring of the last 16 fps samples, indexed by frameIndex masked with 15.
	 */
	private int[] frameTimes = new int[16];

	private int frameIndex = 0;

	private static boolean timerStarted = false;

	/**
	 * Non-empty text makes run show it as a loading message before shutting down; only the first
	 * Throwable fills it.
	 */
	public static String errorText = "";

	public int getViewWidth() {
		return getOrientedWidth();
	}

	public int getViewHeight() {
		return getOrientedHeight();
	}

	/**
	 * Swaps the axes when isLandscape is false, so this pair of sizes describes the landscape
	 * frame even while the screen is held the other way.
	 */
	public int getOrientedHeight() {
		if (isLandscape()) {
			return getHeight();
		}
		return getWidth();
	}

	public int getOrientedWidth() {
		if (isLandscape()) {
			return getWidth();
		}
		return getHeight();
	}

	/**
	 * Scans the id.ent records for one whose size matches this view and whose first four codes map
	 * to LEFT, RIGHT, UP and DOWN. Each record is 13 ints followed by 7 bytes. On a match, or on
	 * the first record when force is set, it keeps that record's ten codes in keyCodes and passes
	 * the next byte to Scripts.setFlag. It returns true only for a real match, and a read error
	 * returns the result reached so far.
	 */
	private boolean checkIdentity(boolean force) {
		boolean ok = false;

		int w = getViewWidth();
		int h = getViewHeight();
		try {
			InputStream in = GameEngine
					.openResource("/id.ent");

			// The first byte is the record count; at end of stream read returns -1 and the loop
			// does not run.
			int count = in.read();
			for (int i = 0; i < count; i++) {
				// the record's first int is not used
				GameEngine.readInt(in);

				int recordWidth = GameEngine.readInt(in);
				int recordHeight = GameEngine.readInt(in);
				for (int x = 0; x < 10; x++) {
					keyCodes[x] = GameEngine
							.readInt(in);
				}
				// getGameAction throws IllegalArgumentException for a code the platform rejects,
				// which counts here as no match.
				try {
					if (recordWidth == w && recordHeight == h
							&& getGameAction(keyCodes[0]) == LEFT
							&& getGameAction(keyCodes[1]) == RIGHT
							&& getGameAction(keyCodes[2]) == UP
							&& getGameAction(keyCodes[3]) == DOWN) {

						ok = true;
					}
				} catch (IllegalArgumentException iae) {
				}
				if (ok || force) {
					// Forced without a match: the record's first eight codes give way to the
					// platform's game-action codes and the fixed codes -6, -7 and -8, while slots
					// 8 and 9 keep the record's values.
					if (!ok) {
						keyCodes[0] = getKeyCode(LEFT);
						keyCodes[1] = getKeyCode(RIGHT);
						keyCodes[2] = getKeyCode(UP);
						keyCodes[3] = getKeyCode(DOWN);
						keyCodes[4] = getKeyCode(FIRE);
						keyCodes[5] = -6;
						keyCodes[6] = -7;
						keyCodes[7] = -8;
					}
					Scripts.setFlag(in.read());
					// Consumes the other six of the record's seven trailing bytes, matching the
					// skip taken for records that do not match.
					in.read();
					in.read();
					in.read();
					in.read();
					in.read();
					in.read();
					break;
				}
				// Skips the 7 trailing bytes of a record.
				in.skip(7L);
			}

			in.close();

			in = null;
		} catch (Exception ex) {
		}

		return ok;
	}

	/**
	 * Always true when there is no orientation hint. With "landscape" it is false when height >=
	 * width, and with "portrait" false when height <= width, so a square screen fails either hint.
	 * Example: hint "landscape" on a 240x320 canvas gives false.
	 */
	public static boolean isLandscape() {
		int w = CGame.gameCanvas.getWidth();
		int h = CGame.gameCanvas.getHeight();

		if (orientation != null
				&& ((orientation.equals("landscape") && h >= w) || (orientation
						.equals("portrait") && h <= w))) {
			return false;
		}
		return true;
	}

	/**
	 * Finds the k.map record whose id byte equals mode and fills keyMap from its 81 bytes. Byte
	 * values 1 to 19 are replaced by keyCodes[value - 1], so byte 3 becomes keyCodes[2]; 0 and
	 * values of 20 or more are stored as they are.
	 */
	public static boolean loadMap(int mode) {
		if (cachedMapKey == mode
				&& cachedMapVersion == GameEngine.mapRevision
				&& cachedMapFlag == GameEngine.mapFlag) {
			return true;
		}

		int curr = -1;

		try {
			InputStream in = GameEngine
					.openResource("/k.map");
			if (in == null)
				return false;
			stateCode = mode;

			cachedMapKey = mode;
			cachedMapVersion = GameEngine.mapRevision;
			cachedMapFlag = GameEngine.mapFlag;

			// Each record is one id byte plus 81 data bytes, so a record with another id is passed
			// over by skipping 81 bytes; end of stream returns false.
			while (curr != mode) {
				curr = in.read();
				if (curr == -1) {
					in.close();
					return false;
				}
				if (mode != curr) {
					in.skip(81L);
				}
			}
			// Only the first 81 of keyMap's 90 entries are written, giving 27 slots of three
			// codes; the last three slots stay 0 and never match, because handleKey ignores code
			// 0.
			for (int i = 0; i < 81; i++) {
				int x = in.read();
				if (x < 20 && x != 0) {
					x = keyCodes[x - 1];
				}
				keyMap[i] = (short) x;
			}
			in.close();

			in = null;
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * The key arrays must exist before any key or show event arrives, because clearKeys and
	 * handleKey index them without checks. The 35 slots cover mapped slots 0 to 29 plus the marker
	 * slots 30, 31 and 33. The thread is created here but not started; its first run call performs
	 * initGame.
	 */
	public GameScreen() {
		super(false);
		GameScreen.graphics = getGraphics();
		setFullScreenMode(true);
		GameScreen.keyMap = new short[90];
		GameScreen.keyHeld = new byte[35];
		GameScreen.keyDownState = new byte[35];
		GameScreen.keyEdgeState = new byte[35];

		gameThread = new Thread(this);
	}

	/**
	 * An exception from starting the thread a second time is swallowed.
	 */
	public void startThread() {
		try {
			gameThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * initGame stores the result in GameEngine.debugLog, which turns on the Logger and makes key
	 * handling log its events.
	 */
	public static boolean checkScriptsFile() {
		try {
			InputStream in = GameEngine
					.openResource("allscripts1.bin");
			if (in == null)
				return false;

			int header = GameEngine.readInt(in);

			in.close();
			in = null;

			// The file holds scripts when its first int reads "RBIN". A read
			// error also counts as present, and a missing file does not.
			if (header == 0x4E494252) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}

		return false;
	}

	/**
	 * Runs once, from the first run call, and sets started last so that drawGame draws game
	 * content only after setup. GameLoader is started at maximum priority before the key codes,
	 * key map and screen sizes are prepared.
	 */
	public void initGame() {

		startTime = System.currentTimeMillis();

		Platform.refreshRecordList();

		clearKeys(false);

		GameEngine.loadRegistration();

		GameEngine.saveRegistration(1);

		CGame.running = true;

		loaderThread = new GameLoader(this);
		loaderThread
				.setPriority(Thread.MAX_PRIORITY);

		loaderThread.start();

		// Defaults in case id.ent cannot be read; a matching or forced record overwrites them.
		keyCodes[0] = -3;
		keyCodes[1] = -4;
		keyCodes[2] = -1;
		keyCodes[3] = -2;
		keyCodes[4] = -5;
		keyCodes[5] = -6;
		keyCodes[6] = -7;
		keyCodes[7] = -8;
		keyCodes[8] = 0;
		keyCodes[9] = 0;
		// Tries an exact match first; if none is found, the forced pass takes the first record
		// with the platform's game-action codes.
		if (!checkIdentity(false)) {
			System.err.println("ident failed");

			checkIdentity(true);
		}

		loadMap((byte) (keyMode << 1));

		GameEngine.physicalWidth = getViewWidth();
		GameEngine.physicalHeight = getViewHeight();

		if (GameEngine.screenWidth == 0) {
			GameEngine.screenWidth = GameEngine.physicalWidth;
		}
		if (GameEngine.screenHeight == 0) {
			GameEngine.screenHeight = GameEngine.physicalHeight;
		}

		// The logical screen is the physical view divided by scaleUnit, so a 480x320 view with
		// scaleUnit 2 gives 240x160.
		GameEngine.screenWidth = GameEngine.physicalWidth
				/ GameEngine.scaleUnit;
		GameEngine.screenHeight = GameEngine.physicalHeight
				/ GameEngine.scaleUnit;
		GameEngine.offsetX = 0;
		GameEngine.offsetY = 0;

		GameEngine.baseWidth = GameEngine.screenWidth;
		GameEngine.baseHeight = GameEngine.screenHeight;

		clearKeys(false);

		GameEngine.initBitBuffer();
		GameEngine.cacheKeys = new int[10];
		GameEngine.fonts = new GlyphFont[] {
				new GlyphFont(Font.getDefaultFont(), 0xFFFFFF),
				new GlyphFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_LARGE), 0xFFFF00) };

		GameEngine.debugLog = checkScriptsFile();

		if (GameEngine.debugLog) {
			GameEngine.loggerReady = true;
			Logger.open();
			Logger.start();
		}

		pressTime = 0L;
		lastInputTime = System.currentTimeMillis();
		started = true;
	}

	public short toShort(int v) {
		return (short) v;
	}

	/**
	 * Ignored unless isLandscape holds. Each group of three keyMap entries is one slot: slot i
	 * matches when any of entries 3i to 3i+2 equals the code, and one code can raise several
	 * slots. A press sets keyHeld and keyDownState, and a release clears keyHeld and sets
	 * keyEdgeState, each time for the slot and for slot 30.
	 */
	public void handleKey(int keyCode, byte down, boolean flag) {
		if (!isLandscape()) {
			return;
		}
		// Truncated to 16 bits so it compares with the short entries in keyMap.
		short key = toShort(keyCode);
		if (key == 0)
			return;

		if (down != 0) {
			if (GameEngine.debugLog && key > 0) {
				Logger.log(5, key);
			}

			// Key code 32 also drives slot 33, whatever keyMap holds.
			if (key == 32) {
				keyHeld[33] = 1;
				keyHeld[30] = 1;
				keyDownState[33] = 1;
				keyDownState[30] = 1;
			}
			int i = 0;
			// Example: a match in keyMap[6..8] belongs to slot 2, so it sets keyHeld[2].
			for (int j = 0; j < keyMap.length; j += 3) {
				if (keyMap[j] == key || keyMap[j + 1] == key
						|| keyMap[j + 2] == key) {
					if (GameEngine.debugLog) {
						Logger.log(3, i);
					}

					keyHeld[i] = 1;
					keyHeld[30] = 1;
					keyDownState[i] = 1;
					keyDownState[30] = 1;
					if (i < 13) {
						selectedIndex = i;
					}
				}
				i++;
			}
		} else {
			if (GameEngine.debugLog && key > 0) {
				Logger.log(6, key);
			}

			if (key == 32) {
				keyHeld[33] = 0;
				keyHeld[30] = 0;
				keyEdgeState[33] = 1;
				keyEdgeState[30] = 1;
			}
			int i = 0;
			for (int j = 0; j < keyMap.length; j += 3) {
				if (keyMap[j] == key || keyMap[j + 1] == key
						|| keyMap[j + 2] == key) {

					if (GameEngine.debugLog) {
						Logger.log(4, i);
					}
					keyHeld[i] = 0;
					keyHeld[30] = 0;
					keyEdgeState[i] = 1;
					keyEdgeState[30] = 1;
				}
				i++;
			}

			if (clearOnRelease) {
				for (int j = 0; j < keyHeld.length; j++) {
					if (keyHeld[j] != 0) {
						keyHeld[j] = 0;
						keyEdgeState[j] = 1;
					}
				}
			}
		}
	}

	/**
	 * Consumes CGame.resetPending and clears the paint guards so that the next frame can paint.
	 */
	public void resetFlags() {
		if (CGame.resetPending) {
			CGame.resetPending = false;
			painting = false;
			paintPending = false;
		}
	}

	public void keyPressed(int keyCode) {
		resetFlags();
		// An event inside the block window wipes all key state instead of being queued.
		if (keyBlockUntil > System.currentTimeMillis()) {
			clearKeys(false);
			return;
		}
		lastKeyPressed = keyCode;
		lastInputTime = System.currentTimeMillis();
		handleKey(keyCode, (byte) 1, true);
	}

	public void keyReleased(int keyCode) {
		if (keyBlockUntil > System.currentTimeMillis()) {
			clearKeys(false);
			return;
		}
		lastInputTime = System.currentTimeMillis();

		handleKey(keyCode, (byte) 0, true);
	}

	/**
	 * keepSpecial keeps slot 31, the marker that show and hide events use, through the clear.
	 */
	public static void clearKeys(boolean keepSpecial) {
		for (int i = 0; i < 35; i++) {
			if (i != 31 || !keepSpecial) {
				keyEdgeState[i] = 0;
				keyDownState[i] = 0;
				keyHeld[i] = 0;
			}
		}
	}

	/**
	 * Does nothing inside the GameEngine.ignoreEventsUntil window or while GameEngine.busy is set.
	 * Restores the sound setting saved by onHideEvent, stops CGame.gameState, resumes scripts if
	 * they are active, clears the paint guards and resumes the Logger. It signals the show through
	 * keyEdgeState slots 31 and 30, whereas a hide uses keyDownState.
	 */
	public static void onShowEvent() {
		System.err.println("###### showEvent");
		if (System.currentTimeMillis() < GameEngine.ignoreEventsUntil) {
			return;
		}
		if (GameEngine.busy) {
			return;
		}

		hiddenSleep = false;
		clearKeys(true);

		keyEdgeState[31] = 1;
		keyEdgeState[30] = 1;

		if (savedSoundState != -1) {
			CGame.soundOn = savedSoundState != 0;
		}
		savedSoundState = -1;

		if (CGame.gameState != null) {
			CGame.gameState.stop();

			if (Scripts.active) {
				Scripts.resumeAll();
			}
		}

		painting = false;
		paintPending = false;
		hiddenSleep = false;
		Logger.resume();
	}

	/**
	 * Saves sound on or off only when nothing is saved yet, then mutes. It restores Scripts.active
	 * from wasActive before suspending all scripts.
	 */
	public static void onHideEvent() {
		System.err.println("###### hideEvent");
		if (System.currentTimeMillis() < GameEngine.ignoreEventsUntil) {
			return;
		}
		if (GameEngine.busy) {
			return;
		}
		clearKeys(true);

		keyDownState[31] = 1;
		keyDownState[30] = 1;
		hiddenSleep = true;
		if (savedSoundState == -1) {
			savedSoundState = CGame.soundOn ? (byte) 1
					: (byte) 0;

			CGame.soundOn = false;
		}

		if (CGame.gameState != null) {
			CGame.gameState.stop();

			Scripts.active = Scripts.wasActive;

			Scripts.suspendAll();
		}
		Logger.suspend();
	}

	/**
	 * The counters and the hidden flag change before any early return, so they count every
	 * notification.
	 */
	protected void showNotify() {
		showCount++;
		hidden = false;
		System.err.println("showNotify 1 " + skipShowEvents);
		if (skipShowEvents)
			return;
		resetFlags();
		if (System.currentTimeMillis() < GameEngine.ignoreEventsUntil) {
			return;
		}
		if (GameEngine.busy) {
			return;
		}
		// Resets the clip to the full oriented frame before the show handling runs.
		graphics.setClip(0, 0, getOrientedWidth(),
				getOrientedHeight());
		onShowEvent();
	}

	protected void hideNotify() {
		hideCount++;
		hidden = true;
		System.err.println("hideNotify 1 " + skipShowEvents);
		if (skipShowEvents)
			return;
		if (System.currentTimeMillis() < GameEngine.ignoreEventsUntil) {
			return;
		}

		if (GameEngine.busy) {
			return;
		}
		onHideEvent();
	}

	/**
	 * run calls this at shutdown; it goes straight to onHideEvent without the skipShowEvents
	 * check.
	 */
	public void onHide() {
		onHideEvent();
	}

	protected void sizeChanged(int w, int h) {
		System.err.println("onSizeChanged");
	}

	/**
	 * Splits text on '|' or newline and draws each line at y, moving down one default-font height
	 * per line. A line wider than the canvas is broken, and its tail is pushed to the front of the
	 * remaining text. Anchor bit 1 raises the block by its full height, bit 4 raises it by half
	 * and centres each line, and bit 2 right-aligns. Returns the height of the lines counted
	 * before wrapping. Example: "a|b" with font height 12 and anchor 4 gives 24 and starts 12
	 * pixels higher.
	 */
	public static int drawWrappedText(BaseCanvas g, String text, int x,
			int y, int anchor, boolean draw) {
		g.setClip(0, 0, CGame.gameCanvas.getWidth(),
				CGame.gameCanvas.getHeight());

		// '|' separates lines
		String lineStr = text.replace('\n', '|');

		int maxWidth = CGame.gameCanvas.getWidth();

		int lines = 1;

		// A '|' in the last position is not counted, so a trailing separator adds no height.
		for (int i = 0; i < lineStr.length() - 1; i++)
			if (lineStr.charAt(i) == '|')
				lines++;
		Font font = Font.getDefaultFont();

		int height = font.getHeight();
		int maxHeight = height * lines;

		if ((anchor & 1) != 0)
			y -= maxHeight;
		else if ((anchor & 4) != 0)
			y -= maxHeight / 2;

		int pos;
		do {
			pos = lineStr.indexOf('|', 0);
			String szLine;
			if (pos == -1) {
				szLine = lineStr;
				lineStr = "";
			} else {
				szLine = lineStr.substring(0, pos);
				lineStr = lineStr.substring(pos + 1);
			}

			int lineWidth = font.charsWidth(szLine.toCharArray(), 0,
					szLine.length());

			if (lineWidth > maxWidth) {
				// break at the last space that still fits, else at the last fitting char
				int wordlen = -1;
				int space = -1;
				int breakPos = 0;
				int idxWord = 0;
				// Measures longer and longer prefixes; breakPos follows the longest prefix
				// narrower than maxWidth. Example: with 10-pixel characters and maxWidth 100, the
				// 9-character prefix fits and the 10-character one does not, so the break falls at
				// 9 unless a space was seen earlier.
				while (idxWord < szLine.length() - 1) {
					String head = szLine.substring(0, idxWord);
					lineWidth = font.charsWidth(head.toCharArray(), 0,
							head.length());

					if (szLine.charAt(idxWord) == ' ') {
						wordlen = idxWord;
						space = lineWidth;
					}
					if (lineWidth < maxWidth) {
						breakPos = idxWord;
						idxWord++;
						continue;
					}
					if (wordlen != -1) {
						breakPos = wordlen;
						lineWidth = space;
					}
					break;
				}

				// breakPos 0 means nothing fit, so the line is drawn whole; setting pos keeps the
				// do-while running for the pushed-back tail.
				if (breakPos != 0) {
					lineStr = szLine.substring(breakPos) + lineStr;
					szLine = szLine.substring(0, breakPos);
					pos = breakPos;
				}
			}
			int rx = x;
			if ((anchor & 2) != 0)
				rx -= lineWidth;
			else if ((anchor & 4) != 0)
				rx -= lineWidth / 2;

			// With draw set, each line gets a black box behind it and the colour switches to
			// white; otherwise the caller's colour is used.
			if (draw) {
				g.setColor(0, 0, 0);
				g.fillRect(rx, y, lineWidth, height);
				g.setColor(255, 255, 255);
			}

			char[] line2 = szLine.toCharArray();

			g.drawChars(font, line2, 0, line2.length, rx, y);

			y += height;

		} while (pos != -1);

		return maxHeight;

	}

	/**
	 * Blacks out a square as wide as the larger screen side, so the whole screen is covered in
	 * either orientation, then centres msg in white on black boxes.
	 */
	public void drawCenteredMessage(BaseCanvas g, String msg) {
		int w = getWidth();
		int h = getHeight();

		boolean landscape;

		int size;

		landscape = h < w;
		size = landscape ? w : h;

		g.setClip(0, 0, size, size);

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, size, size);

		g.setColor(255, 255, 255);

		drawWrappedText(g, msg, w / 2, h / 2, 4, true);
	}

	/**
	 * Paints synchronously into the off-screen buffer and flushes it, rather than asking for a
	 * repaint.
	 */
	public void repaintNow() {
		if (paintLock > 0) {
			return;
		}

		paint(graphics);
		flushGraphics();
	}

	/**
	 * In tiled mode scrollPos cycles through count frames spaced stride apart from scrollBase,
	 * restarting when the base changes: base 10, stride 2 and count 3 give 10, 12, 14, 10.
	 * Otherwise it follows loadProgress clamped to 0..100: base 10, stride 2, count 5 and progress
	 * 60 give 10 + 2 * (5 * 60 / 100) = 16.
	 */
	public void updateScroll() {
		int current = GameEngine.scrollBase;
		int frames = GameEngine.scrollCount;
		int step = GameEngine.scrollStride;
		if (GameEngine.tiledScroll) {
			if (current != lastScroll) {
				scrollOffset = 0;
			}
			lastScroll = current;
			scrollPos = current + scrollOffset;
			scrollOffset += step;

			if (scrollOffset >= step * frames)
				scrollOffset = 0;
			if (scrollOffset < 0) {
				scrollOffset = step * (frames - 1);
			}
		} else {
			int p = GameEngine.loadProgress;

			if (p < 0)
				p = 0;
			if (p > 100)
				p = 100;

			scrollPos = current + step * (frames * p / 100);
		}
	}

	/**
	 * Draws scrollStride consecutive frames from scrollPos, all at the same point, advancing
	 * scrollPos as it goes. Only the starting position is checked against the frame count.
	 */
	public void drawScroll(BaseCanvas g) {
		if (!GameEngine.gameActive)
			return;
		if (GameEngine.scrollTiles == null)
			return;
		updateScroll();

		boolean valid = GameEngine.scrollTiles.pageImages != null
				&& GameEngine.scrollTiles.pageImages[0] != null;

		if (scrollPos >= GameEngine.scrollTiles.frameCount
				|| !valid) {
			return;
		}
		g.setClip(0, 0, getOrientedWidth(),
				getOrientedHeight());

		int baseX = GameEngine.scrollX;
		int baseY = GameEngine.scrollY;
		for (int i = 0; i < GameEngine.scrollStride; i++) {
			GameEngine.scrollTiles.drawFrame(g, scrollPos, baseX, baseY, false);
			scrollPos++;
		}
	}

	/**
	 * Draws the loading screen in layers: a background square of the larger screen side, the
	 * scroll animation, the progress bar, then the percent label.
	 */
	public void drawFrame(BaseCanvas g) {

		if (GameEngine.showSplash) {
			g.setClip(0, 0, GameEngine.screenWidth,
					GameEngine.screenHeight);
			g.setColor(GameEngine.bgR, GameEngine.bgG, GameEngine.bgB);
			int m = GameEngine.screenWidth > GameEngine.screenHeight ? GameEngine.screenWidth
					: GameEngine.screenHeight;

			g.fillRect(0, 0, m + 1, m + 1);
		}
		if (GameEngine.showScroll) {
			drawScroll(g);
		}
		if (GameEngine.showProgress && GameEngine.loadProgress >= 0) {
			int w = GameEngine.screenWidth;
			int h = GameEngine.screenHeight;

			int barW = w - GameEngine.barX - GameEngine.barRightMargin;

			// The bar sits two bottom margins above the bottom of the logical screen.
			int barY = h - 2 * GameEngine.barBottomMargin;
			int barH = GameEngine.barHeight;
			int p = GameEngine.loadProgress;
			if (p > 100) {
				p = 100;
			}

			// Example: barW 100, inset 2 and progress 50 give (100 - 4) * 50 / 100 = 48.
			int fillW = (barW - GameEngine.barInset * 2) * p / 100;

			g.setClip(GameEngine.barX - 1, barY - 1, barW + 1, barH + 1);

			int ih = barH - GameEngine.barInset * 2 - 1;
			if (GameEngine.showBackground) {
				g.setColor(GameEngine.bgR2, GameEngine.bgG2, GameEngine.bgB2);

				g.fillRect(GameEngine.barX, barY, barW, barH);
			}

			g.setColor(GameEngine.outlineR, GameEngine.outlineG, GameEngine.outlineB);

			g.drawRect(GameEngine.barX - 1, barY - 1, barW + 1, barH + 1);
			int ih2 = ih + 1;
			g.setColor(GameEngine.innerR, GameEngine.innerG, GameEngine.innerB);

			g.fillRect(GameEngine.barX + GameEngine.barInset,
					barY + GameEngine.barInset, barW - GameEngine.barInset
							* 2 - 1, ih2);
			g.setColor(GameEngine.fillR, GameEngine.fillG, GameEngine.fillB);

			g.fillRect(GameEngine.barX + GameEngine.barInset,
					barY + GameEngine.barInset, fillW - 1, ih2);

		}

		drawPercent(g);
	}

	/**
	 * Replaces the first "%d" in percentText with loadProgress capped at 100. The text resumes
	 * three characters after the start of the placeholder, so "Load %d%% ok" at 42 becomes "Load
	 * 42% ok". Anchor 5 raises the line by its height and centres it, without a background box.
	 */
	public void drawPercent(BaseCanvas g) {

		if (GameEngine.showPercent) {
			int centerX = GameEngine.screenWidth / 2;
			int baseY = GameEngine.screenHeight - 2 * GameEngine.barBottomMargin - 5;

			g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

			g.setColor(GameEngine.textR, GameEngine.textG, GameEngine.textB);

			int idx = GameEngine.percentText.indexOf("%d");
			String label;

			if (idx != -1) {
				String before = GameEngine.percentText.substring(0, idx);

				String after = "";

				if (idx + 3 < GameEngine.percentText.length()) {
					after = GameEngine.percentText.substring(idx + 3);
				}

				int p = GameEngine.loadProgress;

				if (p > 100)
					p = 100;

				label = before + p + after;
			} else {
				label = GameEngine.percentText;
			}
			drawWrappedText(g, label, centerX, baseY, 5, false);
		}
	}

	/**
	 * True only when some pixel has an alpha strictly between 0 and 255; fully clear or opaque
	 * pixels do not count, and any exception yields false.
	 */
	public static boolean hasTransparency(Image img) {
		try {
			int w = img.getWidth();
			int h = img.getHeight();

			int total = w * h;

			int[] pixels = new int[total];

			img.getRGB(pixels, 0, w, 0, 0, w, h);

			for (int i = 0; i < total; i++) {
				int alpha = pixels[i] >> 24 & 0xFF;

				if (alpha != 0 && alpha != 255) {
					return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Copies the w by h region at x, y and gives every pixel that is not magenta the alpha of
	 * alpha percent of 255, replacing its own; magenta pixels keep the alpha returned by getRGB.
	 * Example: alpha 50 gives 127. Returns null for a null image or when the copy fails.
	 */
	public static Image makeAlphaImage(Image img, int x, int y, int w, int h,
			int alpha) {
		Image result = null;

		if (img == null)
			return null;

		if (alpha < 0) {
			alpha = 0;
		}
		if (alpha > 100) {
			alpha = 100;
		}

		int a = alpha * 255 / 100;

		// magenta marks fully transparent pixels
		int transparent = 0xFF00FF;
		int alphaBits = a << 24;

		try {
			int total = w * h;

			int[] pixels = new int[total];

			img.getRGB(pixels, 0, w, x, y, w, h);

			for (int i = 0; i < total; i++) {
				int c = pixels[i] & 0xFFFFFF;

				if (c != transparent) {
					pixels[i] = (c | alphaBits);
				}
			}

			result = Image.createRGBImage(pixels, w, h, true);
		} catch (Exception ex) {
			System.err.println("alpha img ex " + ex.toString());
			System.err.println("image size: " + img.getWidth() + "x"
					+ img.getHeight());
			System.err.println("coords: " + x + "x" + y + " size: " + w + "x"
					+ h);
		}

		return result;
	}

	/**
	 * The local drawMode is fixed at 0, so the image is always centred horizontally at the top.
	 * The reference is dropped after the third drawn frame, and defaultImageShown stops update
	 * from loading it again.
	 */
	public void drawDefaultImage(BaseCanvas g) {
		if (defaultImage == null)
			return;
		defaultImageShown = true;
		int scrW = getOrientedWidth();
		int scrH = getOrientedHeight();

		int drawMode = 0;

		int w = defaultImage.getWidth();
		int h = defaultImage.getHeight();
		int x = 0;
		int y = 0;

		if (drawMode == 0) {
			// center horizontally
			x = (scrW - w) / 2;
		} else if (drawMode == 1) {
			x = (scrW - w) / 2;
			y = (scrH - h) / 2;

		}

		g.drawImage(defaultImage, x, y, 0, false);

		imageFrames++;
		if (imageFrames > 2) {
			defaultImage = null;
		}
	}

	/**
	 * Every paint, including those from repaintNow, goes through a new GfxPainter that wraps the
	 * Graphics.
	 */
	public void paint(Graphics g) {
		drawAll(new GfxPainter(g));
	}

	/**
	 * A loading message takes precedence over everything; after that nothing is drawn unless
	 * CGame.running holds, and in the wrong orientation a prompt replaces the game. The paint
	 * guards are cleared after the game draw even when it throws.
	 */
	public void drawAll(BaseCanvas g) {
		if (GameEngine.messageShown) {
			drawCenteredMessage(g, GameEngine.loadingMessage);
			return;
		}
		if (!CGame.running)
			return;

		if (!isLandscape()) {
			drawCenteredMessage(g, "Please switch your|screen to continue.");
			return;
		}
		if (paintLock > 0 && defaultImage == null) {
			painting = false;
			paintPending = false;
			return;
		}
		g.setClip(0, 0, getOrientedWidth(),
				getOrientedHeight());
		try {
			drawGame(g);

			drawWrappedText(g, "dummy", 0, -10, 1, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		drawDefaultImage(g);
		painting = false;
		paintPending = false;
	}

	/**
	 * Returns early during a reset or a skipped frame. It clears the screen on the first frame or
	 * while an offset is set and draws the loading screen while loading. Otherwise, once initGame
	 * has finished and no paint is in progress, it draws the map when GameEngine.loggerReady is
	 * set and counts frames for fpsMeasured.
	 */
	public void drawGame(BaseCanvas g) {

		if (CGame.resetPending) {
			return;
		}

		frameSkipCount++;
		if (frameSkipCount < skipFrames)
			return;

		if (firstPaint || GameEngine.offsetX != 0 || GameEngine.offsetY != 0) {
			g.setClip(0, 0, getOrientedWidth(),
					getOrientedHeight());

			if (firstPaint) {
				g.setColor(255, 255, 255);
			} else {
				g.setColor(0, 0, 0);
			}
			g.fillRect(0, 0, getOrientedWidth(),
					getOrientedHeight());
			firstPaint = false;
		}
		if (!CGame.running)
			return;

		if (GameEngine.loading) {
			drawFrame(g);

			return;
		}

		paintedOnce = true;

		if (!started)
			return;
		if (painting) {
			return;
		}
		painting = true;

		try {
			if (GameEngine.loggerReady) {
				GameEngine.drawMap(g);
			}

			frameStart = System.currentTimeMillis();
			frameCounter++;

			if (frameStart - fpsWindowStart > 999) {

				fpsMeasured = (int) frameCounter;
				frameCounter = 0;
				fpsWindowStart = System.currentTimeMillis();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		painting = false;
		paintPending = false;
	}

	/**
	 * Tries once to load default.png and paints it at once; if it is missing, marks it as shown so
	 * the load is not retried. A pending reset or a positive paintLock stops the rest, which
	 * covers the display switch, the sleep after hiding, the tick and the fps count.
	 */
	public void update() {
		if (!defaultImageShown && defaultImage == null) {
			defaultImage = GameEngine.loadImage("default.png", null);

			if (defaultImage != null) {
				System.err.println("default.png loaded");
				repaintNow();
			} else {
				System.err.println("default.png not found");
				defaultImageShown = true;
			}
		}
		if (CGame.resetPending) {
			return;
		}
		if (loadPending && !CGame.resetPending) {
			try {
				// Any show or hide notification in the next 3000 ms, such as those the display
				// switch can cause, is ignored by the handlers.
				GameEngine.ignoreEventsUntil = System.currentTimeMillis() + 3000;

				Display.getDisplay(CGame.instance).setCurrent(
						CGame.gameCanvas);
				setFullScreenMode(true);

				loadPending = false;

			} catch (Exception e) {
			}
		}
		if (paintLock > 0) {
			return;
		}

		if (hiddenSleep) {
			if (CGame.gameCanvas.isShown()) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				hiddenSleep = false;
			}
		}

		if (pendingUpdate) {
			GameEngine.tick();
		}

		nowStamp = System.currentTimeMillis();
		framesSinceStamp++;

		if (nowStamp - lastFpsStamp > 999L) {
			fps = (int) framesSinceStamp;
			framesSinceStamp = 0L;
			lastFpsStamp = System.currentTimeMillis();
		}
	}

	/**
	 * One frame per call: update, paint, wait for the frame budget, then re-queue itself with
	 * callSerially while CGame.running holds; any Throwable or a cleared running flag falls through to
	 * the error message, hide handling and exit.
	 */
	public void run() {

		int remaining = 0;
		long sleepTime = 0;
		if (!started) {
			setFullScreenMode(true);

			initGame();
		}
		try {
			if (!timerStarted) {
				startStamp = System.currentTimeMillis();
				timerStarted = true;
			}
			long tick = System.currentTimeMillis();

			// Each frame stores the latest fps sample in the 16-entry ring and adjusts tickSum to
			// match.
			update();
			frameIndex++;
			frameIndex &= 15;

			tickSum -= frameTimes[frameIndex];
			tickSum += fps;

			frameTimes[frameIndex] = fps;
			repaintNow();
			long paintStart = System.currentTimeMillis();

			// Waits up to 100 ms for paintPending to clear, yielding between checks.
			while ((paintPending) && (CGame.running)) {
				Thread.yield();
				if (System.currentTimeMillis() > paintStart + 100L) {
					paintPending = false;
					System.err.println("break paint wait");
					break;
				}

				if (!sleepWhenIdle) {
					try {
						Thread.sleep(60000L);
					} catch (Exception e) {
					}
				}
			}

			paintEnd = System.currentTimeMillis();
			long cycleTime = paintEnd - tick;
			long fd = frameDelayMs;

			if (fpsLimit > 0) {
				fd = 1000 / fpsLimit;
			}

			// Example: a 68 ms budget and a 30 ms cycle sleep 38 ms, while a 70 ms cycle still
			// sleeps the 5 ms minimum.
			sleepTime = fd - cycleTime;

			if (sleepTime <= 5L)
				sleepTime = 5L;
			long waitUntil = System.currentTimeMillis() + sleepTime;

			remaining = 1;

			while (remaining != 0) {
				Thread.yield();
				long now = System.currentTimeMillis();
				if (now <= waitUntil) {
					try {
						// Sleeps until about 2 ms before the deadline and skips sleeps of 3 ms or
						// less, then yields until waitUntil has passed.
						long timeLeft = waitUntil - now - 2L;
						if (timeLeft > 3L)
							Thread.sleep(timeLeft);
					} catch (Exception e) {
					}
				} else {
					remaining = 0;
				}
			}

			// schedule the next frame; falling through shuts the game down
			if (CGame.running) {
				CGame.display.callSerially(this);
				return;
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// Keeps the first failure only, with the current logText appended.
			if (errorText.length() == 0) {
				errorText = "crashed: \n" + t.toString() + " \n"
						+ t.getMessage();
				errorText += "\n" + logText;
			}
		}
		if (errorText.length() != 0) {
			GameEngine.showLoadingMessage(500000, errorText);
		}

		// Runs the hide handling before shutdown so that sound, scripts and the Logger are
		// suspended.
		CGame.gameCanvas.onHide();
		CGame.shutdown();
	}

	/**
	 * On DEVICE_UNAVAILABLE runs a full hide and then show cycle 100 ms apart, muting and
	 * restoring sound and suspending and resuming scripts; all other events are ignored.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(DEVICE_UNAVAILABLE)) {
			try {
				onHideEvent();
				Thread.sleep(100L);
				onShowEvent();
			} catch (InterruptedException ex) {
			}
		}
	}
}
