/*
 * Drives the canvas key handlers directly to check how raw key events merge into per-slot states
 * at each updateKeys. It covers auto-repeat timing, release behaviour, soft keys that tap once,
 * the key-code-to-slot table, and the digit and vertical-action side fields. Everything runs while
 * holding the canvas lock, so the live game loop cannot merge keys between the steps the test
 * makes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class KeyRulesTest {
    /**
     * Counts the slots whose key went down in the last merge, to show that a key code lights
     * exactly one slot.
     */
    private static int pressedSlots() {
        int n = 0;
        for (boolean pressed : GameCanvasBase.keyJustPressed) {
            n += pressed ? 1 : 0;
        }
        return n;
    }

    /** Runs with the canvas lock held, so the game loop's own key merges wait. */
    @Test
    void keysMergeWithAutoRepeatAndMapToTheirSlots() throws InterruptedException {
        Phone.start();
        GameScreen canvas = HostGame.gameCanvas;
        synchronized (canvas) {
            canvas.resetAllKeyStates();
            canvas.keyPressed(Phone.UP);
            canvas.updateKeys();
            assertTrue(GameCanvasBase.keyJustPressed[0] && GameCanvasBase.keyHeld[0]);
            assertTrue(GameCanvasBase.keyTriggered[0] && GameCanvasBase.anyKeyPressed);
            boolean[] triggered = new boolean[13];
            // A held key triggers on the first merge, then again after 6 more, then every 3:
            // updates 6, 9 and 12.
            for (int update = 1; update <= 12; update++) {
                canvas.updateKeys();
                triggered[update] = GameCanvasBase.keyTriggered[0];
            }
            boolean[] repeats = new boolean[13];
            repeats[6] = repeats[9] = repeats[12] = true;
            assertArrayEquals(repeats, triggered, "held: triggers after 6 updates, then every 3");
            assertFalse(GameCanvasBase.keyJustPressed[0]);

            // releasing any key releases every slot
            canvas.keyPressed(Phone.LEFT);
            canvas.updateKeys();
            canvas.keyReleased(Phone.LEFT);
            canvas.updateKeys();
            assertTrue(GameCanvasBase.keyJustReleased[0] && GameCanvasBase.keyJustReleased[3]);
            assertFalse(GameCanvasBase.keyHeld[0] || GameCanvasBase.keyHeld[3] || GameCanvasBase.keyTriggered[0]);

            // a soft key is a one-update tap that never repeats
            canvas.keyPressed(Phone.SOFT_LEFT);
            canvas.updateKeys();
            assertTrue(GameCanvasBase.keyJustPressed[5] && GameCanvasBase.keyJustReleased[5]);
            assertTrue(GameCanvasBase.keyTriggered[5]);
            assertFalse(GameCanvasBase.keyHeld[5]);
            canvas.updateKeys();
            assertFalse(GameCanvasBase.keyTriggered[5]);

            // Digit codes 50, 54, 56 and 52 and the game-action codes map to slots 0 to 3. 53, 49,
            // 8 and -5 map to 4, -6 and -20 to 5, -7 and -21 to 6, 51 to 7, and 55 to 8.
            int[][] slots = { { 50, 0 }, { 54, 1 }, { 56, 2 }, { 52, 3 }, { 53, 4 }, { 49, 4 }, { 8, 4 }, { -5, 4 },
                    { -6, 5 }, { -7, 6 }, { -20, 5 }, { -21, 6 }, { 51, 7 }, { 55, 8 },
                    { canvas.getKeyCode(Canvas.UP), 0 }, { canvas.getKeyCode(Canvas.RIGHT), 1 },
                    { canvas.getKeyCode(Canvas.DOWN), 2 }, { canvas.getKeyCode(Canvas.LEFT), 3 } };
            for (int[] slot : slots) {
                canvas.resetAllKeyStates();
                canvas.keyPressed(slot[0]);
                canvas.updateKeys();
                assertTrue(GameCanvasBase.keyJustPressed[slot[1]], "key code " + slot[0]);
                assertEquals(1, pressedSlots(), "key code " + slot[0]);
            }
            // The flag follows the last direction pressed: DOWN sets it, LEFT clears it. lastDigit
            // stays -1 until a digit arrives, and codes 57 and 48 are the characters '9' and '0'.
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
            assertTrue(GameCanvasBase.verticalActionKey);
            canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
            assertFalse(GameCanvasBase.verticalActionKey);
            assertEquals(-1, GameCanvasBase.lastDigit);
            canvas.keyPressed(57);
            assertEquals(9, GameCanvasBase.lastDigit);
            canvas.keyPressed(48);
            assertEquals(0, GameCanvasBase.lastDigit);
            canvas.resetAllKeyStates();
        }

        // a release from the event thread waits for a merge under way, whose clearing cannot lose it
        Thread release = new Thread(() -> canvas.keyReleased(Phone.UP));
        synchronized (canvas) {
            canvas.keyPressed(Phone.UP);
            canvas.updateKeys();
            release.start();
            release.join(300);
            GameCanvasBase.keyUp[0] = false; // the merge ends by clearing the latch it read
        }
        release.join();
        Phone.frames(1);
        assertFalse(GameCanvasBase.keyHeld[0], "the key stays held and repeats");
    }
}
