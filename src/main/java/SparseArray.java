/**
 * Maps int keys to objects or int pairs held in ValueStack storage, in one of three modes. Modes 1
 * and 2 index a fixed range directly, by the key's high 16 bits or by its low 16 bits minus
 * rangeBase; mode 3 checks that range first, then a growing unsorted key list searched linearly. A
 * second listed store, used by putListed and getListed, can hold repeated keys. Misses in mode 3
 * and in the listed store retry in fallback when one is set.
 */
public final class SparseArray {
    private int mode;
    int rangeLength = 0;
    private int rangeBase = 0;
    ValueStack rangeValues = null;
    private int keyCount = 0;
    private int[] keys = null;
    private ValueStack keyedValues = null;
    private int listCount = 0;
    private int[] listKeys = null;
    private ValueStack listValues = null;
    /**
     * Set by locate and locateInList for the last hit: foundKind 0 means the range, 1 the key
     * list.
     */
    private int foundKind;
    private int foundIndex;
    public SparseArray fallback = null;

    public SparseArray() {
        this(3, 0, 0, 0);
    }

    /**
     * Only mode 3 allocates the key and listed stores, with 10 slots when listSize is 0;
     * rangeValues exists only for a non-zero rangeLength.
     */
    public SparseArray(int mode, int rangeLength, int rangeBase, int listSize) {
        this.mode = mode;
        this.keyCount = 0;
        this.listCount = 0;
        this.rangeLength = rangeLength;
        this.rangeBase = rangeBase;
        int listCap = listSize == 0 ? 10 : listSize;
        switch (mode) {
            case 3:
                this.keys = new int[10];
                this.listKeys = new int[listCap];
                this.keyedValues = new ValueStack(10);
                this.listValues = new ValueStack(listCap);
                break;
        }
        if (this.rangeLength != 0) {
            this.rangeValues = new ValueStack(this.rangeLength);
        }
    }

    /**
     * Adds 10 slots to the key list, or to the listed store when list is true, growing the
     * matching ValueStack to the same length.
     */
    private void grow(boolean list) {
        if (!list) {
            int[] oldKeys = this.keys;
            int length = oldKeys.length;
            this.keys = new int[length + 10];
            System.arraycopy(oldKeys, 0, this.keys, 0, length);
            this.keyedValues.grow(length + 10);
            return;
        }
        int[] oldListKeys = this.listKeys;
        int length = oldListKeys.length;
        this.listKeys = new int[length + 10];
        System.arraycopy(oldListKeys, 0, this.listKeys, 0, length);
        this.listValues.grow(length + 10);
    }

    private boolean locate(int key) {
        // The range test uses the low 16 bits but the key list matches the full key: with
        // rangeBase 100 and length 5, key 0x10066 gives 0x66=102 and hits range slot 2.
        int k = key & 0xFFFF;
        if (this.rangeLength != 0 && k >= this.rangeBase && k < this.rangeBase + this.rangeLength) {
            this.foundIndex = k - this.rangeBase;
            this.foundKind = 0;
            return true;
        }
        for (int i = 0; i < this.keyCount; i++) {
            if (this.keys[i] == key) {
                this.foundIndex = i;
                this.foundKind = 1;
                return true;
            }
        }
        return false;
    }

    private boolean locateInList(int key) {
        for (int i = 0; i < this.listCount; i++) {
            if (this.listKeys[i] == key) {
                this.foundIndex = i;
                return true;
            }
        }
        return false;
    }

    public final void put(int key, Object value) {
        int first;
        int second;
        // An IntPair is stored as its two ints with no object; anything else as the object with
        // both ints 0.
        if (value instanceof IntPair) {
            first = ((IntPair) value).first;
            second = ((IntPair) value).second;
            value = null;
        } else {
            first = 0;
            second = 0;
        }
        switch (this.mode) {
            case 1:
                // Modes 1 and 2 compute the slot with no bounds check here.
                this.rangeValues.set(key >>> 16, first, second, value);
                return;
            case 2:
                this.rangeValues.set((key & 0xFFFF) - this.rangeBase, first, second, value);
                return;
            case 3:
                if (locate(key)) {
                    if (this.foundKind == 0) {
                        this.rangeValues.set(this.foundIndex, first, second, value);
                        return;
                    }
                    this.keyedValues.set(this.foundIndex, first, second, value);
                    return;
                }
                // Growing as soon as the array fills keeps a free slot for the next new key.
                this.keys[this.keyCount] = key;
                this.keyedValues.set(this.keyCount, first, second, value);
                this.keyCount++;
                if (this.keyCount == this.keys.length) {
                    grow(false);
                    return;
                }
                break;
        }
    }

    public final Object get(int key) {
        switch (this.mode) {
            case 1:
                return this.rangeValues.objectAt(key >>> 16);
            case 2:
                return this.rangeValues.objectAt((key & 0xFFFF) - this.rangeBase);
            case 3:
                if (locate(key)) {
                    if (this.foundKind == 0) {
                        return this.rangeValues.objectAt(this.foundIndex);
                    }
                    return this.keyedValues.objectAt(this.foundIndex);
                }
                // fallback may itself chain to another fallback.
                if (this.fallback != null) {
                    return this.fallback.get(key);
                }
                break;
        }
        return null;
    }

    public final void putListed(int key, Object value, boolean append) {
        int first;
        int second;
        if (value instanceof IntPair) {
            first = ((IntPair) value).first;
            second = ((IntPair) value).second;
            value = null;
        } else {
            first = 0;
            second = 0;
        }
        // With append false an existing entry is overwritten; with append true a duplicate is
        // added, and getListed returns the earliest match.
        if (!append && locateInList(key)) {
            this.listValues.set(this.foundIndex, first, second, value);
            return;
        }
        this.listKeys[this.listCount] = key;
        this.listValues.set(this.listCount, first, second, value);
        this.listCount++;
        if (this.listCount == this.listKeys.length) {
            grow(true);
        }
    }

    public final Object getListed(int key) {
        if (locateInList(key)) {
            return this.listValues.objectAt(this.foundIndex);
        }
        if (this.fallback != null) {
            return this.fallback.getListed(key);
        }
        return null;
    }

    /**
     * The whole range counts as filled, and duplicates added by putListed count separately.
     */
    public final int size() {
        return this.rangeLength + this.keyCount + this.listCount;
    }
}
