/*
 * Provides a Java Sound mixer built from dynamic proxies. Its clips and source data lines keep
 * only their format, length and position, and a timer marks when playback ends. A static list of
 * the clips now playing lets tests see which clips run.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: a Java Sound mixer whose clips and
 * source lines take the audio and play it to nowhere, in real time, so that MicroEmulator's
 * players can be made and started. Registered in META-INF/services; not part of the program.
 */
public final class NullSoundCard extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Null sound card", "stand-in", "plays to nowhere", "1") {
    };
    private static final Line.Info[] LINES = {new Line.Info(Clip.class), new Line.Info(SourceDataLine.class)};
    private static final List<Clip> playing = new ArrayList<Clip>();
    private static final Timer clock = new Timer(true);
    private static Mixer mixer;

    /** The clips that are playing now. */
    public static synchronized List<Clip> playing() {
        return new ArrayList<Clip>(playing);
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public synchronized Mixer getMixer(Mixer.Info info) {
        if (mixer == null) {
            mixer = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, new Device(null));
        }
        return mixer;
    }

    /** The mixer (lineClass null) or one of its lines. */
    private static final class Device implements InvocationHandler {
        private final Class<?> lineClass;
        private final List<LineListener> listeners = new ArrayList<LineListener>();
        private AudioFormat format;
        private long frames;
        private long position;
        private long startedAt;
        private int loops;
        private boolean open;
        private TimerTask end;

        Device(Class<?> lineClass) {
            this.lineClass = lineClass;
        }

        public Object invoke(Object self, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (name.equals("getMixerInfo")) {
                return INFO;
            } else if (name.equals("getSourceLineInfo")) {
                return args == null || isSupported((Line.Info) args[0]) ? LINES : new Line.Info[0];
            } else if (name.equals("isLineSupported")) {
                return isSupported((Line.Info) args[0]);
            } else if (name.equals("getLine")) {
                Class<?> type = Clip.class.isAssignableFrom(((Line.Info) args[0]).getLineClass()) ? Clip.class : SourceDataLine.class;
                return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Device(type));
            } else if (name.equals("getLineInfo")) {
                return lineClass == null ? new Line.Info(Mixer.class) : new DataLine.Info(lineClass, format);
            } else if (name.equals("open")) {
                open(args);
            } else if (name.equals("addLineListener")) {
                listeners.add((LineListener) args[0]);
            } else if (name.equals("removeLineListener")) {
                listeners.remove(args[0]);
            } else if (name.equals("start") || name.equals("loop")) {
                loops = name.equals("loop") ? (Integer) args[0] : 0;
                start((Line) self);
            } else if (name.equals("stop") || name.equals("close")) {
                stop((Line) self);
                if (name.equals("close") && open) {
                    open = false;
                    event((Line) self, LineEvent.Type.CLOSE);
                }
            } else if (name.equals("isOpen")) {
                return open;
            } else if (name.equals("isRunning") || name.equals("isActive")) {
                return end != null;
            } else if (name.equals("getFormat")) {
                return format;
            } else if (name.equals("getFrameLength")) {
                return (int) frames;
            } else if (name.equals("getMicrosecondLength")) {
                return micros(frames);
            } else if (name.equals("getFramePosition") || name.equals("getLongFramePosition")) {
                return name.equals("getFramePosition") ? (Object) (int) position() : (Object) position();
            } else if (name.equals("getMicrosecondPosition")) {
                return micros(position());
            } else if (name.equals("setMicrosecondPosition") || name.equals("setFramePosition")) {
                long value = ((Number) args[0]).longValue();
                position = name.equals("setFramePosition") ? value : (long) (value * format.getFrameRate() / 1000000);
            } else if (name.equals("write")) {
                int length = (Integer) args[2];
                // write sleeps for the whole chunk's playing time, whereas a real SourceDataLine
                // blocks only until the data fits in its buffer.
                Thread.sleep(micros(length / format.getFrameSize()) / 1000);
                position += length / format.getFrameSize();
                return length;
            } else if (name.equals("getBufferSize") || name.equals("available")) {
                return format == null ? 0 : (int) format.getFrameRate() * format.getFrameSize() / 10;
            } else if (name.equals("getControls") || name.equals("getSourceLines") || name.equals("getTargetLines")) {
                // getSourceLines answers an empty array even while lines are open, unlike a real
                // mixer, which lists its open source lines.
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            } else if (name.equals("getTargetLineInfo")) {
                return new Line.Info[0];
            } else if (name.equals("getControl")) {
                throw new IllegalArgumentException("no controls");
            } else if (name.equals("equals")) {
                return self == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(self);
            } else if (name.equals("toString")) {
                return "null sound card " + (lineClass == null ? "mixer" : lineClass.getSimpleName());
            }
            // Methods not handled above, such as drain, flush or setLoopPoints, do nothing and
            // answer false, 0 or null, whereas real Java Sound lines act on them.
            return method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0 : null;
        }

        private static boolean isSupported(Line.Info info) {
            return Clip.class.isAssignableFrom(info.getLineClass()) || SourceDataLine.class.isAssignableFrom(info.getLineClass());
        }

        /** A clip takes its whole audio; a source line only its format. */
        private void open(Object[] args) throws Exception {
            if (args[0] instanceof AudioInputStream) {
                AudioInputStream stream = (AudioInputStream) args[0];
                format = stream.getFormat();
                frames = read(stream).length / format.getFrameSize();
            } else {
                format = (AudioFormat) args[0];
                frames = args.length == 4 ? (Integer) args[3] / format.getFrameSize() : 0;
            }
            position = 0;
            open = true;
        }

        private static byte[] read(InputStream in) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        private long micros(long frameCount) {
            return (long) (frameCount * 1000000.0 / format.getFrameRate());
        }

        private synchronized long position() {
            // A clip's position comes from wall-clock time since it started, not from audio
            // actually rendered as on a real clip.
            return end == null || lineClass != Clip.class ? position
                    : position + (long) ((System.currentTimeMillis() - startedAt) * format.getFrameRate() / 1000);
        }

        /** A clip plays its frames loops + 1 times, or until stopped when loops is -1. */
        private void start(final Line line) {
            synchronized (this) {
                if (end != null) {
                    return;
                }
                startedAt = System.currentTimeMillis();
                end = new TimerTask() {
                    public void run() {
                        stop(line);
                    }
                };
            }
            if (lineClass == Clip.class) {
                synchronized (NullSoundCard.class) {
                    playing.add((Clip) line);
                }
                if (loops != Clip.LOOP_CONTINUOUSLY) {
                    clock.schedule(end, Math.max(1, micros((frames - position) + frames * loops) / 1000));
                }
            }
            event(line, LineEvent.Type.START);
        }

        private void stop(Line line) {
            synchronized (this) {
                if (end == null) {
                    return;
                }
                position = Math.min(position(), frames);
                end.cancel();
                end = null;
            }
            synchronized (NullSoundCard.class) {
                playing.remove(line);
            }
            event(line, LineEvent.Type.STOP);
        }

        private void event(Line line, LineEvent.Type type) {
            for (LineListener listener : new ArrayList<LineListener>(listeners)) {
                listener.update(new LineEvent(line, type, position));
            }
        }
    }
}
