/*
 * Pauses and resumes the MIDlet while a key is held. Resuming must drop that key and flag the
 * whole screen, map and panel for redrawing.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseResumeTest {
    @Test
    void resumingRedrawsEverythingAndReleasesHeldKeys() {
        Phone.start();
        Phone.tap(Phone.FIRE);
        HostGame.gameCanvas.keyPressed(Phone.LEFT);
        Phone.frames(2);
        assertTrue(GameCanvasBase.keyHeld[3]);
        // The three flags are cleared first, so only the resume can set them again.
        GameScreen.fullRedraw = false;
        GameScreen.redrawMap = false;
        GameScreen.panelDirty = false;

        GameScreen.host.pauseApp();
        assertTrue(HostGame.paused);
        GameScreen.host.startApp();
        assertFalse(HostGame.paused);
        Phone.frames(1);
        assertFalse(GameCanvasBase.keyHeld[3]);
        assertTrue(GameScreen.fullRedraw && GameScreen.redrawMap && GameScreen.panelDirty);
    }
}
