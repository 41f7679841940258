/*
 * Opens the how-to-play and about screens from the menu and reads the private lines Vector that
 * holds each screen's wrapped text. Every line must be narrower than 128 pixels, the lines must
 * hold exactly the words of the matching text resource, and wrapping must add lines beyond the
 * file's own. Holding DOWN and then UP checks the scroll stops at the bottom and the top. The
 * right soft key must go back to the menu and empty the Vector.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class TextScreensTest {
    /**
     * Splitting on runs of whitespace makes the comparison ignore where lines were broken.
     */
    private static List<String> words(String text) {
        return new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
    }

    @Test
    void howToPlayAndAboutShowTheirWrappedTextScrollWithinBoundsAndGoBack() throws Exception {
        Phone.start();
        Field field = GameScreen.class.getDeclaredField("lines");
        field.setAccessible(true);
        Vector<?> lines = (Vector<?>) field.get(null);
        Phone.tap(Phone.FIRE);
        // Each pair is a menu item and the state it opens.
        int[][] screens = { { 2, 70 }, { 4, 80 } };
        String[] files = { "/PlayGuide.txt", "/AboutGame.txt" };
        for (int s = 0; s < 2; s++) {
            Phone.choose(screens[s][0]);
            assertEquals(screens[s][1], GameScreen.gameState);

            StringBuilder shown = new StringBuilder();
            for (Object line : lines) {
                assertTrue(GameScreen.font.stringWidth(line.toString()) < 128, "fits the screen: " + line);
                shown.append(line).append(' ');
            }
            try (InputStream in = GameScreen.class.getResourceAsStream(files[s])) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertEquals(words(text), words(shown.toString()));
                assertTrue(lines.size() > text.split("\n").length, "long paragraphs wrap");
            }

            // Forty frames of held DOWN must reach the bottom stop, which lies from this limit to
            // just under one 14-pixel step past it; for 20 lines the offset must fall in 216 to
            // 229.
            int limit = lines.size() * 14 - 64;
            Phone.hold(Phone.DOWN, 40);
            assertTrue(GameScreen.scrollOffset >= limit && GameScreen.scrollOffset < limit + 14);
            Phone.hold(Phone.UP, 40);
            assertEquals(0, GameScreen.scrollOffset);

            Phone.tap(Phone.SOFT_RIGHT);
            assertEquals(20, GameScreen.gameState);
            // Going back clears the Vector, so the next screen starts with only its own lines.
            assertEquals(0, lines.size());
        }
    }
}
