/*
 * Runs the game against a file-backed record store across several launches in one VM. It checks
 * that progress survives a restart, that a record holding foreign bytes gives way to a new game,
 * and that time spent paused is left out of the clock. restart launches the game, answers the
 * sound form and waits for a new engine; quit takes the exit screen until the MIDlet stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The pause test runs on the game that the saving test leaves running
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    private static Engine restart(Engine old) throws Exception {
        Phone.launch("MIDlet-Language: en\n", "file");
        Phone.answerSoundForm(0);
        // Comparing with the old engine keeps the wait from passing on the run that is being
        // stopped.
        assertTrue(Phone.waitFor(() -> Engine.handler != null && Engine.handler.engine2 != old && Phone.shows(3, 3)));
        return Engine.handler.engine2;
    }

    private static void quit() throws Exception {
        Phone.press('0');
        assertTrue(Phone.waitFor(() -> Phone.shows(6, 16)));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Engine.app.stopped));
    }

    @Test
    public void progressIsKeptAcrossRunsAndAForeignRecordStartsAnew() throws Exception {
        Engine model = restart(null);
        synchronized (Engine.lockObject) {
            model.world = 1;
            model.stepIndex = 1;
            model.columnNumber = 2;
            model.player.score = 500;
            model.scores[0] = 3;
        }
        quit();
        Engine again = restart(model);
        assertFalse(Engine.isNewGame(again));
        assertEquals(1, again.world);
        assertEquals(2, again.columnNumber);
        assertEquals(500, again.player.score);
        // Only the score was set before quitting, yet achievement 2 is expected to be on after the
        // reload.
        assertTrue(again.player.achieved[2]);
        Phone.press('1');
        assertTrue(Phone.waitFor(() -> Phone.shows(2, 0) && !Phone.screen().player.finished));
        assertEquals(3, again.scores[0]);
        assertEquals("Frozen Lake", Engine.textOf(Phone.screen().messageWidget.baseGrid));
        Phone.standAtTheGoal(again.player);
        assertTrue(Phone.waitFor(() -> Phone.screen().popupWidget.visible));
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> again.world == 2 && !again.player.finished && again.player.posX < 10 << 10));

        RecordStore store = RecordStore.openRecordStore("save", true);
        // These three bytes are not a record that this game wrote.
        store.setRecord(1, new byte[]{9, 9, 9}, 0, 3);
        store.closeRecordStore();
        Phone.press(-1);
        assertTrue(Phone.waitFor(() -> Phone.shows(3, 3)));
        quit();
        store = RecordStore.openRecordStore("save", true);
        // The record is written again after quitting so that the restart reads these bytes
        // whatever quitting stored.
        store.setRecord(1, new byte[]{9, 9, 9}, 0, 3);
        store.closeRecordStore();
        Engine fresh = restart(again);
        assertEquals(0, fresh.world);
        assertEquals(0, fresh.player.score);
        store = RecordStore.openRecordStore("save", false);
        // The foreign record is replaced by the game's own, whose first byte is the save version.
        assertEquals(Engine.saveVersion, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void thePausedSpanIsSkippedByTheClock() throws Exception {
        long start = Engine.app.startTime;
        Engine.app.pauseApp();
        assertTrue(Phone.waitFor(() -> Engine.app.paused));
        Thread.sleep(1000);
        Engine.app.startApp();
        assertTrue(Phone.waitFor(() -> !Engine.app.paused));
        // The clock's start moves forward by at least the second spent paused.
        assertTrue(Engine.app.startTime - start >= 1000);
    }
}
