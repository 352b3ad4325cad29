import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainLoopRunsTheBootScriptsActorEachTickUntilItQuits() throws Exception {
        Phone.start();
        assertFalse(CGame.running);
        assertTrue(MainLoop.started);
        assertEquals(3.0, Phone.global(Phone.NAME));
        assertEquals("hello", Engine.getText(0));
        assertTrue(Engine.screenWidth > 0 && Engine.screenHeight > 0);
    }
}
