/*
 * Imports licenses in bulk from a file named player_license.lic at the root of an attached USB
 * stick. A broadcast receiver, registered between onResume and onPause, re-runs refreshUsbState
 * whenever the USB state changes. That method switches the screen between waiting, not-found and
 * ready, and enables the add button only when the file exists. The button starts a
 * BulkLicenseTask, which saves each license from the file that is unique and passes its checks,
 * then stops the channel activation timer and the report and software update services. It reloads
 * the licenses and restarts those services only if the device is then licensed.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.a.a.b.b_2;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.ReportService;
import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.playercommons.Service.UsbStateMonitor;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Activity for importing a bulk license file from a USB stick.
 */
public class AddNewLicenseActivity extends Activity {

    private final PlayerLogger eventLogger = PlayerLogger.getInstance();
    public static final String TAG = "AddNewLicenseActivity";

    /**
     * Any broadcast matching the USB intent filter triggers a full rescan; the intent's contents
     * are not inspected.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUsbState();
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_license);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Also runs on start, so the screen is correct before the receiver registered in onResume
        // sees any change.
        refreshUsbState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering in onPause pairs with registering in onResume, so the receiver is
        // registered once per resume cycle.
        unregisterReceiver(usbReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(usbReceiver, UsbStateMonitor.usbIntentFilter());
    }

    /**
     * Resets and hides the progress bar, then picks one of three states: no USB present, USB
     * present but no license file, or file found. The first mount point holding a regular file
     * named player_license.lic is used, and the search stops there.
     */
    private void refreshUsbState() {
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        final LinearLayout waitingOnUSB = (LinearLayout) findViewById(R.id.waitingOnUSB);
        final TextView waitingOnUSBText = (TextView) findViewById(R.id.waitingOnUSBText);
        final TextView infoText = (TextView) findViewById(R.id.infoText);
        final Button addLicense = (Button) findViewById(R.id.addNewLicenseButton);

        progress.setProgress(0);
        progress.setVisibility(View.GONE);

        if (!UsbStateMonitor.getInstance().isUsbPresent()) {
            showWaitingState(waitingOnUSB, waitingOnUSBText, infoText, addLicense);
            return;
        }

        File potentialLicenseSource = null;
        for (File usbRoot : UsbStateMonitor.getUsbMountPoints()) {
            File potentialLicenseFile = new File(usbRoot, "player_license.lic");
            eventLogger.logDebug(LogCategory.UI.toString(), String.format("Found potential license location: %s", potentialLicenseFile.getAbsoluteFile()));
            // Both checks are needed, because a directory with that name would pass exists() but
            // is not a file.
            if (potentialLicenseFile.exists() && potentialLicenseFile.isFile()) {
                potentialLicenseSource = potentialLicenseFile;
                break;
            }
        }

        if (potentialLicenseSource == null) {
            showNotFoundState(waitingOnUSB, waitingOnUSBText, infoText, addLicense);
            return;
        }

        waitingOnUSB.setVisibility(View.GONE);
        infoText.setText(Html.fromHtml("License file found.  <b>Ready to import license file</b>."));
        // Apart from the task's completion, this is the only path that enables the add button.
        addLicense.setEnabled(true);
    }

    private void showWaitingState(LinearLayout waitingOnUSB, TextView waitingOnUSBText,
                                  TextView infoText, Button addLicense) {
        waitingOnUSB.setVisibility(View.VISIBLE);
        waitingOnUSBText.setText(R.string.waitingOnUSBBulkLicense);
        infoText.setText(Html.fromHtml("<b>Insert a USB stick containing a bulk license file</b>."));
        addLicense.setEnabled(false);
    }

    private void showNotFoundState(LinearLayout waitingOnUSB, TextView waitingOnUSBText,
                                   TextView infoText, Button addLicense) {
        waitingOnUSB.setVisibility(View.VISIBLE);
        waitingOnUSBText.setText(R.string.noBulkLicenseFileFound);
        infoText.setText(Html.fromHtml("<b>No bulk license file found on USB stick(s)</b>. Try (re)inserting a USB stick containing a bulk license file."));
        addLicense.setEnabled(false);
    }

    /**
     * The views are handed to the task so it can update them from its UI-thread callbacks; the
     * task searches for the file again, since the stick may have changed since the last refresh.
     */
    public void addNewLicense(View view) {
        final Button addLicense = (Button) findViewById(R.id.addNewLicenseButton);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        final TextView infoText = (TextView) findViewById(R.id.infoText);
        new BulkLicenseTask(addLicense, progress, infoText).execute();
    }

    public void done(View view) {
        finish();
    }

    /**
     * Loads the bulk license file from USB, applies new licenses and restarts the services.
     */
    private class BulkLicenseTask extends AsyncTask<Void, String, Result<Void>> {

        private final Button button;
        private final ProgressBar progressBar;
        private final TextView infoText;

        public BulkLicenseTask(Button button, ProgressBar progressBar, TextView infoText) {
            this.button = button;
            this.progressBar = progressBar;
            this.infoText = infoText;
        }

        @Override
        protected Result<Void> doInBackground(Void... voids) {
            return loadBulkLicense(voids);
        }

        @Override
        protected void onPostExecute(Result<Void> result) {
            onLoadFinished(result);
        }

        @Override
        protected void onProgressUpdate(String... updates) {
            reportProgress(updates);
        }

        /**
         * Runs on the UI thread before the background work: locks the button, shows the bar and
         * sets its maximum to MAX_LICENSE_STEPS.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            button.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setMax(MAX_LICENSE_STEPS);
        }

        /**
         * Each publishProgress call advances the bar by exactly one step, even with no text; each
         * string passed is logged and shown, so the last one stays in the info text.
         */
        protected void reportProgress(String... updates) {
            super.onProgressUpdate(updates);
            for (String val : updates) {
                eventLogger.logInfo(TAG, "Loading new license: " + val);
                infoText.setText(val);
            }
            progressBar.incrementProgressBy(1);
        }

        protected Result<Void> loadBulkLicense(Void... voids) {
            // An empty publishProgress moves the bar one step without changing the text.
            publishProgress();
            if (!UsbStateMonitor.getInstance().isUsbPresent()) {
                return Result.failure("No USB sticks were detected.");
            }

            publishProgress("USB Stick detected, finding USB file");

            File source = null;
            for (File usbRoot : UsbStateMonitor.getUsbMountPoints()) {
                File candidate = new File(usbRoot, "player_license.lic");
                if (candidate.exists() && candidate.isFile()) {
                    source = candidate;
                    break;
                }
            }

            // Published after the search loop has already finished, just before its result is
            // checked.
            publishProgress("Searching for player_license.lic");
            if (source == null) {
                return Result.failure("No license file found (we are looking for player_license.lic file on the root of USB stick)");
            }
            publishProgress("Found the license file (player_license.lic)");

            try {
                final String content = b_2.d(source);
                // The whole file content is split by LicenseManager into separate license texts,
                // and each is checked on its own.
                final List<String> licenses = LicenseManager.getInstance().splitLicenseText(content);
                int valid = 0;
                for (String newLicense : licenses) {
                    try {
                        // Licenses already present in the license directory are skipped without
                        // being counted, and a GeneralSecurityException skips only that license.
                        // For example, a file with 3 licenses, one already installed and one
                        // failing its check, gives valid = 1, the message "Applied 1 new license!"
                        // and the partial-success log line.
                        if (LicenseManager.getInstance().isUniqueLicense(LicenseManager.getLicenseDirectory(), newLicense)) {
                            LicenseManager.getInstance().saveLicenseText(newLicense);
                            ++valid;
                            // valid 1 gives "license" and 2 gives "licenses".
                            publishProgress("Applied " + valid + " new license" + (valid == 1 ? "" : "s" ) + "!");
                        }
                    } catch (GeneralSecurityException e) {
                        /* Skip it, not going to save it */
                        eventLogger.logException(TAG, "Failure in parsing the license text file from disk", e);
                    }
                }

                // A count of zero returns failure before any service is stopped, so a file with
                // nothing new leaves the running services untouched.
                if (valid == 0) {
                    return Result.failure("No new and valid licenses found that could be applied");
                } else if (valid < licenses.size()) {
                    eventLogger.logInfo(TAG, String.format("Successfully applied some licenses from bulk license: %d out of %d licenses applied", valid, licenses.size()));
                } else {
                    eventLogger.logInfo(TAG, "Successfully applied all licenses from bulk license!");
                }

                // Services are stopped before the licenses are reloaded and restarted only
                // afterwards, so they start with the new license state; if the device is still
                // unlicensed, they stay stopped.
                ChannelService.getInstance().cancelActivationTimer();
                ReportService.getInstance().stop();
                SoftwareUpdateService.getInstance().stop();
                publishProgress("Terminated all services, reloading licenses");

                LicenseManager.getInstance().loadDefaultLicenses();
                publishProgress("All licenses loaded, attempting to restart services");

                if (LicenseManager.getInstance().isLicensed()) {
                    ChannelService.getInstance().onSettingsChanged();
                    ReportService.getInstance().reload();
                    SoftwareUpdateService.getInstance().reload();
                    publishProgress("Device is licensed! Services are now starting");
                } else {
                    publishProgress("Device is not licensed");
                }

            } catch (IOException e) {
                eventLogger.logException(TAG, "Failure in reading the license text file from disk", e);
                return Result.failure("Failure in reading the license file. Check logs for more details");
            }

            // Success only means at least one license was applied; the device may still be
            // unlicensed, which the last progress text reports.
            return Result.emptySuccess();
        }

        /**
         * Runs on the UI thread: enables the button again and replaces the last progress text with
         * the outcome, putting the failure message after a bold prefix.
         */
        protected void onLoadFinished(Result<Void> result) {
            super.onPostExecute(result);
            button.setEnabled(true);
            if (result.isSuccess()) {
                infoText.setText("New licenses applied. You can take out the USB stick now.");
            } else {
                infoText.setText(Html.fromHtml("<b>Failure to add any new licenses</b>: " + result.getMessage()));
            }
        }
    }

    /**
     * Maximum given to the progress bar in onPreExecute. The bar moves one step per
     * publishProgress call in loadBulkLicense: four before the file is read, one per license
     * applied, and three after the services are handled.
     */
    private static final int MAX_LICENSE_STEPS = 7;
}
