import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Assembles one script function in the chunk layout that Prototype reads. Constant operands are 256 + the index that num, str and bool return.
 */
final class Fn {
    /**
     * Operands from 256 up name constants, and those below name registers. A 9-bit B or C holds at
     * most 511, so only the first 256 constants can be named this way.
     */
    static final int K = 256;
    private final int params;
    private final boolean vararg;
    private final int frameSize;
    private final List<Integer> code = new ArrayList<>();
    private final List<Object[]> constants = new ArrayList<>();
    private final List<Fn> protos = new ArrayList<>();
    int upvalues;

    Fn(int params, boolean vararg, int frameSize) {
        this.params = params;
        this.vararg = vararg;
        this.frameSize = frameSize;
    }

    Fn op(int op, int a, int b, int c) {
        // Same layout Prototype unpacks: op, then A at bit 6, C at 14 and B at 23. Nothing is
        // masked, so an operand that is too wide spills into the next field.
        code.add(op | a << 6 | c << 14 | b << 23);
        return this;
    }

    Fn opx(int op, int a, int bx) {
        code.add(op | a << 6 | bx << 14);
        return this;
    }

    /** A jump (ops 21, 29, 30) by offset instructions past the next one. */
    Fn jump(int op, int a, int offset) {
        // Offsets are stored plus 131071 so they fit unsigned in the 18-bit field: 0 is stored as
        // 131071 and -3 as 131068.
        return opx(op, a, offset + 131071);
    }

    /** Host function id into register a, then a call with args arguments and results - 1 kept. */
    Fn host(int id, int a, int... args) {
        // The arguments are copied from registers args[i] into the slots right after a, where the
        // call expects them.
        opx(0, a, id);
        for (int i = 0; i < args.length; i++) {
            op(6, a + 1 + i, args[i], 0);
        }
        // B is the argument count plus one. C = 2 keeps one result, in register a.
        return op(1, a, args.length + 1, 2);
    }

    /** Register reg into global id. */
    Fn set(int reg, int id) {
        // Every get or set adds a fresh constant, even for an id used before. Bx has 18 bits, so
        // this still fits after 256 constants, but k and Fn.K operands then no longer do.
        return opx(3, reg, str(id, "g" + id));
    }

    /** Global id into register reg. */
    Fn get(int reg, int id) {
        return opx(2, reg, str(id, "g" + id));
    }

    /** A number constant as an operand. */
    int k(double value) {
        return K + num(value);
    }

    /** Host function id with constant arguments (numbers or strings) from R2 on; results from R1. */
    Fn call(int id, Object... args) {
        opx(0, 1, id);
        for (int i = 0; i < args.length; i++) {
            // Each string argument gets its own id, 2000 plus the constant count at that point.
            opx(7, 2 + i, args[i] instanceof String ? str(2000 + constants.size(), (String) args[i]) : num(((Number) args[i]).doubleValue()));
        }
        return op(1, 1, args.length + 1, 2);
    }

    /** Yields for the tick, then starts the function again. */
    Fn yieldLoop() {
        call(103);
        // This lands on instruction 0. If the jump is at index 5, the offset is -6, and 5 + 1 - 6
        // = 0.
        return jump(21, 0, -(pc() + 1));
    }

    int num(double value) {
        // Rounded to 20.12: 1.5 is 6144, and 2.005 is 8212 rather than 8192.
        return constant(3, (int) Math.round(value * 4096), null);
    }

    int str(int id, String text) {
        return constant(4, id, text);
    }

    int bool(boolean value) {
        // Written as one byte 1 or 0; Prototype turns any nonzero byte into 4096.
        return constant(1, value ? 1 : 0, null);
    }

    private int constant(int tag, int value, String text) {
        constants.add(new Object[] {tag, value, text});
        return constants.size() - 1;
    }

    int fn(Fn child) {
        protos.add(child);
        return protos.size() - 1;
    }

    int pc() {
        return code.size();
    }

    /** Ints low byte first when littleEndian, string lengths in sizeBytes bytes. */
    private static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final boolean littleEndian;
        final int sizeBytes;

        Out(boolean littleEndian, int sizeBytes) {
            this.littleEndian = littleEndian;
            this.sizeBytes = sizeBytes;
        }

        void number(long value, int size) {
            for (int i = 0; i < size; i++) {
                bytes.write((int) (value >> ((littleEndian ? i : size - 1 - i) << 3)));
            }
        }

        void string(String text) {
            // The length counts the zero byte written after the text, which readString drops.
            number(text.length() + 1, sizeBytes);
            bytes.write(text.getBytes(), 0, text.length());
            bytes.write(0);
        }
    }

    private void write(Out out) {
        // A source name and two ints that Prototype reads and drops.
        out.string("test");
        out.number(0, 4);
        out.number(0, 4);
        out.bytes.write(upvalues);
        out.bytes.write(params);
        // Prototype takes any nonzero byte as vararg.
        out.bytes.write(vararg ? 2 : 0);
        out.bytes.write(frameSize);
        out.number(code.size(), 4);
        for (int word : code) {
            out.number(word, 4);
        }
        out.number(constants.size(), 4);
        for (Object[] constant : constants) {
            int tag = (Integer) constant[0];
            out.bytes.write(tag);
            if (tag == 1) {
                out.bytes.write((Integer) constant[1]);
            } else {
                // A boolean's value is one byte and every other value four, as Prototype reads
                // them. Only string constants carry text after that.
                out.number((Integer) constant[1], 4);
            }
            if (constant[2] != null) {
                out.string((String) constant[2]);
            }
        }
        out.number(protos.size(), 4);
        for (Fn child : protos) {
            child.write(out);
        }
        // Three 4-byte zero counts stand for the three debug lists that Prototype skips.
        out.number(0, 12);
    }

    /** The whole chunk with this function as main, high byte first with 4-byte string lengths. */
    byte[] chunk(int globalCount) {
        return chunk(globalCount, false, 4);
    }

    byte[] chunk(int globalCount, boolean littleEndian, int sizeBytes) {
        Out out = new Out(littleEndian, sizeBytes);
        // A 12-byte header: byte 6 is 1 for low byte first and byte 8 is sizeBytes; the other
        // bytes are the same in every chunk.
        out.bytes.write(new byte[] {0x1B, 0x4C, 0x75, 0x61, 0x51, 0, (byte) (littleEndian ? 1 : 0), 4, (byte) sizeBytes, 4, 4, 1}, 0, 12);
        write(out);
        // The global count follows high byte first whatever the chunk's order.
        for (int i = 3; i >= 0; i--) {
            out.bytes.write(globalCount >> (i << 3));
        }
        return out.bytes.toByteArray();
    }
}
