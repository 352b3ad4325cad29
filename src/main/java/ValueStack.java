/**
 * Parallel arrays of typed values: type 0 is an object (null is nil), 1 a boolean (4096 or 0), 2 a
 * 20.12 number, 3 a string id and 4 a host function id. Values that are not objects travel as an
 * IntPair of (type, int).
 */
public final class ValueStack {
    public int size;
    public byte[] types;
    public int[] ints;
    public Object[] objects;

    /**
     * size is the length of all three arrays, and grow keeps them equal.
     */
    public ValueStack(int size) {
        this.size = size;
        this.types = new byte[size];
        this.ints = new int[size];
        this.objects = new Object[size];
    }

    /**
     * All three arrays are written on every set, so a slot never keeps an object from an earlier
     * type.
     */
    public final void set(int index, int type, int value, Object object) {
        this.types[index] = (byte) type;
        this.ints[index] = value;
        this.objects[index] = object;
    }

    /**
     * A 20.12 number carries 4096 per unit: 1.5 is 6144 and -2.25 is -9216.
     */
    public final void setInt(int index, int type, int value) {
        set(index, type, value, null);
    }

    /**
     * Any object that is not nil reads as true in a test, so its int is 1.
     */
    public final void setObject(int index, Object value) {
        // An IntPair is unpacked into type and int rather than stored, so it never lands in
        // objects.
        if (value instanceof IntPair) {
            set(index, ((IntPair) value).first, ((IntPair) value).second, null);
        } else {
            set(index, 0, value == null ? 0 : 1, value);
        }
    }

    public final int typeAt(int index) {
        return this.types[index];
    }

    public final int intAt(int index) {
        return this.ints[index];
    }

    public final Object objectAt(int index) {
        if (this.types[index] == 0) {
            return this.objects[index];
        }
        // Non-object values come back as a new IntPair on each read, so compare them by content,
        // not identity.
        IntPair pair = new IntPair();
        pair.set(this.types[index], this.ints[index], null);
        return pair;
    }

    /**
     * System.arraycopy copies overlapping ranges as if through a temporary copy, so a range can
     * shift either way within the stack.
     */
    public final void copyRange(int from, int to, int count) {
        System.arraycopy(this.types, from, this.types, to, count);
        System.arraycopy(this.ints, from, this.ints, to, count);
        System.arraycopy(this.objects, from, this.objects, to, count);
    }

    public final void grow(int newSize) {
        // The arrays never shrink, and a size at or below the current one leaves them as they are.
        if (newSize <= this.size) {
            return;
        }
        byte[] newTypes = new byte[newSize];
        int[] newInts = new int[newSize];
        Object[] newObjects = new Object[newSize];
        System.arraycopy(this.types, 0, newTypes, 0, this.size);
        System.arraycopy(this.ints, 0, newInts, 0, this.size);
        System.arraycopy(this.objects, 0, newObjects, 0, this.size);
        this.types = newTypes;
        this.ints = newInts;
        this.objects = newObjects;
        this.size = newSize;
    }
}
