package uk.co.oblero.onelan.player.schedule;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;


import uk.co.oblero.onelan.player.Service.NtpService;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Implements a layout element from the schedule.
 */
public class LayoutItem extends ScheduleItem {

    private String type;
    private String name;
    /**
     * Empty means every day; see getDays.
     */
    private Set<Integer> days = new TreeSet<>();
    private LocalTime start;
    private LocalTime end;
    private Integer duration;
    private Integer step;

    /**
     * This is null until first built. The duration and step setters rebuild it once both are set.
     */
    private Map<LocalTime, LocalTime> occurrenceCache = null;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the specific days of the week that the layout is valid; an empty argument list
     * leaves the days unchanged.
     *
     * @param days the specific days of the week (1 to 7) that the layout is valid.
     */
    public void setDays(Integer... days) {
        // A call with no arguments keeps the previous days.
        if (days.length > 0) {
            this.days.clear();
            this.days.addAll(Arrays.asList(days));
        }
    }

    /**
     * Returns an ordered set of the specific days of the week that the layout is valid.
     *
     * @return the days set, or all days 1 to 7 when none were set.
     */
    public Set<Integer> getDays() {
        Set<Integer> result;
        // When empty, a new set is built on each call, so changes to it are lost. Otherwise the
        // internal set itself is returned.
        if (this.days.isEmpty()) {
            result = new TreeSet<>();
            result.add(1);
            result.add(2);
            result.add(3);
            result.add(4);
            result.add(5);
            result.add(6);
            result.add(7);
        } else {
            result = this.days;
        }
        return result;
    }

    public LocalTime getStart() {
        return start;
    }

    public void setStart(LocalTime start) {
        this.start = start;
    }

    public LocalTime getEnd() {
        return end;
    }

    public void setEnd(LocalTime end) {
        this.end = end;
    }

    /**
     * Sets the length of the layout having been considered 'active' during its schedule.
     *
     * @param duration the length of the layout having been considered 'active' during its schedule.
     */
    public void setDuration(Integer duration) {
        this.duration = duration;
        // The cache is rebuilt only once both duration and step are set. Setting them in either
        // order gives a single build.
        if (!((this.step == null) || (this.duration == null))) {
            this.occurrenceCache = null;
            getOccurrences();
        }
    }

    /**
     * Sets the step size for the layout's schedule.
     *
     * @param step the step size for the layout's schedule.
     */
    public void setStep(Integer step) {
        this.step = step;

        if ((this.step == null) || (this.duration == null)) return;

        this.occurrenceCache = null;
        getOccurrences();
    }

    public boolean isDefaultLayout() {
        return ((isLayout()) && ("default".equalsIgnoreCase(this.name)));
    }

    public boolean isDisplayMute() {
        return "display_mute".equalsIgnoreCase(this.type);
    }

    public boolean isLayout() {
        return "layout".equalsIgnoreCase(this.type);
    }

    public boolean isOnDay(LocalDate day) {
        return (getDays().contains(day.getDayOfWeek()));
    }

    public Map<LocalTime, LocalTime> getOccurrences() {
        // This is built from the clock once and then reused, so occurrences stay tied to the build
        // time until duration or step is set again.
        if (occurrenceCache == null) {
            occurrenceCache = new TreeMap<>();
            // Without both duration and step, the cached map stays empty.
            if ((this.duration == null) || (this.step == null)) return occurrenceCache;
            LocalDateTime s = (this.start == null ? (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).toLocalDateTime(LocalTime.MIDNIGHT) : (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).toDateTime(this.start).toLocalDateTime());
            LocalDateTime e = (this.end == null ? (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).plusDays(1).toLocalDateTime(LocalTime.MIDNIGHT) : (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).toDateTime(this.end).toLocalDateTime());

            while (s.compareTo(e) <= 0) {
                LocalTime os = new LocalTime(s);
                // Each key is an occurrence start, and its value is that start with duration
                // applied.
                LocalTime oe = new LocalTime(s).plusMinutes(this.duration);

                this.occurrenceCache.put(os, oe);

                s = s.plusMinutes(this.step);
            }
        }
        return occurrenceCache;
    }

    public boolean isActiveAt(LocalTime time) {
        boolean result = false;

        // When start equals the queried time, the item counts as active at once, with no end or
        // occurrence check.
        LocalDateTime s = (this.start == null ? (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).toLocalDateTime(LocalTime.MIDNIGHT) : (this.start.equals(time) ? null : (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).toDateTime(this.start).toLocalDateTime()));
        if (s == null) {
            result = true;
        } else {
            LocalDateTime e = (this.end == null ? (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).plusDays(1).toLocalDateTime(LocalTime.MIDNIGHT) : (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).toDateTime(this.end).toLocalDateTime());
            LocalDateTime t = (new LocalDate(NtpService.getInstance().getCurrentTimeMillis())).toLocalDateTime(time);
            result = ((s.isBefore(t)) && (e.isAfter(t)));
            // If both step and duration are set, the time must also fall inside an occurrence or
            // match its start or end exactly.
            if ((result) && ((this.step != null) && (this.duration != null))) {
                result = false;
                for (Map.Entry<LocalTime, LocalTime> occurance : getOccurrences().entrySet()) {
                    if (((!occurance.getKey().isBefore(time)) ||
                            (!occurance.getValue().isAfter(time)))
                            && (!occurance.getKey().equals(time))
                            && (!occurance.getValue().equals(time))) continue;
                    result = true;
                    break;
                }
            }
        }


        return result;
    }

    /**
     * Compares layout items by their start and then their end time.
     *
     * @param b layout item to compare to.
     * @return a negative number, zero or a positive number depending on relation.
     */
    public int compareTo(LayoutItem b) {
        // A null argument orders after this item, and an item with a start orders before one
        // without.
        if (b == null) {
            return -1;
        } else if ((this.getStart() != null) && (b.getStart() == null)) {
            return -1;
        } else if (this.getStart() == null && b.getStart() != null) {
            return 1;
        }
        if (this.getStart() != null) {
            // Here b is the receiver, while the end comparison below uses this, so start and end
            // sort in opposite directions.
            int compare = b.getStart().compareTo(this.getStart());
            if (compare != 0) {
                return compare;
            }
        }

        if ((this.getEnd() != null) && (b.getEnd() == null)) {
            return -1;
        } else if (this.getEnd() == null && b.getEnd() != null) {
            return 1;
        }
        if (this.getEnd() != null) {
            int diff = this.getEnd().compareTo(b.getEnd());
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * isAdHocRedirect method determines if the current layout is an ad hoc redirect.
     *
     * @return true if the layout is ad hoc redirect otherwise false.
     */
    public boolean isAdHocRedirect() {

        String path = getPath();
        if (path.startsWith("ntb_redirect:")) {
            path = path.replace("ntb_redirect:", "");

            while (path.startsWith("/")) {
                path = path.substring(1);
            }

            if (path.toLowerCase().startsWith("config/ad_hoc"))
                return true;
        }
        return false;
    }
}
