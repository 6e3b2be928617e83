package uk.co.oblero.onelan.playercommons.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;


import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class SettingsService {
	private static final PlayerLogger logger = PlayerLogger.getInstance();
	public static final String TAG = "SettingsService";
	public static final String PLAYER_SETTINGS = "PlayerSettings";
	/**
	 * loadSettings reads this file with Java object deserialization, not as a properties file.
	 */
	private static String configFileName = "config.properties";
	private static String playerSettingsFileName = "playersettings.properties";
	/**
	 * getSettingsFile resolves this name inside the public PlayerSettings directory.
	 */
	public static String brandingModelsFileName = "branding_models.xml";
	public static String originalBrandingModelsFileName = "original_branding_models.xml";

	public static String manufactureVersionFileName = "manufactureVersion.txt";

	/**
	 * The only class loadSettings allows to be deserialized from the config file; its resetCode is
	 * what getResetCode returns.
	 */
	private static class StoredSettings implements Serializable {
		public String resetCode;

	}
	 /**
	  * The no-argument constructor means valid with an empty message and the message constructor
	  * means invalid, so callers check isValid before showing getMessage.
	  */
	 static public class ValidationResult {
		public ValidationResult() {
			this.valid = true;
			this.message = "";
		}

		public ValidationResult(String message) {
			this.valid = false;

			this.message = message;
		}

		private boolean valid;
		private String  message;

		public boolean isValid() {
			return valid;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Checks run in order and the first failure is returned: null, then blank after trimming, then
	 * parsing by URL, an empty host, URI syntax and finally the scheme. The name is spliced into
	 * each message, so a URL with the ftp scheme and the name Update yields "Update URL protocol
	 * must be either HTTP or HTTPS, but found ftp".
	 */
	private static ValidationResult validateUrl(String url, String name) {
		if (url == null) {
			return new ValidationResult("Please specify a " +name + " URL");
		}
		if (url.trim().isEmpty()) {
			return new ValidationResult("Please specify a valid " + name + " URL");
		}

		// Attempt to parse it as a URL.
		try {
			URL validatedUrl = new URL(url);
			// URL accepts a string that has a scheme and path but no authority, leaving the host
			// empty, so that case is caught separately here.
			if (validatedUrl.getHost().trim().isEmpty()) {
				return new ValidationResult(name + " URL is invalid");
			}

			// Validate for URI as well as URL as that does more checking of the URL so we can catch more issues.
			validatedUrl.toURI();

			// The scheme comparison ignores case, so HTTPS and https both pass, and any other
			// scheme fails with its name in the message.
			if (!(validatedUrl.getProtocol().equalsIgnoreCase("http") || validatedUrl.getProtocol().equalsIgnoreCase("https")) ) {
				return new ValidationResult(name + " URL protocol must be either HTTP or HTTPS, but found "
						+ validatedUrl.getProtocol());
			}

		} catch (MalformedURLException|URISyntaxException e) {
			// Both kinds of parse failure are reported with the exception text appended after the
			// field name.
			return new ValidationResult(name + " URL is invalid - " + e.getMessage());
		}

		return new ValidationResult();
	}

	/**
	 * @param channelUrl The URL to validate.
	 * @return A validation result with either success, or the reason why the URL is invalid.
	 */
	public static ValidationResult validateSubscriptionUrl(String channelUrl) {
		return validateUrl(channelUrl, "Subscription");
	}

	private static ValidationResult checkUsername(String username) {

		if (username == null) {
			return new ValidationResult("Please specify a Username");
		}
		if (username.trim().isEmpty()) {
			return new ValidationResult("Please specify a valid Username");
		}
		return new ValidationResult();
	}

	private static ValidationResult checkPassword(String password) {
		if (password == null) {
			return new ValidationResult("Please specify a Password");
		}
		if (password.trim().isEmpty()) {
			return new ValidationResult("Please specify a valid Password");
		}
		return new ValidationResult();
	}

	/**
	 * @param username The username to validate.
	 */
	public static ValidationResult validateUsername(String username) {
		return checkUsername(username);

	}

	/**
	 * @param password The password to validate.
	 */
	public static ValidationResult validatePassword(String password) {
		return checkPassword(password);
	}

	/**
	 *
	 * @param channelUrl Channel URL to validate
	 * @param channelUsername Channel Username to validate
	 * @param channelPassword Channel Password to validate.
	 * @param pollInterval Poll Interval to validate
	 * @param retryInterval Retry Interval to validate
	 * @return Validation result on whether the data is valid or not.
	 */
	public static ValidationResult validateChannelSettings(String channelUrl, String channelUsername, String channelPassword, int pollInterval, int retryInterval) {
		// Fields are checked in a fixed order and the first failure wins: URL, username, password,
		// then both intervals. A zero or negative interval is rejected, so a poll interval of 0
		// fails with the poll message even when the retry interval is also bad.
		ValidationResult validationResult = validateSubscriptionUrl(channelUrl);
		if (!validationResult.isValid()) {
			return validationResult;
		}

		validationResult = validateUsername(channelUsername);
		if (!validationResult.isValid()) {
			return validationResult;
		}

		validationResult = validatePassword(channelPassword);
		if (!validationResult.isValid()) {
			return validationResult;
		}

		if (pollInterval <= 0) {
			return new ValidationResult("Channel Poll Interval must be a positive integer");
		}

		if (retryInterval <= 0) {
			return new ValidationResult("Channel Retry Interval must be a positive integer");
		}

		return new ValidationResult();
	}

	/**
	 * @param reportUrl The URL to validate.
	 * @return A validation result with either success, or the reason why the URL is invalid.
	 */
	public static ValidationResult validateDsmUrl(String reportUrl) {
		return validateUrl(reportUrl, "DSM Server");
	}

	/**
	 * @param reportUsername The username to validate.
	 * @return A validation result with either success, or the reason why the username is invalid.
	 */
	public static ValidationResult validateDsmUsername(String reportUsername) {
		return checkUsername(reportUsername);
	}

	/**
	 * @param reportPassword The password to validate.
	 * @return A validation result with either success, or the reason why the password is invalid.
	 */
	public static ValidationResult validateDsmPassword(String reportPassword) {
		return checkPassword(reportPassword);
	}

	/**
	 * @param updateUrl The URL to validate.
	 * @return A validation result with either success, or the reason why the URL is invalid.
	 */
	public static ValidationResult validateUpdateUrl(String updateUrl) {
		return validateUrl(updateUrl, "Update");
	}

	/**
	 * @param updateMode The update mode to validate
	 * @return A validation result with either success, or the reason why the update mode is invalid.
	 */
	public static ValidationResult validateUpdateMode(String updateMode) {
		return new ValidationResult();
	}


	/**
	 * @param username The username
	 * @param password The password
	 * @return A validation result with either success, or the reason why the password is invalid.
	 */
	public static ValidationResult validateChannelPassword(String username, String password) {
		// A username of only spaces counts as blank too, because it is trimmed before the check.
		if (username ==null || username.trim().isEmpty()) {
			// A blank username is accepted without checking the password.
			return new ValidationResult();
		}

		// Defer to the standard password checking.
		return checkPassword(password);
	}

	public static String getServiceUrl(Context context, LogCategories.LogCategory service) {
		String settingKey = null;
		String serviceUrl = null;

		switch (service) {

			case CHANNEL:
				settingKey = CHANNEL_URL;
				break;
			case REPORT:
				settingKey = REPORT_URL;
				break;
			case UPDATE:
				settingKey = UPDATE_URL;
				break;

			default:
				break;
		}

		if (!Strings.isNullOrEmpty(settingKey)) {
			serviceUrl = getSetting(context, settingKey);
			if (serviceUrl != null && !serviceUrl.contains("://")) {
				serviceUrl = "http://" + serviceUrl;
				// apply writes in the background, and the prefixed value is returned right away,
				// so the caller does not wait for the write.
				setPreferenceString(context, settingKey, serviceUrl);
			}

		} else {
			logger.logError(TAG, "Failure to get protocol for url as service type is unsupported: " + service);
		}

		return serviceUrl;
	}

	public static final String ALLOW_ALL_CERTS = "allowAllCerts";
	public static final String ALLOW_SELF_SIGNED_CERTS = "allowSelfSignedCerts";
	public static final String ACCESS_CODE = "accessCode";
	public static final String AUTO_START_VIDEO_PLAYBACK = "autoStartVideoPlayback";
	public static final String SCREEN_ORIENTATION = "screenOrientation";
	public static final String RESTRICT_TAP_MODE = "restrictTapMode";

	public static final String DHCP_CONNECTION_URL = "dhcpConnection.url";

	public static final String REPORT_ENABLE = "report.enable";
	public static final String REPORT_URL = "report.dsmURL";

	public static final String REPORT_POLL_INTERVAL_SECONDS = "report.interval.seconds";

	// Common settings.
	public static final String REPORT_USERNAME = "report.username";
	public static final String REPORT_PASSWORD = "report.password";

	public static final String RESET_CODE = "resetCode";

	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background;
	 * commitPreferenceString is the blocking alternative.
	 */
	public static void setPreferenceString(Context context, String settingKey, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putString(settingKey, value);
		preferenceEditor.apply();
	}

	/**
	 * commit writes synchronously on the calling thread, and its success flag is discarded, so a
	 * failed write goes unreported.
	 */
	public static void commitPreferenceString(Context context, String settingKey, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putString(settingKey, value);
		preferenceEditor.commit();
	}

	public static int getPreferenceInt(Context context, String settingKey, int defaultValue) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getInt(settingKey, defaultValue);
	}

	public static boolean getPreferenceBoolean(Context context, String settingKey, boolean defaultValue) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(settingKey, defaultValue);
	}
	
	/**
	 * Resolves the branding models file inside the public external PlayerSettings directory, not
	 * the config file; whether the file exists is not checked.
	 */
	public static File getSettingsFile(){
		File settingDirectory = Environment.getExternalStoragePublicDirectory(PLAYER_SETTINGS);
	    return new File(settingDirectory, brandingModelsFileName);
	}

	/**
	 * Returns null when the PlayerSettings directory or the config file is missing, or when
	 * reading fails, which is logged; callers treat null as no stored reset code.
	 */
	private static StoredSettings loadSettings() {
		File settingDirectory = Environment.getExternalStoragePublicDirectory(PLAYER_SETTINGS);

		if (!settingDirectory.exists()) {
			return null;
		}

		File file = new File(settingDirectory, configFileName);
		StoredSettings storedSettings = null;

		try {
			if (file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				try {
				// resolveClass is overridden so any class descriptor other than StoredSettings
				// aborts the read with InvalidClassException. The IOException handler below logs
				// it, and storedSettings stays null.
				ObjectInputStream stream = new ObjectInputStream(inputStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!StoredSettings.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
						}
						return super.resolveClass(desc);
					}

					// Dynamic proxy descriptors are refused outright in the same way.
					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in settings file");
					}
				};
				storedSettings = (StoredSettings) stream.readObject();
				// Closing the object stream also closes inputStream. When readObject throws, this
				// line is skipped and the finally block closes inputStream instead; when it does
				// not, the second close has no further effect.
				stream.close();
				} finally {
					inputStream.close();
				}
			}
		} catch (ClassNotFoundException | IOException error) {
			logger.logError(TAG, "Unable to load Settings: " + error.getMessage());
		}

		return storedSettings;
	}

	/**
	 * Rules apply in order: not null, not blank after trimming, 4 to 32 characters inclusive, no
	 * leading or trailing space, and not equal to the reset code. For example "ab c" passes the
	 * length and space checks, " abcd" fails the space rule, and a 33-character code fails the
	 * length rule.
	 */
	public static ValidationResult validateAccessCode(String accessCode) {
		if (accessCode == null)
			return new ValidationResult("Please specify an Access Code");

		if (accessCode.trim().isEmpty())
			return new ValidationResult("Please specify a valid Access Code");

		if (accessCode.length() < 4 || accessCode.length() > 32) {
			return new ValidationResult("Please specify an Access Code between 4 and 32 characters long");
		}

		if (accessCode.startsWith(" ") || accessCode.endsWith(" ")) {
			return new ValidationResult("Access code must not start or end with a space");

		}

		// The reset code file is read on every call. When none is stored, getResetCode gives null
		// and equals returns false, so this check passes.
		if (accessCode.equals(getResetCode())) {
			return new ValidationResult("Access code must not be the same as the reset code");
		}

		return new ValidationResult();
	}

	public static String getAccessCode(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(ACCESS_CODE, null);
	}

	public static String getResetCode() {
		StoredSettings storedSettings = loadSettings();
		if (storedSettings == null) {
			return null;
		}

		return storedSettings.resetCode;
	}

	/**
	 * The reset code key is answered from the serialized settings file and never from preferences,
	 * so a RESET_CODE value saved with setPreferenceString does not change what this returns. Any
	 * other key returns the stored string or null, and SharedPreferences throws if the stored
	 * value is not a string.
	 */
	public static String getSetting(Context context, String settingKey) {
		if (RESET_CODE.equals(settingKey))
			return getResetCode();
		else
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			return sharedPreferences.getString(settingKey, null);
		}
	}

	public static final String IS_MANUFACTURING_DEVICE = "device.isManufacturing";

	/**
	 * This flag and the device flags below default to false when unset; their setters use commit,
	 * so the new value is on disk before the setter returns.
	 */
	public static boolean isManufacturing(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(IS_MANUFACTURING_DEVICE, false);
	}

	public static void enableManufacturing(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putBoolean(IS_MANUFACTURING_DEVICE, true);
		preferenceEditor.commit();
	}

	public static void disableManufacturing(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putBoolean(IS_MANUFACTURING_DEVICE, false);
		preferenceEditor.commit();
	}

	public static final String IS_USER_SETUP_COMPLETE = "device.userSetupComplete";

	public static boolean isUserSetupComplete(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = sharedPreferences.getBoolean(IS_USER_SETUP_COMPLETE, false);
		logger.logDebug(TAG, "Is user setup complete? " + result);
		return result;
	}

	public static void markUserSetupComplete(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putBoolean(IS_USER_SETUP_COMPLETE, true);
		preferenceEditor.commit();
	}

	public static void clearUserSetupComplete(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putBoolean(IS_USER_SETUP_COMPLETE, false);
		preferenceEditor.commit();
	}

	public static final String IS_NETWORK_NEEDED = "device.networkNeeded";

	public static boolean isNetworkNeeded(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = sharedPreferences.getBoolean(IS_NETWORK_NEEDED, false);
		logger.logDebug(TAG, "Is network needed? " + result);
		return result;
	}

	
	public static final String ENABLE_NTP = "nativeNtp.enable";
	public static final String NTP_HOST = "nativeNtp.url";

	//Browser Option
	public static final String ENABLE_JAVASCRIPT_API = "enableJavaScriptAPI";
	public static final String ENABLE_AUTO_ANALYTICS ="enableAutoAnalytics";
	public static final String ENABLE_MEDIA_SOURCE_EXTENSIONS="enableMediaSourceExtensions";
	public static final String ENABLE_REMOTE_DEBUGGING="enableRemoteDebugging";
	public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS="allowUniversalAccessFromFileURLs";
	public static final String ENABLE_REBOOT_1AM="reboot1am";
	public static final String ENABLE_NETWORK_WATCHDOG="enableNetworkWatchdog";
	public static final String ALLOW_GEOLOCATION="allowGeolocation";
	
	/**
	 * Unlike the other flags read here, the watchdog defaults to true when the preference has
	 * never been written.
	 */
	public static boolean isNetworkWatchdogEnabled(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = sharedPreferences.getBoolean(ENABLE_NETWORK_WATCHDOG, true);
		logger.logDebug(TAG, "Is network watchdog enabled? " + result);
		return result;
	}
	
	public static void clearNetworkNeeded(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putBoolean(IS_NETWORK_NEEDED, false);
		preferenceEditor.commit();
	}

	public static final String IS_DEVICE_ADMIN_SETUP = "device.deviceAdminSetup";

	public static boolean isDeviceAdminSetup(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean results = sharedPreferences.getBoolean(IS_DEVICE_ADMIN_SETUP, false);
		logger.logDebug(TAG, "Is device admin setup? " + results);
		return results;
	}

	public static void markDeviceAdminSetup(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putBoolean(IS_DEVICE_ADMIN_SETUP, true);
		preferenceEditor.commit();
	}

	public static void clearDeviceAdminSetup(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putBoolean(IS_DEVICE_ADMIN_SETUP, false);
		preferenceEditor.commit();
	}

	public static final String UPDATE_MODE = "update.mode";
	public static final String UPDATE_CHECK_INTERVAL_SECONDS = "update.interval.seconds";
	public static final String UPDATE_URL = "update.url";
	
	public static final String CHANNEL_ENABLE = "subscribe.enable";
	public static final String CHANNEL_URL = "subscribe.channelURL";
	public static final String CHANNEL_USERNAME = "subscribe.username";
	public static final String CHANNEL_PASSWORD = "subscribe.password";
	public static final String CHANNEL_POLL_INTERVAL_SECONDS = "subscribe.pollInterval.seconds";
	public static final String CHANNEL_RETRY_INTERVAL_SECONDS = "subscribe.retryInterval.seconds";
		
	public static final String UPDATE_USERNAME = "update.username";
	public static final String UPDATE_PASSWORD = "update.password";

	/**
	 * Reads the file in the PlayerSettings folder of external storage and takes the first line
	 * whose upper-cased text starts with INSTALLVERSION=. It parses what follows the first "=", so
	 * "installVersion=12" yields 12. Every failure gives -1: a missing or unreadable file, no
	 * matching line, nothing after "=", or a non-numeric value.
	 */
	public static int getManufactureVersion() {
		File manufactureVersionFile = FileUtils.buildPath(Environment.getExternalStorageDirectory(), PLAYER_SETTINGS, manufactureVersionFileName);
		try {
			String contents = org.apache.commons.io.FileUtils.readFileToString(manufactureVersionFile);
			// Lines are split on newline only, so a carriage return left at the end of a value
			// makes Integer.valueOf throw, and -1 is returned.
			String [] lines = contents.trim().split("\n");
			for (final String line : lines) {
				if (line.toUpperCase().startsWith("INSTALLVERSION=")) {
					try {
						// split drops trailing empty strings, so "INSTALLVERSION=" gives a
						// one-element array and index 1 throws ArrayIndexOutOfBoundsException.
						// "INSTALLVERSION=3=4" keeps only "3".
						return Integer.valueOf(line.split("=")[1]);
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
						logger.logException(TAG, "Failed to parse install version file: ", exception);
						return -1;
					}
				}
			}
		} catch (IOException exception) {
			logger.logException(TAG, "Failed to read manufacture version file", exception);
		}
		return -1;
	}
}
