/*
 * A second MIDlet that creates a ZombieCanvas in its constructor and exposes both through static
 * fields. startApp shows the canvas. destroyApp hides it, saves the game only if
 * ZombieCanvas.boughtSomething is set, and then ends the MIDlet.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    public static ZombieCanvas engine;

    public cMIDlet() {
        instance = this;
        engine = new ZombieCanvas();
    }
    
    public void startApp() {
        engine.showCanvas();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        ZombieCanvas.hideCanvas();
        if(ZombieCanvas.boughtSomething) {
            engine.saveGame();
        }
        notifyDestroyed();
    }
}
