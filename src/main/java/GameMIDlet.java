/*
 * Creates one ImageUtil canvas for this MIDlet and its Display on the first startApp and starts
 * it; later startApp, pauseApp and destroyApp calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * GameMIDlet -- the MIDlet that starts the game canvas.
 */
public class GameMIDlet extends MIDlet {
    private ImageUtil canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new ImageUtil(this, Display.getDisplay(this));
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
