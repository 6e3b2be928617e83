/*
 * Turns the player's XML config into channel, layout, zone, schedule and playlist model objects.
 * Callers move the pull parser themselves and pass it sitting on an element. Each parse method
 * checks the element name. It then either builds and returns a new object, or null for other
 * names, or adds to a container the caller passes in. The typed attribute helpers at the end read
 * from the current element and throw PlayerException when a value is missing or malformed.
 * Playlist parsing keeps a static flag between calls, and conditional elements attach to the entry
 * added last, so elements must arrive in document order.
 */
package uk.co.oblero.onelan.player.model;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.player.layout.Layout;
import uk.co.oblero.onelan.player.layout.Zone;
import uk.co.oblero.onelan.player.model.playlist.BaseItem;
import uk.co.oblero.onelan.player.model.playlist.DurationItem;
import uk.co.oblero.onelan.player.model.playlist.ImageItem;
import uk.co.oblero.onelan.player.model.playlist.NavigationItem;
import uk.co.oblero.onelan.player.model.playlist.NullItem;
import uk.co.oblero.onelan.player.model.playlist.NullTimedItem;
import uk.co.oblero.onelan.player.model.playlist.Playlist;
import uk.co.oblero.onelan.player.model.playlist.PlaylistEntry;
import uk.co.oblero.onelan.player.model.playlist.RendezvousItem;
import uk.co.oblero.onelan.player.model.playlist.SimpleItem;
import uk.co.oblero.onelan.player.model.playlist.VideoItem;
import uk.co.oblero.onelan.player.schedule.ConditionalPlay;
import uk.co.oblero.onelan.player.schedule.DefaultScheduleItem;
import uk.co.oblero.onelan.player.schedule.LayoutItem;
import uk.co.oblero.onelan.player.schedule.Schedule;
import uk.co.oblero.onelan.playercommons.common.ChannelDescriptor;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses config XML elements into player objects
 */
public class XmlConfigParser {
	
	private static final PlayerLogger logger = PlayerLogger.getInstance();
	private static final String TAG = LogCategories.LogCategory.LAYOUT_MANAGER.toString();
	/**
	 * Filled on the first compatVersionName call and reused after that; it stays null until then.
	 */
	private static Map<Integer, String> versionNames = null;		// Map Manager version number to friendly name
    /**
     * Used for the schedule validity window; the item validity in parseValidity uses dateFormat
     * and timeFormat instead.
     */
    private static final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
    /**
     * Set by a touch element and cleared by player_forward or by advance_to. It decides whether
     * the next advance_to becomes the exit item of the last navigation item or a standalone entry.
     * It is static and is never reset between playlists, so it carries across every
     * parsePlaylistItem call.
     */
    private static boolean touchPending = false;
    /**
     * Maximum supported compatibility level by this version of the player
     */
	public static final int MAX_COMPAT_LEVEL = 924;
	
	/**
	 * Generates a version string from the Manager version code
	 */
	private static String compatVersionName(int version)
	{
		String ret;
		// Builds the table lazily on the first call, so later calls only do the lookup.
		if (versionNames == null)
		{
			versionNames = new HashMap<>();
			versionNames.put(1, "V5.1.0");
			versionNames.put(2, "V5.2.0");
			versionNames.put(600, "V6.0.0");
			versionNames.put(620, "V6.2.0");
			versionNames.put(630, "V6.3.0");
			versionNames.put(700, "V7.0.0");
			versionNames.put(720, "V7.2.0");
			versionNames.put(730, "V7.3.0");
			versionNames.put(740, "V7.4.0");
			versionNames.put(800, "V8.0.0");
			versionNames.put(810, "V8.1.0");
			versionNames.put(900, "V9.0.0");
			versionNames.put(910, "V9.1.0");
			versionNames.put(924, "V9.3.0");
			versionNames.put(941, "V9.4.1");
			versionNames.put(1000, "V10.0.0");
		}

		// Codes not in the table fall back to the plain number: 924 gives "V9.3.0", while 925
		// gives "925".
		if (versionNames.containsKey(version))
		{
			ret = versionNames.get(version);
		}
		else
		{
			ret = String.valueOf(version);
		}
		return ret;
	}
	
	/**
	 * Extracts a {@link Channel} from the XML format
	 * @return The Channel or null if the element is not a channel
	 */
	public static Channel parseChannel(XmlPullParser parser) throws PlayerException {
		
		if (parser == null) {
			throw new NullPointerException("parser is null");
		}
		
		Channel channel = null;
		
		// Only channel_control builds a Channel; any other element name returns null and nothing
		// is logged.
		if (parser.getName().equals("channel_control")) {
			
			String channelName = getAttribute(parser, "channel_name");
			String channelUid = getAttribute(parser, "channel_unique_id");
			Instant activationTime = null;
			// activate_after is optional, so it is checked first, because getInstantAttribute
			// throws when the attribute is absent.
			if(getAttribute(parser, "activate_after") != null)
			{
				activationTime = getInstantAttribute(parser, "activate_after");
			}
			// level is required; when it is missing or not an integer, getIntAttribute throws
			// PlayerException before any Channel exists.
			int version = getIntAttribute(parser, "level");
			// For example, level 941 fails here, and the message names "V9.3.0" as the maximum and
			// "V9.4.1" as the received version.
			if (version > MAX_COMPAT_LEVEL)
			{
				String msg = String.format("The maximum Channel compatibility version supported " +
						"by this device is %1$s, but received compatibility version '%2$s' for Channel '%3$s'.  " +
						"Ensure the Channel compatible version is %1$s or earlier."
						, compatVersionName(MAX_COMPAT_LEVEL)
						, compatVersionName(version)
						, channelName);
				throw new PlayerException(msg);
			}
			logger.logInfo(TAG, String.format("Loading Channel '%1$s' (uid: '%2$s') at Channel compatible version '%3$s'..."
					, channelName
					, channelUid
					, compatVersionName(version)));
	
			channel = new Channel();
			channel.setName(channelName);
			channel.setChannelId(channelUid);
			// With no activate_after, setDate is never called and the Channel keeps whatever date
			// it was constructed with.
			if (activationTime != null) {
				channel.setDate(activationTime);
			}
			
			// The compatibility level read from "level" is the value stored as the channel number.
			channel.setChannelNumber(version);
		}

		return channel;
	}
	
	/**
	 * Adds a {@link ChannelDescriptor} to the specified {@link Channel}
	 */
	public static void parseFileEntry(XmlPullParser parser, Channel channel)
			throws XmlPullParserException, PlayerException {

		if (parser == null) {
			throw new NullPointerException("parser is null");
		}

		// Acts only on the START_TAG event of a file element, so callers can pass every parser
		// event. The end tag and all other elements are ignored. The channel must not be null.
		if (parser.getEventType() == XmlPullParser.START_TAG
				&& parser.getName().equals("file")) {

			ChannelDescriptor channelItem = new ChannelDescriptor();

			// href and md5sum may be null and are stored as they are, but size is required, since
			// getLongAttribute throws when it is absent.
			channelItem.setPath(getAttribute(parser, "href"));

			channelItem.setUpdated(getLongAttribute(parser, "size"));

			channelItem.setChannelId(getAttribute(parser, "md5sum"));

			channel.getItems().add(channelItem);
		}

	}
	
	/**
	 * Extracts a {@link Layout} from the XML format
	 */
	public static Layout parseLayout(XmlPullParser parser, String layoutId)
			throws PlayerException {

		Layout layout = null;

		if (parser == null) {
			throw new NullPointerException("Parser is null");
		}

		// Any element other than layout returns null, so callers can pass every start tag.
		if (parser.getName().equals("layout")) {

			layout = new Layout();
			// The caller's layoutId is stored as the description, and the version attribute is
			// required.
			layout.setDescription(layoutId);
			layout.setId(getIntAttribute(parser, "version"));
			layout.setName(getAttribute(parser, "id"));
			layout.setTitle(getAttribute(parser, "name"));

			// A missing width defaults to 1080 and a missing height to 1920; a width or height
			// that is present but not numeric throws PlayerException.
			if (parser.getAttributeValue(parser.getNamespace(), "width") != null) {
				layout.setVersion(getIntAttribute(parser, "width"));
			} else {
				logger.logInfo(TAG, "Layout width has not been specified.  Default width to 1080 in Layout '"
								+ layout.getTitle() + "'");
				layout.setVersion(1080);
			}

			if (parser.getAttributeValue(parser.getNamespace(), "height") != null) {
				layout.setRevision(getIntAttribute(parser, "height"));
			} else {
				logger.logInfo(TAG, "Layout height has not been specified.  Default height to 1920 in Layout '"
								+ layout.getTitle() + "'");
				layout.setRevision(1920);
			}
			
		}

		return layout;
	}
	
	/**
	 * Retrieves the calendar type from the Enabled Calendar XML file
	 * @return calendar type
	 */
	public static String parseCalendarType(XmlPullParser parser)
	{
		String type = null;
		if(parser == null)
		{
			throw new NullPointerException("parser is null");
		}
		// Returns null both for non-calendar elements and for a calendar element without a type
		// attribute.
		if(parser.getName().equals("calendar"))
		{
			type = getAttribute(parser, "type");
		}
		
		return type;
	}
	
	/**
	 * Extracts a {@link Schedule} from the XML format
	 */
	public static Schedule parseSchedule(XmlPullParser parser)
			throws PlayerException {

		Schedule schedule = null;

		if (parser == null) {
			throw new NullPointerException("Parser is null");
		}

		// Only a schedule element builds a Schedule; anything else returns null.
		if (parser.getName().equals("schedule")) {

			schedule = new Schedule();
			schedule.setName(getAttribute(parser, "name"));
			schedule.setScheduleId(getIntAttribute(parser, "schedule_id"));
			// valid_from is parsed without a presence check, unlike valid_until, and must match
			// yyyy-MM-dd HH:mm:ss.
			schedule.setValidFrom(LocalDateTime.parse(getAttribute(parser, "valid_from"), dateTimeFormat));
			if(getAttribute(parser, "valid_until") != null)
			{
				schedule.setValidUntil(LocalDateTime.parse(getAttribute(parser, "valid_until"), dateTimeFormat));
			}

			// next_entry_id is required; a missing or non-integer value throws PlayerException.
			schedule.setNextEntryId(getIntAttribute(parser, "next_entry_id"));

		}

		return schedule;
	}

    /**
     * Converts three letter day names into integer days of the week (Mon=1, Tue=2 ... Sun=7)
     */
    private static Integer[] parseWeekdays(XmlPullParser parser, String attribute)
    {
        // Callers check the attribute for null first. The split on commas does not trim, so each
        // token must be exactly a three-letter day name.
        String val = getAttribute(parser, attribute);
        String[] day_strs = val.split(",");
        Integer[] days = new Integer[day_strs.length];
        // Matching ignores case, so "mon,WED,sun" gives [1, 3, 7]. A token that matches no day,
        // such as " tue" with a leading space, leaves a null in its slot.
        for(int i = 0; i < days.length; i++)
        {
            if(day_strs[i].equalsIgnoreCase("mon"))
            {
                days[i] = 1;
            }
            else if(day_strs[i].equalsIgnoreCase("tue"))
            {
                days[i] = 2;
            }
            else if(day_strs[i].equalsIgnoreCase("wed"))
            {
                days[i] = 3;
            }
            else if(day_strs[i].equalsIgnoreCase("thu"))
            {
                days[i] = 4;
            }
            else if(day_strs[i].equalsIgnoreCase("fri"))
            {
                days[i] = 5;
            }
            else if(day_strs[i].equalsIgnoreCase("sat"))
            {
                days[i] = 6;
            }
            else if(day_strs[i].equalsIgnoreCase("sun"))
            {
                days[i] = 7;
            }
        }
        return days;
    }
	
	/**
	 * Adds Schedule child elements to the specified Schedule.
	 */
	public static void parseScheduleChild(XmlPullParser parser,
			Schedule schedule) throws PlayerException {

		if (parser == null) {
			throw new NullPointerException("Parser is null");
		}

		// The element name picks the branch; names that match none are ignored without error.
		if (parser.getName().equals("ext_schedule")) {

			DefaultScheduleItem childItem = new DefaultScheduleItem();
			childItem.setPath(getAttribute(parser, "href"));
			schedule.getItems().add(childItem);

		} else if (parser.getName().equals("schedule_entry")) {

			LayoutItem childItem = new LayoutItem();
			childItem.setName(getAttribute(parser, "entry_id"));
			childItem.setType(getAttribute(parser, "group"));
			childItem.setPath(getAttribute(parser, "href"));
			// Each optional attribute is applied only when present, so absent ones keep the
			// LayoutItem defaults.
			if(getAttribute(parser, "valid_days") != null)
            {
                childItem.setDays(parseWeekdays(parser, "valid_days"));
            }
            if(getAttribute(parser, "valid_from_time") != null)
            {
                // Times here go through LocalTime's ISO parser, not the HH:mm timeFormat used for
                // playlist item validity.
                childItem.setStart(LocalTime.parse(getAttribute(parser, "valid_from_time")));
            }
            if(getAttribute(parser, "valid_until_time") != null)
            {
                childItem.setEnd(LocalTime.parse(getAttribute(parser, "valid_until_time")));
            }
            if(getAttribute(parser, "repeat_every") != null)
            {
                // repeat_every and repeat_for go through Integer.decode, so hex or octal forms are
                // also accepted.
                childItem.setStep(getIntAttribute(parser, "repeat_every"));
            }
            if(getAttribute(parser, "repeat_for") != null)
            {
                childItem.setDuration(getIntAttribute(parser, "repeat_for"));
            }
			schedule.getItems().add(childItem);

		} else if (parser.getName().equals("conditional_play")) {

			ConditionalPlay cp = new ConditionalPlay();
			// Replaces any earlier condition on the schedule; the op_* and value elements that
			// follow fill in this object, so they must come after it.
			schedule.setConditionalPlay(cp);

		} else if (parser.getName().startsWith("op")) {

			// The part of the name after the first underscore is upper-cased into a Mode constant.
			// A name with no underscore throws ArrayIndexOutOfBoundsException, and one with no
			// matching constant throws IllegalArgumentException.
			ConditionalPlay.Mode mode = ConditionalPlay.Mode.valueOf(parser.getName().split("_")[1].toUpperCase());
			schedule.getConditionalPlay().setMode(mode);
			schedule.getConditionalPlay().setKey(getAttribute(parser, "name"));

		} else if (parser.getName().equals("value")) {

			ConditionalPlay cp = schedule.getConditionalPlay();
			// Each value element appends one more value to the current condition, so several
			// values build up in document order.
			cp.addValue(getAttribute(parser, "data"));

		}
	}
	
	/**
	 * Extracts a {@link Zone} from the XML format
	 */
	public static Zone parseZone(XmlPullParser parser, Layout layout)
			throws PlayerException {

		Zone zone = null;

		// Non-zone elements return null; layout must be non-null because its title and zone list
		// are used.
		if (parser.getName().equals("zone")) {

			String zoneName = getAttribute(parser, "name");

			// Only a value of "yes" in any case rejects the zone; "no" or any other value is
			// allowed through.
			if (parser.getAttributeValue(parser.getNamespace(),
					"media_audit_enabled") != null
					&& parser
							.getAttributeValue(parser.getNamespace(),
									"media_audit_enabled")
							.equalsIgnoreCase("yes")) {

				throw new PlayerException(String.format(
						"Zone '%s' in Layout '%s' contains unsupported property 'Media Audit'",
						zoneName, layout.getTitle()));
			}

			zone = new Zone();
			zone.setName(zoneName);
			logger.logDebug(TAG, "Processing Zone '" + zone.getName() + "' of Layout '"
					+ layout.getTitle() + "'...");
			// Position and size are stored as the raw attribute strings, without numeric checks.
			zone.setX(getAttribute(parser, "xpos"));
			zone.setY(getAttribute(parser, "ypos"));
			zone.setWidth(getAttribute(parser, "width"));
			zone.setHeight(getAttribute(parser, "height"));
			String depth = getAttribute(parser, "depth");
			if(depth != null)
			{
				try{
					// Integer.decode accepts forms such as "0x10", which gives 16. An invalid
					// depth is only logged and the zone keeps its default order.
					zone.setOrder(Integer.decode(depth));
				}catch (NumberFormatException nex){
					logger.logError(TAG, "Zone depth ('" + depth + "') is invalid and will be ignored Zone '" +
							zoneName + "'");
				}
			}
			
			// The zone is added to the layout before it is returned, so the caller gets the same
			// object that the layout holds.
			layout.getZones().add(zone);

		}

		return zone;
	}
	
	/**
	 * Extracts a {@link Playlist} from the XML format
	 */
	public static Playlist parsePlayList(XmlPullParser parser)
			throws PlayerException {

		if (parser == null) {
			throw new NullPointerException("parser is null");
		}

		Playlist playList = null;

		if (parser.getName().equals("play_list")) {

			playList = new Playlist();

			// Both version and next_id are required and are stored as the repeat count and repeat
			// limit.
			playList.setRepeatCount(getIntAttribute(parser, "version"));
			playList.setRepeatLimit(getIntAttribute(parser, "next_id"));

		}

		return playList;
	}
	
	/**
	 * Adds a {@link PlaylistEntry} to the specified {@link Playlist}.
	 */
	public static void parsePlaylistItem(XmlPullParser parser, Playlist playList) throws PlayerException {

		// -1 marks an element without an id; it is used in the log line and as the index of a
		// standalone advance_to entry.
		Integer index = -1;

		if (parser.getAttributeValue(parser.getNamespace(), "id") != null) {
			index = getIntAttribute(parser, "id");
		}

		logger.logDebug(TAG,
				"Processing Playlist element "
						+ (index != -1 ? "id " + index + " " : "")
						+ "element name '" + parser.getName() + "'");

		if (parser.getName().equals("play_html")) {

			DurationItem plItem = new DurationItem();
			boolean adHoc = false;

			// id and duration are required here even though the log line above treats id as
			// optional.
			plItem.setIndex(getIntAttribute(parser, "id"));
			plItem.setDurationSeconds(getDoubleAttribute(parser, "duration"));
			String mediaUrl = getAttribute(parser, "media_href");
			// media_href must be present, because toLowerCase runs on it directly.
			if (mediaUrl.toLowerCase().startsWith("file:")) {
				String tempStr = mediaUrl.replace("file:", "");
				while (tempStr.startsWith("/")) {
					tempStr = tempStr.substring(1);
				}
				adHoc = tempStr.toLowerCase().startsWith("control/table/");
			} else if (mediaUrl.toLowerCase().startsWith("ntb_redirect:")) {
				String tempStr = mediaUrl.replace("ntb_redirect:", "");
				while (tempStr.startsWith("/")) {
					tempStr = tempStr.substring(1);
				}
				// The same stripping is applied for ntb_redirect, where the ad hoc prefix is
				// config/ad_hoc/active/.
				adHoc = tempStr.toLowerCase().startsWith("config/ad_hoc/active/");
			}
			plItem.setUrl(mediaUrl);
			if (getAttribute(parser, "opacity") != null) {
				// opacity is parsed as a double and stored through setSeconds.
				plItem.setSeconds(getDoubleAttribute(parser, "opacity"));
			}

			// Check validity attributes
			parseValidity(parser, plItem);

			// Only add to Playlist if not an Ad Hoc item
			if(!adHoc) {
				playList.addItem(plItem);
			}

		}

		else if (parser.getName().equals("interact")) {

			NavigationItem navtPoint = new NavigationItem();
			// The touch, player_forward and advance_to elements that follow modify this item
			// through getLastControl, so it must be added before them.
			navtPoint.setIndex(getIntAttribute(parser, "id"));

			parseValidity(parser, navtPoint);

			playList.addItem(navtPoint);

		} else if (parser.getName().equals("touch")) {

			// Add the name to the navigation item
			NavigationItem lastPlItem = playList.getLastControl();
			// With no earlier navigation item, the condition is dropped, but touchPending is still
			// set.
			if (lastPlItem != null) {
				lastPlItem.setTargetName(getAttribute(parser, "condition"));
			}
			touchPending = true;

		} else if (parser.getName().equals("player_forward")) {

			// Mark the navigation item as forward
			NavigationItem lastPlItem = playList.getLastControl();
			if (lastPlItem != null) {
				lastPlItem.setTargetItem(NavigationItem.NavigationType.FORWARD);
			}
			touchPending = false;

		} else if (parser.getName().equals("advance_to")) {

			// After a touch, advance_to does not enter the playlist itself. It becomes the exit
			// item of the last navigation item, which is switched to RENDEZVOUS, and the pending
			// flag is cleared.
			if (touchPending) {
				// Create a rendezvous item
				SimpleItem control = new SimpleItem();

				// Convert from the previous navigation item 
				NavigationItem lastPlItem = playList.getLastControl();
				lastPlItem.setTargetItem(NavigationItem.NavigationType.RENDEZVOUS);
				control.setIndex(index);
				control.setTitle(getAttribute(parser, "rendezvous_name"));
				lastPlItem.setExitItem(control);
				touchPending = false;
			}
			else {
				// Create a rendezvous item
				SimpleItem control = new SimpleItem();
				// Without a pending touch, advance_to becomes its own playlist entry, indexed -1
				// when it has no id.
				control.setIndex(index);
				control.setTitle(getAttribute(parser, "rendezvous_name"));
				playList.addItem(control);
			}

		} else if (parser.getName().equals("rendezvous")) {

			RendezvousItem navtPoint = new RendezvousItem();

			// Both id and rendezvous_name are read; a missing id throws PlayerException.
			navtPoint.setIndex(getIntAttribute(parser, "id"));
			navtPoint.setRendezvousName(getAttribute(parser, "rendezvous_name"));

			playList.addItem(navtPoint);

		} else if (parser.getName().equals("play_list")) {

			// Already parsed

		} else if (parser.getName().equals("conditional_play")) {

			ConditionalPlay cp = new ConditionalPlay();
			// The condition attaches to the entry added last, so a conditional_play must follow
			// the item it restricts.
			playList.getLast().setCategory(cp);

		} else if (parser.getName().startsWith("op")) {

			PlaylistEntry e = playList.getLast();
			// Same name-to-Mode conversion as in parseScheduleChild, applied to the last entry's
			// condition.
			ConditionalPlay.Mode mode = ConditionalPlay.Mode.valueOf(parser.getName().split("_")[1].toUpperCase());
			e.getCategory().setMode(mode);
			e.getCategory().setKey(getAttribute(parser, "name"));

		} else if (parser.getName().equals("value")) {

			PlaylistEntry e = playList.getLast();
			ConditionalPlay cp = e.getCategory();
			cp.addValue(getAttribute(parser, "data"));

		} else if (parser.getName().equals("play_movie")) {

			VideoItem movieItem = new VideoItem();

			movieItem.setIndex(getIntAttribute(parser, "id"));
			movieItem.setDurationSeconds(getDoubleAttribute(parser, "duration"));
			movieItem.setUrl(getAttribute(parser, "media_href"));

			// Each optional attribute is copied only when present, so absent ones keep the
			// VideoItem defaults. Boolean ones throw unless they are yes/no/on/off, and integer
			// ones go through Integer.decode.
			if (getAttribute(parser, "draw_mode") != null) {
				movieItem.setScaleMode(getAttribute(parser, "draw_mode"));
			}

			if (getAttribute(parser, "letterbox_colour") != null) {
				movieItem.setMediaUrl(getAttribute(parser, "letterbox_colour"));
			}

			if (getAttribute(parser, "deinterlace") != null) {
				movieItem.setLoop(getBooleanAttribute(parser, "deinterlace"));
			}

			if (getAttribute(parser, "subtitles") != null) {
				movieItem.setMuted(getBooleanAttribute(parser, "subtitles"));
			}

			if (getAttribute(parser, "volume") != null) {
				movieItem.setWidth(getIntAttribute(parser, "volume"));
			}

			if (getAttribute(parser, "canvas_width") != null) {
				movieItem.setVolume(getIntAttribute(parser, "canvas_width"));
			}

			if (getAttribute(parser, "canvas_height") != null) {
				movieItem.setLeft(getIntAttribute(parser, "canvas_height"));
			}

			if (getAttribute(parser, "offset_x") != null) {
				movieItem.setTop(getIntAttribute(parser, "offset_x"));
			}

			if (getAttribute(parser, "offset_y") != null) {
				movieItem.setZIndex(getIntAttribute(parser, "offset_y"));
			}
			
			if(getAttribute(parser, "media_audit_enabled") != null)
			{
				movieItem.setEnabled(getBooleanAttribute(parser, "media_audit_enabled"));
			}

			// Check validity attributes
			parseValidity(parser, movieItem);

			playList.addItem(movieItem);

		} else if (parser.getName().equals("play_image")) {

			ImageItem imageItem = new ImageItem();

			imageItem.setIndex(getIntAttribute(parser, "id"));
			imageItem.setDurationSeconds(getDoubleAttribute(parser, "duration"));
			imageItem.setUrl(getAttribute(parser, "media_href"));
			// Runs once media_href has been stored as the URL.
			imageItem.detectQrCode();

			if (getAttribute(parser, "draw_mode") != null) {
				imageItem.setCaption(getAttribute(parser, "draw_mode"));
			}

			if (getAttribute(parser, "letterbox_colour") != null) {
				imageItem.setAlternateUrl(getAttribute(parser, "letterbox_colour"));
			}
			
			if(getAttribute(parser, "media_audit_enabled") != null)
			{
				imageItem.setEnabled(getBooleanAttribute(parser, "media_audit_enabled"));
			}

			// Check validity attributes
			parseValidity(parser, imageItem);

			playList.addItem(imageItem);

		} else if (parser.getName().equals("play_image2")) {

			// Handled like play_image, plus an optional style_href whose file is parsed for
			// transitions.
			ImageItem imageItem = new ImageItem();

			imageItem.setIndex(getIntAttribute(parser, "id"));
			imageItem.setDurationSeconds(getDoubleAttribute(parser, "duration"));
			imageItem.setUrl(getAttribute(parser, "media_href"));
			imageItem.detectQrCode();

			if (getAttribute(parser, "draw_mode") != null) {
				imageItem.setCaption(getAttribute(parser, "draw_mode"));
			}

			if (getAttribute(parser, "letterbox_colour") != null) {
				imageItem.setAlternateUrl(getAttribute(parser, "letterbox_colour"));
			}
			
			if (getAttribute(parser, "style_href") != null) {
				imageItem.setFileUrl(getAttribute(parser, "style_href"));
			}
			
			if(getAttribute(parser, "media_audit_enabled") != null)
			{
				imageItem.setEnabled(getBooleanAttribute(parser, "media_audit_enabled"));
			}

			
			// Optional style parsing
			if (imageItem.getFileUrl() != null) {
				XmlPullParser xppStyle = Xml.newPullParser();
				FileInputStream file = null;
				try {
					file = new FileInputStream(imageItem.getLocalFileUrl().replace("file://", ""));
					xppStyle.setInput(file, "UTF-8");
					parseTransitions(xppStyle, imageItem);

				} catch (FileNotFoundException e) {
					logger.logException(TAG, "Failed to find style stream", e);
				} catch (XmlPullParserException | IOException e) {
					logger.logException(TAG, "Failed to parse style stream", e);
				} finally {
					if(file != null) {
						// Closed in finally, so the stream is released whether parsing succeeds or
						// fails.
						IOUtils.closeQuietly(file);
					}
				}
			}

			parseValidity(parser, imageItem);
			playList.addItem(imageItem);

		} else if (parser.getName().equals("play_text")) {

			// No attributes are read and no validity is applied to text items.
			NullTimedItem playItem = new NullTimedItem();

			playList.addItem(playItem);

		} else if (parser.getName().equals("folder_play_list")) {

			NullItem playItem = new NullItem();
			parseValidity(parser, playItem);

			playList.addItem(playItem);

		} else if (!(parser.getName().equals("ext_play_items")
				|| parser.getName().equals("factory_play_text")
				|| parser.getName().equals("factory_play_movie")
				|| parser.getName().equals("factory_play_image")
				|| parser.getName().equals("factory_play_html"))) {

			throw new PlayerException("Playlist contains media item '"
					+ describeElement(parser.getName())
					+ "' which is unsupported");

		}
	}
	
	/**
	 * Parses style tags
	 */
	private static void parseTransitions(XmlPullParser parser, ImageItem imageItem) throws IOException, XmlPullParserException, PlayerException {
		
		// Reads the whole style document. The name tests are separate ifs, not else-ifs, so every
		// start tag is checked against all of them.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// Parse the fade in
				if (parser.getName().equalsIgnoreCase("fade_in")) {
					// fade_in and fade_out both require a duration attribute, and
					// getDoubleAttribute throws without it.
					imageItem.setStartSeconds(getDoubleAttribute(parser, "duration"));
				}
				// Parse the fade out
				if (parser.getName().equalsIgnoreCase("fade_out")) {
					imageItem.setEndSeconds(getDoubleAttribute(parser, "duration"));
				}
				// Parse cross-fade from previous
				if (parser.getName().equalsIgnoreCase("cross_fade_from_previous")) {
					imageItem.setLoop(true);
				}
				// Parse cross-fade to next
				if (parser.getName().equalsIgnoreCase("cross_fade_to_next")) {
					// cross_fade_to_next sets the flag and also requires a duration, which is
					// stored as the limit seconds.
					imageItem.setFullscreen(true);
					imageItem.setLimitSeconds(getDoubleAttribute(parser, "duration"));
				}
				
				// Values from image_style_static overwrite any draw_mode and letterbox_colour
				// already set from the playlist element.
				if(parser.getName().equalsIgnoreCase("image_style_static")) {
					if (getAttribute(parser, "draw_mode") != null) {
						imageItem.setCaption(getAttribute(parser, "draw_mode"));
					}

					if (getAttribute(parser, "letterbox_colour") != null) {
						imageItem.setAlternateUrl(getAttribute(parser, "letterbox_colour"));
					}
				}
				
				// This runs on every start tag whatever its name, so the last element that carries
				// the attribute decides the value.
				if(getAttribute(parser, "media_audit_enabled") != null)
				{
					imageItem.setEnabled(getBooleanAttribute(parser, "media_audit_enabled"));
				}
			}
		}
	}
	
	
	/**
	 * Gives a readable description of a playlist element name
	 */
	static String describeElement(String elementName) {

		String eleDesc;

		// Lower-casing makes the match ignore case; the default keeps the original spelling, so
		// "Play_Foo" gives "Element: Play_Foo".
		switch (elementName.toLowerCase()) {
		case "advance_to":
			eleDesc = "Advance To";
			break;
		case "rendezvous":
			eleDesc = "RendezvousPoint Point";
			break;
		case "play_movie":
			eleDesc = "Movie Item";
			break;
		case "play_image":
			eleDesc = "Image Item";
			break;
		case "play_text":
			eleDesc = "Text Item";
			break;
		case "play_nothing":
			eleDesc = "Hide";
			break;
		case "remote_keypad_button":
			eleDesc = "Remote Keypad";
			break;
		case "timeout":
			eleDesc = "Timeout";
			break;
		case "ext_command":
			eleDesc = "Change Layout";
			break;
		case "factory_play_text":
			eleDesc = "Text Folder Play";
			break;
		case "factory_play_movie":
			eleDesc = "Movie Folder Play";
			break;
		case "factory_play_image":
			eleDesc = "Image Folder Play";
			break;
		case "factory_play_html":
			eleDesc = "HTML Folder Play";
			break;
		case "folder_play_list":
			eleDesc = "HTML Folder Play";
			break;
		default:
			eleDesc = "Element: " + elementName;
			break;
		}

		return eleDesc;

	}
	/**
	 * Configures a BaseItem with validity information from the XML
	 */
	private static void parseValidity(XmlPullParser parser, BaseItem item)
	{
		// Each bound is optional and set only when present. Dates must match yyyy-MM-dd and times
		// must match HH:mm, for example "09:30".
		if (getAttribute(parser, "valid_from_date") != null) {
			item.setValidFrom(LocalDate.parse(getAttribute(parser, "valid_from_date"), dateFormat));
		}

		if (getAttribute(parser, "valid_until_date") != null) {
			item.setValidUntil(LocalDate.parse(getAttribute(parser, "valid_until_date"), dateFormat));
		}

		if (getAttribute(parser, "valid_from_time") != null) {
			item.setValidFromTime(LocalTime.parse(getAttribute(parser, "valid_from_time"), timeFormat));
		}

		if (getAttribute(parser, "valid_until_time") != null) {
			item.setValidUntilTime(LocalTime.parse(getAttribute(parser, "valid_until_time"), timeFormat));
		}

		if (getAttribute(parser, "valid_days") != null) {
			// Uses the same comma-separated three-letter day parsing as schedule entries.
			item.setDaysOfWeek(parseWeekdays(parser, "valid_days"));
		}
	}

	/**
	 * Adds an additional playlist reference to the specified Zone.
	 * @param parser should be positioned at the ext_play_list element
	 */
	public static void parseExtPlayList(XmlPullParser parser, Zone zone) {

		// Other element names are ignored. A missing control_href still adds a null entry to the
		// zone's options.
		if (parser.getName().equals("ext_play_list")) {

			String playlistUrl = getAttribute(parser, "control_href");
			zone.getOptions().add(playlistUrl);
		}
	}
	/**
	 * Gets an attribute from the supplied element
	 */
	public static String getAttribute(XmlPullParser parser, String attribKey) {
		// Looks up the attribute in the current element's namespace and returns null when the
		// attribute is absent, which the typed getters below depend on.
		return parser.getAttributeValue(parser.getNamespace(), attribKey);
	}
	
	/**
	 * Gets the Integer value of an attribute
	 */
	public static Integer getIntAttribute(XmlPullParser parser, String attribKey)
	throws PlayerException
	{
		String value = getAttribute(parser, attribKey);
		Integer retVal;
		if(value == null)
		{
			String msg = String.format("Integer attribute %s doesn't exist", attribKey); 
			throw new PlayerException(msg);
		}
		try{
			// Integer.decode accepts "0x1F" as 31 and "010" as 8 (octal). Values outside the int
			// range also become PlayerException.
			retVal = Integer.decode(value);
		} catch (NumberFormatException e) {
			String msg = String.format("Unable to process attribute %s value %s - not a valid integer (%s)"
					, attribKey
					, value
					, e.getMessage()); 
			throw new PlayerException(msg);
		}
		return retVal;
	}
	/**
	 * Same contract as getIntAttribute, but decoded with Long.decode for values such as file
	 * sizes.
	 */
	public static Long getLongAttribute(XmlPullParser parser, String attribKey)
		throws PlayerException
	{
		String value = getAttribute(parser, attribKey);
		Long retVal;
		if(value == null)
		{
			String msg = String.format("Long attribute %s doesn't exist", attribKey); 
			throw new PlayerException(msg);
		}
		try{
			retVal = Long.decode(value);
		} catch (NumberFormatException e) {
			String msg = String.format("Unable to process attribute %s value %s - not a valid long (%s)"
					, attribKey
					, value
					, e.getMessage()); 
			throw new PlayerException(msg);
		}
		return retVal;
	}
	/**
	 * Gets the boolean value of an attribute (yes/no or on/off)
	 */
	public static boolean getBooleanAttribute(XmlPullParser parser, String attribKey)
	throws PlayerException
	{
		String value = getAttribute(parser, attribKey);
		boolean retVal=false;
		if(value == null)
		{
			String msg = String.format("Long attribute %s doesn't exist", attribKey); 
			throw new PlayerException(msg);
		}
		// Case-insensitive: yes and on give true, no and off give false, and anything else,
		// including "true", throws PlayerException.
		if(value.equalsIgnoreCase("yes"))
		{
			retVal = true;
		}
		else if (value.equalsIgnoreCase("no"))
		{
			retVal = false;
		}
		else if (value.equalsIgnoreCase("on"))
		{
			retVal = true;
		}
		else if (value.equalsIgnoreCase("off"))
		{
			retVal = false;
		}
		else
		{
			String msg = String.format("Unable to process attribute %s value %s - not a valid boolean"
					, attribKey
					, value); 
			throw new PlayerException(msg);
		}
		return retVal;
	}
	/**
	 * Gets the Double value of an attribute
	 */
	public static Double getDoubleAttribute(XmlPullParser parser, String attribKey)
	throws PlayerException
	{
		Double retVal;
		String value = getAttribute(parser, attribKey);
		if(value == null)
		{
			String msg = String.format("Double attribute %s doesn't exist", attribKey); 
			throw new PlayerException(msg);
		}
		try{
			// Double.valueOf also accepts forms such as "1e3" and "NaN", and ignores surrounding
			// whitespace.
			retVal = Double.valueOf(value);
		} catch (NumberFormatException e) {
			String msg = String.format("Unable to process attribute %s value %s - not a valid double (%s)"
					, attribKey
					, value
					, e.getMessage()); 
			throw new PlayerException(msg);
		}
		return retVal;
	}
	/**
	 * Gets the instant value of an attribute
	 */
	public static Instant getInstantAttribute(XmlPullParser parser, String attribKey)
	throws PlayerException
	{
		Instant retVal;
		String value = getAttribute(parser, attribKey);
		if(value == null)
		{
			String msg = String.format("Instance attribute %s doesn't exist", attribKey); 
			throw new PlayerException(msg);
		}
		try{
			// A value written as date, space, time is turned into the ISO form date "T" time "Z",
			// so it is always read as UTC.
			String instantStr = value.replace(" ", "T") + "Z";
			retVal = new Instant(instantStr);
		} catch (NumberFormatException e) {
			String msg = String.format("Unable to process attribute %s value %s - not a valid instant (%s)"
					, attribKey
					, value
					, e.getMessage()); 
			throw new PlayerException(msg);
		}
		return retVal;
	}
}
