import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one full-screen GameCanvas and runs its loop in a thread of its own.
 */
public class Wolfman extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }
}
