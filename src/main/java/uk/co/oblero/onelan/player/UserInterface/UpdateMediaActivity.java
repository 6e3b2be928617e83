/*
 * Drives a screen that backs the active channel up to a USB stick and restores a channel from one.
 * Each resume and each USB broadcast runs refreshUi. It validates the active directory, copies the
 * stick's control files into the app's "channeltmp" folder to validate them, and sets the button
 * states and information lines from the results. Backup runs in ProgressUpdate, which writes each
 * active file to the stick under a checksum-suffixed name, plus a checksum file for the control
 * file. Restore runs in RestoreChannelTask, which validates either a staged local copy or the
 * stick itself, then prunes and refills the active directory; both tasks share the activity's view
 * fields and rerun refreshUi when they finish.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.FormatException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;


import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelLoader;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.channel.ChannelValidator;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.Result;
import static uk.co.oblero.onelan.playercommons.Service.FileUtils.buildPath;
import uk.co.oblero.onelan.playercommons.Service.StorageInfo;
import uk.co.oblero.onelan.playercommons.Service.UsbStateMonitor;
import uk.co.oblero.onelan.playercommons.Service.files.FileUtils;
import uk.co.oblero.onelan.playercommons.common.ChannelDescriptor;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class UpdateMediaActivity extends Activity
{
    /**
     * Shared logger; every log call in this class passes TAG, the channel log category, as its
     * category.
     */
    private final static PlayerLogger log = PlayerLogger.getInstance();
    public final static String TAG = LogCategories.LogCategory.CHANNEL.toString();

    /**
     * Picks the channel control copy out of a control folder: the name must begin with
     * "channel_control.xml" and must not end in ".md5sum". For example
     * "channel_control.xml.abc.channel", the form backupChannel writes, is accepted, while
     * "channel_control.xml.md5sum" is rejected. Both restore passes over the stick's control
     * folder use this filter.
     */
    private static final FilenameFilter controlFileFilter = new FilenameFilter()
    {
        // File name part of the channel control path
        private final String controlFileName = "/control/channel_control.xml".substring("/control/channel_control.xml".lastIndexOf("/") + 1);

        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(controlFileName) && !filename.endsWith(".md5sum");
        }
    };

    /**
     * View references set in onCreate; refreshUi and the UI callbacks of both background tasks
     * read and change them, so they must be bound before onResume first calls refreshUi.
     */
    private ProgressBar mediaProgressBar;
    private ProgressBar spinner;
    private Button doneButton;
    private Button backupButton;
    private Button restoreButton;
    private TextView resultText;
    private LinearLayout waitingOnUsbLayout;

    private TextView backupInfoText;
    private TextView restoreInfoText;
    private TextView activeInfoText;
    private TextView usbInfoText;

    /**
     * Inflates the layout and binds every view field; nothing here reads USB or channel state,
     * which waits for onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_media);

        bindMainViews();
        bindInfoViews();

        doneButton = (Button) findViewById(R.id.doneButton);
    }

    private void bindMainViews() {
        waitingOnUsbLayout = (LinearLayout) findViewById(R.id.waitingOnUSB);
        backupButton = (Button) findViewById(R.id.backupToUSB);
        restoreButton = (Button) findViewById(R.id.restoreFromUSB);
        mediaProgressBar = (ProgressBar) findViewById(R.id.mediaProgress);
        resultText = (TextView) findViewById(R.id.result);
        spinner = (ProgressBar) findViewById(R.id.spinner);
    }

    private void bindInfoViews() {
        activeInfoText = (TextView) findViewById(R.id.activeInformation);
        usbInfoText = (TextView) findViewById(R.id.usbInformation);
        backupInfoText = (TextView) findViewById(R.id.backupInfo);
        restoreInfoText = (TextView) findViewById(R.id.restoreInfo);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered on each resume and removed in onPause, so the receiver is live only while the
        // screen is in the foreground; refreshUi runs right after so the screen is current even if
        // no broadcast arrives.
        registerReceiver(usbReceiver, UsbStateMonitor.usbIntentFilter());
        refreshUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(usbReceiver);
    }

    /**
     * Any broadcast matching UsbStateMonitor's filter triggers a full refresh; the intent's
     * contents are not inspected.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUi();
        }
    };

    /**
     * Rebuilds the whole screen from the current USB and channel state. Backup state is checked
     * first because its active channel result feeds the restore checks. The result text is cleared
     * here, so callers that want to show an outcome must set it after calling this. loadUsbChannel
     * runs twice per refresh, once from updateRestoreState and once from updateUsbInfo, and each
     * run rebuilds the temp folder.
     */
    private void refreshUi()
    {
        mediaProgressBar.setProgress(0);

        boolean isUsbPresent = UsbStateMonitor.getInstance().isUsbPresent();
        if (!isUsbPresent) {
            waitingOnUsbLayout.setVisibility(View.VISIBLE);
        } else {
            waitingOnUsbLayout.setVisibility(View.GONE);
        }

        // Buttons are enabled up front; checkBackupState and updateRestoreState may then disable
        // them again.
        if (isUsbPresent) {
            backupButton.setEnabled(true);
            restoreButton.setEnabled(true);
            Result<Channel> activeChannelResult = checkBackupState();
            updateRestoreState(activeChannelResult);
        } else {
            // With no stick, both buttons show their denied labels and both info lines ask for a
            // USB stick.
            backupButton.setText(getResources().getString(R.string.btnBackupChannelDenied));
            backupButton.setEnabled(false);
            restoreButton.setText(getResources().getString(R.string.btnRestoreDenied));
            restoreButton.setEnabled(false);
            backupInfoText.setText(R.string.waitingOnUSBChannel);
            restoreInfoText.setText(R.string.waitingOnUSBChannel);
        }

        resultText.setText("");
        updateActiveInfo();
        updateUsbInfo();
    }

    /**
     * Returns true only when the control file copied into "channeltmp" is byte-for-byte equal to
     * the active control file. ChannelValidator.toChannelControlMd5Path turns the checksum file's
     * content into the copied file's path. Any missing file gives false, and a FormatException
     * from that mapping is logged and also gives false. It relies on loadUsbChannel having filled
     * "channeltmp" beforehand.
     */
    private boolean channelsIdentical() throws IOException {
        boolean result = false;
        // Dropping the leading slash makes the path relative, so it resolves to
        // control/channel_control.xml.md5sum inside the temp folder.
        File controlMd5Control = new File(getExternalFilesDir("channeltmp"), "/control/channel_control.xml.md5sum".substring(1));
        if (controlMd5Control.exists() && controlMd5Control.isFile()) {
            String md5Content = org.apache.commons.io.FileUtils.readFileToString(controlMd5Control);
            try {
                File copyChannelControlFile = new File(getExternalFilesDir("channeltmp"), ChannelValidator.toChannelControlMd5Path(md5Content));
                if (copyChannelControlFile.exists()) {
                    // The active side is read from the plain control/channel_control.xml path,
                    // while the USB copy is found through its checksum.
                    File activeChannelControlFile = new File(ChannelService.getInstance().getActiveDir(), "control/channel_control.xml");
                    if (activeChannelControlFile.exists()) {
                        result = org.apache.commons.io.FileUtils.contentEquals(copyChannelControlFile, activeChannelControlFile);
                    }
                }
            } catch (FormatException e) {
                log.logException(TAG, "Failure with MD5 file: ", e);
            }
        }
        return result;
    }

    /**
     * Sets the restore button and text from the channel on the stick, compared against the active
     * channel result passed in from checkBackupState. loadUsbChannel rewrites the temp folder
     * before channelsIdentical reads it.
     */
    private void updateRestoreState(Result<Channel> activeChannelResult)
    {
        Result<Channel> channelResult = loadUsbChannel();

        if (channelResult.isSuccess()) {
            // The mount is looked up again here; if no mount has a channel folder, restore is
            // denied.
            File usbDir = findUsbMount();
            if (usbDir == null) {
                restoreButton.setEnabled(false);
                restoreButton.setText(getResources().getString(R.string.btnRestoreDenied));
                restoreInfoText.setText(R.string.noChannelToRestore);
            } else {
                Channel usbChannel = channelResult.getObject();
                restoreButton.setText(String.format(getResources().getString(R.string.btnRestore), usbChannel.getName()));

                StringBuilder stringBuilder = new StringBuilder();

                try
                {
                    // An IOException from the comparison is only logged; the "identical" note is
                    // then left out and the rest of the text is still built.
                    if (channelsIdentical()) {
                        stringBuilder.append("Both Channel are <i>identical</i>.");
                        stringBuilder.append("<p />");
                    }
                } catch (IOException e)
                {
                    log.logError(TAG, "IOException occurred: " + e.getMessage());
                }

                Channel activeChannel = null;
                if (activeChannelResult.isSuccess()) {
                    activeChannel = activeChannelResult.getObject();
                    // The space check uses the total size of the stick's channel folder and is
                    // made only when an active channel was validated; if it fails, the method
                    // returns early with restore disabled.
                    if (!StorageInfo.getInstance().hasSpaceFor(org.apache.commons.io.FileUtils.sizeOfDirectory(new File(usbDir, "channel")))) {
                        restoreButton.setText(getResources().getString(R.string.btnRestoreDenied));
                        restoreButton.setEnabled(false);
                        restoreInfoText.setText("There is not enough disk space to restore the Channel content on this USB stick");
                        return;
                    }
                }

                // The version notes and the info text are built only when there is an active
                // channel. Example: active number 3 and USB number 5 give the "higher version"
                // line; 5 and 3 give "lower version"; equal numbers add no version line, only the
                // prompt to press restore.
                if (activeChannel != null) {
                    if (activeChannel.getChannelNumber() < usbChannel.getChannelNumber()) {
                        stringBuilder.append(String.format("The Channel being restored - Channel '%s' - is a <b>higher version</b> than the current active Channel '%s'.", usbChannel.getName(), activeChannel.getName()));
                        stringBuilder.append("<p />");
                    } else if (activeChannel.getChannelNumber() > usbChannel.getChannelNumber()) {
                        stringBuilder.append(String.format("The Channel being restored - Channel '%s' - is a <b>lower version</b> than the current active Channel '%s'.", usbChannel.getName(), activeChannel.getName()));
                        stringBuilder.append("<p />");
                    }

                    stringBuilder.append(String.format(getResources().getString(R.string.pressRestoreToContinue), usbChannel.getName()));

                    // fromHtml renders the <i>, <b> and <p /> markup added above.
                    restoreInfoText.setText(Html.fromHtml(stringBuilder.toString()));
                }
            }
        } else {
            restoreButton.setText(getResources().getString(R.string.btnRestoreDenied));
            restoreButton.setEnabled(false);
            restoreInfoText.setText(channelResult.getMessage());
        }
    }

    /**
     * Validates the active directory and sets the backup button and text. Backup is denied when
     * validation fails, when the active directory holds zero files, or when findBackupMount finds
     * no mount without a channel folder. The validation result is returned so updateRestoreState
     * can reuse it instead of validating again.
     */
    private Result<Channel> checkBackupState() {
        Result<Channel> activeChannelResult = ChannelValidator.validateChannel(ChannelService.getInstance().getActiveDir());
        if (activeChannelResult.isSuccess()) {
            int activeFilesCount = countActiveFiles();
            if (activeFilesCount == 0) {
                backupButton.setEnabled(false);
                backupInfoText.setText(R.string.backupNoContent);
            } else {
                File backupDir = findBackupMount();
                if (backupDir == null) {
                    backupButton.setEnabled(false);
                    backupButton.setText(getResources().getString(R.string.btnBackupChannelDenied));
                    backupInfoText.setText(R.string.channelAlreadyOnUSB);
                } else {
                    Channel activeChannel = activeChannelResult.getObject();
                    // The name is wrapped in single quotes before it goes into the string
                    // resources.
                    backupButton.setText(String.format(getResources().getString(R.string.btnBackupChannel), "'" + activeChannel.getName() + "'"));
                    backupInfoText.setText(String.format(getResources().getString(R.string.pressBackupToContinue), "'" + activeChannel.getName() + "'"));
                }
            }
        } else {
            backupButton.setText(getResources().getString(R.string.btnBackupChannelDenied));
            backupButton.setEnabled(false);
            backupInfoText.setText(activeChannelResult.getMessage());
        }

        return activeChannelResult;
    }

    /**
     * Reads the channel on the stick without touching the active directory. It finds the first
     * mount with a channel folder and collects the files in its control folder whose names begin
     * with "channel_control". It copies them into a freshly emptied "channeltmp" folder under the
     * same relative paths and validates that folder from its checksum file. Each early exit
     * returns a failure whose message is shown to the user.
     */
    private Result<Channel> loadUsbChannel() {
        if (!UsbStateMonitor.getInstance().isUsbPresent()) {
            return Result.failure("Please insert a USB stick with Channel content");
        }

        File usbToLoadFrom = findUsbMount();
        if (usbToLoadFrom == null) {
            return Result.failure("No Channel information could be found on the USB stick");
        }

        List<File> channelControlFile = new ArrayList<>();

        File usbChannelDir = new File(usbToLoadFrom, "channel");
        File usbChannelControlDir = new File(usbChannelDir, "control");

        // listFiles returns null when the folder is missing or unreadable; nothing is collected
        // then, and validation runs on the emptied temp folder.
        if (usbChannelControlDir.listFiles() != null) {
            File[] usbFiles = usbChannelControlDir.listFiles();
            for (File file : usbFiles) {
                if (file.getName().startsWith("channel_control")) {
                    channelControlFile.add(file);
                }
            }
        }

        // getExternalFilesDir can return null when shared storage is unavailable; the delete and
        // recreate steps are then skipped.
        File channelTempDir = this.getExternalFilesDir("channeltmp");
        if (channelTempDir != null) {
            if (channelTempDir.exists()) {
                try {
                    // Deleting first keeps control files from an earlier stick out of this
                    // validation; mkdirs then recreates the folder empty.
                    org.apache.commons.io.FileUtils.deleteDirectory(channelTempDir);
                } catch (IOException e) {
                    return Result.failure("Could not delete temp directory");
                }
                channelTempDir.mkdirs();
            }
        }

        for (File file : channelControlFile) {
            if (file.exists() && file.isFile()) {
                // Space is checked per file, so this failure can come after some files were
                // already copied.
                if (!StorageInfo.getInstance().hasSpaceFor(file.length())) {
                    return Result.failure("There is not enough disk space to restore media");
                }
                try {
                    // The path relative to the stick's channel folder is kept, so
                    // <mount>/channel/control/x becomes channeltmp/control/x, the layout
                    // channelsIdentical reads from.
                    FileUtils.copyFile(file, new File(channelTempDir, usbChannelDir.toURI().relativize(file.toURI()).getPath()));
                } catch (IOException e) {
                    log.logError(TAG, "Error copying channel control file: " + e.getMessage());
                    return Result.failure("Failure in trying to parse channel content on USB stick. Reinsert and try again.");
                }
            }
        }

        Result<Channel> channelResult = ChannelValidator.validateChannelFromMd5(channelTempDir);
        return channelResult;
    }

    /**
     * Shows the USB channel's name and number, or a fixed message when loadUsbChannel fails for
     * any reason.
     */
    private void updateUsbInfo()
    {
        String usbInfo = null;
        Result<Channel> channelResult = loadUsbChannel();
        if (channelResult.isSuccess()) {
            Channel usbChannel = channelResult.getObject();
            usbInfo = String.format("USB Channel Information - Channel Name: %s Channel Version: %d", usbChannel.getName(), usbChannel.getChannelNumber());
        }

        if (usbInfo == null) {
            usbInfoText.setText("No USB Channel Information could be found");
        } else {
            usbInfoText.setText(usbInfo);
        }
    }

    /**
     * One progress message for the UI; each field left null means that part of the UI stays as it
     * is.
     */
    private class ProgressUpdate2 {
        String message;
        Integer progress;
        Integer max;

        public ProgressUpdate2(String message, Integer progress, Integer max) {
            this.message = message;
            this.progress = progress;
            this.max = max;
        }
    }

    /**
     * Validates the active directory again and shows its name and ID, or the failure message in
     * brackets when that message is not empty.
     */
    private void updateActiveInfo()
    {
        Result<Channel> activeChannelResult = ChannelValidator.validateChannel(ChannelService.getInstance().getActiveDir());
        if (activeChannelResult.isSuccess()) {
            Channel activeChannel = activeChannelResult.getObject();
            activeInfoText.setText(String.format("Currently Active Channel is '%s' (ID: %s)", activeChannel.getName(), activeChannel.getChannelId()));
        } else {
            if (activeChannelResult.getMessage().isEmpty()) {
                activeInfoText.setText("No Active Channel information could be found!");
            } else {
                activeInfoText.setText(String.format("No Active Channel information could be found! (%s)", activeChannelResult.getMessage()));
            }
        }
    }

    /**
     * Counts every file under the active directory recursively, since TrueFileFilter accepts all
     * files and descends into all subfolders; returns 0 when the directory is missing. The count
     * decides whether backup is offered and sets the backup progress maximum.
     */
    private int countActiveFiles() {
        File activeDirectory = ChannelService.getInstance().getActiveDir();
        if (!activeDirectory.exists()) {
            return 0;
        }

        int activeFilesCount = org.apache.commons.io.FileUtils.listFiles(activeDirectory, TrueFileFilter.TRUE, TrueFileFilter.TRUE).size();
        return activeFilesCount;
    }

    /**
     * Picks the first USB mount that has no "channel" directory, so a stick that already holds a
     * channel folder is not chosen as a backup target; returns null when no stick is present or
     * every mount already has one.
     */
    private File findBackupMount()
    {
        if (!UsbStateMonitor.getInstance().isUsbPresent()) {
            return null;
        }

        for (File mountPoint : UsbStateMonitor.getUsbMountPoints())
        {
            File channelDirectory = new File(mountPoint, "channel");
            // OK to go if our channel directory doesn't exist
            if (!channelDirectory.exists() || !channelDirectory.isDirectory()) {
                return mountPoint;
            }
        }

        return null;
    }

    /**
     * Counterpart of findBackupMount: returns the first mount that does have a "channel"
     * directory, or null. The test is only that the folder exists; its contents are checked later
     * by validation.
     */
    private File findUsbMount()
    {
        log.logDebug(TAG, "Finding a USB stick mount with valid channel content");
        if (!UsbStateMonitor.getInstance().isUsbPresent()) {
            log.logDebug(TAG, "The USB Stick isn't even plugged in!");
            return null;
        }

        for (File mountPoint : UsbStateMonitor.getUsbMountPoints())
        {
            File channelDirectory = new File(mountPoint, "channel");
            if (channelDirectory.exists() && channelDirectory.isDirectory())
            {
                log.logDebug(TAG, "Found a USB stick that has a sensible looking channel directory. USB Stick: " + channelDirectory.getPath());
                return mountPoint;
            }
        }

        log.logDebug(TAG, "No USB sticks found with sensible looking channel content.");
        return null;
    }

    /**
     * Closes the screen; the done button is disabled while either task runs.
     */
    public void done(View view)
    {
        finish();
    }

    /**
     * Checks that file lies inside baseDir after canonical paths resolve "..", "." and symbolic
     * links. The trailing separator stops a sibling with a shared prefix from passing. With base
     * "/data/active", the file "/data/active2/x" fails because "/data/active/" is not its prefix,
     * while "/data/active/a/../b" becomes "/data/active/b" and passes.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Starts the backup task, which checks the target mount and free space itself on its worker
     * thread.
     */
    public void backupToUSB(View view)
    {
        ProgressUpdate progressUpdate = new ProgressUpdate();
        progressUpdate.execute();
    }

    /**
     * Repeats the presence and mount checks so the user gets a message instead of a task that
     * fails at once, then sizes the stick's channel folder to pick the restore mode.
     */
    public void restore(View view)
    {
        log.logDebug(TAG, "Determining if we can restore content from USB stick");
        if (!UsbStateMonitor.getInstance().isUsbPresent()) {
            log.logDebug(TAG, "We can't because there isn't a USB stick to restore from.");
            resultText.setText("Please insert a USB stick with valid channel content to restore.");
            return;
        }

        log.logDebug(TAG, "We know a USB stick is plugged in. Searching for a USB Stick with sensible content.");
        File usbToLoadFrom = findUsbMount();
        if (usbToLoadFrom == null) {
            log.logDebug(TAG, "There were no USB sticks that had valid channel content.");
            resultText.setText("Could not restore media - no USB disks with valid channel content found.");
            return;
        }

        File usbChannelDir = new File(usbToLoadFrom, "channel");
        // findUsbMount has just tested the same folder; if this test fails anyway, no task starts
        // and no message is shown.
        if (usbChannelDir.exists() && usbChannelDir.isDirectory()) {
            log.logDebug(TAG, "Found channel folder, calculating size of content");
            long usbDirSize = org.apache.commons.io.FileUtils.sizeOfDirectory(usbChannelDir);
            log.logDebug(TAG, String.format("Channel folder has a total size of %d bytes", usbDirSize));
            startRestore(usbDirSize);
        }
    }

    /**
     * Chooses the restore mode by whether local storage has room for the whole USB channel folder.
     * With room, changed files are first staged into a local "manual" folder; without it, files
     * are restored straight from the stick. Example: a 2 GB channel folder with 1 GB free gives
     * the direct mode.
     */
    private void startRestore(long channelContentSize)
    {
        boolean copySafely = StorageInfo.getInstance().hasSpaceFor(channelContentSize);
        if (copySafely) {
            log.logDebug(TAG, "Restoring channel content by copying USB contents to disk (non-destructive)");
            new RestoreChannelTask(true).execute();
        } else {
            log.logDebug(TAG, "Restoring channel content by completely overwriting existing active channel content (destructive)");
            new RestoreChannelTask(false).execute();
        }
    }

    /**
     * Restores the channel from the stick on a worker thread; copyFirst picks staging (true) or
     * direct restore (false). The weak reference lets the UI callbacks skip their work once the
     * activity is gone or finishing.
     */
    private class RestoreChannelTask extends AsyncTask<Void, ProgressUpdate2, Result>
    {
        private final WeakReference<UpdateMediaActivity> activityRef;
        private final boolean copyFirst;

        private RestoreChannelTask(boolean copyFirst)
        {
            this.activityRef = new WeakReference<>(UpdateMediaActivity.this);
            this.copyFirst = copyFirst;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Both stay disabled for the whole run; onPostExecute enables them again when the
            // activity is still there.
            doneButton.setEnabled(false);
            restoreButton.setEnabled(false);
            spinner.setVisibility(View.VISIBLE);
            resultText.setText("");
        }

        @Override
        protected void onProgressUpdate(ProgressUpdate2... values) {
            publishUpdate(values);
        }

        /**
         * Runs on the UI thread through onProgressUpdate. Null fields leave the bar or the text
         * unchanged, and a non-null max resizes the bar. Each publishProgress call in this task
         * passes a single update.
         */
        protected void publishUpdate(ProgressUpdate2... progress)
        {
            super.onProgressUpdate(progress);
            UpdateMediaActivity activity = activityRef.get();
            // Updates are dropped when the activity has been collected or is finishing.
            if (activity == null || activity.isFinishing()) {
            } else {
                for (ProgressUpdate2 progressUpdate : progress) {
                    if (progressUpdate.progress != null) {
                        mediaProgressBar.setProgress(progress[0].progress);
                    }

                    if (progressUpdate.max != null) {
                        mediaProgressBar.setMax(progressUpdate.max);
                    }

                    if (progressUpdate.message != null) {
                        resultText.setText(progress[0].message);
                    }
                }
            }

        }

        /**
         * Restores the controls, then calls refreshUi before writing the outcome, because
         * refreshUi clears the result text.
         */
        @Override
        protected void onPostExecute(Result result)
        {
            super.onPostExecute(result);
            UpdateMediaActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
            } else {
                spinner.setVisibility(View.GONE);
                doneButton.setEnabled(true);
                restoreButton.setEnabled(true);
                refreshUi();

                if (!result.isSuccess()) {
                    resultText.setText("There was a problem with activating the channel: " + result.getMessage());
                } else {
                    resultText.setText(R.string.channelRestoreComplete);
                }
            }
        }

        /**
         * Runs the whole restore and returns a Result instead of throwing; any IOException becomes
         * a failure. In order, it finds the source stick, stages files or uses the stick directly,
         * and validates the source from its checksum. It then checks the activity, turns the
         * subscription preference off and notifies ChannelService, and prunes or deletes the
         * active directory. Finally it copies the channel items and the control file, validates
         * the media, and in staging mode deletes the staged copy.
         */
        protected Result restoreChannel(Void... voids)
        {
            log.logDebug(TAG, "Find a valid USB stick with valid channel content");
            File source = findUsbMount();

            if (source == null) {
                String message = "No USB Sticks found that contained potential channel content";
                log.logError(TAG, message);
                return Result.failure(message);
            }

            File usbChannelFolder = new File(source, "channel");

            try {
                File channelSourceRoot = null;
                File newPendingDir;
                int progress = 0;
                Result<Channel> usbResult = null;

                Channel activeChannel = null;
                // The active channel comes from ChannelManager; it decides both which files are
                // staged and what is pruned from the active directory later.
                Result<Channel> activeChannelResult = ChannelManager.getInstance().getChannelResult();
                if (activeChannelResult.isSuccess()) {
                    activeChannel = activeChannelResult.getObject();
                }

                // Staging mode copies the needed files from the stick into <channels dir>/manual
                // and restores from there.
                if (copyFirst) {
                    log.logDebug(TAG, "Doing the safe copy - i.e. copy USB contents to disk first before validation.");
                    File manualDir = new File(ChannelService.getInstance().getChannelsDir(), "manual");

                    log.logDebug(TAG, "Manual (temporary local copy) folder: " + manualDir.getPath());
                    // Cleared first so files from an earlier staging run are not mixed into this
                    // one; a failed run leaves its folder until the next run deletes it here.
                    if (manualDir.exists()) {
                        log.logDebug(TAG, "Deleting existing manual directory on disk");
                        org.apache.commons.io.FileUtils.deleteDirectory(manualDir);
                    }

                    if (usbChannelFolder.exists() && usbChannelFolder.isDirectory()) {
                        log.logDebug(TAG, "Found channel folder content on disk - copying that to manual folder, as well as initialising progressing bar.");

                        // Find the channel control file on USB key & try to parse
                        File usbChannelControlDir = new File(usbChannelFolder, "control");

                        File pendingChannelControl = null;
                        // Each matching control file is loaded in turn; if several match, the last
                        // one sets both pendingChannelControl and usbResult.
                        File[] files = usbChannelControlDir.listFiles(controlFileFilter);
                        for (File file : files) {
                            pendingChannelControl = file;
                            usbResult = ChannelLoader.loadChannelControl(file);
                        }

                        // Null means no control file matched the filter; a non-success result
                        // means one was found but could not be loaded.
                        if (usbResult == null) {
                            String message = "Could not parse channel content on USB stick";
                            log.logError(TAG, message);
                            return Result.failure(message);
                        } else if (!usbResult.isSuccess()) {
                            String message = "There was an issue parsing the channel content on USB stick: " + usbResult.getMessage();
                            log.logError(TAG, message);
                            return Result.failure(message);
                        }

                        Channel usbChannel = usbResult.getObject();
                        Collection<File> filesToCopy = new ArrayList<>();
                        // With an active channel, only items that differ are staged. An item is
                        // copied when the active channel does not contain it, or when the active
                        // file's length differs from the item's getUpdated() value. Matching items
                        // stay out of the staging folder and are skipped later, so their active
                        // copies are kept.
                        if (activeChannel != null) {
                            log.logDebug(TAG, "Active channel exists - searching for files to copy over");
                            for (ChannelDescriptor item : usbChannel.getItems()) {
                                boolean activeChannelContains = activeChannel.getItems().contains(item);
                                log.logDebug(TAG, String.format("Does '%s' exist in active dir? %b ", item.channelFile(), activeChannelContains));
                                File activeChannelFile = new File(ChannelService.getInstance().getActiveDir(), item.getPath());
                                long activeChannelFileLength = activeChannelFile.length();
                                if (!activeChannelContains || activeChannelFileLength != item.getUpdated()) {
                                    // channelFileIn gives the item's file on the stick, resolved
                                    // under the given folder path.
                                    File channelSourceFile = new File(item.channelFileIn(usbChannelFolder.getAbsolutePath()));
                                    log.logDebug(TAG, String.format("Copying '%s' to pending", channelSourceFile.getAbsolutePath()));
                                    filesToCopy.add(channelSourceFile);
                                }
                            }
                        } else {
                            // With no active channel, every file in the stick's channel folder is
                            // staged.
                            filesToCopy = org.apache.commons.io.FileUtils.listFiles(usbChannelFolder, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
                        }

                        // The control copy and its checksum file are added so that validation of
                        // the staging folder can find them.
                        if (pendingChannelControl != null) {
                            log.logDebug(TAG, "Adding pending channel control file: " + pendingChannelControl.getAbsolutePath());
                            filesToCopy.add(pendingChannelControl);
                        }
                        // buildPath joins the parts under the stick's channel folder, giving
                        // channel/control/channel_control.xml.md5sum.
                        filesToCopy.add(buildPath(usbChannelFolder, "control", "channel_control.xml.md5sum"));

                        int fileCount = filesToCopy.size();
                        for(File srcFile: filesToCopy) {
                            log.logDebug(TAG, "Copying file '" + srcFile.getName() + "' to manual folder");
                            publishProgress(new ProgressUpdate2(String.format("Preparing file '%s'", srcFile.getName()), null, null));
                            // Relative paths are kept so the staging folder mirrors the layout of
                            // the stick's channel folder.
                            File fileInManual = new File(manualDir, usbChannelFolder.toURI().relativize(srcFile.toURI()).getPath());
                            FileUtils.copyFile(srcFile, fileInManual);
                            progress++;
                            // The bar maximum is twice the staged count: staging fills the first
                            // half and the restore loop keeps counting into the second. Example:
                            // 10 staged files give a maximum of 20, and the bar stands at 10 when
                            // staging ends.
                            publishProgress(new ProgressUpdate2(null, progress, fileCount * 2));
                            log.logDebug(TAG, "Copying file '" + srcFile.getName() + "' succeeded.");
                        }

                        channelSourceRoot = manualDir;
                    }
                } else {
                    // Direct mode restores straight from the stick; the bar maximum is the number
                    // of files in its channel folder, and progress counts only the restore loop.
                    log.logDebug(TAG, "Restoring the destructive way");
                    if (usbChannelFolder.exists() && usbChannelFolder.isDirectory()) {
                        log.logDebug(TAG, "Found channel directory on USB stick. Initialising progress bar.");
                        int fileCount = org.apache.commons.io.FileUtils.listFiles(usbChannelFolder, TrueFileFilter.TRUE, TrueFileFilter.TRUE).size();
                        publishProgress(new ProgressUpdate2(null, null, fileCount));
                        channelSourceRoot = usbChannelFolder;
                    }
                }

                // Still null when the stick's channel folder disappeared before the task ran.
                if (channelSourceRoot == null) {
                    return failWith("Error with finding channel on USB stick - please ensure you have a channel folder or a channel zip on the root of the USB stick");
                }

                publishProgress(new ProgressUpdate2("Validating channel contents...", null, null));

                // The source, whether staged or on the stick, must pass checksum validation before
                // anything in the active directory changes; a failed result is returned as it is.
                Result<Channel> channelResult = ChannelValidator.validateChannelFromMd5(channelSourceRoot);
                if (!channelResult.isSuccess()) {
                    log.logDebug(TAG, "The channel content we are trying to restore is not valid.");
                    return channelResult;
                }

                // The activity is needed as a Context for the preferences below; the restore stops
                // before changing anything when the activity is gone or finishing.
                Activity activity = activityRef.get();
                if (activity == null) {
                    return Result.failure("Activity is dead");
                } else if (activity.isFinishing()) {
                    return Result.failure("Activity is finishing");
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The preference is written before ChannelService.onSettingsChanged is called;
                // apply updates the in-memory value at once, so any read made during that call
                // already sees false.
                editor.putBoolean("subscribe.enable", false);
                editor.apply();

                log.logDebug(TAG, "Kill off Channel Service");
                ChannelService.getInstance().onSettingsChanged();
                // The destructive restore has no parsed USB result, so use the validated channel
                Channel newChannel = usbResult != null ? usbResult.getObject() : channelResult.getObject();

                // newChannel is the parsed USB control file in staging mode and the validated
                // channel in direct mode. With an active channel, only files the new channel does
                // not list are deleted, plus the old control file and its checksum. With no active
                // channel, the whole active directory is deleted.
                if (activeChannel != null) {
                    log.logDebug(TAG, "Clean up the active directory of unnecessary files");
                    for (ChannelDescriptor channelDescriptor : activeChannel.getItems()) {
                        if (!newChannel.getItems().contains(channelDescriptor)) {
                            File activeFile = new File(ChannelService.getInstance().getActiveDir(), channelDescriptor.getPath());
                            log.logDebug(TAG, "Deleting unneeded file " + activeFile.getAbsolutePath());
                            activeFile.delete();
                        }
                    }

                    File activeChannelControlFile = buildPath(ChannelService.getInstance().getActiveDir(), "control", "channel_control.xml");
                    File activeChannelControlFileChecksum = buildPath(ChannelService.getInstance().getActiveDir(), "control", "channel_control.xml.md5sum");
                    activeChannelControlFile.delete();
                    activeChannelControlFileChecksum.delete();
                } else {
                    log.logDebug(TAG, "Delete the active directory");
                    org.apache.commons.io.FileUtils.deleteDirectory(ChannelService.getInstance().getActiveDir());
                }

                log.logDebug(TAG, "Replace the active directory with USB contents.");

                File newActiveDir = ChannelService.getInstance().getActiveDir();
                List<ChannelDescriptor> channelItems = newChannel.getItems();

                // Listed once up front, and any item whose source file is not in this list is
                // skipped. In staging mode that means every unchanged item, so its existing active
                // file stays; in direct mode the list is the whole channel folder on the stick.
                Collection<File> channelSourceFileList = org.apache.commons.io.FileUtils.listFiles(channelSourceRoot, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
                for (ChannelDescriptor item : channelItems) {
                    File channelSourceFile = new File(channelSourceRoot, item.channelFile());
                    if (!channelSourceFileList.contains(channelSourceFile)) {
                        log.logDebug(TAG, String.format("Skipping '%s' as it seems we already have a matching one in the active directory", channelSourceFile.getAbsolutePath()));
                        continue;
                    }
                    log.logDebug(TAG, String.format("Copying '%s' - does it exist? %b", channelSourceFile.getAbsolutePath(), channelSourceFile.exists()));
                    String message = "Restoring file '" + channelSourceFile.getName() + "'";
                    log.logDebug(TAG, message);
                    publishProgress(new ProgressUpdate2(message, null, null));
                    File destFile = new File(newActiveDir, item.getPath());
                    // Item paths come from the control file, so a path containing ".." could point
                    // outside the active directory. The restore stops with a failure before such a
                    // copy; files already copied in this loop remain.
                    if (!isWithin(newActiveDir, destFile)) {
                        return failWith(String.format("Channel item '%s' does not lie within the active directory", item.getPath()));
                    }
                    FileUtils.copyFile(channelSourceFile, destFile);
                    progress++;
                    // Progress continues from the staging count; no max is passed, so the bar
                    // keeps the maximum set earlier.
                    publishProgress(new ProgressUpdate2(null, progress, null));
                    log.logDebug(TAG, "Restoring file '" + channelSourceFile + "' - success");
                }

                // Copy channel control file
                File[] controlFiles = new File(usbChannelFolder, "control").listFiles(controlFileFilter);
                for (File channelControlFile : controlFiles) {
                    newPendingDir = new File(ChannelService.getInstance().getActiveDir(), "/control/channel_control.xml");
                    FileUtils.copyFile(channelControlFile, newPendingDir);
                }

                // MD5 SUM
                File controlMd5 = new File(channelSourceRoot, "/control/channel_control.xml.md5sum".substring(1));
                // Leading and trailing whitespace and newlines are stripped before the checksum is
                // turned into the control file's path in the source root.
                String md5Content = org.apache.commons.io.FileUtils.readFileToString(controlMd5).trim().replaceAll("\n", "");
                File controlFileInternal = null;
                try {
                    controlFileInternal = new File(channelSourceRoot, ChannelValidator.toChannelControlMd5Path(md5Content));
                } catch (FormatException e) {
                    return Result.failure(e.getMessage());
                }

                // This copy, from the checksum-named file in the source root, is the last write to
                // the active control file.
                File activeChannelControlFile = new File(newActiveDir, "control/channel_control.xml");

                publishProgress(new ProgressUpdate2(String.format("Restoring file '%s'", controlFileInternal.getName()), null, null));
                FileUtils.copyFile(controlFileInternal, activeChannelControlFile);

                // Media validation runs after all copies, so a failure here leaves the new files
                // in place and only reports the message.
                Result channelMediaValidation = ChannelValidator.validateMedia(newChannel);
                if (!channelMediaValidation.isSuccess()) {
                    log.logError(TAG, channelMediaValidation.getMessage());
                    return Result.failure(channelMediaValidation.getMessage());
                }

                // The staged copy is deleted only on this success path; earlier returns leave it
                // for the next staging run to clear.
                if (copyFirst) {
                    log.logDebug(TAG, "Trashing the source directory as we did the non-destructive copy.");
                    publishProgress(new ProgressUpdate2("Cleaning up...", null, null));
                    org.apache.commons.io.FileUtils.deleteDirectory(channelSourceRoot);
                }
            } catch (IOException e) {
                // An IOException from any copy or delete ends the restore, with the exception's
                // message appended.
                return failWithError("Error with activating channel contents", e);
            }

            log.logDebug(TAG, "Restore was successful.");
            return Result.emptySuccess();
        }

        /**
         * Both helpers log the message at error level and wrap it in a failed Result.
         */
        private Result failWithError(String message, Throwable throwable)
        {
            return failWith(message + ": " + throwable.getMessage());
        }

        private Result failWith(String message)
        {
            log.logError(TAG, message);
            return Result.failure(message);
        }

        /**
         * Runs on the worker thread; restoreChannel reaches the views only through
         * publishProgress.
         */
        @Override
        protected Result doInBackground(Void... params)
        {
            return restoreChannel(params);
        }
    }

    /**
     * Backup task: copies the active directory to the first USB mount without a channel folder and
     * reports one progress step per file.
     */
    public class ProgressUpdate extends AsyncTask<Void, ProgressUpdate2, Result>
    {
        private final WeakReference<UpdateMediaActivity> activityRef;

        public ProgressUpdate()
        {
            this.activityRef = new WeakReference<>(UpdateMediaActivity.this);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Backup and done stay disabled until onPostExecute. The bar maximum is the same
            // recursive file count that backupChannel copies, so the bar reaches it when the last
            // file is copied.
            backupButton.setEnabled(false);
            doneButton.setEnabled(false);
            spinner.setVisibility(View.VISIBLE);
            resultText.setText("");

            int activeFilesCount = countActiveFiles();
            mediaProgressBar.setMax(activeFilesCount);
        }

        @Override
        protected void onProgressUpdate(final ProgressUpdate2... progress) {
            publishUpdate(progress);
        }

        /**
         * Same handling as the restore task's publishUpdate, except that max is not applied, since
         * onPreExecute has already set it.
         */
        protected void publishUpdate(ProgressUpdate2... progress)
        {
            super.onProgressUpdate(progress);
            UpdateMediaActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
            } else {
                for (ProgressUpdate2 progressUpdate : progress) {
                    if (progressUpdate.progress != null) {
                        mediaProgressBar.setProgress(progressUpdate.progress);
                    }

                    if (progressUpdate.message != null) {
                        resultText.setText(progressUpdate.message);
                    }
                }
            }

        }

        /**
         * refreshUi runs before the outcome text, for the same reason as in the restore task: it
         * clears the result text.
         */
        @Override
        protected void onPostExecute(Result result)
        {
            super.onPostExecute(result);
            UpdateMediaActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
            } else {
                spinner.setVisibility(View.GONE);
                backupButton.setEnabled(true);
                doneButton.setEnabled(true);
                refreshUi();

                if (!result.isSuccess()) {
                    resultText.setText("There was a problem with backing up the existing channel: " + result.getMessage());
                } else {
                    resultText.setText(R.string.channelBackupComplete);
                }
            }
        }

        /*
        Each active file is copied to channel/<relative path>.<md5>.channel on the USB stick;
        the channel control checksum goes to channel/control/channel_control.xml.md5sum.
         */
        protected Result backupChannel(Void... params)
        {
            // Re-checked on the worker thread; null means there is no mount without a channel
            // folder, so an existing backup is not written over.
            File destination = findBackupMount();

            if (destination == null) {
                log.logError(TAG, "Could not back up existing channel onto USB stick that already contains an existing backup channel.");
                return Result.failure("Could not back up existing channel onto USB stick that already contains an existing backup channel.");
            }

            Collection<File> activeFiles = org.apache.commons.io.FileUtils.listFiles(ChannelService.getInstance().getActiveDir(), TrueFileFilter.TRUE, TrueFileFilter.TRUE);
            // The size of the whole active directory is compared with the stick's free space
            // before any file is copied.
            long activeFilesSize = org.apache.commons.io.FileUtils.sizeOfDirectory(ChannelService.getInstance().getActiveDir());

            StatFs stat;
            try {
                // StatFs throws a RuntimeException when the path can't be queried, for example
                // after the stick is removed; this is reported as a read failure.
                stat = new StatFs(destination.getPath());
            } catch (RuntimeException ex) {
                log.logException(TAG, "Failure in reading USB Stick", ex);
                return Result.failure("There was a failure backing up to the USB stick. Please check the USB stick and/or plug the USB stick in another USB port");
            }

            // Casting to long before multiplying keeps large sticks from overflowing int:
            // 3,000,000 available blocks of 4096 bytes is 12,288,000,000 bytes, past the int
            // maximum of 2,147,483,647.
            long freeSpace = ((long) stat.getAvailableBlocks() * stat.getBlockSize());

            if (freeSpace < activeFilesSize) {
                log.logError(TAG, "There is not enough free space on the USB disk.");
                return Result.failure("There is not enough free space on the USB disk.");
            }

            try
            {
                log.logDebug(TAG, "Backing up active channel to USB");
                int progress = 0;
                for (final File file : activeFiles) {
                    log.logDebug(TAG, "Attempting to copy file '" + file.getName() + "'");
                    publishProgress(new ProgressUpdate2(String.format("Backing up file '%s'", file.getName()), null, null));
                    // The MD5 of each file's content becomes part of its name on the stick.
                    final String checksum = ChannelValidator.computeMd5(file);

                    final String relPath = ChannelService.getInstance().getActiveDir().toURI().relativize(file.toURI()).getPath();
                    // A dot is added unless relPath already ends in one. Example: "media/a.jpg"
                    // with checksum "abc" becomes "channel/media/a.jpg.abc.channel", and "notes."
                    // becomes "notes.abc.channel".
                    String checksumSuffix = (relPath.endsWith(".") ? "" : ".") + checksum + ".channel";

                    File dest = new File(destination, "channel/" + relPath + checksumSuffix);
                    FileUtils.copyFile(file, dest);
                    progress++;
                    publishProgress(new ProgressUpdate2(null, progress, null));

                    // For the channel control file, also write its checksum file
                    if (file.getName().endsWith("channel_control.xml"))
                    {
                        // Any file whose name ends in "channel_control.xml" writes its checksum
                        // here; on restore, ChannelValidator.toChannelControlMd5Path turns this
                        // content back into the path of the control file copy.
                        File controlMd5File = new File(destination, "channel/" + "/control/channel_control.xml.md5sum".substring(1));
                        org.apache.commons.io.FileUtils.writeStringToFile(controlMd5File, checksum);
                    }
                }
            } catch (IOException e)
            {
                // A copy failure stops the backup; once any file has been written, the mount has a
                // channel folder and findBackupMount will skip it.
                String message = "Failure to copy files to disk: " + e.getMessage();
                log.logError(TAG, message);
                return Result.failure(message);
            }

            log.logDebug(TAG, "Channel content backup was success.");
            return Result.emptySuccess();
        }

        /**
         * Runs backupChannel on the worker thread; it reaches the UI only through publishProgress.
         */
        @Override
        protected Result doInBackground(Void... params)
        {
            return backupChannel(params);
        }
    }
}
