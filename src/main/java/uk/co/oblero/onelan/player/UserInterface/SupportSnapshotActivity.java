/*
 * Guides the user through three on-screen steps for writing a support snapshot zip to one of two
 * places: the public Downloads folder when the device is charging over USB (and so is taken to be
 * attached to a computer), or else the first mounted USB stick. updateSteps runs in onStart and
 * again on every broadcast that matches UsbStateMonitor's intent filter; it sets the step icons
 * and messages and decides whether the create button is enabled. createSnapshot starts a
 * SupportSnapshotTask on the chosen file and stores it. showSnapshotResult takes the outcome, with
 * null meaning failure, and clears the stored task. The receiver is registered only between
 * onResume and onPause.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.playercommons.Service.Branding;
import uk.co.oblero.onelan.playercommons.Service.UsbStateMonitor;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;

/**
 * An activity to guide the user through creating a support snapshot zip
 *
 */
public class SupportSnapshotActivity extends Activity {

    /**
     * Tag used by every log call in this activity, taken from the UI log category.
     */
    public final static String TAG = LogCategories.LogCategory.UI.toString();
    private final static PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * Non-null while a snapshot is running. updateSteps only enables the create button when this
     * is null, so one task runs at a time, and showSnapshotResult resets it.
     */
    private SupportSnapshotTask snapshotTask;
    /**
     * Created once with the activity so that the instance registered in onResume is the same one
     * unregistered in onPause.
     */
    private final StepUpdateReceiver stepReceiver = new StepUpdateReceiver();
    /**
     * Kept as a field because updateSteps and showSnapshotResult both toggle it. It is only set in
     * onCreate, so those methods rely on onCreate having run.
     */
    private Button createSnapshotButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_snapshot);
        // Must be looked up before onStart calls updateSteps, which dereferences this field.
        createSnapshotButton = (Button) findViewById(R.id.createSnapshot);
    }

    @Override
    protected void onStart() {
        logger.logInfo(TAG, "Started Support Snapshot Activity");
        super.onStart();
        // Both checks run on every start, so returning to the screen shows the current
        // certification and USB state.
        updateCertificationWarning();
        updateSteps();
    }

    @Override
    protected void onStop() {
        logger.logInfo(TAG, "Stopped Support Snapshot Activity");
        super.onStop();
    }

    private void updateCertificationWarning() {
        final TextView warning = (TextView) findViewById(R.id.notCertifiedError);
        // The warning is visible only when CertifiedDevice reports no OEM name.
        if (!CertifiedDevice.hasOemName()) {
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }
    }

    private void updateSteps() {
        final TextView step1Message = (TextView) findViewById(R.id.step1Message);
        final ImageView step1State = (ImageView) findViewById(R.id.step1state);
        final ImageView step2State = (ImageView) findViewById(R.id.step2state);
        final TextView fileName = (TextView) findViewById(R.id.fileName);
        final TextView step3Message = (TextView) findViewById(R.id.step3Message);
        final ImageView step3State = (ImageView) findViewById(R.id.step3state);


        // Charging over USB takes priority. Even with a stick inserted, this branch is chosen,
        // matching the order findUsbDirectory uses to pick the target.
        if (isPluggedIntoUsb()) {
            logger.logInfo(TAG, "Appear to have computer connected to USB connector");
            final File directory = findUsbDirectory();
            // Fills the step 1 template with the absolute path findUsbDirectory chooses in the
            // computer-attached case, the public Downloads folder.
            step1Message.setText(String.format(
                    getResources().getString(R.string.step1support_internal), directory.getAbsoluteFile()));
            step1State.setImageResource(R.drawable.good);
            createSnapshotButton.setEnabled(snapshotTask == null); // Only allow one instance at a time
            step2State.setImageResource(R.drawable.question);
            step3Message.setText(getResources().getString(R.string.step3support_internal));
            fileName.setText(getResources().getString(R.string.noInformationAvailableMessage));
            step3State.setImageResource(R.drawable.question);
        } else {
            // No computer attached: step 1 is good only if UsbStateMonitor reports a stick.
            // Without one, steps 1 and 2 show bad and creation stays disabled.
            if (UsbStateMonitor.getInstance().isUsbPresent()) {
                logger.logInfo(TAG, "Appear to have USB stick inserted");
                step1Message.setText(getResources().getString(R.string.step1support_external_connected));
                step1State.setImageResource(R.drawable.good);
                createSnapshotButton.setEnabled(snapshotTask == null); // Only allow one instance at a time
                step2State.setImageResource(R.drawable.question);
            } else {
                logger.logInfo(TAG, "Do not appear to have USB stick inserted");
                step1Message.setText(getResources().getString(R.string.step1support_waiting));
                step1State.setImageResource(R.drawable.bad);
                createSnapshotButton.setEnabled(false);
                step2State.setImageResource(R.drawable.bad);
            }

            // The stick-case step 3 text is passed through Branding.applyBranding before display.
            step3Message.setText(Branding.applyBranding(this, getResources().getString(R.string.step3support_external)));
            fileName.setText(getResources().getString(R.string.noInformationAvailableMessage));
            step3State.setImageResource(R.drawable.question);
        }
    }

    /**
     * Check the battery status to see whether the device is charging over USB,
     * in which case it is assumed to be connected to a computer.
     *
     */
    private boolean isPluggedIntoUsb() {
        // Registering a null receiver for the sticky battery-changed action returns the last
        // battery broadcast without subscribing to later ones, so this is a one-off read of the
        // plug state.
        final Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            // A missing extra yields -1, which never equals BATTERY_PLUGGED_USB. AC or wireless
            // charging also gives false.
            final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            final boolean usbCharge = chargePlug ==
                    BatteryManager.BATTERY_PLUGGED_USB;
            if (usbCharge) {
                logger.logDebug(TAG, "Believe we plugged in via USB and charging.  Assume connected to computer.");
            } else {
                logger.logDebug(TAG, "Do not think we are connected to computer via USB");
            }
            return usbCharge;
        }
        // With no battery broadcast available, the device is treated as not attached to a
        // computer.
        return false;
    }

    /**
     * Close the support snapshot windows
     *
     * @param view The view initiating this event
     */
    public void back(final View view) {
        finish();
    }


    /**
     * Close the support snapshot windows
     *
     * @param view The view initiating this event
     */
    public void finishClose(final View view) {
        finish();
    }

    /**
     * Create a new support snapshot
     *
     * @param view The view initiating this event
     */
    public void createSnapshot(final View view) {
        // Resets step 2 to the question icon so a previous result does not linger during the new
        // attempt.
        final ImageView step2State = (ImageView) findViewById(R.id.step2state);
        step2State.setImageResource(R.drawable.question);
        final LicenseManager licenseManager = LicenseManager.getInstance();
        String serialNumber = licenseManager.getSerialNumber();

        // Unlicensed devices get a resource string in the file name in place of a serial number.
        if (serialNumber == null) {
            serialNumber = getResources().getString(R.string.deviceNotLicensed);
        }

        final File directory = findUsbDirectory();
        if (directory != null) {
            // The tapped view is disabled while the task runs; showSnapshotResult re-enables the
            // create button afterwards.
            view.setEnabled(false);

            // Example: serial "ABC123" gives "player-ABC123-support-snap-shot.zip". The same
            // serial always produces the same name in the same directory.
            final String fileName = "player-" + serialNumber + "-support-snap-shot.zip";
            final File file = new File(directory, fileName);
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.step2CreateProgress);
            snapshotTask = new SupportSnapshotTask(this, file, progressBar);
            snapshotTask.execute();
        } else {
            // A null directory happens only when the device is not charging over USB and
            // UsbStateMonitor lists no mount points.
            showError("Unable to determine USB stick file location.  Please ensure stick is plugged in.");
        }
    }

    /**
     * Something gone wrong - tell the user.
     *
     * @param message A human readable message about what has happened
     */
    private void showError(final String message) {
        // Marks step 2 failed, puts the message where the file name would go, and leaves step 3
        // undecided.
        final ImageView step2State = (ImageView) findViewById(R.id.step2state);
        final TextView fileName = (TextView) findViewById(R.id.fileName);
        final ImageView step3State = (ImageView) findViewById(R.id.step3state);
        step2State.setImageResource(R.drawable.bad);
        fileName.setText(message);
        step3State.setImageResource(R.drawable.question);
    }

    /**
     * Update the UI with whether we were able to generate a zip file
     * and where it has been left on the USB stick
     *
     * @param generatedFile the file that we have attempted to generate
     */
    void showSnapshotResult(final File generatedFile) {
        final ImageView step2State = (ImageView) findViewById(R.id.step2state);
        final TextView fileName = (TextView) findViewById(R.id.fileName);
        final ImageView step3State = (ImageView) findViewById(R.id.step3state);

        // Null stands for a failed snapshot. Otherwise the absolute path is shown and steps 2 and
        // 3 are marked good.
        if (generatedFile == null) {
            step2State.setImageResource(R.drawable.bad);
            fileName.setText("Failed to create Snapshot");
            step3State.setImageResource(R.drawable.question);
        } else {
            step2State.setImageResource(R.drawable.good);
            fileName.setText("Successfully created: " + generatedFile.getAbsolutePath());
            step3State.setImageResource(R.drawable.good);
            logger.logInfo(TAG, "Attempting to run Media Scanner....");
        }
        // Both outcomes clear the task and re-enable the button, so another snapshot can be
        // started.
        snapshotTask = null;
        createSnapshotButton.setEnabled(true);
    }

    /**
     * Determine where to create the report
     * Currently this uses the USB mount points to help determine it
     *
     * @return the file to place the report into
     */
    private File findUsbDirectory() {
        File directory = null;

        // Uses the same charging check as updateSteps, so the message shown in step 1 and the real
        // target directory agree.
        if (isPluggedIntoUsb()) {
            // We have a USB connection INTO some other device - write to an
            // even more universal location
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.exists()) {
                // A failed mkdirs is only logged. The directory is still returned and used as the
                // target.
                if (!directory.mkdirs()) {
                    logger.logError(TAG, "Unable to create directory : " +
                            directory.getAbsolutePath());
                }
            }
        } else {
            // Now get the first USB mount point
            final List<File> usbMountPoints = UsbStateMonitor.getUsbMountPoints();
            if (!usbMountPoints.isEmpty()) {
                // When several sticks are mounted, only the first listed mount point is used.
                directory = usbMountPoints.get(0);
                logger.logInfo(TAG, "Got " + usbMountPoints.size() +
                        " USB mount points.  Using: " + directory.getAbsolutePath());
            }
        }
        return directory;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so USB broadcasts only update the steps while
        // the activity is in the foreground.
        unregisterReceiver(stepReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(stepReceiver, UsbStateMonitor.usbIntentFilter());
    }

    /**
     * Every broadcast matching the USB filter re-evaluates all three steps; the intent's contents
     * are not read.
     */
    private class StepUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateSteps();
        }

    }
}
