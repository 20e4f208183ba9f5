/*
 * Plays the first world and checks the jump combo message, a one-time achievement unlock, and
 * passing through the goal into the next worlds, including the timed goal of the second world and
 * a retry with *. Both tests share the hero and screen captured once, and they set hero fields
 * only while holding Engine.lockObject.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GoalTest {

    private static Engine hero;
    private static GameScreen screen;

    @BeforeClass
    public static void startAWorld() throws Exception {
        assertTrue(Phone.playFirstWorld());
        hero = Engine.handler.engine2.player;
        screen = Phone.screen();
    }

    private static String message() {
        return Engine.textOf(Phone.screen().messageWidget.baseGrid);
    }

    @Test
    public void jumpsInARowShowTheirComboAndAnAchievementUnlocksOnce() throws Exception {
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> hero.state == 0));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> message().equals("40 X2 Jump")));
        assertTrue(Phone.waitFor(() -> hero.state == 8 || hero.state == 0));
        synchronized (Engine.lockObject) {
            // 450 is the score at which achievement 2 is expected to unlock.
            hero.score = 450;
        }
        assertTrue(Phone.waitFor(() -> message().equals("Unlocked: Slide")));
        assertTrue(hero.achieved[2]);
        // The message moves on, and the unlock is not shown again.
        assertTrue(Phone.waitFor(() -> !message().equals("Unlocked: Slide")));
        assertTrue(!message().startsWith("Unlocked"));
    }

    @Test
    public void reachingTheGoalOpensTheNextWorld() throws Exception {
        Phone.standAtTheGoal(hero);
        assertTrue(Phone.waitFor(() -> screen.popupWidget.visible));
        assertEquals("World: Frozen Lake", Engine.textOf(((Widget) screen.popupWidget.firstChild).baseGrid));
        // Frames painted with and without the popup must differ, so the dialog is really drawn.
        assertFalse(Arrays.equals(frame(true), frame(false)));
        Phone.press('5');
        // 10 << 10 is 10 pixels in the fixed-point x, so the hero starts near the beginning of the
        // new world.
        assertTrue(Phone.waitFor(() -> Engine.handler.engine2.world == 1 && !hero.finished && hero.posX < 10 << 10));
        assertEquals(2, Engine.handler.engine2.columnNumber);

        // Frozen Lake's goal is timed: once its timer shows 0 it can't be reached, and * tries again
        // from the start, whichever way the hero faces
        synchronized (Engine.lockObject) {
            hero.time = Engine.TIME_LIMIT;
            hero.direction = -1;
        }
        Phone.standAtTheGoal(hero);
        // This leaves a second in which a popup would appear if the timed-out goal still counted.
        Thread.sleep(1000);
        assertFalse(screen.popupWidget.visible);
        Phone.press('*');
        assertTrue(Phone.waitFor(() -> Phone.screen() != screen && Phone.shows(2, 0) && !hero.finished));
        assertEquals(1, Engine.handler.engine2.world);
        // The retry starts near the beginning, with the clock below half the limit.
        assertTrue(hero.posX < 10 << 10 && hero.time < Engine.TIME_LIMIT / 2);
        Phone.standAtTheGoal(hero);
        assertTrue(Phone.waitFor(() -> Phone.screen().popupWidget.visible));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Engine.handler.engine2.world == 2 && !hero.finished && hero.posX < 10 << 10));
    }

    // Draws a frame as the canvas does, with the dialog shown or hidden
    private static int[] frame(boolean dialog) {
        int[] pixels = new int[132 * 176];
        synchronized (Engine.lockObject) {
            // Both visibility flags are restored after painting; the popup is set back to visible
            // because it is shown at each call here.
            boolean shown = Engine.system.current.visible;
            screen.popupWidget.visible = dialog;
            Engine.canvas.paint(Image.createImage(132, 176).getGraphics());
            Engine.backBuffer.getRGB(pixels, 0, 132, 0, 0, 132, 176);
            screen.popupWidget.visible = true;
            Engine.system.current.visible = shown;
        }
        return pixels;
    }
}
