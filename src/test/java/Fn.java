import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Assembles one script function in the layout of FORMATS.md (high byte first, 4-byte string
 * lengths). Constant operands are 256 + the index that num, str and bool return.
 */
final class Fn {
    static final int K = 256;
    private final int params;
    private final boolean vararg;
    private final int frameSize;
    private final List<Integer> code = new ArrayList<>();
    private final ByteArrayOutputStream constants = new ByteArrayOutputStream();
    private int constantCount;
    private final List<Fn> protos = new ArrayList<>();
    int upvalues;

    Fn(int params, boolean vararg, int frameSize) {
        this.params = params;
        this.vararg = vararg;
        this.frameSize = frameSize;
    }

    Fn op(int op, int a, int b, int c) {
        code.add(op | a << 6 | c << 14 | b << 23);
        return this;
    }

    Fn opx(int op, int a, int bx) {
        code.add(op | a << 6 | bx << 14);
        return this;
    }

    /** A jump (ops 21, 29, 30) by offset instructions past the next one. */
    Fn jump(int op, int a, int offset) {
        return opx(op, a, offset + 131071);
    }

    /** Host function id into register a, then a call with args arguments and results - 1 kept. */
    Fn host(int id, int a, int... args) {
        opx(0, a, id);
        for (int i = 0; i < args.length; i++) {
            op(6, a + 1 + i, args[i], 0);
        }
        return op(1, a, args.length + 1, 2);
    }

    /** Register reg into global id. */
    Fn set(int reg, int id) {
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
            opx(7, 2 + i, args[i] instanceof String ? str(2000 + constantCount, (String) args[i]) : num(((Number) args[i]).doubleValue()));
        }
        return op(1, 1, args.length + 1, 2);
    }

    /** Yields for the tick, then starts the function again. */
    Fn yieldLoop() {
        call(103);
        return jump(21, 0, -(pc() + 1));
    }

    int num(double value) {
        return constant(3, (int) Math.round(value * 4096), null);
    }

    int str(int id, String text) {
        return constant(4, id, text);
    }

    int bool(boolean value) {
        constants.write(1);
        constants.write(value ? 1 : 0);
        return constantCount++;
    }

    private int constant(int tag, int value, String text) {
        DataOutputStream out = new DataOutputStream(constants);
        try {
            out.writeByte(tag);
            out.writeInt(value);
            if (text != null) {
                writeString(out, text);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return constantCount++;
    }

    int fn(Fn child) {
        protos.add(child);
        return protos.size() - 1;
    }

    int pc() {
        return code.size();
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        out.writeInt(text.length() + 1);
        out.writeBytes(text);
        out.writeByte(0);
    }

    private void write(DataOutputStream out) throws IOException {
        writeString(out, "test");
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(upvalues);
        out.writeByte(params);
        out.writeByte(vararg ? 2 : 0);
        out.writeByte(frameSize);
        out.writeInt(code.size());
        for (int word : code) {
            out.writeInt(word);
        }
        out.writeInt(constantCount);
        out.write(constants.toByteArray());
        out.writeInt(protos.size());
        for (Fn child : protos) {
            child.write(out);
        }
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
    }

    /** The whole chunk with this function as main. */
    byte[] chunk(int globalCount) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(new byte[] {0x1B, 0x4C, 0x75, 0x61, 0x51, 0, 0, 4, 4, 4, 4, 1});
            write(out);
            out.writeInt(globalCount);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }
}
