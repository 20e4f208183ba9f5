import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            hero.score = 450;
        }
        assertTrue(Phone.waitFor(() -> message().equals("Unlocked: Slide")));
        assertTrue(hero.achieved[2]);
        assertTrue(Phone.waitFor(() -> !message().equals("Unlocked: Slide")));
        assertTrue(!message().startsWith("Unlocked"));
    }

    @Test
    public void reachingTheGoalOpensTheNextWorld() throws Exception {
        Phone.standAtTheGoal(hero);
        assertTrue(Phone.waitFor(() -> screen.popupWidget.visible));
        assertEquals("World: Frozen Lake", Engine.textOf(((Widget) screen.popupWidget.firstChild).baseGrid));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Engine.handler.engine2.world == 1 && !hero.finished && hero.posX < 10 << 10));
        assertEquals(2, Engine.handler.engine2.columnNumber);
        Phone.press('*');
        assertTrue(Phone.waitFor(() -> Phone.screen() != screen && Phone.shows(2, 0) && !hero.finished));
        assertEquals(1, Engine.handler.engine2.world);
    }
}
