/*
 * Shows the support and maintenance menu: a header with the licence serial (or a placeholder when
 * unlicensed) and the player version, plus buttons that hand off to other screens. Most buttons
 * start one of the app's own activities, while androidSettings and defaultHome leave the app for
 * Android settings or another home screen and show a toast on how to return. onStart logs and
 * re-evaluates the prerelease tag, onStop logs, and closeSupportMaint finishes the activity.
 */
package uk.co.oblero.onelan.player.UserInterface.Menus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.BuildVerifier;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.UserInterface.AboutProductActivity;
import uk.co.oblero.onelan.player.UserInterface.AddLicenseActivity;
import uk.co.oblero.onelan.player.UserInterface.AddNewLicenseActivity;
import uk.co.oblero.onelan.player.UserInterface.ApplicationApi.ApplicationApiActivity;
import uk.co.oblero.onelan.player.UserInterface.PlayerLocalInformation.PLIActivity;
import uk.co.oblero.onelan.player.UserInterface.SupportSnapshotActivity;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class MenuSupportAndMaintActivity extends Activity {
    /**
     * Sets up the layout and shows the player serial and software version.
     * @param savedInstanceState Current application state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_and_maint);

        String playerSerial = LicenseManager.getInstance().getSerialNumber();

        //If the device is unlicensed, show a placeholder instead of the serial
        if(null == playerSerial)
        {
            playerSerial = getResources().getString(R.string.deviceNotLicensed);
        }

        TextView viewSerial = (TextView) findViewById(R.id.playerSerial);
        viewSerial.setText(String.format(getResources().getString(R.string.player_serial_title_fmt),  playerSerial));

        TextView softwareVersion = (TextView)findViewById(R.id.softwareVersion);
        softwareVersion.setText(String.format(getResources().getString(R.string.software_version_title_fmt), DeviceInfo.playerVersion()));
    }

    @Override
    protected void onStart() {

        String logMsg = "Started Support and Maintenance Menu Activity";
        PlayerLogger.getInstance().logInfo(LogCategories.LogCategory.UI.toString(), logMsg);

        super.onStart();

        // This is re-evaluated on every start rather than once in onCreate, so the tag follows the
        // verification result each time the menu becomes visible.
        TextView prereleaseTag = (TextView)findViewById(R.id.prerelease_tag);
        if (BuildVerifier.isVerifiedBuild(getApplicationContext())) {
            prereleaseTag.setVisibility(View.GONE);
        } else {
            prereleaseTag.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStop() {

        String logMsg = "Stopped Support and Maintenance Menu Activity";
        PlayerLogger.getInstance().logInfo(LogCategories.LogCategory.UI.toString(), logMsg);

        super.onStop();

    }

    /**
     * Opens Android Settings
     * @param view The button pressed
     */
    public void androidSettings(View view) {
        // ACTION_SETTINGS opens Android's top-level settings screen, which is outside this app,
        // hence the toast explaining how to get back.
        startActivity(new Intent(Settings.ACTION_SETTINGS));
        Toast.makeText(this, "Press the home or back button to return to the Android Player playback screen.", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the Log Files view.
     * @param view The button pressed
     */
    public void logFiles(View view) {
        Intent logFilesActivity = new Intent(this, MenuLogsActivity.class);
        startActivity(logFilesActivity);
    }

    /**
     * Opens the Support Snapshot view.
     * @param view The button pressed
     */
    public void supportSnapshot(View view) {
        Intent supportSnapshotIntent = new Intent(this, SupportSnapshotActivity.class);
        startActivity(supportSnapshotIntent);
    }

    /**
     * Opens the licence screen. addNewLicenses opens a different screen for adding new licences.
     */
    public void license(View view) {
        Intent licenseIntent = new Intent(this, AddLicenseActivity.class);
        startActivity(licenseIntent);
    }

    public void about(View view) {
        Intent aboutIntent = new Intent(this, AboutProductActivity.class);
        startActivity(aboutIntent);
    }

    /**
     * Finishes this activity, returning to the screen below it on the back stack.
     */
    public void closeSupportMaint(View v) {
        finish();
    }

    /**
     * Opens the Application's Group Settings Activity
     * @param view The button pressed
     */
    public void showAppGroupData(View view){
        Intent showGroupData = new Intent(this, ApplicationApiActivity.class);
        startActivity(showGroupData);
    }

    public void showPlayerLocalInformation(View view){
        Intent intent = new Intent(this,PLIActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the Add New License view.
     * @param v The button pressed
     */
    public void addNewLicenses(View v) {
        Intent addNewLicenseIntent = new Intent(this, AddNewLicenseActivity.class);
        startActivity(addNewLicenseIntent);
    }

    /**
     * Lets the user switch to another launcher. It asks the package manager for every activity
     * that handles MAIN with the HOME category, then starts the candidates one by one by explicit
     * package and class name until one starts without throwing. The toast is shown only after a
     * successful start, and the loop stops there. A null or empty result leaves the user on this
     * screen with no message.
     */
    public void defaultHome(View v) {
        final PackageManager pm = getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        // Flags of 0 add no filtering, so the result can include any installed home activity, in
        // the order the package manager returns them.
        final List<ResolveInfo> homeActivities = pm.queryIntentActivities(mainIntent, 0 /*flags*/);

        if (homeActivities != null) {
            // Launch the first home activity that starts successfully
            for (ResolveInfo info : homeActivities) {
                try {
                    final Intent prefIntent = new Intent(Intent.ACTION_MAIN);
                    prefIntent.addCategory(Intent.CATEGORY_HOME);
                    prefIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    startActivity(prefIntent);
                    Toast.makeText(this, "Press the home button to return to the Android Player playback screen.", Toast.LENGTH_LONG).show();
                    break;
                } catch (Throwable t) {
                    // A candidate that fails to start is printed and the next one is tried. If
                    // every candidate fails, nothing is shown to the user.
                    t.printStackTrace();
                }
            }
        }
    }
}
