/*
 * Builds main functions with Fn, boots them through Phone.boot so that ActorManager.initialize
 * runs them, and checks the globals they leave, which Phone.global returns as doubles. Each test
 * covers one area of the instruction set: arithmetic and comparisons, tables, upvalues, calls,
 * loops and strings. The last test spawns actors and ticks them to see which ones stay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The script VM, run as the program runs it: main by ActorManager.initialize, actors by drawActors. */
public class ScriptTest {
    private static void assertGlobals(int first, double... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("global " + (first + i), expected[i], (Double) Phone.global(first + i), 0.0);
        }
    }

    /** R(a) = the comparison op's result, in the compiler's pattern of a test, a jump and two LOADBOOLs. */
    private static Fn compare(Fn f, int op, int a, int b, int c) {
        // The test op runs with A = 1, and a jump over one instruction follows it. The first
        // LOADBOOL stores 0 and, with C = 1, skips the second, which stores 1, so R(a) ends as 0
        // or 1 depending on which path the test took.
        return f.op(op, 1, b, c).jump(21, 0, 1).op(8, a, 0, 1).op(8, a, 1, 0);
    }

    @Test
    public void aChunkWithLowByteFirstIntsAndEightByteLengthsLoads() throws Exception {
        Fn inner = new Fn(0, false, 2);
        inner.opx(7, 0, inner.num(-2.25)).op(28, 0, 2, 0);
        Fn m = new Fn(0, false, 4);
        m.opx(7, 0, m.str(70, "text")).set(0, 43).opx(34, 1, m.fn(inner)).op(1, 1, 1, 2).set(1, 44).op(28, 0, 1, 0);
        // The chunk with low byte first and 8-byte lengths must give the same globals as the
        // default layout; -2.25 travels as -9216 in 20.12.
        Phone.boot(m.chunk(3, true, 8));
        assertEquals("text", Phone.global(43));
        assertGlobals(44, -2.25);
    }

    @Test
    public void numbersAndComparisons() throws Exception {
        Fn m = new Fn(0, false, 8);
        m.opx(7, 0, m.num(7.5)).opx(7, 1, m.num(2))
                .op(11, 2, 0, 1).set(2, 10).op(12, 2, 0, 1).set(2, 11)
                .op(13, 2, 0, 1).set(2, 12).op(14, 2, 0, 1).set(2, 13)
                .op(15, 2, 0, 1).set(2, 14).op(17, 2, 0, 0).set(2, 15)
                .op(15, 2, m.k(-7), m.k(3)).set(2, 16);
        // The three compare results go to globals 17 to 19 and are expected as 1, 0 and 1.
        compare(m, 23, 3, 1, 0).set(3, 17);
        compare(m, 24, 3, 0, 1).set(3, 18);
        compare(m, 22, 3, 1, m.k(2.005)).set(3, 19);
        m.op(18, 3, 1, 0).set(3, 20)
                .op(26, 4, 5, 1).jump(21, 0, 1).op(6, 4, 1, 0).set(4, 21)
                .op(25, 1, 0, 0).jump(21, 0, 2).opx(7, 3, m.num(1)).set(3, 22)
                .op(28, 0, 1, 0);
        Phone.boot(m);
        // Counting from global 10: 7.5 + 2 = 9.5, 7.5 - 2 = 5.5, 7.5 × 2 = 15, 7.5 / 2 = 3.75, 7.5
        // mod 2 = 1.5, negation gives -7.5, and -7 mod 3 = 2, a remainder that takes the divisor's
        // sign.
        assertGlobals(10, 9.5, 5.5, 15, 3.75, 1.5, -7.5, 2, 1, 0, 1, 0, 2, 1);
    }

    @Test
    public void tablesAndGlobals() throws Exception {
        Fn get = new Fn(1, false, 2);
        get.op(4, 1, 0, Fn.K + get.str(50, "x")).op(28, 1, 2, 0);
        Fn m = new Fn(0, false, 10);
        int x = Fn.K + m.str(50, "x");
        int method = Fn.K + m.str(51, "get");
        // The table gets x = 5 and [1] = 7; reading by constant key, by constant 1 and by a
        // register holding 1 must agree, as the expected 5, 7, 7 check.
        m.op(37, 0, 0, 0).op(5, 0, x, m.k(5)).op(5, 0, m.k(1), m.k(7))
                .op(4, 1, 0, x).set(1, 23).op(4, 1, 0, m.k(1)).set(1, 24)
                .opx(7, 2, m.num(1)).op(4, 1, 0, 2).set(1, 25)
                .opx(34, 3, m.fn(get)).op(5, 0, method, 3).op(10, 4, 0, method).op(1, 4, 2, 2).set(4, 26)
                .set(0, 90).get(6, 90).op(4, 6, 6, x).set(6, 27)
                .op(37, 1, 0, 0).opx(7, 2, m.num(10)).opx(7, 3, m.num(20)).opx(7, 4, m.num(30))
                .op(32, 1, 3, 1).op(19, 5, 1, 0).set(5, 28).op(4, 5, 1, m.k(2)).set(5, 29)
                .op(28, 0, 1, 0);
        Phone.boot(m);
        assertGlobals(23, 5, 7, 7, 5, 5, 3, 20);
    }

    @Test
    public void closuresShareAndCloseTheirUpvalues() throws Exception {
        Fn counter = new Fn(0, false, 2);
        counter.upvalues = 1;
        counter.op(35, 0, 0, 0).op(11, 0, 0, counter.k(1)).op(36, 0, 0, 0).op(28, 0, 2, 0);
        Fn make = new Fn(0, false, 2);
        make.opx(7, 0, make.num(0)).opx(34, 1, make.fn(counter)).op(6, 0, 0, 0).op(28, 1, 2, 0);
        Fn m = new Fn(0, false, 6);
        // make's local 0 is captured by the counter that make returns; three calls through that
        // one closure leave 3.
        m.opx(34, 0, m.fn(make)).op(1, 0, 1, 2)
                .op(6, 1, 0, 0).op(1, 1, 1, 1).op(6, 1, 0, 0).op(1, 1, 1, 1)
                .op(6, 1, 0, 0).op(1, 1, 1, 2).set(1, 30)
                .opx(7, 2, m.num(10)).opx(34, 3, m.fn(counter)).op(6, 0, 2, 0)
                .op(6, 4, 3, 0).op(1, 4, 1, 1).set(2, 31)
                .op(33, 2, 0, 0).opx(7, 2, m.num(0))
                .op(6, 4, 3, 0).op(1, 4, 1, 2).set(4, 32)
                .op(28, 0, 1, 0);
        Phone.boot(m);
        assertGlobals(30, 3, 11, 12);
    }

    @Test
    public void callsTailCallsAndVarargs() throws Exception {
        Fn f = new Fn(1, true, 4);
        // f moves its varargs into R1 and R2 and returns R0 × 100 + R1 × 10 + R2.
        f.op(38, 1, 3, 0).op(13, 0, 0, f.k(100)).op(13, 1, 1, f.k(10))
                .op(11, 0, 0, 1).op(11, 0, 0, 2).op(28, 0, 2, 0);
        Fn g = new Fn(1, false, 5);
        g.get(1, 91).op(6, 2, 0, 0).opx(7, 3, g.num(4)).opx(7, 4, g.num(5)).op(27, 1, 4, 0).op(28, 1, 0, 0);
        Fn h = new Fn(1, false, 3);
        h.opx(0, 1, 430).op(6, 2, 0, 0).op(27, 1, 2, 0).op(28, 1, 0, 0);
        Fn all = new Fn(0, true, 2);
        all.op(38, 0, 0, 0).op(28, 0, 0, 0);
        Fn m = new Fn(0, false, 8);
        // g(1) tail-calls f(1, 4, 5), giving 100 + 40 + 5 = 145; h(-3) tail-calls host 430, giving
        // 3.
        m.opx(34, 0, m.fn(f)).set(0, 91)
                .opx(34, 0, m.fn(g)).opx(7, 1, m.num(1)).op(1, 0, 2, 2).set(0, 33)
                .opx(34, 0, m.fn(h)).opx(7, 1, m.num(-3)).op(1, 0, 2, 2).set(0, 34)
                .op(37, 0, 0, 0).opx(34, 1, m.fn(all)).opx(7, 2, m.num(7)).opx(7, 3, m.num(8)).opx(7, 4, m.num(9))
                .op(1, 1, 4, 0).op(32, 0, 0, 1).op(19, 1, 0, 0).set(1, 35)
                .get(1, 91).opx(7, 2, m.num(1)).opx(34, 3, m.fn(all)).opx(7, 4, m.num(2)).opx(7, 5, m.num(3))
                .op(1, 3, 3, 0).op(1, 1, 0, 2).set(1, 36)
                .op(28, 0, 1, 0);
        Phone.boot(m);
        assertGlobals(33, 145, 3, 3, 123);
    }

    @Test
    public void numericAndGenericForLoops() throws Exception {
        Fn iter = new Fn(2, false, 4);
        // iter returns the counter plus one and twice that while the counter is below the state,
        // and nil otherwise, which ends the generic loop.
        iter.op(23, 0, 1, 0).jump(21, 0, 3).op(11, 2, 1, iter.k(1)).op(13, 3, 2, iter.k(2))
                .op(28, 2, 3, 0).op(9, 2, 2, 0).op(28, 2, 2, 0);
        Fn m = new Fn(0, false, 10);
        // The first loop sums 1, 4, 7 and 10 to 22, the second sums 5, 3 and 1 to 9, and the
        // generic loop adds iter's second result, 2 + 4 + 6 = 12, which host 430 then stores in
        // global 39.
        m.opx(7, 0, m.num(0)).opx(7, 1, m.num(1)).opx(7, 2, m.num(10)).opx(7, 3, m.num(3))
                .jump(30, 1, 1).op(11, 0, 0, 4).jump(29, 1, -2).set(0, 37)
                .opx(7, 0, m.num(0)).opx(7, 1, m.num(5)).opx(7, 2, m.num(1)).opx(7, 3, m.num(-2))
                .jump(30, 1, 1).op(11, 0, 0, 4).jump(29, 1, -2).set(0, 38)
                .opx(7, 0, m.num(0)).opx(34, 1, m.fn(iter)).opx(7, 2, m.num(3)).opx(7, 3, m.num(0))
                .jump(21, 0, 1).op(11, 0, 0, 5).op(31, 1, 0, 2).jump(21, 0, -3)
                .host(430, 6, 0).set(6, 39)
                .op(28, 0, 1, 0);
        Phone.boot(m);
        assertGlobals(37, 22, 9, 12);
    }

    @Test
    public void concatAndLength() throws Exception {
        Fn m = new Fn(0, false, 6);
        m.opx(7, 0, m.str(60, "ab")).opx(7, 1, m.str(61, "cd")).opx(7, 2, m.str(62, "e"))
                .op(20, 3, 0, 2).set(3, 40).op(19, 4, 3, 0).set(4, 41)
                .op(28, 0, 1, 0);
        Phone.boot(m);
        assertEquals("abcde", Phone.global(40));
        assertGlobals(41, 5);
    }

    @Test
    public void anActorThatYieldsStaysOneThatReturnsOrThrowsIsRemoved() throws Exception {
        Fn waits = new Fn(1, false, 4);
        waits.get(1, 42).op(11, 1, 1, waits.k(1)).set(1, 42).host(103, 2).jump(21, 0, -6);
        Fn returns = new Fn(1, false, 2);
        returns.op(28, 0, 1, 0);
        Fn fails = new Fn(1, false, 3);
        // fails indexes R2, which the function never sets, and the resulting error is what gets
        // logged as actor 3 failing.
        fails.op(4, 1, 2, fails.k(1)).op(28, 0, 1, 0);
        Fn tailYields = new Fn(1, false, 2);
        tailYields.opx(0, 1, 103).op(27, 1, 1, 0).op(28, 1, 0, 0);
        Fn m = new Fn(0, false, 6);
        m.opx(7, 0, m.num(0)).set(0, 42);
        for (Fn body : new Fn[] {waits, returns, fails, tailYields}) {
            // Each body becomes the new method of a class made by 101 and is spawned by 102 in
            // order, so actors 1 to 4 are waits, returns, fails and tailYields.
            m.host(101, 0).opx(34, 1, m.fn(body)).op(5, 0, Fn.K + m.str(301, "new"), 1).host(102, 1, 0);
        }
        m.op(28, 0, 1, 0);
        Phone.boot(m);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped for the tick so that the failure message can be asserted; the
        // finally block restores it even if the tick throws.
        System.setOut(new PrintStream(log, true));
        try {
            Phone.tick();
        } finally {
            System.setOut(out);
        }
        assertNotNull(ActorManager.actors[1]);
        assertNull(ActorManager.actors[2]);
        assertNull(ActorManager.actors[3]);
        assertTrue(log.toString(), log.toString().contains("actor 3 failed"));
        assertNull(ActorManager.actors[4]);
        Phone.tick();
        // Main set global 42 to 0, and waits added 1 on each of the two ticks, so it stayed
        // registered throughout.
        assertGlobals(42, 2);
    }
}
