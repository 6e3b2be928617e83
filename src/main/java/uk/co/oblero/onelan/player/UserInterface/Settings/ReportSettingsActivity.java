package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ReportService;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.UserInterface.FunctionTests.TestReportActivity;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.LiveStatusFragment;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.TimeIntervalPreference;
import uk.co.oblero.onelan.player.UserInterface.ViewLogActivity;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.settings.ReportSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * The report settings page.
 *
 * This page allows you to set the following settings:
 * <ul>
 *     <li>Enable the <b>Report</b>.</li>
 *     <li>Set the URL of the <b>DSM Server</b> to which to send <b>Report</b>s.</li>
 *     <li>Set the <b>Username</b> and <b>Password</b> to use when sending <b>Report</b>s.</li>
 *     <li>Set the period over which to send <b>Report</b>s.</li>
 * </ul>
 */
public class ReportSettingsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener{

    /** Shared preferences representing the default configuration of the player. */
    private SharedPreferences sharedPreferences;

    /** The checkbox that you tick to enable reports. */
    private CheckBoxPreference enablePreference;

    /** The URL of the DSM to which Reports are sent. */
    private EditTextPreference dsmUrlPreference;

    /** The **Username** to use when sending reports. */
    private EditTextPreference usernamePreference;

    /** The **Password** to use when sending reports. */
    private EditTextPreference passwordPreference;

    /** The interval over which Reports are sent. */
    private TimeIntervalPreference intervalPreference;

    /** The fragment that displays report status information. */
    private LiveStatusFragment statusFragment;

    /** A reference to the report settings that are in use. */
    private ReportSettings settings;

    /** The logger used within this class. */
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * Called when this activity is created.
     * <p/>
     * The following actions are performed:
     * <ul>
     *     <li>A reference is stored to the <b>default shared preferences manager</b>.</li>
     *     <li>The preferences from the <b>pref_dsm.xml</b> file are added to the UI.</li>
     *     <li>In the case of configuration changes rather than
     *     activity creation the status fragment is removed.</li>
     *     <li>The status as a header is added to the view.</li>
     *     <li>A three-button footer is added to the view.</li>
     *     <li>The <b>bindPreferences()</b> method is called to look up and populate the
     *     UI preferences.</li>
     *     <li>The current version of the report settings is loaded.</li>
     * </ul>
     *
     * @param savedInstanceState the saved instance state of the current activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status header and its fragment must exist before the view is restored, which is why
        // removeStatusFragment runs ahead of createStatusHeader below.
        super.onCreate(savedInstanceState);

        // Store a reference to the default preferences manager.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Add the preferences for this activity to the UI.
        addPreferencesFromResource(R.xml.pref_dsm);
        final ListView lv = getListView();
        // A non-null bundle means the fragment manager has restored the previous
        // LiveStatusFragment into statusContainer. Removing it first keeps the container from
        // holding two status fragments once createStatusHeader adds a fresh one.
        if (savedInstanceState != null) {
            removeStatusFragment();
        }
        // ======= Status Header ==========
        lv.addHeaderView(createStatusHeader(), null, false);
        // ======= Footer Buttons =========
        lv.addFooterView(createButtonFooter());

        // This must come after the footer is added, because setFieldsEnabled finds the Test button
        // by R.id.testButton. Before that the lookup would return null and setEnabled would throw.
        bindPreferences();

        // Snapshot of the settings as they stood when this instance was created. applyChanges
        // compares against it to decide whether to reload, and onKeyDown writes it back to discard
        // edits.
        if (settings == null) {
            settings = ReportSettings.load(this);
        }
    }

    /**
     * Called when the settings activity is started.
     *
     * The fact that Report Settings activity has started is logged and the status header
     * is updated.
     */
    @Override
    protected void onStart() {
        logger.logInfo(LogCategory.UI.toString(), "Report Settings activity started");
        super.onStart();
        updateStatus();
    }

    /**
     * Called when the settings activity is stopped.
     * <p/>
     * The fact that Report Settings activity has stopped is logged.
     */
    @Override
    protected void onStop() {
        logger.logInfo(LogCategory.UI.toString(), "Report Settings activity stopped");
        super.onStop();
    }

    /**
     * Called when the configuration of the activity changes.
     * </p>
     * The new configuration is passed on to the superclass.
     *
     * @param newConfig the configuration that this activity will now use.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Applies changes on a background thread depending on the differences to the
     * settings loaded when this activity was created.
     *
     * <ul>
     *     <li>The <b>report service</b> is reloaded when the core report settings are
     *     changed.</li>
     *     <li>The <b>report service</b> is reloaded when the time between report tasks is
     *     changed, whether or not the task is active.</li>
     *     <li>Nothing is done if the core report settings and the time between report
     *     tasks has not changed.</li>
     * </ul>
     */
    private void applyChanges() {
        // The current values are read on the calling thread before the worker starts, so the
        // comparison sees the preferences as they were when Apply was pressed.
        final ReportSettings current = ReportSettings.load(this);

        // The worker is not tied to the activity's lifecycle. finish() runs straight after
        // applyChanges, so this thread keeps running after the activity has gone and holds the two
        // ReportSettings objects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Intervals are only compared when sameValues finds no difference, so any
                // sameValues difference reloads whatever the interval.
                if (!settings.sameValues(current)) {
                    logger.logDebug(LogCategory.REPORT.toString(),
                            "Difference in settings noted, applying new changes");
                    ReportService.getInstance().reload();
                } else {
                    if (settings.compareIntervals(current) != 0) {
                        // Both branches below reload the service. isTaskDue only chooses which
                        // debug message is logged.
                        if (!ReportService.getInstance().isTaskDue()) {
                            logger.logDebug(LogCategory.REPORT.toString(),
                                    "Difference in time noticed and " +
                                            "reporting task not active. Applying new changes.");
                            ReportService.getInstance().reload();
                        } else {
                            logger.logDebug(LogCategory.REPORT.toString(),
                                    "Difference in time noticed " +
                                            "but reporting task is active!  " +
                                            "Apply changes immediately and terminate task.");
                            ReportService.getInstance().reload();
                        }
                    } else {
                        logger.logDebug(LogCategory.REPORT.toString(),
                            "No changes in report setting found");
                    }
                }

            }
        }).start();
    }

    /**
     * Creates the status header with a <b>live status fragment</b>.
     *
     * @return the frame layout representing the fragment header.
     */
    private FrameLayout createStatusHeader() {
        // ======= Status Header ==========
        statusFragment = new LiveStatusFragment();
        // The title comes from resources so the same LiveStatusFragment class can serve other
        // status pages.
        statusFragment.setTitle(getResources().getString(R.string.reportStatusTitle));
        final FrameLayout frameLayout = new FrameLayout(this);
        // removeStatusFragment looks the restored fragment up by this id, so the two must stay the
        // same.
        frameLayout.setId(R.id.statusContainer);
        // commit is asynchronous, so the fragment is attached to the frame only after the
        // transaction runs, not before this method returns.
        getFragmentManager().beginTransaction().add(frameLayout.getId(), statusFragment).commit();
        return frameLayout;
    }

    /**
     * Removes any status fragment restored from a saved instance state.
     */
    private void removeStatusFragment() {
        final FragmentManager f = getFragmentManager();
        // Either way the field ends up null. The check only avoids passing a null fragment to
        // remove.
        if (f.findFragmentById(R.id.statusContainer) == null) {
            statusFragment = null;
        } else {
            // This runs in onCreate after state restoration, so commitAllowingStateLoss is used
            // instead of commit.
            f.beginTransaction().remove(f.findFragmentById(R.id.statusContainer)).commitAllowingStateLoss();
            statusFragment = null;
        }
    }

    /**
     * Creates a button footer with three buttons:
     * <ul>
     *     <li><b>Apply</b> Applies changes and finishes the current activity.</li>
     *     <li><b>View Log</b> Views the <b>Report</b> log in the <b>ViewLog</b>
     *     activity.</li>
     *     <li><b>Test</b> Opens the <b>TestReport</b> activity.</li>
     * </ul>
     *
     * @return a linear layout with the three buttons inside.
     */
    private LinearLayout createButtonFooter() {
        final LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams buttonLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With equal weight of 1, the three buttons split the footer width evenly.
        buttonLayoutParams.weight = 1;
        // ======= Apply Button ===========
        final Button applyButton = new Button(this);
        applyButton.setLayoutParams(buttonLayoutParams);
        applyButton.setText(R.string.btnApply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The current preferences are read synchronously inside applyChanges before
                // finish, so closing the activity does not race the comparison.
                applyChanges();
                ReportSettingsActivity.this.finish();
            }
        });
        buttonLayout.addView(applyButton);
        // ======= Log Button =============
        final Button logButton = new Button(this);
        logButton.setLayoutParams(buttonLayoutParams);
        logButton.setText(R.string.btnLog);
        logButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(ReportSettingsActivity.this, ViewLogActivity.class);
                intent.putExtra("ActivityTitle", "Report Log");
                // The log category goes in its string form, matching the strings this class passes
                // to the logger.
                intent.putExtra("logType", LogCategory.REPORT.toString());
                startActivity(intent);
            }
        });
        buttonLayout.addView(logButton);
        // ======= Test Report Button =====
        final Button testButton = new Button(this);
        testButton.setLayoutParams(buttonLayoutParams);
        // Only this button gets an id, because setFieldsEnabled has to find it again by id.
        testButton.setId(R.id.testButton);
        testButton.setText(R.string.btnTest);
        testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(ReportSettingsActivity.this, TestReportActivity.class);
                startActivity(intent);
            }
        });
        buttonLayout.addView(testButton);
        return buttonLayout;
    }

    /**
     * Looks up the preferences of the activity and updates their summaries.
     */
    private void bindPreferences() {
        // These keys must match those in pref_dsm.xml and the cases in onSharedPreferenceChanged.
        // A preference of a different type in the XML throws ClassCastException at these casts.
        enablePreference = (CheckBoxPreference) findPreference("report.enable");
        dsmUrlPreference = (EditTextPreference) findPreference("report.dsmURL");
        usernamePreference = (EditTextPreference) findPreference("report.username");
        passwordPreference = (EditTextPreference) findPreference("report.password");
        intervalPreference = (TimeIntervalPreference) findPreference("report.interval.seconds");

        updateEnabledSummary();
        updateDsmUrlSummary();
        updateUsernameSummary();
        updatePasswordSummary();
        updateIntervalSummary();
    }

    /**
     * Enables or disables the <b>DSM URL</b>, <b>Username</b>, <b>Password</b> and
     * <b>Send Interval</b> fields and the <b>Test</b> button depending on whether the
     * argument is <b>true</b> (<b>enabled</b>) or <b>false</b> (<b>disabled</b>).
     *
     * @param enabled whether the fields should be enabled.
     */
    private void setFieldsEnabled(boolean enabled) {
        final Button testButton = (Button) findViewById(R.id.testButton);
        dsmUrlPreference.setEnabled(enabled);
        usernamePreference.setEnabled(enabled);
        passwordPreference.setEnabled(enabled);
        intervalPreference.setEnabled(enabled);
        testButton.setEnabled(enabled);
    }

    /**
     * Updates the <b>enabled</b> summary.
     *
     * If <b>report.enable</b> is <b>true</b>, the summary will detail that
     * <b>Report is enabled</b>, if it's <b>false</b>, it will say <b>Report is
     * disabled</b>.
     */
    private void updateEnabledSummary() {
        // An unset key counts as disabled, and the dependent fields and Test button are then
        // disabled too.
        final boolean enabled = sharedPreferences.getBoolean("report.enable", false);
        if (enabled) {
            enablePreference.setSummary("Report is enabled");
        } else {
            enablePreference.setSummary("Report is disabled");
        }
        setFieldsEnabled(enabled);
    }

    /**
     * Updates the <b>DSM URL</b> summary.
     *
     * If valid, <b>DSM Server URL: report_dsmUrl</b> will be specified, otherwise an
     * appropriate error message will be specified.
     */
    private void updateDsmUrlSummary() {
        // The URL comes from SettingsService, not the raw preference. setText persists it, so the
        // stored value and the edit field show what the service resolves.
        final String url = SettingsService.getServiceUrl(this, LogCategory.REPORT);
        dsmUrlPreference.setText(url);
        final SettingsService.ValidationResult r =SettingsService.validateDsmUrl(url);
        if (!r.isValid()) {
            dsmUrlPreference.setSummary(r.getMessage());
        } else {
            dsmUrlPreference.setSummary("DSM Server URL: " + url);
        }
    }

    /**
     * Updates the <b>username</b> summary.
     *
     * If valid, <b>Username: report_username</b> will be specified, otherwise an
     * appropriate error message will be specified.
     */
    private void updateUsernameSummary() {
        // An unset username reaches the validator as an empty string, not null.
        final String username = sharedPreferences.getString("report.username", "");
        final SettingsService.ValidationResult r = SettingsService.validateDsmUsername(username);
        if (!r.isValid()) {
            usernamePreference.setSummary(r.getMessage());
        } else {
            usernamePreference.setSummary("Username: " + username);
        }
    }

    /**
     * Updates the <b>password</b> preference.
     *
     * If valid, a <b>Password specified</b> will be stated, otherwise the validation
     * message will be stated.
     */
    private void updatePasswordSummary() {
        final SettingsService.ValidationResult r =
                SettingsService.validateDsmPassword(sharedPreferences.getString(
                        "report.password", ""));
        if (!r.isValid()) {
            passwordPreference.setSummary(r.getMessage());
        } else {
            // The password itself is never placed in the summary, only whether one passes
            // validation.
            passwordPreference.setSummary("Password specified");
        }
    }

    /**
     * Updates the <b>report interval</b> summary.
     *
     * <p/>
     * If no interval is set:
     * <pre>
     * <code>
     *     "Please specify a report interval"
     * </code>
     * </pre>
     * If the time is specified <b>in minutes and hours</b> (both are non zero):
     * <pre>
     * <code>
     *     "Report will be sent every hh hour/s and mm minute/s"
     * </code>
     * </pre>
     * If the time is specified <b>in minutes</b> (time is less than one hour):
     * <pre>
     * <code>
     *     "Report will be sent every mm minute/s"
     * </code>
     * </pre>
     * If the time is <b>in hours</b> (time greater / equal to one hour) but no minute
     * component is set:
     * <pre>
     * <code>
     *     "Report will be sent every hh hour/s"
     * </code>
     * </pre>
     */
    private void updateIntervalSummary() {
        // An unset interval reads as 0 and gets the prompt text.
        final int interval = sharedPreferences.getInt("report.interval.seconds", 0);

        if (interval == 0) {
            intervalPreference.setSummary("Please specify a report interval");
        } else {
                final int hours = TimeIntervalPreference.hoursOf(interval);
                final int minutes = TimeIntervalPreference.minutesOf(interval);

                // A nonzero interval whose hour and minute parts are both zero also lands here and
                // reads "every 0 minute/s".
                if (hours == 0){
                    intervalPreference.setSummary("Report will be sent every " + minutes + " minute/s");
                } else if (minutes == 0) {
                    intervalPreference.setSummary("Report will be sent every " + hours + " hour/s");
                } else {
                    intervalPreference.setSummary("Report will be sent every " + hours + " hour/s and " + minutes + " minute/s");}
        }
    }

    /**
     * Processes changes in shared preferences synchronously and dispatches further processing
     * to preference-specific methods depending on the key.
     *
     * @param sharedPreferences the shared preferences object from which the key differs.
     * @param key the key that changed.
    */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored.
        switch (key) {
            case "report.enable":
                updateEnabledSummary();
                break;
            case "report.dsmURL":
                updateDsmUrlSummary();
                break;
            case "report.username":
                updateUsernameSummary();
                break;
            case "report.password":
                updatePasswordSummary();
                break;
            case "report.interval.seconds":
                updateIntervalSummary();
                break;
        }
    }

    /**
     * Updates the status of the <b>status</b> header by requesting an update from the
     * status helper and updating the fragment accordingly (if it is not null).
     */
    private void updateStatus() {
        final ChannelStatus status = StatusHelper.getInstance().getReportStatus();
        // The connection state picks the icon, and the status name supplies the text.
        final int resId = StatusIconMapper.iconFor(status.getConnection());
        final String text = status.getName();
        // The fragment can be null after removeStatusFragment and before a new header is created.
        if (statusFragment != null) {
            statusFragment.setStatus(resId, text);
        }
    }


    /**
     * Called when this activity is resumed.
     *
     * <ul>
     *     <li>The fact that the report settings activity has been resumed is
     *     written to the log.</li>
     *     <li>All preferences (i.e. <b>enabled</b>, <b>dsm url</b>, <b>username</b>,
     *     <b>password</b>, and <b>report interval</b> summaries are updated to reflect
     *     the current settings.</li>
     *     <li>The status of the report status header is updated.</li>
     *     <li>The <b>statusReceiver</b> is registered for the
     *     <b>STATUS_UPDATED</b> action using the
     *     <b>local broadcast manager</b>.</li>
     *     <li>This <b>preferences activity</b> registers an <b>on shared preference
     *     changed listener</b> to start receiving preference status updates.</li>
     * </ul>
     */
    @Override
    protected void onResume() {
        super.onResume();
        logger.logInfo(LogCategory.UI.toString(), "Report Settings activity resumed");
        // The change listener is only registered while resumed, so edits made while paused are
        // picked up by re-reading every summary here.
        updateEnabledSummary();
        updateDsmUrlSummary();
        updateUsernameSummary();
        updatePasswordSummary();
        updateIntervalSummary();
        updateStatus();
        // The action string must match the one the status broadcaster sends, or the header is
        // never refreshed.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("uk.co.oblero.onelan.player.intent.STATUS_UPDATED"));
        // Registered last, after all summaries are current, and undone in onPause so the pair
        // stays balanced.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called when this activity is paused.
     *
     * <ul>
     *     <li>The fact that the report settings activity has been paused is
     *     written to the log.</li>
     *     <li>The <b>statusReceiver</b> is de-registered for the
     *     <b>STATUS_UPDATED</b> action using the
     *     <b>local broadcast manager</b>.</li>
     *     <li>This <b>preferences activity</b> unregisters the
     *     <b>on shared preference changed listener</b>.</li>
     * </ul>
     */
    @Override
    protected void onPause() {
        super.onPause();
        logger.logInfo(LogCategory.UI.toString(), "Report Settings activity paused");
        // Unregister status receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Triggers an event when a <b>button</b> is pressed.
     *
     * The <b>back</b> and <b>escape</b> keys discard the changes by saving the settings
     * loaded when this activity was created, if they differ from the current ones.
     *
     * @param keyCode the code of the key pressed.
     * @param event the key event triggered.
     * @return true if the event has been consumed, false otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape discard edits by writing the creation-time snapshot over the stored
        // preferences. Unlike Apply, this path never reloads ReportService.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            if (!settings.equals(ReportSettings.load(this))) {
                this.settings.save(this);
            }
        }
        // The superclass still handles the key, so Back goes on to close the activity after the
        // snapshot is saved.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles view clicks on edittext preferences such that the keyboard opens with
     * an edittext cursor positioned at the end of the field.
     *
     * @param preferenceScreen the preference screen.
     * @param preference the preference clicked / tapped.
     * @return <b>true</b> if the click has been handled, <b>false</b> otherwise.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The superclass result is ignored, and only EditTextPreference clicks report as handled.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        boolean ret = false;
        Preference p = findPreference(preference.getKey());
        if (p instanceof EditTextPreference) {
            Editable text = ((EditTextPreference)p).getEditText().getText();
            // This moves the cursor to the end of the existing text, so typing appends instead of
            // inserting at the start.
            Selection.setSelection(text, text.length());
            ret = true;
        }
        return ret;
    }

    /**
     * Created with the instance, so it already exists when onResume registers it.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };
}
