/*
 * Lifecycle wiring for the MIDlet: one GameScreen is built with this MIDlet and its Display, made
 * current and started in startApp, and its thread is stopped on pause or destroy. quit also stops
 * the thread before notifyDestroyed.
 */
package cz.obleren.aragorn;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AragornMIDlet extends MIDlet {
    
    private GameScreen game;

    public AragornMIDlet() {
        super();
        game = new GameScreen(this, Display.getDisplay(this));
    }
    
    public void startApp() {
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    public void pauseApp() {
        game.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        game.stopThread();
    }
    
    void quit() {
        this.destroyApp(false);
        notifyDestroyed();
    }

}
