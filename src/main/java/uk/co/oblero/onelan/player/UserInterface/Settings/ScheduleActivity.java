package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.NtpTextClock;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.layout.Layout;
import uk.co.oblero.onelan.player.schedule.Schedule;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * The settings page that shows the current schedule and playback status.
 */
public class ScheduleActivity extends PreferenceActivity {

    /** The logger used within this class. */
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    /** The TAG used for this class. */
    private static final String TAG = LogCategory.UI.toString();

    /** The task that polls the UI while this activity is resumed. */
    private UpdateUiTask updateUiTask;

    /**
     * Called when the activity is created.
     * <p/>
     * The following actions are performed:
     * <ul>
     *     <li>The preferences from the <b>pref_schedule.xml</b> file are appended to the UI.
     *     </li>
     *     <li>A <b>header</b> with the title and a clock is added to the UI.
     *     </li>
     *     <li>A <b>footer</b> with the Done button is appended to the UI.
     *     </li>
     * </ul>
     * @param savedInstanceState the saved instance state of the current activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_schedule);
        final ListView lv = getListView();
        // ======= Custom Header ==========
        final LinearLayout customHeader = new LinearLayout(this);
        // The header sits inside a ListView, so it needs AbsListView layout params. Its children
        // use LinearLayout params because their parent is the LinearLayout.
        customHeader.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
        // One params object is shared by the title and the clock, so both span the full width.
        final LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        customHeader.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextAppearance(this, android.R.style.TextAppearance_Large);
        title.setText(R.string.title_activity_schedule);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(lp);
        customHeader.addView(title);

        final NtpTextClock clock = new NtpTextClock(this);
        clock.setShowSeconds(true);
        clock.setLayoutParams(lp);
        clock.setGravity(Gravity.CENTER);
        customHeader.addView(clock);
        // Passing false makes the header non-selectable in the preference list.
        lv.addHeaderView(customHeader, null, false);

        // ======= Done Button ============
        lv.addFooterView(createDoneFooter());

    }

    /**
     * Creates a single button (done) bar.
     * <p/>
     * When the button is clicked, the activity is finished.
     *
     * @return a linear layout containing the Done button.
     */
    private LinearLayout createDoneFooter() {
        final LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams buttonLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.weight = 1;
        // ======= Done Button ============
        final Button doneButton = new Button(this);
        doneButton.setLayoutParams(buttonLayoutParams);
        doneButton.setText(R.string.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScheduleActivity.this.finish();
            }
        });
        buttonLayout.addView(doneButton);
        return buttonLayout;
    }

    /**
     * Called when this activity is resumed.
     *
     * <ul>
     *     <li>The fact that the playback status activity has been resumed is
     *     written to the log.</li>
     *     <li>All preference summaries are updated to reflect
     *     the current status.</li>
     *     <li>A task is started that refreshes the summaries every second.</li>
     * </ul>
     */
    @Override
    protected void onResume() {
        super.onResume();
        logger.logInfo(LogCategory.UI.toString(), "Playback Status activity resumed");
        // Filled once straight away, so the summaries are not blank until the first poll tick.
        updateStatusSummaries();
        // The task stops when the activity pauses or finishes. A new task is started
        // on every resume. On the default serial AsyncTask executor, a later task starts only
        // after an earlier one returns.
        updateUiTask = new UpdateUiTask(this);
        updateUiTask.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateUiTask != null) {
            updateUiTask.cancel(true);
            updateUiTask = null;
        }
    }

    /**
     * Updates the visible preference summaries.
     * <p/>
     * For each preference, use the best information available depending on the current channel
     * and state of playback and update the UI accordingly.
     */
    private void updateStatusSummaries() {
        final Result<Channel> channel = ChannelManager.getInstance().getChannelResult();

        // These keys must exist in pref_schedule.xml as EditTextPreference entries, or the cast or
        // the setSummary calls fail.
        final EditTextPreference layout = (EditTextPreference) findPreference("activeLayout");
        final EditTextPreference schedule = (EditTextPreference) findPreference("currentSchedule");
        final EditTextPreference audioMuted = (EditTextPreference) findPreference("audioMuted");
        final EditTextPreference screenOn = (EditTextPreference) findPreference("screenOn");
        // Without a processed channel, the layout and schedule summaries say so and audio and
        // screen show Unknown.
        if (channel.isSuccess()) {
            Channel c = channel.getObject();
            final Schedule s = c.findCurrentSchedule();
            final Layout l = c.findCurrentLayout();
            if (l != null) {
                layout.setSummary(String.format("Active Layout is '%s'", l.getTitle()));
            } else {
                layout.setSummary("No valid active layouts could be found");
            }
            if (s != null) {
                schedule.setSummary(String.format("Active Schedule is '%s'", s.getName()));
            } else {
                schedule.setSummary("No valid active schedules could be found");
            }
            // Audio and screen state come only from the current schedule, so without one both are
            // shown as Unknown.
            if (s == null) {
                audioMuted.setSummary("Unknown");
                screenOn.setSummary("Unknown");
            } else {
                if (!s.isAudioUnmuted()) {
                    audioMuted.setSummary("Audio is muted");
                } else {
                    audioMuted.setSummary("Audio is unmuted");
                }
                if (s.isDisplayOn()) {
                    screenOn.setSummary("Screen is on");
                } else {
                    screenOn.setSummary("Screen is off");
                }
            }
        } else {
            layout.setSummary("Could not determine information about the Layout as Channel "
                    + "information has not been processed");
            schedule.setSummary("Could not determine information about the Schedule as Channel "
                    + "information has not been processed");
            audioMuted.setSummary("Unknown");
            screenOn.setSummary("Unknown");
        }
        updateVolumeSummary();
        updatePlaybackInfo();
    }

    /**
     * Updates the playback information summary with the status message of the channel manager.
     */
    private void updatePlaybackInfo() {
        final Preference summary = findPreference("playbackInfo");
        summary.setSummary(ChannelManager.getInstance().getStatusMessage());
    }

    /**
     * Updates the volume summary.
     *
     * The volume is taken from the system percentage and displayed in the summary.
     */
    private void updateVolumeSummary() {
        final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final Preference volume = findPreference("volume");
        // The percentage is worked out by PlayerSettingsActivity, so this page and the player
        // settings page show the same value.
        final int volumePercent = PlayerSettingsActivity.getVolumePercent(audio);
        volume.setSummary("Volume is "+volumePercent+"%");
    }


    /** The task to use to poll the UI every second. */
    private class UpdateUiTask extends AsyncTask<Void, Void,Void> {

        /** The activity from which this class is invoked. */
        private final Activity activity;

        /**
         * Creates a new status update task with the activity from which it's called.
         *
         * @param activity the activity from which this task should be initialised.
         */
        private UpdateUiTask(Activity activity) {
            this.activity=activity;
        }

        /**
         * Refreshes the UI status information.
         *
         * @param params the arguments.
         */
        @Override
        protected void onProgressUpdate(Void... params) {
            super.onProgressUpdate(params);
            // onProgressUpdate runs on the UI thread, which is why the preferences can be changed
            // here.
            updateStatusSummaries();
        }

        /**
         * The method that is called from a background thread.
         *
         * @param params the parameters.
         * @return a void object after the task has been polled and completed (i.e. the
         * activity has finished).
         */
        @Override
        protected Void doInBackground(Void... params) {
            return pollUntilFinished(params);
        }

        /**
         * Process updates of the UI every second while this activity is running.
         *
         * @param params the parameters.
         * @return a void object after the task has been polled and completed (i.e. the
         * activity has finished).
         */
        protected Void pollUntilFinished(Void... params) {
            // The finishing flag is read from the background thread once per loop. After finish()
            // the loop ends within about one second.
            while (!activity.isFinishing()) {
                // No values are passed. Each call just triggers one onProgressUpdate refresh on
                // the UI thread.
                publishProgress();
                try {
                    // One second, 1000 ms, between refreshes.
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                } catch (InterruptedException e) {
                    // Stop polling when interrupted.
                    logger.logDebug(TAG, "UpdateUITask in ScheduleActivity cancelled due to thread interruption");
                    // Interruption ends polling at once rather than continuing the loop.
                    return null;
                }
            }
            logger.logDebug(TAG, "UpdateUITask in ScheduleActivity cancelled due to activity finished");
            return null;
        }
    }
}
