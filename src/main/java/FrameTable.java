/*
 * Reads a level's sprite-frame table and draws frames from one sheet image. The file holds an int
 * frame count, an int font word, then six shorts per frame: the sheet x, y, width and height, then
 * the offsets added to the draw position. The sheet is static, so all tables share it; with reuse
 * set, a sheet already loaded is kept. Building a table also replaces Engine.font, which becomes
 * null when the font word is -1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite frames of a level: per frame its rectangle on the sheet and its offset from the
 * actor's position. Frames are addressed by index times 4.
 */
final class FrameTable {
    private static Image sheet;
    private short[] frames;

    FrameTable(String name, boolean reuse) {
        try {
            InputStream in = Engine.openResource(new StringBuffer().append("/").append(name).toString());
            DataInputStream data = new DataInputStream(in);
            this.frames = new short[data.readInt() * 6];
            int fontWord = data.readInt();
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i] = data.readShort();
            }
            data.close();
            if (!reuse || sheet == null) {
                sheet = Engine.loadImage(new StringBuffer().append("/").append(name).append(".png").toString(), null);
            }
            Engine.font = fontWord == -1 ? null : new BitmapFont(this, fontWord);
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append("could not read ").append(name).toString());
        }
    }

    final int offsetX(int index) {
        // Index 12 selects frame 3, whose six shorts start at 18; this one is at 22.
        return this.frames[(index >> 2) * 6 + 4];
    }

    final int offsetY(int index) {
        return this.frames[(index >> 2) * 6 + 5];
    }

    final int width(int index) {
        return this.frames[(index >> 2) * 6 + 2];
    }

    final int height(int index) {
        return this.frames[(index >> 2) * 6 + 3];
    }

    final void drawFrame(Graphics g, int index, int x, int y) {
        int at = (index >> 2) * 6;
        // Frames with zero width or height draw nothing.
        if (this.frames[at + 2] > 0 && this.frames[at + 3] > 0) {
            g.drawRegion(sheet, this.frames[at], this.frames[at + 1], this.frames[at + 2], this.frames[at + 3], 0, x + this.frames[at + 4], y + this.frames[at + 5], Graphics.TOP | Graphics.LEFT);
        }
    }
}
