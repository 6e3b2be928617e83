/*
 * Holds a schedule's items and metadata and answers what the current date and time select, with
 * both read from NtpService. findActiveLayout starts from the default layout and replaces it with
 * any non-default layout that is active today and now, using LayoutItem.compareTo to choose among
 * overlaps and skipping ad hoc redirects. getFileName reports the file name of that choice.
 * isAudioUnmuted and isDisplayOn scan audio_mute and display_mute items to decide the sound and
 * screen state.
 */
package uk.co.oblero.onelan.player.schedule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import uk.co.oblero.onelan.player.Service.NtpService;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class Schedule {

    /**
     * Final, but getItems returns this same list, so callers fill the schedule by adding to it
     * directly.
     */
    private final List<ScheduleItem> items;

    private int scheduleId;

    private String name;

    private LocalDateTime validFrom;

    private LocalDateTime validUntil;

    private int nextEntryId;

    private ConditionalPlay conditionalPlay;

    public Schedule() {
        this.items = new ArrayList<>();
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Returns null when no layout is active and there is no default. Otherwise File.getName drops
     * the directories, so "a/b/c.xml" gives "c.xml".
     */
    public String getFileName() {
        final LayoutItem item = findActiveLayout();
        return (item == null ? null : new File(item.getPath()).getName());
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public LocalDateTime getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(LocalDateTime validUntil) {
        this.validUntil = validUntil;
    }

    public void setNextEntryId(int nextEntryId) {
        this.nextEntryId = nextEntryId;
    }

    public List<ScheduleItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Find and return the layout that is currently active in this schedule.
     */
    public LayoutItem findActiveLayout() {
        // The default layout is the starting point, so it is returned when nothing else is active
        // now.
        LayoutItem activeLayout = findDefaultLayout();

        LocalDate today = new LocalDate(NtpService.getInstance().getCurrentTimeMillis());
        LocalTime now = new LocalTime(NtpService.getInstance().getCurrentTimeMillis());

        for (ScheduleItem item : getItems()) {
            if (!(item instanceof LayoutItem)) continue;

            LayoutItem layoutItem = (LayoutItem) item;
            // Default layouts are skipped because the starting point already covers them.
            if (!layoutItem.isLayout() || layoutItem.isDefaultLayout()) continue;

            if ((layoutItem.isOnDay(today)) && (layoutItem.isActiveAt(now))) {
                // activeLayout.compareTo(candidate) is positive when the candidate starts later,
                // so a 10:00 start replaces a 09:00 start. With equal starts, the layout that ends
                // earlier wins. A layout with a start beats one without, and a default layout is
                // always replaced.
                if ((!layoutItem.isAdHocRedirect()) && ((activeLayout == null) || (activeLayout.compareTo(layoutItem) > 0) || (activeLayout.isDefaultLayout()))) {
                    activeLayout = layoutItem;
                }
            }
        }

        return activeLayout;
    }

    /**
     * Find and return the 'default' item for this schedule, should be one but if there are more
     * then will just return first one.
     */
    public LayoutItem findDefaultLayout() {
        LayoutItem defaultLayoutItem = null;
        for (ScheduleItem item : getItems()) {
            if (item instanceof LayoutItem) {
                LayoutItem layoutItem = (LayoutItem)item;
                if(layoutItem.isDefaultLayout()){
                    defaultLayoutItem = layoutItem;
                    // Breaking here means the first default in list order wins if there are
                    // several.
                    break;
                }
            }
        }
        return defaultLayoutItem;
    }

    /**
     * Checks the first audio_mute item of the schedule.
     *
     * @return true if its path ends with unmute.xml otherwise false, the default is false.
     */
    public boolean isAudioUnmuted() {
        boolean isAudioUnmuted = false;
        for (ScheduleItem item : getItems()) {
            if (!(item instanceof LayoutItem)) continue;
            LayoutItem layoutItem = (LayoutItem) item;
            // Every LayoutItem reaching this line needs a non-null type, because equalsIgnoreCase
            // is called on it.
            if (!layoutItem.getType().equalsIgnoreCase("audio_mute")) continue;
            // Only the first audio_mute item counts, whether or not it is active now. A path
            // ending in "unmute.xml" gives true and one ending in "mute.xml" gives false.
            isAudioUnmuted = layoutItem.getPath().endsWith("unmute.xml");
            break;
        }

        return isAudioUnmuted;
    }

    /**
     * Is the display on/off? This is based on the display_mute items active now, the last one
     * ending with display_off.xml or display_on.xml decides.
     *
     * @return true if display on otherwise false the default is true.
     */
    public boolean isDisplayOn() {
        // Starts as true, and every active display_mute item overrides the value in list order, so
        // the last matching item decides.
        boolean isDisplayOn = true;
        LocalDate today = new LocalDate(NtpService.getInstance().getCurrentTimeMillis());
        LocalTime now = new LocalTime(NtpService.getInstance().getCurrentTimeMillis());

        for (ScheduleItem item : getItems()) {
            if (!(item instanceof LayoutItem)) continue;

            LayoutItem layoutItem = (LayoutItem) item;
            if (!layoutItem.isDisplayMute()) continue;
            if(!layoutItem.isOnDay(today)) continue;
            if(!layoutItem.isActiveAt(now)) continue;

            // A path ending in neither suffix leaves the current value unchanged.
            if (layoutItem.getPath().endsWith("display_off.xml")) {
                isDisplayOn = false;
            } else if (layoutItem.getPath().endsWith("display_on.xml")) {
                isDisplayOn = true;
            }
        }

        return isDisplayOn;
    }

    public ConditionalPlay getConditionalPlay() {
        return conditionalPlay;
    }

    public void setConditionalPlay(ConditionalPlay conditionalPlay) {
        this.conditionalPlay = conditionalPlay;
    }

    @Override
    public String toString() {
        return "Schedule{" +
                "scheduleID=" + scheduleId +
                ", name='" + name + '\'' +
                ", validFrom=" + validFrom +
                ", validUntil=" + validUntil +
                ", nextEntryID=" + nextEntryId +
                ", scheduleItems=" + items +
                ", conditionalPlay="+conditionalPlay +
                '}';
    }
}
