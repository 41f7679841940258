/*
 * Opens the in-game options from level 0 four times and picks each item in turn. Each item's
 * result state is checked, and the loop returns to play before the next round.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InGameOptionsTest {
    @Test
    void optionsContinueRestartGoToTheMenuOrTheMap() {
        Phone.start();
        PlayLevelTest.startLevel0();
        // The states expected for items 0 to 3: 1 resumes play, 0 restarts with the intro, 20 is
        // the menu and 50 is the map.
        int[] opened = { 1, 0, 20, 50 };
        for (int item = 0; item < opened.length; item++) {
            Phone.tap(Phone.SOFT_RIGHT);
            assertEquals(40, GameScreen.gameState, "options from play");
            Phone.choose(item);
            assertEquals(opened[item], GameScreen.gameState, "option " + item);
            // From the menu, FIRE takes item 0, and from the map, FIRE starts the level again, so
            // each path ends back in play.
            if (GameScreen.gameState == 20) {
                Phone.tap(Phone.FIRE);
            }
            if (GameScreen.gameState == 50) {
                Phone.tap(Phone.FIRE);
            }
            Phone.waitFor(() -> GameScreen.gameState == 1, 5000);
        }
    }
}
