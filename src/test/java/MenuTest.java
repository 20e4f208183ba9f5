/*
 * Checks navigation on a hand-built menu of four items with the third hidden. It also walks
 * through the About and exit screens of a running game, where the name and version texts come from
 * the JAD that Phone writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    private static Widget menu(boolean looping) {
        Engine.system = new Block(13);
        Widget menu = new Widget(5);
        menu.active = true;
        menu.looping = looping;
        for (int idx = 0; idx < 4; idx++) {
            Widget item = new Widget(6);
            // Item 2 is hidden, so navigation must step over it.
            item.visible = idx != 2;
            item.groupId = (byte) (49 + idx);
            Engine.reparent(menu, item);
        }
        Engine.setSelection(0, false, menu);
        return menu;
    }

    @Test
    public void navigationWrapsOnlyWhenLoopingAndSkipsHiddenItems() {
        Widget menu = menu(true);
        menu.onTouch(menu, -120, 15);
        // With looping, the same event moves from item 0 round to item 3, then to item 1, skipping
        // the hidden item 2.
        assertEquals(3, menu.selected);
        menu.onTouch(menu, -120, 15);
        assertEquals(1, menu.selected);
        menu = menu(false);
        menu.onTouch(menu, -120, 15);
        assertEquals(0, menu.selected);
        // Without looping, the first event keeps item 0; the event with 52 in place of 15 lands on
        // item 3.
        menu.onTouch(menu, -120, 52);
        assertEquals(3, menu.selected);
    }

    @Test
    public void aboutShowsTheVersionAndTheExitScreenEndsTheMidlet() throws Exception {
        Phone.start("MIDlet-Language: en\n");
        assertTrue(Phone.waitFor(() -> Phone.shows(3, 3)));
        Phone.press('7');
        assertTrue(Phone.waitFor(() -> Phone.shows(8, 6)));
        Block resources = Phone.screen().resources;
        // The texts fill in after the screen shows, so the test waits until the grid holds more
        // than one byte.
        assertTrue(Phone.waitFor(() -> ((Widget) Engine.childAt(4, resources)).baseGrid.data.length > 1));
        assertEquals("THAW", Engine.textOf(((Widget) Engine.childAt(4, resources)).baseGrid));
        assertEquals("1.2.67", Engine.textOf(((Widget) Engine.childAt(5, resources)).baseGrid));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Phone.shows(3, 3)));
        Phone.press('0');
        assertTrue(Phone.waitFor(() -> Phone.shows(6, 16)));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Phone.shows(0, 8)));
        assertTrue(Phone.waitFor(() -> Engine.app.stopped));
    }
}
