/*
 * Runs the management menu: five status panels (network, channel subscription, reporting, software
 * update and player health), a playback status line, and buttons that open settings screens or
 * start channel and update work. onResume fills the panels, registers four broadcast receivers and
 * starts a one-second refresh loop on the main-thread handler. onPause undoes both, so the two
 * methods must stay paired. Every status panel is drawn through updateStatusPanel from
 * StatusHelper, NtpService or PlayerConfig state. Check-now and install buttons run their work off
 * the UI thread, and a forced install reports back by writing to StatusHelper, which the next
 * refresh reads.
 */
package uk.co.oblero.onelan.player.UserInterface.Menus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.screenoff.DeviceAdminHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.BuildVerifier;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.LogStatusListener;
import uk.co.oblero.onelan.player.Service.NetworkTaskService;
import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.AccessCodeDialog;
import uk.co.oblero.onelan.player.UserInterface.Settings.PlayerSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.ReportSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.ScheduleActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SoftwareUpdateActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SubscribeSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.UpdateMediaActivity;
import uk.co.oblero.onelan.player.UserInterface.Wizards.ManufacturingWizardActivity;
import uk.co.oblero.onelan.player.UserInterface.logging.NavigationBarController;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.settings.SubscribeSettings;
import uk.co.oblero.onelan.player.model.settings.UpdateSettings;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class MenuManagementActivity extends Activity {

    /**
     * The logger for all event log usage.
     */
    static final PlayerLogger logger = PlayerLogger.getInstance();
    /**
     * The handler is created in onCreate with that thread's looper, which is the main thread, so
     * the refresh runnable posted in onResume runs on the UI thread. onPause removes all of its
     * callbacks.
     */
    private Handler handler;
    /**
     * True while the context receivers registered in onResume are still registered.
     */
    private boolean receiversRegistered;
    /**
     * Runs forced update installs one at a time, in the order the button was pressed. A press made
     * while an install is running queues behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Limits status broadcasts to at most one redraw per 500 ms of uptime. For example, broadcasts
     * at uptime 1000, 1300 and 1600 ms redraw at 1000 (1000 - 0 > 500), skip 1300 (gap 300) and
     * redraw at 1600 (gap 600). A skipped broadcast is not replayed; the one-second loop from
     * onResume picks up the change instead.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        private long lastUpdate = 0L;

        @Override
        public void onReceive(Context context, Intent intent) {
            long now = SystemClock.uptimeMillis();
            if (now - lastUpdate > 500L) {
                lastUpdate = now;
                refreshStatuses();
                updatePlaybackStatus();
            }
        }
    };
    /**
     * Redraws only the network panel, on every connectivity broadcast, with no throttling.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.logDebug("NetworkInformation", "Received networking status intent with action " + intent.getAction() + ", updating panel");

            updateNetworkStatus();

            logger.logDebug("NetworkInformation", "Completed parsing");
        }
    };
    private final BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bundle.getLong returns 0 when "current" is missing, and updateStatusPanel treats 0
            // as no download. max stays null unless its key is present, and in that case the panel
            // shows the byte count without a total.
            Long current = intent.getExtras().getLong("current");
            Long max = null;

            if (intent.getExtras().containsKey("max")) {
                max = intent.getExtras().getLong("max");
            }
            // Each action updates only its own panel. Any other action falls through both branches
            // and changes nothing.
            if (intent.getAction().equals("ChannelDownloadStatus")) {
                updateChannelStatus(current, max);
            } else if (intent.getAction().equals("UpdateDownloadStatus")) {
                updateUpdateStatus(current, max);
            }
        }
    };
    /**
     * The playback and schedule reset broadcasts change only the playback status line, not the
     * status panels.
     */
    private final BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlaybackStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management);

        String playerSerial = LicenseManager.getInstance().getSerialNumber();

        //If the device is unlicensed, show a placeholder instead of the serial
        if (null == playerSerial) {
            playerSerial = getResources().getString(R.string.deviceNotLicensed);
        }

        TextView viewSerial = (TextView) findViewById(R.id.playerSerial);
        viewSerial.setText(String.format(getResources().getString(R.string.player_serial_title_fmt), playerSerial));

        TextView softwareVersion = (TextView) findViewById(R.id.softwareVersion);
        softwareVersion.setText(String.format(getResources().getString(R.string.software_version_title_fmt), DeviceInfo.playerVersion()));
        handler = new Handler(Looper.myLooper());
    }

    /**
     * The two licence features are checked independently, so both, one or neither panel may show.
     * This runs from onResume, so a licence change takes effect when the menu is shown again.
     */
    private void updateChannelPanels() {
        View subscribeView = findViewById(R.id.channelLayout);

        if (!LicenseManager.getInstance().hasBooleanFeature(LicenseParser.FeatureToken.ChannelSubscriber)) {
            subscribeView.setVisibility(View.GONE);
        } else {
            subscribeView.setVisibility(View.VISIBLE);
        }

        View standaloneView = findViewById(R.id.channelStandalone);

        if (!LicenseManager.getInstance().hasBooleanFeature(LicenseParser.FeatureToken.ChannelStandalone)) {
            standaloneView.setVisibility(View.GONE);
        } else {
            standaloneView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Network status never carries download figures, so current and max are passed as null.
     */
    private void updateNetworkStatus() {
        ChannelStatus status = PlayerConfig.getNetworkState(this);
        updateStatusPanel(R.id.network, R.drawable.network, R.id.networkText, status, null, null);
        logger.logDebug("NetworkInformation", "Updated UI with new network status '" + status.getName()
                + "' and connection state '" + status.getConnection() + "'");
    }

    private void updateUpdateStatus(Long current, Long max) {
        updateStatusPanel(R.id.update, R.drawable.softwareupdateurl, R.id.updateText,
                StatusHelper.getInstance().getUpdateStatus(), current, max);
    }

    private void updateChannelStatus(Long current, Long max) {
        updateStatusPanel(R.id.subscribe, R.drawable.channelurl, R.id.subscribeText,
                StatusHelper.getInstance().getChannelStatus(), current, max);
    }

    private void updateReportStatus(Long current, Long max) {
        updateStatusPanel(R.id.report, R.drawable.reportingurl, R.id.reportText,
                StatusHelper.getInstance().getReportStatus(), current, max);
    }

    /**
     * The checks run in priority order. A missing default-launcher setting is reported first, then
     * a missing device-administrator grant, and only when both are in place is the NTP service
     * status shown. With both missing, only the launcher error appears.
     */
    private void updatePlayerStatus() {
        ChannelStatus status;
        if (!ManufacturingWizardActivity.isLauncherSet(this)) {
            status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Android Player is not set as default launcher");
        } else if (!DeviceAdminHelper.isDeviceAdmin((Context) this)) {
            status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Device administrator is not set");
        } else {
            status = NtpService.getInstance().getStatus();
        }
        
        updateStatusPanel(R.id.player, R.drawable.player, R.id.playerText, status, null, null);
    }

    /**
     * Puts iconId on the left of the button and the icon mapped from the connection state on the
     * right; 0 leaves the top and bottom empty. Download figures are appended only when current is
     * above zero, and the total only when max is also above zero. For example, name "Connected"
     * with current 2048 and max 4096 gives "Connected Downloading 2048/4096 bytes.", with max null
     * it gives "Connected Downloading 2048 bytes.", and with current 0 or null it is just
     * "Connected".
     */
    private void updateStatusPanel(int buttonId, int iconId, int labelId, ChannelStatus stat, Long current, Long max) {
        ((Button) findViewById(buttonId)).setCompoundDrawablesWithIntrinsicBounds(iconId, 0,
                StatusIconMapper.iconFor(stat.getConnection()), 0);
        TextView view = (TextView) findViewById(labelId);
        String status = stat.getName();

        if (current != null && current > 0) {
            status += " Downloading " + current;

            if (max != null && max > 0) {
                status += "/" + max;
            }

            status += " bytes.";
        }

        view.setText(status);
    }

    /**
     * Opens the channel configuration screen.
     *
     * @param view the button pressed
     */
    public void channelConfiguration(View view) {
        Intent intent = new Intent(this, UpdateMediaActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the subscribe settings screen.
     *
     * @param view the button pressed
     */
    public void subscribe(View view) {
        Intent intent = new Intent(this, SubscribeSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the Android Wi-Fi settings.
     *
     * @param view the button pressed
     */
    public void network(View view) {
        Toast.makeText(this, "Press the back button to return to the Android Player playback screen.", Toast.LENGTH_LONG).show();

        Intent networkIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(networkIntent);
    }

    /**
     * Opens the support and maintenance menu.
     *
     * @param view the button pressed
     */
    public void aboutSupport(View view) {
        Intent intent = new Intent(this, MenuSupportAndMaintActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the player settings screen.
     *
     * @param view the button pressed
     */
    public void player(View view) {
        Intent intent = new Intent(this, PlayerSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the report settings screen.
     *
     * @param view the button pressed
     */
    public void report(View view) {
        Intent intent = new Intent(this, ReportSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the software update settings screen.
     *
     * @param view the button pressed
     */
    public void softwareUpdate(View view) {
        Intent intent = new Intent(this, SoftwareUpdateActivity.class);
        startActivity(intent);
    }

    /**
     * Returns to the landing screen.
     *
     * @param view the button pressed
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * This never finishes the activity, because super.onBackPressed is not called. Instead it
     * resets a non-empty playlist, clears the access grant and starts the landing screen. If this
     * activity is later resumed, onResume finds no grant and restarts the app.
     */
    @Override
    public void onBackPressed() {
        if (!ChannelManager.getInstance().isPlaylistEmpty()) {
            ChannelManager.getInstance().getPlaylist().reset();
        }

        AccessCodeDialog.clearAccessGranted();
        Intent intent = new Intent(this, LandingActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the schedule screen.
     *
     * @param view the button pressed
     */
    public void schedule(View view) {
        Intent intent = new Intent(this, ScheduleActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Menu Management activity paused");

        // Stops the one-second refresh loop. Without this call, the runnable would keep reposting
        // itself after the activity has left the screen.
        handler.removeCallbacksAndMessages(null);
        // LocalBroadcastManager ignores a receiver that is not registered, so these two are
        // removed unconditionally. Context.unregisterReceiver throws IllegalArgumentException for
        // an unregistered receiver, which is why the other two are guarded by the flag.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStatusReceiver);
        if (receiversRegistered) {
            unregisterReceiver(networkReceiver);
            unregisterReceiver(resetReceiver);
            receiversRegistered = false;
        }
    }

    /**
     * When isTaskDue reports pending work, this only shows a toast. Otherwise the poll runs on a
     * new thread so the UI thread is not blocked, and each accepted press starts its own thread.
     */
    public void subscribeCheckNow(View view) {
        logger.logDebug(LogCategories.LogCategory.UI.toString(), "Request a Channel Poll check now");

        final ChannelService channelService = ChannelService.getInstance();
        // channel service check in progress
        if (channelService.isTaskDue()) {
            logger.logInfo(LogCategories.LogCategory.UI.toString(), "Unable to perform a Channel Poll check as check in progress");
            Toast.makeText(this, this.getResources().getString(R.string.channelCheckInProgress), Toast.LENGTH_LONG).show();

        } else {
            logger.logDebug(LogCategories.LogCategory.UI.toString(), "Request Channel Service performed Channel Poll check...");
            Toast.makeText(this, this.getResources().getString(R.string.channelCheckNow), Toast.LENGTH_LONG).show();
            final Runnable checkNowRunnable = ChannelPollTask.create(channelService);
            new Thread(checkNowRunnable).start();
        }
    }

    /**
     * Follows the same pattern as subscribeCheckNow, but for the software update service through
     * UpdateCheckTask.
     */
    public void updateCheckNow(View view) {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Request a check for Software Update now");

        final SoftwareUpdateService updateService = SoftwareUpdateService.getInstance();

        // software update check in progress
        if (updateService.isTaskDue()) {
            logger.logInfo(LogCategories.LogCategory.UI.toString(), "Unable to perform a check for Software Update as check in progress");
            Toast.makeText(this, this.getResources().getString(R.string.updateCheckInProgress), Toast.LENGTH_LONG).show();

        } else {
            logger.logDebug(LogCategories.LogCategory.UI.toString(), "Request Update service perform a check for Updates...");
            Toast.makeText(this, this.getResources().getString(R.string.updateCheckNow), Toast.LENGTH_LONG).show();
            final Runnable runnable = UpdateCheckTask.create(updateService);
            new Thread(runnable).start();
        }
    }

    /**
     * Unlike updateCheckNow, this downloads and installs rather than only checking. Settings are
     * loaded on the UI thread at press time, so the queued task uses that snapshot even if the
     * settings change before it runs.
     */
    public void forceUpdateInstall(View view) {
        if (SoftwareUpdateService.getInstance().isTaskDue()) {
            Toast.makeText(this, this.getResources().getString(R.string.updateCheckInProgress), Toast.LENGTH_LONG).show();
            return;
        }
        final UpdateSettings updateSettings = UpdateSettings.load(this);
        executor.execute(() -> runUpdateInstall(updateSettings));
        Toast.makeText(this, "Running an update and install check.", Toast.LENGTH_LONG).show();
    }

    /**
     * Downloads and installs an update with the given settings and records the outcome.
     */
    private static void runUpdateInstall(UpdateSettings updateSettings) {
        String category = LogCategories.LogCategory.UPDATE.toString();
        try {
            // The call runs synchronously on the executor thread. Its returned status is copied
            // into StatusHelper so the update panel shows it on the next refresh. The CancelToken
            // is not kept anywhere, so the menu has no way to cancel this call.
            ChannelStatus status = SoftwareUpdateService.getInstance()
                    .checkForUpdates(PlayerConfig.UpdateMode.DOWNLOAD_INSTALL, updateSettings.getUrl(),
                            updateSettings.getUsername(), updateSettings.getPassword(),
                            new LogStatusListener(LogCategories.LogCategory.UPDATE), new NetworkTaskService.CancelToken());
            StatusHelper.getInstance().setUpdateStatus(status.getConnection(), status.getName());
        } catch (InterruptedException e) {
            // On interruption, the details go to the UPDATE log category and the panel shows a
            // generic error message.
            logger.logException(category, "Failure in updating device", e);
            StatusHelper.getInstance().setUpdateStatus(ChannelStatus.ConnectionState.ERROR,
                    "There was a problem updating the device. Please check the logs.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The reset happens before the access check, so it also runs when the app is about to be
        // restarted.
        PlaybackDecider.getInstance().reset();

        // When the app reports ready or no access grant is held, the app restarts and nothing
        // below runs, including receiver registration. receiversRegistered then stays false, which
        // is why onPause checks it.
        if (App.isReady() || !AccessCodeDialog.isAccessGranted()) {
            PlayerConfig.restartApp(this);
        } else {
            updateMediaIssues();

            logger.logInfo(LogCategories.LogCategory.UI.toString(), "Menu Management activity resumed");

            View prereleaseTag = findViewById(R.id.prerelease_tag);
            if (BuildVerifier.isVerifiedBuild(getApplicationContext())) {
                prereleaseTag.setVisibility(View.GONE);
            } else {
                prereleaseTag.setVisibility(View.VISIBLE);
            }

            updateChannelPanels();
            updateNetworkStatus();
            refreshStatuses();

            // The status and download broadcasts go through the app-local LocalBroadcastManager.
            // The reset and connectivity receivers are registered on the Context itself, and these
            // are the two the flag tracks.
            final IntentFilter statusFilter = new IntentFilter();
            statusFilter.addAction("uk.co.oblero.onelan.player.intent.STATUS_UPDATED");
            statusFilter.addAction("uk.co.oblero.onelan.player.Service.NTP.ACTION_RESULTS_UPDATED");
            LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusFilter);
            final IntentFilter resetFilter = new IntentFilter();
            resetFilter.addAction("uk.co.oblero.onelan.RESET_PLAYBACK");
            resetFilter.addAction("uk.co.oblero.onelan.RESET_SCHEDULE");
            registerReceiver(resetReceiver, resetFilter);
            final IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction("ChannelDownloadStatus");
            downloadFilter.addAction("UpdateDownloadStatus");
            LocalBroadcastManager.getInstance(this).registerReceiver(downloadStatusReceiver, downloadFilter);
            final IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, networkFilter);
            receiversRegistered = true;
            
            // The check buttons follow the saved settings. Subscribe check is enabled only when
            // subscription is enabled, and update check and install are enabled unless the update
            // mode is DISABLED.
            findViewById(R.id.subscribeCheckNow).setEnabled(SubscribeSettings.load(this).getEnabled());
            boolean updateEnabled = UpdateSettings.load(this).getMode() != PlayerConfig.UpdateMode.DISABLED;
            
            findViewById(R.id.updateCheckNow).setEnabled(updateEnabled);
            findViewById(R.id.updateInstall).setEnabled(updateEnabled);
            updatePlaybackStatus();

            // Refreshes once immediately, then reposts itself every 1000 ms. The loop ends only
            // when onPause clears the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshStatuses();
                    handler.postDelayed(this, 1000);
                }
            });

            NavigationBarController.showNavigationBar();
        }
    }

    private void updateMediaIssues() {
        LinearLayout mediaIssues = (LinearLayout) findViewById(R.id.mediaIssues);
        // The notice is hidden first, so it stays hidden when the playlist is empty or the
        // duration check on the current item is false. The delay shown is 1500 ms converted with
        // toSeconds, which truncates it to 1.
        mediaIssues.setVisibility(View.GONE);

        if (!ChannelManager.getInstance().isPlaylistEmpty()) {
            if (PlayerConfig.isDurationKnown(ChannelManager.getInstance().getPlaylist().getCurrent().getContentInfo())) {
                mediaIssues.setVisibility(View.VISIBLE);
                TextView mediaIssuesNotice = (TextView) findViewById(R.id.mediaIssuesNotice);
                mediaIssuesNotice.setText(String.format(getResources().getString(R.string.badMediaDelayWarning), TimeUnit.MILLISECONDS.toSeconds(1500L)));
            }
        }
    }

    /**
     * Shows the channel manager's status message unchanged. It is called from onResume and from
     * the status and reset receivers.
     */
    private void updatePlaybackStatus() {
        TextView playbackStatus = (TextView) findViewById(R.id.playbackStatusText);
        playbackStatus.setText(ChannelManager.getInstance().getStatusMessage());
    }

    /**
     * Redraws the channel, report, update and player panels with null download figures, which
     * clears any byte count a download broadcast added. The network panel is left to its own
     * receiver.
     */
    private void refreshStatuses() {
        updateChannelStatus(null, null);
        updateReportStatus(null, null);
        updateUpdateStatus(null, null);
        updatePlayerStatus();
    }
}
