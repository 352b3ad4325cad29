import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A level's map for the tests: a 40 x 40 scene of 16-pixel cells whose cell 0 holds tile 1 (red)
 * and cell 1 tile 2 (green), cell 2 has type 5, an overlay at (64, 0) showing frame 1, and an
 * effect layer whose cell 3 holds its image's white tile.
 */
final class World {
    static final int SIZE = 40;

    private static byte[] indexed(int red, int green, int blue) {
        // Two palette entries: index 0 is (red, 0, blue) and index 1 is (0, green, blue). So
        // tiles.png gives red then green, and ovl.png gives blue for both.
        byte[] r = {(byte) red, 0};
        byte[] g = {0, (byte) green};
        byte[] b = {(byte) blue, (byte) blue};
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(1, 2, r, g, b));
        // The right half takes index 1, making the left 16 pixels tile 1 and the right 16 pixels
        // tile 2.
        for (int x = 16; x < 32; x++) {
            for (int y = 0; y < 16; y++) {
                image.getRaster().setSample(x, y, 0, 1);
            }
        }
        return Stage.png(image);
    }

    private static byte[] layer(int cell, int tile, boolean withTypesAndOverlay) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The header is five shorts: 16, 16, SIZE, SIZE, 1. A cell value follows for each of
            // the SIZE * SIZE cells.
            for (int v : new int[] {16, 16, SIZE, SIZE, 1}) {
                out.writeShort(v);
            }
            for (int i = 0; i < SIZE * SIZE; i++) {
                out.writeShort(i == cell ? tile : withTypesAndOverlay && i == 1 ? 2 : 0);
            }
            if (withTypesAndOverlay) {
                for (int i = 0; i < SIZE * SIZE; i++) {
                    // Only the scene layer carries a type byte per cell and the overlay record 1,
                    // 64, 0, 1, which matches the overlay at (64, 0) showing frame 1.
                    out.writeByte(i == 2 ? 5 : 0);
                }
                out.writeShort(1);
                out.writeShort(64);
                out.writeShort(0);
                out.writeShort(1);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /** Writes the level's files and returns a loader that names them. */
    static Fn loader() {
        Phone.put("tiles.png", indexed(255, 255, 0));
        Phone.put("ovl.png", indexed(0, 0, 255));
        BufferedImage white = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // A BufferedImage's graphics paint white by default, so the whole image turns white.
        white.getGraphics().fillRect(0, 0, 16, 16);
        Phone.put("fxi.png", Stage.png(white));
        Phone.put("scene", layer(0, 1, true));
        // The fx layer uses tile 1 of fxi.png, which is its whole 16 x 16 white image.
        Phone.put("fx", layer(3, 1, false));
        return new Fn(1, false, 8).call(503, "spr").call(501, "tiles", 1).call(501, "ovl", 0)
                .call(501, "fxi", 2).call(502, "scene", 1).call(502, "fx", 2);
    }
}
