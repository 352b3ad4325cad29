/*
 * Caches advance widths for glyphs stored as frame pairs in a frame table, a main frame and a
 * second one 224 slots later drawn at the same spot, then uses them to draw and measure byte
 * strings; adjustWidths shifts the cache.
 */
import javax.microedition.lcdui.Graphics;

final class BitmapFont {
    byte[] widths;
    private int baseIndex;
    private int selected;
    private boolean fixedPitch;

    /**
     * The top bit of packed selects fixed pitch, the low 15 bits give the first glyph's frame, and
     * table indices are frame numbers times 4.
     */
    BitmapFont(FrameTable source, int packed) {
        this.fixedPitch = (packed & 0x8000) != 0;
        this.baseIndex = packed & 0x7FFF;
        this.widths = new byte[224];
        this.selected = Integer.MAX_VALUE;
        for (int ch = 1; ch < 224; ch++) {
            int idx = (ch + this.baseIndex) << 2;
            int idxHi = idx + 896;
            int w1 = source.offsetX(idx);
            int w2 = source.offsetX(idxHi);
            int e1 = w1 + source.width(idx);
            int e2 = w2 + source.width(idxHi);
            // With an empty second frame or fixed pitch only the main frame counts; otherwise both
            // are spanned, e.g. 0..5 and 2..8 give 8-0-1=7.
            if (w2 != e2 && !this.fixedPitch) {
                int lo = w1 < w2 ? w1 : w2;
                int hi = e1 > e2 ? e1 : e2;
                this.widths[ch] = (byte) (hi - lo - 1);
            } else {
                this.widths[ch] = (byte) (e1 - w1 - 1);
            }
        }
        // Space and control codes get two thirds of the width of A, minus one: 9 gives 18/3-1=5.
        this.widths[0x80] = this.widths[0] = (byte) ((this.widths[0x21] << 1) / 3 - 1);
    }

    public final void adjustWidths(int value) {
        // Widths shift by value minus the previous setting, taken as -1 when none: a first call
        // with 2 adds 3 to each.
        int delta = getSelected(-1) - value;
        this.selected = value;
        for (int ch = 1; ch < 224; ch++) {
            this.widths[ch] -= delta;
        }
    }

    public final int getSelected(int i) {
        if (this.selected == Integer.MAX_VALUE) {
            return -1;
        }
        return this.selected;
    }

    static int toGlyphIndex(int i) {
        int c = i & 0xFF;
        int g = c - 0x20;
        if (c < 0x20) {
            g = 0;
        }
        return g;
    }

    final int drawText(Graphics graphics, byte[] text, int offset, int length, int x, int y, boolean condensed) {
        byte spacing = Engine.charSpacing;
        int firstChar = text[offset] & 0xFF;
        int glyph;
        int minWidth;
        // The first glyph's smallest x offset is subtracted from every draw position; space and
        // control codes use the offset of A.
        if ((glyph = toGlyphIndex(firstChar)) == 0) {
            minWidth = ActorManager.frameTable.offsetX((this.baseIndex + toGlyphIndex(0x41)) << 2);
        } else {
            int w = ActorManager.frameTable.offsetX((this.baseIndex + glyph) << 2);
            if (this.fixedPitch) {
                minWidth = w;
            } else {
                int w2 = ActorManager.frameTable.offsetX(this.baseIndex + glyph + 224 << 2);
                minWidth = w < w2 ? w : w2;
            }
        }
        int offsetX = -minWidth;
        int end = length + offset;
        for (int p = offset; p < end && text[p] != 0; p++) {
            int gi;
            // Byte 0x9C is neither drawn nor advanced.
            if ((gi = toGlyphIndex(text[p])) != 0x7C) {
                int idx = (gi + this.baseIndex) << 2;
                if (ActorManager.frameTable.width(idx) != 0) {
                    ActorManager.frameTable.drawFrame(graphics, idx, x + offsetX, y);
                    ActorManager.frameTable.drawFrame(graphics, idx + 896, x + offsetX, y);
                }
                // Condensed text advances every character by the width of glyph 16, the digit 0.
                x += (condensed ? this.widths[16] : this.widths[gi]) + spacing;
            }
        }
        return x;
    }

    final int charWidth(int i) {
        return this.widths[toGlyphIndex(i)] + Engine.charSpacing;
    }

    final int getLineHeight() {
        // The height of A times 10/8: 16 gives 160>>3=20.
        return (ActorManager.frameTable.height(((this.baseIndex + 0x41) - 0x20) << 2) * 10) >> 3;
    }
}
