/*
 * Walks a device through user setup by loading one HTML page at a time into a single WebView and
 * rewiring one button for that page. On every resume, showCurrentStep tests certification, the
 * one-time landing page, launcher, network, access code, device admin, channel settings and
 * standalone content in a fixed order. It shows the first step still needed or, if none is,
 * records setup as complete. The static shouldShowWizard makes a related decision for callers
 * outside the activity. Button listeners call back into the click methods here; these open other
 * screens and leave onResume to re-evaluate the step.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import android.screenoff.DeviceAdminHelper;
import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.AccessCodeDialog;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.UserInterface.SetAccessCodeActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SubscribeSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.UpdateMediaActivity;
import uk.co.oblero.onelan.player.UserInterface.logging.GestureDetector;
import uk.co.oblero.onelan.player.UserInterface.logging.NavigationBarController;
import uk.co.oblero.onelan.player.upgradedb.UpgradeDao;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class UserSetupWizardActivity extends Activity {

    private static final String TAG = "UserSetupActivity";
    static final PlayerLogger logger = PlayerLogger.getInstance();
    /**
     * These statics are shared by every instance in the process. Nothing in this class sets
     * showLandingPage back to true once disableLanding has cleared it, so the landing page is
     * offered at most once per process unless other code resets it.
     */
    static boolean showLandingPage = true;
    /**
     * Set by the continue and launcher clicks and cleared by onCompleteClicked through
     * setFinishing and clearFinishing.
     */
    static boolean finishing = false;
    /**
     * Built against this activity when the instance is created. It is only opened by a detected
     * gesture, and only when a valid access code already exists.
     */
    private final AccessCodeDialog accessCodeDialog = new AccessCodeDialog(this, AccessCodeDialog.DestinationMode.Landing);
    private GestureDetector activityMonitor;
    private static final UpgradeDao versionStore = new UpgradeDao();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.logDebug(TAG, "UserSetupActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setup_wizard);
        // The detector must exist before the touch listener is attached, because
        // handleUserActivity uses it from the first event onward.
        activityMonitor = new GestureDetector(this);

        final View.OnTouchListener touchListener = UserSetupTouchListener.create(this);

        final WebView wv = (WebView) findViewById(R.id.webViewWizardDescription);
        // Only the description WebView receives the listener, so gestures are detected on the page
        // content that fills the wizard.
        wv.setOnTouchListener(touchListener);

    }
    boolean handleTouch(View v, MotionEvent event) {
        return handleUserActivity(event);
    }

    private boolean handleUserActivity(MotionEvent event) {

        // Move events are skipped so the detector sees only the other actions, such as down and
        // up. The method always returns false, leaving the event unconsumed so the WebView still
        // scrolls and handles taps on its page.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {

            if (activityMonitor.detectGesture(event)) {
                showAccessCodeDialog();
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        logger.logDebug(TAG, "UserSetupActivity.onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        logger.logDebug(TAG, "UserSetupActivity.onResume");
        super.onResume();
        // The navigation bar stays visible until a valid access code exists, then is hidden.
        // Because showCurrentStep runs on every resume, returning from a settings screen this
        // wizard opened re-evaluates which step to show.
        if (hasAccessCode(this)) {
            NavigationBarController.hideNavigationBar();
        } else {
            NavigationBarController.showNavigationBar();
        }
        showCurrentStep();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Escape and back are reported as handled, so neither can leave the wizard. Every other
        // key returns false without reaching super.onKeyDown.
        return keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Returns true unless launcher, certification, device-admin, access-code, license and content
     * state all say setup is done. Example: launcher set, certified, device-admin check passed,
     * valid access code, setup not complete, subscriber licensed, channel enabled and configured.
     * That combination returns false at the channel check even though setup is still marked
     * incomplete.
     */
    public static boolean shouldShowWizard(Context context) {
        logger.logDebug(TAG, "Determine if we need to show the User Setup Wizard...");
        boolean shouldShowWizard = true;
        if (!ManufacturingWizardActivity.isLauncherSet(context)) {
            logger.logDebug(TAG, "Show User Wizard - Android Player launcher not set");
        } else if (!ManufacturingWizardActivity.isCertified()) {
            logger.logDebug(TAG, "Show User Wizard - Subscription enabled but no content on disc");
        } else {

            // On a manufacture version below this number with no device-admin record, an inactive
            // admin forces the wizard. An active one is recorded, so later calls skip this block.
            // The markDeviceAdminSetup call writes state, and showCurrentStep reaches it through
            // isLandingPageNeeded.
            if (SettingsService.getManufactureVersion() < 182761 && !SettingsService.isDeviceAdminSetup(context)) {
                if (!DeviceAdminHelper.isDeviceAdminActive(context)) {
                    //device admin is not active yet, so the wizard has to ask for it
                    return shouldShowWizard;
                }
                //device admin is already active, so record it as set up
                SettingsService.markDeviceAdminSetup(context);
            }

            if (SettingsService.isUserSetupComplete(context) && hasAccessCode(context)){
                logger.logDebug(TAG, "Show User Wizard - User setup complete and access code specified");
                shouldShowWizard = false;
            } else {
                logger.logDebug(TAG, "Show User Wizard - Either User Setup is incomplete or Access code is not specified:");
                logger.logDebug(TAG, "Show User Wizard - User setup complete? " + SettingsService.isUserSetupComplete(context));
                logger.logDebug(TAG, "Show User Wizard - Access code specified? " + hasAccessCode(context));

                // Without a valid access code the result stays true. With one but neither license,
                // it also stays true.
                if (hasAccessCode(context)) {
                    if (!isSubscriberLicensed() && !isStandaloneLicensed()) {
                        logger.logDebug(TAG, "Show User Wizard - Expecting subscriber or standalone to be licensed");
                    } else {
                        // For a subscriber with the channel enabled, the method returns early. It
                        // gives true only when the channel is unconfigured and no content is on
                        // disc, and false otherwise. With the channel disabled, existing content
                        // gives false; no content falls through to the standalone check.
                        if (isSubscriberLicensed()) {
                            if (isChannelEnabled(context)) {
                                if (!isChannelConfigured(context) && !hasContentOnDisc()) {
                                    logger.logDebug(TAG, "Show User Wizard - Subscription enabled but no content on disc");
                                    return shouldShowWizard;
                                }
                                return false;
                            }
                            if (hasContentOnDisc()) {
                                logger.logDebug(TAG, "Not necessary to show User Setup Wizard as Subscriber and content on disc");
                                return false;
                            }
                            logger.logDebug(TAG, "Channel Subscription is disabled and no content found on disc");
                        }
                        // A standalone license hides the wizard only when content is on disc. A
                        // subscriber-only device that reaches here keeps true.
                        if (isStandaloneLicensed()) {
                            if (hasContentOnDisc()) {
                                logger.logDebug(TAG, "Not necessary to show User Setup Wizard as standalone and content on disc");
                                shouldShowWizard = false;
                            } else {
                                logger.logDebug(TAG, "Show User Wizard - Standalone licensed and no content on disc");
                            }
                        }
                    }
                } else {
                    logger.logDebug(TAG, "Show User Wizard - No access code specified");
                }
            }
        }
        return shouldShowWizard;
    }

	private static boolean isStandaloneLicensed() {
        boolean isStandalone = LicenseManager.getInstance().hasBooleanFeature(LicenseParser.FeatureToken.ChannelStandalone);
        logger.logDebug(TAG, "Standalone feature is " + (isStandalone ? "licensed." : "not licensed."));
        return isStandalone;
    }

    private static boolean isSubscriberLicensed() {
        boolean subscriberLicensed = LicenseManager.getInstance().hasBooleanFeature(LicenseParser.FeatureToken.ChannelSubscriber);
        logger.logDebug(TAG, "Subscriber feature is " + (subscriberLicensed ? "licensed." : "not licensed."));
        return subscriberLicensed;
    }

    private static boolean hasContentOnDisc() {
        // Content counts as present only when the active directory exists and lists at least one
        // entry. File.list returns null for a non-directory or on an I/O error, which is treated
        // as no content.
        File contentDirectory = ChannelService.getInstance().getActiveDir();
        if (contentDirectory.exists()) {
            String[] files = contentDirectory.list();
            if (files != null && files.length > 0) {
                logger.logDebug(TAG, "Found content on disc in the active directory.");
                return true;
            }
        }

        logger.logDebug(TAG, "No content on disc in the active directory");
        return false;
    }

    private void showCurrentStep() {

        // The branches below are tested top to bottom and the first match wins. For example, an
        // unset launcher is shown before the network page even when the device is offline.
        logger.logDebug(TAG, "User Setup Wizard - determine what Activity to show...");

        // Building this log message calls every check once more before branching. Because
        // isLandingPageNeeded runs shouldShowWizard, it can record device-admin setup as a side
        // effect.
        logger.logDebug(TAG, String.format(Locale.UK, "Show Landing Page: %b\n"
                        + "Is AndroidPlayer set as default launcher: %b\n"
                        + "Is network connected: %b\n"
                        + "Is subscriber licensed: %b\n"
                        + "Is subscriber enabled: %b\n"
                        + "Is subscriber configured: %b\n"
                        + "Is standalone licensed: %b\n"
                        + "Is content on disk: %b\n",
                isLandingPageNeeded(this),
                ManufacturingWizardActivity.isLauncherSet(this),
                isNetworkConnected(this),
                isSubscriberLicensed(),
                isChannelEnabled(this),
                isChannelConfigured(this),
                isStandaloneLicensed(),
                hasContentOnDisc()));

        final Button button = (Button) findViewById(R.id.btnNextWizardStep);

        if (!ManufacturingWizardActivity.isCertified()) {

            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_all_not_certified.html"));

            // An uncertified device gets its page with the button hidden, so this screen offers no
            // step forward.
            button.setVisibility(View.GONE);


        } else if (isLandingPageNeeded(this)) {

            //show standalone landing page OR
            //show subscriber landing page
            if (isStandaloneLicensed()) {
                // The landing page appears only while shouldShowWizard is true and showLandingPage
                // has not been cleared. When both licenses are present, the standalone landing
                // page is the one chosen.
                logger.logDebug(TAG, "Show User Setup Wizard Step 0 - Show Standalone landing page...");
                loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_landing_standalone.html"));
            } else {
                logger.logDebug(TAG, "Show User Setup Wizard Step 0 - Show Subscriber landing page...");
                loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_landing_subscriber.html"));

            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(NextButtonClickListener.create(this));
        } else if (!ManufacturingWizardActivity.isLauncherSet(this)) {

            logger.logDebug(TAG, "Show User Setup Step 1 - Set launcher page...");

            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_set_launcher.html"));

            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(HideNavBarClickListener.getInstance());

        } else if(!isNetworkConnected(this) && ((isSubscriberLicensed() && (!isStandaloneLicensed() || !hasContentOnDisc())) || SettingsService.isNetworkNeeded(this)) && !SettingsService.isUserSetupComplete(this)) {

            // Reached when the device is offline, setup is not complete, and either of two cases
            // holds. The first is a subscriber license without the standalone-plus-content pair;
            // the second is the network-needed flag being set. Example: subscriber only, offline,
            // incomplete shows this page. Both licenses with content on disc, offline and no flag,
            // skips it.
            logger.logDebug(TAG, "Show User Setup Step 2 - Configure Android Network...");

            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_network_config.html"));

            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(BackButtonClickListener.create(this));
        } else if(!hasAccessCode(this)){

            // Only reached once launcher and network needs are met. An access code that fails
            // validation counts as missing.
            logger.logDebug(TAG, "User Setup Wizard Step 3 - Set Access Code...");
            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_set_access_code.html"));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(SkipButtonClickListener.create(this));
        } else if(!DeviceAdminHelper.isDeviceAdminActive(this)){

            // The device-admin step comes only after a valid access code exists.
            logger.logDebug(TAG, "User Setup Wizard Step 3.1 - Set Device Administrator...");
            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_set_device_admin.html"));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(FinishButtonClickListener.create(this));
        } else if (isSubscriberLicensed() && (!isChannelConfigured(this) && ((!isChannelEnabled(this) && !isStandaloneLicensed()) || isChannelEnabled(this))) && !SettingsService.isUserSetupComplete(this)) {
            
            // Requires a subscriber license, an unconfigured channel, incomplete setup, and either
            // an enabled channel or a disabled channel with no standalone license. Example: both
            // licenses with the channel disabled skips this step and moves on to the standalone
            // check.
            logger.logDebug(TAG, "Show User Setup Wizard Step 4 - Configure Subscriber (as subscriber)...");

            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_configure_channel.html"));
  
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(RetryButtonClickListener.create(this));
        }else if (isStandaloneLicensed() && !hasContentOnDisc() && !isChannelEnabled(this) && !SettingsService.isUserSetupComplete(this)) {
            // Shown for a standalone license with no content, the channel disabled and setup
            // incomplete. If the channel is enabled, this step is skipped even without content.
            logger.logDebug(TAG, "Show User Setup Wizard Step 4 - Configure Channel (standalone but no Channel!)...");

            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_upload_channel.html"));

            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(ConfirmButtonClickListener.create(this));
        } else {
            // Every resume that reaches this branch repeats these writes. The version string
            // recorded here is the same one WizardStartupRouter checks before going straight to
            // playback. Marking setup complete also stops the network, channel and upload steps
            // from matching on later passes.
            logger.logDebug(TAG, "Show User Setup Wizard Step 5 - All complete...");

            loadPage(PlayerConfig.loadWizardHtml(this, "wizard_user_complete.html"));


            //Mark the wizard as complete for this version.
            versionStore.addVersion("2.1.13.182761");
            SettingsService.markUserSetupComplete(this);
            SettingsService.clearNetworkNeeded(this);
            // Clearing this record means a later shouldShowWizard call on an older manufacture
            // version tests isDeviceAdminActive again.
            SettingsService.clearDeviceAdminSetup(this);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(ShowNavBarClickListener.getInstance());
        }
    }


    void onContinueClicked(final View v) {
        // The landing flag must be cleared before showCurrentStep runs; otherwise
        // isLandingPageNeeded would pick the landing page again.
        disableLanding();
        setFinishing();
        showCurrentStep();
    }

    static void onSetLauncherClicked(final View v) {
        setFinishing();
        // Static because it needs no instance state. The launcher chooser is started from the
        // clicked view's context.
        ManufacturingWizardActivity.chooseLauncher(v.getContext());
    }

    void onWifiSettingsClicked(final View v) {
        openWifiSettings();
    }

    void onSetAccessCodeClicked(final View v) {
        openSetAccessCode(v.getContext());
    }

    void onDeviceAdminClicked(final View v) {
        // Re-evaluating right after the request reflects the current admin state. When the
        // activity comes back to the foreground, onResume runs showCurrentStep again.
        DeviceAdminHelper.requestDeviceAdmin(this);
        showCurrentStep();
    }
    

    void onSubscriberConfigClicked(View v) {
        openSubscriberSettings(v.getContext());
    }



    void onUpdateMediaClicked(View v) {
        startActivity(new Intent(this,UpdateMediaActivity.class));
    }

    static void onCompleteClicked(View v) {
        logger.logDebug(TAG, "Show LayoutActivity...");
        // Clears the finishing flag before handing control to the playback decision.
        clearFinishing();
        PlaybackDecider.decideAndPlay();
    }

    private void loadPage(String html) {


        final WebView wv = (WebView) findViewById(R.id.webViewWizardDescription);

        // The HTML is loaded as UTF-8 text with no base URL and no history URL.
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);


    }

    private static boolean isLandingPageNeeded(Context context) {
        boolean landingPage = false;
        // shouldShowWizard is evaluated before the flag, so its logging and possible device-admin
        // write happen even after the landing page has been disabled.
        if (shouldShowWizard(context) && showLandingPage) {
            logger.logDebug(TAG, "User Setup will show landing page");
            landingPage = true;
        } else {
            logger.logDebug(TAG, "User Setup will not display landing page");
        }
        return landingPage;
    }

    private static void disableLanding() {
        showLandingPage = false;
    }

    private static boolean isNetworkConnected(Context context)
    {
        boolean connectedOK = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected here.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            logger.logDebug(TAG, "User Setup wizard.  Network appears to be connected");
            connectedOK = true;
        }
        else
        {
            logger.logDebug(TAG, "User Setup wizard.  Network is not connected");
        }

        return connectedOK;
    }

    private void openWifiSettings()
    {
        logger.logDebug(TAG, "User Setup wizard will show Android Wifi settings Page...");
        // The navigation bar is shown first so the user can move around the system Wi-Fi screen.
        NavigationBarController.showNavigationBar();
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    private static boolean hasAccessCode(Context context) {

        boolean hasAccessCode = false;

        String accessCode = SettingsService.getAccessCode(context);
        // The code counts only if SettingsService validation accepts it. Missing and invalid codes
        // both give false, with the validation message logged.
        SettingsService.ValidationResult result = SettingsService.validateAccessCode(accessCode);
        if (result.isValid()) {
            hasAccessCode = true;
            logger.logDebug(TAG, "User Setup Wizard.  Access code is specified.");
        } else {
            logger.logDebug(TAG, String.format("User Setup Wizard.  Show access code prompt.  %s", result.getMessage()));
        }

        return hasAccessCode;
    }

    private void openSetAccessCode(Context context) {
        logger.logDebug(TAG, "Show Set Access Code Activity...");

        startActivity(new Intent(context, SetAccessCodeActivity.class));
    }

    private void showAccessCodeDialog() {

        // A gesture opens the dialog only after an access code exists; before that, it shows a
        // toast instead.
        if (!hasAccessCode(this)) {
            logger.logDebug(TAG, "Unable to show Enter Access Code dialog as no access code specified yet");
            Toast.makeText(UserSetupWizardActivity.this, getResources().getString(R.string.noAccessCodeMessageSet), Toast.LENGTH_LONG).show();
        } else {
            logger.logDebug(TAG, "Show Enter Access Code dialog...");
            accessCodeDialog.show();
        }
    }

    private static boolean isChannelConfigured(Context context) {
        boolean channelConfigured = true;
        // Only the URL and username come from stored settings; the password and the two numeric
        // arguments are fixed. The result therefore turns on the stored URL and username.
        SettingsService.ValidationResult feedURLResult = SettingsService.validateChannelSettings(
                SettingsService.getSetting(context, "subscribe.channelURL"),
                SettingsService.getSetting(context, "subscribe.username"),
                "passthepasswordtest",//placeholder password
                1, 1);

        if (feedURLResult.isValid()) {
            logger.logDebug(TAG, "Channel is configured in User Setup Wizard");
        } else if (!LicenseManager.getInstance().hasBooleanFeature(LicenseParser.FeatureToken.ChannelSubscriber)) {
            logger.logDebug(TAG, "Channel Subscriber is not licensed for this user.");
            channelConfigured = false;
        } else {
            logger.logDebug(TAG, "Channel is not configured in User Setup Wizard : " + feedURLResult.getMessage());
            channelConfigured = false;
        }

        return channelConfigured;
    }

    private static boolean isChannelEnabled(Context context) {
        boolean channelEnabled = true;
        // An absent preference counts as enabled, because the default passed is true.
        if (!SettingsService.getPreferenceBoolean(context, "subscribe.enable", true)) {
            logger.logDebug(TAG, "Channel is disabled in User Setup Wizard");
            channelEnabled = false;
        }

        return channelEnabled;
    }

    private void openSubscriberSettings(Context context) {
        logger.logDebug(TAG, "Show Subscriber Configuration Page...");
        // The navigation bar is shown before the settings screen opens so the user can move around
        // in it.
        NavigationBarController.showNavigationBar();
 
        startActivity(new Intent(context, SubscribeSettingsActivity.class));
    }
    
    static void setFinishing() {
        finishing = true;
    }

    static void clearFinishing() {
        finishing = false;
    }

}
