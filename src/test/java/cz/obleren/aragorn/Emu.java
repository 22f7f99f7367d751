package cz.obleren.aragorn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts AragornMIDlet in MicroEmulator's headless mode, as Headless.main does, and reaches its GameScreen. */
class Emu {

    private static GameScreen last;

    /** Stops the game of the previous start, whose loop would otherwise share the device. */
    static GameScreen start(RecordStoreManager rms) throws Exception {
        if (last != null)
            last.stopThread();
        Common c = (Common) field(new Headless(), "emulator");
        c.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                AragornMIDlet.class.getName())), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (rms != null)
            c.setRecordStoreManager(rms);
        c.initMIDlet(true);
        GameScreen game = (GameScreen) field(MIDletBridge.getCurrentMIDlet(), "game");
        waitState(game, 10);
        return last = game;
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> k = o.getClass();
        while (true) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
            }
        }
    }

    static void command(GameScreen game, String name) throws Exception {
        game.commandAction((Command) field(game, name), game);
    }

    /** Gives the command and waits for the state it leads to. */
    static void command(GameScreen game, String name, int state) throws Exception {
        command(game, name);
        waitState(game, state);
    }

    /** Waits for the form with this title, answers it with the command and waits for the state. */
    static void answerForm(GameScreen game, String title, String name, int state) throws Exception {
        waitForm(game, title, 13);
        command(game, name, state);
    }

    static void waitState(GameScreen game, int state) throws Exception {
        try {
            waitFor(() -> game.currentState == state, "state " + state);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", at " + game.currentState);
        }
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(25);
        if (!condition.getAsBoolean())
            throw new AssertionError("waited for " + what);
    }

    /** Nova hra on the title, then fire on the level screen. */
    static GameScreen play(GameScreen game) throws Exception {
        command(game, "newGameCommand", 5);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        waitState(game, 0);
        waitFor(() -> game.spawnCount > 0, "nextLevel done");
        return game;
    }

    /** Pauses play with #, so the test can set up the board while the loop idles in state 11. */
    static void pause(GameScreen game) throws Exception {
        game.keyPressed(Canvas.KEY_POUND);
        waitState(game, 11);
    }

    static void resume(GameScreen game) {
        game.keyPressed(Canvas.KEY_NUM1);
    }

    /**
     * Waits for the shared form with this title, the way showMessage and the score forms show, and
     * for the state run sets after showing it (13 for a form of its own); an answer given sooner
     * would be overwritten.
     */
    static void waitForm(GameScreen game, String title, int state) throws Exception {
        waitFor(() -> game.form != null && game.form.isShown() && title.equals(game.form.getTitle()), title);
        waitState(game, state);
    }
}
