/**
 * Keys and pointer as the scripts read them. A key number is the key code when it is 1..63, else
 * the key's game action.
 */
final class InputState {
    /**
     * 64 entries each, indexed by key number.
     */
    public static byte[] keysPressed = new byte[64];
    public static byte[] keysTyped = new byte[64];
    public static int[] keysHeld = new int[64];
    public static int keyLimit = 3;
    public static int frameTime;
    public static int waitUntil;
    public static int pointerX;
    public static int pointerY;

    static void keyPressed(int key) {
        // Presses while waiting are dropped; releases still clear the key.
        if (frameTime < waitUntil) {
            return;
        }
        keysPressed[key] = 1;
        // Release leaves keysTyped set; only clearInput clears it.
        keysTyped[key] = 1;
        keysHeld[key] = 1;
    }

    static void keyReleased(int key) {
        keysPressed[key] = 0;
        keysHeld[key] = 0;
    }

    /**
     * One tick: a key still down has been held one tick longer, unless 1001 took its press.
     */
    static void advance() {
        frameTime++;
        for (int k = 0; k < 64; k++) {
            if (keysPressed[k] != 0 && keysHeld[k] != 0) {
                keysHeld[k]++;
            }
        }
    }

    public static void clearInput(boolean unused) {
        for (int k = 0; k < 64; k++) {
            keysPressed[k] = 0;
            keysTyped[k] = 0;
            keysHeld[k] = 0;
        }
    }
}
