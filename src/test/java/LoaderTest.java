import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoaderTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("");
    }

    @Test
    public void indexAndSectionsReadBackAsWritten() throws Exception {
        Block index = new Block(Engine.toBlock("game"), 0);
        assertEquals(34, index.fieldMap.length);
        for (int id = 1; id < index.fieldMap.length; id++) {
            assertTrue(index.fieldMap[id] >= index.fieldMap[id - 1]);
        }

        Block intro = new Block(9);
        Engine.seek(index.fieldMap[6], index.typeRef);
        Engine.loadTable(index.typeRef, intro);
        ImageTile picture = (ImageTile) Engine.childAt(3, intro);
        assertEquals(132, picture.width);
        assertEquals(176, picture.image.getHeight());
        Widget splash = (Widget) Engine.childAt(7, intro);
        assertEquals(8, splash.kind);
        assertSame(picture, splash.clipSource);
        Widget root = (Widget) Engine.childAt(0, intro);
        assertSame(splash, Engine.childOf(0, root));
        assertSame(root, splash.parent);
        assertTrue(Engine.childAt(1, intro) instanceof Ticker);
    }

    @Test
    public void aQueuedSectionIsLoadedBetweenFrames() throws Exception {
        assertTrue(Phone.waitFor(() -> Phone.screen() != null));
        final Block common;
        synchronized (Engine.lockObject) {
            common = Engine.loadResource((byte) 0, true, Engine.handler);
            assertFalse(common.loaded);
        }
        assertTrue(Phone.waitFor(() -> common.loaded));
        assertEquals("Fall!", Engine.textOf((Block) Engine.childAt(71, common)));
        assertSame(common, Engine.loadResource((byte) 0, false, Engine.handler));
    }
}
