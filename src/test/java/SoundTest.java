/*
 * Builds two silent WAV resources and a sound map, runs an actor with a scripted body for a tick,
 * then uses NullSoundCard to check which clip is playing and that the next tick stops it. The clip
 * lengths tell the resources apart: 800 frames for resource 0 and 1600 for resource 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.Test;

/**
 * Sounds through SoundPlayer and MicroEmulator's players, heard on the stand-in sound card.
 * s.map names resource 1 for track 0 and resource 0 for track 1; resource n is n + 1 tenths of a
 * second long at 8000 frames a second.
 */
public class SoundTest {
    private static void sounds() throws Exception {
        Phone.put("s.map", new byte[] {2, 1, 0, 2, 7, 7});
        for (int n = 0; n < 2; n++) {
            int frames = 800 * (n + 1);
            AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            // 16-bit mono makes each frame two bytes, so frames * 2 zero bytes give exactly that
            // many frames of silence, and the stream length puts the same count in the WAV header.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
                    AudioFileFormat.Type.WAVE, wav);
            Phone.put(Integer.toString(n), wav.toByteArray());
        }
    }

    @Test
    public void aTrackPlaysTheResourceItNamesUntilStopped() throws Exception {
        sounds();
        Fn body = new Fn(1, false, 8);
        body.call(1104, 1).call(1111, 0).call(103).call(1101, 0).call(103).jump(21, 0, -3);
        Stage.play(Stage.plain(), Stage.spawning(body));
        Phone.tick();
        List<Clip> playing = NullSoundCard.playing();
        assertEquals(1, playing.size());
        // 1600 frames is resource 1, the resource that s.map names for track 0.
        assertEquals(1600, playing.get(0).getFrameLength());
        Phone.tick();
        // playing() returns a copy, so the snapshot taken above still holds the clip, while this
        // fresh call must find none.
        assertTrue(NullSoundCard.playing().isEmpty());
    }

    @Test
    public void aLoopingTrackGoesOnAndNothingPlaysWithSoundOff() throws Exception {
        sounds();
        Fn body = new Fn(1, false, 8);
        body.call(1104, 1).call(1103, 2).call(1111, 1).call(103)
                .call(1101, 0).call(1103, 1).call(1104, 0).call(1111, 0).call(103).call(1104, 1).call(103).jump(21, 0, -3);
        Stage.play(Stage.plain(), Stage.spawning(body));
        Phone.tick();
        // Resource 0 lasts 100 ms, so a clip still listed after 300 ms has not ended after a
        // single pass.
        Thread.sleep(300);
        List<Clip> playing = NullSoundCard.playing();
        assertEquals(1, playing.size());
        assertEquals(800, playing.get(0).getFrameLength());
        Phone.tick();
        assertTrue(NullSoundCard.playing().isEmpty());
    }
}
