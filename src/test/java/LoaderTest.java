/*
 * Reads game data through the engine's loader: the section index of the "game" resource, one
 * section's objects and their links, a tiled picture clipped at the left edge, and a section
 * queued for the game loop to load. The game is launched once for all tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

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
            // Index entries never decrease, so each section starts at or after the one before it.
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
        // Links are checked both ways: the root lists the splash as child 0, and the splash points
        // back to the root.
        assertSame(splash, Engine.childOf(0, root));
        assertSame(root, splash.parent);
        assertTrue(Engine.childAt(1, intro) instanceof Ticker);
    }

    // A tiled picture partly left of the clip ends its last tile at its own right edge
    @Test
    public void aTiledPictureScrolledOffTheLeftEndsAtItsRightEdge() throws Exception {
        Image frame = Image.createImage(132, 176);
        Painter screen = new Painter(new int[]{132, 176, 0});
        screen.graphics = frame.getGraphics();
        screen.graphics.setColor(0);
        // A new mutable image starts white, so on this black background only the pixels the tile
        // draws show as white.
        screen.graphics.fillRect(0, 0, 132, 176);
        Engine.setRectOffset((short) 0, (short) 0, (short) 132, (short) 176, screen);
        ImageTile tile = new ImageTile(0);
        tile.width = 10;
        tile.height = 4;
        tile.image = Image.createImage(10, 4);
        Widget picture = new Widget(8);
        picture.clipSource = tile;
        picture.visible = true;
        // The widget spans x from -15 to 25 - 15 = 10, so pixel 9 must be the tile's white and
        // pixel 10 the untouched black.
        Engine.setRectOf((short) -15, (short) 0, (short) 25, (short) 4, picture);
        picture.draw(screen);
        int[] row = new int[132];
        frame.getRGB(row, 0, 132, 0, 0, 132, 1);
        assertEquals(0xffffff, row[9] & 0xffffff);
        assertEquals(0, row[10] & 0xffffff);
    }

    @Test
    public void aQueuedSectionIsLoadedBetweenFrames() throws Exception {
        assertTrue(Phone.waitFor(() -> Phone.screen() != null));
        final Block common;
        synchronized (Engine.lockObject) {
            common = Engine.loadResource((byte) 0, true, Engine.handler);
            // The block is still unloaded while the lock is held, so loading happens later in the
            // game loop and not in this call.
            assertFalse(common.loaded);
        }
        assertTrue(Phone.waitFor(() -> common.loaded));
        assertEquals("Fall!", Engine.textOf((Block) Engine.childAt(71, common)));
        // Asking again without queueing returns the same block.
        assertSame(common, Engine.loadResource((byte) 0, false, Engine.handler));
    }
}
