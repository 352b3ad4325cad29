/**
 * Starts a sound track on its own thread.
 */
final class TrackStarter extends Thread {
    private int track;
    private SoundPlayer player;

    TrackStarter(int track, SoundPlayer player) {
        this.track = track;
        this.player = player;
    }

    public void run() {
        // This runs on the new thread, so whoever starts it does not wait.
        this.player.startTrack(this.track);
    }
}
