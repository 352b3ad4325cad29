/*
 * Holds the engine's static state and the routines that fill and use it. Resources are read as raw
 * bytes, PNGs can have their palette chunk swapped before decoding, and the text table keeps every
 * string in one byte array with fixed-size slots. A map is loaded by calling loadLayer for layer 0
 * and optionally layer 1, then setupMap, then buildLayers, which turns the cells into per-layer
 * lists of tiles to paint. Drawing calls only record entries into the list that beginFrame
 * selected. paintFrames, called from the canvas, paints the tile layers and overlays, then replays
 * the list that showBuffer selected.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine's shared state: settings, the view, resources, the text table, the map and the three
 * recorded display lists that paint replays.
 */
abstract class Engine {
    public static final int saveDataSize = 512;
    public static final int maxActors = 64;
    public static boolean effectsEnabled = true;
    public static boolean singleActorMode = false;
    public static int focusedActor;
    public static int chainedActor = -1;
    public static boolean loading;
    public static boolean loadingScreen;
    public static boolean savingScreen;
    public static int loadProgress;
    public static boolean inputLocked;
    public static boolean screenDirty;
    public static int levelTicks;
    public static int mapDepth;
    public static int cameraZ;

    public static int screenWidth;
    public static int screenHeight;
    public static int scaleX = 1;
    public static int scaleY = 1;
    public static int cameraX;
    public static int cameraY;
    public static int ambient;
    public static boolean drawingEnabled;
    public static volatile boolean paused;
    public static int cursorX;
    public static int cursorY;

    public static byte[] stringChars;
    public static int[] stringStarts;
    public static int[] stringLengths;
    public static BitmapFont font;
    public static byte charSpacing;

    public static int tileWidth;
    public static int tileHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int cellCount;
    public static byte[] tileTypes;
    public static byte[] tileFlagsB;
    public static short[] tileFlagsS;
    /**
     * True when every layer 0 value fits in a signed byte; setupMap then fills tileFlagsB and
     * leaves tileFlagsS null, and otherwise the reverse.
     */
    public static boolean useByteTiles;
    public static boolean noTileSet;
    /**
     * Indexed by layer, 0 or 1; each layer is columns * rows cells in row-major order.
     */
    public static short[][] mapCells;
    /**
     * Per layer: the cell indices that hold a tile, their tile values, and how many entries of
     * each array are in use.
     */
    public static int[][] layerIndices;
    public static short[][] layerAttributes;
    public static int[] layerCounts;
    public static Image tileSetImage;
    public static int tileSetColumns;
    public static boolean effectLayerPresent;
    public static Image effectImage;
    public static int effectColumns;
    public static Image overlayImage;
    public static int overlayColumns;
    public static int overlayTileCount;
    public static Sprite[] overlays = new Sprite[0];
    /**
     * Three shorts per overlay: x, y and frame, in the order loadLayer reads them and buildLayers
     * uses them.
     */
    private static short[] overlayData = new short[0];

    // Each recorded entry is kind, six arguments and the colour.
    private static final int ENTRY = 8;
    /**
     * Three display lists, each with room for 32 entries at first and doubled by record when full.
     */
    private static int[][] lists = new int[3][ENTRY * 32];
    private static int[] listCounts = new int[3];
    /**
     * record writes to list recording and paintFrames reads list showing. nextRecording becomes
     * recording only at the next beginFrame. Since showing starts at 0 and recording at 1, nothing
     * recorded is painted until showBuffer switches lists.
     */
    private static int recording = 1;
    private static int showing = 0;
    private static int nextRecording = 1;
    private static int[] renderParams = {100, 100, 100};

    /**
     * Class.getResourceAsStream resolves a path that starts with "/" from the root of the class
     * path and returns null when the resource is absent.
     */
    public static InputStream openResource(String path) {
        return Engine.class.getResourceAsStream(path);
    }

    /**
     * Reads the whole stream in 1 KB pieces until read reports no more bytes; a missing resource
     * gives null rather than an exception.
     */
    private static byte[] readResource(String path) throws IOException {
        InputStream in = openResource(path);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static int readInt(InputStream in) throws IOException {
        return readNumber(in, 4);
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        writeNumber(out, value, 4);
    }

    /**
     * Big-endian: the bytes 0x01 0x02 0x03 0x04 give 0x01020304.
     */
    private static int readNumber(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value = value << 8 | in.read();
        }
        return value;
    }

    /**
     * Most significant byte first. OutputStream.write keeps only the low 8 bits, so 258 written
     * with two bytes gives 1 and then 2.
     */
    private static void writeNumber(OutputStream out, int value, int bytes) throws IOException {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(value >> (i << 3));
        }
    }

    /**
     * A length in lengthBytes bytes, then each character in charBytes bytes; writeString writes
     * the same layout.
     */
    public static String readString(InputStream in, int lengthBytes, int charBytes) throws IOException {
        int length = readNumber(in, lengthBytes);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < length; i++) {
            text.append((char) readNumber(in, charBytes));
        }
        return text.toString();
    }

    public static void writeString(OutputStream out, String s, int lengthBytes, int charBytes) throws IOException {
        writeNumber(out, s.length(), lengthBytes);
        for (int i = 0; i < s.length(); i++) {
            writeNumber(out, s.charAt(i), charBytes);
        }
    }

    /**
     * Masks each byte so that high bytes do not sign-extend when PNG chunk lengths are read.
     */
    private static int pngInt(byte[] png, int at) {
        return (png[at] & 255) << 24 | (png[at + 1] & 255) << 16 | (png[at + 2] & 255) << 8 | png[at + 3] & 255;
    }

    /**
     * Walks the PNG chunks, starting after the 8-byte signature. Each chunk is a 4-byte length, a
     * 4-byte type, the data and a 4-byte CRC, so the next one starts length + 12 bytes later.
     * Returns where the PLTE chunk starts, or -1.
     */
    private static int findPalette(byte[] png) {
        for (int at = 8; at + 8 <= png.length; at += pngInt(png, at) + 12) {
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                return at;
            }
        }
        return -1;
    }

    /**
     * Loads a PNG; with a palette path, that PNG's PLTE chunk replaces this one's.
     */
    public static Image loadImage(String path, String palettePath) {
        try {
            byte[] bytes = readResource(path);
            if (bytes == null) {
                return null;
            }
            byte[] source = palettePath == null ? null : readResource(palettePath);
            int at = findPalette(bytes);
            int from = source == null ? -1 : findPalette(source);
            // The splice happens only when both files have a palette; otherwise the image loads
            // unchanged. Example: a 1000-byte file whose PLTE holds 48 bytes (a 60-byte chunk),
            // given a source palette of 96 bytes (a 108-byte chunk), becomes 1000 - 60 + 108 =
            // 1048 bytes.
            if (at >= 0 && from >= 0) {
                int oldLength = pngInt(bytes, at) + 12;
                int newLength = pngInt(source, from) + 12;
                byte[] joined = new byte[bytes.length - oldLength + newLength];
                System.arraycopy(bytes, 0, joined, 0, at);
                System.arraycopy(source, from, joined, at, newLength);
                System.arraycopy(bytes, at + oldLength, joined, at + newLength, bytes.length - at - oldLength);
                bytes = joined;
            }
            return Image.createImage(bytes, 0, bytes.length);
        } catch (IOException e) {
            Debug.log(new StringBuffer().append("could not load ").append(path).toString());
            return null;
        }
    }

    public static void refresh() {
        CGame.instance.refresh();
    }

    /**
     * Centres the view on a world pixel, kept inside the map.
     */
    public static void moveTo(int x, int y) {
        // Example: a screen 240 wide and a map of 100 tiles of 16 pixels (1600 wide). x = 100
        // gives -20, so 0. x = 1590 gives 1470, limited to 1600 - 240 = 1360.
        cameraX = clamp(x - (screenWidth >> 1), mapWidth * tileWidth - screenWidth);
        cameraY = clamp(y - (screenHeight >> 1), mapHeight * tileHeight - screenHeight);
    }

    /**
     * The upper bound is applied first. When the map is smaller than the screen, max is negative
     * and the result is 0.
     */
    private static int clamp(int value, int max) {
        if (value > max) {
            value = max;
        }
        return value < 0 ? 0 : value;
    }

    /**
     * The file is an int count, then each string as a short length and its bytes. A missing file
     * leaves the current table as it was.
     */
    public static void loadTexts(String name) {
        InputStream in = openResource(new StringBuffer().append("/").append(name).toString());
        if (in == null) {
            return;
        }
        try {
            DataInputStream data = new DataInputStream(in);
            int count = data.readInt();
            ByteArrayOutputStream chars = new ByteArrayOutputStream();
            // One extra start, so string i's slot always ends at stringStarts[i + 1], even for the
            // last string.
            stringStarts = new int[count + 1];
            stringLengths = new int[count];
            for (int i = 0; i < count; i++) {
                stringStarts[i] = chars.size();
                // -1 means the length is not yet known; stringLength computes it and caches it.
                stringLengths[i] = -1;
                byte[] bytes = new byte[data.readShort()];
                data.readFully(bytes);
                chars.write(bytes, 0, bytes.length);
            }
            stringStarts[count] = chars.size();
            stringChars = chars.toByteArray();
            data.close();
        } catch (IOException e) {
            Debug.log(new StringBuffer().append("could not read ").append(name).toString());
        }
    }

    /**
     * A string ends at its first zero byte or at the end of its slot. This lets setText store text
     * shorter than the slot.
     */
    private static int textEnd(int i) {
        int end = stringStarts[i];
        while (end < stringStarts[i + 1] && stringChars[end] != 0) {
            end++;
        }
        return end;
    }

    public static String getText(int i) {
        return new String(stringChars, stringStarts[i], textEnd(i) - stringStarts[i]);
    }

    /**
     * Text is cut to the slot size and stores one byte per character, the low 8 bits. The zero
     * terminator is written only when there is room. The cached length is reset because the text
     * may have changed.
     */
    public static void setText(int i, String s) {
        int at = stringStarts[i];
        for (int c = 0; c < s.length() && at < stringStarts[i + 1]; c++) {
            stringChars[at++] = (byte) s.charAt(c);
        }
        if (at < stringStarts[i + 1]) {
            stringChars[at] = 0;
        }
        stringLengths[i] = -1;
    }

    public static int stringLength(int i) {
        if (stringLengths[i] == -1) {
            stringLengths[i] = textEnd(i) - stringStarts[i];
        }
        return stringLengths[i];
    }

    /**
     * Copies into dst the words of src from character start that fit in width pixels, and returns
     * where the rest of src starts.
     */
    public static int wrapText(int start, int dst, int src, int width) {
        String text = getText(src);
        int end = start;
        int used = 0;
        int at = start;
        // Example with 6-pixel characters, "go to bed" and width 30: the space at 2 sets end to 3,
        // and the loop stops at the space at 5, where the total reaches 36. dst becomes "go " and
        // 3 is returned.
        while (at < text.length() && (used += font.charWidth(text.charAt(at))) <= width) {
            if (text.charAt(at++) == ' ') {
                end = at;
            }
        }
        // When the rest of the text fits, its last word is taken without needing a space after it.
        // When the first word does not fit, end stays at start: dst is emptied and start is
        // returned.
        if (at == text.length()) {
            end = at;
        }
        setText(dst, text.substring(start, end));
        return end;
    }

    /**
     * Sums the font widths of at most count characters, stopping at the string's end.
     */
    private static int textWidth(int i, int count) {
        int width = 0;
        for (int at = stringStarts[i]; at < textEnd(i) && count-- > 0; at++) {
            width += font.charWidth(stringChars[at]);
        }
        return width;
    }

    public static int stringWidth(int i) {
        return font == null ? 0 : textWidth(i, Integer.MAX_VALUE);
    }

    public static int stringHeight(int i) {
        // Every string gets the same height, the font's line height.
        return font == null ? 0 : font.getLineHeight();
    }

    /**
     * With no tile set, the empty 100 x 100 map of 16-pixel cells that loadLevel sized.
     */
    public static void setupMap() {
        cellCount = mapWidth * mapHeight;
        scaleX = tileWidth;
        scaleY = tileHeight;
        if (noTileSet) {
            tileTypes = new byte[cellCount];
            tileFlagsB = new byte[cellCount];
            useByteTiles = true;
            overlayData = new short[0];
            overlays = new Sprite[0];
            return;
        }
        // Any layer 0 value above 127 (200, for example) makes the whole layer use shorts.
        short[] tiles = mapCells[0];
        useByteTiles = true;
        for (int i = 0; i < cellCount; i++) {
            if (tiles[i] > 127) {
                useByteTiles = false;
            }
        }
        tileFlagsB = useByteTiles ? new byte[cellCount] : null;
        tileFlagsS = useByteTiles ? null : new short[cellCount];
        for (int i = 0; i < cellCount; i++) {
            if (useByteTiles) {
                tileFlagsB[i] = (byte) tiles[i];
            } else {
                tileFlagsS[i] = tiles[i];
            }
        }
    }

    /**
     * Reads a layer file; layer 0 also gives the map's sizes, cell types and overlays.
     */
    public static boolean loadLayer(String name, int layer) {
        InputStream in = openResource(new StringBuffer().append("/").append(name).toString());
        if (in == null) {
            return false;
        }
        try {
            // The layout is five shorts (tile width, tile height, columns, rows, depth), then
            // columns * rows shorts of cells. Layer 0 is followed by one type byte per cell and
            // the overlays.
            DataInputStream data = new DataInputStream(in);
            int width = data.readShort();
            int height = data.readShort();
            int columns = data.readShort();
            int rows = data.readShort();
            int depth = data.readShort();
            short[] tiles = new short[columns * rows];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = data.readShort();
            }
            // Created with two slots on first use, so layer must be 0 or 1.
            if (mapCells == null) {
                mapCells = new short[2][];
            }
            mapCells[layer] = tiles;
            if (layer == 0) {
                tileWidth = width;
                tileHeight = height;
                mapWidth = columns;
                mapHeight = rows;
                mapDepth = depth;
                tileTypes = new byte[tiles.length];
                data.readFully(tileTypes);
                // A short count, then three shorts for each overlay.
                overlayData = new short[data.readShort() * 3];
                for (int i = 0; i < overlayData.length; i++) {
                    overlayData[i] = data.readShort();
                }
            }
            data.close();
            return true;
        } catch (IOException e) {
            Debug.log(new StringBuffer().append("could not read ").append(name).toString());
            return false;
        }
    }

    /**
     * Makes the layers' lists of the cells that hold a tile, then the overlays over them.
     */
    public static void buildLayers() {
        // Needs setupMap to have run first, because layer 0 comes from tileFlagsB or tileFlagsS.
        // overlayImage must already be loaded when overlays are present.
        rebuildMap();
        // No overlays are made when overlayTileCount is 0, whatever the layer file listed.
        overlays = new Sprite[overlayTileCount == 0 ? 0 : overlayData.length / 3];
        for (int i = 0; i < overlays.length; i++) {
            overlays[i] = new Sprite(overlayImage, tileWidth, tileHeight);
            overlays[i].setPosition(overlayData[i * 3], overlayData[i * 3 + 1]);
            overlays[i].setFrame(overlayData[i * 3 + 2]);
        }
    }

    public static void rebuildMap() {
        // Sized to cellCount so that a layer with a tile in every cell still fits. Entries are
        // kept in ascending cell order.
        layerIndices = new int[2][cellCount];
        layerAttributes = new short[2][cellCount];
        layerCounts = new int[2];
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < cellCount; i++) {
                int tile;
                if (layer == 0) {
                    tile = useByteTiles ? tileFlagsB[i] : tileFlagsS[i];
                } else {
                    tile = mapCells != null && mapCells[1] != null && i < mapCells[1].length ? mapCells[1][i] : 0;
                }
                // Only positive values are tiles; paintLayer subtracts one to find the sheet cell.
                if (tile > 0) {
                    layerIndices[layer][layerCounts[layer]] = i;
                    layerAttributes[layer][layerCounts[layer]++] = (short) tile;
                }
            }
        }
    }

    public static void resetView() {
        // Empties all three lists and makes list 1 the recording list again; the shown list is
        // left as it was.
        listCounts[0] = listCounts[1] = listCounts[2] = 0;
        recording = nextRecording = 1;
    }

    public static void beginFrame() {
        // The list chosen by renderBuffer takes over here, not when renderBuffer is called.
        // Emptying it makes each frame replace the last one instead of adding to it.
        recording = nextRecording;
        listCounts[recording] = 0;
        drawingEnabled = true;
    }

    public static void renderBuffer(int n) {
        nextRecording = n;
    }

    public static void showBuffer(int n) {
        showing = n;
    }

    private static void record(int kind, int a, int b, int c, int d, int e, int f) {
        int at = listCounts[recording] * ENTRY;
        // Doubles when full: the 33rd entry of a 256-int list grows it to 512 ints, keeping the 32
        // entries already there.
        if (at + ENTRY > lists[recording].length) {
            int[] grown = new int[lists[recording].length << 1];
            System.arraycopy(lists[recording], 0, grown, 0, at);
            lists[recording] = grown;
        }
        int[] list = lists[recording];
        list[at] = kind;
        list[at + 1] = a;
        list[at + 2] = b;
        list[at + 3] = c;
        list[at + 4] = d;
        list[at + 5] = e;
        list[at + 6] = f;
        // The colour is the ambient value at record time; paintFrames sets it before each entry.
        list[at + 7] = ambient;
        listCounts[recording]++;
    }

    public static void drawFrame(boolean immediate, int index, int x, int y) {
        record(0, index, x, y, 0, 0, 0);
    }

    /**
     * Text: type 3 draws the whole string, type 4 its first count characters, aligned on x and y.
     */
    public static void drawShape(boolean immediate, int type, int x, int y, int alignX, int alignY, int string, int count) {
        record(type, x, y, alignX, alignY, string, count);
    }

    /**
     * Shape 6 is a filled box, 7 its outline and 13 a line from (x, y) to (x + w, y + h).
     */
    public static void drawBox(boolean immediate, int shape, int x, int y, int w, int h) {
        record(shape, x, y, w, h, 0, 0);
    }

    public static void drawPrimitive(boolean immediate, int shape, int x1, int y1, int x2, int y2) {
        record(shape, x1, y1, x2, y2, 0, 0);
    }

    public static void setRenderParam(int value, int unused, int slot) {
        renderParams[slot] = value;
    }

    public static void clearRange(int from, int to) {
        renderParams[0] = renderParams[1] = renderParams[2] = 100;
    }

    private static void paintLayer(Graphics g, int layer, Image image, int columns) {
        if (image == null || columns == 0) {
            return;
        }
        for (int i = 0; i < layerCounts[layer]; i++) {
            int cell = layerIndices[layer][i];
            // Example with mapWidth 100 and 16-pixel tiles: cell 205 is column 5, row 2, so it is
            // at (80, 32) minus the camera.
            int x = cell % mapWidth * tileWidth - cameraX;
            int y = cell / mapWidth * tileHeight - cameraY;
            // Only tiles that overlap the screen are drawn.
            if (x > -tileWidth && y > -tileHeight && x < screenWidth && y < screenHeight) {
                int tile = layerAttributes[layer][i] - 1;
                // Example with columns 8: tile value 11 becomes sheet cell 10, which is column 2,
                // row 1 of the sheet.
                g.drawRegion(image, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void paintText(Graphics g, int x, int y, int alignX, int alignY, int string, int count) {
        if (font == null) {
            return;
        }
        int width = textWidth(string, count);
        int height = font.getLineHeight();
        // Alignment 0 keeps x or y as given, 1 centres the text on it and 2 puts the right or
        // bottom edge there. The width is that of the characters actually drawn.
        x -= alignX == 1 ? width >> 1 : alignX == 2 ? width : 0;
        y -= alignY == 1 ? height >> 1 : alignY == 2 ? height : 0;
        int length = textEnd(string) - stringStarts[string];
        font.drawText(g, stringChars, stringStarts[string], count < length ? count : length, x, y, false);
    }

    public static void paintFrames(Graphics g, FrameTable table) {
        // Clears to black, then paints layer 0 tiles, layer 1 effect tiles, the overlays and the
        // shown list, so later entries paint over earlier ones.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // layerCounts stays null until rebuildMap runs, so before a map exists only the list is
        // painted.
        if (layerCounts != null) {
            paintLayer(g, 0, tileSetImage, tileSetColumns);
            paintLayer(g, 1, effectImage, effectColumns);
        }
        // Overlays are positioned in world pixels. Translating by the camera and back leaves the
        // list entries in screen coordinates.
        g.translate(-cameraX, -cameraY);
        for (int i = 0; i < overlays.length; i++) {
            overlays[i].paint(g);
        }
        g.translate(cameraX, cameraY);
        int[] list = lists[showing];
        for (int at = 0; at < listCounts[showing] * ENTRY; at += ENTRY) {
            g.setColor(list[at + 7]);
            int x = list[at + 1];
            int y = list[at + 2];
            switch (list[at]) {
                case 0:
                    // A frame entry holds the frame index, x and y.
                    table.drawFrame(g, list[at + 1], list[at + 2], list[at + 3]);
                    break;
                case 3:
                    paintText(g, x, y, list[at + 3], list[at + 4], list[at + 5], Integer.MAX_VALUE);
                    break;
                case 4:
                    paintText(g, x, y, list[at + 3], list[at + 4], list[at + 5], list[at + 6]);
                    break;
                case 6:
                    g.fillRect(x, y, list[at + 3], list[at + 4]);
                    break;
                case 7:
                    g.drawRect(x, y, list[at + 3], list[at + 4]);
                    break;
                case 13:
                    g.drawLine(x, y, x + list[at + 3], y + list[at + 4]);
                    break;
                case 14:
                    // Shape 14 is a rectangle between two corners. (10, 20) and (4, 8) give a box
                    // at (4, 8) that is 6 wide and 12 high.
                    g.drawRect(Math.min(x, list[at + 3]), Math.min(y, list[at + 4]), Math.abs(list[at + 3] - x), Math.abs(list[at + 4] - y));
                    break;
                default:
                    break;
            }
        }
    }
}
