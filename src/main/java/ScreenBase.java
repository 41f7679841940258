abstract class ScreenBase extends GameCanvasBase {

    /**
     * Static, so one background colour is shared by every screen.
     */
    public static int bgColor = 0x0;

}
