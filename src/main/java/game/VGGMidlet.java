package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameFlow;
import unnamed.Resources;
import unnamed.Screen;

/**
 * The class the host starts (MIDlet-1 in the manifest). The screen, the flow and the resources are
 * made on the first startApp; a later startApp, after the host paused the MIDlet, only shows the
 * screen again.
 */
public final class VGGMidlet extends MIDlet {

    private Screen screen = null;
    private GameFlow flow = null;

    protected void startApp() {
        if (screen == null) {
            screen = new Screen();
            Resources.getInstance();
            flow = new GameFlow(this, screen);
            Display.getDisplay(this).setCurrent(screen);
            flow.showSplash();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    /**
     * Public, since GameLoop calls it on its pause keys and when its canvas is no longer shown. A
     * running game pauses through GameLoop.pause(), which then shows the menu through the flow.
     */
    public void pauseApp() {
        if (flow != null && flow.game != null && screen.inGame) {
            flow.game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Resources.stopSound();
    }
}
