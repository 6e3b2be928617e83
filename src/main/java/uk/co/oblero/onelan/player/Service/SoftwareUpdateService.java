/*
 * Checks for software updates by fetching an XML update control file over HTTP, parsing it into
 * update entries and keeping the entries whose revision range contains a fixed build number.
 * Depending on the configured mode, it then only reports those entries, downloads and verifies
 * them, or downloads them and hands the files to a separate update application before ending the
 * process. performTask, the overridden task hook, reads the current UpdateSettings and runs
 * checkForUpdates; an ERROR result maps to RETRY and any other result maps to POLL. The HTTP
 * client and request of the download in progress are shared through the download listener
 * callbacks so that cancelRequest can abort them.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.Service.exceptions.ServiceErrorException;
import uk.co.oblero.onelan.player.Service.exceptions.ServiceFailureException;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.settings.UpdateSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Extends the periodic network task base and acts as the DownloadListener that each FileDownloader
 * it creates reports back to.
 */
public class SoftwareUpdateService extends NetworkTaskService implements DownloadListener {

    /**
     * Size limit of 1048576 bytes (1 MiB), passed when downloading the update control file into
     * memory, not when downloading the update files themselves.
     */
    private static final long MAX_UPDATE_CONTENT_FILE_SIZE = 1048576;
    /**
     * Used both as the package name whose installation checkForUpdates requires and as the target
     * package of the install intent, so the two must stay the same.
     */
    private static final String UPDATE_SERVICE_NAME = "uk.co.oblero.onelan.updateservice";
    private static final String TAG = LogCategories.LogCategory.UPDATE.toString();
    /**
     * Passed with the configured interval to restart and updateIntervals as the retry spacing that
     * applies after a RETRY result.
     */
    private static final int RETRY_INTERVAL_SECONDS = 60;
    /**
     * Appended to the configured URL whenever it does not already end in ".xml".
     */
    private static final String DEFAULT_UPDATE_FILENAME = "ntba_v1_software_update_information.xml";
    /**
     * Single shared instance; stays null until initialize is called, so getInstance returns null
     * before then.
     */
    private static SoftwareUpdateService instance;
    private final PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * Request of the download in progress, stored by prepareRequest so that cancelRequest can
     * abort it, and cleared by onDownloadComplete.
     */
    private HttpGet updateRequest;
    private DefaultHttpClient httpClient;
    private String updateDirName = "update";
    private final Context context;
    /**
     * Replaced wholesale by start and reload; performTask and validateSettings read it through
     * getSettings at the time they run.
     */
    UpdateSettings settings = null;

    public SoftwareUpdateService(Context context) {
        super(TAG, context);
        this.context = context;
        settings = UpdateSettings.load(context);
    }

    /**
     * Creates the instance only on the first call; later calls ignore their context and keep the
     * first instance.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new SoftwareUpdateService(context);
        }
    }

    public static SoftwareUpdateService getInstance() {
        return instance;
    }

    protected UpdateSettings getSettings() {
        return settings;
    }

    /**
     * Reloads the update settings and starts the periodic update check.
     */
    public void start() {
        logger.logInfo(TAG, "Attempting to start Software Update Service...");
        // Reloads before restarting so that a settings change made since construction sets the new
        // interval.
        settings = UpdateSettings.load(context);
        restart(settings.getIntervalSeconds(), RETRY_INTERVAL_SECONDS);
        logger.logInfo(TAG, "Successfully started Software Update Service...");
    }

    @Override
    protected ChannelStatus getDisabledStatus() {
        return new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, "Automatic software update is disabled.  Updates can be applied manually.");
    }

    /**
     * Reloads settings and compares them with the previous ones so that the task is only restarted
     * when something actually changed.
     */
    public void reload() {
        UpdateSettings oldSettings = settings;
        settings = UpdateSettings.load(context);

        // When disabled, publishes the disabled status and stops the tasks instead of validating
        // settings.
        if (!isEnabled()) {
            ChannelStatus status = getDisabledStatus();
            logger.logInfo(TAG, status.getName());
            StatusHelper.getInstance().setUpdateStatus(status.getConnection(), status.getName());
            stopTasks();
        } else {
            // The status published here only reflects validation; scheduling below still runs even
            // when validation fails.
            SettingsService.ValidationResult validationResult = validateSettings();
            if (validationResult.isValid()) {
                StatusHelper.getInstance().setUpdateStatus(ChannelStatus.ConnectionState.CONNECTED, "Software Update settings accepted. See logs for next scheduled check.");
            } else {
                StatusHelper.getInstance().setUpdateStatus(ChannelStatus.ConnectionState.ERROR, "Software Update settings are invalid. " + validationResult.getMessage());
            }

            // Any value difference causes a full restart; if sameValues reports a match but
            // compareIntervals does not, only the intervals are updated on the running task.
            if (!settings.sameValues(oldSettings))
                restart(settings.getIntervalSeconds(), RETRY_INTERVAL_SECONDS);
            else if (settings.compareIntervals(oldSettings) != 0)
                updateIntervals(settings.getIntervalSeconds(), RETRY_INTERVAL_SECONDS);
        }
    }

    @Override
    protected void cancelRequest() {
        // Copies the field into a local first, so that onDownloadComplete setting it to null
        // between the check and the call cannot make abort run on null.
        HttpGet request = updateRequest;
        if (request != null) {
            logger.logDebug(TAG, "Found existing software update HTTP Post operation - going to abort the operation");
            request.abort();
        }
    }

    @Override
    protected boolean isEnabled() {
        // Reads "update.mode" straight from SettingsService rather than from the cached settings;
        // Enum.valueOf throws on null or on a name that is not an UpdateMode constant.
        return !PlayerConfig.UpdateMode.DISABLED.equals(PlayerConfig.UpdateMode.valueOf(SettingsService.getSetting(context, "update.mode")));
    }

    @Override
    public SettingsService.ValidationResult validateSettings() {
        // Each check runs only if the previous one passed, so the first failing result is the one
        // returned.
        UpdateSettings settings = getSettings();

        String updateUrl = settings.getUrl();
        String username = settings.getUsername();
        String password = settings.getPassword();

        SettingsService.ValidationResult result = SettingsService.validateUpdateUrl(updateUrl);
        if (result.isValid())
            result = SettingsService.validateUpdateMode(username);
        if (result.isValid())
            result = SettingsService.validateChannelPassword(username, password);
        if (result.isValid()) {
            // An interval of zero fails validation; any non-zero value yields a fresh valid
            // result.
            long scheduleMinutes = this.settings.getIntervalSeconds();
            if (scheduleMinutes == 0)
                result = new SettingsService.ValidationResult("Update interval must be greater than zero.");
            else
                result = new SettingsService.ValidationResult();
        }

        return result;
    }


    /**
     * Creates a new reporter per run that logs under the UPDATE category; performTask uses it as
     * the StatusListener for the whole check.
     */
    protected LogStatusListener createStatusReporter() {
        return new LogStatusListener(LogCategories.LogCategory.UPDATE);
    }

    @Override
    protected RetryMode performTask(CancelToken cancelToken) throws InterruptedException {
        LogStatusListener logListener = createStatusReporter();
        logListener.onChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, null, "Checking for Software Update...");

        // Settings are read once per run, so a reload during a check only takes effect on the next
        // run.
        UpdateSettings settings = getSettings();
        PlayerConfig.UpdateMode updateMode = settings.getMode();
        String url = settings.getUrl();
        String username = settings.getUsername();
        String password = settings.getPassword();

        logger.logDebug(TAG, "Check for Software Update Attempt #" + getRetryCount());
        ChannelStatus status = checkForUpdates(updateMode, url, username, password, logListener, cancelToken);
        logListener.onChannelStatus(status.getConnection(), null, status.getName());

        // Only an ERROR connection asks for a retry; CONNECTED results, including "disabled" and
        // "no update found", return to normal polling.
        return (status.getConnection().equals(ChannelStatus.ConnectionState.ERROR) ? RetryMode.RETRY : RetryMode.POLL);
    }

    public void stop() {
        logger.logInfo(TAG, "Terminating software update...");
        stopTasks();
    }

    @Override
    public void prepareRequest(DefaultHttpClient client, HttpGet updateRequest) {
        synchronized (lock) {
            this.httpClient = client;
            this.updateRequest = updateRequest;
        }
    }

    @Override
    public void onDownloadComplete() {
        // Shuts down the connection manager of the client that finished and clears both
        // references, so that a later cancelRequest finds nothing to abort.
        synchronized (lock) {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
                httpClient = null;
            }
            updateRequest = null;
        }
    }

    private File getDownloadDir() {
        // Directory named "update" under the app's external files area; Android returns null from
        // getExternalFilesDir when external storage is unavailable.
        return this.context.getExternalFilesDir(updateDirName);
    }

    /**
     * Returns the final status of one check and reports progress to statusListener along the way;
     * it may throw InterruptedException from the downloads and, in DOWNLOAD_INSTALL mode after a
     * successful download, never returns.
     */
    public ChannelStatus checkForUpdates(PlayerConfig.UpdateMode updateMode, String url, String username, String password,
                                         StatusListener statusListener, CancelToken cancelToken) throws InterruptedException {
        statusListener.onUpdateMessage("Attempting to check for software updates...");
        ChannelStatus status;
        statusListener.onChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, null, "Attempting to check for software update...");

        // Disabled mode is reported as CONNECTED, so performTask polls instead of retrying.
        if (updateMode.equals(PlayerConfig.UpdateMode.DISABLED)) {
            status = new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, "Automatic software update is disabled.  Updates can be applied manually.");
            statusListener.onUpdateMessage("Automatic software update is disabled.  Updates can be applied manually.");
        } else if (!PlayerConfig.isPackageInstalled(context, UPDATE_SERVICE_NAME)) {
            status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Please install the 'Software Update' application");
            statusListener.onError("Please install the 'Software Update' application");
        } else {
            statusListener.onUpdateMessage("'Software Update' is installed and running");

            statusListener.onReportMessage("Software update mode is " + updateMode);

            if (!url.endsWith(".xml")) {
                if (!url.endsWith("/"))
                    url += "/";

                url += DEFAULT_UPDATE_FILENAME;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The same downloader, bound to these credentials and the cancel token, is reused
            // below to fetch the update files.
            FileDownloader fileDownloader = new FileDownloader(this, username, password, this.context, cancelToken, TAG);
            try {
                status = fileDownloader.downloadToStream(url, buffer, MAX_UPDATE_CONTENT_FILE_SIZE);
            } catch (ServiceErrorException e) {
                // A download exception becomes an ERROR status; any non-CONNECTED status skips the
                // rest and is returned as it is.
                status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, e.getMessage());
            }

            if (status.getConnection().equals(ChannelStatus.ConnectionState.CONNECTED)) {
                String updateControlContent = null;

                try {
                    // UTF-8 is a charset every Java platform must support, so the catch below only
                    // exists for the checked exception.
                    updateControlContent = buffer.toString("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.logException(TAG, "Failed to create byte array for update.xml file", e);
                    return new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Unable to download the update control file");
                }

                statusListener.onReportMessage("Successfully downloaded the update control file");

                // parseUpdateControl returns null on any read, XML or format error, and it has
                // already reported the error itself.
                List<UpdateEntry> entries = parseUpdateControl(updateControlContent, statusListener);
                if (entries == null) {
                    status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Unable to parse the update control file");
                    statusListener.onError("Unable to parse the update control file");
                } else {
                    statusListener.onReportMessage("Successfully parsed the update control file.  Found " + entries.size() + " update entries.");

                    List<UpdateEntry> validEntries = new ArrayList<>();
                    // Fills validEntries from entries; an empty result falls through to the "No
                    // software update was found" CONNECTED status.
                    filterApplicableUpdates(entries, validEntries, statusListener);
                    if (validEntries.size() > 0) {
                        statusListener.onReportMessage("Found " + validEntries.size() + " valid updates.  Update mode is " + updateMode + ".");

                        // The mode decides what happens to the valid entries: DOWNLOAD_INSTALL
                        // downloads and installs, DOWNLOAD_ONLY downloads, and any other mode only
                        // reports the count.
                        if (updateMode.equals(PlayerConfig.UpdateMode.DOWNLOAD_INSTALL)) {
                            String message = "Attempting to download and install " + validEntries.size() + " software update...";
                            statusListener.onUpdateMessage(message);
                            statusListener.onChannelStatus(ChannelStatus.ConnectionState.CONNECTED, null, message);

                            // With install set to true, a successful download ends the process
                            // inside downloadUpdates, so the lines after it only run when
                            // downloadUpdates returned false or had no files to send.
                            if (downloadUpdates(fileDownloader, validEntries, statusListener, true)) {
                                message = "In the process of installing " + validEntries.size() + " software update";
                                statusListener.onUpdateMessage(message);

                                status = new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, message);
                            } else {
                                statusListener.onUpdateMessage("Unable to download update file - please review logs");
                                status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Unable to download update file - please review logs");
                            }
                        } else if (updateMode.equals(PlayerConfig.UpdateMode.DOWNLOAD_ONLY)) {
                            String message = "Attempting to download " + validEntries.size() + " software update...";
                            statusListener.onUpdateMessage(message);
                            statusListener.onChannelStatus(ChannelStatus.ConnectionState.CONNECTED, null, message);

                            if (downloadUpdates(fileDownloader, validEntries, statusListener, false)) {
                                message = "Downloaded " + validEntries.size() + " software update";
                                statusListener.onUpdateMessage(message);
                                status = new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, message);
                            } else {
                                statusListener.onUpdateMessage("Unable to download update file - please review logs");
                                status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Unable to download update file - please review logs");
                            }
                        } else {
                            // Picks singular or plural wording, for example 1 gives "There is 1
                            // software update available" and 3 gives "There are 3 software updates
                            // available".
                            String message = validEntries.size() > 1 ? "There are " + validEntries.size() + " software updates available" :
                                    "There is " + validEntries.size() + " software update available";
                            statusListener.onUpdateMessage(message);
                            statusListener.onChannelStatus(ChannelStatus.ConnectionState.CONNECTED, null, message);

                            status = new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, message);
                        }
                    } else {
                        String message = "No software update was found";
                        statusListener.onUpdateMessage(message);
                        statusListener.onChannelStatus(ChannelStatus.ConnectionState.CONNECTED, null, message);

                        status = new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, message);
                    }
                }
            }
        }

        return status;
    }

    // Which updates should be downloaded?  (E.g. those which might be applied to the device).
    private void filterApplicableUpdates(List<UpdateEntry> entries, List<UpdateEntry> validUpdates, StatusListener statusListener) {
        // Fixed value that every revision range is tested against, with both bounds inclusive.
        Integer androidBuild = 182761;
        for (UpdateEntry updateEntry : entries) {
            // Every revision of every entry is tested and reported; each matching revision appends
            // its entry to validUpdates.
            for (UpdateEntry.Revision revision : updateEntry.getRevisions()) {
                // For example, a revision with greater_equal 182000 and less_equal 183000 contains
                // 182761, so the entry is kept, while a range of 182762 to 183000 does not.
                if (androidBuild >= revision.greaterEqual && androidBuild <= revision.lessEqual) {
                    if (revision.greaterEqual == revision.lessEqual) {
                        statusListener.onReportMessage("Update name '" + updateEntry.getName() + "' may be applied to Android build " + revision.greaterEqual +
                                ".  Current build is " + androidBuild + ".  This update may be applied.");
                    } else {
                        statusListener.onReportMessage("Update name '" + updateEntry.getName() + "' may be applied to Android builds between " + revision.greaterEqual +
                                " and " + revision.lessEqual + ".  Current build is " + androidBuild + ".  This update may be applied.");
                    }

                    validUpdates.add(updateEntry);
                } else {
                    if (revision.greaterEqual == revision.lessEqual) {
                        statusListener.onReportMessage("Update name '" + updateEntry.getName() + "' may be applied to Android build " + revision.greaterEqual +
                                ".  Current build is " + androidBuild + ".  Update will be ignored as out of range.");
                    } else {
                        statusListener.onReportMessage("Update name '" + updateEntry.getName() + "' may be applied to Android builds between " + revision.greaterEqual +
                                " and " + revision.lessEqual + ".  Current build is " + androidBuild + ".  Update will be ignored as out of range.");
                    }
                }
            }
        }
    }

    /**
     * This function parses the update control into a listed update entries.
     *
     * @param updateControlContent the string content of many update entries
     * @param statusListener       receives progress and error messages
     * @return the parsed entries, or null if the content could not be parsed
     */

    public List<UpdateEntry> parseUpdateControl(String updateControlContent, StatusListener statusListener) {
        // On success the reader's result list is returned directly; in every failure case the
        // error goes to statusListener and null is returned after the reader is closed.
        statusListener.onReportMessage("Attempting to parse the update control file...");

        StringReader updateControlInputStream = new StringReader(updateControlContent);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getNamespace returns an empty string, which the
            // attribute helpers pass when looking up attributes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(updateControlInputStream);
            return parseEntries(parser);
        } catch (IOException e) {
            statusListener.onError("Unable to read update control file: " + e.getMessage());
        } catch (XmlPullParserException e) {
            statusListener.onError("Unable to process update control file: " + e.getMessage());
        } catch (ServiceFailureException e) {
            statusListener.onError("Incorrect format for update control file: " + e.getMessage());
        } finally {
            updateControlInputStream.close();
        }

        return null;
    }

    /**
     * Walks every start tag; each "update" tag closes the previous entry and opens a new one, and
     * child tags seen before the next "update" are folded into the open entry by parseElement.
     */
    List<UpdateEntry> parseEntries(XmlPullParser parser) throws IOException, XmlPullParserException, ServiceFailureException {
        UpdateEntry updateEntry = null;
        List<UpdateEntry> entries = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags are handled; text, end tags and other events are skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Child tags that appear before the first "update" tag are ignored because no entry
            // exists yet.
            if (parser.getName().equals("update")) {
                if (updateEntry != null) {
                    entries.add(updateEntry);
                }
                updateEntry = new UpdateEntry();
            }

            if (updateEntry != null) {
                // Runs for the "update" tag itself as well, where no branch in parseElement
                // matches.
                updateEntry = parseElement(parser, updateEntry);
            }
        }

        // The last entry has no following "update" tag to close it, so it is added here; a
        // document with no "update" tag yields an empty list, not null.
        if (updateEntry != null) {
            entries.add(updateEntry);
        }

        return entries;
    }

    /**
     * Fills one field of the entry from the current start tag by name and returns the same entry;
     * any ServiceFailureException from a numeric attribute aborts the whole parse.
     */
    public static UpdateEntry parseElement(XmlPullParser parser, UpdateEntry entry) throws IOException, XmlPullParserException, ServiceFailureException {
        if (parser == null) {
            throw new NullPointerException("parser is null");
        }

        if (parser.getName().equals("description")) {
            // Steps to the text inside the element; for an empty element the next event is the end
            // tag, where getText returns null, so the name is null.
            parser.next();
            entry.setName(parser.getText());
            // Advances to the closing tag so that parseEntries resumes after the description, and
            // the later name checks see "description" and do not match.
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                parser.next();
            }
        }

        if (parser.getName().equals("update_file")) {
            entry.setFileUrl(getAttribute(parser, "href"));
            entry.setMd5(getAttribute(parser, "md5sum"));
            // The size is required and numeric; a missing or non-numeric value throws instead of
            // leaving the size at zero.
            entry.setSize(getIntAttribute(parser, "size"));
        }

        if (parser.getName().equals("package")) {
            entry.setPackageName(getAttribute(parser, "name"));
        }

        if (parser.getName().equals("revision")) {
            // Revision is an inner class of UpdateEntry, so it has to be created through an entry
            // instance.
            UpdateEntry.Revision revision = entry.new Revision();
            // Both bounds are required, so a revision tag without either attribute fails the
            // parse.
            revision.lessEqual = getIntAttribute(parser, "less_equal");
            revision.greaterEqual = getIntAttribute(parser, "greater_equal");
            entry.getRevisions().add(revision);
        }

        if (parser.getName().equals("model")) {
            // Models are collected per entry but are not consulted by filterApplicableUpdates.
            entry.getModels().add(getAttribute(parser, "name"));
        }

        return entry;
    }

    public static String getAttribute(XmlPullParser parser, String attributeName) {
        // Returns null when the attribute is absent; callers store that null as it is.
        return parser.getAttributeValue(parser.getNamespace(), attributeName);
    }

    /**
     * Turns an attribute into an Integer or throws ServiceFailureException with a message naming
     * the attribute, for missing, blank, non-digit or out-of-range values.
     */
    public static Integer getIntAttribute(XmlPullParser parser, String attributeName) throws ServiceFailureException {
        String attributeValue = parser.getAttributeValue(parser.getNamespace(), attributeName);

        if (attributeValue == null || attributeValue.trim().isEmpty()) {
            throw new ServiceFailureException("Expecting attribute '" + attributeName + "' to be a specified, but got " + attributeValue);
        }

        // StringUtils.isNumeric accepts digits only, so "-5", "1.0" and "0x10" are rejected here
        // before decoding.
        if (!StringUtils.isNumeric(attributeValue)) {
            throw new ServiceFailureException("Expecting attribute '" + attributeName + "' to be a number, but got " + attributeValue);
        }

        try {
            // Integer.decode reads a leading zero as octal, so "010" gives 8 and "089" throws;
            // values above 2147483647 also throw, and both cases are wrapped below.
            return Integer.decode(attributeValue);
        } catch (NumberFormatException e) {
            throw new ServiceFailureException("Expecting attribute '" + attributeName + "' to be a valid number, but got " + attributeValue + " - " + e.getMessage());
        }
    }

    /**
     * Creates the missing parent directories of the target file; a failure is only logged, and the
     * download that follows is left to report its own error.
     */
    private void prepareDirectory(File file) {
        logger.logInfo(TAG, "Attempting to prepare directories for " + file.getAbsolutePath());
        File destinationDirectory = file.getParentFile();
        if (!destinationDirectory.exists()) {
            if (!destinationDirectory.mkdirs()) {
                logger.logError(TAG, "Software update was unable to create destination directory : " + destinationDirectory.getAbsolutePath());
            }
        }
    }


    /**
     * Downloads each entry into the update directory and checks its size and MD5; it returns true
     * when at least one file passed both checks, and in install mode it sends the verified files
     * on and ends the process.
     */
    private boolean downloadUpdates(FileDownloader fileDownloader, List<UpdateEntry> updateEntries, StatusListener statusListener, boolean installDownload) throws InterruptedException {
        List<File> downloadFiles = new ArrayList<>();
        boolean downloadedFileStatus = false;

        for (UpdateEntry updateEntry : updateEntries) {
            statusListener.onUpdateMessage("Attempting to downloading update '" + updateEntry.getName() + "'");

            String fileUrl = updateEntry.getFileUrl();
            File downloadFile = new File(getDownloadDir(), fileUrl.substring(fileUrl.lastIndexOf("/")));

            statusListener.onReportMessage("Download APK to : " + downloadFile.getAbsolutePath());

            ChannelStatus status = null;
            try {
                this.prepareDirectory(downloadFile);
                // The null third argument means no size limit is passed for update files, unlike
                // the control file.
                status = fileDownloader.download(fileUrl, downloadFile, null);
            } catch (ServiceErrorException e) {
                logger.logException(TAG, "Failure in trying to download APK file", e);
                status = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, e.getMessage());
            }

            if (!status.getConnection().equals(ChannelStatus.ConnectionState.CONNECTED)) {
                statusListener.onError("Unable to download APK file: " + status.getStatusDescription());
                // A failed download skips only this entry; earlier verified files stay in the
                // list.
                continue;
            }

            statusListener.onReportMessage("Successfully downloaded APK file.  Checking download integrity...");

            // Size is checked first; a mismatch discards every file verified so far and stops the
            // loop, so the method returns false.
            if (downloadFile.length() == updateEntry.getSize()) {
                statusListener.onReportMessage("Downloaded file is " + downloadFile.length() + " bytes as specified by the update control file.");
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(downloadFile);
                    // Hashes the whole file and hex-encodes the 16-byte digest in lowercase, which
                    // must match the md5sum attribute exactly, so an uppercase value in the
                    // control file never matches.
                    String md5Checksum = new String(Hex.encodeHex(DigestUtils.md5(fileInputStream)));
                    if (md5Checksum.equals(updateEntry.getMd5())) {
                        statusListener.onReportMessage("Downloaded file MD5 checksum matches update control file (" + md5Checksum + ")");
                        downloadFiles.add(downloadFile);
                        downloadedFileStatus = true;
                    } else {
                        // An MD5 mismatch only drops this file and keeps going, unlike a size
                        // mismatch.
                        statusListener.onError("Downloaded file does not match MD5 checksum in update control file.");
                    }
                } catch (IOException e) {
                    statusListener.onError("Unable to validate MD5Checksum : " + downloadFile.getAbsolutePath() + " - " + e.getMessage());
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            statusListener.onError("Failure in closing FileInputStream:" + e.getMessage());
                        }
                    }
                }
            } else {
                logger.logError(TAG, "Update file sizes do not match. Bailing out of update altogether");
                downloadFiles.clear();
                downloadedFileStatus = false;
                break;
            }
        }

        // Nothing is sent when no file passed verification, and in download-only mode the verified
        // files stay in the update directory.
        if (installDownload && !downloadFiles.isEmpty()) {
            // Clears the App ready state before handing off the install.
            App.clearReady();
            statusListener.onReportMessage("Update ready to install, sending update");
            Intent updateIntent = new Intent("uk.co.oblero.onelan.updateservice.service.intent.CHECK_UPDATE");
            updateIntent.setPackage(UPDATE_SERVICE_NAME);
            // The ArrayList of File objects is passed as a Serializable extra; the package and
            // activity extras name the app the update application is told about.
            updateIntent.putExtra("files", (java.io.Serializable) downloadFiles);
            updateIntent.putExtra("package", "uk.co.oblero.onelan.player");
            updateIntent.putExtra("activity", "uk.co.oblero.onelan.player.LayoutActivity");
            this.context.startService(updateIntent);

            // Ends the player process right after starting the update service, so in this branch
            // the method never returns to checkForUpdates.
            System.exit(0);
        }

        return downloadedFileStatus;
    }

    /**
     * Holds one update entry parsed from the update control file.
     */

    class UpdateEntry {
        /**
         * One Revision per "revision" tag; an entry with no revisions is never selected by
         * filterApplicableUpdates.
         */
        private List<Revision> revisions = new ArrayList<>();
        private String fileUrl;
        private String md5;
        /**
         * Stays 0 when the entry has no "update_file" tag, and is compared with the downloaded
         * file's length in bytes.
         */
        private long size;
        /**
         * Set from the "package" tag's name attribute; no getter reads it back.
         */
        private String packageName;
        private String name;
        private List<String> models = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public List<Revision> getRevisions() {
            return revisions;
        }

        public List<String> getModels() {
            return models;
        }

        /**
         * Inclusive build range read from the greater_equal and less_equal attributes; the code
         * does not check that greaterEqual is at most lessEqual, so an inverted range matches no
         * build.
         */
        public class Revision {
            public int lessEqual;
            public int greaterEqual;
        }
    }
}
