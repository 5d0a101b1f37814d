import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    /**
     * Contains a reference to the game screen.
     */
    private GameScreen   screen  = null;
    /**
     * Marks that the game is running or to be terminated.
     */
    boolean    running = true;

    /**
     * Called when the platform ends the MIDlet; clears the flag so the screen thread stops its loop.
     */
    protected final void destroyApp(boolean b) {
        this.running = false;
    }

    /**
     * Marks the game as stopped and terminates the MIDlet.
     */
    public final void quit() {
        // Cleared before notifyDestroyed so the screen thread, which reads this flag, stops its
        // loop.
        this.running = false;
        this.notifyDestroyed();
    }

    protected final void pauseApp() {}

    /**
     * Creates the game screen and makes it the current screen, but only if no
     * screen is shown yet.
     */
    protected final void startApp() {
        try {
            // A resume after pauseApp also calls startApp; a screen already shown means the game
            // exists, so nothing is created twice.
            if(Display.getDisplay(this).getCurrent() == null) {
                this.screen = new GameScreen(this);
                Display.getDisplay(this).setCurrent(this.screen);

                // start the game screen's thread
                (new Thread(this.screen)).start();
            }
        } catch(Exception e) {
            // Any failure while building the screen ends the MIDlet instead of leaving it without
            // a display.
            this.notifyDestroyed();
        }
    }
}
