/**
 * Logging, and the tables that class tables fall back on.
 */
public final class Debug {
    public static SparseArray fallbackTable;
    public static SparseArray defaultFallback;

    public static void log(String message) {
        // Writes one line to standard output.
        System.out.println(message);
    }
}
