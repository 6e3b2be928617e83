/*
 * Lets the user paste license text, checks it locally, then verifies and saves it on a background
 * thread, reporting each outcome on the LiveStatusFragment status line. addNewLicense rejects
 * empty text and parses the features so that malformed text is caught early. It then disables the
 * add button and starts a LicenseTask, which verifies the text for this device with
 * ActivationVerifier and saves it through LicenseManager on success. When the task finishes, the
 * button is enabled again and the result is shown. onStart refreshes the serial number display
 * each time the activity becomes visible.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.List;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.Service.licensing.ActivationVerifier;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.LiveStatusFragment;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Activity for entering a license text and applying it to this device.
 */
public class AddLicenseActivity extends Activity {

    /**
     * Disabled while a LicenseTask runs and enabled again when its result is shown, so the user
     * cannot start a second task from it until the first reports back.
     */
    private Button addButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_license);
        // Only the fragment title is set here; the status line itself is filled by
        // refreshSerialStatus in onStart.
        showStatus("License Status");
        addButton = (Button)findViewById(R.id.goButton);
    }

    @Override
    protected void onStart() {
        PlayerLogger.getInstance().logInfo(LogCategory.UI.toString(), "Started Add License Activity");
        super.onStart();

        // Runs on every start, so coming back from another screen shows the current license state.
        refreshSerialStatus();
    }

    @Override
    protected void onStop() {
        PlayerLogger.getInstance().logInfo(LogCategory.UI.toString(), "Stopped Add License Activity");
        super.onStop();
    }

    /**
     * Both showStatus overloads do nothing when the layout holds no fragment with id
     * listStatusFragment.
     */
    private void showStatus(final String title) {
        LiveStatusFragment status = (LiveStatusFragment) getFragmentManager().findFragmentById(R.id.listStatusFragment);
        if (status != null) {
            status.setTitle(title);
        }
    }

    private void showStatus(final ChannelStatus.ConnectionState state, final String name) {
        // The icon resource is chosen from the connection state and passed to the fragment along
        // with the message text.
        final int image = StatusIconMapper.iconFor(state);

        LiveStatusFragment status = (LiveStatusFragment) getFragmentManager().findFragmentById(R.id.listStatusFragment);
        if (status != null) {
            status.setStatus(image, name);
        }
    }

    /**
     * A null serial means no license is loaded: the text then shows the hardware Build.SERIAL as
     * the device ID and the status turns to ERROR. Otherwise the license serial is shown, with
     * CONNECTED.
     */
    private void refreshSerialStatus() {
        TextView serialText = (TextView) findViewById(R.id.textSerialNumber);
        String serial = LicenseManager.getInstance().getSerialNumber();
        if (serial == null) {
            serialText.setText("Device ID is '" + Build.SERIAL + "'");
            showStatus(ConnectionState.ERROR, "Software is not licensed.  Please enter a valid license before continuing.");
        } else {
            serialText.setText(serial);
            showStatus(ConnectionState.CONNECTED, "Software is licensed.");
        }
    }

    public void back(View view) {
        finish();
    }

    /**
     * The title and the LICENSING category are passed as intent extras under the keys
     * ActivityTitle and logType.
     */
    public void showLogs(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewLicenseLog));
        intent.putExtra("logType", LogCategory.LICENSING.toString());
        startActivity(intent);
    }

    public void addNewLicense(View view) {
        EditText input = (EditText)findViewById(R.id.addLicenseText);
        // Trimming keeps whitespace pasted around the license from counting as content or reaching
        // the parser.
        final String licenseText = input.getText().toString().trim();
        if (licenseText.isEmpty()) {
            showStatus(ChannelStatus.ConnectionState.ERROR, "The licensing text box is empty. Please copy and paste the contents of the license file to validate the license");
            return;
        }

        // Check with license parsing, before attempting the activation
        List<LicenseParser.Feature> features;
        // A SecurityException from the parser ends the attempt here and shows its message, before
        // the button state changes or any background work starts.
        try {
            LicenseParser parser = new LicenseParser();
            features = parser.parseFeatures(licenseText);
        } catch (SecurityException e) {
            showStatus(ChannelStatus.ConnectionState.ERROR, "The licensing text is invalid - " + e.getMessage());
            return;
        }

        // Build the feature list text from the parsed features
        StringBuilder sb = new StringBuilder();
        for (LicenseParser.Feature feature : features) {
            sb.append(String.format("%s %s\n", feature.getDefinition().getName(), feature.getValue()));
        }
        final String parsingResult = sb.toString();

        // The button is disabled before the task starts, and only onLicenseApplied enables it
        // again.
        addButton.setEnabled(false);
        showStatus(ChannelStatus.ConnectionState.UNKNOWN, "Adding new license...");
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new LicenseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, licenseText);
    }

    /**
     * Runs verification and saving off the UI thread; doInBackground and onPostExecute hand off to
     * applyLicense and onLicenseApplied.
     */
    private class LicenseTask extends AsyncTask<String, Void, LicenseResult> {

        // Held weakly; the task does nothing once the activity is gone.
        private final WeakReference<AddLicenseActivity> activityRef = new WeakReference<AddLicenseActivity>(AddLicenseActivity.this);

        @Override
        protected LicenseResult doInBackground(String... content) {
            return applyLicense(content);
        }

        @Override
        protected void onPostExecute(LicenseResult results) {
            onLicenseApplied(results);
        }

        /**
         * Returns null without doing any work if the activity has already been collected.
         * Otherwise the result always carries a status: CONNECTED after saving, or ERROR when the
         * verifier rejects the text or throws GeneralSecurityException. Only content[0] is used.
         */
        protected LicenseResult applyLicense(String... content) {
            PlayerLogger.getInstance().logDebug(LogCategory.UI.toString(), "Started Add License Task...");
            AddLicenseActivity dlg = activityRef.get();
            if (dlg == null) {
                return null;
            }

            LicenseResult response = new LicenseResult();
            response.setTask(this);
            try {
                final String newLicense = content[0];
                final ActivationVerifier verifier = new ActivationVerifier(dlg);
                // Saving happens only after the verifier accepts the text, so rejected text is
                // never stored by this task.
                if (verifier.verify(newLicense)) {
                    LicenseManager.getInstance().saveLicenseText(newLicense);
                    response.setStatus(ConnectionState.CONNECTED, "Saved license text");
                } else {
                    response.setStatus(ConnectionState.ERROR, "License was incorrect or not for this device");
                }
            } catch (GeneralSecurityException e) {
                response.setStatus(ConnectionState.ERROR, "License was invalid");
            }
            return response;
        }

        /**
         * UI updates are skipped once the activity reference has been cleared, which covers the
         * case where applyLicense returned null, since a cleared weak reference stays cleared.
         */
        protected void onLicenseApplied(LicenseResult result) {
            super.onPostExecute(result);
            if (activityRef.get() != null) {
                ChannelStatus status = result.getStatus();
                showStatus(status.getConnection(), status.getName());
                addButton.setEnabled(true);
            }
        }
    }

    /**
     * Carries the ChannelStatus that onLicenseApplied shows; setStatus builds it from a connection
     * state and a message.
     */
    private class LicenseResult {
        private WeakReference<LicenseTask> taskRef;
        private ChannelStatus status;

        public void setTask(LicenseTask task) {
            this.taskRef = new WeakReference<LicenseTask>(task);
        }

        public void setStatus(final ConnectionState connection, final String supportMessage) {
            this.status = new ChannelStatus(connection, supportMessage);
        }

        public ChannelStatus getStatus() {
            return status;
        }
    }
}
