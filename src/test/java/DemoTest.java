/*
 * Runs the demo from the title menu through the headless phone. Left alone, it plays level 0 to
 * its exit and returns to the menu, and a soft key stops a second run early.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DemoTest {
    /**
     * Item 1 of the menu opens play (state 1) in demo mode.
     */
    private static void openDemo() {
        Phone.choose(1);
        assertEquals(1, GameScreen.gameState);
        assertTrue(GameScreen.demoMode);
    }

    @Test
    void demoPlaysLevel0ToItsExitThenTheMenuAndAKeyStopsItEarly() {
        Phone.start();
        Phone.tap(Phone.FIRE);
        openDemo();
        // The run takes all 14 pieces and ends on the exit at (7,7), yet collected[0] stays 0,
        // because a demo stores no score.
        Phone.waitFor(() -> GameScreen.gameState == 20, 60000);
        assertEquals(14, GameBoard.matchCount);
        assertEquals(7, PlayerController.tileX);
        assertEquals(7, PlayerController.tileY);
        assertEquals(0, GameBoard.collected[0]);

        openDemo();
        Phone.frames(20);
        // Twenty updates in, SOFT_RIGHT goes straight to the menu with fewer than 14 pieces taken.
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(20, GameScreen.gameState);
        assertTrue(GameBoard.matchCount < 14);
    }
}
