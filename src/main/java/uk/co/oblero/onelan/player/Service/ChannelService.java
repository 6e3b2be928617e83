/*
 * Keeps a local copy of a subscribed channel in step with a server. Each scheduled performTask
 * downloads a checksum file, then fetches the control file named by that checksum and compares its
 * channel ID with the installed one. When the IDs differ, it downloads the listed files into a
 * pending directory. activateChannel then either moves those files into the active directory at
 * once or schedules the move for the channel's start time. After the move, unlisted active files
 * are deleted and the control file is copied over. The service is one process-wide instance
 * created by initialise, and the HTTP client, request and activation timer are shared with the
 * cancellation paths under the inherited lock.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.Service.exceptions.ServiceErrorException;
import uk.co.oblero.onelan.player.Service.exceptions.ServiceFaultException;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.FeatureToken;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.ChannelStatus.ChannelState;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.player.model.ReportGenerator;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.settings.SubscribeSettings;
import uk.co.oblero.onelan.playercommons.Service.files.FileUtils;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.Service.SettingsService.ValidationResult;
import uk.co.oblero.onelan.playercommons.Service.StorageInfo;
import uk.co.oblero.onelan.playercommons.common.ChannelDescriptor;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.Instant;

/**
 * Runs as a periodic network task and also receives download callbacks, so FileDownloader can hand
 * it the live HTTP client and request for cancellation.
 */
public class ChannelService extends NetworkTaskService implements DownloadListener {

	public static final String TAG = LogCategory.CHANNEL.toString();
    private final static PlayerLogger LOG = PlayerLogger.getInstance();

    private final Context context;
	
	private static final String CHANNEL_CONTROL_FILENAME  = "/control/channel_control.xml";

	/**
	 * Appended to the subscription URL to get the checksum file URL, for example channelUrl +
	 * "/control/channel_control.xml.md5sum".
	 */
	public static final String CHANNEL_CONTROL_MD5SUM     = CHANNEL_CONTROL_FILENAME + ".md5sum";
	/**
	 * Together with CHANNEL_CONTROL_END, this wraps a checksum to name the local copy of the
	 * control file under the pending directory, for example
	 * "/channel/channel_control.xml.<checksum>.channel".
	 */
	public static final String CHANNEL_CONTROL_BEGIN      = "/channel/channel_control.xml.";
	public static final String CHANNEL_CONTROL_END        = ".channel";

	/**
	 * Name of the channel item that downloadChannel requires to be present when the
	 * ChannelRealmAny feature is not licensed.
	 */
	private static final String ONELAN_CHANNEL_REALM_FILENAME = "control/channel_realm.T05FTEFOCg.dat.fb9d49984aa331cea8aff1b5f19a04d0.channel";
	private static ChannelService instance = null;

	/**
	 * The request and client of the download in progress. They are set by prepareRequest and
	 * cleared by onDownloadComplete so cancelRequest can abort them.
	 */
	private HttpGet activeRequest;
	private HttpClient httpClient;
	/**
	 * The future of a scheduled activation. performTask reads it to decide whether the pending
	 * directory may be deleted, and it is only replaced or cancelled under lock.
	 */
	private ScheduledFuture<?> refreshTimer;
	/**
	 * Cached settings read by performTask, validateSettings and isEnabled. They are replaced only
	 * by onSettingsChanged, so edits saved elsewhere take effect after that call.
	 */
	private SubscribeSettings settings;

	/**
	 * Loads settings once at construction, so the service is usable before the first
	 * onSettingsChanged.
	 */
	public ChannelService(Context context)
	{
		super(TAG, context);
		this.context = context;
		settings = SubscribeSettings.load(this.context);
	}

    /**
     * Kept as overridable accessors rather than direct singleton calls, so status and storage
     * lookups go through one point each.
     */
    StatusHelper getStatusHelper() {
        return StatusHelper.getInstance();
    }
    public StorageInfo getStorageInfo(){
        return StorageInfo.getInstance();
    }

	/**
	 * Creates the Service if needed and applies the currently Active Channel configuration.
	 */

    public static void initialise(Context context) {
		// The context is only used for the first creation. Later calls reuse the existing instance
		// but still re-read the active control file into the status report.
		if(instance == null)
		{
			instance = new ChannelService(context);
		}

		//Set the initial values
		instance.applyActiveChannel();
	}
	
	/**
	 * Returns null until initialise has run.
	 */
	public static ChannelService getInstance() {
		return instance;
	}
	
	/**
	 * Reads the installed control file and copies its name, ID, slot count and total duration into
	 * the status report. If the file is missing or unparsable, it only logs and leaves the report
	 * unchanged.
	 */
	private void applyActiveChannel() {
		LOG.logInfo(TAG, "Attempting initialise Channel Service configuration...");
		
		File controlFile = getActiveControlFile();
		if (!controlFile.exists()) {
			LOG.logError(TAG, "Unable to set Active Channel as Channel Control file does not exist: " + controlFile.getAbsolutePath());
			return;
		}
		
		Result<Channel> result = ChannelLoader.loadChannelControl(controlFile);
		if (!result.isSuccess()) {
			LOG.logError(TAG, "Unable to set Active Channel as problem with Channel Control file - " + result.getMessage());
			return;
		}
		
		Channel activeChannel = result.getObject();
		String channelUrl = settings.getChannelUrl();

        ReportGenerator report = getStatusHelper().getStatusStore();
        report.setChannel(channelUrl, activeChannel.getName(), activeChannel.getChannelId(), activeChannel.getSlotCount(), activeChannel.getTotalDuration());
        report.setChannelInfo(activeChannel.getName(), activeChannel.getChannelId());
	}
	
	/**
	 * Starts the periodic Channel check if the Channel Subscription feature is licensed.
	 */
	public void startChannelService()
	{
		// Loads a fresh copy of the settings just for the intervals. The cached settings field is
		// not replaced here.
		LOG.logInfo(TAG, "Attempting to start Channel Service...");
		if (!LicenseManager.getInstance().hasBooleanFeature(FeatureToken.ChannelSubscriber))
		{
			LOG.logError(TAG, "Channel Subscription service not licensed. Finishing.");
			return;
		}
		final SubscribeSettings settings = SubscribeSettings.load(context);
		restart(settings.getPollIntervalSeconds(), settings.getRetryIntervalSeconds());
		LOG.logInfo(TAG, "Successfully started Channel Service...");
	}
	
	/**
	 * Returns POLL after a check completes, when space is low, when the checksum is rejected, or
	 * when the channel cannot be processed. It returns RETRY when a download fault or error is
	 * thrown.
	 */
	@Override
	public RetryMode performTask(CancelToken cancelToken) throws InterruptedException {
		LOG.logInfo(TAG, "Preparing to check for Channel updates...");

		// With too little free space nothing is downloaded.
		if (!getStorageInfo().hasMinimumFreeSpace()) {
			LOG.logError(TAG, "Unable to check for Channel update as we are low on disk space");
			getStatusHelper().setChannelStatus(ConnectionState.ERROR, ChannelState.ERROR, "Unable to check for Channel update as we are low on disk space");

			return RetryMode.POLL;
		}
		
		LOG.logInfo(TAG, "Checking for updated Channel...");
		getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.PROCESSING, "Checking for updated Channel...");
        // Marks the status report as polling before any network traffic, so progress shows even if
        // the check fails later.
        getStatusHelper().getStatusStore().startPolling();

        // Snapshots the field into a local so URL, username and password all come from one
        // settings object even if onSettingsChanged swaps it mid-run.
        SubscribeSettings settings = this.settings;
		final String channelUrl = settings.getChannelUrl();
		final String username = settings.getUsername();
		final String password = settings.getPassword();
		
		// This pending file receives the downloaded checksum text, not the control XML itself.
		final File controlTemp = new File(getPendingDir(), CHANNEL_CONTROL_FILENAME);
		if (controlTemp.exists()) {
			LOG.logInfo(TAG, "Partial Channel download found.");
		}

		try {
			
			//Create a temporary directory where we will get the new Channel
			LOG.logInfo(TAG, "Attempting to check Server for Channel updates...");
			// Cancellation is checked between every network or disk step, so a stop request ends
			// the task at the next step boundary.
			cancelToken.throwIfCancelled();
			File pendingDir = getPendingDir();
			if (!pendingDir.exists()) {
				if(!pendingDir.mkdirs()) {
					LOG.logError(TAG, "Unable to create directory : " + pendingDir.getAbsolutePath());
				}
			}
			cancelToken.throwIfCancelled();
			
			//Get the Channel Filename so that we can determine if it has changed
			String channelChecksumFilename = channelUrl + CHANNEL_CONTROL_MD5SUM;
			// The stale copy is deleted so the checksum read below always comes from this run's
			// download.
			if (controlTemp.exists()) {
				LOG.logDebug(TAG, "Removing existing pending checksum file: " + controlTemp.getAbsolutePath());
				if (!controlTemp.delete()) {
					LOG.logError(TAG, "Unable to delete file: " + controlTemp.getAbsolutePath());
				}
			}

			cancelToken.throwIfCancelled();
			final FileDownloader downloader = new FileDownloader(this, username, password, context, cancelToken, TAG);
			downloader.download(channelChecksumFilename, controlTemp, null);
			cancelToken.throwIfCancelled();
			//Extract the MD5Sum, then attempt to download that filename
			String md5Sum = FileUtils.readFile(controlTemp);
			// Strips every hex digit; anything left over means the text contained other
			// characters. For example "ab1g" leaves "g" and is rejected.
			String hexCheckSum = md5Sum.replaceAll("[a-fA-F0-9]", "");
			
			//Validate MD5Sum
			if (md5Sum.isEmpty() || md5Sum.length() > 32 || hexCheckSum.length() != 0) {
				String message = "Expecting file : " + controlTemp + " to contain a valid checksum";
				LOG.logError(TAG, message);
				getStatusHelper().setChannelStatus(ConnectionState.ERROR, ChannelState.ERROR, message);
				return RetryMode.POLL;
			}
			cancelToken.throwIfCancelled();
			// The local control file name embeds the checksum, so a changed checksum gives a new
			// file, and an unchanged one lets refreshChecksumFile skip the download.
			File controlFileOfChecksum = new File(pendingDir, CHANNEL_CONTROL_BEGIN + md5Sum + CHANNEL_CONTROL_END);
			refreshChecksumFile(channelChecksumFilename, md5Sum, controlFileOfChecksum, downloader);
			cancelToken.throwIfCancelled();
			processPendingChannel(cancelToken, channelUrl, controlFileOfChecksum, downloader);
			cancelToken.throwIfCancelled();
			// Runs once processPendingChannel returns, unless an activation is still scheduled. A
			// failure to delete is only logged, and the task still ends with POLL.
			boolean activationPending;
			// A cancelled or completed future reports isDone, so the pending files are kept only
			// while an activation is still waiting to move them.
			synchronized (lock) {
				activationPending = refreshTimer != null && !refreshTimer.isDone();
			}
			if (!activationPending) {
				try {
					org.apache.commons.io.FileUtils.deleteDirectory(getPendingDir());
				}
				catch (IOException e)
				{
					LOG.logError(TAG, "Unable to delete pending directory " + e.getMessage());
				}
			}
		}
		catch(ServiceFaultException e)
		{
			// Rechecks cancellation first, so an aborted download leaves through
			// InterruptedException instead of posting an error status.
			cancelToken.throwIfCancelled();
			String message = "Unable to check for Channel Update due to download problem - " + e.getMessage();
			LOG.logError(TAG, message);
			getStatusHelper().setChannelStatus(ConnectionState.ERROR, ChannelState.ERROR, message);
			return RetryMode.RETRY;
		}
		catch (ServiceErrorException e)
		{
			cancelToken.throwIfCancelled();
			String message = "Unable to check for Channel Update due to download problem - " + e.getMessage();
			LOG.logError(TAG, message);
			getStatusHelper().setChannelStatus(ConnectionState.ERROR, ChannelState.ERROR, message);
			return RetryMode.RETRY;
		}

		return RetryMode.POLL;
	}
	
	/**
	 * Swaps in freshly loaded settings and posts a status that reflects them. If the service is
	 * now disabled, tasks are stopped and the disabled reason is posted.
	 */
	public void onSettingsChanged() {
		SubscribeSettings previousSettings = settings;
		settings = SubscribeSettings.load(context);

		LOG.logInfo(TAG, String.format(Locale.UK, "New intervals: poll: %ds retry: %ds",
					settings.getPollIntervalSeconds(), settings.getRetryIntervalSeconds()));

		if(!isEnabled()) {
			stopTasks();

			ChannelStatus disabledReason = getDisabledStatus();

			StatusHelper.getInstance().postStatus(LogCategory.valueOf(TAG), disabledReason.getConnection(),
					disabledReason.getState(), disabledReason.getName());
		}
		else {
			// Validation only affects the posted status. Scheduling below still runs even when the
			// settings are invalid.
			ValidationResult result = validateSettings();
			if (result.isValid()) {
				StatusHelper.getInstance().postStatus(LogCategory.valueOf(TAG), ConnectionState.CONNECTED,
						ChannelState.WAITING, "Channel Subscription settings accepted. See logs for next scheduled check.");
			}
			else {
				StatusHelper.getInstance().postStatus(LogCategory.valueOf(TAG), ConnectionState.ERROR,
						ChannelState.ERROR, "Channel Subscription settings are invalid. " + result.getMessage());
			}

			// Any change of values restarts with both intervals. Enabling without other changes
			// also restarts. A change to the intervals alone only updates the running schedule
			// through updateIntervals.
			if(!settings.sameValues(previousSettings))
			{
				restart(settings.getPollIntervalSeconds(), settings.getRetryIntervalSeconds());
			}
			else if(!previousSettings.getEnabled() && settings.getEnabled())
			{
				restart(settings.getPollIntervalSeconds(), settings.getRetryIntervalSeconds());
			}
			else if(0 != settings.compareIntervals(previousSettings))
			{
				updateIntervals(settings.getPollIntervalSeconds(), settings.getRetryIntervalSeconds());
			}
		}
	}

	/**
	 * Aborts the current request, then shuts down the whole connection manager, so a download
	 * blocked on the network stops.
	 */
	@Override
	protected void cancelRequest() {
		if(activeRequest != null) {
			LOG.logInfo(TAG,"Found existing http job, going to abort that");
			activeRequest.abort();
		}
		
		if(httpClient != null) {
			LOG.logInfo(TAG,"Found existing http client, going to abort that");
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Requires both the enabled setting and the ChannelSubscriber license, so turning either one
	 * off disables the service.
	 */
	@Override
	protected boolean isEnabled() {
		return settings.getEnabled() && LicenseManager.getInstance().hasBooleanFeature(FeatureToken.ChannelSubscriber);
	}
	
	/**
	 * A disabled subscription returns an empty ValidationResult without checking anything.
	 * Otherwise checks stop at the first failure in the order URL, username, password, then
	 * intervals.
	 */
	@Override
	public ValidationResult validateSettings() {
		ValidationResult result;

		SubscribeSettings settings = this.settings;
		if(!settings.getEnabled())
		{
			result = new ValidationResult();
		}
		else {
			final String url = settings.getChannelUrl();
			final String username = settings.getUsername();
			final String password = settings.getPassword();
			result = SettingsService.validateSubscriptionUrl(url);

			if (result.isValid()) {
				result = SettingsService.validateUsername(username);
			}
			if (result.isValid()) {
				result = SettingsService.validatePassword(password);
			}

			if (result.isValid()) {
				// Intervals of zero are rejected, since both restart and updateIntervals take them
				// as periods.
				if (settings.getPollIntervalSeconds() == 0) {
					result = new ValidationResult("Channel poll interval must be greater than zero.");
				} else if (settings.getRetryIntervalSeconds() == 0) {
					result = new ValidationResult("Channel retry interval must be greater than zero.");
				} else {
					result = new ValidationResult();
				}
			}
		}

		return result;
	}

	/**
	 * The license check comes first, so an unlicensed device reports an ERROR connection even when
	 * the subscription is also switched off.
	 */
	@Override
	protected ChannelStatus getDisabledStatus() {
		ChannelStatus status;

		if(!LicenseManager.getInstance().hasBooleanFeature(FeatureToken.ChannelSubscriber))
		{
			status = new ChannelStatus(ConnectionState.ERROR, "Feature is not licensed.");
			status.setState(ChannelState.DISABLED);
		}
		else
		{
			status = new ChannelStatus(ConnectionState.CONNECTED,
					"Channel Subscription is disabled.");
			status.setState(ChannelState.DISABLED);
		}

		return status;
	}
	
	/**
	 * Compares the freshly downloaded control file with the installed one. It returns early when
	 * the control file cannot be parsed or the channel IDs match. Otherwise it downloads the
	 * channel and hands it to activateChannel.
	 */
	private void processPendingChannel(CancelToken cancelToken, String channelUrl, File controlFile, FileDownloader downloader) throws InterruptedException, ServiceFaultException {
		LOG.logInfo(TAG, "Attempting to process Channel...");
		Result<Channel> result = ChannelLoader.loadChannelControl(controlFile);
		if (!result.isSuccess()) {
			String message = "Unable to process updated Channel.  " + result.getMessage();
			LOG.logError(TAG, message);
			getStatusHelper().setChannelStatus(ConnectionState.ERROR, ChannelState.ERROR, message);
			return;
		}
		Channel pendingChannel = result.getObject();
		
		LOG.logInfo(TAG, "Processing Pending Channel '" + pendingChannel.getName() + "' with ID: " + pendingChannel.getChannelId());
		
		//Check whether there is a currently "Active" Channel.  If not then we need to download automatically.
		File activeFile = getActiveControlFile();
		Channel activeChannel = null;
		
		// An empty active control file is deleted and treated as no active channel, which forces a
		// full download. An unparsable non-empty one is deleted and the check ends, so the next
		// run downloads afresh.
		if (activeFile.exists()) {
			if (activeFile.length() > 0) {
				result = ChannelLoader.loadChannelControl(activeFile);
				if (!result.isSuccess())
				{
					LOG.logError(TAG, "Unable to check process updated Channel as the Active Channel Control file could not be processed");
					getStatusHelper().setChannelStatus(ConnectionState.ERROR, ChannelState.ERROR, "Unable to check process updated Channel as the Active Channel Control file could not be processed");
					LOG.logInfo(TAG, "Removing corrupt length Active Channel file " + activeFile.getAbsolutePath());
					if (!activeFile.delete())
					{
						LOG.logError(TAG, "Unable to remove corrupt length Active Channel file");
					}
					return;
				}
				
				activeChannel = result.getObject();
				
				LOG.logInfo(TAG, "Currently Active Channel '" + activeChannel.getName() + "' with ID: " + activeChannel.getChannelId());
			}
			else {
				LOG.logInfo(TAG, "Removing zero length Active Channel file " + activeFile.getAbsolutePath());
				if (!activeFile.delete())
				{
					LOG.logError(TAG, "Unable to remove zero length Active Channel file");
				}
			}
		}
		
		// The empty string stands for "no active channel", so the first branch below also covers a
		// parsed channel with a null or empty ID.
		final String activeChannelId = (activeChannel != null ? activeChannel.getChannelId() : "");
		String pendingChannelId      = pendingChannel.getChannelId();
		
		if ((activeChannelId == null || activeChannelId.isEmpty())) {
			LOG.logInfo(TAG, "No currently Active Channel.  Downloading new Channel from Server.");
			getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.PROCESSING, "No currently Active Channel.  Downloading new Channel from Server.");
		} else if (activeChannelId.equals(pendingChannelId)) {
			LOG.logInfo(TAG, "Server Channel matches Active Channel.  No further action required.");
			String message = "Currently playing Channel '" + activeChannel.getName() + "' (ID: " + activeChannel.getChannelId() + ")";
			getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.PLAYING, message);
			getStatusHelper().getStatusStore().setChannel(channelUrl, activeChannel.getName(), activeChannelId, activeChannel.getSlotCount(), activeChannel.getTotalDuration());
			return;
		} else {
			LOG.logInfo(TAG, "Server Channel does not match Active Channel.  Downloading updated Channel.");
			String message;
            // Equal names, ignoring case, count as an update to the same channel. Otherwise the
            // message announces a new channel. Both cases download.
            if(activeChannel.getName().equalsIgnoreCase(pendingChannel.getName())) {
                message = "Downloading updates to Channel '" + activeChannel.getName() + "' (ID: " + pendingChannel.getChannelId() + ")";
				getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.PROCESSING, message);
			} else {
                message = "Downloading new Channel '" + pendingChannel.getName() + "' (ID: " + pendingChannel.getChannelId() + ")";
				getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.PROCESSING, message);
			}
		}

		// Any earlier scheduled activation is cancelled before the pending directory is refilled,
		// so the old task never moves a half-updated set of files.
		cancelActivationTimer();

		List<ChannelDescriptor> downloadedFiles = downloadChannel(cancelToken, activeChannel, channelUrl, pendingChannel, downloader);

		activateChannel(pendingChannel, controlFile, downloadedFiles, activeChannel);
	}

	/**
	 * Goes through every item, downloading missing pending files and re-verifying existing ones. A
	 * per-item download error or path error is recorded as a failure and the loop continues. The
	 * result holds the downloaded list first and the failures second.
	 */
	protected ScheduleLists downloadChannelFiles(CancelToken cancelToken, String channelUrl, Channel pendingChannel,
                                   List<ChannelDescriptor> itemsToDownload, List<ChannelDescriptor> downloadedFiles,
                                   FileDownloader downloader) throws InterruptedException {
		List<ChannelDescriptor> failedDownloads = new ArrayList<ChannelDescriptor>();
		int filesProcessed = 0;

		for (ChannelDescriptor pendingItem : itemsToDownload) {
			cancelToken.throwIfCancelled();
			// Incremented before reporting, so the first item shows as "1 of N" and the last as "N
			// of N".
			filesProcessed++;
			reportProgress(pendingChannel, itemsToDownload, filesProcessed);
			final String pendingChannelUrl = pendingItem.channelFileIn(channelUrl);
			LOG.logDebug(TAG, "Processing Channel file '" + pendingChannelUrl + "' ...");

			try {
				// resolveInDirectory throws IOException for a path that escapes the pending
				// directory, which puts the item on the failure list instead of writing outside
				// it.
				final File pendingFile = resolveInDirectory(getPendingDir(), pendingItem.channelFile());
				if (!pendingFile.exists()) {
					downloadFile(cancelToken, pendingChannel, downloadedFiles, downloader, pendingItem, pendingChannelUrl, pendingFile);
				}
				else {
					verifyExistingFile(downloadedFiles, downloader, pendingItem, pendingChannelUrl, pendingFile);
				}
                // Counts each item toward the transfer total once it is handled, including items
                // skipped by downloadFile.
                getStatusHelper().getStatusStore().addTransferred(pendingItem.getUpdated());
			}
			catch (ServiceErrorException e) {
				cancelToken.throwIfCancelled();
				LOG.logError(TAG, "Failure in downloading file " + pendingChannelUrl + " - " + e.getMessage());
				LOG.logDebug(TAG, "Adding Pending file to retry list : " + pendingChannelUrl);
				failedDownloads.add(pendingItem);
			}
			catch (IOException e) {
				LOG.logError(TAG, "Failure in setting up file for download " + pendingChannelUrl + " - " + e.getMessage());
				LOG.logDebug(TAG, "Adding Pending file to retry list : " + pendingChannelUrl);
				failedDownloads.add(pendingItem);
			}
		}

		return new ScheduleLists(downloadedFiles, failedDownloads);
	}

	private void downloadFile(CancelToken cancelToken, Channel activeChannel, List<ChannelDescriptor> downloadedFiles,
							 FileDownloader downloader, ChannelDescriptor pendingItem,
							 String pendingChannelUrl, File pendingFile) throws InterruptedException, ServiceErrorException {
        // When the channel passed in already contains the item, nothing is downloaded and the item
        // stays off downloadedFiles. moveFilesToActive then leaves the existing active copy in
        // place, and because the item is still listed, that copy is kept.
        ChannelDescriptor activeItem = activeChannel != null && activeChannel.containsItem(pendingItem) ?  new ChannelDescriptor(pendingItem) : null;
        if(activeItem == null)
        {
            LOG.logDebug(TAG, "Pending filename not found, and no Active file structure available.  Downloading Channel file from : " + pendingChannelUrl);
            cancelToken.throwIfCancelled();
            LOG.logDebug(TAG, "Attempt to download: " + pendingChannelUrl);
            downloader.download(pendingChannelUrl, pendingFile, null);
            downloadedFiles.add(pendingItem);
        }
        else {
            LOG.logDebug(TAG, "Pending filename not found, but we have a matching Active file for : " + pendingChannelUrl);
        }
	}

	/**
	 * Keeps a leftover pending file only when its length equals the item's getUpdated() value and
	 * its MD5 matches getChannelId(), ignoring case. Otherwise it deletes and downloads the file
	 * again. A download failure propagates, so the item is never added.
	 */
	private void verifyExistingFile(List<ChannelDescriptor> downloadedFiles, FileDownloader downloader, ChannelDescriptor pendingItem, String pendingChannelUrl, File pendingFile) throws ServiceErrorException, InterruptedException {
		if (pendingFile.length() == pendingItem.getUpdated()) {
			LOG.logDebug(TAG, "Existing pending file found of same length.  Need to calculate MD5Sum for pending file : " + pendingChannelUrl);
			String md5 = FileUtils.computeMd5(pendingFile.getAbsolutePath());
			if (!md5.equalsIgnoreCase(pendingItem.getChannelId())) {
				LOG.logDebug(TAG, "Delete and download file as Pending filename was found but is incorrect MD5Sum for : " + pendingChannelUrl);
				LOG.logDebug(TAG, "(Local MD5Sum:" + md5 + " Server MD5Sum: " + pendingItem.getChannelId() + ")");
				if (!pendingFile.delete()) {
					LOG.logError(TAG, "Unable to delete Pending filename: " + pendingFile.getAbsolutePath());
				}
				downloader.download(pendingChannelUrl, pendingFile, null);
			}
			else {
				LOG.logDebug(TAG, "No need to download as correct local Pending filename was found for : " + pendingChannelUrl);
			}
		}
		else {
			LOG.logDebug(TAG, "Need to delete and download file as Pending filename was found but is incorrect length for : '" 
			+ pendingChannelUrl + "' (pending local length: " + pendingFile.length() + " expected length:" + pendingItem.getUpdated() + ")");
			if (!pendingFile.delete()) {
				LOG.logError(TAG, "Unable to delete file: " + pendingFile.getAbsolutePath());
			}
			downloader.download(pendingChannelUrl, pendingFile, null);
		}
		downloadedFiles.add(pendingItem);
	}

	/**
	 * Posts a Channel status message concerning the processing of the
	 * file specified by filesProcessed and the total number of files.
	 */
	private void reportProgress(Channel activeChannel, List<ChannelDescriptor> itemsToProcess,
                                int filesProcessed) {
		ConnectionState connectionState;
		ChannelState channelState;
		String message;

		if (activeChannel == null) {
			connectionState = ConnectionState.UNKNOWN;
			channelState = ChannelState.PROCESSING;
			message = String.format("No currently Active Channel.  Processing Channel update file %d of %d.",
					filesProcessed,
					itemsToProcess.size()
			);
		} else {
			connectionState = ConnectionState.CONNECTED;
			// Both branches report PROCESSING and differ only in the connection state and whether
			// the channel name is shown. For example, 3 processed of 10 items gives "...
			// Processing Channel update file 3 of 10."
			channelState = ChannelState.PROCESSING;
			message = String.format("Currently playing Channel '%s'.  Processing Channel update file %d of %d.",
					activeChannel.getName(),
					filesProcessed,
					itemsToProcess.size()
			);
		}

		ChannelService.this.getStatusHelper().setChannelStatus(connectionState, channelState, message);
	}

	/**
	 * Refuses the channel by throwing ServiceFaultException, which makes performTask return RETRY,
	 * in this order: offline, empty item list, realm license, then disk space. Otherwise it
	 * downloads every item and returns the items that went into the pending directory.
	 */
	public List<ChannelDescriptor> downloadChannel(CancelToken cancelToken, Channel activeChannel, String channelUrl, Channel pendingChannel, FileDownloader downloader) throws InterruptedException, ServiceFaultException {
		
		LOG.logInfo(TAG, "Attempting to download Channel Name '" + pendingChannel.getName() + "' with ID " + pendingChannel.getChannelId());
		if (PlayerConfig.isOffline(context)) {
			LOG.logInfo(TAG, "Unable to download Channel as network is unavailable");
			throw new ServiceFaultException("Unable to download Channel as network is unavailable");
		}
		
		if (pendingChannel.getItems().isEmpty()) {
			LOG.logInfo(TAG, "Unable to download Channel as Channel Control indicated it did not contain any files!");
			throw new ServiceFaultException("Unable to download Channel as Channel Control indicated it did not contain any files!");
		}
		else {
            // The transfer is recorded before the realm and space checks, so a channel refused
            // there still shows as started. markIdle is reached only on success.
            getStatusHelper().getStatusStore().startTransfer(channelUrl, pendingChannel.getName(), pendingChannel.getChannelId(), pendingChannel.getSlotCount(), pendingChannel.getTotalDuration());
		}

        //If only the home realm is licensed, then ensure that the Channel is in it, else refuse it.
        if (!LicenseManager.getInstance().hasBooleanFeature(FeatureToken.ChannelRealmAny)) {
                LOG.logDebug(TAG, "This device is licensed only to the ACME Realm, checking if channel is from ACME realm");
                // Without the any-realm license, the channel is accepted only if it lists an item
                // with exactly this name.
                if (pendingChannel.findItemByName(ONELAN_CHANNEL_REALM_FILENAME) == null) {
                        LOG.logInfo(TAG, "Unable to download this Channel as it is not in the ACME Channel realm");
                        throw new ServiceFaultException("Unable to download this Channel as it is not in the ACME Channel realm");
                }
        } else {
                LOG.logDebug(TAG, "This device is licensed to any realm, skipping ACME channel realm check");
        }

        if (!getStorageInfo().hasSpaceForFiles(pendingChannel.getItems())) {
            LOG.logError(TAG, "Unable to download this Channel as the content will require more space than what is currently freely available on disk");
            throw new ServiceFaultException("Unable to download this Channel as the content will require more space than what is currently freely available on disk");
        }
		
		
		//List of files that we have downloaded ok.  (So not needed on retry)
		List<ChannelDescriptor> downloadedFiles = new ArrayList<ChannelDescriptor>();
		//List of files left to download.
		List<ChannelDescriptor> itemsToDownload = new ArrayList<ChannelDescriptor>(pendingChannel.getItems());

		if (!itemsToDownload.isEmpty()) {
			LOG.logInfo(TAG, "Attempting to download all required Channel files...");
			ScheduleLists sets = downloadChannelFiles(cancelToken, channelUrl, activeChannel, itemsToDownload, downloadedFiles, downloader);

			// One failed item fails the whole channel. Files already in pending are kept, and the
			// next run re-verifies them instead of downloading again.
			if (sets.getSecondCount() > 0) {
				throw new ServiceFaultException("Unable to download all channel files. Retrying.");
			}

			downloadedFiles = sets.getFirstList();
			LOG.logInfo(TAG, "Successfully downloaded all required Channel files");
		}

        getStatusHelper().getStatusStore().markIdle();

		return downloadedFiles;
	}
	
	/**
	 * Derives the control file URL from the checksum URL by replacing "md5sum" with the checksum
	 * and adding ".channel". For example ".../channel_control.xml.md5sum" becomes
	 * ".../channel_control.xml.<checksum>.channel". The download is skipped when a local file
	 * exists whose MD5 equals the checksum.
	 */
	private void refreshChecksumFile(String checksumUrl, String md5checksum, File controlFile, FileDownloader downloader) throws ServiceFaultException, ServiceErrorException, InterruptedException {
		FileInputStream inputStream = null;
		boolean refresh = false;
		String url = checksumUrl.replace("md5sum", md5checksum) + ".channel";
		final File parentFile = controlFile.getParentFile();
		if (!parentFile.exists()) {
			if(!parentFile.mkdirs()) {
                LOG.logError(TAG, "Unable to create directory : " + parentFile.getAbsolutePath());
            }
		}
		try {
			if (!controlFile.exists()) {
				LOG.logInfo(TAG, "Downloading Channel file '" + controlFile + "'...");
				refresh = true;
			}
			else {
				LOG.logInfo(TAG, "Calculating MD5Sum of local file '" + controlFile + "'...");
				inputStream = new FileInputStream(controlFile);
				//Hex digest of the local file
				refresh = !new String(Hex.encodeHex(DigestUtils.md5(inputStream))).equals(md5checksum);
				if (refresh) {
					LOG.logDebug(TAG, "Local file is different.  Downloading updated Channel file '" + controlFile + "'...");
				}
				else {
					LOG.logDebug(TAG, "Skip download as local and Channel MD5Sums match for file '" + controlFile + "'");
				}
			}
			
			if (refresh) {
				downloader.download(url, controlFile, null);
			}
			
		}
		catch (FileNotFoundException e) {
			final String message = "Unable to download Channel MD5Sums file as file not found - " + e.getMessage();
			LOG.logError(TAG, message);
			throw new ServiceFaultException(message);
		} catch (IOException e) {
            final String message = "Unable to download Channel MD5Sums file as IO problem - " + e.getMessage();
            LOG.logError(TAG, message);
            throw new ServiceFaultException(message);
        } finally {
			// The hashing stream is closed here on every path. A failure to close is only logged,
			// so it cannot replace the original exception.
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					LOG.logException(TAG, "Failed to close Channel file input stream", e);
				}
			}
		}
	}
	
	/**
	 * A failed copy is only logged. Activation still goes on, and the status step in
	 * activatePending then reports whatever control file is in place.
	 */
	private void installControlFile(File controlFile) {
		File activeFile = getActiveControlFile();
		try {
			LOG.logInfo(TAG, "Copy over Pending Channel Control file to Active");
			FileUtils.copyFile(controlFile, activeFile);
		}
		catch (IOException e) {
			LOG.logError(TAG, "Unable to copy Pending Channel Control file:" + e.getMessage());
		}
	}
	
	/**
	 * Runs the activation steps in order: signal the start, move files, install the control file,
	 * clear pending, signal the end. The control file is copied only after the content moves, then
	 * re-read so the posted status matches what was installed.
	 */
	private void activatePending(File controlFile, List<ChannelDescriptor> pendingFiles, List<ChannelDescriptor> downloadedFiles) {
		broadcastBeginActivation();
		moveFilesToActive(pendingFiles, downloadedFiles);
		installControlFile(controlFile);
		//Finally delete the pending directory
		clearPendingDirectory();
		LOG.logInfo(TAG, "Updating last Channel state, and Activate new Layout");
		broadcastEndActivation();
		
		//Ensure status updated.
		Result<Channel> result = ChannelLoader.loadChannelControl(getActiveControlFile());
		if (result.isSuccess()) {
			Channel activatedChannel = result.getObject();
			String message = "Activated new Channel '" + activatedChannel.getName() + "' (ID: " + activatedChannel.getChannelId() + ")";
			getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.ACTIVATED, message);
		}
		else {
			getStatusHelper().setChannelStatus(ConnectionState.ERROR, ChannelState.ERROR, "Unable to load Active Channel - " + result.getMessage());
		}
	}
	
	/**
	 * Moves only downloadedFiles from pending into active, replacing existing copies. It then
	 * builds the set of active paths for every item in the new channel and deletes any other file,
	 * along with directories left empty.
	 */
	private void moveFilesToActive(List<ChannelDescriptor> pendingFiles, List<ChannelDescriptor> downloadedFiles) {
		Set<String> activeFilenames = new HashSet<String>();
		
		LOG.logInfo(TAG, "Attempting to update Active Channel with Pending files...");
		final File pendingDir = getPendingDir();
		final File activeDir = getActiveDir();

        for (ChannelDescriptor downloadedFile : downloadedFiles)
        {
            try
            {
				// Both ends of the move go through resolveInDirectory, so an item path that
				// escapes either directory is logged and skipped instead of moved.
				final File activeFile = resolveInDirectory(activeDir, downloadedFile.getPath());
				if (activeFile.exists())
				{
					LOG.logDebug(TAG, "Active filename exists and will be replaced : " + activeFile.getAbsolutePath());
					if(!activeFile.delete()) {
						LOG.logError(TAG, "Unable to delete Active filename :" + activeFile.getAbsolutePath());
					}
				}
				else if (!activeFile.getParentFile().exists()) {
					//Create the parent directory
					if(!activeFile.getParentFile().mkdirs()) {
                        LOG.logError(TAG, "Unable to create directories : " + activeFile.getParent());
                    }
				}
				
				final File pendingFile = resolveInDirectory(pendingDir, downloadedFile.channelFile());
				LOG.logDebug(TAG, "Move Pending file into Active Channel : " + activeFile.getAbsolutePath());
				FileUtils.moveFile(pendingFile, activeFile);
            }
            catch (IOException e)
            {
				LOG.logError(TAG, "Unable to correlate file : " + e.getMessage());
			}
		}
		
		//Final step is to ensure that all files in Active not in Channel are removed
		for (ChannelDescriptor pendingFile : pendingFiles)
		{
			activeFilenames.add(new File(activeDir, pendingFile.getPath()).getAbsolutePath());
		}
		
		LOG.logInfo(TAG, "Attempting to remove un-required Active Channel files...");
		FileUtils.deleteFilesNotIn(activeDir, activeFilenames);
		FileUtils.deleteEmptyDirectories(activeDir);
		LOG.logInfo(TAG, "Completing update of Active Channel from Pending file list");
	}
	
	/**
	 * Builds the child path and checks that its canonical form lies under the canonical base plus
	 * a separator. For example, "../x" under "/c/pending" resolves to "/c/x" and throws. The
	 * separator stops "/c/pendingX" from passing as inside "/c/pending".
	 */
	private static File resolveInDirectory(File baseDir, String childPath) throws IOException {
		final File file = new File(baseDir, childPath);
		final String basePath = new File(baseDir, ".").getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Channel file path is outside of directory " + basePath + " : " + childPath);
		}
		return file;
	}

	/**
	 * Deletes the whole pending tree, then recreates it empty, so later downloads find the
	 * directory present.
	 */
	private void clearPendingDirectory() {
		final File checkPendingDir = getPendingDir();
		LOG.logDebug(TAG, "Delete all files in Pending directory");
		try
		{
			org.apache.commons.io.FileUtils.deleteDirectory(checkPendingDir);
		}
		catch (IOException e)
		{
			LOG.logException(TAG, "Unable to delete Channel Pending directory : " + checkPendingDir.getAbsolutePath(), e);
		}
		if(!checkPendingDir.mkdirs())
        {
            LOG.logError(TAG, "Unable to create Channel Pending directory : " + checkPendingDir.getAbsolutePath());
        }
	}

	/**
	 * Stored under lock so cancelRequest and onDownloadComplete see the client of the current
	 * download.
	 */
	@Override
	public void prepareRequest(DefaultHttpClient client, HttpGet request) {
		synchronized(lock) {
			this.httpClient = client;
			this.activeRequest = request;
		}
	}
	
	/**
	 * Shuts down and forgets the client after each download, so cancelRequest does not abort a
	 * finished transfer.
	 */
	@Override
	public void onDownloadComplete() {
		synchronized(lock) {
			if(httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
			
			this.activeRequest = null;
		}
	}

	/**
	 * A channel without a start date is activated immediately on the task thread. One with a date
	 * keeps the current channel playing, records the new one as pending, and schedules the move.
	 */
	private void activateChannel(final Channel channel, final File controlFile, final List<ChannelDescriptor> downloadedFiles, Channel activeChannel) {
        final Instant startTime = channel.getDate();

		if(startTime == null) {
			getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.ACTIVATING, "Applying Channel updates now ...");

			activatePending(controlFile, channel.getItems(), downloadedFiles);
		}
		else {
			if (activeChannel != null) {
				String message = "Started playing Channel '" + activeChannel.getName() + "' (ID: " + activeChannel.getChannelId() + ")";
				getStatusHelper().setChannelStatus(ConnectionState.CONNECTED, ChannelState.PLAYING, message);
			}
			getStatusHelper().getStatusStore().setPendingChannel(channel.getName(), channel.getChannelId());

			scheduleActivation(startTime, channel, controlFile, downloadedFiles);
		}
	}

	/**
	 * Replaces any earlier scheduled activation, so only the latest pending channel is activated.
	 * The delay is the start time minus the current time in milliseconds.
	 */
	private void scheduleActivation(Instant startTime, final Channel channel, final File controlFile, final List<ChannelDescriptor> downloadedFiles) {
		synchronized(lock) {
			if (refreshTimer != null) {
				refreshTimer.cancel(true);
			}

			final Date activationDate = startTime.toDate();
			LOG.logInfo(TAG, "New Channel will be activated at " + activationDate + ".");
			refreshTimer = scheduleDelayed(new Runnable() {
				@Override
				public void run() {
					activatePending(controlFile, channel.getItems(), downloadedFiles);
				}
			}, activationDate.getTime() - new Date().getTime());
		}
	}

	/**
	 * cancel(true) may interrupt an activation already running. The field is not cleared, but the
	 * cancelled future reports isDone, so performTask treats it as finished.
	 */
	public void cancelActivationTimer() {
		LOG.logInfo(TAG, "Terminating Channel subscriber...");
		synchronized (lock) {
			if (refreshTimer != null) {
				refreshTimer.cancel(true);
				LOG.logInfo(TAG, "Channel Activate Timer stopped");
			}
		}
	}

    /**
     * Local broadcasts that bracket the file move. Receivers in the same app can use them to know
     * when active files change.
     */
    private void broadcastBeginActivation() {
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("uk.co.oblero.onelan.intent.BEGIN_ACTIVATION"));
    }

    private void broadcastEndActivation() {
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("uk.co.oblero.onelan.intent.END_ACTIVATION"));
    }

	/**
	 * Files live under the app's external "channels" directory, with "active" and "pending"
	 * subdirectories. The control file sits under "control" inside each.
	 */
	public File getChannelsDir() {
		return context.getExternalFilesDir("channels");
	}
	
    public File getActiveDir() {
    	return new File(getChannelsDir(), "active");
    }

	public File getActiveControlFile() {
		return new File(getActiveDir(), CHANNEL_CONTROL_FILENAME);
	}
    
    public File getPendingDir() {
    	return new File(getChannelsDir(), "pending");
    }
    
}
