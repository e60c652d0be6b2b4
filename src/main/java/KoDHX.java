import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// In MIDP the application's entry point is the MIDlet class.
public class KoDHX extends MIDlet {

    // The MIDlet instance
    static KoDHX instance;

    // The game screen and the display it is shown on
    static GameWorld game = null;
    static Display display = null;

    public KoDHX()
    {
        // Kept static so code without a reference to the MIDlet can still reach the running
        // instance.
        instance = this;
    }

    public final void startApp()
    {
        // startApp runs again after every resume, so the Display is fetched only once and then
        // reused.
        if (display == null) display = Display.getDisplay( this );

        if (game == null) {
            // Game hasn't been initialised - start everything
            game = new GameWorld();
            display.setCurrent(game);
            // The game loop gets its own thread so that startApp can return promptly.
            new Thread(game).start();
        } else {
            // Game began before and was paused
            // MicroEmulator answers a setCurrent of the canvas that is already current with its
            // showNotify and then a hideNotify, which would hide it again, so the canvas is set
            // only when another one is shown.
            if (display.getCurrent() != game)
                display.setCurrent( game );
            game.resume();
        }
    }

    public final void pauseApp()
    {
        notifyPaused();

        // game is used without a null check, so this relies on startApp having run first.
        game.pause();
    }

    // Cleanup time
    public final void destroyApp(boolean unconditional)
    {
        if (game != null) {
            GameWorld.stopMusic();
            GameWorld.setExiting( true );
            game.destroy();
        }
        if (GameWorld.urlPending) {
            // The flag is cleared before the link is opened, so a second destroyApp call does not
            // open it again.
            GameWorld.urlPending = false;
            if (GameWorld.isNotBlank( GameWorld.pendingUrl )) {
                GameWorld.openUrl( GameWorld.pendingUrl );
                GameWorld.pendingUrl = null;
            }
        }
        notifyDestroyed();
    }
}
