/*
 * Holds an immutable snapshot of the player's general settings. load reads every value through
 * SettingsService and turns stored names into ScreenOrientation and Corner values. save writes the
 * fields back to the default SharedPreferences under the same keys, turning enums back into
 * strings. equals compares all thirteen fields; four groups are compared through the public same*
 * helpers, which can also be called on their own. clearTimeChanged is a separate static helper
 * that touches only the timeChanged key.
 */
package uk.co.oblero.onelan.player.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.UserInterface.logging.GestureDetector.Corner;
import uk.co.oblero.onelan.player.PlayerConfig.ScreenOrientation;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

public class PlayerSettings {

	private final String accessCode;
	private final boolean autoStartVideoPlayback;
	private final boolean allowGeolocation;
	private final ScreenOrientation screenOrientation;
	private final boolean enableJavaScriptApi;
	private final boolean allowUniversalAccessFromFileUrls;
	private final boolean allowSelfSignedCerts;
	private final boolean enableAutoAnalytics;
	private final boolean nativeNtpEnabled;
	private final String nativeNtpUrl;
	private final String dhcpConnectionUrl;
	private final Corner restrictTapMode;
	private final boolean enableNetworkWatchdog;

	/**
	 * Assigns each argument unchanged, with no null or range checks, in the same order that load
	 * passes them.
	 */
	public PlayerSettings(final String accessCode, final boolean autoStartVideoPlayback, final boolean allowGeolocation,
		final ScreenOrientation screenOrientation, final boolean enableJavaScriptApi, final boolean allowUniversalAccessFromFileUrls,
		final boolean allowSelfSignedCerts, final boolean enableAutoAnalytics, final boolean nativeNtpEnabled, final String nativeNtpUrl,
		final String dhcpConnectionUrl, final Corner restrictTapMode, final boolean enableNetworkWatchdog) {

		this.accessCode = accessCode;
		this.autoStartVideoPlayback = autoStartVideoPlayback;
		this.allowGeolocation = allowGeolocation;
		this.screenOrientation = screenOrientation;
		this.enableJavaScriptApi = enableJavaScriptApi;
		this.allowUniversalAccessFromFileUrls = allowUniversalAccessFromFileUrls;
		this.allowSelfSignedCerts = allowSelfSignedCerts;
		this.enableAutoAnalytics = enableAutoAnalytics;
		this.nativeNtpEnabled = nativeNtpEnabled;
		this.nativeNtpUrl = nativeNtpUrl;
		this.dhcpConnectionUrl = dhcpConnectionUrl;
		this.restrictTapMode = restrictTapMode;
		this.enableNetworkWatchdog = enableNetworkWatchdog;
	}

	/**
	 * Builds a new instance from stored values. Boolean keys default as follows when absent:
	 * autoStartVideoPlayback false, allowGeolocation true, enableJavaScriptAPI false,
	 * allowUniversalAccessFromFileURLs false, allowSelfSignedCerts false, enableAutoAnalytics
	 * true, nativeNtp.enable false.
	 */
	public static PlayerSettings load(Context context) {

		final String accessCode = SettingsService.getSetting(context, "accessCode");
		final boolean autoStartVideoPlayback = SettingsService.getPreferenceBoolean(context, "autoStartVideoPlayback", false);
		final boolean allowGeolocation = SettingsService.getPreferenceBoolean(context, "allowGeolocation", true);
		// A missing name, or one that matches no ScreenOrientation constant, falls back to
		// PlayerConfig.defaultScreenOrientation.
		final ScreenOrientation screenOrientation = ScreenOrientation.parse(SettingsService.getSetting(context, "screenOrientation"));
		final boolean enableJavaScriptApi = SettingsService.getPreferenceBoolean(context, "enableJavaScriptAPI", false);
		final boolean allowUniversalAccessFromFileUrls = SettingsService.getPreferenceBoolean(context, "allowUniversalAccessFromFileURLs", false);
		final boolean allowSelfSignedCerts = SettingsService.getPreferenceBoolean(context, "allowSelfSignedCerts", false);
		final boolean enableAutoAnalytics = SettingsService.getPreferenceBoolean(context, "enableAutoAnalytics", true);
		final boolean nativeNtpEnabled = SettingsService.getPreferenceBoolean(context, "nativeNtp.enable", false);
		final String nativeNtpUrl = SettingsService.getSetting(context, "nativeNtp.url");
		final String dhcpConnectionUrl = SettingsService.getSetting(context, "dhcpConnection.url");
		final String restrictTapModeName = SettingsService.getSetting(context, "restrictTapMode");
		// A null or empty stored name becomes the name of PlayerConfig.defaultRestrictTapMode. Any
		// other name must match a Corner constant exactly, so a misspelt or differently cased
		// value makes valueOf throw IllegalArgumentException and the whole load fails.
		final Corner restrictTapMode = Corner.valueOf(Strings.isNullOrEmpty(restrictTapModeName) ? PlayerConfig.defaultRestrictTapMode.toString() : restrictTapModeName);
		// The watchdog flag comes from a dedicated SettingsService method rather than a key read
		// here, while save writes it under the key enableNetworkWatchdog.
		final boolean networkWatchdog = SettingsService.isNetworkWatchdogEnabled(context);

		return new PlayerSettings(accessCode, autoStartVideoPlayback, allowGeolocation, screenOrientation, enableJavaScriptApi, allowUniversalAccessFromFileUrls,
			allowSelfSignedCerts, enableAutoAnalytics, nativeNtpEnabled, nativeNtpUrl, dhcpConnectionUrl, restrictTapMode, networkWatchdog);
	}

	/**
	 * All key strings here must stay identical to those read in load, or a saved value will not be
	 * seen on the next load.
	 */
	public void save(Context context) {

		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("accessCode", this.accessCode);
		editor.putBoolean("autoStartVideoPlayback", this.autoStartVideoPlayback);
		editor.putBoolean("allowGeolocation", this.allowGeolocation);
		// Read back by constant name, so the round trip holds only while toString returns that
		// name. A null screenOrientation throws here.
		editor.putString("screenOrientation", this.screenOrientation.toString());
		editor.putBoolean("enableJavaScriptAPI", this.enableJavaScriptApi);
		editor.putBoolean("allowUniversalAccessFromFileURLs", this.allowUniversalAccessFromFileUrls);
		editor.putBoolean("allowSelfSignedCerts", this.allowSelfSignedCerts);
		editor.putBoolean("enableAutoAnalytics", this.enableAutoAnalytics);
		editor.putBoolean("nativeNtp.enable", this.nativeNtpEnabled);
		editor.putString("nativeNtp.url", this.nativeNtpUrl);
		editor.putString("dhcpConnection.url", this.dhcpConnectionUrl);
		// Same toString and constant name round trip as screenOrientation, read back with valueOf.
		// A null restrictTapMode throws here.
		editor.putString("restrictTapMode", this.restrictTapMode.toString());
		editor.putBoolean("enableNetworkWatchdog", this.enableNetworkWatchdog);
		// Edits are only staged until this call, so if an earlier toString throws on a null enum,
		// nothing from this save is stored. apply updates memory at once and writes to disk in the
		// background, and it reports no failure.
		editor.apply();
	}

	@Override
	public boolean equals(Object o) {

		boolean result = false;
		if (o instanceof PlayerSettings) {
			final PlayerSettings other = (PlayerSettings) o;
			// Enums are compared by reference, booleans by value and strings null-safely, so two
			// null strings count as equal and a null paired with a non-null string does not.
			result = this.autoStartVideoPlayback == other.autoStartVideoPlayback
				&& this.allowGeolocation == other.allowGeolocation
				&& this.screenOrientation == other.screenOrientation
				&& this.restrictTapMode == other.restrictTapMode
				&& this.enableJavaScriptApi == other.enableJavaScriptApi
				&& this.allowUniversalAccessFromFileUrls == other.allowUniversalAccessFromFileUrls
				&& this.allowSelfSignedCerts == other.allowSelfSignedCerts
				&& (this.accessCode != null ? this.accessCode.equals(other.accessCode) : other.accessCode == null)
				&& (this.screenOrientation != null ? this.screenOrientation.equals(other.screenOrientation) : other.screenOrientation == null)
				&& sameAutoAnalytics(other)
				&& sameNativeNtp(other)
				&& sameNetworkWatchdog(other)
				&& sameDhcpUrl(other);
		}

		return result;
	}

	/**
	 * Dereferences other directly, so a null argument throws NullPointerException; equals only
	 * passes a non-null instance because of its instanceof check.
	 */
	public boolean sameAutoAnalytics(PlayerSettings other) {

		return this.enableAutoAnalytics == other.enableAutoAnalytics;
	}

	public boolean sameNativeNtp(PlayerSettings other) {

		// True only when both the flag and the URL match. For example, two disabled instances with
		// different URLs still compare unequal.
		return this.nativeNtpEnabled == other.nativeNtpEnabled && (this.nativeNtpUrl != null ? this.nativeNtpUrl.equals(other.nativeNtpUrl) : other.nativeNtpUrl == null);
	}

	public boolean sameDhcpUrl(PlayerSettings other) {

		return this.dhcpConnectionUrl != null ? this.dhcpConnectionUrl.equals(other.dhcpConnectionUrl) : other.dhcpConnectionUrl == null;
	}

	public boolean sameNetworkWatchdog(PlayerSettings other) {

		return this.enableNetworkWatchdog == other.enableNetworkWatchdog;
	}

	public String getNativeNtpUrl() {

		return nativeNtpUrl;
	}

	public boolean getNativeNtpEnabled() {

		return this.nativeNtpEnabled;
	}

	public String getDhcpConnectionUrl() {

		return dhcpConnectionUrl;
	}

	public Corner getRestrictTapMode() {

		return restrictTapMode;
	}

	/**
	 * Clears the timeChanged flag that TimeChangedReceiver sets, committed at once.
	 */
	public static void clearTimeChanged(Context context) {

		// Uses its own editor with commit, so it writes synchronously and changes no other stored
		// key. The boolean that commit returns is discarded.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("timeChanged", false).commit();
	}
}
