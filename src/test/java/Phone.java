import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the HostGame MIDlet in MicroEmulator's headless mode inside the test JVM and presses its
 * keys through HostGame.gameCanvas, as the phone does. All game state is static, so each test
 * class runs in a JVM of its own.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Launches the MIDlet with an in-memory record store and waits for the title (state 10). */
    static void start() {
        Thread host = new Thread(() -> Headless.main(
                new String[] { "--rms", "memory", "--appclassloader", "system", "HostGame" }));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameScreen.gameState == 10, 60000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; game state " + GameScreen.gameState);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game loop has run n more updates. Key slot 7 is read by no state. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            synchronized (HostGame.gameCanvas) {
                GameCanvasBase.keyDown[7] = true;
            }
            waitFor(() -> !GameCanvasBase.keyDown[7], 5000);
        }
    }

    /** Presses and releases a key, each seen by its own update, and lets that update finish. */
    static void tap(int code) {
        HostGame.gameCanvas.keyPressed(code);
        frames(1);
        HostGame.gameCanvas.keyReleased(code);
        frames(1);
    }

    /** In a list whose highlight starts on item 0 (menus, options), moves to an item and selects it. */
    static void choose(int item) {
        for (int i = 0; i < item; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Holds a key down for n updates, then releases it. */
    static void hold(int code, int n) {
        HostGame.gameCanvas.keyPressed(code);
        frames(n);
        HostGame.gameCanvas.keyReleased(code);
        frames(1);
    }
}
