import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NoMoreMovesTest {
    /** Walls the player in at (0, 0) with pieces its kind may not take. */
    private static void wallIn() {
        GameBoard.tiles[1][0] = 5;
        GameBoard.tiles[0][1] = 5;
    }

    @Test
    void aBoardWithNothingReachableOpensTheDialogThatRestartsOrKeepsPlaying() {
        Phone.start();
        PlayLevelTest.startLevel0();
        wallIn();
        Phone.waitFor(() -> GameScreen.gameState == 3, 5000);

        // restart the level: the board is read again
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameScreen.gameState);
        assertEquals(1, GameBoard.valueAt(1, 0));
        assertEquals(0, GameBoard.valueAt(0, 1));
        Phone.waitFor(() -> GameScreen.gameState == 1, 5000);

        // keep playing: back to play, and the dialog stays away
        wallIn();
        Phone.waitFor(() -> GameScreen.gameState == 3, 5000);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(1, GameScreen.gameState);
        Phone.frames(10);
        assertEquals(1, GameScreen.gameState);
        assertTrue(GameBoard.deadlocked);
    }
}
