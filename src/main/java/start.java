import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. inst gives static access to this instance.
 */
public class start extends MIDlet {

    public Display disp;
    public GameCanvas obj;
    public static start inst;

    public void startApp() {
        disp.setCurrent(obj);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean flagtype) {
    }

    public start() {
        inst = this;
        disp = Display.getDisplay(this);
        obj = new GameCanvas(this);
    }

    /**
     * Ends the application: destroyApp, then notifyDestroyed.
     */
    public final void decFortify() {
        destroyApp(false);
        notifyDestroyed();
    }
}
