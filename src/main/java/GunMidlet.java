/*
 * Entry point the platform calls: it makes one GameCanvas, starts it and keeps it on screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: shows the game canvas and runs its loop.
 */
public final class GunMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are made only once.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            this.canvas.start();
        }
        // Setting the canvas current on every start shows it again after a pause as well as at
        // launch.
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
