/*
 * A MIDlet that builds the GameCanvas in its constructor and shows it whenever startApp runs. quit
 * calls destroyApp and then notifyDestroyed to end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. instance gives static access to this instance.
 */
public class start extends MIDlet {

    public Display display;
    public GameCanvas game;
    public static start instance;

    public void startApp() {
        display.setCurrent(game);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public start() {
        instance = this;
        display = Display.getDisplay(this);
        game = new GameCanvas(this);
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
