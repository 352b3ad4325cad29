import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Starts the program once in MicroEmulator's headless phone, with the tests' classes as the
 * MIDlet's, then lets a test boot a script of its own and tick the game as MainLoop does.
 */
final class Phone {
    static final int NAME = 1;
    private static boolean started;
    /** What the program had done when it quit: the ticks its actor counted and the first text. */
    static Object startTicks;
    static String startText;

    /** Writes a resource where the class path finds it ahead of the shipped ones. */
    static void put(String name, byte[] bytes) {
        try {
            // This is the directory the test classes load from, so a file written there is found
            // as a resource.
            File dir = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(bytes);
            }
        } catch (Exception e) {
            // Failing to write fails the test at once rather than booting a stale script.
            throw new AssertionError(e);
        }
    }

    /**
     * The boot script: main makes a class whose constructor counts ticks in global NAME,
     * yielding after each, and quits at the third; then main spawns it.
     */
    static synchronized void start() throws Exception {
        // The emulator is booted once per process, and later tests reuse it.
        if (started) {
            return;
        }
        started = true;
        Fn actor = new Fn(1, false, 4);
        int name = actor.str(NAME, "ticks");
        int one = actor.num(1);
        int three = actor.num(3);
        // The last jump goes back 10 to instruction 0. While the count is below 3, the jump after
        // the comparison skips the two instructions of host 1201, so the quit comes on the third
        // tick.
        actor.opx(2, 1, name).op(11, 1, 1, Fn.K + one).opx(3, 1, name)
                .op(23, 1, 1, Fn.K + three).jump(21, 0, 2).host(1201, 2)
                .host(103, 2).jump(21, 0, -10);
        Fn main = new Fn(0, false, 4);
        int zero = main.num(0);
        // The constructor is stored in the class under string id 301, "new", before 102 gets the
        // class.
        main.opx(7, 0, zero).opx(3, 0, main.str(NAME, "ticks"))
                .host(101, 0).opx(34, 1, main.fn(actor)).op(5, 0, Fn.K + main.str(301, "new"), 1)
                .host(102, 1, 0).op(28, 0, 1, 0);
        put("scripts0.dat", main.chunk(0));
        Texts.put("txt.dat", "hello", "");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "MainLoop"});
        // Waits up to 200 * 50 ms = 10 s for the program to quit on its own.
        for (int i = 0; i < 200 && CGame.running; i++) {
            Thread.sleep(50);
        }
        // null means the program never quit, which sets a hang apart from a wrong count.
        startTicks = CGame.running ? null : global(NAME);
        startText = Engine.getText(0);
        // The screen shows CGame again, as while the program ran, so that 728's refresh paints.
        javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).setCurrent(CGame.instance);
    }

    /** Boots a main function of the test's own, as MainLoop's start does after the first one. */
    static void boot(Fn main) throws Exception {
        boot(main.chunk(0));
    }

    static void boot(byte[] chunk) throws Exception {
        // The first boot also runs the shipped start, so it must come before this test's chunk
        // replaces the file.
        start();
        put("scripts0.dat", chunk);
        Engine.loadTexts(ActorManager.textFileName);
        // State left by the quit or by an earlier test is reset before initialize runs the new
        // main.
        CGame.running = true;
        Engine.paused = false;
        Script.skipFrame = false;
        ActorManager.initialize();
    }

    /** One tick of MainLoop's loop, then the frame that paint shows. */
    static Image tick() {
        InputState.advance();
        ActorManager.drawActors();
        return paint();
    }

    /** What CGame paints now. */
    static Image paint() {
        Image image = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        CGame.instance.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** A global as a number, or the object it holds. */
    static Object global(int id) {
        Object value = Script.globals.get(id);
        // Numbers, booleans and string ids read as second / 4096: 6144 gives 1.5 and true gives
        // 1.0. Objects come back as they are.
        return value instanceof IntPair ? ((IntPair) value).second / 4096.0 : value;
    }
}
