/*
 * A preference screen for the player's settings that shows a live, rule-based summary under each
 * option and applies some changes when the user leaves. onCreate inflates the screen, takes a
 * PlayerSettings snapshot and adds a Done footer. updateSummaries rebuilds every summary from
 * SharedPreferences and from the NTP, reboot, audio and DHCP services. It runs on creation, on
 * each resume and after every preference change, and two broadcast receivers also refresh volume
 * and NTP status while the activity is resumed. On leaving, onBackPressed refuses to close while
 * the stored access code is invalid; otherwise it compares the snapshot with the saved settings to
 * decide whether NTP must restart or DHCP checks must rerun.
 */
package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.screenoff.ScreenOffAdmin;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Strings;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.Service.RebootScheduler;
import uk.co.oblero.onelan.player.Service.dhcp.DhcpManager;
import uk.co.oblero.onelan.player.Service.dhcp.DhcpUrlChecker;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.AccessCodePreference;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.ScreenOrientationPreference;
import uk.co.oblero.onelan.player.UserInterface.Wizards.ManufacturingWizardActivity;
import uk.co.oblero.onelan.player.UserInterface.logging.GestureDetector;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.settings.PlayerSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import org.joda.time.DateTime;

public class PlayerSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences that hold every key on this screen; each summary method reads its
     * state from here.
     */
    private SharedPreferences prefs;
    /**
     * The DHCP URL whose summary was last worked out, so updateDhcpUrl starts a new background
     * lookup only when the URL changes.
     */
    private String lastDhcpUrl;
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * Settings as they stood when the screen opened; onBackPressed and onKeyDown compare it with
     * the freshly loaded settings.
     */
    private PlayerSettings settingsState = null;

    /**
     * Assigned in onCreate only after the first updateSummaries call, so the methods that use it
     * must allow for null.
     */
    CheckBoxPreference selfSignedCertsPref;

	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.pref_player);

        // Taken once the screen has stored its defaults, so Back finds what the screen shows.
        settingsState = PlayerSettings.load(this);
        lastDhcpUrl = settingsState.getDhcpConnectionUrl();

        // The footer adds a Done button below the list; it leaves through onDoneClicked rather
        // than the hardware key.
        getListView().addFooterView(createFooter());

        // This first pass runs before selfSignedCertsPref is assigned, so the certificate
        // summaries skip that preference here and fill it in on the onResume pass.
        updateSummaries();

        Preference volumeSettings = findPreference("volume");
        volumeSettings.setOnPreferenceClickListener(this::adjustVolume);

        selfSignedCertsPref = (CheckBoxPreference) findPreference("allowSelfSignedCerts");
    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI opens the system volume panel without changing the level. Any
     * change the user makes there is broadcast and caught by volumeReceiver, which refreshes the
     * summary. Returning true marks the click as handled.
     */
    boolean adjustVolume(Preference preference) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME,
                AudioManager.FLAG_SHOW_UI);

        return true;
    }

	@Override
	protected void onStart(){
		logger.logInfo(LogCategories.LogCategory.UI.toString(), "Started Player Settings Activity");
		super.onStart();
	}

	@Override
	protected void onStop(){
		logger.logInfo(LogCategories.LogCategory.UI.toString(), "Stopped Player Settings Activity");
		super.onStop();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private LinearLayout createFooter()
    {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.weight = 1;

        Button btnDone = new Button(this);
        btnDone.setLayoutParams(llp);
        btnDone.setText(R.string.btnDone);
        btnDone.setOnClickListener(this::onDoneClicked);

        ll.addView(btnDone);

        return ll;
    }

    /**
     * Applies the chosen orientation, then goes straight to onBackPressed. That skips onKeyDown,
     * so the snapshot is not written back and the edits are kept.
     */
    void onDoneClicked(@SuppressWarnings("UnusedParameters") View v) {
        PlayerConfig.applyScreenOrientation(this);
        onBackPressed();
    }

    /**
     * Each helper reads its own preference and service state, so the order only matters where two
     * touch the same preference: updateAllCertsSummary runs after updateSelfSignedCertsSummary and
     * sets whether that preference is enabled.
     */
    private void updateSummaries() {
        updateHomeScreenPref();
        updateDeviceAdminPref();
        updateAccessCodeSummary();
        updateRestrictTapModeSummary();
        updateScreenOrientationSummary();
        updateJavaScriptApiSummary();
        updateUniversalAccessSummary();
        updateSelfSignedCertsSummary();
        updateAllCertsSummary();
        updateRebootSummary();
        updateRemoteDebuggingSummary();
        updateNtpSummary();
        updateTimezoneSummary();
        updateVolumeSummary();
        updateMediaSourceSummary();
        updateDhcpUrl();
        updateNetworkWatchdogSummary();
    }

    private PreferenceGroup getParentGroup(Preference preference) {
        return findParentGroup(getPreferenceScreen(), preference);
    }

    /**
     * A depth-first search that returns the group directly holding the preference, descending into
     * nested groups (screens and categories), or null when it is nowhere under the given group.
     */
    private PreferenceGroup findParentGroup(PreferenceGroup group, Preference preference) {
        for (int i = 0 ; i < group.getPreferenceCount() ; ++i) {
            Preference current = group.getPreference(i);

            if (current.equals(preference))
                return group;

            // A match found inside a subgroup is returned at once; a null result lets the loop
            // carry on with the next sibling.
            if (PreferenceGroup.class.isInstance(current)) {
                PreferenceGroup subGroup = findParentGroup((PreferenceGroup) current, preference);
                if (subGroup != null) {
                    return subGroup;
                }
            }
        }
        return null;
    }

    /**
     * Once device admin is active, the whole group holding this option is removed from the root
     * screen. Until then, tapping it asks the user to grant admin.
     */
    private void updateDeviceAdminPref() {
        Preference deviceAdminDisabled = findPreference("deviceAdminDisabled");

        if (ScreenOffAdmin.isAdminActive(this)) {
            PreferenceGroup advanced = getParentGroup(deviceAdminDisabled);
            if (advanced != null)
                getPreferenceScreen().removePreference(advanced);
        } else
            deviceAdminDisabled.setOnPreferenceClickListener(this::onDeviceAdminClick);
    }

    boolean onDeviceAdminClick(Preference preference) {
        ScreenOffAdmin.requestAdmin(this);
        return true;
    }

    /**
     * Same pattern as the device admin option: once a launcher is set, the group holding the
     * option is removed; otherwise a tap starts the launcher chooser.
     */
    private void updateHomeScreenPref() {
        Preference homeScreen = findPreference("homeScreen");

        if (ManufacturingWizardActivity.isLauncherSet(this)) {
            PreferenceGroup advanced = getParentGroup(homeScreen);
            if (advanced != null)
                getPreferenceScreen().removePreference(advanced);
        } else
            homeScreen.setOnPreferenceClickListener(this::onHomeScreenClick);
    }

    boolean onHomeScreenClick(Preference preference) {
        ManufacturingWizardActivity.chooseLauncher(this);
        return true;
    }
    
	private void updateMediaSourceSummary(){
		CheckBoxPreference enableExtensions = (CheckBoxPreference)findPreference("enableMediaSourceExtensions");

		// The summary is built as HTML so the red warning can be added when the device is not
		// listed as MSE-safe.
		if (enableExtensions.isChecked()){
			String safeMode;

			if (CertifiedDevice.isMseSafe())
				safeMode = "";
			else
				safeMode = ".  <strong style='color:red'>Warning: this feature is known to cause stability issues for this hardware</strong>";

			enableExtensions.setSummary(Html.fromHtml("Media Source Extensions are enabled" + safeMode));
		} else { enableExtensions.setSummary("Media Source Extensions are disabled"); }
	}

    /**
     * The lookup runs when the URL differs from lastDhcpUrl, or when the summary still reads the
     * literal "[dynamic]", which covers the first display.
     */
    private void updateDhcpUrl() {
        Preference dhcpUrlPref = findPreference("dhcpConnection.url");

        String dhcpUrl = SettingsService.getSetting(this, "dhcpConnection.url");

        if (!lastDhcpUrl.equals(dhcpUrl) || ("[dynamic]".equals(dhcpUrlPref.getSummary())))
        {
            // This placeholder shows until the background result arrives and replaces it on the
            // main thread.
            dhcpUrlPref.setSummary("Validating...");

            // Describe the URL on a background thread, then show it on the main thread
            Observable.defer(() -> lookupStringByKey(dhcpUrl))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dhcpUrlPref::setSummary);
        }
        // Recorded even when no lookup ran, so an unchanged URL does not start a second validation
        // on the next refresh.
        lastDhcpUrl = dhcpUrl;
    }

    /**
     * The deferred step of updateDhcpUrl (StringLookupFunc): an observable that works out the
     * summary for the given DHCP connection URL only when subscribed.
     */
    static Observable<String> lookupStringByKey(final String dhcpUrl) {
        return Observable.fromCallable(() -> readStringByKey(dhcpUrl));
    }

    /**
     * The background step of updateDhcpUrl (StringLookupCallable): the summary text for the given
     * DHCP connection URL.
     */
    static String readStringByKey(final String dhcpUrl) {
        // An empty or null URL is reported before the checker is asked, so only a non-empty URL
        // reaches isUrlValid.
        if (Strings.isNullOrEmpty(dhcpUrl) || "".equals(dhcpUrl))
            return "DHCP Connection URL is not set, so will not be used when trying to recover DHCP";
        // Validity comes from the shared DhcpUrlChecker instance, not from the argument, so the
        // message depends on that checker's own state.
        if (!DhcpUrlChecker.getInstance().isUrlValid())
            return "DHCP Connection URL is not valid (malformed URL), so will not be used when trying to recover DHCP";
        return "DHCP Connection URL: " + dhcpUrl;
    }

    private void updateNetworkWatchdogSummary(){
        Preference networkWatchdog = findPreference("enableNetworkWatchdog");
        // Defaults to true, so when the key was never stored the watchdog is reported as enabled.
        if (prefs.getBoolean("enableNetworkWatchdog", true)){
            networkWatchdog.setSummary("Network watchdog is enabled and will reboot on network connectivity failure.");
        }else{
            networkWatchdog.setSummary("Network watchdog is disabled.");
        }
    }

    private void updateVolumeSummary() {
        Preference videoSummary = findPreference("volume");
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int volume = getVolumePercent(audio);
        videoSummary.setSummary(("Volume is " + volume + "%"));
     }

    /**
     * Uses float division and truncates. For example, a current level of 7 with a max of 15 gives
     * 7/15*100 = 46.67, which becomes 46.
     */
    public static int getVolumePercent(AudioManager audio) {
        float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (int)((currentVolume / maxVolume) * 100);
    }

    private void updateNtpSummary() {

        CheckBoxPreference nativeNtp = (CheckBoxPreference)findPreference("nativeNtp.enable");
        EditTextPreference nativeHost = (EditTextPreference)findPreference("nativeNtp.url");

        boolean isNativeNtp = NtpService.getInstance().isNtpAvailable();
        boolean isAndroidUsingNtp = NtpService.getInstance().isNetworkTimeEnabled();

        // This summary is set first, then overwritten just below when Android's own network time
        // is on.
        if (isNativeNtp){
            nativeNtp.setSummary("Player software NTP is enabled");
        }else{
            nativeNtp.setSummary("Player software NTP is disabled");
        }

        // While Android's network time is on, both the player NTP toggle and its host field are
        // disabled, so the two time sources cannot be active together.
        if (isAndroidUsingNtp) {
            nativeNtp.setSummary("Disable 'use network provided time' in Date & Time Android setting page to use this option");
            nativeNtp.setEnabled(false);
            nativeHost.setEnabled(false);
        } else {
            nativeNtp.setEnabled(true);
            nativeHost.setEnabled(true);
        }

        //Android is using NTP -> Android NTP is controlling
        if (isAndroidUsingNtp) {
            String ntpHost = getSystemNtpHost();
            if (ntpHost != null) {
                nativeHost.setSummary("Android will use NTP host: " + ntpHost);
            } else {
                nativeHost.setSummary("Unknown NTP host");
            }
        } else {
            if (isNativeNtp) {
                String ntp = prefs.getString("nativeNtp.url", "");
                // The text held by the edit field and the stored string are checked separately,
                // and each has its own "not set" wording.
                if (Strings.isNullOrEmpty(nativeHost.getText())) {
                    nativeHost.setSummary("No NTP host is set");
                } else if (ntp.equalsIgnoreCase("")) {
                    nativeHost.setSummary("NTP host is not set");
                } else {
                    nativeHost.setSummary("NTP host: " + ntp);
                }
            } else {
                nativeHost.setSummary("NTP host not required");
            }
        }
        // The status row is refreshed with every summary pass, and again by ntpReceiver whenever
        // NTP results are broadcast.
        updateNtpStatus();
    }

    /**
     * Looks up the framework's config_ntpServer resource id by name. A missing resource leaves the
     * result null, which the caller shows as "Unknown NTP host".
     */
    private String getSystemNtpHost(){
        String ntpHost = null;
        Resources resources = getResources();
        Resources systemResources = Resources.getSystem();
        int resId = systemResources.getIdentifier("config_ntpServer", "string", "android");
        try
        {
            ntpHost = resources.getString(resId);
        }
        catch (Resources.NotFoundException ignored) {}

        return ntpHost;
    }

    /**
     * Precedence: Android network time wins, then the last sync result, and with no result yet a
     * question-mark icon with a pending message is shown.
     */
    private void updateNtpStatus(){
        Result<Boolean> summary = NtpService.getInstance().getSyncResult();

        if (NtpService.getInstance().isNetworkTimeEnabled()){
            setNtpStatus(R.drawable.good, "Android is configured to use network provided time");
        } else if (summary != null) {
            if (summary.isSuccess()) {
                // A successful result carrying false means the fetch was skipped because NTP is
                // off, so it still gets the good icon.
                if (summary.getObject()) {
                    setNtpStatus(R.drawable.good, "NTP fetch was successful");
                } else {
                    setNtpStatus(R.drawable.good, "NTP is disabled");
                }
            } else {
                setNtpStatus(R.drawable.bad, "NTP fetch was unsuccessful: " + summary.getMessage());
            }
        }else{
            setNtpStatus(R.drawable.question,"Getting NTP info... ");
        }
    }

    private void setNtpStatus(int icon, String summary){
        Preference nativeNtpStatus = findPreference("ntpStatus");

        nativeNtpStatus.setIcon(icon);
        // The trim drops the trailing space from the "Getting NTP info... " message.
        nativeNtpStatus.setTitle(summary.trim());
    }

    private void updateTimezoneSummary(){
        Preference nativeNtp = findPreference("timezone");
        nativeNtp.setSummary(Html.fromHtml(getTimezoneSummary()));

        nativeNtp.setOnPreferenceClickListener(this::onTimezoneClick);
    }

    boolean onTimezoneClick(Preference preference) {
        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        Toast.makeText(this, "Press the back button to return to the Configuration settings", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Builds HTML lines joined by <br />. AUTO_TIME_ZONE defaults to 0 when unset, which means no
     * warning line.
     */
    private String getTimezoneSummary(){
        String timeZoneSummary = "";
        int autoZone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        if (autoZone == 1) {
            timeZoneSummary += "<strong style='color:red'>Disable 'Automatic time zone' in Android Date & time settings to avoid incorrect day light saving handling!</strong><br />";
        }

        timeZoneSummary += NtpService.getInstance().describeTimeZone(true) + "<br />";
        timeZoneSummary += "Tap to change these settings in Android.";
        return timeZoneSummary;
    }

    private void updateRemoteDebuggingSummary(){
        CheckBoxPreference rd = (CheckBoxPreference)findPreference("enableRemoteDebugging");
        if (prefs.getBoolean("enableRemoteDebugging", false))
            rd.setSummary(Html.fromHtml("Remote debugging is enabled for HTML Media (visit chrome://inspect inside Google Chrome to debug)"));
        else
            rd.setSummary(Html.fromHtml("Remote debugging is disabled for HTML Media"));
    }

    private void updateRestrictTapModeSummary(){
        // The stored string must match a GestureDetector.Corner constant name exactly; any other
        // value makes valueOf throw IllegalArgumentException.
        ListPreference restrictTap = (ListPreference)findPreference("restrictTapMode");

        GestureDetector.Corner v = GestureDetector.Corner.valueOf(prefs.getString("restrictTapMode", PlayerConfig.defaultRestrictTapMode.toString()));

        switch (v) {
            case NONE:
                restrictTap.setSummary("Tap trigger can be performed anywhere on the screen");
                break;
            case TOPLEFT:
                restrictTap.setSummary("Tap trigger is restricted to the top left hand corner");
                break;
            case TOPRIGHT:
                restrictTap.setSummary("Tap trigger is restricted to the top right hand corner");
                break;
            case BOTTOMLEFT:
                restrictTap.setSummary("Tap trigger is restricted to the bottom left hand corner");
                break;
            case BOTTOMRIGHT:
                restrictTap.setSummary("Tap trigger is restricted to the bottom right hand corner");
                break;
        }
    }

    /**
     * Re-applies the 1am reboot setting each time the screen resumes, scheduling or cancelling it.
     * The setting defaults to on when never stored.
     */
    private void applyRebootSchedule() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("reboot1am", true)) {
            RebootScheduler.getInstance().scheduleReboot();
        }else {
            RebootScheduler.getInstance().cancelReboot();
        }
    }

    private void updateRebootSummary() {

        Preference rm = findPreference("reboot1am");
        // If the scheduler has no reboot time yet, one is scheduled so the summary can name the
        // day. If it still returns null, the day is left off.
        if (prefs.getBoolean("reboot1am", true)) {
            DateTime dt = RebootScheduler.getInstance().getRebootTime();

            if (dt == null) {
                RebootScheduler.getInstance().scheduleReboot();
                dt = RebootScheduler.getInstance().getRebootTime();
            }
            String summary = "This device will reboot at 1am";
            if (dt != null)
                summary += " on " + formatRebootDate(dt);
            rm.setSummary(summary);
        } else {
            rm.setSummary("This device will not automatically reboot");
        }
    }

    /**
     * The four-E pattern gives the full day name. For example, a date on the 22nd gives 22 % 10 =
     * 2, so "nd", producing something like "Tuesday 22nd March"; the 21st takes "st" and the 23rd
     * takes "rd".
     */
    private String formatRebootDate(DateTime dt) {
        String format = dt.toString("EEEEE d");
        int day = dt.getDayOfMonth();

        // 11th, 12th and 13th always take "th"
        switch(day >= 11 && day <= 13 ? 0 : day % 10) {
            case 1:
                format += "st";
                break;
            case 2:
                format += "nd";
                break;
            case 3:
                format += "rd";
                break;
            default:
                format += "th";
        }

        format += dt.toString(" MMMM");

        return format;
    }

    /**
     * The null check covers the first summary pass in onCreate, which runs before the field is
     * assigned.
     */
    private void updateSelfSignedCertsSummary(){
		if (selfSignedCertsPref != null) {
			if (prefs.getBoolean("allowSelfSignedCerts", false)){
				selfSignedCertsPref.setSummary("Android Player will subscribe to a CMS with a self-signed certificate");
			}else{
				selfSignedCertsPref.setSummary("Android Player will not subscribe to a CMS with a self-signed certificate");
			}
		}
    }

    private void updateAllCertsSummary(){
        CheckBoxPreference allowAllCertsPref = (CheckBoxPreference)findPreference("allowAllCerts");
        boolean allowAllCerts = prefs.getBoolean("allowAllCerts", false);
        if (allowAllCerts) {
            allowAllCertsPref.setSummary("Allow certificates from any issuer");
        } else {
            allowAllCertsPref.setSummary("Allow certificates from trusted issuers only");
        }
        // Allowing any issuer makes the self-signed option irrelevant, so it is greyed out while
        // allowAllCerts is on.
        if (selfSignedCertsPref != null) {
            selfSignedCertsPref.setEnabled(!allowAllCerts);
        }
    }

    /**
     * Validates the PIN held by the preference itself, while onBackPressed validates the stored
     * "accessCode" string instead.
     */
    private void updateAccessCodeSummary() {
        AccessCodePreference accessCodePreference = (AccessCodePreference)findPreference("accessCode");
        String enteredCode = accessCodePreference.getPin();

        SettingsService.ValidationResult validationResult = SettingsService.validateAccessCode(enteredCode);

        String maskedAccessCode = maskAccessCode(enteredCode);

        if (validationResult.isValid()){
            accessCodePreference.setSummary(String.format("Access Code '%1$s'", maskedAccessCode));
        } else {
            accessCodePreference.setSummary(String.format("%1$s.  Access Code '%2$s'", validationResult.getMessage(), maskedAccessCode));
        }
    }

    /**
     * One bullet per character, so "1234" becomes four bullets: the length stays visible but the
     * digits do not.
     */
    private String maskAccessCode(String enteredCode) {
        String maskedCode = "";
        for (int i = 0; i < enteredCode.length(); ++i){
            maskedCode = maskedCode + "•";
        }
        return maskedCode;
    }

    @SuppressWarnings("deprecation")
	private boolean isAutoRotateEnabled(){
        boolean isAutoRotateEnabled = true;

        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1){
            logger.logDebug(LogCategories.LogCategory.UI.toString(), "Android auto-rotate screen is enabled");
        }else{
            logger.logDebug(LogCategories.LogCategory.UI.toString(), "Android auto-rotate screen is disabled (off)");
            isAutoRotateEnabled = false;
        }
        return isAutoRotateEnabled;
    }
    
    public void updateScreenOrientationSummary(){

        ScreenOrientationPreference screenOrientation = (ScreenOrientationPreference)findPreference("screenOrientation");
        PlayerConfig.ScreenOrientation v = PlayerConfig.ScreenOrientation.parse(prefs.getString("screenOrientation", PlayerConfig.defaultScreenOrientation.toString()));

        // Any parsed value outside these five cases throws AssertionError rather than leaving the
        // summary stale.
        switch (v) {
            case PORTRAIT:
                screenOrientation.setSummary("Portrait");
                break;
            case REVERSE_PORTRAIT:
                screenOrientation.setSummary("Reverse Portrait");
                break;
            case LANDSCAPE:
                screenOrientation.setSummary("Landscape");
                break;
            case REVERSE_LANDSCAPE:
                screenOrientation.setSummary("Reverse Landscape");
                break;
            case AUTOMATIC:
                if (isAutoRotateEnabled()){
                    screenOrientation.setSummary("Automatic");
                }else{
                    screenOrientation.setSummary("Automatic.  Please enable Auto-rotate screen in Android - Settings - Accessibility page.");
                }
                break;
            default:
                throw new AssertionError("Unhandled Screen Orientation case: " + (v));
        }
    }

    private void updateJavaScriptApiSummary(){
        CheckBoxPreference enableJavaScriptAPI = (CheckBoxPreference)findPreference("enableJavaScriptAPI");
        if (prefs.getBoolean("enableJavaScriptAPI", true)){
            enableJavaScriptAPI.setSummary("Player JavaScript API is available");
        }else{
            enableJavaScriptAPI.setSummary("Player JavaScript API is disabled");
        }
    }

    private void updateUniversalAccessSummary(){
        CheckBoxPreference allowUniversalAccessFromFileURLs = (CheckBoxPreference)findPreference("allowUniversalAccessFromFileURLs");
        if (prefs.getBoolean("allowUniversalAccessFromFileURLs", true)){
            allowUniversalAccessFromFileURLs.setSummary("Allow JavaScript running in the context of a file scheme URL to access content from any origin");
        }else{
            allowUniversalAccessFromFileURLs.setSummary("JavaScript can only access content from the same origin.  This is the most restrictive, and therefore secure policy.");
        }
    }

    /**
     * Registered only between onResume and onPause; it recomputes the percentage on each system
     * volume change broadcast.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVolumeSummary();
        }
    };

    /**
     * Registered with the local broadcast manager, so only broadcasts sent within this app trigger
     * an NTP status refresh.
     */
    private BroadcastReceiver ntpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNtpStatus();
        }
    };

    @SuppressWarnings("deprecation")
    @Override
	protected void onResume() {
		super.onResume();

		logger.logInfo(LogCategories.LogCategory.UI.toString(), "Player Settings activity resumed");
		// Listener and receivers are registered here and unregistered in onPause, so summaries
		// update only while the screen is in front.
		prefs.registerOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(ntpReceiver, new IntentFilter("uk.co.oblero.onelan.player.Service.NTP.ACTION_RESULTS_UPDATED"));
        registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));

        // The reboot schedule is applied before the summaries so the reboot summary reads the
        // freshly scheduled time.
        applyRebootSchedule();
        updateSummaries();
	}

	@Override
	protected void onPause() {
		super.onPause();

		logger.logInfo(LogCategories.LogCategory.UI.toString(), "Player Settings activity paused");
		prefs.unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ntpReceiver);
        unregisterReceiver(volumeReceiver);
	}

    @Override
    public void onBackPressed(){
    	// Leaving is blocked while the stored access code fails validation; the dialog only
    	// dismisses itself and the user stays on the screen.
    	if (!SettingsService.validateAccessCode(prefs.getString("accessCode", "")).isValid()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("The access code is invalid. Please go back and enter a valid access code.");
            builder.setNegativeButton("OK", null);
            builder.show();
    	}else{
            // The saved settings are compared with the opening snapshot. NTP restarts only if its
            // settings changed, and DHCP checks rerun if either the DHCP URL or the watchdog
            // setting changed.
            PlayerSettings current = PlayerSettings.load(this);

            boolean ntpChanged = !settingsState.sameNativeNtp(current);
            boolean dhcpChanged = !settingsState.sameDhcpUrl(current) || !settingsState.sameNetworkWatchdog(current);

            if (ntpChanged)
                NtpService.getInstance().restartNtp();
            if (dhcpChanged)
                DhcpManager.runChecks();

		    super.onBackPressed();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        updateSummaries();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For Back or Escape, when the saved settings differ from the opening snapshot, the
        // snapshot is saved over them, undoing this visit's edits. Any onBackPressed that follows
        // then finds no change, so no NTP restart or DHCP check is triggered.
        if ((keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) && !settingsState.equals(PlayerSettings.load(this)))
            settingsState.save(this);

        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        boolean ret = false;

        String key = preference.getKey();
        Preference pref = findPreference(key);

        // For a text preference, the cursor is placed at the end of the current value, and true
        // marks the click as handled; any other preference returns false.
        if (pref instanceof EditTextPreference){
            EditTextPreference textPref = (EditTextPreference) pref;
            Editable text = textPref.getEditText().getText();
            Selection.setSelection(text, text.length());
            ret = true;
        }

        return ret;
    }
}
