/*
 * Decodes one function from a binary chunk stream into arrays that the interpreter can index by
 * instruction. The constructor reads the fields in the fixed order of the chunk, splits each
 * 32-bit instruction word into an opcode and its operands, turns constants into a ValueStack,
 * recurses into nested functions and then reads past the debug sections without keeping them. The
 * littleEndian and sizeSize fields steer readNumber, readInt and readString, so they are set
 * before the first read.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * One compiled function read from a script chunk: its decoded instructions, constants, nested
 * functions and the text of its string constants.
 */
public final class Prototype {
    /**
     * Opcode of each instruction, the low 6 bits of its word; argA, argB, argC and argWide hold
     * that instruction's operands at the same index.
     */
    public byte[] code;
    public short[] argA;
    public short[] argB;
    public short[] argC;
    /**
     * The upper 18 bits of the word, C and B read together as one unsigned field.
     */
    public int[] argWide;
    public int frameSize;
    public int paramCount;
    public boolean isVararg;
    public int upvalueCount;
    public ValueStack constants;
    public Prototype[] prototypes;
    /**
     * Covers string constants only, in constant order: stringIds[i] is the id stored for the i-th
     * string constant and stringValues[i] is its text.
     */
    public int[] stringIds;
    public String[] stringValues;
    private boolean littleEndian;
    private int sizeSize;

    /**
     * Reads a function; littleEndian means low byte first, and sizeSize is how many bytes a
     * string's length takes. parent is the enclosing function, null for the main one.
     */
    public Prototype(InputStream stream, boolean littleEndian, Prototype parent, int sizeSize) throws IOException {
        this.littleEndian = littleEndian;
        this.sizeSize = sizeSize;
        // The source name and two ints are read only to move the stream forward; every read below
        // has to follow the chunk layout in order, or all later fields are misread.
        readString(stream);
        readInt(stream);
        readInt(stream);
        this.upvalueCount = stream.read();
        this.paramCount = stream.read();
        this.isVararg = stream.read() != 0;
        this.frameSize = stream.read();
        int count = readInt(stream);
        this.code = new byte[count];
        this.argA = new short[count];
        this.argB = new short[count];
        this.argC = new short[count];
        this.argWide = new int[count];
        for (int i = 0; i < count; i++) {
            int word = readInt(stream);
            // A word built as op | a << 6 | c << 14 | b << 23, such as op 11, a 1, c 256, b 1,
            // splits back into 11, 1, 256 and 1; the unsigned shifts keep B and argWide
            // non-negative when the top bit is set.
            this.code[i] = (byte) (word & 0x3F);
            this.argA[i] = (short) ((word >> 6) & 0xFF);
            this.argC[i] = (short) ((word >> 14) & 0x1FF);
            this.argB[i] = (short) ((word >>> 23) & 0x1FF);
            this.argWide[i] = word >>> 14;
        }
        count = readInt(stream);
        this.constants = new ValueStack(count);
        int[] ids = new int[count];
        String[] values = new String[count];
        int strings = 0;
        for (int i = 0; i < count; i++) {
            switch (stream.read()) {
                case 1:
                    // A boolean has a one-byte payload and is stored as type 1, with 4096 for any
                    // nonzero byte and 0 otherwise.
                    this.constants.setInt(i, 1, stream.read() != 0 ? 4096 : 0);
                    break;
                case 3:
                    // The number arrives already scaled as a 4-byte int and is stored as type 2
                    // unchanged.
                    this.constants.setInt(i, 2, readInt(stream));
                    break;
                case 4:
                    // A string constant is an id followed by its text; the id goes into the
                    // constant and the text into the side arrays, so strings counts string
                    // constants only.
                    ids[strings] = readInt(stream);
                    this.constants.setInt(i, 3, ids[strings]);
                    values[strings++] = readString(stream);
                    break;
                default:
                    // Every other tag, nil included, has no payload and becomes a nil object.
                    this.constants.setObject(i, null);
                    break;
            }
        }
        // The scratch arrays were sized for the case where every constant is a string, so they are
        // cut down to the strings actually found.
        this.stringIds = new int[strings];
        this.stringValues = new String[strings];
        System.arraycopy(ids, 0, this.stringIds, 0, strings);
        System.arraycopy(values, 0, this.stringValues, 0, strings);
        count = readInt(stream);
        this.prototypes = new Prototype[count];
        for (int i = 0; i < count; i++) {
            // Nested functions use the parent's byte order and length width and are read depth
            // first, so each one consumes its whole subtree before the next sibling starts.
            this.prototypes[i] = new Prototype(stream, littleEndian, this, sizeSize);
        }
        // Debug information: line numbers, locals with their ranges, upvalue names.
        count = readInt(stream);
        for (int i = 0; i < count; i++) {
            readInt(stream);
        }
        count = readInt(stream);
        for (int i = 0; i < count; i++) {
            readString(stream);
            readInt(stream);
            readInt(stream);
        }
        count = readInt(stream);
        for (int i = 0; i < count; i++) {
            readString(stream);
        }
    }

    private long readNumber(InputStream stream, int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            long b = stream.read() & 0xFF;
            // With littleEndian, byte i lands at bit 8 * i; otherwise each new byte shifts the
            // total up. So bytes 01 02 give 0x0201 and 0x0102 respectively. A read past the end
            // returns -1, which the mask turns into 0xFF.
            value = this.littleEndian ? value | b << (i << 3) : value << 8 | b;
        }
        return value;
    }

    private int readInt(InputStream stream) throws IOException {
        // The cast keeps the low 32 bits, so a negative int written as four bytes comes back with
        // its sign.
        return (int) readNumber(stream, 4);
    }

    private String readString(InputStream stream) throws IOException {
        // The length counts a trailing terminator: "test" arrives as length 5 and keeps only its
        // first 4 bytes. Length 0 means no string and returns null. The bytes are decoded with the
        // platform's default charset.
        int length = (int) readNumber(stream, this.sizeSize);
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) stream.read();
        }
        return new String(bytes, 0, length - 1);
    }
}
