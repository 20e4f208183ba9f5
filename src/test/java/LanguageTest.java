/*
 * Checks that two-letter codes map to language indexes, with 0 for an unsupported code. Also
 * checks that choosing the third entry of the language menu, opened by the property value menu,
 * leaves that menu and sets the engine's kind to 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void twoLetterCodesMapToSupportedLanguagesOnly() {
        assertEquals(3, Engine.languageIndex("en", null));
        assertEquals(8, Engine.languageIndex("es", null));
        assertEquals(0, Engine.languageIndex("xx", null));
    }

    @Test
    public void theMenuChoiceSetsTheLanguageAndLeaves() throws Exception {
        Phone.start("MIDlet-Language: menu\n");
        assertTrue(Phone.waitFor(() -> Phone.shows(4, 17)));
        Widget menu = (Widget) Phone.screen().menu;
        assertEquals(0, menu.selected);
        Phone.press('8');
        Phone.press('8');
        assertTrue(Phone.waitFor(() -> menu.selected == 2));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Phone.shows(3, 3)));
        assertEquals(5, Engine.handler.engine2.kind);
    }
}
