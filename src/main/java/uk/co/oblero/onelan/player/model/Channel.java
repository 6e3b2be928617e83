package uk.co.oblero.onelan.player.model;

import com.google.common.base.Strings;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.layout.Layout;
import uk.co.oblero.onelan.player.schedule.Schedule;
import uk.co.oblero.onelan.playercommons.common.ChannelDescriptor;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.Instant;
import org.joda.time.LocalDate;

/**
 * The lists are final and their getters hand them out live, so callers fill and change them in
 * place.
 */
public class Channel implements Serializable {

    private final PlayerLogger log = PlayerLogger.getInstance();

    private final String logTag = LogCategories.LogCategory.CHANNEL.toString();

    private String name;

    private String channelId;

    private Instant date =  null;

    private String description;

    private final List<ChannelDescriptor> items = new ArrayList<>();

    private final List<Schedule> schedules = new ArrayList<>();

    private final List<Layout> layouts = new ArrayList<>();

    private final List<ChannelTag> overrides = new ArrayList<>();

    private int channelNumber;

    private long durationOffset;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Instant getDate() {
        return date;
    }

    public void setDate(Instant date) {
        this.date = date;
    }

    public final List<ChannelDescriptor> getItems() {
        return items;
    }

    public List<Layout> getLayouts() {
        return layouts;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public List<ChannelTag> getOverrides() {
        return overrides;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    /**
     * This is one more than the item count, e.g. 3 items give 4 slots.
     */
    public int getSlotCount() {
        return items.size() + 1;
    }

    /**
     * Sum of each item's getUpdated() plus durationOffset, e.g. items of 100 and 250 with an
     * offset of 0 give 350.
     */
    public long getTotalDuration() {
        int totalDuration = 0;

        for (ChannelDescriptor i : getItems()) {
            totalDuration += i.getUpdated();
        }

        return totalDuration + durationOffset;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *  Answers the {@link Schedule} that should be played at the current time
     *  (based on the NTP-adjusted system time)
     */
    public Schedule findCurrentSchedule() {

        // Shadows the CHANNEL field, so these messages log under LAYOUT_MANAGER instead.
        final String logTag = LogCategory.LAYOUT_MANAGER.toString();

        Instant rightNow = new Instant(NtpService.getInstance().getCurrentTimeMillis());

        log.logDebug(logTag, "Finding current schedule for right now (" + rightNow + ")");

        Schedule currentSchedule;

        // if there's only one schedule, then use it -- no exceptions.
        if (getSchedules().size() == 1) {
            log.logDebug(logTag, "Only one schedule found - returning the only schedule in this Channel");
            currentSchedule = getSchedules().get(0);
        } else {
            log.logDebug(logTag, "Multiple schedules were found, trying to pick the most appropriate schedule");
            // The first schedule is the fallback. With no schedules at all, get(0) throws
            // IndexOutOfBoundsException here.
            currentSchedule = getSchedules().get(0);

            // Returns the first later schedule whose window covers now and whose conditional play,
            // if any, is satisfied. The first schedule is never returned from inside the loop.
            for (Schedule s : getSchedules()) {

                // A schedule without validFrom or validUntil gets a bound derived from the current
                // time instead.
                Instant validFrom = new LocalDate(NtpService.getInstance().getCurrentTimeMillis()).toDateTimeAtStartOfDay().toInstant();

                if (s.getValidFrom() != null) {
                    validFrom = s.getValidFrom().toDateTime().toInstant();
                }

                Instant validUntil = new LocalDate(NtpService.getInstance().getCurrentTimeMillis()).plusDays(1).toDateTimeAtStartOfDay().toInstant();

                if (s.getValidUntil() != null) {
                    validUntil = s.getValidUntil().toDateTime().toInstant();
                }

                log.logDebug(logTag, String.format("Checking schedule - From: %s To: %s Today: %s",
                        validFrom, validUntil, rightNow));

                if (rightNow.isAfter(validFrom) && rightNow.isBefore(validUntil)) {
                    if (s.getConditionalPlay() != null) {
                        boolean conditionalPlay = s.getConditionalPlay().isConditionMet();

                        if (conditionalPlay) {
                            if (!s.equals(currentSchedule)) {
                                return s;
                            }
                        }
                    } else {
                        if (!s.equals(currentSchedule)) {
                            return s;
                        }
                    }
                }
            }
        }
        return currentSchedule;
    }

    /**
     *  Answers the {@link Layout} that should be played at the current time.
     *  If there's more than one schedule, this will attempt to figure out which one
     *  is the cannonical schedule to use at the current point in time.
     */
    public Layout findCurrentLayout() {
        final String logTag = LogCategory.LAYOUT_MANAGER.toString();
        // first find the correct schedule and then find the appropriate layout file.
        Schedule currentSchedule = findCurrentSchedule();

        // Only reachable when the schedule list holds null at index 0.
        if (currentSchedule == null) {
            log.logError(logTag, "Failed to find a valid schedule for right now");
            return null;
        }

        return findLayoutFor(currentSchedule);
    }

    /**
     * Find the layout for a given schedule, answering an instance of the matching layout,
     * or NULL
     * @param aSchedule the desired Schedule
     * @return the matching layout, or NULL if none matches
     */
    public Layout findLayoutFor(Schedule aSchedule) {
        final String logTag = LogCategory.LAYOUT_MANAGER.toString();

        // A null aSchedule throws NullPointerException here.
        String defaultLayoutFileName = aSchedule.getFileName();

        log.logDebug(logTag, String.format("Default layout file found for schedule '%s': %s", aSchedule.getName(), defaultLayoutFileName));

        // check if there are any layouts already, otherwise set current layout to null
        if (!getLayouts().isEmpty()) {
            // if the default layout filename is empty, just take the first layout after all.
            if (Strings.isNullOrEmpty(defaultLayoutFileName)) {
                log.logDebug(logTag, "Default layout file was empty, defaulting to first layout");
                return getLayouts().get(0);
            } else {
                log.logDebug(logTag, "Default layout file not empty and multiple layouts found, looking for the correct layout");
            }

            // The first layout whose description ends the file name wins, e.g. "layouts/main.xml"
            // matches "main.xml". An empty description matches any name.
            for (Layout currentLayout : getLayouts()) {
                if (defaultLayoutFileName.endsWith(currentLayout.getDescription())) {
                    log.logDebug(logTag, "Found correct layout: " + currentLayout.getTitle());
                    return currentLayout;
                }
            }
        } else {
            log.logError(logTag, "This channel has no layouts!");
        }

        log.logError(logTag, "Couldn't find a layout for this channel");
        return null;
    }

    /**
     * Matches each item's channel file name (path.md5.channel), ignoring case. A null aName throws.
     * The length check skips equalsIgnoreCase for names that cannot match.
     */
    public ChannelDescriptor findItemByName(String aName) {
        for (ChannelDescriptor item : items) {
            String channelId = item.channelFile();

            if (aName.length() == channelId.length()) {
                if (channelId.equalsIgnoreCase(aName)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     *  Answers whether or not this {@link Channel} contains a given
     *  {@link ChannelDescriptor}
     */
    public boolean containsItem(ChannelDescriptor aSlot) {
        // Relies on ChannelDescriptor.equals, giving the same result as items.contains(aSlot).
        for (ChannelDescriptor slot : items) {
            if (slot.equals(aSlot)) {
                return true;
            }
        }
        return false;
    }
}
