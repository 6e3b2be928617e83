package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import android.screenoff.DeviceAdminHelper;
import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.preferences.PreferenceFileLoader;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.FakeHome;
import uk.co.oblero.onelan.player.UserInterface.logging.GestureDetector;
import uk.co.oblero.onelan.player.UserInterface.logging.NavigationBarController;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.Service.UsbStateMonitor;
import uk.co.oblero.onelan.playercommons.Service.files.FileUtils;
import uk.co.oblero.onelan.playercommons.common.MountConfig;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * The {@link android.app.Activity} for handling the device manufacturing setup wizard.
 * It initially checks to see whether or not the device is certified.  If it is, then
 * it will move onto checking the next step in the certification
 * process (ie ensuring the default launcher is set to 'Android Player', the lock has
 * been cleared etc.).  It will not display the certification wizard if any of the steps
 * are not required.
 */
public class ManufacturingWizardActivity extends Activity {

    private static final String TAG = "ManufacturingActivity";
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private GestureDetector gestureDetector;

    /*
     * This variable indicates whether we should show the landing page or not.
     * It is true by default and is set to false once the user has moved past
     * the landing page.
     */
    private static boolean showLandingPage = true;

    /**
     * This is static, so the cache outlives this activity and lasts for the process. Only true is
     * ever cached; a false result is recomputed on every isCertified() call.
     */
    private static boolean isCertifiedCached = false;

    /**
     * ROOT_AVAILABLE and NOT_ROOTED differ only in what is logged; hasRootAccess returns false for
     * both.
     */
    private static enum RootState {
        NOT_CACHED,
        ACCESS_GIVEN,
        ROOT_AVAILABLE,
        NOT_ROOTED
    };

    /**
     * This is the static cache of the root probe, where NOT_CACHED means no probe has run yet.
     * Every other value is kept for the rest of the process, including both negative states. A
     * root grant made later is therefore not seen until restart.
     */
    private static RootState rootState = RootState.NOT_CACHED;

    /**
     * Called when the activity is starting.  Sets the view that is displayed
     * to the one that is shown on the screen.
     *
     * @param savedInstanceState
     *  If the activity is being re-initialized after previously being
     *  shutdown then this Bundle contains the data it most recently
     *  supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Call up to our super: "derived classed must always call super methods"
        logger.logDebug(TAG,  "ManufacturingActivity.onCreate");

        super.onCreate(savedInstanceState);

        // Set the view that is displayed to the manufacturing setup wizard layout
        setContentView(R.layout.activity_manufacturing_setup_wizard);
        // The detector is created before the touch listener is attached, because handleGesture
        // uses it on the first touch.
        gestureDetector = new GestureDetector(this);
        // Get a reference to our WebView for loading HTML pages
        final View.OnTouchListener listener = ManufacturingTouchListener.create(this);
        WebView webView = (WebView)findViewById(R.id.webViewWizardDescription);
        webView.setOnTouchListener(listener);
        webView.setOnTouchListener(listener);
        NavigationBarController.hideNavigationBar();
    }

    boolean handleTouch(View v, MotionEvent event) {
        return handleGesture(event);
    }

    private boolean handleGesture(MotionEvent event) {
        // Move events are never fed to the detector. Only down, up and other actions reach it.
        if (event.getAction() != MotionEvent.ACTION_MOVE){
            if (gestureDetector.detectGesture(event)){
                loadConfigFromUsb();
            }
        }
        // This always returns false, so the WebView still receives and handles every touch itself.
        return false;
    }

    /**
     * This method gets called if the main activity gets hidden, usually
     * when the user hits the 'home' button or some other activity is
     * started.
     * Here we unregister any broadcast receivers which would interfere
     * when this activity is no longer running in the foreground.
     */
    @Override
    protected void onPause() {
        logger.logDebug(TAG,  "ManufacturingActivity.onPause");

        //
        // Always call our super: "derived classed must always call super
        // methods".
        //
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The receiver is registered here and unregistered in onPause. A licensed broadcast is
        // therefore only acted on while this activity is in the foreground.
        logger.logDebug(TAG,  "ManufacturingActivity.onResume");

        //
        // Always call our super: "derived classed must always call super
        // methods".
        //
        super.onResume();

        // Register for the licensed broadcast and show the current wizard step
        LocalBroadcastManager.getInstance(this).registerReceiver(
                finishReceiver, new IntentFilter("uk.co.oblero.onelan.player.Service.IS_LICENSED"));
        // The step is re-evaluated on every resume. Returning from the launcher chooser, device
        // admin or password screens therefore shows whichever step is still outstanding.
        showCurrentStep();
    }

    /**
     * Used to close this activity once the licensed broadcast has been received
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching the IS_LICENSED filter closes the wizard. The intent's
            // contents are not inspected.
            finish();
        }
    };

    /**
     * This method indicates whether or not the main manufacturing setup activity
     * should be shown or not.
     *
     * @return if this activity should be shown to the user
     */
    public static boolean shouldShowWizard(final Context context) {
        logger.logDebug(TAG,  "Determine if we need to show the Manufacturing Wizard...");

        // The default is to show the wizard, and all three checks must pass to skip it.
        // isCertified() is checked first and short-circuits the launcher and device admin lookups.
        boolean showWizard = true;

        // If the device is already certified, and the launcher
        // is set to our app, and the device adminstrator is set to our app, then we can
        // deduce that no further manufacturing steps are required, and that we can continue
        // on with the boot process by indicating to the caller that they should not show the
        // wizard.
        if (isCertified() && isLauncherSet(context) && DeviceAdminHelper.isDeviceAdminActive(context)) {

            logger.logDebug(TAG,  "Not necessary to show Manufacturing Wizard");

            showWizard = false;
        } else {
            logger.logDebug(TAG,  "Must show the Manufacturing Wizard");
        }

        return showWizard;
    }

    /**
     * This method determines what parts of the manufacturing wizard are appropriate
     * to show to the user based on in-app checks.  It will not show a page that does
     * not need to be shown.
     */
    private void showCurrentStep() {
        logger.logDebug(TAG, "Manufacturing Wizard - determine what Activity to show...");

        // Get the next button, and make it appear on this step
        final Button button = (Button)findViewById(R.id.btnNextWizardStep);
        // The button is made visible on every evaluation, and individual branches below hide it
        // again.
        button.setVisibility(View.VISIBLE);

        // Manufacturing mode is switched on at every evaluation. It is only switched off in the
        // all-complete branch.
        SettingsService.enableManufacturing(this);

        // The branch order is the step order: certification, then the landing page, then licence
        // and root, then the per-platform steps. Reordering the branches changes which page wins
        // when several conditions hold.
        if (!isCertified()) {
            // If the platform is not certified, then display an HTML page to inform the user of this condition.
            logger.logDebug(TAG, "Show Manufacturing Wizard Step 0 - Device not certified...");
            showHtml(PlayerConfig.loadWizardHtml(this, "wizard_all_not_certified.html"));

            // Clear the listener and hide the next button
            button.setOnClickListener(null);
            button.setVisibility(View.GONE);

            // And attach the listener for this step
            button.setOnClickListener(ManufacturingLaunchSetupClickListener.create(this));
        } else if (shouldShowLanding(this)) {
            logger.logDebug(TAG, "Show Manufacturing Wizard Step 0 - Show Landing page...");
            DeviceAdminHelper.disableDeviceAdminPrompt(this);

            // Show the landing page
            showHtml(PlayerConfig.loadWizardHtml(this, "wizard_manufacturing_landing.html"));

            // And add the listener that will fire when this page's button is clicked
            button.setOnClickListener(ManufacturingLandingContinueClickListener.create(this));

        } else if (LicenseManager.getInstance().isLicensed() && hasRootAccess()) {
            // The player is licensed and root access is available, so check the remaining steps.
            if (!isLauncherSet(this)) {
                // If the current launcher is not marked as "Android Player" then we need to show
                // the HTML page that instructs the user to click the button which brings up the
                // Android launcher chooser.
                logger.logDebug(TAG, "Show Manufacturing Wizard Step 1 - Set Launcher...");
                // The launcher is checked first, so the device admin and lock pages only appear
                // once the default launcher matches.
                showHtml(PlayerConfig.loadWizardHtml(this, "wizard_manufacturing_set_launcher.html"));

                // And add the listener that will launch a dialog to allow the user to choose a launcher
                button.setOnClickListener(ManufacturingLauncherChooseClickListener.create(this));
            } else if (!DeviceAdminHelper.isDeviceAdminActive(this) &&
                        CertifiedDevice.getModelClass() == MountConfig.PlatformType.CLASSIC) {
                // On the Classic platform the user has to grant this app device admin
                logger.logDebug(TAG, "Show Manufacturing Wizard Step 2 - Set Device Administrator...");
                // Within this method, device admin is only demanded on CLASSIC. On other platforms
                // an inactive admin does not block completion.
                showHtml(PlayerConfig.loadWizardHtml(this, "wizard_manufacturing_set_device_admin.html"));
                button.setOnClickListener(ManufacturingDeviceAdminClickListener.create(this));
            } else if (CertifiedDevice.getModelClass() == MountConfig.PlatformType.INTEL &&
                    DeviceAdminHelper.needsLockClear(this)) {
                // On the Intel platform the current lock may need to be cleared
                logger.logDebug(TAG, "Show Manufacturing Wizard Step 2 - Clear Lock...");
                showHtml(PlayerConfig.loadWizardHtml(this, "wizard_manufacturing_clear_lock.html"));
                button.setOnClickListener(ManufacturingSetPasswordClickListener.create(this));
            } else {
                // All steps are complete: load the preferences, leave manufacturing and finish
                logger.logDebug(TAG, "Show Manufacturing Wizard Step 3 - All complete...");
                // Preferences are loaded, manufacturing mode is left and the factory options file
                // is removed, all before the completion page. This whole branch runs again on any
                // later evaluation while the conditions still hold.
                PreferenceFileLoader.loadExternalPreferences(this);
                SettingsService.disableManufacturing(this);
                resetToShippingState();
                button.setVisibility(View.GONE);
                finishSetup();
            }

        } else {
            // This is reached when the device is certified and past the landing page, but either
            // unlicensed or without root. There is no button here. Only a resume or the USB
            // gesture re-evaluates the page.
            logger.logDebug(TAG, "Show Manufacturing Wizard Step 0 - Manufacturing has failed...");
            showHtml(PlayerConfig.loadWizardHtml(this, "wizard_manufacturing_failed.html"));

            button.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the landing page and shows the current step of the wizard.
     * @param v the view of the wizard
     */
    void onLaunchSetupClick(final View v) {
        // The landing flag is static. Once cleared, the landing page stays skipped for the rest of
        // the process, even for a new instance of this activity.
        disableLandingPage();
        showCurrentStep();
    }

    /**
     * This has the same effect as onLaunchSetupClick.
     */
    void onLandingContinue(final View v) {
        disableLandingPage();
        showCurrentStep();
    }

    /**
     * Show the OS-level dialog that lets choose a default launcher for the device
     * @param v the view of this activity
     */
    void onLauncherChooseClick(final View v) {
        // showCurrentStep runs right after the chooser is started. The launcher check is repeated
        // in onResume once the user comes back.
        chooseLauncher(v.getContext());
        showCurrentStep();
    }

    /**
     * Set up the device administration of this device.
     * @param v the view of the activity
     */
    void onDeviceAdminClick(final View v) {
        // The device admin state is checked again in onResume after the system request returns.
        DeviceAdminHelper.requestDeviceAdmin(this);
        showCurrentStep();

    }

    /**
     * Show the OS-level dialog for changing the password lock
     * @param v the button asking for the lock to be set
     */
    void onSetPasswordClick(final View v) {
        // The lock state is checked again in onResume after the password screen returns.
        final Intent setPasswordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivity(setPasswordIntent);
        showCurrentStep();

    }

    /**
     * This method runs the sync command and displays the completion screen and plays the completion
     * sound if the sync command succeeds
     */
    private void finishSetup() {
        try {
            // sync runs through the root shell so that copied files and preference changes are
            // flushed to storage before completion is reported.
            RootShell2.execute(false, new String[]{"sync"});
            showHtml(PlayerConfig.loadWizardHtml(this, "wizard_manufacturing_complete.html"));
            playCompletionSound();
        } catch (IOException | TimeoutException | InterruptedException | RootDeniedException e) {
            logger.logException(TAG, "Failed to run sync command", e);
            // On failure the completion page is delayed rather than dropped. A non-cancelable
            // dialog covers a 3 s wait (TimeUnit.SECONDS.toMillis(3) = 3000 ms), after which the
            // posted runnable receives this activity and the dialog.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("Saving settings...");
            dialog.setCancelable(false);
            dialog.show();
            // Wait 3 seconds before hiding the dialog and showing the completion page

            new Handler(Looper.myLooper()).postDelayed(ManufacturingDialogRunnable.create(this, dialog), TimeUnit.SECONDS.toMillis(3 ) );
        }
    }

    /**
     * This method hides the progress dialog used during a sync command and displays the completion
     * screen and plays the completion sound
     * @param dialog: the progress dialog shown
     */
    void onSyncDialogDismissed(final ProgressDialog dialog){
        // This shows the same completion page and sound as the successful sync path.
        dialog.dismiss();
        showHtml(PlayerConfig.loadWizardHtml(this, "wizard_manufacturing_complete.html"));
        playCompletionSound();
    }

    /**
     * This method plays a sound to notify the user that manufacturing is complete
     */
    private void playCompletionSound(){
        // The player is referenced only by the runnable posted below, which receives it after 5000
        // ms on the looper of the calling thread.
        final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.notify);
        mediaPlayer.start();
        // Release the media player after 5 seconds
        new Handler(Looper.myLooper()).postDelayed(MediaPlayerReleaser.create(mediaPlayer), TimeUnit.SECONDS.toMillis(5));
    }


    /**
     * This method is responsible for loading an HTML document into the WebView
     * which appears on screen.
     *
     * @param html
     *  The HTML content to display
     */
    private void showHtml(final String html) {
        final WebView webView = (WebView)findViewById(R.id.webViewWizardDescription);
        // With a null base URL, relative references inside the wizard HTML do not resolve to local
        // files.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }


    /**
     * A helper method which iterates over the steps to check to see whether or
     * not the landing page should be shown or not.
     *
     * @return true if the landing page should be shown
     */
    static private boolean shouldShowLanding(final Context context) {

        // Both conditions must hold. The static flag alone does not bring the landing page back
        // once the wizard is no longer needed.
        boolean shouldShow = false;

        // For the wizard as a whole to be displayed, 1 of 2 things has to be true:
        // Either the device is not certified or we are missing one of the
        // steps in the wizard.  Since shouldShowWizard checks this for us, we use it
        // as the first 'and' check so that we don't try to show this page unnecessarily.
        if (shouldShowWizard(context) && showLandingPage) {
            logger.logDebug(TAG, "Manufacturing wizard should show landing page");
            shouldShow = true;
        } else {
            logger.logDebug(TAG, "Manufacturing wizard does not need to show landing page");
            shouldShow = false;
        }

        return shouldShow;
    }

    /**
     * This method indicates that the landing page is not to be displayed
     * again.
     */
    static private void disableLandingPage() {
        showLandingPage = false;
    }

    /**
     * Helper method to determine whether or not the device is certified.
     * A positive result is cached.
     *
     * @return true if the device is certified
     */
    public static boolean isCertified() {

        boolean returnValue;
        // Once this is true, CertifiedDevice.hasOemName() is never called again in this process.
        if (isCertifiedCached) {
            logger.logDebug(TAG, "Device is certified in manufacturing wizard.  Using cached result.");
            returnValue = true;
        } else {
            isCertifiedCached = CertifiedDevice.hasOemName();
            if (isCertifiedCached) {
                logger.logDebug(TAG, "Device is certified in manufacturing wizard");
            } else {
                logger.logInfo(TAG, "Device is not certified in manufacturing wizard");
            }
            returnValue = isCertifiedCached;
        }

        return returnValue;
    }

    /**
     * A helper method which indicates whether or not the current launcher
     * indicates that our PlayerLauncher is being used by default or not.
     *
     * @return true if the current launcher seems to be valid
     */
    public static boolean isLauncherSet(final Context context) {
        boolean returnValue;
        // This is a case-insensitive match on the default launcher's application label. Any app
        // labelled "Android Player" passes.
        if (getCurrentLauncherName(context).compareToIgnoreCase("Android Player") == 0) {
            logger.logInfo(TAG, "Launcher prompt not required as current launcher is 'Android Player' " +
                    "- which is correct");
            returnValue = true;
        } else {
            // The launcher name is resolved a second time for this log line.
            logger.logInfo(TAG, "Launcher prompt is required as current launcher name '" + getCurrentLauncherName(context) +
                    "'");
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * This method shows the launcher chooser to the user in order for them to either
     * choose an appropriate launcher, or to return our player back to the default
     * launcher role.
     */
    public static void chooseLauncher(final Context context) {
        // Only this package's preferred activities are cleared. A default held by another launcher
        // package stays in place.
        logger.logDebug(TAG, "Show select launcher Android dialog...");
        // Get the PackageManager to clear any previously-determined 'defaults'
        // for the set of Activities which can be used for
        // Intent.ACTION_MAIN.CATEGORY_HOME
        context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());

        // Grab a reference to our PackageManager
        final PackageManager pm = context.getPackageManager();

        // Now that we've told the system to forget its choice of where
        // to be launched from, we enable the FakeHome component so that
        // the system shows the launcher chooser
        final ComponentName cn = new ComponentName(context, FakeHome.class);
        // With FakeHome enabled, this package offers a second home activity, so the home intent
        // goes to the chooser rather than straight to one launcher. DONT_KILL_APP keeps the
        // running process alive while the component state changes.
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        final Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the context passed in may not be an Activity.
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);

        // After firing the dialog, disable the FakeHome component again
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Helper method which determines the application label of the default launcher
     * from the OS and returns it as a String object.
     *
     * @return the application name for the default launcher.
     */
    private static String getCurrentLauncherName(final Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        final PackageManager pm = context.getPackageManager();
        // Flags of 0 resolve to the current default home. With no default set, the resolved entry
        // is the system chooser rather than a launcher.
        final ResolveInfo info = pm.resolveActivity(homeIntent, 0);
        // The label is cast to String. A label that is some other CharSequence type would throw
        // ClassCastException.
        return (String)pm.getApplicationLabel(info.activityInfo.applicationInfo);
    }

    /**
     * This method turns around and calls a helper class to see whether we have
     * valid root access. Although it checks this with each call, it will keep
     * cached result and will not actually attempt to execute 'su' with each new
     * call.
     *
     * @return whether or not we have valid user access to root.
     */
    public static boolean hasRootAccess() {

        // Assume by default that we'll be returning true
        boolean returnValue = true;

        // Skip the check on platforms where root is not required
        if (!CertifiedDevice.requiresRoot()) {
            // Platforms that do not require root always report access, and rootState stays
            // NOT_CACHED for them.
            logger.logDebug(TAG, "Detected that we are running on a device where manufacturer doesn't " +
                    "support root, bypassing check for root");
        } else {
            // If we have already checked before, we don't need to do it again. This
            // enum allows us to cache not just true results from root checks, but
            // false ones as well.
            if (rootState != RootState.NOT_CACHED) {
                logger.logInfo(TAG, "Cached rooted state is " + rootState);
                if (rootState == RootState.ACCESS_GIVEN) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
            } else {
                // The probe order is app data access first, then plain root availability. Only the
                // first result sets ACCESS_GIVEN.
                if (RootShell2.canAccessAppData()) {
                    logger.logInfo(TAG, "Super User prompt not required.  Device is rooted and root access " +
                            "is provided to the app.");
                    rootState = RootState.ACCESS_GIVEN;
                    returnValue = true;
                } else if (RootShell2.isRootAvailable()) {
                    logger.logInfo(TAG, "Super User prompt is required.  Device is rooted, but root " +
                            "access is not provided to the app.");
                    rootState = RootState.ROOT_AVAILABLE;
                    returnValue = false;
                } else {
                    logger.logInfo(TAG, "Super User prompt is required.  Device is not rooted," +
                            " and some software features may be unavailable.");
                    rootState = RootState.NOT_ROOTED;
                    returnValue = false;
                }
            }
        }
        return returnValue;
    }

    /**
     * This method will look through a list of mounted USB devices and return the first one on
     * in the list
     * @return path to the USB mount point if one is found, null otherwise
     */
    private static File findUsbMount(){
        logger.logDebug(TAG, "Attempting to discover USB mount points...");
        // The list is raw and its entries are cast to File. Only the first mount is used when
        // several exist.
        final List usbMounts = UsbStateMonitor.getUsbMountPoints();

        File firstMount = null;

        // An empty list yields null, which loadConfigFromUsb treats as no stick present.
        if (usbMounts.isEmpty()) {
            logger.logDebug(TAG, "No USB mount points found");
            firstMount = null;
        } else {

            // Otherwise use the first one and post to the log
            firstMount = (File)usbMounts.get(0);
            logger.logInfo(TAG, "Got " + usbMounts.size() + " USB mount points.  Using: " + firstMount.getAbsolutePath());
        }
        return firstMount;
    }

    private void showToast(final String msg){
        Toast unable = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        unable.show();
    }

    public void openSettings(){
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    private void loadConfigFromUsb(){
        logger.logDebug(TAG, "Attempting to load configuration from USB stick...");

        final File mount = findUsbMount();

        if (mount == null) {
            // Make sure the local PlayerSettings directory exists
            ensurePlayerSettingsDir();

            // If no USB stick is available, tell the user where to copy the files and
            // take them to the Settings activity
            String next = "No USB stick detected.  Please copy files over to: " +
                    Environment.getExternalStoragePublicDirectory("PlayerSettings").getAbsolutePath();

            logger.logInfo(TAG, next);

            showToast(next);
            // System Settings is opened so the user can place the files in the local
            // PlayerSettings directory by hand.
            openSettings();
        } else {
            showToast("Performing configuration from USB stick...");
            // The branding and license copies are independent. A failure in one does not stop the
            // other, and both are attempted before the step is re-evaluated.
            copyBrandingFile(mount);
            copyLicenseFile(mount);
            Toast.makeText(this, "Copied branding file to local PlayerSettings", Toast.LENGTH_LONG).show();
            showCurrentStep();
        }
    }

    private void ensurePlayerSettingsDir(){
        final File configDir = Environment.getExternalStoragePublicDirectory("PlayerSettings");

        if (!configDir.exists()) {
            // A failed mkdirs is reported but is not fatal. The caller still shows the path and
            // opens Settings.
            if (!configDir.mkdirs()) {
                logger.logError(TAG, "Unable to create directory : " + configDir.getAbsolutePath());
                showToast("Unable to create directory: " + configDir.getAbsolutePath());
            } else {
                logger.logDebug(TAG, "Created directory : " + configDir.getAbsolutePath());
            }
        }
    }

    private void copyBrandingFile(final File mount) {
        logger.logDebug(TAG, "Attempting to copy over override branding file from USB stick ...");

        // The stick must hold this file at its top level, under
        // SettingsService.brandingModelsFileName.
        final File branding = new File(mount, SettingsService.brandingModelsFileName);

        if (!branding.exists()) {
            logger.logDebug(TAG, "Branding file not found on USB stick: " + branding.getAbsolutePath());
            showToast("Branding file not found on USB stick: " + branding.getAbsolutePath());
        } else {

            final File localBrandingFile = SettingsService.getSettingsFile();
            // The parent directory is created on demand, and the copy is abandoned if that fails.
            final File localBrandingFileDir = new File(localBrandingFile.getParent());

            if (!localBrandingFileDir.exists()) {
                if (!localBrandingFileDir.mkdirs()) {
                    logger.logError(TAG, "Unable to create directory : " + localBrandingFileDir.getAbsolutePath());
                    showToast("Unable to create directory: " + localBrandingFileDir.getAbsolutePath());
                    return;
                } else {
                    logger.logDebug(TAG, "Created directory : " + localBrandingFileDir.getAbsolutePath());
                }
            }

            // Any existing local file is deleted before copying. If the delete fails, the old file
            // is kept and nothing is copied. If the copy then fails, no local branding file
            // remains.
            if (localBrandingFile.exists()) {
                if (!localBrandingFile.delete()) {
                    logger.logError(TAG, "Unable to delete local file: " + localBrandingFile.getAbsolutePath());
                    showToast("Unable to delete existing branding file in PlayerSettings");
                    return;
                } else {
                    logger.logDebug(TAG, "Deleted local branding file: " + localBrandingFile.getAbsolutePath());
                }
            }

            try {
                FileUtils.copyFile(branding, localBrandingFile);
                showToast("Copied branding file to local PlayerSettings");
            } catch (NullPointerException | IOException npe) {
                logger.logError(TAG, "Unable to copy local branding file :" + npe.getMessage());
                showToast("Unable to copy over branding file - " + npe.getMessage());
            }
        }
    }

    private void copyLicenseFile(final File mount){

        logger.logDebug(TAG, "Attempting to copy over factory license file from USB stick ...");

        // The file is read from the stick's top level under a fixed name.
        final File license = new File(mount, "factory_install_options.xml");

        if (!license.exists()) {
            logger.logDebug(TAG, "Licensing file not found on USB stick: " + license.getAbsolutePath());
            showToast("Licensing file not found on USB stick: " + license.getAbsolutePath());
        } else {
            final File localLicenseFile = LicenseManager.getFactoryOptionsFile();
            final File localLicenseFileDir = new File(localLicenseFile.getParent());

            if (!localLicenseFileDir.exists()) {
                if (!localLicenseFileDir.mkdirs()) {
                    logger.logError(TAG, "Unable to create directory : " + localLicenseFileDir.getAbsolutePath());
                    showToast("Unable to create directory: " + localLicenseFileDir.getAbsolutePath());
                    return;
                } else {
                    logger.logDebug(TAG, "Created directory : " + localLicenseFileDir.getAbsolutePath());
                }
            }

            // Any existing local file is deleted first. A failed delete keeps the old file and
            // skips the copy; a failed copy leaves no local file.
            if (localLicenseFile.exists()) {
                if (!localLicenseFile.delete()) {
                    logger.logError(TAG, "Unable to delete local file: " + localLicenseFile.getAbsolutePath());
                    showToast("Unable to delete existing factory file in PlayerSettings");
                    return;
                } else {
                    logger.logDebug(TAG, "Deleted local factory file: " + localLicenseFile.getAbsolutePath());
                }
            }

            try {
                FileUtils.copyFile(license, localLicenseFile);
                showToast("Copied Factory License file to local PlayerSettings");
            } catch (NullPointerException | IOException npe) {
                logger.logError(TAG, "Unable to copy local factory file :" + npe.getMessage());
                showToast("Unable to copy over factory file - " + npe.getMessage());
            }
        }
    }

    private void resetToShippingState(){
        logger.logDebug(TAG,  "Manufacturing wizard is attempting to set device to shipping state...");

        // This removes the factory options file from the license directory as the last
        // manufacturing step. A missing file is only logged.
        final File license = new File(LicenseManager.getLicenseDirectory(), "factory_install_options.xml");

        if (!license.exists()) {
            logger.logDebug(TAG, "Manufacturing wizard - License Server configuration file not found: " + license.getAbsolutePath());
        } else {
            // A failed delete is only logged, and completion goes ahead regardless.
            if(license.delete()){
                logger.logDebug(TAG, "Manufacturing wizard removed License Server configuration file at: " + license.getAbsolutePath());
            } else {
                logger.logError(TAG, "Manufacturing wizard was unable to remove License Server configuration file at: " + license.getAbsolutePath());
            }
        }


    }
}
