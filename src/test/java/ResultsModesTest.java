import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ResultsModesTest {
    /** Walks from the start down column 0 and along row 7 onto the exit, taking nothing. */
    private static void leaveLevel0Empty() {
        PlayLevelTest.walk(Phone.DOWN, () -> PlayerController.tileY == 7);
        PlayLevelTest.walk(Phone.RIGHT, () -> GameScreen.gameState == 60);
    }

    @Test
    void resultsPickOrdinaryEveryLevelPlayedAndGameCompleteFromTheScores() {
        Phone.start();

        // a level left short of its total: the ordinary result; a key returns to the map
        PlayLevelTest.startLevel0();
        leaveLevel0Empty();
        assertEquals(1, GameScreen.paintState);
        assertArrayEquals(new int[] { 0, 19, 39, 58, 77 }, CutscenePlayer.bandEdges, "the first scene's bands");
        assertEquals(0, GameScreen.currentScore);
        assertEquals(14, GameScreen.bestScore);
        Phone.tap(Phone.FIRE);
        assertEquals(50, GameScreen.gameState);

        // every level holds a score, not all of them full: "every level played"
        for (int i = 0; i < 36; i++) {
            GameBoard.collected[i] = 1;
        }
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.gameState == 1, 5000);
        leaveLevel0Empty();
        assertEquals(3, GameScreen.paintState);
        Phone.tap(Phone.FIRE);

        // every other level full, and level 0 played to its total: "game complete"
        for (int i = 1; i < 36; i++) {
            GameBoard.collected[i] = (byte) GameBoard.tileCosts[i];
        }
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.gameState == 1, 5000);
        Phone.frames(1);
        PlayLevelTest.playLevel0Perfectly();
        assertEquals(2, GameScreen.paintState);
    }
}
