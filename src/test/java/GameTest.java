/*
 * Exercises the script host calls for saving, input, sequences, links and math; each body stores
 * its results in globals, and one or two calls to Phone.tick follow. Globals hold 20.12 numbers
 * that Phone.global turns into doubles. Several tests clear a global to null before a tick, so the
 * asserted value can only come from that tick. Saves go to the record store SaveStore0, which
 * deleteSave removes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saves, keys and pointer, sequences, links and math, as scripts use them. */
public class GameTest {
    private static void deleteSave() {
        try {
            // Deleting a store that does not exist throws, and the catch ignores it, so the call
            // works whether or not a save has been made.
            RecordStore.deleteRecordStore("SaveStore0");
        } catch (Exception e) {
            // none yet
        }
    }

    @Test
    public void savedValuesAndTextsLoadBack() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(913, 300, 0).call(913, -2, 1).call(907, 2, 2).call(903).set(1, 120)
                .call(913, 0, 0).call(810, 2, 7).call(904).set(1, 121).call(901, 0).set(1, 122).call(901, 1).set(1, 123)
                .yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        // The store is removed after play but before the first tick, so the body's saves and loads
        // in that tick start from no store at all.
        deleteSave();
        Phone.tick();
        assertEquals(1.0, Phone.global(120));
        assertEquals(1.0, Phone.global(121));
        assertEquals(300.0, Phone.global(122));
        assertEquals(-2.0, Phone.global(123));
        assertEquals("hi", Engine.getText(0));
    }

    @Test
    public void aMissingOrForeignSaveLoadsAsAFailure() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(904).set(1, 124).yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        deleteSave();
        Phone.tick();
        assertEquals(0.0, Phone.global(124));
        // A store whose only record is 600 zero bytes was not written by the game; global 124 is
        // cleared first, so the 0.0 must come from this tick's load.
        RecordStore store = RecordStore.openRecordStore("SaveStore0", true);
        store.addRecord(new byte[600], 0, 600);
        store.closeRecordStore();
        Script.globals.put(124, null);
        Phone.tick();
        assertEquals(0.0, Phone.global(124));
    }

    @Test
    public void keysAndPointerAsScriptsReadThem() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(1002, 53).set(1, 130).call(1006, 53).set(1, 131).call(1006, 53).set(1, 132)
                .call(1001, 53).set(1, 133).call(1001, 53).set(1, 134).call(1002, 1).set(1, 135)
                .call(1002, -53).set(1, 136).call(1001, -1).set(1, 137).call(1003).call(1002, 53).set(1, 138)
                .call(1301).set(1, 139).set(2, 140).call(1305).set(1, 141).set(2, 142)
                .yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        // Keys pressed within two ticks of a sequence's end are ignored; let them pass.
        Phone.tick();
        Phone.tick();
        // A key press, the key code the canvas maps to UP, and a pointer press followed by a drag
        // are all queued before the tick that reads them.
        CGame.instance.keyPressed(53);
        CGame.instance.keyPressed(CGame.instance.getKeyCode(Canvas.UP));
        CGame.instance.pointerPressed(40, 48);
        CGame.instance.pointerDragged(80, 96);
        Phone.tick();
        // expected[i] belongs to global 130 + i; the last four match the pressed and dragged
        // coordinates divided by 16, such as 40 / 16 = 2.5 and 96 / 16 = 6.
        double[] expected = {1, 1, 0, 1, 0, 1, 0, 0, 0, 2.5, 3, 5, 6};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("global " + (130 + i), expected[i], (Double) Phone.global(130 + i), 0.0);
        }
    }

    @Test
    public void scriptsWaitForASequenceAndALinkIsHandedOn() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(1206, 2, 40, 0).opx(7, 1, body.num(1)).set(1, 143).call(1207, 4).yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        long start = System.currentTimeMillis();
        Phone.tick();
        // The tick must take at least 50 ms for every whole 40 pixels of screen height; a
        // 320-pixel screen gives 8 steps and so 400 ms.
        assertTrue(System.currentTimeMillis() - start >= 50L * (Engine.screenHeight / 40));
        assertFalse(Engine.paused);
        assertEquals(1.0, Phone.global(143));
        assertEquals("a b cd", CGame.pendingScene);
    }

    @Test
    public void math() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(410, -1.5).set(1, 144).call(428, 12, 10).set(1, 145).call(430, -2.5).set(1, 146)
                .call(421, 6).set(1, 147).yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        Phone.tick();
        // 410 turns -1.5 into -2, 428 turns 12 and 10 into 8, and 430 turns -2.5 into 2.5.
        assertEquals(-2.0, Phone.global(144));
        assertEquals(8.0, Phone.global(145));
        assertEquals(2.5, Phone.global(146));
        double random = (Double) Phone.global(147);
        // The floor comparison requires 421 with 6 to give a whole number from 0 to 5.
        assertTrue(random >= 0 && random < 6 && random == Math.floor(random));
    }
}
