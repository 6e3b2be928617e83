/*
 * Builds a support zip archive on a background thread and then hands the finished file to the
 * activity that launched it. createSnapshot runs from doInBackground. It opens one ZipOutputStream
 * over the target file and passes it through a fixed sequence of add helpers, which write entries
 * through addStreamEntry or addFileEntry and mostly advance the shared progress counter with
 * publishProgress. onProgressUpdate shows those counts on the progress bar. onPostExecute calls
 * showResult, which gives the activity the file, or null on failure, while that activity is still
 * alive. The helpers must run one after another on the single stream, because a ZipOutputStream
 * writes its entries in sequence.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.UptimeRecorder;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.model.CodecReport;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.CriticalLogger;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Takes no input parameters, reports Integer progress values and returns the snapshot File, or
 * null when creation failed.
 */
public class SupportSnapshotTask extends AsyncTask<Void, Integer, File> {
    private static final PlayerLogger logger =
        PlayerLogger.getInstance();

    private static final CriticalLogger fileLogger =
        CriticalLogger.getInstance();

    public static final String TAG = LogCategories.LogCategory.UI.toString();

    /**
     * Held weakly so the running task does not keep the activity alive. Its referent is null when
     * the constructor's context is not a SupportSnapshotActivity, and in that case progress
     * updates, the certified-device lines and the result display are all skipped.
     */
    private final WeakReference<SupportSnapshotActivity> activityRef;
    private final DeviceInfo deviceInfo;
    private final String packageName;
    private final String dataDir;
    private final PackageManager packageManager;

    /**
     * Destination archive. It is deleted before writing starts and deleted again if creation
     * fails.
     */
    private File snapshotFile;

    private final ProgressBar progressBar;

    /**
     * The progress counter goes from 0 up to 10 through the per-step increments, and
     * createSnapshot then publishes 11 directly once the archive is closed.
     */
    private final int maxProgress = 11;

    //Amount by which the progress increases once each zip file task is added.
    private int progress = 0;

    @Override
    protected File doInBackground(Void... params) {
        // Runs on the worker thread. Progress published from inside createSnapshot reaches
        // onProgressUpdate on the UI thread.
        return createSnapshot(params);
    }

    @Override
    protected void onPostExecute(File file) {
        // Runs on the UI thread with the value returned by doInBackground.
        showResult(file);
    }

    public SupportSnapshotTask(Context context, File logSnapshotLogFile, ProgressBar progressBar) {
        this.snapshotFile = logSnapshotLogFile;
        this.progressBar = progressBar;
        // Context-derived values are captured here, so the background work never needs the Context
        // itself.
        this.deviceInfo = new DeviceInfo(context);
        this.packageName = context.getPackageName();
        // The app data directory is used by addPreferences to locate the default shared
        // preferences file.
        this.dataDir = context.getApplicationInfo().dataDir;
        this.packageManager = context.getPackageManager();

        if (context instanceof SupportSnapshotActivity) {
            this.activityRef = new WeakReference<>((SupportSnapshotActivity) context);
        } else {
            this.activityRef = new WeakReference<>(null);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        SupportSnapshotActivity snapshotActivity = this.activityRef.get();
        // The bar is only touched while the activity is still reachable. The maximum is set again
        // on each update rather than once.
        if (snapshotActivity != null && this.progressBar != null) {
            this.progressBar.setProgress(values[0]);
            this.progressBar.setMax(maxProgress);
        } 
    }

    /**
     * Falls back to a fixed placeholder when the certified device list yields a null or empty OEM
     * name, so the device info text never shows an empty model.
     */
    private String getDeviceModel() {
        String model = CertifiedDevice.getOemName();
        if (Strings.isNullOrEmpty(model)) {
            model = "Unknown - device not certified"; //If we are unable to determine model from the certified device list,
            //we fallback to manually setting the model
        }

        return model;
    }

    protected File createSnapshot(Void... params) {
        //Files to include in the snapshot.
        //Player preferences
        //Player log
        //Build version
        //OS Version
        //Screen resolution
        //Logcat output
        //List of all installed apps

        publishProgress(progress);
        // Decides the return value: any caught exception clears it, and the file is then deleted
        // and null returned.
        boolean success = true;

        logger.info(TAG,
            "Attempting to create new SupportSnapshot file: " + snapshotFile.getAbsolutePath() + "...");

        // A stale archive is removed first. If the delete fails, the FileOutputStream below still
        // truncates the file when it opens it.
        if (snapshotFile.exists()) {
            if (snapshotFile.delete() == false) {
                logger.error(TAG, "Unable to remove existing Snapshot file : " + snapshotFile.getAbsolutePath());
            } else {
                logger.info(TAG, "Successfully removed existing Snapshot file : " + snapshotFile.getAbsolutePath());
            }
        } else {
            logger.debug(TAG, "Snapshot file does not exist : " + snapshotFile.getAbsolutePath());
        }

        InputStream logcatStream = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(snapshotFile);
            // Every helper writes into this one stream, so the order of the calls below is the
            // order of entries in the archive.
            ZipOutputStream zipOut = new ZipOutputStream(out);

            // Runs first and also creates the "config/" directory entry.
            addPreferences(zipOut);

            logger.debug(TAG, "Attempting to add LogCat...");
            // With -d, logcat dumps the current buffer and exits, so reading its output reaches
            // end of stream instead of blocking. The threadtime format adds timestamps and thread
            // ids to each line.
            String[] cmd = {"logcat", "-d", "-v", "threadtime"};
            Process process = Runtime.getRuntime().exec(cmd);
            logcatStream = process.getInputStream();

            // The "logs/" directory entry is written once here. Later helpers place files under
            // logs/ without creating it again, which matters because a repeated entry name makes
            // ZipOutputStream throw.
            zipOut.putNextEntry(new ZipEntry("logs/"));
            addStreamEntry("logs/logcat.txt", logcatStream, zipOut);
            // Closed as soon as it has been copied. The finally block closes it as well, covering
            // the case where an exception skipped this line.
            logcatStream.close();
            publishProgress(++progress);

            addBugreport(zipOut);

            addFileLogs(zipOut);
            addAppLogs(zipOut);
            addTombstones(zipOut);

            addCodecLogs(zipOut);

            addUptimeLog(zipOut);

            addControlFiles(zipOut);

            // List installed packages
            addInstalledApplications(zipOut);

            // Can throw NameNotFoundException, which is caught below and fails the whole snapshot.
            addDeviceInfo(zipOut);

            // finish writes the zip central directory. Syncing the descriptor then forces the
            // bytes to storage before the streams are closed.
            zipOut.finish();
            zipOut.flush();
            out.getFD().sync();
            zipOut.close();
            out.flush();
            out.close();
            // Progress has reached 10 at this point, so this last step moves the bar from 10 to
            // full.
            publishProgress(maxProgress);
            logger.info(TAG, "Successfully created SupportSnapshot file");
        } catch (IOException e) {
            // An IOException from any helper aborts the entire snapshot, and the partly written
            // archive is then deleted by the return statement.
            logger.error(TAG, "Unable to create SupportSnapshot as failed to run process: " + e.getMessage());
            success = false;
        } catch (PackageManager.NameNotFoundException ex) {
            logger.error(TAG, "Unable to create support snapshot - could not fund package name for build information " + ex.getMessage());
            success = false;
        } finally {
            if (logcatStream != null) {
                try {
                    logcatStream.close();
                } catch (IOException ex) {
                    logger.error(TAG, "Unable to close stream - " + ex.getMessage());
                }
            }
            // Closes the underlying file stream on every path, including failures that happen
            // before zipOut finishes.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    logger.error(TAG, "Unable to close stream - " + ex.getMessage());
                }
            }
        }

        // On failure the archive is deleted and null is returned whether or not the delete
        // succeeds.
        return success ? snapshotFile : (snapshotFile.delete() ? null : null);
    }

    /**
     * Only a failure to start the su process is tolerated. An IOException while reading its output
     * propagates and fails the whole snapshot.
     */
    private void addBugreport(ZipOutputStream zipOut) throws IOException {
        // This needs su. If su cannot be started, only this entry is skipped.
        String[] cmd = {"su", "-c", "bugreport"};
        Process process;
        try {
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException ex) {
            logger.warn(TAG, "Unable to run bugreport", ex);
            // Progress is still advanced when the step is skipped, so the count stays aligned with
            // maxProgress.
            publishProgress(++progress);
            return;
        }
        InputStream processInputStream = null;
        try {
            processInputStream = process.getInputStream();
            addStreamEntry("logs/bugreport.txt", processInputStream, zipOut);
        } finally {
            if (processInputStream != null) {
                processInputStream.close();
            }
        }
        publishProgress(++progress);
    }

    private void addAppLogs(ZipOutputStream zipOut) throws IOException {
        // Checks the current app log plus rotated copies .1 to .3, skipping any that do not exist.
        int logIndex = 0;
        while (logIndex < 4) {
            File logFile;
            if (logIndex == 0) {
                logFile = new File(logger.getPath());
            } else {
                logFile = new File(logger.getPath() + "." + logIndex);
            }

            if (logFile.exists()) {
                // Every ".log" in the name is removed and one is appended at the end, so a rotated
                // file named X.log.2 is stored as logs/X.2.log.
                String filename = "logs/" + logFile.getName().replace(".log", "") + ".log";
                addFileEntry(filename, logFile, zipOut);
            }

            logIndex++;
        }
        publishProgress(++progress);
    }

    private void addFileLogs(ZipOutputStream zipOut) throws IOException {
        // Checks the current critical log plus rotated copies .1 and .2, keeping their names
        // unchanged and skipping missing files.
        int logIndex = 0;
        while (logIndex < 3) {
            File logFile;
            if (logIndex == 0) {
                logFile = new File(fileLogger.getPath());
            } else {
                logFile = new File(fileLogger.getPath() + "." + logIndex);
            }

            String filename = "logs/" + logFile.getName();
            if (logFile.exists()) {
                addFileEntry(filename, logFile, zipOut);
            }

            logIndex++;
        }
        publishProgress(++progress);
    }

    /**
     * Writes the decoder description from CodecReport as a single text entry.
     */
    private void addCodecLogs(ZipOutputStream zipOut) throws IOException {
        InputStream codecReportStream =
                CodecReport.describeDecoders();

        // Add the codec report as a text file in the logs directory.
        addStreamEntry("logs/codec_logs.txt", codecReportStream, zipOut);

        publishProgress(++progress);
    }

    private void addPreferences(ZipOutputStream zipOut) throws IOException {
        // This is the default shared preferences path. If the file is missing, FileInputStream
        // throws FileNotFoundException, which is an IOException, so the whole snapshot fails.
        File preferenceFile = new File(dataDir + "/shared_prefs/" + packageName + "_preferences.xml");
        logger.debug(TAG, "Attempting to add preferences file: " + preferenceFile.getAbsolutePath() + "...");
        zipOut.putNextEntry(new ZipEntry("config/"));
        addFileEntry("config/preferences.xml", preferenceFile, zipOut);

        publishProgress(++progress);
    }

    private void addUptimeLog(ZipOutputStream zipOut) throws IOException {
        File uptimeLog = UptimeRecorder.getLogFile();
        logger.debug(TAG, "Attempting to add preferences file: " + uptimeLog.getAbsolutePath() + "...");
        // As with preferences, a missing uptime log file throws here and fails the snapshot.
        addFileEntry("logs/restart_uptime.log", uptimeLog, zipOut);

        publishProgress(++progress);
    }

    private void addTombstones(ZipOutputStream zipOut) throws IOException {
        // Tombstones live under a root-only directory. They are first copied by a root shell into
        // a temporary folder on external storage, then zipped from there, and the folder is always
        // deleted afterwards.
        File tombstoneDir = new File("/data/tombstones/");
        if (tombstoneDir.exists()) {
            logger.debug(TAG, "Tombstone dir exists, copying data to our own tmp folder...");
            // When app data is not accessible, no tombstones are collected, but progress is still
            // advanced below.
            if (RootShell2.canAccessAppData()) {
                File extStorage = Environment.getExternalStorageDirectory();
                File localTombstoneFolder = new File(new File(extStorage, "PlayerSettings"), "tombstones");
                localTombstoneFolder.mkdirs();

                try {
                    boolean localTombstoneFilesCreated = true;

                    try {
                        RootShell2.executeWithTimeout(true, 25000, "cp -R /data/tombstones/* " + localTombstoneFolder.getAbsolutePath());
                        localTombstoneFilesCreated = true;
                    } catch (TimeoutException e) {
                        // We timed out, so we can't rely on the case, because it might not have been copied
                        logger.warn(TAG, "Shell shell timeout exception", e);
                        // A timed-out copy may be incomplete, so nothing is zipped from the
                        // temporary folder.
                        localTombstoneFilesCreated = false;
                    } catch (RootDeniedException e) {
                        // Shell permission denied, we can't copy then
                        logger.warn(TAG, "Shell was denied", e);
                        localTombstoneFilesCreated = false;
                    } catch (InterruptedException e) {
                        logger.warn(TAG, "Thread was interrupted while waiting for tombstone copying to finish", e);
                        localTombstoneFilesCreated = false;
                    }

                    // cp is buffered, so we have to ask as much cache as possible to be flushed
                    // we don't really have control over this though
                    try {
                        // The sync step and the one-second sleep that follows give buffered copies
                        // time to reach the files. A failure here is only logged and does not
                        // prevent zipping.
                        RootShell2.executeWithTimeout(true, 25000, "sync");
                        Thread.sleep(1000);
                    } catch (InterruptedException | TimeoutException | RootDeniedException e) {
                        logger.warn(TAG, "sync failed", e);
                    }

                    // Only the top level of the temporary folder is listed. A null or empty
                    // listing adds no entries.
                    if (localTombstoneFilesCreated) {
                        File[] localTombstoneFiles = localTombstoneFolder.listFiles();
                        if (localTombstoneFiles != null && localTombstoneFiles.length != 0) {
                            logger.debug(TAG, "Local tombstone files copied over, collecting crash files...");
                            for (File tombstoneFile : localTombstoneFiles) {
                                logger.debug(TAG, "Attempting to add tombstone file: " + tombstoneFile.getAbsolutePath() + "...");
                                String filename = "logs/tombstones/" + tombstoneFile.getName();
                                addFileEntry(filename, tombstoneFile, zipOut);
                            }
                        }
                    }
                } finally {
                    // Remove the temporary copy of the tombstones
                    FileUtils.deleteDirectory(localTombstoneFolder);
                }
            }
        }
        publishProgress(++progress);
    }

    private void addControlFiles(ZipOutputStream zipOut) throws IOException {
        logger.debug(TAG, "Attempting to add Channel...");
        // Collects every file under the "control" folder of the channel service's active
        // directory, recursing into subdirectories.
        File controlDir = new File(ChannelService.getInstance().getActiveDir(), "control");
        logger.debug(TAG, "Listing: " + controlDir.getAbsolutePath());

        // Remembers which directory entries have already been written, so each one is added to the
        // zip only once. Only directories that contain files receive an entry.
        Map<String, ZipEntry> entries = new HashMap<>();
        if (controlDir.exists() && controlDir.isDirectory()) {
            for (File file : FileUtils.listFiles(controlDir, null, true)) {
                logger.debug(TAG, "Processing: " + file.getAbsolutePath());
                // Derives the path relative to the control folder by stripping its absolute path.
                // For example, with folder /a/control and file /a/control/x/y.txt, the parent
                // /a/control/x becomes "/x", giving entry "control/x/" and file "control/x/y.txt".
                // A file directly inside the folder gives "" and "control/".
                String dirName = file.getParent().substring(controlDir.getAbsolutePath().length());

                if (!dirName.isEmpty() && !dirName.startsWith("/")) {
                    dirName = "/" + dirName;
                }

                String entryName = "control" + dirName + "/";
                if (!entries.containsKey(entryName)) {
                    ZipEntry entry = new ZipEntry(entryName);
                    entries.put(entryName, entry);

                    zipOut.putNextEntry(entry);
                    logger.debug(TAG, "Creating : " + entryName);
                }

                logger.debug(TAG, "Adding : " + entryName + file.getName());

                addFileEntry(entryName + file.getName(), file, zipOut);

            }
        }
        publishProgress(++progress);
    }

    private void addInstalledApplications(ZipOutputStream zipOut) {
        // Flag 0 lists all installed applications. The text written contains one package name per
        // line.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        String appNames = "";

        for (ApplicationInfo pkg : packages) {
            appNames += pkg.packageName + "\n";
        }

        ByteArrayInputStream bais = null;
        try {
            String filename = "etc/onelan/packages/details/installed-applications.txt";
            bais = new ByteArrayInputStream(appNames.getBytes());
            addStreamEntry(filename, bais, zipOut);
        } catch (IOException ex) {
            logger.warn(TAG, "Error writing to zip file", ex);
        } finally {
            if (bais != null) {
                IOUtils.closeQuietly(bais);
            }
        }
    }

    /**
     * Builds a plain-text summary of the device. Exceptions from the DeviceInfo or LicenseManager
     * calls propagate to createSnapshot.
     */
    private void addDeviceInfo(ZipOutputStream zipOut) throws IOException, PackageManager.NameNotFoundException {
        StringBuilder sb = new StringBuilder();

        sb.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("Software Information: ").append(deviceInfo.getSoftwareInfo()).append("\n");
        sb.append("Screen: ").append(deviceInfo.getScreenInfo()).append("\n");
        sb.append("Disc: ").append(deviceInfo.getMemoryInfo()).append("\n");
        sb.append("Rooted: ").append(deviceInfo.getRootStatus()).append("\n");
        sb.append("Build version: ").append(Build.DISPLAY).append("\n");
        sb.append("Licensed Features: '").append(Joiner.on(",").join(LicenseManager.getInstance().getLicensedFeatures())).append("'\n");
        sb.append("Certified Info--").append("\n");
        sb.append("\tModel: ").append(getDeviceModel()).append("\n");
        final Activity activity = activityRef.get();
        // The certified-device flags are only written while the activity is alive and not
        // finishing or destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            sb.append("\tRequires Root?: ").append(CertifiedDevice.requiresRoot()).append("\n");
            sb.append("\tMedia Source Safe?: ").append(CertifiedDevice.isMseSafe()).append("\n");
            sb.append("\tDHCP Reboot Required?: ").append(CertifiedDevice.isAppMediaEnabled()).append("\n");
        }

        // getBytes encodes with the platform default charset.
        InputStream stream = new ByteArrayInputStream(sb.toString().getBytes());
        String filename = "etc/onelan/packages/details/android-player.txt";
        addStreamEntry(filename, stream, zipOut);

        publishProgress(++progress);
    }

    /**
     * Writes a new file entry in a ZipOutputStream
     *
     * @param entryName The filename as it should be in the zip
     * @param stream    The stream to copy data from
     * @param zipStream The open output stream
     * @throws IOException
     */
    public void addStreamEntry(String entryName, InputStream stream, ZipOutputStream zipStream) throws IOException {
        // Copies the stream in 2 KB chunks until read returns -1. A zero-length read keeps the
        // loop going. The input stream is not closed here, so callers must close it.
        zipStream.putNextEntry(new ZipEntry(entryName));
        byte[] buf = new byte[1024 * 2];
        int len;
        while ((len = stream.read(buf)) >= 0) {
            zipStream.write(buf, 0, len);
        }
        zipStream.closeEntry();
    }

    /**
     * Write a new file entry in a ZipOutputStream
     *
     * @param entryName The filename as it should be in the zip
     * @param file      The file to copy data from
     * @param zipStream The open output stream
     */
    public void addFileEntry(String entryName, File file, ZipOutputStream zipStream) throws IOException {
        // The FileInputStream constructor throws if the file is missing, and the stream is closed
        // even when copying fails.
        FileInputStream in = new FileInputStream(file);
        try {
            addStreamEntry(entryName, in, zipStream);
        } finally {
            in.close();
        }
    }

    /**
     * Receives the archive, or null when creation failed, and passes it to the activity only while
     * the activity is still usable.
     */
    protected void showResult(File log) {
        super.onPostExecute(log);

        SupportSnapshotActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (activity.findViewById(R.id.fileName) != null) {
                ((TextView) activity.findViewById(R.id.fileName)).setText("Creating Snapshot...");
            }
            // The activity decides how to present the file, or the null that signals failure.
            activity.showSnapshotResult(log);
        }
    }
}
