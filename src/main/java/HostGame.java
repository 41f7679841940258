import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The host MIDlet. This class hosts the GameScreen and implements the
 * Runnable interface so the GameScreen loop can run on its own thread.
 * The GameScreen is where most of the work is done.
 */
public class HostGame extends MIDlet implements Runnable {
    // This is the host thread which runs the game loop
    private static Thread gameThread;

    /** These flags control the startup and pause cycles of the Game */
    public static boolean paused = true, started = false;
    // This is a handle to the instance of the main game screen
    public static GameScreen gameCanvas;

    /**
     * This constructor is called by the AMS/LCDUI subsystem.
     * @throws IOException
     */
    public HostGame() throws IOException {
        /** Try to collect as much garbage as possible. */
        this.collectGarbage();

        /** Create the main display screen object */
        gameCanvas = new GameScreen(this);

        /** Get an internal handle to the display screen object */
        gameCanvas.display = Display.getDisplay(this);

        /** Make the display active */
        gameCanvas.display.setCurrent(gameCanvas);

        // Runs after setCurrent, so the size is read once the canvas is the current displayable.
        this.printScreenSize();

        /** Allow the screen object to load any data / resources it needs */
        gameCanvas.initGame();

        /** Try to collect as much garbage as possible. */
        this.collectGarbage();

        /** The MIDlet is now activated and initialized -- return */
        return;
    }

    /**
     * Prints out the current width and height of the screen
     * to System.out.
     */
    public void printScreenSize() {
        System.out.println("Screen Dimensions are " + gameCanvas.getWidth() + " by " + gameCanvas.getHeight());
    }

    /**
     * Triggers the garbage collector, returns the amount of free memory.
     */
    public static long collectGarbage() {

        /** We force a garbage collection */
        Runtime.getRuntime().gc();

        /** We return the available memory */
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * MIDlet <code>startApp()</code> Calls:<br>
     * Sets the <code>paused</code> flag to false.<br>
     * Calls <code>collectGarbage()</code> to free memory.<br>
     * If this is the first time the MIDlet has started, gets the
     * display, sets the state of the GameScreen object to 90, then
     * creates and starts the host thread of the game screen.<br>
     * If this was a restart, calls the game screen's
     * <code>restartGame()</code> function.<br>
     */
    protected void startApp() {

        /** Reset the pause flag */
        paused = false;

        // Runs on every start, first launch or resume; the free-memory figure it returns is not
        // used.
        this.collectGarbage();
        /** Check to see if the game has started */

        try {
            /** If this is the first launch */
            if (started == false) {

                /** Set the `started` flag to true so it doesn't happen again */
                started = true;

                /** Get an internal handle to the display screen object */
                GameScreen.display = Display.getDisplay(HostGame.this);

                // State 90 is set before the loop thread exists, so the loop's first pass already
                // sees it. The started flag limits this branch, and the thread creation, to the
                // first call; later calls go to restartGame. Any exception here is only printed,
                // so startApp never fails out to the AMS.
                gameCanvas.setState(90);

                /** Create the thread for the main game loop */
                gameThread = new Thread(this);

                /** Start the main game loop thread running */
                gameThread.start();

            }
            else {
                /** Resuming after a pause restarts the game. */
                gameCanvas.restartGame();
            }

        } catch (Exception e) {
            /** Print the exception to System.err */
            System.err.println(e.toString());
        }
    }

    /**
     * Activated when the MIDlet is paused. Calls
     * <code>restartGame()</code> and sets the <code>paused</code> flag
     * to true.
     */
    protected void pauseApp() {

        /** Force a restart of the game to recover from a pause. */
        gameCanvas.restartGame();

        /** Set the paused flag */
        paused = true;
    }

    /**
     * LCDUI Callback called before the MIDlet is actually destroyed. <br>
     * Notifies LCDUI that the MIDlet has been destroyed. <br>
     * Calls <code>stopMidi()</code> on the game screen.
     */
    protected void destroyApp(boolean unconditional) {

        /** Notify the LCDUI sub-system this MIDlet has been destroyed. */
        this.notifyDestroyed();

        // Called on every destroy, whether or not unconditional is set.
        gameCanvas.stopMidi();
    }

    /**
     * This is the body of the main game loop.<br>
     * It's job is to call the GameScreen's <code>runGameLoop()</code>.
     */
    public void run() {

        /** Enter the canvas level main game loop. */
        gameCanvas.runGameLoop();
    }

}
