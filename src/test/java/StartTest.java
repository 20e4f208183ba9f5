/*
 * Starts Phone with one attribute line, waits for screens (7, 1) then (7, 2), presses '5', and
 * expects screen (4, 17) and language 2 on Engine.handler.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheIntroAndAKeySkipsIt() throws Exception {
        Phone.start("MIDlet-Language: menu\n");
        assertTrue(Phone.waitFor(() -> Phone.shows(7, 1)));
        assertTrue(Engine.canvas.isShown());
        assertTrue(Phone.waitFor(() -> Phone.shows(7, 2)));
        // The key is pressed only after screen (7, 2) has appeared, so the press comes after both
        // earlier screens.
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Phone.shows(4, 17)));
        assertEquals(2, Engine.handler.language);
    }
}
