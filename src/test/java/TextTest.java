/*
 * Runs one actor whose script reads, copies and fits strings of the text table that Stage.play
 * writes. It then checks the engine's texts, the globals the script stored and the actor's bounds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text table as scripts use it; a script names string i as i + 2. */
public class TextTest {
    @Test
    public void stringsAreMeasuredCopiedAndWrittenAndTextBoundsUseTheFont() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(802, 2).set(1, 110).call(807, 3, 2).call(810, 5, 42).call(806, 6).call(802, 5).set(1, 111)
                .call(205, 4, 4).call(719, 2, 2, 2)
                .yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        Phone.tick();
        // Script string 2 is engine text 0, "hi", so its length of 2 lands in global 110. The copy
        // into script string 3 shows up as engine text 1.
        assertEquals(2.0, Phone.global(110));
        assertEquals("hi", Engine.getText(1));
        assertEquals("42", Engine.getText(3));
        assertEquals(2.0, Phone.global(111));
        assertEquals("|", Engine.getText(4));
        ActorManager actor = ActorManager.actors[1];
        assertEquals(64 - 6, actor.left);
        assertEquals(64 - 7, actor.top);
    }

    @Test
    public void aLineIsFittedToAWidthAtItsLastSpaceAndAnotherTableLoads() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(819, 0, 3, 4, 0.5).set(1, 112).call(802, 3).set(1, 113).call(819, 4, 5, 4, 0.5).set(1, 114)
                .call(103).call(824, "other.dat").call(103).jump(21, 0, -3);
        Texts.put("other.dat", "other");
        Stage.play(Stage.plain(), Stage.spawning(body));
        Phone.tick();
        // "a b cd" is cut after its last space to "a b ", which ends at 4. The second fit, started
        // at 4, gives "cd" and ends at 6, the length of the whole string.
        assertEquals("a b ", Engine.getText(1));
        assertEquals("cd", Engine.getText(3));
        assertEquals(4.0, Phone.global(112));
        assertEquals(4.0, Phone.global(113));
        assertEquals(6.0, Phone.global(114));
        Phone.tick();
        assertEquals("other", Engine.getText(0));
    }
}
