/*
 * Unit checks of engine helpers that run without the emulator: formatting numbers into a byte
 * buffer, comparing and joining Block texts, blending keyed values in Actor, and scaling steps and
 * removing a null listener in Ticker. Each test feeds in values whose results are worked out in
 * advance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class EngineRulesTest {

    @Test
    public void formatIntLeavesDigitsAtTheEnd() {
        byte[] digits = new byte[16];
        // -42 takes three bytes, which are written at the end of the 16-byte buffer, so the
        // returned start index is 16 - 3 = 13.
        assertEquals(13, Engine.formatInt(digits, -42));
        assertEquals("-42", Engine.textOf(new Block(-42, 11)));
        assertEquals("0", Engine.textOf(new Block((byte) 0, 11)));
    }

    @Test
    public void textsCompareByContentUpToTheirLength() {
        Block text = new Block(new byte[]{'a', 'b', 0, 'x'}, 11);
        Block same = new Block(new byte[]{'a', 'b', 0, 'y'}, 11);
        same.kind = 17;
        // Equality is expected here even though kind was changed and the bytes after the zero
        // differ.
        assertTrue(text.equals(same));
        assertFalse(text.equals(new Block(new byte[]{'a', 'c'}, 11)));
        assertFalse(text.equals(new Block(new byte[]{'a', 'b'}, 12)));
    }

    @Test
    public void stringsJoinInOrder() {
        Block version = new Block((byte) 1, 11);
        Engine.appendTo(Engine.toBlock("."), version);
        Engine.appendTo(new Block((short) 67, 11), version);
        assertEquals("1.67", Engine.textOf(version));
        // The second argument of prepend goes in front: the inner call gives "/game", and the
        // outer one puts that before the dot.
        assertEquals("/game.", Engine.textOf(Engine.prepend(Engine.charText((byte) 46),
                Engine.prepend(Engine.toBlock("game"), Engine.charText((byte) 47)))));
    }

    @Test
    public void actorBlendsKeysWithRounding() {
        final int[] seen = new int[1];
        Actor actor = new Actor();
        actor.owner = new Component() {
            public void handleKey(int key, boolean press, Accumulator acc) {
                if (press) {
                    seen[0] = acc.coefficients[0];
                }
            }
        };
        actor.levels = new short[]{0, 0, 1, 2, 16, 1, 0, 10, 20, 100, 200};
        actor.onEvent(15, 0);
        // Position 15, halfway between keys 10 and 20, expects 150, which is halfway between 100
        // and 200; position 25, past the last key, expects 200.
        assertEquals(150, seen[0]);
        actor.onEvent(25, 0);
        assertEquals(200, seen[0]);
    }

    @Test
    public void tickerScalesStepsAndFillsRemovedListeners() {
        final Vector steps = new Vector();
        Ticker ticker = new Ticker();
        ticker.speed = 32768;
        Component listener = new Component() {
            public void onEvent(int position, int delta) {
                steps.addElement(new Integer(delta));
            }
        };
        Component last = new Component();
        ticker.listeners.addElement(listener);
        ticker.listeners.addElement(null);
        ticker.listeners.addElement(last);
        ticker.flushPending = true;
        ticker.onEvent(0, 3);
        ticker.onEvent(0, 3);
        // Speed 32768 is half of 65536: the two deltas of 3 give steps of 1 and 2, which sum to 3,
        // and 40000 gives 20000, so the position ends at 20003.
        ticker.onEvent(0, 40000);
        assertEquals(20003, ticker.position);
        assertArrayEquals(new Object[]{new Integer(1), new Integer(2), new Integer(20000)}, steps.toArray());
        assertEquals(2, ticker.listeners.size());
        assertEquals(last, ticker.listeners.elementAt(1));
    }
}
