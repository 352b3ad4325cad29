/**
 * A function prototype bound to its globals table and its captured upvalues.
 */
public final class Closure {
    public Prototype prototype;
    public SparseArray env;
    public Upvalue[] upvalues;

    public Closure(Prototype prototype, SparseArray env) {
        this.prototype = prototype;
        this.env = env;
        // One entry per upvalue the prototype declares, all null until filled.
        this.upvalues = new Upvalue[prototype.upvalueCount];
    }
}
