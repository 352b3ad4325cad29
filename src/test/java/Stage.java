import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * A game of the tests' own: the boot script spawns a loader whose script names the level's assets
 * and loads level 1 (504), whose main spawns the actors under test.
 */
final class Stage {
    static final int RED = 0xFF0000;
    static final int GREEN = 0x00FF00;
    static final int BLUE = 0x0000FF;
    static final int WHITE = 0xFFFFFF;
    static final int FONT = 3;

    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The frame table "spr": frames 0, 1, 2 are 10 x 10 red, green (offset -5, -5) and blue
     * blocks; from frame 3 a font of 4 x 6 white glyphs, the space empty, under the given font word.
     */
    static void sprites(int font) {
        // Four 10-pixel columns; the white one at x 30 is where every glyph is cut from.
        BufferedImage sheet = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
        int[] colours = {RED, GREEN, BLUE, WHITE};
        for (int i = 0; i < 4; i++) {
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    sheet.setRGB(i * 10 + x, y, colours[i]);
                }
            }
        }
        Phone.put("spr.png", png(sheet));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The table holds FONT + 448 entries of six shorts each, the last two being the
            // offset. Entries FONT + 1 to FONT + 223 are 4 x 6 cuts of the white block. Entry FONT
            // (the space) and all entries from FONT + 224 are zero, so they are empty.
            out.writeInt(FONT + 448);
            out.writeInt(font);
            for (int i = 0; i < FONT + 448; i++) {
                int[] frame = i < FONT ? new int[] {i * 10, 0, 10, 10, i == 1 ? -5 : 0, i == 1 ? -5 : 0}
                        : i > FONT && i < FONT + 224 ? new int[] {30, 0, 4, 6, 0, 0} : new int[6];
                for (int v : frame) {
                    out.writeShort(v);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Phone.put("spr", bytes.toByteArray());
    }

    /** A loader that names the frame table "spr" and no tile set. */
    static Fn plain() {
        return new Fn(1, false, 8).call(503, "spr").call(501, "*", 1);
    }

    /** Level 1's main: spawns one actor per body, in order, the i-th's table into global 80 + i. */
    static Fn spawning(Fn... bodies) {
        Fn main = new Fn(0, false, 6);
        for (int i = 0; i < bodies.length; i++) {
            main.host(101, 0).opx(34, 1, main.fn(bodies[i])).op(5, 0, Fn.K + main.str(301, "new"), 1)
                    .host(102, 1, 0).set(1, 80 + i);
        }
        return main.op(28, 0, 1, 0);
    }

    /** Boots, lets the loader load level 1 with the given main, and returns after that tick. */
    static void play(Fn loader, Fn level) throws Exception {
        play(loader, level, FONT);
    }

    static void play(Fn loader, Fn level, int font) throws Exception {
        sprites(font);
        // txt.dat's strings 0 to 4; TextTest relies on "hi", "a b cd" and the empty slots.
        Texts.put("txt.dat", "hi", "", "a b cd", "", "0000");
        // The level's main is chunk 0 of scripts1.dat, the file the loader's 504 call loads as
        // level 1.
        Phone.put("scripts1.dat", level.chunk(0));
        // The level load and the closing op go after whatever the loader has already named.
        loader.call(504, 1).op(28, 0, 1, 0);
        // Set before boot so that measured text widths come only from glyph widths.
        Engine.charSpacing = 0;
        Phone.boot(spawning(loader));
        Phone.tick();
    }
}
