/*
 * Launches the game and checks it ends on title state 10 at init step 12, with string 20 read as
 * "Loading" and an offscreen image made.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void launchLoadsThroughEveryInitStepToTheTitle() {
        Phone.start();
        assertEquals(10, GameScreen.gameState);
        assertEquals(12, GameScreen.initStep);
        assertEquals("Loading", GameCanvasBase.gameStrings[20]);
        assertNotNull(GameScreen.offscreenImage);
    }
}
