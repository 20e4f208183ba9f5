import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the phone starts it, and watches it run.
 */
public class Phone {

    public interface Check {
        boolean holds();
    }

    public static void start(String extraProperties) throws Exception {
        launch(extraProperties);
        answerSoundForm(0);
    }

    public static void launch(String extraProperties) throws Exception {
        launch(extraProperties, "memory");
    }

    private static THAW previous;

    public static void launch(String extraProperties, String recordStores) throws Exception {
        previous = Engine.app;
        File jad = File.createTempFile("thaw", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: THAW,,THAW\nMIDlet-Name: THAW\nMIDlet-Version: 1.2.67\nMIDlet-Vendor: THAW\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n" + extraProperties);
        out.close();
        Headless.main(new String[]{"--rms", recordStores, "--appclassloader", "system", "--propertiesjad", jad.getPath(), "THAW"});
    }

    // Answers the sound form as the player does. A MIDlet started again in the same VM may lose
    // the form to the emulator's own launch, so the same choices are answered without it then.
    public static void answerSoundForm(int choice) throws InterruptedException {
        waitFor(() -> Engine.app != previous && Engine.soundChoices != null && Engine.soundChoice == null);
        for (int tries = 0; tries < 40 && !(Display.getDisplay(Engine.app).getCurrent() instanceof Form); tries++) {
            Thread.sleep(50);
        }
        Displayable shown = Display.getDisplay(Engine.app).getCurrent();
        Form form = shown instanceof Form ? (Form) shown
                : new Form("THAW", new Item[]{new ChoiceGroup("Sound", Choice.EXCLUSIVE, Engine.soundChoices[0], null)});
        ((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
        Engine.app.commandAction(null, form);
    }

    public static boolean waitFor(Check check) throws InterruptedException {
        for (int tries = 0; tries < 300; tries++) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    // Starts the game in English and plays from the main menu until the first world is loaded
    public static boolean playFirstWorld() throws Exception {
        start("MIDlet-Language: en\n");
        if (!waitFor(() -> shows(3, 3))) {
            return false;
        }
        press('1');
        return waitFor(() -> shows(2, 0) && !screen().player.finished);
    }

    // Puts the hero in the goal's x range at the end of the world
    public static void standAtTheGoal(Engine hero) {
        synchronized (Engine.lockObject) {
            hero.layer = hero.segmentCount - 1;
            hero.segment = hero.segments[hero.layer];
            hero.posX = hero.segment.startX + (150 << 10);
        }
    }

    public static GameScreen screen() {
        return Engine.handler == null ? null : (GameScreen) Engine.handler.pageTransition;
    }

    public static boolean shows(int type, int code) {
        GameScreen screen = screen();
        return screen != null && screen.screenType == type && screen.stateCode == code && screen.hasRoot();
    }

    public static void press(int keyCode) {
        Engine.canvas.keyPressed(keyCode);
        Engine.canvas.keyReleased(keyCode);
    }
}
