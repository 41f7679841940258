import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * GameRuntime is the base class for gameplay screens.
 * It handles key input (debounce, repeats), loads game text/images from JAR,
 * provides helpers for clipped drawing and resource loading.
 */
abstract class GameRuntime extends FullCanvas {

    public static int spareCounter;

    /* per-key state tables */

    public static boolean[] keyHit = new boolean[7];

    /**
     * Slots, per the mapping in keyPressed: 0 up, 1 right, 2 down, 3 left, 4 select (also keys 1
     * and 5), 5 left soft key, 6 right soft key. keyHit and keyReleased are edges set by the key
     * callbacks and cleared by updateKey every tick.
     */
    public static boolean[] keyReleased = new boolean[7];

    public static boolean[] keyHeld = new boolean[7];

    public static boolean[] keyPressing = new boolean[7];

    public static boolean[] keyReleasedNow = new boolean[7];

    /**
     * True on the tick a key is pressed and then at each auto-repeat step while it stays down.
     */
    public static boolean[] keyTriggered = new boolean[7];

    public static boolean[] keyRepeatPhase = new boolean[7];

    /**
     * Ticks counted since the last trigger while the key stays down.
     */
    public static int[] keyHoldTicks = new int[7];

    /* vertical limit used by drawFrame clipping */

    public static int scrollY;

    /* digit key that was pressed (0-9) or -1 */

    public static int digitKey;

    /* random source */

    public static Random random = new Random();

    public static int lastKeyCode = 0;

    public static String statusText = null;

    public static String[] strings;

    public static boolean anyKeyPressed = false;

    /**
     * Holds one whole .dat pak, or one chunk from readPakChunk; loadedPak names the pak in it, and
     * -1 means the contents must not be reused.
     */
    public static byte[] dataBuffer;

    public static int loadedPak;

    private static RecordStore recordStore = null;

    public InputStream openResource(String name) {
        // Open embedded resources from the JAR.
        return ((Object)this).getClass().getResourceAsStream(name);
    }

    public void init() {
        // Reset per-run state and load static assets.
        digitKey = -1;
        System.out.println("Initialising phone...");
        loadStrings();
        // Every pak size in TableData.extras and every chunk size must fit in these 8990 bytes, or
        // readFully throws.
        dataBuffer = new byte[8990];
        // -1 makes the first loadImage or loadBytes read its pak from the JAR.
        loadedPak = -1;
        enableLights();
    }

    /* apply key state into triggered/held flags with repeat timing */

    private void updateKey(int key) {
        // Convert raw key hits into friendly pressed/held/released flags with repeat timing.
        if (keyHit[key]) {
            // Fresh key press: start hold and repeat timer.
            keyHeld[key] = true;
            keyPressing[key] = true;
            anyKeyPressed |= true;
        } else {
            // No new hit: clear held.
            keyHeld[key] = false;
        }
        // If a press and a release land in the same tick, keyPressing ends false, but keyHeld
        // still gives one trigger below.
        if (keyReleased[key]) {
            // Mark release edge and stop pressing.
            keyReleasedNow[key] = true;
            keyPressing[key] = false;
        } else {
            // No new release this tick.
            keyReleasedNow[key] = false;
        }
        // Repeat timing for a key held down from tick 0: triggers on ticks 0, 6, 9, 12, and so on
        // (a 6-tick first delay, then every 3 ticks).
        if (keyPressing[key]) {
            // Manage repeat: first delay, then faster repeat.
            keyHoldTicks[key]++;
            if (!keyRepeatPhase[key]) {
                if (keyHoldTicks[key] >= 6) {
                    keyTriggered[key] = true;
                    keyHoldTicks[key] = 0;
                    keyRepeatPhase[key] = true;
                } else {
                    keyTriggered[key] = false;
                }
            } else if (keyHoldTicks[key] >= 3) {
                keyTriggered[key] = true;
                keyHoldTicks[key] = 0;
            } else {
                keyTriggered[key] = false;
            }
        } else {
            // Idle key: reset repeat timers.
            keyTriggered[key] = false;
            keyHoldTicks[key] = 0;
            keyRepeatPhase[key] = false;
        }
        // keyHeld is recomputed from keyHit on every call, so it is true only on the tick the
        // press arrives. A new press overrides the repeat result and restarts the 6-tick delay.
        if (keyHeld[key]) {
            // A new press triggers immediately.
            keyTriggered[key] = true;
            keyHoldTicks[key] = 0;
            keyRepeatPhase[key] = false;
        }
        // Clear edge flags for the next tick.
        keyHit[key] = false;
        // Edges are consumed here, so a press that arrives between two polls is seen exactly once.
        keyReleased[key] = false;
    }

    public void resetKey(int key) {
        // Clear all per-key state for a single slot.
        keyHit[key] = false;
        keyReleased[key] = false;
        keyHeld[key] = false;
        keyPressing[key] = false;
        keyReleasedNow[key] = false;
        keyTriggered[key] = false;
        keyRepeatPhase[key] = false;
        keyHoldTicks[key] = 0;
    }

    public void resetAllKeys() {
        // Clear all key slots.
        for (int isDisplayable=0; isDisplayable<7; isDisplayable++)
            resetKey(isDisplayable);
    }

    protected void updateKeys() {
        // Poll all key slots and clear "any key" flag before processing.
        anyKeyPressed = false;
        // Locks on the same monitor as keyPressed and keyReleased, so a press or release is not
        // applied halfway through a poll.
        synchronized (this) {
            for (int isDisplayable=0; isDisplayable<7; isDisplayable++)
                updateKey(isDisplayable);
        }
    }

    public static boolean isActionTriggered() {
        // Action is triggered by either key slot 5 or key slot 4.
        if (keyTriggered[5] || keyTriggered[4])
            return true;
        return false;
    }

    /**
     * Reads keyHeld, so this is true only on the tick the right soft key goes down and never on
     * repeats.
     */
    public static boolean isSoftKeyHeld() {
        // Held state of key slot 6.
        if (keyHeld[6])
            return true;
        return false;
    }

    public void keyPressed(int keyCode) {
        synchronized (this) {
            // Map key codes to local key slots, falling back to game actions.
            int x = 0;
            lastKeyCode = keyCode;
            digitKey = -1;
            if (keyCode >= 48 && keyCode <= 58)
                digitKey = keyCode - 48;
            switch (keyCode) {
            case -6: /* left soft key */
                keyHit[5] = true;
                break;
            case -7: /* right soft key */
                keyHit[6] = true;
                break;
            case -5: /* select key */
                keyHit[4] = true;
                break;
            case 49: /* key 1 */
                keyHit[4] = true;
                break;
            // Keys 2, 4, 6 and 8 are mapped directly instead of through game actions.
            case 50: /* key 2 */
                keyHit[0] = true;
                break;
            case 52: /* key 4 */
                keyHit[3] = true;
                break;
            case 53: /* key 5 */
                keyHit[4] = true;
                break;
            case 54: /* key 6 */
                keyHit[1] = true;
                break;
            case 56: /* key 8 */
                keyHit[2] = true;
                break;
            default:
                try {
                    // getGameAction may throw for a code with no game action. x then stays 0 and
                    // no slot is set.
                    x = ((Canvas)this).getGameAction(keyCode);
                } catch (Exception ignored) {
                }
                switch (x) {
                default:
                    break;
                case 1: /* UP */
                    keyHit[0] = true;
                    break;
                case 2: /* LEFT */
                    keyHit[3] = true;
                    break;
                case 5: /* RIGHT */
                    keyHit[1] = true;
                    break;
                case 6: /* DOWN */
                    keyHit[2] = true;
                    break;
                }
                break;
            }
            return;
        }
    }

    public void markAllReleased() {
        // Mark all key slots as released.
        for (int i = 0; i < 7; i++)
            keyReleased[i] = true;
    }

    public synchronized void keyReleased(int keyCode) {
        int x = 0;
        // Any key release marks every slot released, which ends the repeat on all keys that are
        // still down.
        markAllReleased();
    }

    public void loadStrings() {
        // Load all text lines from the game strings resource.
        strings = readLines("/GameStringsRes.txt", 92);
    }

    public String[] readLines(String name, int len) {
        // Read a newline-delimited text file into a fixed-size array.
        String[] result = new String[len];
        StringBuffer buf = new StringBuffer();
        int pos = 0;
        try {
            InputStream is = openResource(name);
            int ch;
            // Each byte becomes one char with no charset decoding. CR is dropped so CRLF files
            // work. LF or NUL ends a line, and a last line with no terminator is not stored.
            while ((ch = is.read()) != -1 && pos < len) {
                if (ch == 10 || ch == 0) {
                    result[pos] = buf.toString();
                    pos++;
                    buf.delete(0, buf.length());
                } else if (ch != 13)
                    buf.append((char)ch);
            }
            is.close();
        } catch (Exception ex) {
            // On failure the array is returned partly filled.
            ex.printStackTrace();
        }
        return result;
    }

    public Image loadImage(int imgNum) {
        // Load a packed image resource by looking up its table entry.
        Image result = null;
        int pakId = 0;
        int offset = 0;
        int size = 0;

        // Three shorts per entry: pak id, offset, size. For example image 5 reads entries 15, 16
        // and 17.
        int num = imgNum * 3;
        short tdata = TableData.entries[num + 0];
        pakId = tdata;
        tdata = TableData.entries[num + 1];
        offset = tdata;
        tdata = TableData.entries[num + 2];
        size = tdata;

        short pakSize = TableData.extras[pakId];

        try {

            // An entry whose size equals the whole pak size is stored as a standalone /pakN.png.
            // This path leaves dataBuffer and loadedPak as they are.
            if (TableData.extras[pakId] == size) {
                result = Image.createImage("/pak" + pakId + ".png");
            } else {
                // Only one pak is cached. Loading from a different pak overwrites dataBuffer.
                if (loadedPak != pakId) {
                    String str = "/pak" + pakId + ".dat";
                    loadedPak = pakId;
                    InputStream is = openResource(str);
                    DataInputStream dis = new DataInputStream(is);
                    dis.readFully(dataBuffer, 0, pakSize);
                    is.close();
                }

                result = Image.createImage(dataBuffer, offset, size);
            }

        } catch (Exception ex) {
            System.out.println("LoadImage( " + imgNum + " ) exception");
            System.out.println(ex.toString());
            ex.printStackTrace();
        }

        // Null when the image could not be created.
        return result;
    }

    /**
     * Same table lookup as loadImage but with no .png branch, so the entry must live in a .dat
     * pak. Returns a copy, so later pak loads do not change it.
     */
    public byte[] loadBytes(int imgNum) {
        byte[] result = null;
        int pakId = 0;
        int offset = 0;
        int size = 0;
        int tableNum = imgNum * 3;
        short tdata = TableData.entries[tableNum + 0];
        pakId = tdata;
        tdata = TableData.entries[tableNum + 1];
        offset = tdata;
        tdata = TableData.entries[tableNum + 2];
        size = tdata;
        short pakSize = TableData.extras[pakId];
        String str = "/pak" + pakId + ".dat";

        try {

            if (loadedPak != pakId) {
                loadedPak = pakId;
                InputStream is = openResource(str);
                DataInputStream dis = new DataInputStream(is);
                dis.readFully(dataBuffer, 0, pakSize);
                is.close();
            }

            result = new byte[size];

            System.arraycopy(dataBuffer, offset, result, 0, size);

        } catch (Exception ex) {

            System.out.println("some sort of exception in loading the data " + imgNum);
            System.out.println(ex.toString());
            ex.printStackTrace();
            try {
                // On failure it pauses for 5 s and returns null.
                Thread.sleep(5000L);
            } catch (Exception ignored) {
            }

        }

        return result;
    }

    public boolean isTextChar(char c) {
        // Filter out carriage return characters.
        if (c == '\r')
            return false;
        return true;
    }

    public boolean isPaused() {
        // Always false in the base class.
        return false;
    }

    /* paint one animation frame from a sprite sheet */

    public static void drawFrame(Graphics g, int screenX, int screenY, int frames, int hFrames, int sx, int sy, Image image) {
        // frames is the column count and hFrames the row count. For a 64x32 sheet with frames 4
        // and hFrames 2, cells are 16x16, and sx 2, sy 1 shifts the image by -32, -16 so that cell
        // lands in the clip.
        int scrW = image.getWidth() / frames;
        int scrH = image.getHeight() / hFrames;
        // A negative screenX shrinks the clip width so the clip starts at x 0.
        if (screenX < 0)
            g.setClip(0, screenY, scrW + screenX, scrH);
        else
            g.setClip(screenX, screenY, scrW, scrH);
        int i = (screenY + scrH) - scrollY;
        if (i > 0)
        {
            // This replaces the clip set above, so the negative-x narrowing does not apply on this
            // path.
            g.setClip(screenX, screenY, scrW, scrH - i);
            // 4 | 0x10 is Graphics.LEFT | Graphics.TOP.
            g.drawImage(image, screenX - sx * scrW, screenY - sy * scrH, 4 | 0x10);
        } else {
            g.drawImage(image, screenX - sx * scrW, screenY - sy * scrH, 4 | 0x10);
        }
        return;
    }

    public void enableLights() {
        // Light 0 (the backlight) at level 100.
        DeviceControl.setLights(0, 100);
    }

    public void restoreLights() {
        DeviceControl.setLights(0, 100);
    }

    /**
     * The file comes from the pak of entry num. Offset and length come from entry len. Returns the
     * byte count read into dataBuffer, or 0 on any failure.
     */
    public int readPakChunk(int num, int len) {
        String str = "/pak" + TableData.entries[(num * 3) + 0] + ".dat";
        int result;
        try {
            // dataBuffer is about to hold a chunk rather than a whole pak, so the cache is
            // invalidated.
            loadedPak = -1;
            int pos = (len * 3) + 1;
            short tdata = TableData.entries[pos];
            int sz = tdata;
            tdata = TableData.entries[pos + 1];
            result = tdata;
            InputStream is = openResource(str);
            DataInputStream dis = new DataInputStream(is);
            dis.skipBytes(sz);
            dis.readFully(dataBuffer, 0, result);
            is.close();
        } catch (Exception ex) {
            return 0;
        }

        return result;
    }

    public void readShorts(int num, int len, short data[]) {
        loadedPak = -1;
        // The chunk entry is num + len. For example readShorts(54, 2, ...) reads entry 56 from the
        // pak of entry 54.
        int size = readPakChunk(num, num + len);
        for (int i = 0; i < (size / 2); i++) {
            int msb = (short)dataBuffer[((int)i * 2)];
            int lsb = (short)dataBuffer[((int)i * 2) + 1];

            // Big-endian. lsb is masked because bytes are sign-extended: bytes 0x01 0xF4 give 500,
            // and 0xFF 0xFE give -2. An odd trailing byte is ignored, and data must hold size / 2
            // shorts.
            data[i] = (short)((msb << 8) | (lsb & 0xFF ));
        }
    }


}
