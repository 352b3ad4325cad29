/*
 * Runs actor bodies through Stage.play and Phone.tick, then checks script globals, ActorManager's
 * actor slots with their bounds, and pixels of the painted frame. Each body is a chain of host
 * calls on number constants built with Fn and ends in yieldLoop, so it starts again from the top
 * each time it runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Actors as drawActors runs them: position, bounds, visibility, draw order, culling, removal. */
public class ActorTest {
    /** Adds 1 to global id, then yields and starts again. */
    private static Fn counting(Fn body, int id) {
        // k(1) is 256 plus the constant's index, so the add's third operand names a constant
        // rather than a register; the global then counts how many times the actor ran.
        return body.get(1, id).op(11, 1, 1, body.k(1)).set(1, id).yieldLoop();
    }

    @Test
    public void positionMoveBoundsAndVisibility() throws Exception {
        Fn body = new Fn(1, false, 8);
        // Each set right after a call stores R1 or R2, so globals 70 to 73 capture results of the
        // host call just before them.
        body.call(205, 2, 3).call(210, 1, 0).call(207).set(1, 70).set(2, 71)
                .call(712, 0).call(218).set(1, 72)
                .call(205, -5, 3).call(712, 0).call(218).set(1, 73)
                .call(205, 3, 3).call(206, 2, 1, 5)
                .yieldLoop();
        Fn mover = new Fn(1, false, 10);
        // The mover reads global 80 into R2, loads constants 1 and 0 into R3 and R4, and passes
        // all three to host function 210 through register 5.
        mover.get(2, 80).opx(7, 3, mover.num(1)).opx(7, 4, mover.num(0)).host(210, 5, 2, 3, 4).yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body, mover));
        assertEquals(Stage.RED, Phone.pixel(Phone.tick(), 50, 50));
        // Globals hold 20.12 numbers and Phone.global divides by 4096, so 3.0 is the int 12288.
        assertEquals(3.0, Phone.global(70));
        assertEquals(3.0, Phone.global(71));
        assertEquals(1.0, Phone.global(72));
        assertEquals(0.0, Phone.global(73));
        ActorManager actor = ActorManager.actors[1];
        // The expected bounds span 32 by 16 pixels: 80 - 48 across and 56 - 40 down.
        assertEquals(48, actor.left);
        assertEquals(40, actor.top);
        assertEquals(80, actor.right);
        assertEquals(56, actor.bottom);
    }

    @Test
    public void drawOrderFollowsTheOrderKeyAndCulledActorsDoNotRun() throws Exception {
        Fn first = new Fn(1, false, 8);
        first.call(204, 1).call(205, 2, 2).call(712, 0).yieldLoop();
        Fn second = new Fn(1, false, 8);
        second.call(205, 2, 2).call(712, 2).yieldLoop();
        Fn culled = new Fn(1, false, 8);
        counting(culled.call(201, 0).call(205, -10, 2).call(712, 0), 74);
        Fn inMargin = new Fn(1, false, 8);
        counting(inMargin.call(201, 2).call(205, -2, 2).call(712, 0), 75);
        Stage.play(Stage.plain(), Stage.spawning(first, second, culled, inMargin));
        // The level's actors after the loader have already run once in the tick that loaded it.
        Script.globals.put(74, null);
        Script.globals.put(75, null);
        assertEquals(Stage.BLUE, Phone.pixel(Phone.tick(), 35, 35));
        assertEquals(Stage.RED, Phone.pixel(Phone.tick(), 35, 35));
        // A null count shows that the culled actor never reached its add in either tick;
        // inMargin's count of 2 after its global was cleared shows it ran on both.
        assertNull(Phone.global(74));
        assertEquals(2.0, Phone.global(75));
    }

    @Test
    public void anActorRemovesAnotherAndItself() throws Exception {
        Fn remover = new Fn(1, false, 8);
        remover.get(2, 81).host(221, 3, 2).call(221).yieldLoop();
        Fn removed = new Fn(1, false, 8);
        counting(removed, 76);
        Stage.play(Stage.plain(), Stage.spawning(remover, removed));
        // The count is read after play and compared after one more tick, so an unchanged value
        // means the removed actor did not run again once its slot was emptied.
        Object ticks = Phone.global(76);
        Phone.tick();
        assertNull(ActorManager.actors[1]);
        assertNull(ActorManager.actors[2]);
        assertEquals(ticks, Phone.global(76));
    }
}
