/*
 * Loads the level from World.loader in each scene and checks what a spawned actor reads and draws,
 * through globals, Engine's camera fields and pixels of the painted frame. Each scene is started
 * by its own Stage.play call before it is ticked.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Levels loaded by 504: the map, its cells and the view onto it. */
public class LevelTest {
    @Test
    public void theMapEffectLayerAndOverlayShowInTheTileSetsColours() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(103).call(728, 0, 0).yieldLoop();
        Stage.play(World.loader(), Stage.spawning(body));
        Image image = Phone.tick();
        assertEquals(Stage.RED, Phone.pixel(image, 5, 5));
        assertEquals(Stage.GREEN, Phone.pixel(image, 20, 5));
        assertEquals(Stage.WHITE, Phone.pixel(image, 53, 5));
        assertEquals(Stage.GREEN, Phone.pixel(image, 70, 5));
        assertEquals(0, Phone.pixel(image, 90, 5));
        // Pixel (70, 5) is green in the first frame and red in the next, so that part of the map
        // changes between ticks.
        assertEquals(Stage.RED, Phone.pixel(Phone.tick(), 70, 5));
    }

    @Test
    public void cellTypesAndTilesAtTheActorsCellOrAGivenOne() throws Exception {
        Fn body = new Fn(1, false, 8);
        // 511 is asked with no arguments and with explicit cells, and (-1, 0) gives -1; 510
        // changes cells that 511 then reads back as 7 and 9.
        body.call(205, 2, 0).call(511).set(1, 100).call(511, 0, 2).set(1, 101).call(511, -1, 0).set(1, 102)
                .call(510, 7).call(511).set(1, 103).call(510, 0, 3, 9).call(511, 0, 3).set(1, 104)
                .call(205, 0, 0).call(515, 2).call(515, 1, 0, 1)
                .yieldLoop();
        Stage.play(World.loader(), Stage.spawning(body));
        Image image = Phone.tick();
        assertEquals(5.0, Phone.global(100));
        assertEquals(5.0, Phone.global(101));
        assertEquals(-1.0, Phone.global(102));
        assertEquals(7.0, Phone.global(103));
        assertEquals(9.0, Phone.global(104));
        assertEquals(Stage.GREEN, Phone.pixel(image, 5, 5));
        assertEquals(Stage.RED, Phone.pixel(image, 5, 21));
    }

    @Test
    public void theCameraFollowsInsideTheMapOrIsSetAndTheScreenSizeIsRead() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(601, 20, 20).call(606).set(1, 105).set(2, 106).yieldLoop();
        Stage.play(World.loader(), Stage.spawning(body));
        Phone.tick();
        // With arguments 20 and 20, the camera is expected at 320 minus half the screen on each
        // axis, which centres the point 20 × 16 = 320 on screen.
        assertEquals(320 - Engine.screenWidth / 2, Engine.cameraX);
        assertEquals(320 - Engine.screenHeight / 2, Engine.cameraY);
        assertEquals((double) Engine.screenWidth, Phone.global(105));
        assertEquals((double) Engine.screenHeight, Phone.global(106));
        Fn far = new Fn(1, false, 8);
        far.call(601, 100, -100).yieldLoop();
        Stage.play(World.loader(), Stage.spawning(far));
        Phone.tick();
        // Arguments 100 and -100 push the camera to its limits: 16 × World.SIZE minus the screen
        // width on the right, and 0 at the top.
        assertEquals(16 * World.SIZE - Engine.screenWidth, Engine.cameraX);
        assertEquals(0, Engine.cameraY);
        Fn set = new Fn(1, false, 8);
        set.call(701, 16, 0, 0).yieldLoop();
        Stage.play(World.loader(), Stage.spawning(set));
        assertEquals(Stage.GREEN, Phone.pixel(Phone.tick(), 5, 5));
    }
}
