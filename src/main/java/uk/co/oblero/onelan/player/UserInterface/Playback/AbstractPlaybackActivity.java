package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.AccessCodeDialog;
import uk.co.oblero.onelan.player.model.playlist.ImageItem;
import uk.co.oblero.onelan.player.model.playlist.Playlist;
import uk.co.oblero.onelan.player.model.playlist.PlaylistEntry;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Base of the screens that show playlist items. It starts playback on resume and pauses it on
 * pause, moves on when the current item's time is up, follows channel activation (broadcast by
 * ChannelService) and opens the access code dialog on the tap gesture or a Back, Escape or Menu key.
 */
public abstract class AbstractPlaybackActivity extends Activity {
    protected static final String TAG = LogCategories.LogCategory.PLAYER.toString();
    public static final String ACTION_BEGIN_ACTIVATION = "uk.co.oblero.onelan.intent.BEGIN_ACTIVATION";
    public static final String ACTION_END_ACTIVATION = "uk.co.oblero.onelan.intent.END_ACTIVATION";

    protected final PlayerLogger logger = PlayerLogger.getInstance();
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable itemTimeout = this::skipToNext;
    private AccessCodeDialog accessCodeDialog;

    private final BroadcastReceiver activationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BEGIN_ACTIVATION.equals(intent.getAction())) {
                onBeginActivation();
            } else {
                // The active channel's files have changed: reload it, then show what is current now.
                ChannelManager.getInstance().refreshChannel();
                onEndActivation();
                showLanding();
            }
        }
    };

    /**
     * Shows the current item. Returns true when this screen plays it; otherwise the screen has
     * already handed over (to PlaybackDecider or the error screen).
     */
    protected abstract boolean startPlayback();

    protected abstract void onPlaybackPaused();

    protected abstract void onBeginActivation();

    protected abstract void onEndActivation();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessCodeDialog = new AccessCodeDialog(this, AccessCodeDialog.DestinationMode.Management);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The restricted tap corner may have been changed in the settings meanwhile.
        if (App.uiController != null) {
            App.uiController.reloadCorner(this);
        }
        final IntentFilter filter = new IntentFilter(ACTION_BEGIN_ACTIVATION);
        filter.addAction(ACTION_END_ACTIVATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(activationReceiver, filter);
        if (startPlayback()) {
            recordPlaybackTime();
            updateMediaDuration();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activationReceiver);
        clearTimeouts();
        onPlaybackPaused();
    }

    /**
     * The playlist's current item is now on screen: the item before it gets the time it played.
     */
    public void recordPlaybackTime() {
        if (!ChannelManager.getInstance().isPlaylistEmpty()) {
            ChannelManager.getInstance().getPlaylist().markCurrentStarted();
        }
    }

    /**
     * (Re)starts the timer that moves on from the current item once its time is up. Items with no
     * time stay until something else moves playback on.
     */
    public void updateMediaDuration() {
        clearTimeouts();
        final long millis = playbackMillis();
        if (millis > 0) {
            logger.debug(TAG, "Moving on from the current item in " + millis + " ms");
            timeoutHandler.postDelayed(itemTimeout, millis);
        }
    }

    public void clearTimeouts() {
        timeoutHandler.removeCallbacks(itemTimeout);
    }

    /**
     * How long the current item stays: its duration, for an image also its fade-in and fade-out.
     */
    protected long playbackMillis() {
        if (ChannelManager.getInstance().isPlaylistEmpty()) {
            return 0;
        }
        final PlaylistEntry item = ChannelManager.getInstance().getPlaylist().getCurrent();
        long millis = item.getDurationMillis();
        if (item instanceof ImageItem) {
            final ImageItem image = (ImageItem) item;
            millis += (image.getStartMillis() == null ? 0 : image.getStartMillis())
                    + (image.getEndMillis() == null ? 0 : image.getEndMillis());
        }
        return millis;
    }

    /**
     * Moves the playlist to the next playable item and lets PlaybackDecider show it. Subclasses
     * show a next item of their own kind in place.
     */
    protected void skipToNext() {
        clearTimeouts();
        if (!ChannelManager.getInstance().isPlaylistEmpty()) {
            final Playlist playlist = ChannelManager.getInstance().getPlaylist();
            final PlaylistEntry next = playlist.getNext();
            while (!playlist.getCurrent().equals(next)) {
                playlist.next();
            }
        }
        PlaybackDecider.decideAndPlay();
    }

    /**
     * Shows what is current now, without moving the playlist on: PlaybackDecider picks the screen,
     * which is the landing screen when nothing can play. Subclasses show an item of their own kind
     * in place.
     */
    protected void showLanding() {
        clearTimeouts();
        PlaybackDecider.decideAndPlay();
    }

    protected boolean handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_MENU:
                showAccessCodeDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * Consumes the touch when it completes the tap gesture (in the restricted corner, if one is set)
     * or while the access code dialog is showing.
     */
    protected boolean handleTouch(MotionEvent event) {
        if (App.uiController != null && App.uiController.detectGesture(event)) {
            showAccessCodeDialog();
            return true;
        }
        return false;
    }

    private void showAccessCodeDialog() {
        if (!AccessCodeDialog.isDialogShowing()) {
            accessCodeDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKey(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event) || super.onTouchEvent(event);
    }
}
