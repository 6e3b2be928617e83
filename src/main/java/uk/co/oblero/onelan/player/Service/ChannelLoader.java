/*
 * Builds a Channel from a channel directory on disk by reading its XML files with Android pull
 * parsers. loadChannel runs the steps in a fixed order: the channel control file first, which
 * creates the Channel, then the schedule, the layouts, the playlist files named by each zone's
 * options, and the colours last; every step adds to that same Channel, and the first failed Result
 * is returned at once. Each loader opens its own stream, hands tag events to XmlConfigParser and
 * closes the stream in a finally block. A PlayerException carries its message into the failure,
 * while IO or XML errors are logged with the exception and a generic message is returned.
 */
package uk.co.oblero.onelan.player.Service;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.ChannelTag;
import uk.co.oblero.onelan.player.model.PlayerException;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.XmlConfigParser;
import uk.co.oblero.onelan.player.model.playlist.Playlist;
import uk.co.oblero.onelan.player.layout.Layout;
import uk.co.oblero.onelan.player.layout.Zone;
import uk.co.oblero.onelan.player.schedule.Schedule;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.IOUtils;

public class ChannelLoader {

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * Public so other code can find the control file, and resolved under the channel root through
     * File(parent, child), so the leading slash is taken as part of a path beneath that root.
     */
    public static final String CHANNEL_CONTROL_FILENAME = "/control/channel_control.xml";

    private static final String SCHEDULE_FILENAME = "/control/channel/active/schedule.xml";

    /**
     * Channel-level log category; loadSchedule and loadLayouts log under the layout manager
     * category instead.
     */
    private static final String TAG = LogCategory.CHANNEL.toString();

    /**
     * Loads a channel from storage
     *
     * @param channelRootDir The root directory of the channel
     * @return The result holding the loaded channel
     */
    public static Result<Channel> loadChannel(File channelRootDir) {
        // A missing root, or a root that is a plain file, is reported as having no active channel
        // rather than as a parse error.
        if (!channelRootDir.exists() || !channelRootDir.isDirectory())
            return Result.failureAndLog(TAG, "No currently Active Channel. Please see the logs and main menu for more information.");

        /* Load the Channel Control XML */
        File channelControlFile = new File(channelRootDir, CHANNEL_CONTROL_FILENAME);
        // This step must come first, because it is the only one that creates the Channel that the
        // later steps fill in.
        Result<Channel> channelResult = loadChannelControl(channelControlFile);

        if (!channelResult.isSuccess())
            return channelResult;

        Channel activeChannel = channelResult.getObject();

        /* Load the Schedule XML */
        File scheduleControlFile = new File(channelRootDir, SCHEDULE_FILENAME);
        // Only the message of a failure is carried forward; by this point the channel already
        // holds partial data, but it is not returned.
        final Result<Void> scheduleResult = loadSchedule(scheduleControlFile, activeChannel);
        if (!scheduleResult.isSuccess())
            return Result.failure(scheduleResult.getMessage());

        /* Load the Layouts XML */
        final Result<Void> layoutsResult = loadLayouts(channelRootDir, activeChannel);
        // If the layouts fail, no playlists are read, since the zones to walk come from the
        // layouts.
        if (!layoutsResult.isSuccess())
            return Result.failure(layoutsResult.getMessage());

        /* Parse all the playlist XML that layouts point towards */
        for (Layout layout : activeChannel.getLayouts())
            for (Zone zone : layout.getZones())
                for (String playlistFileName : zone.getOptions()) {
                    // Removes every occurrence of "file:", so an option "file:playlists/a.xml"
                    // becomes "playlists/a.xml", resolved against the channel root.
                    playlistFileName = playlistFileName.replace("file:", "");
                    final File playlistFile = new File(channelRootDir, playlistFileName);
                    // A missing playlist file stops the whole load, even if other zones are fine.
                    if (!playlistFile.exists() || !playlistFile.isFile())
                        return Result.failure("Playlist file does not exist: " + playlistFile.getAbsolutePath());

                    // Each option adds one playlist to its zone, so a zone with three options gets
                    // three playlists in option order.
                    final Result<Void> playlistResult = loadPlaylist(playlistFile, zone, layout);
                    if (!playlistResult.isSuccess())
                        return Result.failure(playlistResult.getMessage());
                }

        /* Load the Colours XML */
        final Result<Void> coloursResult = loadColours(channelRootDir, activeChannel);
        // colours.xml is required: if it is missing, the FileNotFoundException is caught in
        // loadColours and the whole load fails here.
        if (!coloursResult.isSuccess())
            return Result.failure(coloursResult.getMessage());

        return Result.success(activeChannel);
    }

    /**
     * Load a playlist and add it to the zone.
     * @param playlistFile The playlist file we are going to load.
     * @param zone The zone which will house the playlist.
     * @param layout The layout which houses the zone.
     * @return The result of this operation.
     */
    public static Result<Void> loadPlaylist(File playlistFile, Zone zone, Layout layout) {
        // Declared outside the try so the finally block can close the reader on every path.
        FileReader fileReader = null;
        Playlist playlist = null;
        try {
            fileReader = new FileReader(playlistFile);
            XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setInput(fileReader);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // The first start tag of the document creates the playlist; every later start tag is
            // handed to parsePlaylistItem as an item of that playlist.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                // Because the parser is passed along, the XmlConfigParser calls may themselves
                // advance it past further events.
                if (playlist == null)
                    playlist = XmlConfigParser.parsePlayList(parser);
                else
                    XmlConfigParser.parsePlaylistItem(parser, playlist);
            }
            // Check that the parser actually parsed the playlist
            if (playlist != null) {
                // Reset happens before the playlist is added, so the zone never holds one in a
                // mid-play state.
                playlist.reset();   // Set the playlist to its initial playing state
                zone.getElements().add(playlist);
                return Result.emptySuccess();
            }
            // Reached only when the document has no start tag at all, or parsePlayList returned
            // null; the zone is left unchanged.
            return Result.failure("Failed to parse playlist");
        } catch (PlayerException ex) {
            return Result.failureAndLog(TAG, "Unable to process Playlist file from Zone " +
                    zone.getName() + " in Layout '" + layout.getTitle() + "' - " +
                    ex.getMessage());
        } catch (IOException | XmlPullParserException ex) {
            logger.logException(TAG, "Failure in parsing the channel control xml file: " + playlistFile.getAbsolutePath(), ex);
            return Result.failure("Unable to parse the Playlist file. Please see logs for more information.");
        } finally {
            // closeQuietly swallows any error from closing, so a close failure never replaces the
            // result already returned.
            if (fileReader != null) IOUtils.closeQuietly(fileReader);
        }
    }

    /**
     * Load and validate the channel_control.xml (CHANNEL_CONTROL_FILENAME)
     *
     * @param controlFile - The file object pointing to the channel control file
     * @return The result of the Channel parsing
     */
    public static Result<Channel> loadChannelControl(File controlFile) {
        // Checked before opening, so a missing file gives a failure naming its path instead of a
        // logged IO exception.
        if (!controlFile.exists() || !controlFile.isFile())
            return Result.failureAndLog(TAG,
                    String.format("Channel control file doesn't exist: %s",
                            controlFile.getAbsolutePath()));

        Channel epgChannel = null;

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(controlFile);

            XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, "UTF-8");

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and other unnamed events, so both start and end tags
                // reach XmlConfigParser here.
                if (parser.getName() == null)
                    continue;

                // The first named event, normally the root start tag, goes to parseChannel; if
                // that returns null, the next named event is tried the same way.
                if (epgChannel == null)
                    epgChannel = XmlConfigParser.parseChannel(parser);
                else
                    XmlConfigParser.parseFileEntry(parser, epgChannel);
            }
            // A document with no named events, or in which parseChannel never returned a Channel,
            // ends in this failure.
            return epgChannel != null ?
                    Result.success(epgChannel) :
                    Result.failure("Unable to parse channel - check logs for errors");

        } catch (PlayerException ex) {
            return Result.failureAndLog(TAG,
                    "Unable to process Channel - " +
                            ex.getMessage());
        } catch (IOException | XmlPullParserException ex) {
            // Only logged here; control then leaves the try block and reaches the generic failure
            // after the finally block.
            logger.logException(TAG,
                    "Failure in parsing Channel Control file: " + controlFile.getAbsolutePath(),
                    ex);
        } finally {
            if (inputStream != null) IOUtils.closeQuietly(inputStream);
        }
        return Result.failure("Unable to read Channel Control file. " +
                "Please see logs for more information.");
    }

    /**
     * Load the schedule for the channel
     *
     * @param scheduleFile The schedule XML file
     * @param channel The channel receiving the schedules
     * @return The result of this operation
     */
    public static Result<Void> loadSchedule(File scheduleFile, Channel channel) {
        // Schedule messages are logged under the layout manager category, not under TAG.
        final String CATEGORY = LogCategory.LAYOUT_MANAGER.toString();

        if (!scheduleFile.exists() || !scheduleFile.isFile())
            return Result.failureAndLog(CATEGORY,
                    String.format("Schedule file doesn't exist: %s", scheduleFile.getAbsolutePath()));

        FileInputStream inputStream = null;
        Result<Void> result;
        try {
            inputStream = new FileInputStream(scheduleFile);

            XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, "UTF-8");

            Schedule schedule = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {

                // Only start and end tags matter; text, comments and other events are skipped.
                if (parser.getEventType() != XmlPullParser.START_TAG && parser.getEventType() != XmlPullParser.END_TAG)
                    continue;

                // A closing "schedule" tag ends the schedule being built: it is stored on the
                // channel and cleared, so the next start tag begins a new one. Other end tags are
                // skipped.
                if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("schedule")) {
                        channel.getSchedules().add(schedule);
                        schedule = null;
                    }
                    continue;
                }

                if (parser.getName() == null)
                    continue;

                // The description is taken from the first "calendar" element with a non-empty
                // type, and only while the channel has no description yet. That element is then
                // also passed on to the schedule parsing below.
                if (Strings.isNullOrEmpty(channel.getDescription()) &&
                        parser.getName().equals("calendar")) {
                    String description;
                    if (!Strings.isNullOrEmpty(description = XmlConfigParser.parseCalendarType(parser)))
                        channel.setDescription(description);
                }

                // While no schedule is open, a start tag goes to parseSchedule; once one is open,
                // later start tags go to parseScheduleChild until the closing "schedule" tag.
                if (schedule == null)
                    schedule = XmlConfigParser.parseSchedule(parser);
                else
                    XmlConfigParser.parseScheduleChild(parser, schedule);
            }

            // A schedule still open at the end of the document is kept too. For example, a file
            // with two closed schedule elements leaves schedule null here with two entries in the
            // list, so the result is success.
            if (schedule != null) {
                channel.getSchedules().add(schedule);
                result = Result.emptySuccess();
            } else if (channel.getSchedules().isEmpty())
                result = Result.failure("Schedule failed to parse properly");
            else
                result = Result.emptySuccess();
        } catch (PlayerException ex) {
            result = Result.failureAndLog(CATEGORY,
                    "Unable to process Schedule XML: " + scheduleFile.getAbsolutePath() + " - " + ex.getMessage());
        } catch (IOException | XmlPullParserException ex) {
            logger.logException(CATEGORY, "Failure to parse Schedule XML file: " + scheduleFile.getAbsolutePath(), ex);
            result = Result.failure("Unable to parse Schedule file. Please see logs for more information");
        } finally {
            if (inputStream != null) IOUtils.closeQuietly(inputStream);
        }
        // Logs the outcome of every path, success or failure, before returning.
        logger.logDebug("Schedule!", result.toString());
        return result;
    }

    /**
     * Reads every .xml file in control/layout, builds one Layout per file with its zones and
     * external playlists, and adds each one to the channel. It stops at the first file that fails;
     * layouts already added stay on the channel.
     */
    public static Result<Void> loadLayouts(File channelDir, Channel channel) {
        final String CATEGORY = LogCategory.LAYOUT_MANAGER.toString();

        File layoutDir = new File(new File(channelDir, "control"), "layout");
        // Only existence is checked; if the path is a file, listFiles returns null and the check
        // below reports that no layout files were found.
        if (!layoutDir.exists())
            return Result.failureAndLog(CATEGORY,
                    "Unable to load Layouts as required Layout directory not found: " + layoutDir.getAbsolutePath());

        logger.logDebug(CATEGORY, "Searching for Layout XML files in " + layoutDir.toString() + "...");
        // The match is case-sensitive, so "A.XML" is skipped. File.listFiles guarantees no order,
        // so the order of the layouts on the channel follows whatever order it returns.
        File[] layoutFiles = layoutDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".xml");
            }
        });

        if (layoutFiles == null || layoutFiles.length == 0) {
            return Result.failureAndLog(CATEGORY,
                    "Unable to load Layout list and no Layout XML files found in " +
                            layoutDir.getAbsolutePath());
        }
        logger.logDebug(CATEGORY, "Found " + layoutFiles.length +
                " Layout XML files.  Attempting to process each Layout file...");

        // Process all of the layout files in the path.
        for (File layoutFile : layoutFiles) {
            // Declared for each file, so every layout file is parsed with its own stream, layout
            // and result.
            FileInputStream inputStream = null;
            Layout layout = null;
            Result<Void> result;
            try {
                logger.logDebug(CATEGORY, "Attempting to process Layout file " +
                        layoutFile.getAbsolutePath() + "...");

                final XmlPullParser parser = android.util.Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                inputStream = new FileInputStream(layoutFile);
                parser.setInput(inputStream, "UTF-8");

                // Holds the most recently parsed zone, so that later start tags can be offered to
                // parseExtPlayList for it.
                Zone parseZone = null;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    /* Parse layout */
                    if (layout == null)
                        layout = XmlConfigParser.parseLayout(parser, layoutFile.getName());

                    /* Parse external playlist */
                    if (layout != null) {
                        // Each start tag is first offered as an external playlist of the current
                        // zone and then offered again to parseZone as a possible new zone.
                        if (parseZone != null)
                            XmlConfigParser.parseExtPlayList(parser, parseZone);


                        /* Parse zones */
                        Zone zone = XmlConfigParser.parseZone(parser, layout);
                        // A new zone replaces the current one, so later playlist tags attach to it
                        // rather than to earlier zones.
                        if (zone != null)
                            parseZone = zone;

                        /* keep to throw an exception if soundtrack element found. No sound supported!*/
                        if (parser.getName().equals("soundtrack"))
                            throw new PlayerException(
                                    String.format("Unsupported 'soundtrack' property found in Layout '%s'",
                                            layout.getTitle()));
                    }
                }
                // A layout is added only after its whole file has been parsed without error, so a
                // failing file never leaves a partial layout on the channel.
                if (layout != null) {
                    logger.logInfo(CATEGORY, "Successfully processed Layout name '" + layout.getTitle() + "'");
                    channel.getLayouts().add(layout);
                    result = Result.emptySuccess();
                } else
                    result = Result.failure("Layout failed to parse");
            } catch (PlayerException ex) {
                result = Result.failureAndLog(CATEGORY,
                        "Unable to process Layout XML: " + layoutFile.getName() + " - " + ex.getMessage());
            } catch (IOException | XmlPullParserException ex) {
                logger.logException(CATEGORY, "Failure in processing Layout XML file: " + layoutFile.getAbsolutePath(), ex);
                result = Result.failure("Unable to parse Layout XML. Please see logs for more information");
            } finally {
                if (inputStream != null) IOUtils.closeQuietly(inputStream);
            }
            // The first failing file ends the loop and its result is returned; later files are
            // never read.
            if (!result.isSuccess())
                return result;
        }
        // all layouts were considered to parse properly
        return Result.emptySuccess();
    }

    /**
     * Load the colours associated with this channel.
     *
     * @param channelDir The root dir of the channel
     * @return A result with no object passed.
     */
    private static Result<Void> loadColours(File channelDir, Channel channel) {
        // The colours path is control/colours.xml under the channel root.
        File channelControlDirectory = new File(channelDir, "control");
        File channelColoursFile = new File(channelControlDirectory, "colours.xml");

        FileInputStream inputStream = null;
        try {
            final XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            inputStream = new FileInputStream(channelColoursFile);
            parser.setInput(inputStream, "UTF-8");

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                // The match ignores case, so "Colour" and "COLOUR" elements are read as well;
                // other elements are skipped.
                if (parser.getName().equalsIgnoreCase("colour")) {
                    ChannelTag tag = new ChannelTag();
                    // The attributes are mapped across: id becomes the tag name, name becomes its
                    // kind and value becomes its value. A missing attribute gives null.
                    tag.setName(parser.getAttributeValue(null, "id"));
                    tag.setKind(parser.getAttributeValue(null, "name"));
                    tag.setValue(parser.getAttributeValue(null, "value"));
                    // Every colour element is added as an override, duplicates included, in
                    // document order.
                    channel.getOverrides().add(tag);
                }
            }
            // Succeeds even when the file contains no colour elements.
            return Result.emptySuccess();
        } catch (IOException | XmlPullParserException ex) {
            logger.logException(TAG,
                    "Failure in parsing colour xml file: " + channelColoursFile.getAbsolutePath(),
                    ex);
            return Result.failure("Unable to parse colours. Please see logs for more information.");
        } finally {
            if (inputStream != null) IOUtils.closeQuietly(inputStream);
        }
    }
}
