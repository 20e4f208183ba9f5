/*
 * Launches the game without answering its sound form, waits for that form to appear, then picks
 * the choice at index 1 and checks that sound is off, the audio object is invalid and the game
 * canvas is on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ChoiceTest {

    @Test
    public void theChoiceReachesVersionTagAndReleasesTheGame() throws Exception {
        Phone.launch("");
        assertTrue(Phone.waitFor(() -> Engine.app != null
                && Display.getDisplay(Engine.app).getCurrent() instanceof Form));
        Phone.answerSoundForm(1);
        assertTrue(Phone.waitFor(() -> Phone.shows(7, 1)));
        assertEquals("Sound off", Engine.soundChoice);
        assertFalse(Engine.audio.valid);
        assertTrue(Engine.canvas.isShown());
    }
}
