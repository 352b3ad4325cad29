/*
 * Runs one actor body per scene and reads single pixels from the Image that Phone.tick or
 * Phone.paint returns; since Phone.pixel drops alpha, 0 means black. Each body alternates host
 * calls on number constants with drawing calls, and the asserted colours check where each drawing
 * lands and how it changes from tick to tick.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What actors draw, checked on the pixels that CGame's paint puts into an Image. */
public class DrawingTest {
    @Test
    public void framesAnchoredFramesAndBothAnimations() throws Exception {
        Fn body = new Fn(1, false, 8);
        // Each number argument becomes a constant of round(value * 4096), so 2 is stored as 8192
        // and reaches the host call as a 20.12 value.
        body.call(205, 2, 2).call(712, 0)
                .call(205, 6, 2).call(712, 1, 2, 2)
                .call(205, 10, 2).call(714, 2, 0)
                .call(205, 2, 5).call(714, 0, 3, 1, 1, 1)
                .yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        Image first = Phone.tick();
        assertEquals(Stage.RED, Phone.pixel(first, 35, 35));
        assertEquals(Stage.GREEN, Phone.pixel(first, 90, 28));
        // Black just below the green pixel at (90, 28) marks where that drawing ends vertically.
        assertEquals(0, Phone.pixel(first, 90, 35));
        assertEquals(Stage.RED, Phone.pixel(first, 165, 35));
        assertEquals(Stage.RED, Phone.pixel(first, 35, 85));
        // The pixels differ between ticks, so the second and third frames check states that the
        // first tick had not yet reached.
        Image second = Phone.tick();
        assertEquals(Stage.GREEN, Phone.pixel(second, 157, 30));
        assertEquals(Stage.GREEN, Phone.pixel(second, 30, 78));
        assertEquals(Stage.BLUE, Phone.pixel(Phone.tick(), 35, 85));
        // A paint with no tick in between keeps the blue of the last tick, and only the next tick
        // turns it red, so the change at (35, 85) follows ticks rather than repaints.
        assertEquals(Stage.BLUE, Phone.pixel(Phone.paint(), 35, 85));
        assertEquals(Stage.RED, Phone.pixel(Phone.tick(), 35, 85));
    }

    @Test
    public void boxesLinesAndRectanglesInTheShapeColour() throws Exception {
        Fn body = new Fn(1, false, 8);
        // The expected colours follow the latest 622 argument: green for the first call, blue
        // after the switch to 0xFF, and green again once 622 is repeated with 0xFF00 before 733.
        body.call(622, 0xFF00).call(205, 1, 1).call(703, 2, 1, 0, 0, 0)
                .call(622, 0xFF).call(205, 1, 3).call(703, 2, 1, 0, 0, 1)
                .call(205, 1, 5).call(623, 2, 0, 0, 0)
                .call(622, 0xFF00).call(733, 1, 6, 3, 7)
                .yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        Image image = Phone.tick();
        assertEquals(Stage.GREEN, Phone.pixel(image, 30, 20));
        assertEquals(Stage.BLUE, Phone.pixel(image, 16, 55));
        // Black at (30, 55) beside blue at (16, 55) shows that the second shape covers only part
        // of that row.
        assertEquals(0, Phone.pixel(image, 30, 55));
        assertEquals(Stage.BLUE, Phone.pixel(image, 30, 80));
        assertEquals(Stage.GREEN, Phone.pixel(image, 48, 100));
        assertEquals(0, Phone.pixel(image, 30, 100));
    }

    @Test
    public void textAlignedWithTheFontAndGlyphSpacing() throws Exception {
        Fn body = new Fn(1, false, 8);
        body.call(205, 2, 2).call(719, 2, 0, 0)
                .call(205, 2, 4).call(720, 2, 1, 0, 0)
                .call(205, 8, 6).call(719, 2, 2, 0)
                .yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(body));
        Image plain = Phone.tick();
        assertEquals(Stage.WHITE, Phone.pixel(plain, 33, 34));
        assertEquals(Stage.WHITE, Phone.pixel(plain, 37, 34));
        assertEquals(Stage.WHITE, Phone.pixel(plain, 33, 66));
        assertEquals(0, Phone.pixel(plain, 37, 66));
        assertEquals(Stage.WHITE, Phone.pixel(plain, 123, 98));
        assertEquals(0, Phone.pixel(plain, 129, 98));
        Fn spaced = new Fn(1, false, 8);
        // Preceded by 725 with 5, the same text call leaves (38, 34) black and moves white to (41,
        // 34), while without it (33, 34) and (37, 34) are both white.
        spaced.call(725, 5).call(205, 2, 2).call(719, 2, 0, 0).yieldLoop();
        Stage.play(Stage.plain(), Stage.spawning(spaced));
        Image image = Phone.tick();
        assertEquals(0, Phone.pixel(image, 38, 34));
        assertEquals(Stage.WHITE, Phone.pixel(image, 41, 34));
        // Replays the first body with Stage.FONT | 0x8000 as a third argument; the first and last
        // texts still reach the same white pixels.
        Stage.play(Stage.plain(), Stage.spawning(body), Stage.FONT | 0x8000);
        Image fixed = Phone.tick();
        assertEquals(Stage.WHITE, Phone.pixel(fixed, 33, 34));
        assertEquals(Stage.WHITE, Phone.pixel(fixed, 123, 98));
    }
}
