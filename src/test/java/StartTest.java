/*
 * Starts the phone through Phone.start and checks the flag, tick count and text it records, and
 * that the engine reports a positive screen size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainLoopRunsTheBootScriptsActorEachTickUntilItQuits() throws Exception {
        Phone.start();
        assertTrue(MainLoop.started);
        assertEquals(3.0, Phone.startTicks);
        assertEquals("hello", Phone.startText);
        assertTrue(Engine.screenWidth > 0 && Engine.screenHeight > 0);
    }
}
