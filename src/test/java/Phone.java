import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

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
        File jad = File.createTempFile("thaw", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: THAW,,THAW\nMIDlet-Name: THAW\nMIDlet-Version: 1.2.67\nMIDlet-Vendor: THAW\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n" + extraProperties);
        out.close();
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "THAW"});
    }

    public static void answerSoundForm(int choice) throws InterruptedException {
        waitFor(() -> Engine.app != null && Display.getDisplay(Engine.app).getCurrent() instanceof Form);
        Form form = (Form) Display.getDisplay(Engine.app).getCurrent();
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

    public static GameScreen screen() {
        return Engine.handler == null ? null : (GameScreen) Engine.handler.pageTransition;
    }

    public static boolean shows(int type, int code) {
        GameScreen screen = screen();
        return screen != null && screen.screenType == type && screen.stateCode == code && screen.hasPendingTarget();
    }

    public static void press(int keyCode) {
        Engine.renderer.keyPressed(keyCode);
        Engine.renderer.keyReleased(keyCode);
    }
}
