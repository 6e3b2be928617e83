package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelManager;

/**
 * Shows why the current item cannot be played. Once the duration is up, playback moves on to the
 * next item and PlaybackDecider decides again.
 */
public class ErrorPlaybackActivity extends AbstractPlaybackActivity {
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_DURATION = "durationMillis";

    public static void startWithDuration(Context context, String message, long durationMillis) {
        // Kept so the management menu's playback status can show it.
        ChannelManager.getInstance().setLastErrorMessage(message);
        context.startActivity(new Intent(context, ErrorPlaybackActivity.class)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_DURATION, durationMillis)
                .addFlags(PlaybackDecider.START_FLAGS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_alert);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An error screen already on top is reused; the next onResume shows the new message.
        setIntent(intent);
    }

    @Override
    protected boolean startPlayback() {
        final String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        logger.error(TAG, "Showing playback error: " + message);
        ((TextView) findViewById(R.id.labelAlertMessage)).setText(message);
        return true;
    }

    @Override
    protected long playbackMillis() {
        return getIntent().getLongExtra(EXTRA_DURATION, 0L);
    }

    @Override
    protected void onPlaybackPaused() {
        logger.debug(TAG, "Error screen paused");
    }

    @Override
    protected void onBeginActivation() {
        // No decision while the channel's files are being replaced; the end of activation decides.
        clearTimeouts();
    }

    @Override
    protected void onEndActivation() {
        logger.info(TAG, "New channel activated, leaving the error screen");
    }
}
