/**
 * The loaded script: its main function, its globals and the values shared with the actors.
 */
public final class Script {
    public static Prototype data;
    public static Closure main;
    /**
     * These are static, so the whole process has a single set of globals.
     */
    public static SparseArray globals = new SparseArray();
    public static IntPair slotValue = new IntPair();
    public static SparseArray spawnRequest;
    public static boolean skipFrame;
}
