/*
 * Plays a movie only when the playlist's current item is a VideoItem; for anything else it clears
 * the ready flag and hands the choice back to PlaybackDecider. The prepared listener sets the
 * volume and fits the view to the chosen draw mode. Player errors and runtime failures while
 * sizing go to the error screen for 30 seconds. During channel activation the movie is paused,
 * then stopped once the new files are in place.
 */
package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.DisplayUtils;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.ChannelTag;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.playlist.ImageItem;
import uk.co.oblero.onelan.player.model.playlist.PlaylistEntry;
import uk.co.oblero.onelan.player.model.playlist.VideoItem;

/**
 * Plays the current movie item full screen and moves on when it ends (or when its duration, if
 * set, is up). VideoItem keeps the movie's attributes under other names, set by XmlConfigParser:
 * getScaleMode is draw_mode, getMediaUrl is letterbox_colour and getWidth is volume.
 */
public class MoviePlaybackActivity extends AbstractPlaybackActivity {
    private VideoView videoView;
    /**
     * Set by startPlayback; the prepared and error listeners read it, so they rely on a successful
     * startPlayback having run first.
     */
    private VideoItem currentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_movie);
        videoView = findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this::onPrepared);
        // skipToNext clears the item timer, advances the playlist and lets PlaybackDecider pick
        // the next screen.
        videoView.setOnCompletionListener(mp -> skipToNext());
        videoView.setOnErrorListener((mp, what, extra) -> {
            showError("Could not play movie " + new File(currentItem.getLocalUrl()).getName()
                    + " (error " + what + ", " + extra + ")", null);
            // Returning true marks the error as handled, so VideoView does not also call the
            // completion listener and skip past the error screen.
            return true;
        });
    }

    @Override
    protected boolean startPlayback() {
        final PlaylistEntry entry = ChannelManager.getInstance().isPlaylistEmpty() ? null
                : ChannelManager.getInstance().getPlaylist().getCurrent();
        // An empty playlist gives null, which also fails this check. Clearing the ready flag
        // undoes PlaybackWatchdog's markReady, and returning false stops onResume from recording
        // play time or starting the timer.
        if (!(entry instanceof VideoItem)) {
            App.clearReady();
            PlaybackDecider.decideAndPlay();
            return false;
        }
        currentItem = (VideoItem) entry;
        final String url = currentItem.getLocalUrl();
        logger.info(TAG, String.format("Loading media content [Movie]: '%s'", url));
        // The letterbox colour fills whatever the sized video view leaves uncovered.
        findViewById(R.id.mainLayout).setBackgroundColor(letterboxColour(currentItem.getMediaUrl()));
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
        return true;
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        try {
            if (currentItem.getWidth() != null) {
                // The volume is a percentage: for example, 50 becomes 0.5F on both channels.
                final float volume = currentItem.getWidth() / 100F;
                mediaPlayer.setVolume(volume, volume);
            }
            // The draw modes are the image ones (stretch, letterbox, crop).
            final ImageItem drawMode = new ImageItem();
            drawMode.setCaption(currentItem.getScaleMode());
            // The draw size comes from the screen size and the movie's own pixel size, which is
            // known only once the movie is prepared.
            final Point size = DrawSizeCalculator.calculateDrawSize(drawMode, DisplayUtils.getScreenSize(this),
                    mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            final ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = size.x;
            params.height = size.y;
            videoView.setLayoutParams(params);
        } catch (RuntimeException re) {
            showError("Could not play movie " + new File(currentItem.getLocalUrl()).getName(), re);
        }
    }

    private void showError(String message, Throwable cause) {
        if (cause == null) {
            logger.error(TAG, message);
        } else {
            logger.error(TAG, message, cause);
        }
        // 30 seconds is 30000 ms, after which the error screen moves on to the next item.
        ErrorPlaybackActivity.startWithDuration(this, message, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * The colour of the channel's colour tag with this name (ignoring case), else black.
     */
    private int letterboxColour(String name) {
        final Result<Channel> channelResult = ChannelManager.getInstance().getChannelResult();
        // A null name or a failed channel result falls through to black.
        if (name != null && channelResult.isSuccess()) {
            for (ChannelTag tag : channelResult.getObject().getOverrides()) {
                if (name.equalsIgnoreCase(tag.getName())) {
                    return Color.parseColor(tag.getValue());
                }
            }
        }
        return Color.BLACK;
    }

    @Override
    protected void onPlaybackPaused() {
        logger.info(TAG, "Movie Playback activity paused");
        // startPlayback sets the URI again on the next resume, so stopping here does not lose the
        // item.
        videoView.stopPlayback();
    }

    @Override
    protected void onBeginActivation() {
        // The channel's files are about to be replaced.
        videoView.pause();
    }

    @Override
    protected void onEndActivation() {
        // After this, the base receiver calls showLanding, which decides afresh from the reloaded
        // channel.
        videoView.stopPlayback();
    }
}
