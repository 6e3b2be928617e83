package uk.co.oblero.onelan.player.UserInterface.Playback;

/**
 * One shared task that runs PlaybackDecider.decideAndPlay, so it can be posted to a handler and
 * removed from it again by the same reference.
 */
public class PlaybackDecideRunnable implements Runnable {
    private static final PlaybackDecideRunnable instance = new PlaybackDecideRunnable();

    private PlaybackDecideRunnable() {
    }

    public static Runnable getInstance() {
        return instance;
    }

    @Override
    public void run() {
        PlaybackDecider.decideAndPlay();
    }
}
