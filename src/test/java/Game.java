import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import java.awt.image.BufferedImage;

import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertEquals;

/**
 * The whole program in MicroEmulator without a window (shared/host.md): the MIDlet started from a
 * JAD, keys pressed as a user presses them, the screen the framework shows. One game per JVM.
 */
final class Game {
    private static J2SEInputMethod input;

    /**
     * Starts DCChallenge with the given app properties (JAD lines) in a fresh memory record store.
     */
    static void start(String properties) throws IOException {
        File jad = File.createTempFile("dcchallenge", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: DCChallenge\nMIDlet-Vendor: DCChallenge\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: DCChallenge, , DCChallenge\n" + properties);
        out.close();
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "DCChallenge" });
        input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /**
     * Presses and releases keys one after another: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2,
     * KEY_NUM0 ... KEY_NUM9.
     */
    static void press(String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            J2SEButton button = J2SEDeviceButtonsHelper.getButton((ButtonName) ButtonName.class.getField(names[i]).get(null));
            input.buttonPressed(button, '\0');
            Thread.sleep(60);
            input.buttonReleased(button, '\0');
            Thread.sleep(140);
        }
    }

    static void hold(String name, int ms) throws Exception {
        J2SEButton button = J2SEDeviceButtonsHelper.getButton((ButtonName) ButtonName.class.getField(name).get(null));
        input.buttonPressed(button, '\0');
        Thread.sleep(ms);
        input.buttonReleased(button, '\0');
        Thread.sleep(140);
    }

    /**
     * The start-up screens a user passes: splash, text page, the sound prompt (yes), main menu.
     */
    static void toMainMenu() throws Exception {
        waitFor(23);
        press("SELECT");
        waitFor(24);
        press("SELECT");
        waitFor(5);
        press("SELECT");
        waitFor(0);
    }

    /**
     * From the mode menu (screen 1): Challenge, Easy, its intro panel (shown while the challenge is
     * fresh), the challenge screen.
     */
    static void toEasyChallenge() throws Exception {
        press("DOWN", "SELECT");
        waitFor(2);
        press("SELECT");
        waitFor(41);
        press("SELECT");
        waitFor(37);
    }

    /**
     * A level's intro dialog (challenge) or briefing or fly-over (normal mode) passed with Select.
     */
    static void skipIntro() throws Exception {
        Thread.sleep(1000);
        press("SELECT");
        Thread.sleep(500);
    }

    /**
     * With the cheat on, test key 2 sinks the ball; then the result dialog's OK.
     */
    static void sinkBall() throws Exception {
        press("KEY_NUM2");
        Thread.sleep(3500);
        press("SOFT1");
        Thread.sleep(1500);
    }

    /**
     * The cheat sequence on the main menu (app property 16 set); it moves the menu selection too.
     */
    static void enterCheat() throws Exception {
        press("KEY_NUM4", "KEY_NUM7", "KEY_NUM2", "KEY_NUM6", "KEY_NUM3", "KEY_NUM6", "KEY_NUM2", "KEY_NUM7", "KEY_NUM8",
                "KEY_NUM3", "KEY_NUM7");
    }

    /**
     * Waits up to 20 s for the framework to show screen id.
     */
    static void waitFor(int id) throws InterruptedException {
        for (int i = 0; i < 400 && Resources.current != id; i++) {
            Thread.sleep(50);
        }
        assertEquals("screen", id, Resources.current);
    }

    /**
     * What the screen shows now.
     */
    static BufferedImage screen() {
        NoUiDisplayComponent display = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }
}
