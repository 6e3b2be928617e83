package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.NtpResult;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.playlist.Playlist;
import uk.co.oblero.onelan.player.model.playlist.PlaylistEntry;
import uk.co.oblero.onelan.player.model.playlist.SimpleItem;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Decides which screen shows the playlist's current item and starts it. The checks are
 * ChannelManager's, in order: readiness (licence first), playlist validation, then the target for
 * the current item. Decisions run on the main thread; calls from other threads are queued there,
 * and reset drops a queued one.
 */
public class PlaybackDecider {
    public static final String TAG = LogCategories.LogCategory.PLAYER.toString();

    /**
     * A playback screen that is already in the task is brought back (everything above it closes)
     * and gets the new decision through onNewIntent and onResume.
     */
    static final int START_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    private static PlaybackDecider instance;
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlaybackDecider(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new PlaybackDecider(context.getApplicationContext());
    }

    public static PlaybackDecider getInstance() {
        return instance;
    }

    public static void decideAndPlay() {
        final PlaybackDecider decider = getInstance();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            decider.decide();
        } else {
            // Repeated calls before the main thread gets to it make one decision.
            decider.handler.removeCallbacks(PlaybackDecideRunnable.getInstance());
            decider.handler.post(PlaybackDecideRunnable.getInstance());
        }
    }

    /**
     * Drops a decision queued from another thread and not yet run.
     */
    public void reset() {
        logger.logDebug(TAG, "Clearing queued playback decisions");
        handler.removeCallbacks(PlaybackDecideRunnable.getInstance());
    }

    private void decide() {
        final ChannelManager manager = ChannelManager.getInstance();
        // Each advance_to item passed moves the playlist on; a full round of them without a
        // playable target ends on the landing screen.
        for (int hops = 0; ; hops++) {
            Result<Void> check = manager.checkPlaybackReadiness();
            if (check.isSuccess()) {
                check = manager.validatePlaylist();
            }
            if (!check.isSuccess()) {
                showLanding(check.getMessage());
                return;
            }

            final NtpResult target = manager.resolvePlaybackTarget();
            if (target.isSuccess() && target.getObject() instanceof Class) {
                final Class<?> screen = (Class<?>) target.getObject();
                logger.logInfo(TAG, "Starting " + screen.getSimpleName() + " for the current item");
                manager.setLastErrorMessage(null);
                context.startActivity(new Intent(context, screen).addFlags(START_FLAGS));
                return;
            } else if (target.isSuccess()) {
                final Playlist playlist = manager.getPlaylist();
                if (hops >= playlist.getItems().size()) {
                    showLanding("No playable item found after following the advance_to items of the playlist");
                    return;
                }
                advanceTo(playlist);
            } else if (target.getOffset() != null) {
                ErrorPlaybackActivity.startWithDuration(context, target.getMessage(), target.getOffset());
                return;
            } else {
                showLanding(target.getMessage());
                return;
            }
        }
    }

    /**
     * The current item is an advance_to item, whose title holds the rendezvous name. The playlist
     * goes to that rendezvous, or past this item when there is none to go to.
     */
    private void advanceTo(Playlist playlist) {
        final PlaylistEntry current = playlist.getCurrent();
        final String rendezvous = current instanceof SimpleItem ? ((SimpleItem) current).getTitle() : null;
        if (playlist.navigateToRendezvous(rendezvous)) {
            logger.logInfo(TAG, "Advanced to rendezvous '" + rendezvous + "'");
        } else {
            logger.logWarning(TAG, "Could not advance to rendezvous '" + rendezvous + "', moving to the next item");
            playlist.next();
        }
    }

    private void showLanding(String reason) {
        logger.logInfo(TAG, "Nothing can be played, showing the landing screen: " + reason);
        context.startActivity(new Intent(context, LandingActivity.class).addFlags(START_FLAGS));
    }
}
