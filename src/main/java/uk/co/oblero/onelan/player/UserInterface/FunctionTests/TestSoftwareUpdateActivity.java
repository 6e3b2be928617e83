package uk.co.oblero.onelan.player.UserInterface.FunctionTests;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.NetworkTaskService;
import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.Service.StatusListener;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.LiveStatusFragment;
import uk.co.oblero.onelan.player.UserInterface.logging.LogAdapter;
import uk.co.oblero.onelan.player.UserInterface.logging.LogEntry;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.Timeslot;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.Instant;

/**
 * Activity which tests software update functionality.
 */
public class TestSoftwareUpdateActivity extends Activity {
    private final static PlayerLogger logger = PlayerLogger.getInstance();

    private ListView statusList;
    private LogAdapter logAdapter;
    private Button testButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_software_update);
        showStatusMessage("Test Result");
        ArrayList<Timeslot> logsArray = new ArrayList<>();

        logAdapter = new LogAdapter(this, R.layout.log_row, logsArray);
        statusList = (ListView) findViewById(R.id.status);
        statusList.setAdapter(logAdapter);

        // Must be assigned before startTest below, because startTest disables this button.
        testButton = (Button)findViewById(R.id.testButton);

        // And... start the test.
        startTest(null);
    }

    @Override
    protected void onStart() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Started Test Software Update Activity");

        super.onStart();
        logger.logDebug(LogCategories.LogCategory.UI.toString(), "Request a new Software Update Test to start...");
        // Runs after onCreate has already started the test, so the status still reads "Running
        // test..." when the activity becomes visible.
        showTestResult(new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, "Running test..."));
    }

    @Override
    protected void onStop() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Stopped Test Software Update Activity");
        super.onStop();
    }


    /**
     * Handles the "close activity" button

     * @param v   The calling view (here: the Back button)
     */
    public void back(View v) {
       finish();
    }

    /**
     * Triggers the test. Disables the button and triggers a new AsyncTask which runs the test
     * outside the UI thread.
     * @param v   The calling view (here: the Test button)
     */
    public void startTest(@SuppressWarnings({"UnusedParameters", "UnusedDeclaration"}) View v) {
        testButton.setEnabled(false);
        logger.logDebug(LogCategories.LogCategory.UI.toString(), "Starting a Software Update Test...");
        showTestResult(new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, "Running test..."));

        // Runs on the thread pool rather than the default serial executor, so the test is not
        // queued behind other AsyncTasks. The button stays disabled until showFinalResult
        // re-enables it.
        new SoftwareUpdateTestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void appendLogEvent(LogEntry logEvent) {
        Timeslot timeslot = null;

        // Before onCreate has set up the list, entries are dropped rather than queued.
        if (statusList != null) {
            // Turn the LogEvent into a Timeslot... using defaults.
            String requestMethod = null;
            // Any level other than DEBUG, INFO or ERROR leaves the name null.
            switch (logEvent.getLevel()) {
                case DEBUG: requestMethod = "D"; break;
                case INFO: requestMethod = "I"; break;
                case ERROR: requestMethod = "E"; break;
            }

            timeslot = new Timeslot();
            timeslot.setName(requestMethod);
            timeslot.setPeriod(new Instant().toDateTime());
            timeslot.setLabel(logEvent.getMessage());

            logAdapter.add(timeslot);
            // The adapter is told to redraw after each added entry, so the list follows the test
            // live.
            logAdapter.notifyDataSetChanged();
        }
    }

    private void showStatusMessage(String statusMsg) {
        // The fragment may not be attached yet, so a missing fragment simply skips the title.
        LiveStatusFragment fragment = (LiveStatusFragment) getFragmentManager().findFragmentById(R.id.listStatusFragment);
        if (fragment != null) {
            fragment.setTitle(statusMsg);
        }
    }

    private void showTestResult(ChannelStatus channelStatus) {
        // The icon is chosen from the connection state. The text comes from the status name.
        int statusIcon = StatusIconMapper.iconFor(channelStatus.getConnection());
        String statusMsg = channelStatus.getName();

        // Same lookup as showStatusMessage. Without the fragment, the result is not shown.
        LiveStatusFragment fragment = (LiveStatusFragment) getFragmentManager().findFragmentById(R.id.listStatusFragment);
        if (fragment != null) {
            fragment.setStatus(statusIcon, statusMsg);
        }
    }


    private class SoftwareUpdateTestTask extends AsyncTask<Void, LogEntry, TestLogCollector > {
        /**
         * Read through get() on each use. Once the activity is gone, the test returns no collector
         * and no final result is shown.
         */
        private final WeakReference<TestSoftwareUpdateActivity> activityRef;

        public SoftwareUpdateTestTask() {
            this.activityRef = new WeakReference<>(TestSoftwareUpdateActivity.this);
        }

        @Override
        protected TestLogCollector doInBackground(Void... notused) {
            return runUpdateTest(notused);
        }

        /**
         *  Handles the result of the software update test.
         * @param checkStatus  The result to be shown.
         */
        @Override
        protected void onPostExecute(TestLogCollector checkStatus) {
            showFinalResult(checkStatus);
        }

        /**
         *  Handles intermediate LogEntry updates; just appends them to the Log display
         *  (which is visible while the service runs.)
         * @param values  The LogEntry to add to the Log display.
         */
        @Override
        protected void onProgressUpdate(LogEntry... values) {
            processProgress(values);
        }

        /**
         * Publishes a single progress item to the UI thread.
         * @param logEntry     The progress item: the LogEntry to be shown.
         */
        public void publishEvent(LogEntry logEntry) {
            // publishProgress is protected in AsyncTask. This wrapper lets the collector post
            // entries from the background thread, and they reach onProgressUpdate on the UI
            // thread.
            publishProgress(logEntry);
        }

        /**
         * Shows an intermediate status result.
         * @param values       The progress item(s): only 1 item is used: the LogEntry to be shown.
         */
        protected void processProgress(LogEntry... values) {
            // An empty progress call is ignored.
            if (values.length == 0)
                return;
            // If there are multiple events, just handle the first one.  It shouldn't
            // matter, because we only have one progress message being sent at a time.
            final LogEntry entry = values[0];

            appendLogEvent(entry);
        }
        
        /**
         * Checks the URL, then the mode, then the password, stopping at the first failure. Each
         * failure publishes exactly one ERROR entry, and true is returned only if all three pass.
         */
        private boolean validateConfig(String updateUrl, String updateUsername, String updatePassword)
        {
            boolean passed = false;
            SettingsService.ValidationResult result = SettingsService.validateUpdateUrl(updateUrl);

            if (!result.isValid()) {
                publishProgress(new LogEntry(LogEntry.LogLevel.ERROR, result.getMessage()));
            } else {
                result = SettingsService.validateUpdateMode(updateUsername);

                if (!result.isValid()) {
                    publishProgress(new LogEntry(LogEntry.LogLevel.ERROR, result.getMessage()));
                } else {
                    result = SettingsService.validateChannelPassword(updateUsername, updatePassword);

                    if (!result.isValid()) {
                        publishProgress(new LogEntry(LogEntry.LogLevel.ERROR, result.getMessage()));
                    } else {
                        passed = true;
                    }
                }
            }
            
            return passed;
        }

        /**
         * Run the UpdateCheck in test-mode.  Handles interruption of the run.
         * For other behaviour it acts like the "doInBackground" of an AsyncTask.
         *
         * @param notused   Signature for doInBackground, not used here.
         * @return The collector object with the results from the run.
         */
        protected TestLogCollector runUpdateTest(Void... notused) {
            logger.logDebug(LogCategories.LogCategory.UI.toString(), "Started Software Update Test...");
            publishProgress(new LogEntry(LogEntry.LogLevel.INFO, "Started Software Update Test..."));

            TestLogCollector collector = new TestLogCollector();
            collector.setTask(this);

            final Activity activity = activityRef.get();
            // A finishing activity skips the test entirely, without reading settings or touching
            // the network.
            if (activity == null || activity.isFinishing()) {
                // A null collector tells showFinalResult to leave the UI alone. It also means the
                // button is not re-enabled for this run.
                collector = null;
            } else {
                String updateUrl = SettingsService.getSetting(activityRef.get(), "update.url");
                String updateUsername = SettingsService.getSetting(activityRef.get(), "update.username");
                String updatePassword = SettingsService.getSetting(activityRef.get(), "update.password");

                if (!validateConfig(updateUrl, updateUsername, updatePassword)) {
                    publishProgress(new LogEntry(LogEntry.LogLevel.INFO, "Completed Software Update Test"));

                    collector.onChannelStatus(ChannelStatus.ConnectionState.ERROR, null, "Unable to run Software Update test as the configuration is invalid.");
                } else if (PlayerConfig.isOffline(activity)) {
                    collector.onChannelStatus(ChannelStatus.ConnectionState.ERROR, null, "Network is down.");
                    publishProgress(new LogEntry(LogEntry.LogLevel.ERROR, "Unable to run Software Update test as network is connected or available."));
                } else {
                    final NetworkTaskService.CancelToken cancelToken = new NetworkTaskService.CancelToken() {
                        @Override public void cancel() {
                        }

                        @Override public void throwIfCancelled() {

                        }
                    };

                    ChannelStatus status;
                    try {
                        // Runs in CHECK_ONLY mode. The collector relays each service message
                        // through publishEvent, so the log fills while the check runs.
                        status = SoftwareUpdateService.getInstance().checkForUpdates(PlayerConfig.UpdateMode.CHECK_ONLY, updateUrl, updateUsername, updatePassword, collector, cancelToken);
                    } catch (InterruptedException e) {
                        // An interrupt still produces an ERROR status, so the collector always
                        // ends with a result to show.
                        status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Task was killed off unexpectedly");
                    }

                    // This call comes last, so its status replaces any earlier onChannelStatus
                    // result from the service.
                    collector.onChannelStatus(status.getConnection(), null, status.getName());

                    publishProgress(new LogEntry(LogEntry.LogLevel.INFO, "Completed Software Update Test"));
                }
            }
            return collector;
        }

        /**
         * Shows the final status result (i.e. this test run is done) and re-enables the test button.
         * @param status     The final status result.
         */
        protected void showFinalResult(TestLogCollector status) {
            // Called here because this method does the work of onPostExecute.
            super.onPostExecute(status);

            final TestSoftwareUpdateActivity activity = activityRef.get();
            // No result is collected when the activity was already finishing
            if (activity != null && status != null) {
                showTestResult(status.getResult());
                testButton.setEnabled(true);
                // Scrolls to the newest entry, which is the last line the run appended.
                statusList.setSelection(statusList.getAdapter().getCount()-1);
            }
        }
    }

    /**
     * Collects events from the Update Check using StatusListener events, collates them
     * into one result, and passes the messages on to the task so it can keep the user
     * interface updated.
     */
    private class TestLogCollector implements StatusListener {
        private WeakReference<SoftwareUpdateTestTask> taskRef;
        private ChannelStatus result;

        /**
         * Must be called before the collector is handed to the update check, because every
         * callback goes through taskRef.
         */
        public void setTask(SoftwareUpdateTestTask task) {
            taskRef = new WeakReference<>(task);
        }

        @Override
        public void onReportMessage(String line) {
            taskRef.get().publishEvent(new LogEntry(LogEntry.LogLevel.DEBUG, line));
        }

        @Override
        public void onUpdateMessage(String line) {
            taskRef.get().publishEvent(new LogEntry(LogEntry.LogLevel.INFO, line));
        }

        @Override
        public void onError(String message) {
            taskRef.get().publishEvent(new LogEntry(LogEntry.LogLevel.ERROR, message));
        }

        @Override public void onChannelStatus(ChannelStatus.ConnectionState heartbeatStatus, ChannelStatus.ChannelState state, String remoteStatus) {
            // Each call replaces the previous result, so the last status reported wins. The
            // channel state argument is not kept.
            result = new ChannelStatus(heartbeatStatus, remoteStatus);
        }

        public ChannelStatus getResult() {
            return result;
        }
    }
}
