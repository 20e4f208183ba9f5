/*
 * Drives the hero over the first world's segments and checks walking, the camera following, a step
 * that needs a jump, sinking in water and getting out, bouncing off a wall, and being stunned on a
 * ramp. Each test places the hero with place, then holds keys or sets speeds and waits for the
 * states the game loop reaches. Positions are fixed-point with 10 fraction bits, so x << 10 is x
 * pixels. All tests share one game started once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    private static Engine hero;

    @BeforeClass
    public static void startAWorld() throws Exception {
        assertTrue(Phone.playFirstWorld());
        hero = Engine.handler.engine2.player;
    }

    // Puts the hero on segment index of world 0, at x pixels into it and y pixels up, standing
    private static void place(int index, int x, int y, int state) {
        synchronized (Engine.lockObject) {
            Engine.resetMotion(hero);
            hero.layer = index;
            hero.segment = hero.segments[index];
            hero.posX = hero.segment.startX + (x << 10);
            // posY is set outright and not added to a segment height, so y is measured from zero.
            hero.posY = y << 10;
            hero.state = (byte) state;
        }
    }

    @Test
    public void keysWalkTheHeroAndTheCameraFollows() throws Exception {
        assertEquals(1, Engine.handler.engine2.trackCount);
        // The inventory fills in after the world starts, so the test waits for its fourth slot
        // before reading slot 1.
        assertTrue(Phone.waitFor(() -> Engine.handler.inventory.items[3] != null));
        assertEquals("Rope", Engine.textOf(Engine.handler.inventory.items[1]));
        place(0, 100, 0, 8);
        Engine.canvas.keyPressed('6');
        assertTrue(Phone.waitFor(() -> hero.layer == 1 && hero.posY > 4 << 10));
        Engine.canvas.keyReleased('6');
        assertTrue(Phone.waitFor(() -> hero.state == 8));
        assertTrue(Phone.screen().cameraView.scrollX > 0);
        Engine.canvas.keyPressed('4');
        int x = hero.posX;
        assertTrue(Phone.waitFor(() -> hero.posX < x && hero.direction == -1));
        Engine.canvas.keyReleased('4');
    }

    @Test
    public void aStepBlocksUntilTheHeroJumps() throws Exception {
        place(6, 80, 0, 8);
        Engine.canvas.keyPressed('6');
        // Walking right, the hero comes within 4 pixels of segment 7 but stays on 6 and stands, so
        // the step stops him.
        assertTrue(Phone.waitFor(() -> hero.state == 8 && hero.posX > hero.segments[7].startX - (4 << 10)));
        assertEquals(6, hero.layer);
        Engine.canvas.keyReleased('6');
        place(6, 60, 0, 8);
        Engine.canvas.keyPressed('6');
        // Pressing 5 while 6 is held gives a jump, state 2, which carries him onto segment 7 or
        // beyond.
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> hero.state == 2));
        assertTrue(Phone.waitFor(() -> hero.layer >= 7 && hero.state != 2));
        Engine.canvas.keyReleased('6');
    }

    @Test
    public void theHeroSinksInWaterAndClimbsOut() throws Exception {
        place(4, 70, 0, 8);
        Engine.canvas.keyPressed('6');
        assertTrue(Phone.waitFor(() -> hero.state == 5));
        assertTrue(Phone.waitFor(() -> hero.layer == 6 && hero.posY == 0 && hero.state == 8));
        Engine.canvas.keyReleased('6');
    }

    // A step that ends a little short of the water's far edge still takes him out on the ground
    @Test
    public void aHeroSinkingAtTheWatersEdgeGoesOnToTheGround() throws Exception {
        synchronized (Engine.lockObject) {
            // place takes the lock again inside this block; Java monitors are reentrant, so the
            // game loop sees the placement and the speeds set together.
            place(5, 0, 0, 5);
            // 119 units is less than one pixel (1024 units) short of the water segment's end.
            hero.posX = Engine.segmentEnd(hero.segment) - 119;
            hero.posY = Engine.groundAt(hero.posX, hero.segment);
            hero.direction = 1;
            hero.speedX = Engine.WALK;
        }
        assertTrue(Phone.waitFor(() -> hero.layer == 6 && hero.posY == 0 && hero.state == 8));
    }

    // A hero sinking to the left leaves the water where he reaches its near edge
    @Test
    public void aHeroSinkingLeftLeavesTheWaterAtItsEdge() throws Exception {
        synchronized (Engine.lockObject) {
            place(5, 0, 0, 5);
            hero.posX += 512;
            hero.posY = Engine.groundAt(hero.posX, hero.segment) + (10 << 10);
            hero.direction = -1;
            hero.speedX = -Engine.WALK;
            // One tick is run directly, still under the lock, so the result is checked before the
            // game loop moves him further.
            Phone.screen().tick((int) Engine.canvas.lastTime, 20);
            assertEquals(4, hero.layer);
            assertTrue(hero.posX <= hero.segments[5].startX + (Engine.WALK >> 10));
        }
    }

    // A jump from the water into its far wall throws the hero back
    @Test
    public void aWallMetInTheAirThrowsTheHeroBack() throws Exception {
        synchronized (Engine.lockObject) {
            place(5, 58, -13, 2);
            hero.direction = 1;
            hero.speedX = Engine.WALK;
            hero.speedY = Engine.JUMP;
        }
        assertTrue(Phone.waitFor(() -> hero.direction == -1 && hero.posX < hero.segments[6].startX - (4 << 10)));
        assertTrue(Phone.waitFor(() -> hero.state != 2));
    }

    @Test
    public void landingOnARampStunsUntilTheHeroRecovers() throws Exception {
        place(9, 30, 120, 2);
        assertTrue(Phone.waitFor(() -> hero.state == 4));
        assertTrue(hero.stunTime > 0);
        assertTrue(Phone.waitFor(() -> hero.state == 8));
    }
}
