/**
 * A variable captured by a closure: open while it still reads the stack slot at index, closed
 * once the slot's value has been copied into value.
 */
public final class Upvalue {
    public int index;
    public ValueStack stack;
    public Object value;

    public Upvalue(ValueStack stack, int index) {
        this.stack = stack;
        this.index = index;
    }

    public final Object get() {
        // While stack is set, reads and writes go to the shared slot, so every closure holding
        // this upvalue sees the same value.
        if (this.stack != null) {
            return this.stack.objectAt(this.index);
        }
        return this.value;
    }

    public final void set(Object value) {
        if (this.stack != null) {
            this.stack.setObject(this.index, value);
        } else {
            this.value = value;
        }
    }
}
