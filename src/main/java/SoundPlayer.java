/*
 * Plays numbered sound tracks through Java ME media Players. The constructor reads /s.map, a count
 * and one resource number per track, then a count and one type code per resource, and unless flag
 * 0x80 is set preloads one Player per resource. play filters requests by the static flags, stops
 * or releases the playing Player and starts the track directly or on a TrackStarter thread.
 * startTrack builds a Player from the track's resource into the static current. pending drops new
 * requests while a threaded start is under way.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static int loopCount;
    private static int flags;
    private static volatile boolean pending = false;
    private Player[] players;
    private static volatile Player current;
    private static byte[] trackIndex;
    private static byte[] trackTypes;
    private static byte trackCount;
    private static byte typeCount;
    private static String mimeType = "0";
    private int currentIndex = -1;
    private int lastIndex = -1;
    private static int volume = 100;

    public SoundPlayer() {
        try {
            InputStream stream = Engine.openResource("/s.map");
            // Any read failure returns at once, skipping preloading and the loopCount and volume
            // defaults.
            trackIndex = new byte[trackCount = (byte) stream.read()];
            for (int i = 0; i < trackCount; i++) {
                trackIndex[i] = (byte) stream.read();
            }
            trackTypes = new byte[typeCount = (byte) stream.read()];
            for (int i = 0; i < typeCount; i++) {
                trackTypes[i] = (byte) stream.read();
            }
            stream.close();
        } catch (Exception ex) {
            return;
        }
        // Bit 0x80 skips preloading; otherwise each resource is realized with the game's listener
        // and also prefetched under bit 2, and the first failure ends the loop, leaving later
        // slots null so play ignores their tracks.
        if ((flags & 0x80) == 0) {
            this.players = new Player[typeCount];
            for (int i = 0; i < typeCount; i++) {
                chooseMimeType(i);
                try {
                    InputStream stream = Engine.openResource("/" + Integer.toString(i));
                    this.players[i] = Manager.createPlayer(stream, mimeType);
                    this.players[i].realize();
                    this.players[i].addPlayerListener(CGame.listener);
                    if ((flags & 2) != 0) {
                        this.players[i].prefetch();
                    }
                } catch (Exception ex) {
                    break;
                }
            }
        }
        loopCount = 1;
        volume = 100;
    }

    // Maps the type code of a sound to its MIME type; other codes keep the previous one
    private static void chooseMimeType(int index) {
        switch (trackTypes[index]) {
            case 3:
                mimeType = "audio/x-tone";
                return;
            case 4:
            case 5:
                return;
            case 6:
                mimeType = "audio/midi";
                return;
            case 7:
                mimeType = "audio/x-wav";
                return;
            case 8:
                mimeType = "audio/mpeg";
                return;
            case 9:
                mimeType = "audio/amr";
                break;
        }
    }

    public final void play(int index) {
        // Requests are dropped when no resources are listed, the index is past the track table, or
        // a start is pending.
        if (typeCount == 0) {
            return;
        }
        if (index >= trackCount) {
            return;
        }
        if (pending) {
            return;
        }
        if (index < 0) {
            // A negative index stops the current player when it is started, and does nothing else.
            if (current != null && current.getState() == Player.STARTED) {
                stopCurrent();
            }
            return;
        }
        byte track;
        // Tracks whose resource number is negative or not below typeCount are ignored.
        if ((track = trackIndex[index]) >= 0 && track < typeCount) {
            if ((flags & 0x80) == 0 && (this.players == null || this.players[track] == null)) {
                return;
            }
            // With something playing, bit 8 leaves a started Player running and drops the request,
            // and bit 0x80 closes it; otherwise, with flags of 32 or more, bit 0x40 stops it and
            // bit 0x20 deallocates it when its resource differs from lastIndex.
            if (current != null || this.currentIndex >= 0) {
                if ((flags & 8) != 0 && current.getState() == Player.STARTED) {
                    return;
                }
                if ((flags & 0x80) != 0) {
                    closeCurrent();
                } else if (flags >= 32) {
                    if ((flags & 0x40) != 0) {
                        stopCurrent();
                    }
                    if ((flags & 0x20) != 0 && this.lastIndex != track) {
                        try {
                            if (current != null) {
                                current.deallocate();
                            }
                        } catch (Exception ex) {}
                    }
                }
            }
            // Bit 4 sets pending and hands the start to a TrackStarter thread; startTrack clears
            // pending when it finishes.
            if ((flags & 4) == 0) {
                startTrack(index);
                return;
            }
            pending = true;
            new TrackStarter(index, this).start();
            return;
        }
    }

    public final void startTrack(int index) {
        if (current != null) {
            closeCurrent();
        }
        // A new Player is built only when closing left current null.
        if (current == null) {
            chooseMimeType(trackIndex[index]);
            try {
                InputStream stream = Engine.openResource("/" + Integer.toString(trackIndex[index]));
                current = Manager.createPlayer(stream, mimeType);
                // realize and prefetch failures are ignored; start is still attempted below.
                try {
                    current.realize();
                    current.prefetch();
                } catch (Exception ex) {}
                current.addPlayerListener(CGame.listener);
                stream.close();
                System.gc();
            } catch (Exception ex) {}
            // Clearing pending here keeps a failed creation from blocking later play calls.
            if (current == null) {
                pending = false;
                return;
            }
            try {
                current.getControl("MIDIControl");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        VolumeControl control;
        // The static volume and loop count are applied on every start.
        if ((control = (VolumeControl) current.getControl("VolumeControl")) != null) {
            control.setLevel(volume);
        }
        current.setLoopCount(loopCount);
        try {
            current.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // pending is cleared even when start throws.
        pending = false;
    }

    /**
     * Exceptions, including a null current, are printed and swallowed.
     */
    public static void stopCurrent() {
        try {
            current.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * current is cleared only when close succeeds; errors are swallowed.
     */
    private static void closeCurrent() {
        try {
            if (current != null) {
                current.close();
                current = null;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The first exception ends the loop silently, leaving later preloaded Players as they were.
     */
    public final void stopAll() {
        try {
            if (current != null && current.getState() == Player.STARTED) {
                current.stop();
            }
            for (int i = 0; i < typeCount; i++) {
                if (this.players != null && this.players[i] != null && this.players[i].getState() == Player.STARTED) {
                    this.players[i].stop();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void setLoopCount(int count) {
        loopCount = count;
    }

    public static void setFlags(int i) {
        flags = 31;
    }
}
