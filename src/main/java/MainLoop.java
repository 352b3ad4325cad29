/*
 * Runs the game on its own thread. startApp shows the canvas, records the screen size and starts
 * the loop. The loop loads the texts, initializes the actors, and then on each tick advances
 * input, draws the actors and repaints synchronously. destroyApp clears CGame.running, which ends
 * the loop and then the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows CGame and runs the game loop, one tick every 50 ms, until the game quits.
 */
public final class MainLoop extends MIDlet implements Runnable {
    public static boolean started;
    public static int frameCount;
    public static long nextTick;
    private Thread loop;

    protected void startApp() {
        // Resuming after a pause calls startApp again; this keeps a second canvas and thread from
        // being made.
        if (this.loop != null) {
            return;
        }
        Display.getDisplay(this).setCurrent(new CGame());
        Engine.screenWidth = CGame.instance.getWidth();
        Engine.screenHeight = CGame.instance.getHeight();
        this.loop = new Thread(this);
        this.loop.start();
    }

    public void run() {
        Engine.loadTexts(ActorManager.textFileName);
        ActorManager.initialize();
        while (CGame.running) {
            long wait = nextTick - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {}
            }
            // The next tick is timed from this tick's start, so the work counts within the 50 ms.
            // When the work takes longer, the next tick starts without sleeping.
            nextTick = System.currentTimeMillis() + 50L;
            InputState.advance();
            ActorManager.drawActors();
            CGame.instance.refresh();
            if (CGame.pendingScene != null) {
                try {
                    platformRequest(CGame.pendingScene);
                } catch (Exception e) {
                    Debug.log(e.toString());
                }
                // Cleared even when the request fails, so each scene is requested only once.
                CGame.pendingScene = null;
            }
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        CGame.running = false;
    }
}
