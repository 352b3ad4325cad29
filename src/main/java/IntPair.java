/**
 * Holds two mutable ints; set stores both and ignores its third argument.
 */
public final class IntPair {
    public int first;
    public int second;

    public final void set(int first, int second, Object extra) {
        this.first = first;
        this.second = second;
    }
}
