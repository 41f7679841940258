abstract class ScreenBase extends GameCanvasBase {

    /**
     * The first of the seven main menu rows shown; it follows the highlighted item.
     */
    public static int menuScroll = 0;

}
