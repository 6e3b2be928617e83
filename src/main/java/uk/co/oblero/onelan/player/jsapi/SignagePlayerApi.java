package uk.co.oblero.onelan.player.jsapi;

import android.content.Context;
import android.os.SystemClock;

import org.xwalk.core.JavascriptInterface;

import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.led.LedController;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;

/**
 * This is the main API class for the SignagePlayer object on the web interface
 */
public class SignagePlayerApi {

	private static final String TAG = LogCategories.LogCategory.JSAPI.toString();
    private PlayerLogger logger = PlayerLogger.getInstance();
    private final NfcApi nfcApi;

	/**
	 * Constructor.
	 */
	public SignagePlayerApi(Context context) {
        nfcApi = new NfcApi(context);
        logger.logInfo(TAG, "SignagePlayer API initialised");
	}

    /**
	 * Turns on the green LED.
	 *
	 * @return Returns true when the LED was succesfully turned on.
	 */
	@JavascriptInterface
	public boolean turnOnGreenLed() {
        logger.logInfo(TAG, "Executing JavaScript API call:turnOnGreenLed()", true);
		// The boolean is passed straight through from LedController for the sysfs brightness file
		// of this LED.
		return LedController.turnOn("/sys/class/leds/led-front-green/brightness");
	}

	/**
	 * Turns off the green LED.
	 *
	 * @return Returns true when the LED was succesfully turned off.
	 */
	@JavascriptInterface
	public boolean turnOffGreenLed() {
        logger.logInfo(TAG, "Executing JavaScript API call:turnOffGreenLed()", true);
		return LedController.turnOff("/sys/class/leds/led-front-green/brightness");
	}

	/**
	 * Turns on the red LED.
	 *
	 * @return Returns true when the LED was succesfully turned on.
	 */
	@JavascriptInterface
	public boolean turnOnRedLed() {
        logger.logInfo(TAG, "Executing JavaScript API call:turnOnRedLed()", true);
		return LedController.turnOn("/sys/class/leds/led-front-red/brightness");
	}

	/**
	 * Turns off the red LED.
	 *
	 * @return Returns true when the LED was succesfully turned off.
	 */
	@JavascriptInterface
	public boolean turnOffRedLed() {
        logger.logInfo(TAG, "Executing JavaScript API call:turnOffRedLed()", true);
		return LedController.turnOff("/sys/class/leds/led-front-red/brightness");
	}

	/**
	 * Turns off both LEDs.
	 *
	 * @return Returns true when the both LEDs were succesfully turned off.
	 */
	@JavascriptInterface
	public boolean turnOffLed() {
        logger.logInfo(TAG, "Executing JavaScript API call:turnOffLed()", true);
		// & does not short-circuit. Both LEDs are always attempted, and the result is true only
		// when both succeed.
		return LedController.turnOff("/sys/class/leds/led-front-red/brightness") & LedController.turnOff("/sys/class/leds/led-front-green/brightness");
	}

	/**
	 * Returns the unique player serial number.
	 *
	 * @return Unique player serial number, or an empty string when it cannot be determined.
	 */
	@JavascriptInterface
	public String getPlayerSerialNumber() {
        logger.logInfo(TAG, "Executing JavaScript API call:getPlayerSerialNumber()", true);
		// A null serial is mapped to "" so that JavaScript always receives a string.
		String result = LicenseManager.getInstance().getSerialNumber();
		if (result==null) {
			logger.logError(TAG,  "getPlayerSerialNumber was unable to determine serial number!");
			result = "";
		}
		else {
            // A successful lookup is logged under the PLAYER category, not JSAPI.
            logger.logInfo(LogCategories.LogCategory.PLAYER.toString(), "getPlayerSerialNumber will return '" + result + "'");
		}
		return result;
	}

	/**
	 * This checks to see if a boolean feature is licensed.
	 *
	 * @param featureName The name of the feature to be verified. Please Refer to the FeatureToken enum for details
	 *                    of correct names to check for
	 * @return Whether or not the feature is licensed.
	 */
	@JavascriptInterface
	public boolean isBoolFeatureLicensed(String featureName) {
        logger.logInfo(TAG, "Executing JavaScript API call:isBoolFeatureLicensed.  Feature name '" + featureName + "'", true);
		boolean result = false;
		// Only the empty string is screened here. A whitespace-only name falls through to valueOf
		// and is rejected there as unknown.
		if (featureName.isEmpty()) {
            logger.logError(LogCategories.LogCategory.PLAYER.toString(), "isBoolFeatureLicensed - FeatureName is not specified");
		} else {
			try {
				// valueOf needs the exact, case-sensitive constant name. An unknown name throws
				// IllegalArgumentException, caught below, and the result stays false. Because the
				// token is resolved first, a bad name is reported even when licensing is not
				// initialised.
				LicenseParser.FeatureToken fToken = LicenseParser.FeatureToken.valueOf(featureName);
				// If licensing is not initialised, the method returns false instead of throwing.
				if (LicenseManager.getInstance() == null) { // Check if licensing is initialised
                    logger.logError(LogCategories.LogCategory.PLAYER.toString(), "isBoolFeatureLicensed - Licensing is not initialised!");
				} else {
					result = LicenseManager.getInstance().hasBooleanFeature(fToken);
                    logger.logInfo(TAG, "isBoolFeatureLicensed with feature name '" + featureName + "' will return '" + result + "'");
				}
			} catch (IllegalArgumentException e) {
                logger.logError(TAG, "isBoolFeatureLicensed - feature '" + featureName + "' was incorrect.  Please check name and case!");
			}
		}
		return result;
	}

	/**
	 * This checks to see if a String feature is licensed and if so returns that value.
	 *
	 * @param featureName The name of the String feature to be verified. Please Refer to the FeatureToken enum for details 
     *                    of correct names to check for.
	 * @return Returns the String license data, or null when it cannot be determined.
	 */
	@JavascriptInterface
	public String getStringFeatureLicense(String featureName) {
        logger.logInfo(TAG, "Executing JavaScript API call:getStringFeatureLicense.  Feature name '" + featureName + "'", true);
		String result = null;
		// Follows the same rules as isBoolFeatureLicensed, except that every failure path returns
		// null instead of false.
		if (featureName.isEmpty()) {
            logger.logError(LogCategories.LogCategory.PLAYER.toString(), "getStringFeatureLicense - FeatureName is not specified!");
		} else {
			try {
				// A name that is not an exact FeatureToken constant throws here, and the result
				// stays null.
				LicenseParser.FeatureToken fToken = LicenseParser.FeatureToken.valueOf(featureName);
				if (LicenseManager.getInstance() == null) { // Check if licensing is initialised
                    logger.logError(LogCategories.LogCategory.PLAYER.toString(), "getStringFeatureLicense - Licensing is not initialised!");
				} else {
					result = LicenseManager.getInstance().getStringFeature(fToken);
                    logger.logInfo(TAG, "getStringFeatureLicense with feature '" + featureName + "' returned '" + result + "\"");
				}
			} catch (IllegalArgumentException e) {
                logger.logError(TAG, "getStringFeatureLicense - feature '" + featureName + "' was incorrect.  Please check name and case!");
			}
		}
		return result;
	}

	/**
	 * This gets the installed player version
	 *
	 * @return Returns the player version string
	 */
	@JavascriptInterface
	public String getPlayerVersion() {
        logger.logInfo(TAG, "Executing JavaScript API call:getPlayerVersion.", true);
		// Returned as a fixed literal rather than read from package metadata.
		String result = "2.1.13.182761";
        logger.logInfo(TAG, "getPlayerVersion will return '" + result + "'");
		return result;
	}

	/**
	 * Advanced function to rendezvous onto a specified target in the playlist.
	 * Playback is re-decided when the target is found.
	 *
	 * @param playlistId The playlist ID to reconnect to.
	 */
	@JavascriptInterface
	public void rendezvousTo(String playlistId) {
		// Playback is re-decided only when the target is found. An unknown ID does nothing and is
		// not logged.
		boolean foundEntry = ChannelManager.getInstance().getPlaylist().navigateToRendezvous(playlistId);
		if (foundEntry) {
			PlaybackDecider.decideAndPlay();
		}
	}

	/**
	 * Get the current Time in Milliseconds
	 *
	 * @return Returns the current time in Milliseconds
	 */
	@JavascriptInterface
	public long getTime() {
		// Time comes from NtpService rather than the device clock, so it can differ from
		// System.currentTimeMillis().
		long currentTimeMillis = NtpService.getInstance().getCurrentTimeMillis();
		return currentTimeMillis;
	}

    @JavascriptInterface
    public long getUptimeMillis() {
        logger.logInfo(TAG, "Executing Javascript API call:getUptimeMillis()", true);
        // SystemClock.uptimeMillis() counts from boot, excludes deep sleep and is unaffected by
        // wall-clock changes. It suits measuring intervals, not telling the time.
        return SystemClock.uptimeMillis();
    }

    @JavascriptInterface
    public NfcApi NfcReader() {
        // Every call returns the same NfcApi instance, which is created once in the constructor.
        return nfcApi;
    }
}
