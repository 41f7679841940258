/*
 * Checks the reset-scores confirmation from the main menu. Answering no keeps the scores, and
 * answering yes clears all 36 level scores and deletes the "SYYScore" record store. A saved sound
 * setting first makes sure the store exists and is open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.jupiter.api.Test;

class ResetScoresTest {
    @Test
    void resetAfterASaveInTheSameRunClearsEveryScoreAndTheRecordWhileNoKeepsThem() throws Exception {
        Phone.start();
        Phone.tap(Phone.FIRE);
        GameBoard.collected[0] = 14;
        GameBoard.collected[20] = 3;
        // a changed sound setting saves, and the store stays open
        Phone.choose(5);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(20, GameScreen.gameState);

        // Item 3 opens the confirmation (state 30), and FIRE on its starting highlight declines,
        // leaving collected[0] at 14.
        Phone.choose(3);
        assertEquals(30, GameScreen.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals(20, GameScreen.gameState);
        assertEquals(14, GameBoard.collected[0]);

        Phone.choose(3);
        // UP moves the highlight to the other answer, and confirming it returns to the title with
        // every score at 0 and no store left to open.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(10, GameScreen.gameState);
        for (int i = 0; i < 36; i++) {
            assertEquals(0, GameBoard.collected[i], "level " + i);
        }
        assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("SYYScore", false));
    }
}
