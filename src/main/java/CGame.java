import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's screen: paints what the actors drew, passes keys and pointer to InputState, owns the
 * sound player and scrolls a sequence over the game while the scripts wait.
 */
final class CGame extends Canvas implements PlayerListener {
    /**
     * Set by the constructor; the tick thread and the sequence timer both repaint through it.
     */
    public static CGame instance;
    public static CGame listener;
    public static volatile boolean running = true;
    public static boolean soundEnabled = true;
    public static SoundPlayer soundPlayer;
    public static String pendingScene;
    /** Set when a tick has finished a frame; the next paint shows it, any other paint repeats it. */
    public static volatile boolean frameReady;
    private static volatile int sequenceString = -1;
    private static int sequenceY;

    CGame() {
        instance = this;
        listener = this;
        setFullScreenMode(true);
    }

    public static void initSound() {
        soundPlayer = new SoundPlayer();
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (!MainLoop.started) {
            return;
        }
        // Only the first paint after a tick takes the fresh frame; the flag is cleared here so
        // later paints replay the recorded lists.
        if (frameReady) {
            frameReady = false;
            ActorManager.paint(g, false);
        } else {
            Engine.paintFrames(g, ActorManager.frameTable);
        }
        // The scrolling string is drawn over either kind of frame, centred across the screen.
        if (sequenceString >= 0 && Engine.font != null) {
            Engine.font.drawText(g, Engine.stringChars, Engine.stringStarts[sequenceString], Engine.stringLength(sequenceString), (Engine.screenWidth - Engine.stringWidth(sequenceString)) >> 1, sequenceY, false);
        }
    }

    /**
     * Scrolls string speed pixels a tick, up for direction 0 and down otherwise, then lets the
     * scripts go on.
     */
    public static void startSequence(int string, final int speed, final int direction) {
        final int height = Engine.stringHeight(string);
        // Starts just off screen: below the bottom when scrolling up, one line height above the
        // top when scrolling down.
        sequenceY = direction == 0 ? Engine.screenHeight : -height;
        sequenceString = string;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                sequenceY += direction == 0 ? -speed : speed;
                // Ends only once the text is wholly past the far edge, then stops the timer and
                // unpauses the actors.
                if (sequenceY < -height || sequenceY > Engine.screenHeight) {
                    sequenceString = -1;
                    timer.cancel();
                    ActorManager.paused = false;
                }
                // Repaints on the last step too, so the text vanishes at once.
                instance.refresh();
            }
        }, 50L, 50L);
    }

    private int keyNumber(int keyCode) {
        // Codes 1..63 index the 64-entry key arrays directly; any other code, such as a negative
        // one, goes through its game action.
        return keyCode > 0 && keyCode < 64 ? keyCode : getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
        InputState.keyPressed(keyNumber(keyCode));
    }

    protected void keyReleased(int keyCode) {
        InputState.keyReleased(keyNumber(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        // The cursor moves only on a press; drags update just the pointer.
        Engine.cursorX = x;
        Engine.cursorY = y;
        pointerDragged(x, y);
    }

    protected void pointerDragged(int x, int y) {
        InputState.pointerX = x;
        InputState.pointerY = y;
    }

    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.ERROR.equals(event)) {
            Debug.log(new StringBuffer().append("player error: ").append(data).toString());
        }
    }
}
