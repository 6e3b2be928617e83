/*
 * Works out whether the running Android device is a certified model and keeps the matching
 * MountConfig in a static field. loadModels reads an XML list of model definitions: first a local
 * settings file, which is tried only when BuildVerifier does not report a verified build, and then
 * the bundled "branding_models.xml" asset if that gave no match. parseModels returns the first
 * model entry that matches the device. A match compares manufacturer, model and display with
 * Build, touch support with the license features, and an app-media value with the licensed list.
 * The static getters answer from that config, or return fixed defaults while it is null, so they
 * only reflect the device once loadModels has run.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.FeatureToken;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.MountConfig;
import uk.co.oblero.onelan.playercommons.common.MountConfig.PlatformType;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class CertifiedDevice {

	/**
	 * Set only at the end of loadModels; null means no model matched, reading failed, or
	 * loadModels has not run yet.
	 */
	private static MountConfig certifiedModel;

	private static final PlayerLogger logger = PlayerLogger.getInstance();

	private static final String TAG = "CERTIFIED";

	/**
	 * Empty and null OEM names both count as absent, so a matched model without an oem_name
	 * attribute still reports false.
	 */
	public static boolean hasOemName() {
		String oemName = getOemName();

		return oemName != null && !oemName.isEmpty();
	}

	/**
	 * With no certified model the device is treated as needing root; the same pattern of a
	 * per-getter default applies to every accessor below.
	 */
	public static boolean requiresRoot() {
		return certifiedModel == null ? true : certifiedModel.isRemovable();
	}

	public static String getOemName() {
		return certifiedModel == null ? null : certifiedModel.getVolumeName();
	}

	public static boolean isMseSafe() {
		return certifiedModel == null ? true : certifiedModel.isEncrypted();
	}

	public static boolean isAppMediaEnabled() {
		// Unlike the other flags, this one defaults to false when no model is loaded.
		return certifiedModel == null ? false : certifiedModel.isReadOnly();
	}

	public static String getRootType() {
		// Falls back to "tools" both when no model matched and when the matched model has no
		// label.
		return certifiedModel == null || certifiedModel.getLabel() == null ? "tools" : certifiedModel.getLabel();
	}

	public static PlatformType getModelClass() {
		return certifiedModel == null ? PlatformType.CLASSIC : certifiedModel.getPlatform();
	}

	public static boolean isNfcSupported() {
		return certifiedModel == null ? true : certifiedModel.isEnabled();
	}

	public static MountConfig getCertifiedModel() {
		return certifiedModel;
	}

	/**
	 * Assigns certifiedModel even when every source fails, so calling it again can reset a
	 * previously found model to null.
	 */
	public static void loadModels(Context context) {
		MountConfig config = null;
		InputStream input = null;
		try {
			// The local settings file is consulted only for builds that are not verified; verified
			// builds go straight to the bundled asset.
			if (BuildVerifier.isVerifiedBuild(context) == false) {
				File settingsFile = SettingsService.getSettingsFile();
				if ((settingsFile.exists()) && (settingsFile.isFile())) {
					logger.logDebug(TAG, "Reading branding models from local storage ...");
					input = new BufferedInputStream(new FileInputStream(settingsFile));
				} else {
					if (!settingsFile.exists()) {
						logger.logDebug(TAG, "Local branding models file does not exist: " + settingsFile.getAbsolutePath());
					} else {
						if (settingsFile.isDirectory()) {
							logger.logError(TAG, "Local branding models file location is actually a directory! " + settingsFile.getAbsolutePath());
						} else {
							logger.logError(TAG, "There was a problem trying to read local branding models file " + settingsFile.getAbsolutePath());
						}
					}
				}
			}

			// input stays null when the file is missing, is a directory, or the build is verified;
			// in those cases the local parse is skipped.
			if (input != null) {
				config = parseModels(input);
			}

			// Assets are the fallback whenever the local file gave no match. Note that the
			// "certified" log branch below runs only when the local file matched, not when the
			// asset did.
			if ((config == null) && (context != null) && (context.getAssets() != null)) {
				logger.logDebug(TAG, "Reading branding models from assets...");
				input = context.getAssets().open("branding_models.xml");
				config = parseModels(input);
			} else if (config == null) {
				logger.logError(TAG, "Error! Cannot read from context/assets");
				if (context == null) {
					logger.logError(TAG, "Context is null!");
				} else if (context.getAssets() == null) {
					logger.logError(TAG, "Assets is null!");
				}
			} else {
				logger.logInfo(TAG, "Certified device found: " + config);
				boolean isTouchDevice = isTouchDevice();
				Set<String> appMediaAllowed = LicenseManager.getInstance().getStringListFeature(FeatureToken.AppMedia);
				logger.logInfo(TAG, "Current Device information.   MAKE: '" + Build.MANUFACTURER + "' MODEL: '" + Build.MODEL + "' DISPLAY: '" + Build.DISPLAY + "' ANDROID_VERSION: " + Build.VERSION.SDK_INT + " TOUCH: " + isTouchDevice +" APPMEDIA: '"+appMediaAllowed+"'");
			}

		} catch (IOException ex) {
			logger.logException(TAG, "Unable to open certified hardware XML file", ex);
		} finally {
			// input now points to whichever stream was opened last; parseModels has already closed
			// it, and closing it again here is a no-op for the caller.
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					logger.logException(TAG, "Unable to clean certified hardware input stream", e);
				}
		}
		// Runs after the finally block, so an IOException while opening the asset still leaves
		// certifiedModel as null.
		certifiedModel = config;
	}

	/**
	 * Either licence feature is enough; for example, a licence with only TouchForwarding still
	 * counts as touch.
	 */
	public static boolean isTouchDevice() {
		LicenseManager licMan = LicenseManager.getInstance();

		return licMan.hasBooleanFeature(FeatureToken.Touch) || licMan.hasBooleanFeature(FeatureToken.TouchForwarding);
	}

	/**
	 * Scans the XML definitions in 'stream' for a match with the current device
	 * 
	 * @param stream
	 *            The input stream containing the XML data
	 * @return The MountConfig obtained from the inputStream or null if no
	 *         matching model is found
	 */
	private static MountConfig parseModels(InputStream stream) {
		MountConfig config = null;
		boolean appMediaTest = false;
		boolean touchTest = false;
		boolean dispTest = false;
		boolean modelTest = false;
		boolean makeTest = false;

		// Computed once before scanning, so every model entry is tested against the same licence
		// state.
		boolean isTouchDevice = isTouchDevice();
		Set<String> appMediaAllowed = LicenseManager.getInstance().getStringListFeature(FeatureToken.AppMedia);
		logger.logDebug(TAG, "Current Device information.   MAKE: '" + Build.MANUFACTURER + "' MODEL: '" + Build.MODEL + "' DISPLAY: '" + Build.DISPLAY + "' ANDROID_VERSION: " + Build.VERSION.SDK_INT + " TOUCH: " + isTouchDevice + " APPMEDIA: '" + appMediaAllowed + "'");
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Namespaces are off, so attributes are looked up by plain name.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, "UTF-8");

			logger.logDebug(TAG, "Attempting to process branding models XML file...");

			// Only START_TAG events are examined; text, end tags and other elements are skipped,
			// and only elements named "model" are evaluated.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();

				if ("model".equals(name)) {

					// Get attributes of current model definition...
					String make = parser.getAttributeValue(null, "make"); // Required
					String model = parser.getAttributeValue(null, "model"); // Required
					String disp = parser.getAttributeValue(null, "display"); // Optional
																				// -
																				// nullable
					Boolean attrExists = (parser.getAttributeValue(null, "touch") != null);
					// A touch value other than "true", ignoring case, such as "yes", is read as
					// false.
					Boolean touch = false;

					if (attrExists)
						touch = parser.getAttributeValue("", "touch").compareToIgnoreCase("true") == 0;

					Boolean appMediaAttrExists = (parser.getAttributeValue(null, "app_media") != null);
					String appMedia = appMediaAttrExists ? parser.getAttributeValue("", "app_media") : null;

					String oemName = parser.getAttributeValue(null, "oem_name");
					String requiresRoot = parser.getAttributeValue(null, "requiresRoot");
					String mseSafe = parser.getAttributeValue(null, "mse_safe");
					String dhcpReboot = parser.getAttributeValue(null, "requiresDhcpReboot");
					// If 'requires root' attribute is missing default requires
					// root to true
					boolean requiresRootBool = Strings.isNullOrEmpty(requiresRoot) ? true : Boolean.valueOf(requiresRoot);
					// If 'mseSafe' attribute is missing default mseSafe to true
					boolean mseSafeBool = mseSafe == null || Boolean.valueOf(mseSafe) ? true : false;
					// Empty or missing requiresDhcpReboot means false. Contrast mseSafe above: an
					// empty mse_safe gives Boolean.valueOf("") = false, whereas an empty
					// requiresRoot gives true.
					boolean requiresDhcpReboot = Strings.isNullOrEmpty(dhcpReboot) ? false : Boolean.valueOf(dhcpReboot);
					String nfcEnabledAttr = parser.getAttributeValue(null, "nfcSupported");
					// A missing or empty nfcSupported counts as supported.
					boolean nfcSupported = Strings.isNullOrEmpty(nfcEnabledAttr) ? true : Boolean.valueOf(nfcEnabledAttr);
					String procDevice = parser.getAttributeValue(null, "proc_device");
					String procFsType = parser.getAttributeValue(null, "proc_fs_type");
					String procFilter = parser.getAttributeValue(null, "proc_filter");
					String usbSearchType = parser.getAttributeValue(null, "usb_search_type");
					// An empty usb_search_type is treated the same as a missing one and replaced
					// with the default.
					if (Strings.isNullOrEmpty(usbSearchType))
						usbSearchType = "vold+proc"; // Default behaviour is to
														// combine direct
														// proc.filesystems
														// access with vold and
														// use the combination
														// of both
					String rootType = parser.getAttributeValue(null, "root_type");
					String screenPowerType = parser.getAttributeValue(null, "screen_power_type");

					// Check all attributes are as expected
					// NOTE: 'make' and 'model' are always specifed, others are
					// optional
					if (make != null && model != null) {
						// Reset for each entry so a match on an earlier model's app_media value
						// cannot carry over.
						appMediaTest = false;

						// equalsIgnoreCase with a null appMedia is false, so an entry without
						// app_media never sets this flag; the attrExists guard below makes that
						// harmless.
						for (String str : appMediaAllowed) {
							if (str.equalsIgnoreCase(appMedia)) {
								appMediaTest = true;
								break;
							}
						}

						makeTest = Build.MANUFACTURER.equalsIgnoreCase(make);

						modelTest = Build.MODEL.equalsIgnoreCase(model);

						// For example, an entry with make="X" and model="Y" and no display
						// attribute matches any build string on an X/Y device.
						dispTest = ((disp == null) ? true : Build.DISPLAY.equalsIgnoreCase(disp)); // Optional
																									// -
																									// if
																									// disp
																									// is
																									// null
																									// assume
																									// it
																									// is
																									// true

						touchTest = !attrExists || touch == isTouchDevice;

						// touchTest passes when no touch attribute is given. Otherwise it needs
						// equality: touch="true" on a device without a touch licence fails this
						// entry.
						if (makeTest && modelTest && dispTest && touchTest && (!appMediaAttrExists || appMediaTest)) {
							logger.logDebug(TAG, String.format("Device is certified as OEM name '%s' (requires root: %b mseSafe: %b)", oemName, requiresRootBool, mseSafeBool));
							config = new MountConfig(oemName, requiresRootBool, mseSafeBool, requiresDhcpReboot, procDevice, procFsType, procFilter, rootType, usbSearchType, screenPowerType, nfcSupported);
							// Returns on the first match, so entry order in the XML decides
							// between overlapping definitions.
							return config;
						}
					} else {
						logger.logError(TAG, "Certified device information error - make and model MUST be specified");
					}
				}
			}

			// Reached only after the whole document has been scanned without any match.
			logger.logDebug(TAG, "Successfully processed branding models XML file, but current device is not in the certified list");

		} catch (IOException | XmlPullParserException ex) {
			// Device is not certified
			logger.logException(TAG, "Unable to open certified hardware XML file", ex);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					logger.logException(TAG, "Unable to clean certified hardware input stream", e);
				}
			}
		}

		// Returned both for no matching model and for a parse or read error, so callers cannot
		// tell these cases apart.
		return null;
	}
}
