/*
 * Keeps one process-wide monitor that records whether USB storage is present and finds where USB
 * sticks are mounted. init creates the instance and scans once to seed the presence flag. init
 * must run before getUsbMountPoints or getMountedUsbDevices, which read the MountConfig through
 * the static instance. Mount points come from scanning candidate paths, tried first for variant A,
 * or from filtering /proc/self/mounts by the configured device prefix, mount point and filesystem
 * type.
 */
package uk.co.oblero.onelan.playercommons.Service;

import android.content.IntentFilter;
import android.os.Environment;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.common.MountConfig;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

/**
 * Single class for managing the USB state and related functions, such as init and retrieving mount points.
 */
public class UsbStateMonitor {
	private static UsbStateMonitor instance;
	private static final PlayerLogger logger = PlayerLogger.getInstance();
	private static String logTag = LogCategories.LogCategory.UI.toString();

	private final MountConfig mountConfig;

	public UsbStateMonitor(MountConfig mountConfig) {
		this.mountConfig = mountConfig;
	}

	/**
	 * Only the first call creates the instance and seeds usbPresent; later calls do nothing, so a
	 * MountConfig passed afterwards has no effect.
	 */
	public static void init(MountConfig mountConfig) {
		if (instance == null) {
			instance = new UsbStateMonitor(mountConfig);
			instance.checkInitialUsbState();
		}
	}

	/**
	 * Returns null until init has run.
	 */
	public static UsbStateMonitor getInstance() {
		return instance;
	}

	public static final String ACTION_USB_STATE_CHANGED = "uk.co.oblero.onelan.player.Service.intent.USB_STATE_CHANGED";

	static public IntentFilter usbIntentFilter() {
		return new IntentFilter(ACTION_USB_STATE_CHANGED);
	}

	/**
	 * AtomicBoolean makes each read and write visible across threads without locking; the flag is
	 * false until checkInitialUsbState runs.
	 */
	private AtomicBoolean usbPresent = new AtomicBoolean(false);

	public boolean isUsbPresent() {
		return usbPresent.get();
	}

	private void checkInitialUsbState() {
		logger.logDebug(logTag, "Scanning for USB mount points so we can set initial USB state");
		List<File> mountPoints = getUsbMountPoints();
		if (!mountPoints.isEmpty()) {
			logger.logInfo(logTag, "Initial USB state is assuming that one or more USB sticks are plugged in as we have a mount point");
			setUsbPresent(true);
		} else {
			logger.logInfo(logTag, "Initial USB state assumes that no USB stick is plugged in as no mount points");
			setUsbPresent(false);
		}
	}

	public void setUsbPresent(boolean newPresent) {
		usbPresent.set(newPresent);
	}

	/**
	 * Get the USB Mount points on System.
	 *
	 * @return List of USB Mount points
	 */
	public static List<File> getUsbMountPoints() {
		// This dereferences instance, so calling it before init throws NullPointerException. For
		// variant A the candidate scan is tried first, and the /proc/self/mounts filter is used
		// only when that scan finds nothing.
		List<File> mountPoints;

		if (instance.mountConfig.isVariantA()) {
			mountPoints = findUsbCandidates();

			// if we don't find them here, we may need to find them
			// in the normal place.
			if (!mountPoints.isEmpty())
				return mountPoints;
		}

		mountPoints = getMountedUsbDevices();

		return mountPoints;
	}

	/**
	 * Keeps each enumerated path that exists, is readable and writable, and whose absolute path
	 * contains lower-case "usb". The match is case-sensitive, so /mnt/usb1 is kept while
	 * /mnt/sdcard and /mnt/USB are dropped.
	 */
	private static List<File> findUsbCandidates() {
		List<File> candidates = new ArrayList<>();
		for(String path: enumerateMountPoints()) {
			File file = new File(path);
			if (file.exists()) {
				if (file.canWrite() && file.canRead()) {
					if (file.getAbsolutePath().contains("usb")) {
						logger.logInfo(logTag, "Potential USB Mount Point '" + path + "' is readable and writable and probably USB");
						candidates.add(file);
					} else {
						logger.logDebug(logTag, "Ignore Mount Point '" + path + "' as readable and writable but not obviously USB");
					}
				} else {
					logger.logDebug(logTag, "Ignore Mount Point '" + path + "' is not readable and writable");
				}
			} else {
				logger.logDebug(logTag, "Ignore Mount Point '" + path + "' is it does not exist");
			}
		}
		return candidates;
	}

	/**
	 * Get the USB mount points listed in /proc/self/mounts
	 * @return List of mount point directories
	 */
	public static List<File> getMountedUsbDevices() {
		final List<File> mountPoints = new ArrayList<>();

		File mountFile = new File("/proc/self/mounts");
		try {
			LineIterator iterator = FileUtils.lineIterator(mountFile);
			while (iterator.hasNext()) {
				String line = iterator.next();
				// Each line is split on single spaces into device, mount point, filesystem type,
				// then options. Index 0 is checked against the configured device prefix, index 1
				// against the mount point substring, and index 2 against the exact filesystem
				// type.
				String[] mountArgs = line.split(" ");

				if (mountArgs.length < 3) {
					logger.logWarning(logTag,"Mount line has incorrect number of mount arguments, continuing with next line");
					continue;
				}

				if (!mountArgs[0].startsWith(instance.mountConfig.getDevice())) {
					logger.logWarning(logTag,"Mount point discarded as it doesn't seem to be a valid USB mount: " + mountArgs[1]);
					continue;
				}

				// This filter applies only when a mount point is configured; a null or empty value
				// accepts any path.
				if (!Strings.isNullOrEmpty(instance.mountConfig.getMountPoint()) && !mountArgs[1].contains(instance.mountConfig.getMountPoint())) {
					logger.logWarning(logTag,"Mount point discarded as it doesn't seem to be a valid USB mount: " + mountArgs[1]);
					continue;
				}

				// Check filesystem is that expected.
				if (!mountArgs[2].equals(instance.mountConfig.getFsType())) {
					logger.logWarning(logTag, "Mount block is not using FAT to mount - skipping due to unsupported partition");
					continue;
				}

				// The primary external storage directory can pass the device and filesystem rules,
				// so it is excluded by its exact path.
				if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(mountArgs[1])) {
					logger.logWarning(logTag, "We've found the internal storage, skipping.");
					continue;
				}


				File mountPoint = new File(mountArgs[1]);

				if (mountPoint.exists() && mountPoint.isDirectory() && mountPoint.canRead() && mountPoint.canWrite()) {
					logger.logDebug(logTag, "Found possible mount point: " + mountPoint.getAbsolutePath());
					mountPoints.add(mountPoint);
				} else {
					logger.logWarning(logTag,"Mount point discarded as doesn't fit our criteria: " + mountPoint.getAbsolutePath());
				}
			}

		} catch (IOException e) {
			logger.logException(logTag,"Failure to read procfile " + mountFile.getAbsolutePath(), e);
		}

		return mountPoints;
	}

	/**
	 * Collects candidate mount point paths from vold.fstab, the external storage directory and /proc/mounts.
	 */
	private static HashSet<String> enumerateMountPoints() {
		logger.logDebug(logTag, "Attempting to enumerate possible mount points...");

		// The HashSet merges the three sources so that a path listed more than once is checked
		// only once. The external storage directory is always added and then left to the "usb"
		// test in findUsbCandidates.
		final HashSet<String> devPaths = readMountPoints(new File("/system/etc/vold.fstab"), true);
		devPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		devPaths.addAll(readMountPoints(new File("/proc/mounts"), false));

		logger.logDebug(logTag, "Completed enumerating possible mount points");

		return devPaths;
	}


	/**
	 * Reads the file line by line and unions the non-null sets from the line parser:
	 * parseMountLine when vold is true, parseVoldLine otherwise. A missing or unreadable file is
	 * logged, and whatever was collected so far, possibly nothing, is returned.
	 */
	private static HashSet<String> readMountPoints(File file, boolean vold) {

		HashSet<String> mountPoints = new HashSet<>();

		IOException exception;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

			String line;
			while ((line = reader.readLine()) != null ) {
				HashSet<String> results;
				if (vold) {
					results = parseMountLine(line);
				} else {
					results = parseVoldLine(line);
				}

				if (results != null) {
					mountPoints.addAll(results);
				}
			}

		} catch (FileNotFoundException e) {
			exception = e;
			logger.logError(logTag, "Unable to open file: " + file.getAbsolutePath() + " - " + exception.getMessage());
		} catch (IOException e) {
			exception = e;
			logger.logError(logTag, "Unable to read file: " + file.getAbsolutePath() + " - " + exception.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					exception = e;
					logger.logError(logTag, "Unable to close file: " + file.getAbsolutePath() + " - " + exception.getMessage());
				}
			}
		}
		return mountPoints;
	}

	private static HashSet<String> parseVoldLine(String inputLine) {
		HashSet<String> mountPoints = null;
		// Null, empty and "#" comment lines give null, which readMountPoints skips; any other line
		// gives a set that is empty when the pattern does not match.
		if (inputLine != null && inputLine.length() != 0 && !inputLine.startsWith("#")) {

			mountPoints = new HashSet<>();

			// Captures the first /mnt/ path that follows a vold block device and is followed by "
			// vfat ", so "/dev/block/vold/x /mnt/usb vfat rw" yields /mnt/usb.
			String patternStr = "/dev/block/vold.*?(/mnt/.+?) vfat .*";
			Pattern pattern2 = Pattern.compile(patternStr);
			Matcher matcher2 = pattern2.matcher(inputLine);
			if (matcher2.find()) {
				String group = matcher2.group(1);
				mountPoints.add(group);
			}
		}

		return mountPoints;
	}

	private static HashSet<String> parseMountLine(String inputLine) {
		HashSet<String> mountPoints = null;
		if (inputLine != null && inputLine.length() != 0 && !inputLine.startsWith("#")) {
			mountPoints = new HashSet<>();
			// Three patterns are tried in order, and only the first that matches adds a path.
			// pattern2 takes a /mnt/ path without spaces that is followed by spaces and "auto", or
			// by spaces, optional digits and another space. pattern3 takes a /mnt/ path up to the
			// next space, and pattern4 takes anything from the first "/" up to the next space. For
			// "/dev/block/x /system ext4 ro" only pattern4 matches, giving /dev/block/x.
			Pattern pattern2 = Pattern.compile("(/mnt/[^ ]+?)((?=[ ]+auto[ ]+)|(?=[ ]+(\\d*[ ]+)))" );
			Pattern pattern3 = Pattern.compile("(/mnt/.+?)[ ]+");
			Pattern pattern4 = Pattern.compile("/.+?(?= )");

			Matcher matcher2 = pattern2.matcher(inputLine);
			boolean result2 = matcher2.find();
			if (result2) {
				String group = matcher2.group(1);
				mountPoints.add(group);
			}


			Matcher matcher3 = pattern3.matcher(inputLine);
			boolean result3 = matcher3.find();
			if (!result2 && result3) {
				String group = matcher3.group(1);
				mountPoints.add(group);
			}

			Matcher matcher4 = pattern4.matcher(inputLine);
			boolean result4 = matcher4.find();
			if (!result2 && !result3 && result4) {
				String group;
				if (matcher4.groupCount() > 0) {
					group = matcher4.group(1);
				} else {
					group = matcher4.group();
				}
				mountPoints.add(group);
			}
		}

		return mountPoints;
	}

}
