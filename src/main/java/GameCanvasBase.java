import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Base class for all game canvases. Provides common services shared across screens:
 * keyboard input handling (with key-repeat support), game-string loading from a
 * UTF resource file, and loading of images and data from the pak resources.
 * Concrete subclasses may override {@link #onReady()} and {@link #onIdle()}.
 */
abstract class GameCanvasBase extends Canvas {
	// --- Static constants / defaults ---

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/** Shared RNG instance. */
	public static Random random = new Random();

	// --- Key state arrays, one slot per logical key (0..8) ---
	// keyDown  : set during keyPressed(), cleared in updateKeyState()
	// keyUp    : set during keyReleased() and by some soft keys, cleared in updateKeyState()
	// keyJustPressed  : true for exactly one update after a press
	// keyHeld  : true from a press until the matching release
	// keyJustReleased : true for exactly one update after a release
	// keyTriggered    : true on the initial press, then after 6 updates held, then every 3 updates
	// keyRepeatArmed  : becomes true once the initial delay has elapsed, enabling the faster repeat

	/** Raw key-down event latch per key index. */
	public static boolean[] keyDown = new boolean[9];
	/** Raw key-up event latch per key index. */
	public static boolean[] keyUp = new boolean[9];
	/** True for exactly one update after a key is first pressed. */
	public static boolean[] keyJustPressed = new boolean[9];
	/** True from a key press until its release. */
	public static boolean[] keyHeld = new boolean[9];
	/** True for exactly one update when a key is released. */
	public static boolean[] keyJustReleased = new boolean[9];
	/** True on initial press, then after the initial delay and every 3 updates while held (auto-repeat). */
	public static boolean[] keyTriggered = new boolean[9];
	/** Armed after the initial hold delay; enables the faster repeat interval. */
	public static boolean[] keyRepeatArmed = new boolean[9];
	/** Frame counter used for the auto-repeat timing logic. */
	public static int[] keyHoldFrames = new int[9];

	/** Last digit key pressed (0-10), or -1 if none. */
	public static int lastDigit = 0;
	/** Most recent raw keyCode passed to keyPressed(). */
	public static int lastKeyCode = 0;
	public static String pendingMessage = null;
	/** Externalized game UI strings (see {@link #loadGameStrings()}). */
	public static String[] gameStrings;
	/** Set when any key was pressed since the last key-state merge. */
	public static boolean anyKeyPressed = false;
	/** Shared buffer for loading sprite-pack image data. */
	public static byte[] dataBuffer;
	/** Index of the sprite pack currently held in {@link #dataBuffer}; -1 = none. */
	public static int loadedPakIndex;
	private static RecordStore recordStore = null;

	/** Set when the last key was mapped from the UP or DOWN game action. */
	public static boolean verticalActionKey = false;

	/**
	 * Called once after the canvas is attached to the Display. Loads strings, allocates
	 * the shared data buffer, then invokes the subclass onReady() hook.
	 */
	public void init() {
		GameCanvasBase.lastDigit = -1;
		System.out.println("Initialising phone...");
		loadGameStrings();
		GameCanvasBase.dataBuffer = new byte[8990];
		loadedPakIndex = -1;
		onReady();
	}

	/**
	 * Merges raw key-down / key-up latches into higher-level state flags with
	 * auto-repeat support. Must be called every frame before update logic.
	 * Timing constants: 6-frame initial delay, then 3-frame repeat interval.
	 */
	private void updateKeyState(int actionCode) {
		// Presses are merged before releases, so a tap whose down and up latches arrive in the
		// same update gives keyJustPressed and keyJustReleased together and leaves keyHeld false.
		if (keyDown[actionCode]) {
			keyJustPressed[actionCode] = true;
			keyHeld[actionCode] = true;
			anyKeyPressed = true;
		} else {
			keyJustPressed[actionCode] = false;
		}
		if (keyUp[actionCode]) {
			keyJustReleased[actionCode] = true;
			keyHeld[actionCode] = false;
		} else {
			keyJustReleased[actionCode] = false;
		}
		// Auto-repeat timing: a key pressed at update 0 triggers at 0, then at 6, 9, 12 and so on
		// while it stays held.
		if (keyHeld[actionCode]) {
			keyHoldFrames[actionCode]++;
			if (!keyRepeatArmed[actionCode]) {
				// Initial press: wait 6 frames before firing the first repeat trigger
				if (keyHoldFrames[actionCode] >= 6) {
					keyTriggered[actionCode] = true;
					keyHoldFrames[actionCode] = 0;
					keyRepeatArmed[actionCode] = true;
				} else {
					keyTriggered[actionCode] = false;
				}
			} else if (keyHoldFrames[actionCode] >= 3) {
				// Subsequent auto-repeat: fire every 3 frames while held
				keyTriggered[actionCode] = true;
				keyHoldFrames[actionCode] = 0;
			} else {
				keyTriggered[actionCode] = false;
			}
		} else {
			// Key released: disarm auto-repeat
			keyTriggered[actionCode] = false;
			keyHoldFrames[actionCode] = 0;
			keyRepeatArmed[actionCode] = false;
		}
		// Runs after the hold logic so a fresh press always triggers and restarts the 6-update
		// delay, even if the counter was partway through a cycle.
		if (keyJustPressed[actionCode]) {
			keyTriggered[actionCode] = true;
			keyHoldFrames[actionCode] = 0;
			keyRepeatArmed[actionCode] = false;
		}
		// Clearing the latches here means each raw event is consumed by exactly one update.
		keyDown[actionCode] = false;
		keyUp[actionCode] = false;
	}

	/** Reset all state flags for a single key. */
	public void resetKeyState(int actionCode) {
		keyDown[actionCode] = false;
		keyUp[actionCode] = false;
		keyJustPressed[actionCode] = false;
		keyHeld[actionCode] = false;
		keyJustReleased[actionCode] = false;
		keyTriggered[actionCode] = false;
		keyRepeatArmed[actionCode] = false;
		keyHoldFrames[actionCode] = 0;
	}

	/** Reset all key state arrays. */
	public void resetAllKeyStates() {
		for (int i = 0; i < 9; i++) resetKeyState(i);
	}

	/**
	 * Processes raw key events into state flags for all 9 key slots (0-8).
	 * Must be called at the start of every update cycle.
	 */
	protected void updateKeys() {
		// Reset outside the lock and set again only when a press latch was pending, so it means a
		// press arrived since the last update, not that a key is still down.
		anyKeyPressed = false;
		// Shares the lock with keyPressed() and keyReleased() so a latch set mid-merge is not wiped
		// by the clearing at the end of updateKeyState().
		synchronized (this) {
			for (int i = 0; i < 9; i++) {
				updateKeyState(i);
			}
		}
	}

	// Key slots: [0]=UP [1]=RIGHT [2]=DOWN [3]=LEFT [4]=SELECT [5],[6]=soft keys [7]=keypad '3' [8]=keypad '7'

	/** True if slot 5 or slot 4 (select) was triggered this frame (with auto-repeat). */
	public static boolean isActionTriggered() {
		if (keyTriggered[5] || keyTriggered[4]) {
			return true;
		}
		return false;
	}

	/** True if the soft key in slot 6 was just pressed this frame. */
	public static boolean isSoftKeyPressed() {
		if (keyJustPressed[6]) {
			return true;
		}
		return false;
	}

	/**
	 * Directs key-pressed events: stores raw code, detects digits, and maps key
	 * codes to key slots, falling back to the canvas game actions.
	 */
	public void keyPressed(int code) {
		synchronized(this) {
			lastKeyCode = code;
			lastDigit = -1;
			// Codes 48..58 give lastDigit 0..10; every other code leaves it at -1.
			if (code >= 48 && code <= 58) {
				lastDigit = code - 48;
			}
			switch (code) {
				// === Keypad keys mapped to key slots ===
				case KEY_NUM8: { // keypad '8' -> DOWN
					keyDown[2] = true;
					break;
				}
				case KEY_NUM4: { // keypad '4' -> LEFT
					keyDown[3] = true;
					break;
				}
				case KEY_NUM6: { // keypad '6' -> RIGHT
					keyDown[1] = true;
					break;
				}
				case KEY_NUM2: { // keypad '2' -> UP
					keyDown[0] = true;
					break;
				}
				// Slot 4 is reached from keypad '1', backspace (8), -5 and keypad '5'.
				case KEY_NUM1:   // keypad '1' -> SELECT
				case 8:    // backspace -> SELECT
				case -5: { // key code -5 -> SELECT
					keyDown[4] = true;
					break;
				}
				case KEY_NUM5: { // keypad '5' -> SELECT alias
					keyDown[4] = true;
					break;
				}
				case KEY_NUM7: { // keypad '7' -> slot 8
					keyDown[8] = true;
					break;
				}
				case KEY_NUM3: { // keypad '3' -> slot 7
					keyDown[7] = true;
					break;
				}
				// Down and up are latched together, so the merge reports a one-update tap:
				// keyTriggered fires once and auto-repeat never starts.
				case -6: { // soft key -> slot 5 (down + immediate up for tap)
					keyDown[5] = true;
					keyUp[5] = true;
					break;
				}
				case -7: { // soft key -> slot 6 (down + immediate up for tap)
					keyDown[6] = true;
					keyUp[6] = true;
					break;
				}
				// Only the down latch is set; these slots stay held until keyReleased() releases
				// every slot.
				case -20: { // key code -20 -> slot 5
					keyDown[5] = true;
					break;
				}
				case -21: { // key code -21 -> slot 6
					keyDown[6] = true;
					break;
				}

				default: {
					// === Fallback: use Canvas.getGameAction() for platform-standard keys ===
					int gameAction = 0;
					// Canvas.getGameAction() throws IllegalArgumentException for an invalid key
					// code; gameAction then stays 0 and no slot is set.
					try {
						gameAction = getGameAction(code);
					}
					catch (Exception ex) {}
					// Only this fallback path resets the flag; the explicit keypad cases leave its
					// previous value.
					verticalActionKey = false;
					// FIRE and the game keys are not mapped.
					switch (gameAction) {
						case UP: {
							verticalActionKey = true;
							keyDown[0] = true;
							break;
						}
						case LEFT: {
							keyDown[3] = true;
							break;
						}
						case RIGHT: {
							keyDown[1] = true;
							break;
						}
						case DOWN: {
							verticalActionKey = true;
							keyDown[2] = true;
							break;
						}
					}
				}
			}
		}
	}

	/** Simulate a full key tap (press + release) -- used for programmatic input. */
	public void pressKey(int actionCode) {
		keyDown[actionCode] = true;
		keyUp[actionCode] = true;
	}

	/**
	 * Sets keyUp[i]=true for all keys. updateKeys() merges those latches into
	 * keyJustReleased[] and keyHeld[].
	 */
	public void releaseAllKeys() {
		for (int i = 0; i < 9; i++) {
			keyUp[i] = true;
		}
	}

	/**
	 * Called by the platform when a key is released. Releases all keys immediately. Shares the
	 * lock with updateKeys() so the release is not wiped by a merge under way.
	 */
	public synchronized void keyReleased(int code) {
		// Releasing any one key ends the hold on all 9 slots, including keys still physically
		// down.
		releaseAllKeys(); // Releases all keys on ANY key release
		lastDigit = -1;
	}

	/** Load externalized game UI strings from a UTF resource file. */
	public void loadGameStrings() {
		// Exactly 95 entries are expected; if the file holds fewer, the remaining slots stay null.
		gameStrings = readUtfStrings("/GameStringsRes.txt", 95);
	}

	/**
	 * Read N strings sequentially from a DataInputStream-wrapped resource file.
	 * Uses readUTF() which expects the 2-byte length prefix + modified UTF-8 data format.
	 */
	public String[] readUtfStrings(String path, int count) {
		String[] strings = new String[count];
		int i = 0;
		// On any failure, including a missing resource, the strings read so far are kept and the
		// rest stay null; the array itself is never null.
		try {
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			while (i < count) {
				strings[i] = dis.readUTF();
				++i;
			}
			dis.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return strings;
	}

	/**
	 * Load an image from a pak resource.
	 * FrameData.regionTable layout: each entry is [pakIndex, offsetInDat, sizeInDat].
	 * If FrameData.valueTable[pakIndex] equals sizeInDat, the image is a separate PNG file.
	 * Otherwise the pak's .dat file is read into dataBuffer and the image decoded from it.
	 */
	public Image loadImage(int frameIndex) {
		Image img = null;
		// Three shorts per frame, e.g. frame 64 uses regionTable[192..194].
		int imageBase = frameIndex * 3;
		short pakIndex = FrameData.regionTable[imageBase];
		short imgOffsetInDat = FrameData.regionTable[imageBase + 1];
		short imgSizeInDat = FrameData.regionTable[imageBase + 2];
		short pakSize = FrameData.valueTable[pakIndex];
		try {
			// The image is a standalone PNG when its size equals the pak's stored size, meaning it
			// fills the whole pak.
			if (pakSize == imgSizeInDat) {
				// Stored as an individual PNG
				img = Image.createImage("/pak" + pakIndex + ".png");
			} else {
				// The .dat is read only when loadedPakIndex names a different pak. The whole pak
				// is read into dataBuffer, so its stored size must not exceed 8990 bytes.
				if (loadedPakIndex != pakIndex) {
					String datToLoad = "/pak" + pakIndex + ".dat";
					DataInputStream datStream = new DataInputStream(this.getClass().getResourceAsStream(datToLoad));
					datStream.readFully(dataBuffer, 0, pakSize);
					datStream.close();
				}
				// Decodes the imgSizeInDat bytes starting at imgOffsetInDat inside the buffered
				// pak.
				img = Image.createImage(dataBuffer, imgOffsetInDat, imgSizeInDat);
			}
		}
		catch (Exception e) {
			System.out.println("LoadImage( " + frameIndex + " ) exception");
			System.out.println(e.toString());
			e.printStackTrace();
		}
		return img;
	}

	/** Subclass hook: called once after init completes. */
	public void onReady() {
	}

	/** Subclass hook; does nothing here. */
	public void onIdle() {
	}

	/**
	 * Read a chunk of data from a .dat sprite pack into the shared dataBuffer.
	 * Index into FrameData.regionTable: [entry*3] for pak index, [3*index+1] for offset, [3*index+2] for size.
	 * Returns the number of bytes read.
	 */
	public int readPakChunk(int pakEntry, int dataIndex) {
		int bytesRead = 0;
		// The path comes from entry pakEntry but the offset and size come from entry dataIndex, so
		// later entries describe chunks inside pakEntry's pak.
		String path = "/pak" + FrameData.regionTable[pakEntry * 3] + ".dat";
		try {
			short offset = FrameData.regionTable[3 * dataIndex + 1];
			short size = FrameData.regionTable[3 * dataIndex + 2];
			// dataBuffer is about to be overwritten, so the cached pak used by loadImage() is
			// invalidated.
			loadedPakIndex = -1;
			DataInputStream pakStream = new DataInputStream(this.getClass().getResourceAsStream(path));
			pakStream.skipBytes(offset);
			pakStream.readFully(dataBuffer, 0, size);
			pakStream.close();
			bytesRead = size;
		}
		catch (Exception e) {
			// Returning 0 makes readShortTable() write nothing, leaving dest with its previous
			// contents.
			return 0;
		}
		return bytesRead;
	}
	/** Read a short[] of big-endian values from a sprite pack. */
	public void readShortTable(int pakEntry, int dataIndex, short[] dest) {
		loadedPakIndex = -1;
		int bytes = readPakChunk(pakEntry, pakEntry + dataIndex);
		// Reads size/2 values, with any odd trailing byte ignored; dest must hold at least that
		// many.
		for (int p = 0; p < bytes / 2; ++p) {
			// Big-endian: the high byte is sign-extended and the low byte masked, e.g. bytes 0x01
			// 0x2C give 300 and 0xFF 0xFF give -1.
			dest[p] = (short)((dataBuffer[p * 2] << 8) | (dataBuffer[p * 2 + 1] & 0xFF));
		}
	}
	/**
	 * Given a sprite sheet image, split into col x row tiles, clip to the tile
	 * (cut at the left and top screen edges), and draw the specified (col, row)
	 * frame at pixel (x, y) on the graphics context. Uses TOP|LEFT anchor.
	 */
	public static void drawFrame(Graphics g, int x, int y, int cols, int rows, int col, int row, Image img) {
		// Integer division; sheet dimensions should be exact multiples of cols and rows.
		int tileW = img.getWidth() / cols;
		int tileH = img.getHeight() / rows;
		int clipX = x;
		int clipW = tileW;
		// A negative x shrinks the clip instead of letting it start off-screen, e.g. x=-5 with
		// tileW 16 gives a clip from 0, 11 pixels wide.
		if (x < 0) {
			clipW += x;
			clipX = 0;
		}
		int clipY = y;
		int clipH = tileH;
		if (y < 0) {
			clipH += y;
			clipY = 0;
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// Shifts the sheet so tile (col, row) lands at (x, y). The clip is left set after drawing.
		g.drawImage(img, x - col * tileW, y - row * tileH, Graphics.TOP | Graphics.LEFT);
	}
	/** Returns false for a carriage return, true for any other character. */
	public boolean acceptsChar(char c) {
		if (c == '\r') {
			return false;
		}
		return true;
	}
	/** Always false. */
	public boolean supportsPointer() {
		return false;
	}
}
