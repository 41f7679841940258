import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class PlayLevelTest {
    /** Fires the chain at the next piece and waits until the player stands on it. */
    static void take() {
        int before = GameBoard.matchCount;
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameBoard.matchCount == before + 1, 5000);
        Phone.frames(1);
    }

    /** Holds a direction key (the first update turns, the rest walk) until the condition holds. */
    static void walk(int code, java.util.function.BooleanSupplier until) {
        HostGame.gameCanvas.keyPressed(code);
        Phone.waitFor(until, 10000);
        HostGame.gameCanvas.keyReleased(code);
        Phone.frames(2);
    }

    /** From the title, opens the map and starts level 0; returns once play (state 1) begins. */
    static void startLevel0() {
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(50, GameScreen.gameState);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.gameState == 1, 5000);
        Phone.frames(1);
    }

    /** Takes the 14 pieces of level 0 (row 0 rightwards, row 1 leftwards) and walks onto the exit. */
    static void playLevel0Perfectly() {
        for (int i = 0; i < 7; i++) {
            take();
        }
        Phone.tap(Phone.DOWN);
        take();
        Phone.tap(Phone.LEFT);
        for (int i = 0; i < 6; i++) {
            take();
        }
        walk(Phone.DOWN, () -> PlayerController.tileY == 7);
        walk(Phone.RIGHT, () -> GameScreen.gameState == 60);
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameScreen.offscreenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    void takingEveryPieceOfLevel0EndsInThePerfectResultAndSavesTheScore() throws Exception {
        Phone.start();
        startLevel0();
        assertEquals(0x786450, pixel(3 * 16 + 8, 5 * 16 + 8), "board tile of world 0");
        assertEquals(0x3CC8FF, pixel(1 * 16 + 8, 8), "piece of value 1");
        playLevel0Perfectly();
        assertEquals(60, GameScreen.gameState);
        assertEquals(0, GameScreen.paintState);
        assertEquals(14, GameScreen.currentScore);
        assertEquals(14, GameScreen.bestScore);
        assertEquals(14, GameBoard.collected[0]);
        // the last piece asks for its own track (pak57), the results for theirs (pak55)
        int asked = Manager.players.size();
        assertArrayEquals(MusicTest.pak(57), Manager.players.get(asked - 2).data);
        assertArrayEquals(MusicTest.pak(55), Manager.players.get(asked - 1).data);

        RecordStore store = RecordStore.openRecordStore("SYYScore", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        assertEquals(49, record.length);
        assertEquals(14, record[10]);

        // the scene's terminator brings back the map
        Phone.waitFor(() -> GameScreen.gameState == 50, 10000);
    }
}
