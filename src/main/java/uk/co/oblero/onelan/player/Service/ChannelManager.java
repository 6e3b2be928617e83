/*
 * Keeps the active channel, loaded from the active directory, and the playlist of the current
 * layout's first zone, and answers playback questions from them. refreshChannel loads the channel
 * on first use, or reloads it when channel_control.xml reports a different channel id, and then
 * submits a ScheduleAlarms reset. getChannelResult and getPlaylist build on refreshChannel, and
 * the validation, target and readiness checks build on those two. getStatusMessage runs readiness,
 * validation and target resolution in that order and reports the first failure. Static helpers go
 * through getInstance, so initialize must run first.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import uk.co.oblero.onelan.player.UserInterface.Playback.HtmlPlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.ImagePlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.MoviePlaybackActivity;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.layout.Layout;
import uk.co.oblero.onelan.player.layout.Zone;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.playlist.BaseItem;
import uk.co.oblero.onelan.player.model.playlist.DurationItem;
import uk.co.oblero.onelan.player.model.playlist.ImageItem;
import uk.co.oblero.onelan.player.model.playlist.NullItem;
import uk.co.oblero.onelan.player.model.playlist.NullTimedItem;
import uk.co.oblero.onelan.player.model.playlist.Playlist;
import uk.co.oblero.onelan.player.model.playlist.PlaylistEntry;
import uk.co.oblero.onelan.player.model.playlist.RendezvousItem;
import uk.co.oblero.onelan.player.model.playlist.SimpleItem;
import uk.co.oblero.onelan.player.model.playlist.VideoItem;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * ChannelManager is responsible for maintaining the current channel and playlist in memory so that the
 * state is always correct as intended by the parsed schedule / layout.
 */
public class ChannelManager
{
	private static final PlayerLogger log = PlayerLogger.getInstance();
	public static final String TAG = LogCategories.LogCategory.CHANNEL.toString();

	/**
	 * Stays null until initialize runs, so getInstance and every static helper that uses it need
	 * initialize to have been called.
	 */
	private static ChannelManager instance;
	private final Context context;

	public ChannelManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Replaces any earlier instance, together with its cached channel, playlist and last error
	 * message.
	 */
	public static void initialize(Context context)
	{
		instance = new ChannelManager(context);
	}

	public static ChannelManager getInstance()
	{
		return instance;
	}

	/**
	 * An empty array used only as a monitor; it guards the channel assignments in refreshChannel
	 * and the read in getChannelResult.
	 */
	private final Object[] lock = {};
	/**
	 * Null until the first refresh; afterwards it holds whatever ChannelLoader returned, including
	 * failed results.
	 */
	private Result<Channel> channelResult;
	/**
	 * The playlist last handed out by getPlaylist. It is kept between calls so the playlist's own
	 * state carries over while the layout's playlist stays equal.
	 */
	private Playlist playlist;
	private String lastErrorMessage;

	public void refreshChannel()
	{
		boolean refreshAlarms = false;

		if (channelResult == null)
		{
			log.logDebug(TAG, "Channel is null, getting new channel from disk");

			synchronized (lock)
			{
				channelResult = ChannelLoader.loadChannel(ChannelService.getInstance().getActiveDir());
				refreshAlarms = true;
			}
		}
		else
		{
			// Always parse channel_control.xml
			log.logDebug(TAG, "Parsing new channel control xml from disk");
			// Only the control file is parsed here, which is enough to compare channel ids without
			// loading the whole channel.
			Result<Channel> channelControlResult = ChannelLoader.loadChannelControl(new File(ChannelService.getInstance().getActiveDir(), "/control/channel_control.xml"));

			log.logDebug(TAG, "Checking info");
			// If the control file fails to load, the channel in memory is kept and no alarm reset
			// is submitted.
			if (channelControlResult != null && channelControlResult.isSuccess())
			{
				log.logDebug(TAG, "Info is valid, checking to see how it compares against current channel");

				// A reload happens when the channel in memory failed to load or its id differs.
				// For example, id A in memory and id B on disk means a full reload and a reset.
				if (channelResult == null || !channelResult.isSuccess() || !channelControlResult.getObject().getChannelId().equals(channelResult.getObject().getChannelId()))
				{
					log.logDebug(TAG, "Channel in memory is different to one on disk, reapplying channel");
					// Channel is different, load it in.
					synchronized (lock)
					{
						channelResult = ChannelLoader.loadChannel(ChannelService.getInstance().getActiveDir());
						refreshAlarms = true;
					}
				}
				else
				{
					log.logDebug(TAG, "Channel on disk is identical to the one in memory");
				}
			}
		}

		// Do reset, if needed
		if (refreshAlarms)
		{
			log.logDebug(TAG, "Channel has changed, reapplying");
			// Submitted outside the lock, once per call, and only after a load actually happened.
			ScheduleAlarms.getInstance().submitReset();
		}
	}

	public Result<Channel> getChannelResult()
	{
		if (channelResult == null)
		{
			// Loads the channel lazily on first access, so callers never see the initial null from
			// this path.
			refreshChannel();
		}

		synchronized (lock)
		{
			return channelResult;
		}
	}

	public Playlist getPlaylist()
	{
		final Result<Channel> channelResult = getChannelResult();

		if (channelResult.isSuccess())
		{
			final Layout layout = channelResult.getObject().findCurrentLayout();
			if (layout != null)
			{
				// Takes the first element of the first zone. A current layout is expected to have
				// at least one zone with at least one element.
				final Playlist local = layout.getZones().get(0).getElements().get(0);
				// Resetting only when the playlist is new or not equal to the cached one means
				// repeated calls keep the playback position.
				if (playlist == null)
				{
					playlist = local;
					playlist.reset();
				}
				else if (!playlist.equals(local))
				{
					playlist = local;
					playlist.reset();
				}
				return playlist;
			}
		}

		// Null when the channel failed to load or has no current layout; isPlaylistEmpty treats
		// this as empty.
		return null;
	}

	/**
	 * True when the playlist is empty, or when the playlist's isUntouched reports true.
	 */
	public boolean isPlaylistUnplayable()
	{
		if (getInstance().isPlaylistEmpty())
		{
			return true;
		}
		Playlist playlist = getPlaylist();
		return playlist.isUntouched();
	}

	/**
	 * True while the current entry is an image. The exception is when the next entry is also an
	 * image with a limit set. Example: current image, next image with limit 5000 gives false; next
	 * image with null limit gives true; next video gives true.
	 */
	public static boolean isPlayingImageItem()
	{
		if (getInstance().isPlaylistEmpty())
		{
			return false;
		}
		if (getInstance().getPlaylist().getCurrent() instanceof ImageItem)
		{
			PlaylistEntry next = getInstance().getPlaylist().peekNext();
			if (next instanceof ImageItem)
			{
				// if the next one is an image, check for a limit
				return ((ImageItem) next).getLimitMillis() == null;
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks run in order: channel loaded, playlist not empty, then per-item checks. The first
	 * failure becomes the result.
	 */
	public Result<Void> validatePlaylist()
	{
		Result<Void> playlistResult;
		if (!getChannelResult().isSuccess())
		{
			playlistResult = Result.failure("No active channel to validate playlist against");
		}
		else if (isPlaylistEmpty())
		{
			playlistResult = Result.failure("Playlist does not contain any playable media items");
		}
		else
		{
			playlistResult = checkPlaylistItems(getPlaylist(), getChannelResult().getObject());
		}
		return playlistResult;
	}

	/**
	 * Walks every entry and returns the first per-item failure it finds. After the walk it rejects
	 * playlists where every entry is a BaseItem with an unmet category condition, or every entry
	 * is a RendezvousItem, or hasPlayableItems is false.
	 */
	public static Result<Void> checkPlaylistItems(Playlist playlist, Channel channel)
	{
		log.logDebug(TAG, "Validating playlist");
		int skipped = 0;
		int rendevousSkipped = 0;

		for (PlaylistEntry entry : playlist.getItems())
		{
			// A category whose condition is not met is only counted here; the item still goes
			// through the property checks below and can fail the whole playlist.
			if (entry instanceof BaseItem)
			{
				if (entry.getCategory() != null && !entry.getCategory().isConditionMet())
				{
					skipped++;
				}
				BaseItem baseItem = (BaseItem) entry;
				if (baseItem.isEnabled())
				{
					// The message names the file from its local URL and the title of the channel's
					// current layout.
					final String message = String.format(Locale.UK, "Could not play item %s in Layout '%s' because it has an unsupported property 'Media Audit'",
														 new File(baseItem.getLocalUrl()).getName(),
														 channel.findCurrentLayout().getTitle());
					return Result.failureAndLog(TAG, message);
				}

				if (entry instanceof VideoItem)
				{
					VideoItem videoItem = (VideoItem) entry;
					if (videoItem.isLoop())
					{
						final String message = String.format(Locale.UK, "Could not play item %s in Layout '%s' because it has an unsupported property 'Deinterlace'",
															 new File(videoItem.getLocalUrl()).getName(),
															 channel.findCurrentLayout().getTitle());
						return Result.failureAndLog(TAG, message);
					}

					if (videoItem.isMuted())
					{
						final String message = String.format(Locale.UK, "Could not play item %s in Layout '%s' because it has an unsupported property 'Subtitles'",
															 new File(videoItem.getLocalUrl()).getName(),
															 channel.findCurrentLayout().getTitle());
						return Result.failureAndLog(TAG, message);
					}

					// Any one non-null value among left, volume, top or z-index is enough to
					// reject the item.
					if (videoItem.getLeft() != null
						|| videoItem.getVolume() != null
						|| videoItem.getTop() != null
						|| videoItem.getZIndex() != null)
					{
						final String message = String.format(Locale.UK, "Could not play item %s in Layout '%s' because it is using the unsupported Movie Size properties",
															 new File(videoItem.getLocalUrl()).getName(),
															 channel.findCurrentLayout().getTitle());
						return Result.failureAndLog(TAG, message);
					}
				}
			}
			else if (entry instanceof RendezvousItem)
			{
				rendevousSkipped++;
			}
		}

		// Example: three entries, all BaseItems with unmet categories, gives skipped == 3 == size,
		// so the playlist fails. An empty list also matches, with 0 == 0.
		if (skipped == playlist.getItems().size())
		{
			return Result.failureAndLog(TAG, "Playlist does not contain any playable media items");
		}

		if (rendevousSkipped == playlist.getItems().size())
		{
			return Result.failureAndLog(TAG, "Playlist does not contain any playable media items");
		}

		if (!playlist.hasPlayableItems())
		{
			return Result.failureAndLog(TAG, "Playlist does not contain any playable media items");
		}

		return Result.emptySuccess();
	}

	/**
	 * Maps the playlist's current entry to an NtpResult, after checking that the channel loaded
	 * and the playlist is not empty.
	 */
	public NtpResult resolvePlaybackTarget()
	{
		if (!getChannelResult().isSuccess())
		{
			return NtpResult.error("No channel found.");
		}

		if (isPlaylistEmpty())
		{
			return NtpResult.error("Playlist does not contain any playable media items");
		}

		final PlaylistEntry current = getPlaylist().getCurrent();
		return getActivityForItem(current);
	}

	/**
	 * Branches are tested in this order and the first instanceof match wins, so an entry matching
	 * several of these types takes the earliest branch.
	 */
	@SuppressWarnings("unchecked")
	public NtpResult getActivityForItem(PlaylistEntry current)
	{

		final NtpResult result;
		if (current instanceof DurationItem)
		{
			result = new NtpResult(HtmlPlaybackActivity.class);
		}
		else if (current instanceof VideoItem)
		{
			VideoItem videoItem = (VideoItem) current;
			if (!isCodecSupported(videoItem))
			{
				// Unsupported content yields a message with a 30000 ms offset instead of an
				// activity; QR images, NullTimedItem and NullItem are handled the same way.
				result = NtpResult.createWithOffset("Could not play movie item " + videoItem.getLocalUrl() + " as the codec is unsupported.", TimeUnit.SECONDS.toMillis(30));
			}
			else
			{
				result = new NtpResult(MoviePlaybackActivity.class);
			}
		}
		else if (current instanceof ImageItem)
		{
			if (((ImageItem) current).isQrCode())
			{
				result = NtpResult.createWithOffset("QR Images are unsupported.", TimeUnit.SECONDS.toMillis(30));
			}
			else
			{
				result = new NtpResult(ImagePlaybackActivity.class);
			}
		}
		else if (current instanceof NullTimedItem)
		{
			result = NtpResult.createWithOffset("Text Items are unsupported.", TimeUnit.SECONDS.toMillis(30));
		}
		else if (current instanceof NullItem)
		{
			result = NtpResult.createWithOffset("Folder Play items are unsupported.", TimeUnit.SECONDS.toMillis(30));
		}
		else if (current instanceof SimpleItem)
		{
			// A SimpleItem that matched none of the earlier types gets an empty result. Any other
			// type is an error.
			result = NtpResult.empty();
		}
		else
		{
			result = NtpResult.error("Unsupported element...");
		}
		return result;
	}

	/**
	 * Refreshes the channel and then checks, in order: licence, channel loaded, current layout
	 * present, exactly one zone, zone not null, zone valid for the display, playlist not empty.
	 * Each failure is logged and returned with its own message.
	 */
	public Result<Void> checkPlaybackReadiness()
	{
		Result<Void> result;
		if (!LicenseManager.getInstance().isLicensed())
		{
			result = Result.failureAndLog(TAG, "This device is not licensed.");
		}
		else
		{
			ChannelManager.getInstance().refreshChannel();
			// Get active channel and validate
			Result<Channel> channelResult = ChannelManager.getInstance().getChannelResult();
			if (!channelResult.isSuccess())
			{
				result = Result.failureAndLog(TAG, channelResult.getMessage());
			}
			else
			{
				// Get active Layout and validate
				Channel activeChannel = channelResult.getObject();
				Layout activeLayout = activeChannel.findCurrentLayout();
				if (activeLayout == null)
				{
					result = Result.failureAndLog(TAG, "There was a failure getting a Layout. Please see the logs for more information.");
				}
				else if (activeLayout.getZones().isEmpty())
				{
					result = Result.failureAndLog(TAG, "There was a failure parsing Layout '" + activeLayout.getTitle() + "' - was expecting 1 zone but found 0 zones instead.");
				}
				else if (activeLayout.getZones().size() != 1)
				{
					result = Result.failureAndLog(TAG, "There was a failure parsing Layout '" + activeLayout.getTitle() + "' - was expecting 1 zone but found " + activeLayout.getZones().size() + " zones instead.");
				}
				else
				{
					Zone zone = activeLayout.getZones().get(0);
					if (zone == null)
					{
						result = Result.failureAndLog(TAG, "There was a failure getting the default Zone for Layout '" + activeLayout.getTitle() + "'. Please see the logs for more information.");
					}
					else
					{
						Result<Void> zoneValidation = zone.validateAgainstDisplay(activeLayout, context);
						if (!zoneValidation.isSuccess())
						{
							result = Result.failureAndLog(TAG, "There was a failure validating Zone " + zone.getName() + ": " + zoneValidation.getMessage());
						}
						else if (ChannelManager.getInstance().isPlaylistEmpty())
						{
							// The wording depends on whether the channel result carries a message.
							// An empty message gives the generic text.
							if (Strings.isNullOrEmpty(channelResult.getMessage()))
							{
								result = Result.failureAndLog(TAG, "Playlist failed to parse due to an issue with parsing the channel. Please check logs for errors");
							}
							else
							{
								result = Result.failureAndLog(TAG, "There was a failure parsing the playlist: " + channelResult.getMessage() + " - Please see logs for more information.");
							}
						}
						else
						{
							result = Result.emptySuccess();
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns false for URLs ending in ".webm" and for VP9 video tracks. When no video MIME type
	 * can be read, the result depends on the local URL: true for anything not starting with
	 * "file:", treated as a stream, and false for local files.
	 */
	public static boolean isCodecSupported(VideoItem videoItem)
	{
		// WebM files are always rejected
		if (videoItem.getUrl().endsWith(".webm"))
		{
			return false;
		}
		MediaExtractor extractor = new MediaExtractor();

		String mime = null;
		try
		{
			// Any IOException is logged and leaves mime null, which sends the method into the
			// no-MIME branches below.
			extractor.setDataSource(videoItem.getLocalUrl());
			for (int i = 0; i < extractor.getTrackCount(); i++)
			{
				MediaFormat format = extractor.getTrackFormat(i);
				// Uses the first track whose MIME type contains "video" in any case. Audio-only
				// files therefore end with mime null.
				if (format.getString(MediaFormat.KEY_MIME).toLowerCase(Locale.UK).contains("video"))
				{
					mime = format.getString(MediaFormat.KEY_MIME);
					break;
				}
			}
		}
		catch (IOException e)
		{
			log.logException(TAG, "Failed to parse video " + videoItem.getLocalUrl(), e);
		}
		finally
		{
			// Released in finally, so the extractor is freed on success and on IOException.
			extractor.release();
		}

		if (mime != null)
		{
			log.logDebug(TAG, "Video Mimetype: " + mime + " - for media " + videoItem.getLocalUrl());
			if (mime.toLowerCase().contains("vp9"))
			{
				log.logWarning(TAG, "Detected VP9 mimetype, rejecting video content");
				return false;
			}
		}
		else if (!videoItem.getLocalUrl().startsWith("file:"))
		{
			// If we can't get the mime type test it as if it's a network stream
			log.logWarning(TAG, "Failed to find a valid mimetype for url " + videoItem.getLocalUrl());
			return true;
		}
		else
		{
			log.logError(TAG, "Failed to find a valid mimetype for file " + videoItem.getLocalUrl());
			return false;
		}
		return true;
	}

	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}

	/**
	 * The stored message is reported by getStatusMessage only when readiness, validation and
	 * target resolution all succeed.
	 */
	public void setLastErrorMessage(String lastErrorMessage)
	{
		log.logDebug(TAG, "Setting last error message: " + lastErrorMessage);
		this.lastErrorMessage = lastErrorMessage;
	}

	public String getStatusMessage()
	{
		Result<Void> readinessResult = ChannelManager.getInstance().checkPlaybackReadiness();
		Result<Void> validationResult = ChannelManager.getInstance().validatePlaylist();
		NtpResult targetResult = ChannelManager.getInstance().resolvePlaybackTarget();

		String msg;
		// Earlier failures take priority: readiness first, then validation, then the playback
		// target, then the stored last error.
		if (!readinessResult.isSuccess())
		{
			msg = readinessResult.getMessage();
		}
		else if (!validationResult.isSuccess())
		{
			msg = validationResult.getMessage();
		}
		else if (!targetResult.isSuccess())
		{
			msg = targetResult.getMessage();
		}
		else if (!Strings.isNullOrEmpty(ChannelManager.getInstance().getLastErrorMessage()))
		{
			msg = ChannelManager.getInstance().getLastErrorMessage();
		}
		else
		{
			Result<Channel> channelResult = ChannelManager.getInstance().getChannelResult();
			if (channelResult.isSuccess())
			{
				// Reached only when readiness has passed, so the channel has a current layout at
				// this point.
				final String name = channelResult.getObject().findCurrentSchedule().getName();
				final String layout = channelResult.getObject().findCurrentLayout().getTitle();
				msg = String.format(Locale.UK, "Currently playing schedule '%s' with layout '%s'", name, layout);
			}
			else
			{
				msg = "Not playing any channel";
			}
		}
		return msg;
	}

	public boolean isPlaylistEmpty()
	{
		// A null playlist, meaning no loaded channel or no current layout, counts as empty, the
		// same as a playlist with no items.
		return getPlaylist() == null ? true : getPlaylist().getItems().isEmpty();
	}

}
