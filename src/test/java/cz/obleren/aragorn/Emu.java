package cz.obleren.aragorn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts AragornMIDlet in MicroEmulator's headless mode, as Headless.main does, and reaches its GameScreen. */
class Emu {

    static GameScreen start(RecordStoreManager rms) throws Exception {
        Common c = (Common) field(new Headless(), "emulator");
        c.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                AragornMIDlet.class.getName())), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (rms != null)
            c.setRecordStoreManager(rms);
        c.initMIDlet(true);
        GameScreen game = (GameScreen) field(MIDletBridge.getCurrentMIDlet(), "game");
        waitState(game, 10);
        return game;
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

    static void waitState(GameScreen game, int state) throws Exception {
        for (int i = 0; i < 200 && game.currentState != state; i++)
            Thread.sleep(25);
        if (game.currentState != state)
            throw new AssertionError("state " + game.currentState + ", expected " + state);
    }
}
