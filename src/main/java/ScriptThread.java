/*
 * Runs compiled script functions as a register-based bytecode interpreter over one shared
 * ValueStack. Numbers are ints in 12-bit fixed point, so 4096 is 1.0, and booleans are 0 or 4096.
 * invokeFunction lays a closure and its arguments out from slot 0 and pushes the first CallFrame;
 * execute, entered through resume or callAt, then decodes the current frame's parallel opcode and
 * operand arrays, pushing a reentry frame for a call to a script closure inside the same loop
 * instead of recursing in Java. Numbered host functions in callHostFunction act on actors, tiles,
 * text, input, sound, saved data and drawing, reading arguments between frame.base + argStart and
 * top and pushing results at top. A return from a frame without the reentry flag, or a nonzero
 * status left on the frame's owner after a host call, ends execute; resume clears the status and
 * continues unless it is 2.
 */
import java.util.Vector;

public final class ScriptThread {
    /**
     * ActorManager that host functions act on by default; when null, callHostFunction falls back
     * to ActorManager.actors[0].
     */
    public ActorManager host;
    private SparseArray env;
    public ScriptThread parent;
    /**
     * Upvalues still pointing into the stack; closeUpvalues scans from the end and stops at the
     * first one below its level, so it relies on entries being ordered by ascending stack index.
     */
    public Vector openUpvalues;
    public ValueStack stack;
    /**
     * Index one past the last live stack slot; host functions push results at top, and
     * variable-count calls, returns and list stores derive their counts from it.
     */
    public int top;
    private CallFrame[] callFrames;
    /**
     * Number of live frames; the current frame is callFrames[frameDepth - 1], and popping only
     * lowers this count, so the CallFrame objects stay in the array and are reused by later
     * pushes.
     */
    public int frameDepth;
    /**
     * 0 while running; execute returns when a host call made by the call opcode leaves it nonzero
     * or when a non-reentry frame returns and sets 2, and resume refuses to run a thread whose
     * status is 2.
     */
    public int status;

    /**
     * Starts with a ValueStack built with 10, room for five frames, no open upvalues, status 0 and
     * no frame pushed.
     */
    public ScriptThread(ActorManager host, SparseArray env) {
        this.host = host;
        this.env = env;
        this.stack = new ValueStack(10);
        this.callFrames = new CallFrame[5];
        this.openUpvalues = new Vector();
        this.status = 0;
        this.parent = null;
        this.top = 0;
        this.frameDepth = 0;
    }

    /**
     * Raises frameDepth first and then fills whatever frame currentFrame yields, so the array is
     * grown and the CallFrame created on demand; callFunction passes a null closure for its
     * host-function frame.
     */
    private CallFrame pushFrame(Closure closure, int base, int argBase, int argCount, boolean reentry) {
        int newDepth = this.frameDepth + 1;
        this.frameDepth = newDepth;
        CallFrame frame = currentFrame();
        frame.base = base;
        frame.argBase = argBase;
        frame.argCount = argCount;
        frame.reentry = reentry;
        frame.closure = closure;
        return frame;
    }

    private void popFrame() {
        this.frameDepth--;
    }

    /**
     * Doubles the array length until it exceeds size, the highest index needed, and copies the old
     * frames across; length 5 with size 5 becomes 10, while size 4 leaves the array alone.
     */
    private final void growFrames(int size) {
        int len = this.callFrames.length;
        int newSize = len;
        while (newSize <= size) {
            newSize *= 2;
        }
        if (newSize > len) {
            CallFrame[] next = new CallFrame[newSize];
            System.arraycopy(this.callFrames, 0, next, 0, len);
            this.callFrames = next;
        }
    }

    /**
     * Doubles the current size until it exceeds index and grows the stack once to that size; a
     * size of 10 asked for index 25 becomes 40, and nothing happens when the index already fits.
     */
    private void ensureStackSize(int index) {
        int size = this.stack.size;
        if (size > index) {
            return;
        }
        int newSize = size;
        while (newSize <= index) {
            newSize *= 2;
        }
        this.stack.grow(newSize);
    }

    private void setTop(int top) {
        this.top = top;
    }

    public final void moveSlots(int from, int to, int count) {
        this.stack.copyRange(from, to, count);
    }

    /**
     * Closes every open upvalue whose stack index is at or above level, newest first: each copies
     * its current stack value, drops its stack link and leaves the list, so closures keep the
     * value after the frame's slots are reused.
     */
    public final void closeUpvalues(int level) {
        int count = this.openUpvalues.size();

        while (--count >= 0) {
            Upvalue upvalue = (Upvalue) this.openUpvalues.elementAt(count);
            if (upvalue.index < level) {
                return;
            }
            upvalue.value = this.stack.objectAt(upvalue.index);
            upvalue.stack = null;
            this.openUpvalues.removeElementAt(count);
        }
    }

    /**
     * Returns the frame at index frameDepth - 1, growing the array when that index runs past its
     * end and creating the CallFrame on first use; a depth of 0 gives index -1, which is reported
     * as a RuntimeException rather than grown.
     */
    private CallFrame currentFrame() {
        CallFrame result = null;

        try {
            result = this.callFrames[this.frameDepth - 1];
        } catch (Exception ex) {
            if (this.frameDepth != 0) {
                this.growFrames(this.frameDepth - 1);
            } else {
                throw new RuntimeException("index is negative.");
            }
            result = this.callFrames[this.frameDepth - 1];
        }

        return result == null ? (this.callFrames[this.frameDepth - 1] = new CallFrame(this)) : result;
    }

    /**
     * Starts a script call from outside: slot 0 holds the closure, slots 1 to argCount receive the
     * argument stack's type, int and object entries through System.arraycopy, and top ends just
     * past them. The frame is pushed without reentry, so its return ends the thread with status 2.
     */
    public final void invokeFunction(Closure closure, ValueStack args) {
        this.status = 0;
        int argCount = (args == null) ? 0 : args.size;

        this.setTop(argCount + 1);
        this.stack.setObject(0, closure);

        if (args != null) {
            ValueStack stack = this.stack;

            System.arraycopy(args.types, 0, stack.types, 1, argCount);
            System.arraycopy(args.ints, 0, stack.ints, 1, argCount);
            System.arraycopy(args.objects, 0, stack.objects, 1, argCount);
        }

        // Register 0 of the frame is slot 1, the first argument, while argBase 0 is the closure's
        // own slot where a return places its results.
        CallFrame frame = this.pushFrame(closure, 1, 0, argCount, false);

        if (argCount >= 1) {
            frame.argCount = argCount;
        }

        frame.run();
    }

    /**
     * Clears status and runs execute again from the current frame's pc; returns false without
     * running when the thread has already ended with status 2.
     */
    public final boolean resume() {
        if (this.status == 2) {
            return false;
        }

        this.status = 0;
        this.execute();
        return true;
    }

    /**
     * Runs host function funcIndex inside a frame of its own whose register 0 is at base, so the
     * host sees its arguments from base up to top, then passes the result layout to setResults,
     * sets top and pops that frame. The tail-call opcode uses it with the callee slot as argBase
     * and base one above it.
     */
    private int callFunction(int funcIndex, int base, int argBase, int argCount) {
        CallFrame frame = this.pushFrame(null, base, argBase, argCount, false);
        int result = this.callHostFunction(funcIndex, frame, 0);
        // Offset from frame.base of the first result, since the host pushed its result values
        // ending at top.
        int tailCount = this.top - frame.base - result;
        frame.setResults(tailCount, -1, result);
        // With base one above the callee slot, top lands at that slot plus the result count.
        this.top = frame.base + result - 1;
        this.popFrame();
        return result;
    }

    /**
     * Calls the closure three slots below top with the two values above it as arguments, runs it
     * to completion in a nested execute and returns how many results it left; amount is not read.
     * The generic-for opcode sets top to base + a + 6 and copies its three control slots up, so
     * the function sits at base + a + 3.
     */
    private int callAt(int amount) {
        int savedTop = this.top;
        int funcIndex = savedTop - 2 - 1;
        Object fn = this.stack.objectAt(funcIndex);

        if (fn == null) {
            throw new RuntimeException("tried to call nil");
        }

        if (!(fn instanceof Closure)) {
            throw new RuntimeException("tried to call a non-function");
        }

        // Pushed without reentry, so the iterator's return pops this frame and leaves the nested
        // execute, with its results moved down to funcIndex.
        CallFrame frame = this.pushFrame((Closure) fn, funcIndex + 1, funcIndex, 2, false);
        frame.run();
        this.execute();
        // The iterator's return ends only the iterator; the loop's own function goes on.
        this.status = 0;
        // The return set top to funcIndex plus the result count, so this is that count.
        return this.top - funcIndex;
    }

    /**
     * Fetches and runs instructions for the current frame until a non-reentry return, a host tail
     * call ending a non-reentry frame, or a nonzero status after a host call. Closure, prototype
     * and code arrays are cached in locals and must be reloaded whenever the current frame or its
     * closure changes, as the call, tail-call and return opcodes do.
     */
    private void execute() {
        CallFrame frame = this.currentFrame();
        Closure closure = frame.closure;
        Prototype proto = closure.prototype;

        // Makes sure the stack reaches past frame.base plus every register of the prototype, with
        // six more slots, before the frame's registers are used.
        this.ensureStackSize(proto.frameSize + frame.base + 6);

        byte[] code = proto.code;
        short[] argA = proto.argA;
        short[] argB = proto.argB;
        short[] argC = proto.argC;
        int[] argWide = proto.argWide;
        // Holds the frame's argBase, the slot of the called function itself, not frame.base where
        // register 0 lives; returns and tail calls move their values down to it.
        int base = frame.argBase;

        for (;;) {
            // While paused no instruction runs: each turn sets InputState.waitUntil to frameTime +
            // 2 and sleeps 50 ms, so a host call that sets paused holds the script here until
            // something else clears it.
            if (ActorManager.paused) {
                InputState.waitUntil = InputState.frameTime + 2;

                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {}

            } else {
                byte op;
                short a;

                // Instruction fields come from parallel arrays at the same pc. The loop never
                // advances pc itself; each case steps past its own instruction, and comparison and
                // test cases add one more to skip the instruction that follows.
                op = code[frame.pc];
                a = argA[frame.pc];

                switch (op) {
                // Stores the wide operand in register a with type tag 4, the tag the call opcode
                // sends to callHostFunction as a host function id.
                case 0:
                    this.stack.setInt(frame.base + a, 4, argWide[frame.pc++]);
                    break;
                // Call: B - 1 is the argument count, and a B of 0 means the arguments run up to
                // the current top; C nonzero sets adjustTop on the calling frame.
                case 1: {
                    short b = (short) (argB[frame.pc] - 1);
                    short c = argC[frame.pc++];

                    if (b != -1) {
                        this.top = frame.base + a + b + 1;
                    } else {
                        b = (short) (this.top - frame.base - a - 1);
                    }

                    frame.adjustTop = c != 0;

                    int funcReg = frame.base + a;
                    int kind = this.stack.typeAt(frame.base + a);

                    // Tag 0 holds a script closure: a reentry frame is pushed with register 0 just
                    // above the function slot and execute switches to it in place. The caller's pc
                    // already points past the call, so it resumes at the next instruction when the
                    // callee returns.
                    if (kind == 0) {
                        CallFrame newFrame = this.pushFrame((Closure) this.stack.objectAt(frame.base + a), funcReg + 1, funcReg, b, true);

                        newFrame.run();
                        frame = newFrame;
                        closure = frame.closure;
                        proto = closure.prototype;

                        this.ensureStackSize(proto.frameSize + frame.base + 6);

                        code = proto.code;
                        argA = proto.argA;
                        argB = proto.argB;
                        argC = proto.argC;
                        argWide = proto.argWide;
                        base = frame.argBase;
                    } else {
                        // Host call: arguments start at register a + 1 and results pushed at top
                        // are copied down into register a. With frame.base 10, a = 2 and one
                        // argument, top is 14, the host pushes one value at 14 and returns 1,
                        // tailCount is 4, slot 14 moves to slot 12 and top becomes 13.
                        if (kind == 4) {
                            int result = this.callHostFunction(this.stack.intAt(frame.base + a), frame, a + 1);
                            int tailCount = this.top - frame.base - result;

                            this.stack.copyRange(frame.base + tailCount, frame.base + a, result);
                            this.top = frame.base + a + result;

                            // A C operand of nonzero resets top to the end of this frame's
                            // registers instead of just past the results.
                            if (frame.adjustTop) {
                                this.top = frame.base + proto.frameSize;
                            }

                            // A host function that set the owner's status nonzero stops execute
                            // here; pc already points past the call, so resume continues with the
                            // next instruction.
                            if (this.status != 0) {
                                return;
                            }

                            break;
                        }

                        // Any other tag cannot be called and aborts execution with the tag number
                        // in the message.
                        throw new RuntimeException(new StringBuffer().append("Tried to call a non-function: ").append(kind).toString());
                    }

                    break;
                }
                // Reads a global: the int constant at the wide operand is the key looked up in the
                // closure's env table.
                case 2:
                    this.stack.setObject(frame.base + a, closure.env.get(proto.constants.intAt(argWide[frame.pc++])));
                    break;
                // Writes register a into the closure's env under the constant key, the reverse of
                // the global read.
                case 3:
                    closure.env.put(proto.constants.intAt(argWide[frame.pc++]), this.stack.objectAt(frame.base + a));
                    break;
                // Table read: register B holds the table and C names the key, where an operand of
                // 256 or more selects constant C - 256 instead of a register. Register keys and
                // constants tagged 2 go through getListed, other constants through get.
                case 4: {
                    short src1 = argB[frame.pc];
                    short src2 = argC[frame.pc++];
                    SparseArray table = (SparseArray) this.stack.objectAt(frame.base + src1);
                    Object value = null;

                    if (src2 >= 256) {
                        if (proto.constants.typeAt(src2 - 256) == 2) {
                            value = table.getListed(proto.constants.intAt(src2 - 256));
                        } else {
                            value = table.get(proto.constants.intAt(src2 - 256));
                        }
                    } else {
                        value = table.getListed(this.stack.intAt(frame.base + src2));
                    }

                    this.stack.setObject(frame.base + a, value);
                    break;
                }
                // Table write into the table in register a; the key follows the same 256 split and
                // getListed or put rule as the read, and the value comes from resolveOperand, so
                // string constants are resolved by id first.
                case 5: {
                    short src1 = argB[frame.pc];
                    short src2 = argC[frame.pc++];
                    SparseArray table = (SparseArray) this.stack.objectAt(frame.base + a);
                    Object value = this.resolveOperand(frame, src2, proto);

                    if (src1 >= 256) {
                        if (proto.constants.typeAt(src1 - 256) == 2) {
                            table.putListed(proto.constants.intAt(src1 - 256), value, false);
                        } else {
                            table.put(proto.constants.intAt(src1 - 256), value);
                        }
                    } else {
                        table.putListed(this.stack.intAt(frame.base + src1), value, false);
                    }

                    break;
                }
                // Copies register B's object into register a.
                case 6:
                    this.stack.setObject(frame.base + a, this.stack.objectAt(frame.base + argB[frame.pc++]));
                    break;
                // Loads the constant at the wide operand; constants tagged 3 are resolved to their
                // String by lookupString before storing.
                case 7: {
                    int idx = argWide[frame.pc++];

                    this.stack.setObject(frame.base + a, proto.constants.typeAt(idx) == 3
                                         ? lookupString(proto, proto.constants.objectAt(idx))
                                         : proto.constants.objectAt(idx));
                    break;
                }
                // Stores a boolean from B as 0 or 4096 with tag 1, and a nonzero C skips the next
                // instruction.
                case 8: {
                    this.stack.setInt(frame.base + a, 1, argB[frame.pc] == 0 ? 0 : 4096);

                    short c = argC[frame.pc++];

                    if (c != 0) {
                        ++frame.pc;
                    }

                    break;
                }
                case 9:
                    frame.clearRegisters(a, argB[frame.pc++]);
                    break;
                // Method lookup: reads the key from the table in register B into register a and
                // stores the table itself in register a + 1, where a following call's first
                // argument sits.
                case 10: {
                    short src2 = argB[frame.pc];
                    short src1 = argC[frame.pc++];
                    SparseArray table = (SparseArray) this.stack.objectAt(frame.base + src2);
                    Object value = null;

                    if (src1 >= 256) {
                        value = table.get(proto.constants.intAt(src1 - 256));
                    } else {
                        value = table.getListed(this.stack.intAt(frame.base + src1));
                    }

                    this.stack.setObject(frame.base + a, value);
                    this.stack.setObject(frame.base + a + 1, table);
                    break;
                }
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    // arithmetic on fixed-point values
                    short src1 = argB[frame.pc];
                    short src2 = argC[frame.pc++];
                    int left = 0;
                    int right = 0;
                    int result = 0;

                    // Each operand below 256 is a register read as an int, and from 256 up it is
                    // constant operand - 256; both hold fixed-point values.
                    if (src1 - 256 < 0) {
                        left = this.stack.intAt(frame.base + src1);
                    } else {
                        left = proto.constants.intAt(src1 - 256);
                    }

                    if (src2 - 256 < 0) {
                        right = this.stack.intAt(frame.base + src2);
                    } else {
                        right = proto.constants.intAt(src2 - 256);
                    }

                    switch (op) {
                    case 11:
                        result = left + right;
                        break;
                    case 12:
                        result = left - right;
                        break;
                    case 13:
                        result = fixedMultiply(left, right);
                        break;
                    // A zero right operand makes fixedDivide throw ArithmeticException.
                    case 14:
                        result = fixedDivide(left, right);
                        break;
                    // Remainder with a floored quotient: 7.0 mod 2.0 divides to 3.5, floors to
                    // 3.0, multiplies back to 6.0 and leaves 1.0, while -7.0 mod 2.0 floors -3.5
                    // to -4.0 and also leaves 1.0.
                    case 15:

                        if (right != 0) {
                            result = left - fixedMultiply(fixedFloor(fixedDivide(left, right)), right);
                            break;
                        }

                    // A zero divisor for the remainder falls through here, so the result is the
                    // left operand unchanged; op 16 yields the left operand as well.
                    case 16:
                        result = left;
                    }

                    this.stack.setInt(frame.base + a, 2, result);
                    break;
                }
                // Negates register B's fixed-point int into register a with tag 2, as arithmetic
                // results use.
                case 17:
                    this.stack.setInt(frame.base + a, 2, -this.stack.intAt(frame.base + argB[frame.pc++]));
                    break;
                // Logical not: a zero register gives 4096, true, and anything else gives 0, false,
                // tagged 1.
                case 18:
                    this.stack.setInt(frame.base + a, 1, this.stack.intAt(frame.base + argB[frame.pc++]) != 0 ? 0 : 4096);
                    break;
                // Length: a SparseArray's size or a String's length becomes fixed point, so "abc"
                // gives 3 << 12 = 12288, which is 3.0; any other value gives 0.
                case 19: {
                    Object obj = this.stack.objectAt(frame.base + argB[frame.pc++]);
                    int length = 0;

                    if (obj instanceof SparseArray) {
                        SparseArray arr = (SparseArray) obj;

                        length = arr.size() << 12;
                    } else if (obj instanceof String) {
                        String str = (String) obj;

                        length = str.length() << 12;
                    }

                    this.stack.setInt(frame.base + a, 2, length);
                    break;
                }
                // Concatenation of registers B to C: the last one, resolved by lookupString,
                // starts the accumulator, and each pass prepends the run of consecutive non-null
                // registers just below hi. With registers 3 to 5 holding "a", "b" and "c", acc
                // starts as "c", hi becomes 4, the count reaches 2 and the result is "abc".
                case 20: {
                    short lo;
                    int hi;
                    short firstIdx = argB[frame.pc];
                    short lastIdx = argC[frame.pc++];

                    hi = lastIdx;
                    lo = firstIdx;

                    Object acc = lookupString(proto, this.stack.objectAt(frame.base + hi));

                    hi--;

                    while (lo <= hi) {
                        String piece = (String) acc;

                        if (acc != null) {
                            int count;
                            int scan;

                            // Counts non-null registers from hi down toward lo, stopping at the
                            // first null; that null itself is not counted.
                            for (count = 0, scan = hi; lo <= scan; ++count) {
                                Object item;

                                --scan;
                                item = this.stack.objectAt(frame.base + scan + 1);

                                if (item == null) {
                                    break;
                                }
                            }

                            if (count > 0) {
                                StringBuffer buffer = new StringBuffer();
                                int i;

                                for (i = hi - count + 1; i <= hi; ++i) {
                                    buffer.append(lookupString(proto, (String) this.stack.objectAt(frame.base + i)));
                                }

                                buffer.append(piece);
                                acc = buffer.toString();
                                hi -= count;
                            }
                        }

                        // Steps over the register that ended the run, which is null and adds
                        // nothing; if the last register resolved to null, acc stays null and the
                        // loop only walks hi down, giving a null result.
                        if (lo <= hi) {
                            --hi;
                        }
                    }

                    this.stack.setObject(frame.base + a, acc);
                    break;
                }
                // Relative jump from the following instruction: the stored operand carries a bias
                // of 131071, so 131071 falls through and 131070 lands back on this jump.
                case 21: {
                    int offset = argWide[frame.pc++];

                    frame.pc += offset - 131071;
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    // EQ..LE
                    short src1 = argB[frame.pc];
                    short src2 = argC[frame.pc++];
                    Object left = null;
                    Object right = null;

                    // Operands are fetched as objects here, from a register below 256 or constant
                    // operand - 256; numbers are recognised as IntPair values whose second field
                    // is the fixed-point int.
                    if (src1 - 256 < 0) {
                        left = this.stack.objectAt(frame.base + src1);
                    } else {
                        left = proto.constants.objectAt(src1 - 256);
                    }

                    int leftInt = (left instanceof IntPair) ? ((IntPair) left).second : 0;

                    if (src2 - 256 < 0) {
                        right = this.stack.objectAt(frame.base + src2);
                    } else {
                        right = proto.constants.objectAt(src2 - 256);
                    }

                    int rightInt = (right instanceof IntPair) ? ((IntPair) right).second : 0;

                    if ((left instanceof IntPair) && (right instanceof IntPair)) {
                        if (op == 22) {
                            // Numeric equality tolerates a difference under 40 raw units, just
                            // under 0.01, so 4096 and 4130 compare equal.
                            boolean equal = Math.abs(leftInt - rightInt) < 40;

                            // A is the expected outcome: when the test result differs from it,
                            // written here as result == (a == 0), the next instruction is skipped.
                            if (equal == (a == 0)) {
                                ++frame.pc;
                            }

                            break;
                        }

                        if (op == 23) {
                            boolean less = leftInt < rightInt;

                            if (less == (a == 0)) {
                                ++frame.pc;
                            }

                            break;
                        }

                        boolean lessEqual = leftInt <= rightInt;

                        if (lessEqual == (a == 0)) {
                            ++frame.pc;
                        }

                        break;
                    }

                    // Two Strings compare by equals for op 22 and by compareTo ordering for the
                    // others.
                    if ((left instanceof String) && (right instanceof String)) {
                        if (op == 22) {
                            if (left.equals(right) == (a == 0)) {
                                ++frame.pc;
                            }

                            break;
                        }

                        int cmp = ((String) left).compareTo((String) right);

                        if (op == 23) {
                            boolean less = cmp < 0;

                            if (less == (a == 0)) {
                                ++frame.pc;
                            }

                            break;
                        }

                        boolean lessEqual = cmp <= 0;

                        if (lessEqual == (a == 0)) {
                            ++frame.pc;
                        }

                        break;
                    }

                    // Any other pair, whatever the op, compares by reference, so two nulls pass
                    // the less-than and less-or-equal tests as well as equality.
                    boolean objEqual = false;

                    if (left == right) {
                        objEqual = true;
                    }

                    if (objEqual == (a == 0)) {
                        ++frame.pc;
                    }

                    break;
                }
                // Test: skips the next instruction when register a's truthiness, a nonzero int,
                // differs from C being nonzero.
                case 25:
                    if ((this.stack.intAt(frame.base + a) != 0) == (argC[frame.pc++] == 0)) {
                        ++frame.pc;
                    }

                    break;
                case 26: {
                    // test a register and copy it as a boolean
                    short src1 = argB[frame.pc];
                    short src2 = argC[frame.pc++];
                    int value = this.stack.intAt(frame.base + src1);

                    // Skips the next instruction when register B's truthiness differs from C being
                    // nonzero; otherwise register a receives 4096 or 0 rather than B's own value.
                    if ((value != 0) == (src2 == 0)) {
                        ++frame.pc;
                    } else {
                        this.stack.setInt(frame.base + a, 1, value != 0 ? 4096 : 0);
                    }

                    break;
                }
                // Tail call: this frame's upvalues are closed and the function with its arguments
                // moves down to the frame's own function slot, base, before the frame is reused
                // for a closure or replaced by a host call. B - 1 is the argument count, and a B
                // of 0 takes them up to top.
                case 27: {
                    int argCountX = 0;
                    short b = argB[frame.pc];

                    frame.pc++;

                    int savedBase = frame.base;

                    this.closeUpvalues(savedBase);
                    argCountX = b - 1;

                    if (argCountX == -1) {
                        argCountX = this.top - frame.base - a - 1;
                    }

                    frame.adjustTop = false;

                    Object fn = this.stack.objectAt(frame.base + a);
                    // Register 0 of the new call is the slot right above the moved function.
                    int newArgBase = base + 1;

                    // The function plus argCountX arguments, argCountX + 1 slots, shift down to
                    // the function slot; with base 12, register a at slot 17 and two arguments,
                    // slots 17 to 19 move to 12 to 14 and top becomes 15.
                    this.moveSlots(savedBase + a, base, argCountX + 1);
                    this.setTop(base + argCountX + 1);

                    // A closure reuses this frame, keeping its argBase and reentry flag, so its
                    // eventual return goes where the original call's would have.
                    if (fn instanceof Closure) {
                        frame.base = newArgBase;
                        frame.argCount = argCountX;
                        frame.closure = (Closure) fn;
                        frame.run();
                    } else {
                        if (!(fn instanceof IntPair)) {
                            Debug.log(new StringBuffer().append("Tried to call a non-function: ").append(fn).toString());
                        }

                        IntPair ip = (IntPair) fn;
                        ScriptThread thread = this;

                        // callFunction pushes and pops a frame of its own, so currentFrame
                        // afterwards is the frame making the tail call, which is then popped as if
                        // it had returned.
                        this.callFunction(ip.second, newArgBase, base, argCountX);

                        CallFrame finished = this.currentFrame();

                        this.popFrame();

                        if (this != thread) {
                            if (this.frameDepth == 0 && this.parent == thread) {
                                this.parent = thread.parent;
                                thread.parent = null;

                                this.parent.currentFrame();

                                this.stack.setInt(this.top++, 1, 4096);
                            }

                            CallFrame nf = this.currentFrame();

                            if (nf.closure == null) {
                                return;
                            }

                            frame = nf;
                        } else {
                            // A host function in tail position of the outermost frame ends execute
                            // after its frame is popped, and ends the thread as a return does.
                            if (!finished.reentry) {
                                this.status = 2;
                                return;
                            }

                            // The caller becomes current; if its call set adjustTop, fixTop
                            // receives the caller's frameSize before execution continues there.
                            CallFrame nf = this.currentFrame();

                            if (nf.adjustTop) {
                                nf.fixTop(nf.closure.prototype.frameSize);
                            }

                            frame = nf;
                        }
                    }

                    // The running closure or frame has changed on every path through the tail
                    // call, so the cached prototype arrays and base are reloaded.
                    closure = frame.closure;
                    proto = closure.prototype;

                    this.ensureStackSize(proto.frameSize + frame.base + 6);

                    code = proto.code;
                    argA = proto.argA;
                    argB = proto.argB;
                    argC = proto.argC;
                    argWide = proto.argWide;
                    base = frame.argBase;
                    break;
                }
                // Return: B - 1 values from register a, or up to top when B is 0, move down to
                // base, the function slot, and top ends just past them. With frame.base 13
                // returning register 0 as one value, slot 13 moves to 12 and top becomes 13, so
                // the caller's register a holds it.
                case 28: {
                    short b = argB[frame.pc++];
                    short tailCount = (short) (b - 1);

                    // Upvalues of this frame are closed before its slots are overwritten by the
                    // moved results.
                    this.closeUpvalues(frame.base);

                    if (tailCount == -1) {
                        tailCount = (short) (this.top - frame.base - a);
                    }

                    this.moveSlots(frame.base + a, base, tailCount);
                    this.setTop(base + tailCount);

                    // A reentry frame hands control back to its caller inside this loop and
                    // reloads the cached state; a caller whose call set adjustTop gets top reset
                    // to the end of its registers.
                    if (frame.reentry) {
                        this.popFrame();

                        frame = this.currentFrame();
                        closure = frame.closure;
                        proto = closure.prototype;

                        this.ensureStackSize(proto.frameSize + frame.base + 6);

                        code = proto.code;
                        argA = proto.argA;
                        argB = proto.argB;
                        argC = proto.argC;
                        argWide = proto.argWide;
                        base = frame.argBase;

                        if (frame.adjustTop) {
                            this.top = frame.base + proto.frameSize;
                        }

                        break;
                    }

                    // Returning from a frame without reentry, such as the one invokeFunction or
                    // callAt pushed, ends this execute with status 2.
                    this.popFrame();
                    this.status = 2;
                    return;
                }
                case 29: {
                    // numeric for: advance and loop back while in range
                    int offset = argWide[frame.pc++];
                    // Numeric loop step: index + step is written back, and while it stays within
                    // end in the step's direction the loop jumps back and copies it into a + 3.
                    // From 1.0 to 3.0 with step 1.0, a + 3 receives 1.0, 2.0 and 3.0, then 4.0
                    // exceeds 3.0 and falls through.
                    int index = this.stack.intAt(frame.base + a);
                    int end = this.stack.intAt(frame.base + a + 1);
                    int step = this.stack.intAt(frame.base + a + 2);
                    int next = index + step;

                    this.stack.setInt(frame.base + a, 2, next);

                    // A step of 0 or below uses the downward test, leaving the loop once next
                    // drops under end.
                    if (step > 0 ? next > end : next < end) {
                        frame.fixTop(a);
                    } else {
                        frame.pc += offset - 131071;
                        this.stack.setInt(frame.base + a + 3, 2, next);
                    }

                    break;
                }
                case 30: {
                    // numeric for: prepare and jump to the loop test
                    int offset = argWide[frame.pc++];
                    // Loop setup: subtracts the step once and jumps to the loop-step opcode, which
                    // adds it back before the first test; start 1.0 with step 1.0 is stored as
                    // 0.0.
                    int current = this.stack.intAt(frame.base + a);
                    int step = this.stack.intAt(frame.base + a + 2);
                    int result = current - step;

                    this.stack.setInt(frame.base + a, 2, result);
                    frame.pc += offset - 131071;
                    break;
                }
                case 31: {
                    // generic for: call the iterator
                    short c = argC[frame.pc++];

                    // The iterator function, state and control in a to a + 2 are copied to a + 3
                    // to a + 5 and top is set to base + a + 6, the layout callAt expects; fixTop
                    // afterwards receives a + 3 + C.
                    this.top = frame.base + a + 6;
                    this.stack.copyRange(frame.base + a, frame.base + a + 3, 3);
                    this.callAt(2);
                    frame.fixTop(a + 3 + c);
                    frame.resetTop();

                    Object value = this.stack.objectAt(frame.base + a + 3);

                    // A non-null first result becomes the new control value in a + 2; null skips
                    // the next instruction.
                    if (value != null) {
                        this.stack.setObject(frame.base + a + 2, value);
                    } else {
                        ++frame.pc;
                    }

                    break;
                }
                case 32: {
                    // SETLIST
                    short b = argB[frame.pc];
                    short c = argC[frame.pc++];
                    int count = b;
                    int offset = c;

                    // B of 0 takes every value from register a + 1 up to top.
                    if (count == 0) {
                        count = this.top - frame.base - a - 1;
                    }

                    if (offset == 0) {
                        // C of 0 means the batch number is the whole next instruction word,
                        // rebuilt from its four field arrays; pc moves past it so it is never
                        // executed.
                        offset = argB[frame.pc] << 23 | argC[frame.pc] << 14 | argA[frame.pc] << 6 | code[frame.pc];
                        frame.pc++;
                    }

                    // Each batch holds 50 values. c, or the next instruction word when c is 0, is
                    // the 1-based batch number, so batch 1 fills indices 1..50.
                    int batchStart = (offset - 1) * 50;
                    SparseArray table = (SparseArray) this.stack.objectAt(frame.base + a);

                    for (int i = 1; i <= count; ++i) {
                        // Shift binds looser than addition, so the key is (batchStart + i) << 12, the
                        // 1-based list index as a fixed-point number. For example, batch c = 2 and
                        // i = 1 give key 51.0.
                        table.putListed(batchStart + i << 12, this.stack.objectAt(frame.base + a + i), true);
                    }

                    break;
                }
                // Passes register a to frame.closeFrom and steps pc itself, as this opcode reads
                // no operand.
                case 33:
                    frame.closeFrom(a);
                    frame.pc++;
                    break;
                // Builds a closure for the child prototype at the wide operand, sharing this
                // closure's env, then reads one descriptor instruction per upvalue: opcode 6, the
                // register copy, captures register B of this frame through findUpvalue, and opcode
                // 35, the upvalue read, shares this closure's upvalue B.
                case 34: {
                    int idx = argWide[frame.pc++];
                    Prototype child = proto.prototypes[idx];
                    Closure newClosure = new Closure(child, closure.env);

                    this.stack.setObject(frame.base + a, newClosure);

                    int upvalueCount = child.upvalueCount;

                    for (int i = 0; i < upvalueCount; ++i) {
                        byte source = code[frame.pc];
                        short index = argB[frame.pc];

                        frame.pc++;

                        // Descriptor instructions are consumed here and never reach the main
                        // switch; any other opcode leaves that upvalue slot as the Closure
                        // constructor made it.
                        switch (source) {
                        case 6: {
                            newClosure.upvalues[i] = frame.findUpvalue(index);
                            break;
                        }
                        case 35: {
                            newClosure.upvalues[i] = closure.upvalues[index];
                        }

                        }
                    }

                    break;
                }
                // Reads upvalue B of the running closure into register a.
                case 35: {
                    short idx = argB[frame.pc++];
                    Upvalue uv = closure.upvalues[idx];

                    this.stack.setObject(frame.base + a, uv.get());
                    break;
                }
                // Writes register a into upvalue B of the running closure, which the upvalue's set
                // stores wherever it currently points.
                case 36: {
                    short idx = argB[frame.pc++];
                    Upvalue uv = closure.upvalues[idx];

                    uv.set(this.stack.objectAt(frame.base + a));
                    break;
                }
                // New table: B is unpacked by decodeFloat and passed to the SparseArray
                // constructor after the fixed arguments 3, 0 and 0.
                case 37: {
                    short idx = argB[frame.pc++];
                    int val = decodeFloat(idx);

                    this.stack.setObject(frame.base + a, new SparseArray(3, 0, 0, val));
                    break;
                }
                // Copies variable arguments into registers from a, passing B - 1 on to
                // copyVarargs.
                case 38:
                    frame.copyVarargs(a, argB[frame.pc++] - 1);
                    break;
                }
            }
        }
    }

    /**
     * Dispatches host function id with arguments from frame.base + argStart up to top, so top -
     * frame.base - argStart is the argument count several cases branch on. Results are pushed at
     * top++ and their count is returned; numbers arrive and leave in fixed point, and most ids use
     * the integer part through >> 12. Unknown ids are logged and return 0.
     */
    private int callHostFunction(int id, CallFrame frame, int argStart) {
        // Actor the call acts on unless an argument names another.
        ActorManager actor = this.host != null ? this.host : ActorManager.actors[0];

        switch (id) {
        // Creates a table with Debug.defaultFallback as its fallback, records the first one
        // created as Debug.fallbackTable and pushes it.
        case 101: {
            SparseArray table = new SparseArray(3, 8, 300, 0);

            table.fallback = Debug.defaultFallback;

            if (Debug.fallbackTable == null) {
                Debug.fallbackTable = table;
            }

            this.stack.setObject(this.top++, table);
            return 1;
        }
        // Spawns an actor from the table argument; with exactly two arguments the second's integer
        // part, shifted left 16, is passed along, otherwise 0.
        case 102: {
            int count;

            if (this.top - frame.base - argStart == 2) {
                count = this.stack.intAt(frame.base + argStart + 1) >> 12;
            } else {
                count = 0;
            }

            SparseArray table = (SparseArray) this.stack.objectAt(frame.base + argStart);
            SparseArray newActor = ActorManager.spawnActor(table, count << 16, actor);

            this.stack.setObject(this.top++, newActor);
            return 1;
        }
        // Sets the owner's status to 1, so a call made through the call opcode stops execute and a
        // later resume continues after it.
        case 103:
            frame.owner.status = 1;
            return 0;
        // Sets cullMargin from the integer part of the value. When the first argument has tag 0 it
        // is taken as a table whose key 308 holds an IntPair with the target's index in
        // ActorManager.actors, and the value moves one slot later; many ids below repeat this
        // pattern.
        case 201: {
            int value;

            if (this.stack.typeAt(frame.base + argStart) == 0) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                actor = ActorManager.actors[actorId];
                value = this.stack.intAt(frame.base + argStart + 1) >> 12;
            } else {
                value = this.stack.intAt(frame.base + argStart) >> 12;
            }

            actor.cullMargin = (byte) value;
            return 0;
        }
        // Stores the integer part shifted left 16 as spawnOrder on the chosen actor and sets
        // ActorManager.sortPending to 100.
        case 204: {
            ActorManager targetActor;

            if (this.stack.typeAt(frame.base + argStart) == 0) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                targetActor = ActorManager.actors[actorId];

                int order = this.stack.intAt(frame.base + argStart + 1) >> 12;

                targetActor.spawnOrder = order << 16;
            } else {
                actor.spawnOrder = this.stack.intAt(frame.base + argStart) >> 12 << 16;
            }

            ActorManager.sortPending = 100;
            return 0;
        }
        // Sets the actor's script position in fixed point from the next two arguments after an
        // optional actor table.
        case 205: {
            if (this.stack.typeAt(frame.base + argStart) == 0) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                actor = ActorManager.actors[actorId];
                actor.subX = this.stack.intAt(frame.base + argStart + 1);
                actor.subY = this.stack.intAt(frame.base + argStart + 2);
            } else {
                actor.subX = this.stack.intAt(frame.base + argStart);
                actor.subY = this.stack.intAt(frame.base + argStart + 1);
            }

            // Script coordinates are scaled to pixels and truncated to short. The cached frame
            // is reset because the position changed.
            actor.posX = fixedMultiplyShort(actor.subX, Engine.scaleX);
            actor.posY = fixedMultiplyShort(actor.subY, Engine.scaleY);
            actor.frameIndex = -1;
            return 0;
        }
        // Scales width and height to shorts, passes the anchor's low 8 bits to setBounds, then
        // recomputes subX and subY from posX and posY by dividing by the scale, the inverse of the
        // conversion used when a position is set.
        case 206: {
            short w;
            short h;
            int anchor;

            if (this.stack.typeAt(frame.base + argStart) == 0) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                actor = ActorManager.actors[actorId];
                w = fixedMultiplyShort(this.stack.intAt(frame.base + argStart + 1), Engine.scaleX);
                h = fixedMultiplyShort(this.stack.intAt(frame.base + argStart + 2), Engine.scaleY);
                anchor = this.stack.intAt(frame.base + argStart + 3) >> 12;
            } else {
                w = fixedMultiplyShort(this.stack.intAt(frame.base + argStart), Engine.scaleX);
                h = fixedMultiplyShort(this.stack.intAt(frame.base + argStart + 1), Engine.scaleY);
                anchor = this.stack.intAt(frame.base + argStart + 2) >> 12;
            }

            actor.setBounds(w, h, anchor & 255);
            actor.subX = fixedDivide(actor.posX, Engine.scaleX);
            actor.subY = fixedDivide(actor.posY, Engine.scaleY);
            return 0;
        }
        // Pushes subX and subY of the host actor, or of the actor in a single table argument.
        case 207:
            if (this.top - frame.base - argStart == 1) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                actor = ActorManager.actors[actorId];
            }

            this.stack.setInt(this.top++, 2, actor.subX);
            this.stack.setInt(this.top++, 2, actor.subY);
            return 2;
        // Moves the actor by a fixed-point offset, rescales its position and shifts left, right,
        // top and bottom by the change in posX and posY; going from posX 100 to 103 gives dx = -3,
        // so left and right each grow by 3.
        case 210: {
            int oldX = actor.posX;
            int oldY = actor.posY;

            if (this.stack.typeAt(frame.base + argStart) == 0) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                // The old position is taken again from the actor the table names.
                actor = ActorManager.actors[actorId];
                oldX = actor.posX;
                oldY = actor.posY;
                actor.subX += this.stack.intAt(frame.base + argStart + 1);
                actor.subY += this.stack.intAt(frame.base + argStart + 2);
            } else {
                actor.subX += this.stack.intAt(frame.base + argStart);
                actor.subY += this.stack.intAt(frame.base + argStart + 1);
            }

            actor.posX = fixedMultiplyShort(actor.subX, Engine.scaleX);
            actor.posY = fixedMultiplyShort(actor.subY, Engine.scaleY);

            int dx = oldX - actor.posX;
            int dy = oldY - actor.posY;

            actor.left -= dx;
            actor.right -= dx;
            actor.top -= dy;
            actor.bottom -= dy;
            return 0;
        }
        // Pushes true, 4096, when the actor's visible field is 1, otherwise 0.
        case 218:
            if (this.stack.typeAt(frame.base + argStart) == 0) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                actor = ActorManager.actors[actorId];
            }

            if (actor.visible == 1) {
                this.stack.setInt(this.top++, 1, 4096);
            } else {
                this.stack.setInt(this.top++, 1, 0);
            }

            return 1;
        // Marks the named actor expired when it is not the host actor; with no argument, or naming
        // the host actor itself, sets the owner's status to 2 so the script ends after this call.
        case 221: {
            short originalIndex = actor.index;

            if (this.top - frame.base - argStart == 1) {
                SparseArray indexTable = (SparseArray) this.stack.objectAt(frame.base + argStart);
                int actorId = ((IntPair) indexTable.get(308)).second;

                actor = ActorManager.actors[actorId];
            }

            if (originalIndex != actor.index) {
                actor.expired = true;
            } else {
                frame.owner.status = 2;
            }

            return 0;
        }
        // Rounds down to a whole number by clearing the fraction: 2.75 becomes 2.0 and -1.5
        // becomes -2.0.
        case 410: {
            int value = this.stack.intAt(frame.base + argStart) >> 12;

            this.stack.setInt(this.top++, 2, value << 12);
            return 1;
        }
        // Pushes a random whole number from 0 up to but not including the argument's integer part;
        // the mask keeps the random int non-negative before the remainder, and an integer part of
        // 0 throws ArithmeticException.
        case 421: {
            int value = this.stack.intAt(frame.base + argStart) >> 12;

            this.stack.setInt(this.top++, 2, ((ActorManager.random.nextInt() & Integer.MAX_VALUE) % value) << 12);
            return 1;
        }
        // Pushes the bitwise AND of both integer parts as fixed point.
        case 428: {
            int value1 = this.stack.intAt(frame.base + argStart) >> 12;
            int value2 = this.stack.intAt(frame.base + argStart + 1) >> 12;

            this.stack.setInt(this.top++, 2, (value1 & value2) << 12);
            return 1;
        }
        // Absolute value of the raw fixed-point int.
        case 430:
            this.stack.setInt(this.top++, 2, Math.abs(this.stack.intAt(frame.base + argStart)));
            return 1;
        // The second argument's integer part picks which name the first argument sets: 0 overlay,
        // 1 tile set, 2 image; kinds 0 and 1 also set redrawPending.
        case 501: {
            int kind = this.stack.intAt(frame.base + argStart + 1) >> 12;

            switch (kind) {
            case 0:
                ActorManager.overlayName = (String) this.stack.objectAt(frame.base + argStart);
                ActorManager.redrawPending = true;
                break;
            case 1:
                ActorManager.tileSetName = (String) this.stack.objectAt(frame.base + argStart);
                ActorManager.redrawPending = true;
                break;
            case 2: {
                ActorManager.imageName = (String) this.stack.objectAt(frame.base + argStart);
                // The name "*" turns the effect layer off without marking the scene dirty. Any other
                // name marks it dirty and turns the effect layer on.
                if (ActorManager.imageName.equals("*")) {
                    ActorManager.imageName = null;
                    ActorManager.effectLayerPresent = false;
                } else {
                    ActorManager.redrawPending = true;
                    ActorManager.effectLayerPresent = true;
                }

                break;
            }

            }

            return 0;
        }
        // Kind 1 sets sceneName and kind 2 effectName; other kinds do nothing.
        case 502: {
            int kind = this.stack.intAt(frame.base + argStart + 1) >> 12;

            switch (kind) {
            case 1:
                ActorManager.sceneName = (String) this.stack.objectAt(frame.base + argStart);
                break;
            case 2:
                ActorManager.effectName = (String) this.stack.objectAt(frame.base + argStart);
                break;
            }

            return 0;
        }
        case 503:
            ActorManager.mapName = (String) this.stack.objectAt(frame.base + argStart);
            return 0;
        // Loads the level given by the integer part and ends the script by setting the owner's
        // status to 2.
        case 504: {
            int level = this.stack.intAt(frame.base + argStart) >> 12;

            ActorManager.loadLevel(level);
            frame.owner.status = 2;
            return 0;
        }
        // Writes a tile type: one argument gives the value for the actor's own cell from
        // tileIndex, three give x, y and the value for getIndexAt.
        case 510: {
            int value;
            int cell;

            if (this.top - frame.base - argStart == 1) {
                value = this.stack.intAt(frame.base + argStart) >> 12;
                cell = actor.tileIndex();
            } else {
                int x = this.stack.intAt(frame.base + argStart) >> 12;
                int y = this.stack.intAt(frame.base + argStart + 1) >> 12;

                value = this.stack.intAt(frame.base + argStart + 2) >> 12;
                cell = actor.getIndexAt(x, y);
            }

            Engine.tileTypes[cell] = (byte) value;
            return 0;
        }
        // Reads a tile type as fixed point, for the actor's own cell with no arguments or for x
        // and y otherwise.
        case 511: {
            int cell;

            if (this.top - frame.base - argStart == 0) {
                cell = actor.tileIndex();
            } else {
                cell = actor.getIndexAt(this.stack.intAt(frame.base + argStart) >> 12, this.stack.intAt(frame.base + argStart + 1) >> 12);
            }

            // Cells outside 0 to cellCount - 1 read as -1.0.
            if (cell >= Engine.cellCount || cell < 0) {
                this.stack.setInt(this.top++, 2, -4096);
            } else {
                this.stack.setInt(this.top++, 2, Engine.tileTypes[cell] << 12);
            }

            return 1;
        }
        // Writes tile flags with the same argument forms as the tile type writer, into the byte or
        // short array chosen by Engine.useByteTiles, and sets mapDirty.
        case 515: {
            int value;
            int cell;

            if (this.top - frame.base - argStart == 1) {
                value = this.stack.intAt(frame.base + argStart) >> 12;
                cell = actor.tileIndex();
            } else {
                int x = this.stack.intAt(frame.base + argStart) >> 12;
                int y = this.stack.intAt(frame.base + argStart + 1) >> 12;

                value = this.stack.intAt(frame.base + argStart + 2) >> 12;
                cell = actor.getIndexAt(x, y);
            }

            if (Engine.useByteTiles) {
                Engine.tileFlagsB[cell] = (byte) value;
            } else {
                Engine.tileFlagsS[cell] = (short) value;
            }

            ActorManager.mapDirty = true;
            return 0;
        }
        // Calls ActorManager.moveTo with the actor's position when no argument is given, or with
        // two scaled coordinates.
        case 601:
            if (this.top - frame.base - argStart == 0) {
                ActorManager.moveTo(actor.posX, actor.posY);
            } else {
                ActorManager.moveTo(fixedMultiplyShort(this.stack.intAt(frame.base + argStart), Engine.scaleX), fixedMultiplyShort(this.stack.intAt(frame.base + argStart + 1), Engine.scaleY));
            }

            return 0;
        // Pushes screen width and height as fixed point.
        case 606:
            this.stack.setInt(this.top++, 2, Engine.screenWidth << 12);
            this.stack.setInt(this.top++, 2, Engine.screenHeight << 12);
            return 2;
        case 622:
            ActorManager.ambient = this.stack.intAt(frame.base + argStart) >> 12;
            return 0;
        // Draws shape code 13 at the scaled width and height with the two alignment integers.
        case 623: {
            short width = fixedMultiplyShort(this.stack.intAt(frame.base + argStart), Engine.scaleX);
            short height = fixedMultiplyShort(this.stack.intAt(frame.base + argStart + 1), Engine.scaleY);
            int alignX = this.stack.intAt(frame.base + argStart + 2) >> 12;
            int alignY = this.stack.intAt(frame.base + argStart + 3) >> 12;

            actor.drawAnchored((short) 13, width, height, (short) alignX, (short) alignY);
            return 0;
        }
        // Sets camera x, y and z from integer parts truncated to short.
        case 701:
            Engine.cameraX = (short) (this.stack.intAt(frame.base + argStart) >> 12);
            Engine.cameraY = (short) (this.stack.intAt(frame.base + argStart + 1) >> 12);
            Engine.cameraZ = (short) (this.stack.intAt(frame.base + argStart + 2) >> 12);
            return 0;
        // Draws a shape of scaled width and height at an anchor; a positive size that scales to 0
        // is raised to 1, so with a factor of 16 a width of 40 raw units gives 640 >> 12 = 0 and
        // then 1.
        case 703: {
            int rawW = this.stack.intAt(frame.base + argStart);
            short w = fixedMultiplyShort(rawW, Engine.scaleX);

            if (w == 0 && rawW > 0) {
                w = 1;
            }

            int rawH = this.stack.intAt(frame.base + argStart + 1);
            short h = fixedMultiplyShort(rawH, Engine.scaleY);

            if (h == 0 && rawH > 0) {
                h = 1;
            }

            int anchorX = this.stack.intAt(frame.base + argStart + 2) >> 12;
            int anchorY = this.stack.intAt(frame.base + argStart + 3) >> 12;
            int outline = this.stack.intAt(frame.base + argStart + 4);
            int shape;

            // A nonzero fifth argument picks shape 7 instead of 6.
            if (outline != 0) {
                shape = 7;
            } else {
                shape = 6;
            }

            // Nothing is drawn unless both sizes are positive.
            if (h > 0 && w > 0) {
                actor.drawAnchored((short) shape, w, h, (short) anchorX, (short) anchorY);
            }

            return 0;
        }
        // Accepted and ignored.
        case 711:
            return 0;
        // One argument updates the bounds for that frame number and draws; three arguments place
        // the frame by alignment with moveAnchored, draw it and restore posX and posY afterwards.
        case 712:
            if (this.top - frame.base - argStart == 1) {
                actor.updateBounds((short) (this.stack.intAt(frame.base + argStart) >> 12));
                actor.draw();
            } else {
                short frameNumber = (short) (this.stack.intAt(frame.base + argStart) >> 12);
                short alignX = (short) (this.stack.intAt(frame.base + argStart + 1) >> 12);
                short alignY = (short) (this.stack.intAt(frame.base + argStart + 2) >> 12);
                int saveX = actor.posX;
                int saveY = actor.posY;

                actor.moveAnchored(frameNumber, alignX, alignY);
                actor.draw();
                actor.posX = (short) saveX;
                actor.posY = (short) saveY;
            }

            return 0;
        // Five arguments are handed to animate. Otherwise slot cycles through 0 to offset - 1 and
        // frame slot + base is drawn, so offset 4 and base 10 draw 10, 11, 12, 13, then 10 again.
        case 714: {
            int animOffset = this.stack.intAt(frame.base + argStart) >> 12;
            int animBase = this.stack.intAt(frame.base + argStart + 1) >> 12;

            if (this.top - frame.base - argStart == 5) {
                short animIndex = (short) (this.stack.intAt(frame.base + argStart + 2) >> 12);
                int animWidth = this.stack.intAt(frame.base + argStart + 3) >> 12;
                int animHeight = this.stack.intAt(frame.base + argStart + 4) >> 12;

                actor.animate((short) animOffset, (short) animBase, animIndex, animWidth, animHeight);
            } else {
                if (actor.slot >= animOffset) {
                    actor.slot = 0;
                }

                actor.updateBounds((short) (actor.slot + animBase));
                actor.draw();
                actor.slot++;
            }

            return 0;
        }
        // Draws text entry (integer part - 2) with mode 3 at the two alignments and
        // Short.MIN_VALUE as count; text arguments in the cases below use the same minus-2 index.
        case 719: {
            int string = (this.stack.intAt(frame.base + argStart) >> 12) - 2;
            int alignX = this.stack.intAt(frame.base + argStart + 1) >> 12;
            int alignY = this.stack.intAt(frame.base + argStart + 2) >> 12;

            actor.drawString(3, alignX, alignY, string, Short.MIN_VALUE);
            return 0;
        }
        // Same as the previous call but with mode 4 and an explicit count.
        case 720: {
            int string = (this.stack.intAt(frame.base + argStart) >> 12) - 2;
            int count = this.stack.intAt(frame.base + argStart + 1) >> 12;
            int alignX = this.stack.intAt(frame.base + argStart + 2) >> 12;
            int alignY = this.stack.intAt(frame.base + argStart + 3) >> 12;

            actor.drawString(4, alignX, alignY, string, count);
            return 0;
        }
        case 725:
            Engine.charSpacing = (byte) (this.stack.intAt(frame.base + argStart) >> 12);
            return 0;
        // Sets the frame of an overlay and refreshes, only when the index is within
        // Engine.overlays and that entry is not null.
        case 728: {
            int overlayIdx = this.stack.intAt(frame.base + argStart) >> 12;
            int frameIdx = this.stack.intAt(frame.base + argStart + 1) >> 12;

            if (overlayIdx >= 0 && overlayIdx < Engine.overlays.length && Engine.overlays[overlayIdx] != null) {
                Engine.overlays[overlayIdx].setFrame(frameIdx);
                Engine.refresh();
            }

            return 0;
        }
        // Adds the integer part to ActorManager.sortPending.
        case 731: {
            int frames = this.stack.intAt(frame.base + argStart) >> 12;

            ActorManager.sortPending += frames;
            return 0;
        }
        // Draws primitive 14 relative to the camera, from the actor's bounds with no arguments or
        // from four scaled coordinates.
        case 733: {
            int camX = ActorManager.cameraX;
            int camY = ActorManager.cameraY;

            if (this.top - frame.base - argStart == 0) {
                // Skipped when the actor lies entirely left of or above the camera origin.
                if (actor.right < camX || actor.bottom < camY) {
                    return 0;
                }

                Engine.drawPrimitive(false, 14, actor.left - camX, actor.top - camY, actor.right - camX, actor.bottom - camY);
            } else {
                int raw1 = this.stack.intAt(frame.base + argStart);
                int raw2 = this.stack.intAt(frame.base + argStart + 1);
                int raw3 = this.stack.intAt(frame.base + argStart + 2);
                int raw4 = this.stack.intAt(frame.base + argStart + 3);

                int r1 = fixedMultiplyShort(raw1, Engine.scaleX) - camX;
                int r2 = fixedMultiplyShort(raw2, Engine.scaleY) - camY;
                int r3 = fixedMultiplyShort(raw3, Engine.scaleX) - camX;
                int r4 = fixedMultiplyShort(raw4, Engine.scaleY) - camY;

                // Skipped when both x values or both y values fall before the camera origin.
                if (r1 < 0 && r3 < 0) {
                    return 0;
                }

                if (r2 < 0 && r4 < 0) {
                    return 0;
                }

                Engine.drawPrimitive(false, 14, r1, r2, r3, r4);
            }

            return 0;
        }
        // Pushes the length Engine.stringLength gives for the text entry.
        case 802: {
            int strIdx = (this.stack.intAt(frame.base + argStart) >> 12) - 2;

            this.stack.setInt(this.top++, 2, Engine.stringLength(strIdx) << 12);
            return 1;
        }
        // Overwrites the text entry with the single character code 124, ends it with 0 when the
        // entry has room and sets its cached length to -1.
        case 806: {
            int strIdx = (this.stack.intAt(frame.base + argStart) >> 12) - 2;
            int writePos = Engine.stringStarts[strIdx];

            Engine.stringChars[writePos] = 124;
            ++writePos;

            if (writePos < Engine.stringStarts[strIdx + 1]) {
                Engine.stringChars[writePos] = 0;
            }

            Engine.stringLengths[strIdx] = -1;
            return 0;
        }
        // Copies text entry t into entry s up to t's first 0 or the start of the entry after t,
        // adds a 0 when s has room and sets s's cached length to -1.
        case 807: {
            int sIdx = (this.stack.intAt(frame.base + argStart) >> 12) - 2;
            int tIdx = (this.stack.intAt(frame.base + argStart + 1) >> 12) - 2;
            int tEnd = Engine.stringStarts[tIdx + 1];
            int wptr = Engine.stringStarts[sIdx];

            int rptr = Engine.stringStarts[tIdx];

            while (rptr < tEnd && Engine.stringChars[rptr] != 0) {
                Engine.stringChars[wptr] = Engine.stringChars[rptr];
                ++wptr;
                ++rptr;
            }

            if (wptr < Engine.stringStarts[sIdx + 1]) {
                Engine.stringChars[wptr] = 0;
            }

            Engine.stringLengths[sIdx] = -1;
            return 0;
        }
        // Replaces the text entry with the decimal digits of the second argument's integer part.
        case 810: {
            int strIdx = (this.stack.intAt(frame.base + argStart) >> 12) - 2;
            int num = this.stack.intAt(frame.base + argStart + 1) >> 12;

            Engine.setText(strIdx, Integer.toString(num));
            return 0;
        }
        // Passes the value, two text entries and a scaled width to Engine.wrapText and pushes its
        // int result in fixed point.
        case 819: {
            int value = this.stack.intAt(frame.base + argStart) >> 12;
            int str1 = (this.stack.intAt(frame.base + argStart + 1) >> 12) - 2;
            int str2 = (this.stack.intAt(frame.base + argStart + 2) >> 12) - 2;
            int maxLen = this.stack.intAt(frame.base + argStart + 3);
            int result = Engine.wrapText(value, str1, str2, fixedMultiplyShort(maxLen, Engine.scaleX));

            this.stack.setInt(this.top++, 2, result << 12);
            return 1;
        }
        // Stores the file name and loads the texts from it.
        case 824:
            ActorManager.textFileName = (String) this.stack.objectAt(frame.base + argStart);
            Engine.loadTexts(ActorManager.textFileName);
            return 0;
        // Reads a signed 16-bit little-endian value from saveData at twice the integer index;
        // bytes 0x34 then 0x12 give 4660, and 0xFF, 0xFF give 255 + (-1 << 8) = -1, pushed as
        // fixed point.
        case 901: {
            int idx = (this.stack.intAt(frame.base + argStart) >> 12) << 1;
            byte lo = ActorManager.saveData[idx];
            byte hi = ActorManager.saveData[idx + 1];
            int result = (lo & 255) + (hi << 8);

            this.stack.setInt(this.top++, 2, result << 12);
            return 1;
        }
        // Pushes 1.0 if ActorManager.saveGame reports success, else 0.0.
        case 903: {
            boolean saved = ActorManager.saveGame("");

            this.stack.setInt(this.top++, 2, (saved ? 1 : 0) << 12);
            return 1;
        }
        // Pushes 1.0 if ActorManager.loadGame reports success, else 0.0.
        case 904: {
            boolean loaded = ActorManager.loadGame("");

            this.stack.setInt(this.top++, 2, (loaded ? 1 : 0) << 12);
            return 1;
        }
        // Stores the text index (integer part - 2) as nameOffset and the second integer part as
        // nameCount.
        case 907:
            ActorManager.nameOffset = (this.stack.intAt(frame.base + argStart) >> 12) - 2;
            ActorManager.nameCount = this.stack.intAt(frame.base + argStart + 1) >> 12;
            return 0;
        // Writes the low then high byte of the first argument at twice the second argument's
        // integer part, the layout id 901 reads; the value comes first here, the index second.
        case 913: {
            int value = this.stack.intAt(frame.base + argStart) >> 12;
            int idx = (this.stack.intAt(frame.base + argStart + 1) >> 12) << 1;

            ActorManager.saveData[idx++] = (byte) value;
            ActorManager.saveData[idx] = (byte) (value >> 8);
            return 0;
        }
        // A positive key pushes true when keysHeld is nonzero and then clears that entry; a
        // negative key checks entry -key without clearing and pushes true unless it is nonzero and
        // no more than InputState.keyLimit.
        case 1001: {
            int key = this.stack.intAt(frame.base + argStart) >> 12;

            if (key < 0) {
                if (InputState.keysHeld[-key] != 0 && InputState.keysHeld[-key] <= InputState.keyLimit) {
                    this.stack.setInt(this.top++, 1, 0);
                } else {
                    this.stack.setInt(this.top++, 1, 4096);
                }
            } else {
                if (InputState.keysHeld[key] != 0) {
                    this.stack.setInt(this.top++, 1, 4096);
                } else {
                    this.stack.setInt(this.top++, 1, 0);
                }

                InputState.keysHeld[key] = 0;
            }

            return 1;
        }
        // Pushes true when keysPressed at the key's magnitude is 1 for a positive key or 0 for a
        // negative one.
        case 1002: {
            int key = this.stack.intAt(frame.base + argStart) >> 12;
            int held = 1;

            if (key < 0) {
                held = 0;
                key = -key;
            }

            if (InputState.keysPressed[key] == held) {
                this.stack.setInt(this.top++, 1, 4096);
            } else {
                this.stack.setInt(this.top++, 1, 0);
            }

            return 1;
        }
        case 1003:
            InputState.clearInput(false);
            return 0;
        // Like id 1001 on keysTyped: a positive key reports nonzero and clears the entry, a
        // negative key reports zero without clearing.
        case 1006: {
            int key = this.stack.intAt(frame.base + argStart) >> 12;

            if (key < 0) {
                if (InputState.keysTyped[-key] == 0) {
                    this.stack.setInt(this.top++, 1, 4096);
                } else {
                    this.stack.setInt(this.top++, 1, 0);
                }
            } else {
                if (InputState.keysTyped[key] != 0) {
                    this.stack.setInt(this.top++, 1, 4096);
                } else {
                    this.stack.setInt(this.top++, 1, 0);
                }

                InputState.keysTyped[key] = 0;
            }

            return 1;
        }
        // Stops sound only when sound is enabled and a player exists: -1 stops everything, any
        // other index stops only the current sound.
        case 1101: {
            int soundIdx = this.stack.intAt(frame.base + argStart) >> 12;

            if (!CGame.soundEnabled) {
                return 0;
            }

            if (CGame.soundPlayer == null) {
                return 0;
            }

            if (soundIdx == -1) {
                CGame.soundPlayer.stopAll();
            } else {
                SoundPlayer.stopCurrent();
            }

            return 0;
        }
        // Loop count for SoundPlayer: 0 and 1 both become 1 and any other value becomes -1;
        // nothing happens without a player.
        case 1103: {
            int loopFlag = this.stack.intAt(frame.base + argStart) >> 12;

            if (CGame.soundPlayer == null) {
                return 0;
            }

            if (loopFlag == 0) {
                loopFlag = 1;
            }

            if (loopFlag != 1) {
                loopFlag = -1;
            }

            SoundPlayer.setLoopCount(loopFlag);
            return 0;
        }
        // A nonzero argument stops all playback on an existing player and enables sound; zero
        // disables it.
        case 1104: {
            boolean enable = this.stack.intAt(frame.base + argStart) != 0;

            if (enable) {
                if (CGame.soundPlayer != null) {
                    CGame.soundPlayer.stopAll();
                }

                CGame.soundEnabled = true;
            } else {
                CGame.soundEnabled = false;
            }

            return 0;
        }
        // Plays the sound index when enabled, creating the player through CGame.initSound first if
        // none exists.
        case 1111: {
            int soundIdx = this.stack.intAt(frame.base + argStart) >> 12;

            if (!CGame.soundEnabled) {
                return 0;
            }

            if (CGame.soundPlayer == null) {
                CGame.initSound();
            }

            CGame.soundPlayer.play(soundIdx);
            return 0;
        }
        // Clears CGame.running and sets status 1, stopping execute after this call.
        case 1201:
            CGame.running = false;
            frame.owner.status = 1;
            return 0;
        // Sets ActorManager.paused, which holds execute in its sleep loop, then starts sequence
        // (integer part - 2) at the given speed with an optional third direction argument.
        case 1206: {
            ActorManager.paused = true;

            int animSeq = (this.stack.intAt(frame.base + argStart) >> 12) - 2;
            int speed = this.stack.intAt(frame.base + argStart + 1) >> 12;
            int direction = 0;

            if (this.top - frame.base - argStart == 3) {
                direction = this.stack.intAt(frame.base + argStart + 2) >> 12;
            }

            CGame.startSequence(animSeq, speed, direction);
            return 0;
        }
        // Stores the text of the given entry as CGame.pendingScene.
        case 1207: {
            int sceneIdx = (this.stack.intAt(frame.base + argStart) >> 12) - 2;

            CGame.pendingScene = Engine.getText(sceneIdx);
            return 0;
        }
        // Pushes the cursor position plus the camera offset, divided by the scale into fixed
        // point: cursor x 100, camera x 60 and scaleX 16 give (160 << 12) / 16 = 40960, which is
        // 10.0.
        case 1301: {
            int px1 = Engine.cursorX;
            int py1 = Engine.cursorY;
            int px2 = px1 + ActorManager.cameraX;
            int py2 = py1 + ActorManager.cameraY;

            this.stack.setInt(this.top++, 2, fixedDivide(px2 << 12, Engine.scaleX << 12));
            this.stack.setInt(this.top++, 2, fixedDivide(py2 << 12, Engine.scaleY << 12));
            return 2;
        }
        // Same conversion for the pointer position from InputState.
        case 1305: {
            int px1 = InputState.pointerX;
            int py1 = InputState.pointerY;
            int px2 = px1 + ActorManager.cameraX;
            int py2 = py1 + ActorManager.cameraY;

            this.stack.setInt(this.top++, 2, fixedDivide(px2 << 12, Engine.scaleX << 12));
            this.stack.setInt(this.top++, 2, fixedDivide(py2 << 12, Engine.scaleY << 12));
            return 2;
        }
        default:
            Debug.log(new StringBuffer().append("Undefined function call").append(id).toString());
            return 0;
        }
    }

    /**
     * Resolves a value to a String: a String passes through, otherwise it must be an IntPair whose
     * second field is searched linearly in stringIds, returning the matching stringValues entry;
     * an id with no match is logged and gives null.
     */
    private static String lookupString(Prototype proto, Object obj) {
        int stringCount = proto.stringIds.length;

        if (obj instanceof String) {
            return (String) obj;
        }

        IntPair pair = (IntPair) obj;
        int targetId = pair.second;

        for (int i = 0; i < stringCount; ++i) {
            if (proto.stringIds[i] == targetId) {
                return proto.stringValues[i];
            }
        }

        Debug.log(new StringBuffer().append("Tried to convert int to string").append(targetId).toString());
        return null;
    }

    /**
     * Reads the operand as a register when below 256, else as constant operand - 256, resolving
     * constants tagged 3 through lookupString.
     */
    private final Object resolveOperand(CallFrame frame, int operand, Prototype proto) {
        int constIndex = operand - 256;

        if (constIndex < 0) {
            return this.stack.objectAt(frame.base + operand);
        }

        return proto.constants.types[constIndex] == 3
               ? lookupString(proto, proto.constants.objectAt(constIndex))
               : proto.constants.objectAt(constIndex);
    }

    /**
     * Bits 3 to 7 are an exponent and bits 0 to 2 a mantissa with 8 added; an exponent of 0
     * returns the value as is, so 5 gives 5, while 19 has exponent 2 and mantissa 3 and gives (3 +
     * 8) << 1 = 22.
     */
    private static int decodeFloat(int value) {
        int exp = (value >> 3) & 31;

        if (exp == 0) {
            return value;
        }

        return ((value & 7) + 8) << (exp - 1);
    }

    /**
     * Fixed-point product through a long so the intermediate cannot overflow before the shift; 1.5
     * (6144) times 2.0 (8192) gives 3.0 (12288), and the final cast to int wraps larger results.
     */
    private static int fixedMultiply(int x, int y) {
        return (int) ((long) x * (long) y >> 12);
    }

    /**
     * Shifts the dividend up 12 bits in a long and divides with truncation toward zero; 3.0 / 2.0
     * gives 1.5 (6144), and a zero divisor throws ArithmeticException.
     */
    private static int fixedDivide(int x, int y) {
        return (int) (((long) x << 12) / y);
    }

    /**
     * Clears the fraction bits; the arithmetic shift rounds toward negative infinity, so -1.5
     * (-6144) becomes -2.0.
     */
    private static int fixedFloor(int x) {
        return (x >> 12) << 12;
    }

    /**
     * Like fixedMultiply but truncated to short, turning a fixed-point value and an integer factor
     * into a whole number: 2.0 (8192) times 16 gives 32, and results outside the short range wrap.
     */
    private static short fixedMultiplyShort(int x, int y) {
        return (short) ((long) x * (long) y >> 12);
    }
}
