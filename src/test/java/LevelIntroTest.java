/*
 * Starts level 0 with FIRE held down and watches the intro (state 0). It checks that the player
 * sprite rises above its ground line and lands once play begins. During play, it catches frames
 * with cells revealed and checks that the exit cell and the cell above it are among them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LevelIntroTest {
    /**
     * Scans all 64 cells for a reveal mark of 1.
     */
    private static boolean anyCellRevealed() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (GameBoard.revealed[x][y] == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void introLiftsThePlayerAndLandsItAndEachFrameRevealsTheExitCells() throws Exception {
        Phone.start();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        // Pressing the key without releasing it reaches the intro and keeps the key held through
        // its first updates.
        HostGame.gameCanvas.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.gameState == 0, 5000);
        HostGame.gameCanvas.keyReleased(Phone.FIRE);
        // Ground is 16 pixels per tile, less 2: a player on row 3 stands at spriteY 46.
        int ground = PlayerController.tileY * 16 - 2;
        int highest = ground;
        while (GameScreen.gameState == 0) {
            highest = Math.min(highest, PlayerController.spriteY);
            Thread.sleep(1);
        }
        assertTrue(highest < ground, "lifted during the intro");
        Phone.frames(2);
        assertEquals(1, GameScreen.gameState);
        assertEquals(ground, PlayerController.spriteY, "landed once play starts");

        // Holding the canvas lock past a frame stops the game thread at its paint: after the
        // board's per-frame step, before drawing hides the reveal marks again.
        int seen = 0;
        // Reveal marks exist only between the board step and the paint, so the test takes up to
        // four looks, and at least one must catch them.
        for (int i = 0; i < 4; i++) {
            synchronized (HostGame.gameCanvas) {
                Thread.sleep(150);
                if (anyCellRevealed()) {
                    assertEquals(1, GameBoard.revealed[7][7], "exit cell");
                    assertEquals(1, GameBoard.revealed[7][6], "cell above the exit");
                    seen++;
                }
            }
            Phone.frames(1);
        }
        assertTrue(seen > 0);
    }
}
