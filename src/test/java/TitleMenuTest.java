/*
 * Reads the private menuIndex by reflection. A key on the title must open the menu, UP from item 0
 * must wrap to 6, and DOWN must wrap back to 0. Items 0 to 5 must each open their own state, and
 * the right soft key must return to the menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class TitleMenuTest {
    private static int menuIndex() throws Exception {
        Field f = GameScreen.class.getDeclaredField("menuIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    void anyKeyOpensTheMenuWhoseHighlightWrapsAndWhoseItemsOpenTheirStates() throws Exception {
        Phone.start();
        Phone.tap(Phone.LEFT);
        assertEquals(20, GameScreen.gameState);

        assertEquals(0, menuIndex());
        Phone.tap(Phone.UP);
        assertEquals(6, menuIndex());
        Phone.tap(Phone.DOWN);
        assertEquals(0, menuIndex());
        Phone.tap(Phone.DOWN);
        assertEquals(1, menuIndex());
        // This UP puts the highlight back on 0 before the items are chosen.
        Phone.tap(Phone.UP);

        // play, demo, how to play, reset, about, sound; each comes back with the right soft key to item 0
        int[] opened = { 50, 1, 70, 30, 80, 110 };
        for (int item = 0; item < opened.length; item++) {
            Phone.choose(item);
            assertEquals(opened[item], GameScreen.gameState, "menu item " + item);
            Phone.tap(Phone.SOFT_RIGHT);
            assertEquals(20, GameScreen.gameState, "back from menu item " + item);
        }
    }
}
