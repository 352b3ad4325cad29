/**
 * One active call of a ScriptThread. base is the first register, argBase the function's slot
 * where its results go. A vararg function's extra arguments sit just below base.
 */
public final class CallFrame {
    public ScriptThread owner;
    public Closure closure;
    public int base;
    public int argBase;
    public int argCount;
    public int pc;
    public boolean reentry;
    public boolean adjustTop;
    private int varargCount;

    public CallFrame(ScriptThread owner) {
        this.owner = owner;
    }

    /**
     * Starts the closure at its first instruction with its registers past the arguments nil.
     */
    public final void run() {
        Prototype proto = this.closure.prototype;
        this.pc = 0;
        this.varargCount = 0;
        // fixed is min(argCount, paramCount): the arguments that land in parameter registers.
        int fixed = this.argCount < proto.paramCount ? this.argCount : proto.paramCount;
        // A vararg call moves its registers past all arguments, so the extras stay just below the
        // new base. Example: base 10, 3 arguments, 1 parameter: the first argument is copied to
        // 13, base becomes 13 and the two extras stay at 11 and 12.
        int newBase = proto.isVararg ? this.base + this.argCount : this.base;
        grow(newBase + proto.frameSize);
        if (proto.isVararg) {
            this.varargCount = this.argCount - fixed;
            this.owner.stack.copyRange(this.base, newBase, fixed);
            this.base = newBase;
        }
        // Nils missing parameters and every other register past the passed fixed arguments.
        clearRegisters(fixed, proto.frameSize - 1);
        this.owner.top = this.base + proto.frameSize;
    }

    private void grow(int size) {
        // Keeps at least 6 spare slots and grows to twice the need: needing 40 with 46 slots grows
        // to 92.
        if (this.owner.stack.size <= size + 6) {
            this.owner.stack.grow((size + 6) << 1);
        }
    }

    public final void clearRegisters(int from, int to) {
        for (int i = from; i <= to; i++) {
            this.owner.stack.setObject(this.base + i, null);
        }
    }

    public final void setResults(int from, int to, int count) {
        this.owner.stack.copyRange(this.base + from, this.base + to, count);
    }

    public final void fixTop(int register) {
        this.owner.top = this.base + register;
    }

    public final void resetTop() {
        this.owner.top = this.base + this.closure.prototype.frameSize;
    }

    public final void closeFrom(int register) {
        this.owner.closeUpvalues(this.base + register);
    }

    /**
     * Keeps the owner's open upvalues in ascending slot order, as closeUpvalues expects.
     */
    public final Upvalue findUpvalue(int register) {
        int slot = this.base + register;
        int i = this.owner.openUpvalues.size();
        // Searches from the highest slot down and stops below the wanted slot, so inserting at i +
        // 1 keeps the list ascending.
        while (--i >= 0) {
            Upvalue upvalue = (Upvalue) this.owner.openUpvalues.elementAt(i);
            if (upvalue.index == slot) {
                return upvalue;
            }
            if (upvalue.index < slot) {
                break;
            }
        }
        Upvalue upvalue = new Upvalue(this.owner.stack, slot);
        this.owner.openUpvalues.insertElementAt(upvalue, i + 1);
        return upvalue;
    }

    /**
     * Copies count extra arguments to the registers from register on; -1 copies all of them and
     * leaves top after the last.
     */
    public final void copyVarargs(int register, int count) {
        // With -1 the registers must fit all extras, and top marks their end for the next
        // instruction.
        if (count == -1) {
            count = this.varargCount;
            grow(this.base + register + count);
            this.owner.top = this.base + register + count;
        }
        for (int i = 0; i < count; i++) {
            if (i < this.varargCount) {
                this.owner.stack.copyRange(this.base - this.varargCount + i, this.base + register + i, 1);
            } else {
                this.owner.stack.setObject(this.base + register + i, null);
            }
        }
    }
}
