package uk.co.oblero.onelan.player.schedule;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.b.a.m;
import org.b.a.n;
import org.b.a.o;

import uk.co.oblero.onelan.player.Service.NtpService;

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
    private o start;
    private o end;
    private Integer duration;
    private Integer step;

    /**
     * This is null until first built. The duration and step setters rebuild it once both are set.
     */
    private Map<o, o> occurrenceCache = null;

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

    public o getStart() {
        return start;
    }

    public void setStart(o start) {
        this.start = start;
    }

    public o getEnd() {
        return end;
    }

    public void setEnd(o end) {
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

    public boolean isOnDay(m day) {
        return (getDays().contains(day.g()));
    }

    public Map<o, o> getOccurrences() {
        // This is built from the clock once and then reused, so occurrences stay tied to the build
        // time until duration or step is set again.
        if (occurrenceCache == null) {
            occurrenceCache = new TreeMap<>();
            // Without both duration and step, the cached map stays empty.
            if ((this.duration == null) || (this.step == null)) return occurrenceCache;
            n s = (this.start == null ? (new m(NtpService.getInstance().getCurrentTimeMillis())).a(o.a) : (new m(NtpService.getInstance().getCurrentTimeMillis())).b(this.start).m_());
            n e = (this.end == null ? (new m(NtpService.getInstance().getCurrentTimeMillis())).b(1).a(o.a) : (new m(NtpService.getInstance().getCurrentTimeMillis())).b(this.end).m_());

            while (s.a(e) <= 0) {
                o os = new o(s);
                // Each key is an occurrence start, and its value is that start with duration
                // applied.
                o oe = new o(s).b(this.duration);

                this.occurrenceCache.put(os, oe);

                s = s.c(this.step);
            }
        }
        return occurrenceCache;
    }

    public boolean isActiveAt(o time) {
        boolean result = false;

        // When start equals the queried time, the item counts as active at once, with no end or
        // occurrence check.
        n s = (this.start == null ? (new m(NtpService.getInstance().getCurrentTimeMillis())).a(o.a) : (this.start.equals(time) ? null : (new m(NtpService.getInstance().getCurrentTimeMillis())).b(this.start).m_()));
        if (s == null) {
            result = true;
        } else {
            n e = (this.end == null ? (new m(NtpService.getInstance().getCurrentTimeMillis())).b(1).a(o.a) : (new m(NtpService.getInstance().getCurrentTimeMillis())).b(this.end).m_());
            n t = (new m(NtpService.getInstance().getCurrentTimeMillis())).a(time);
            result = ((s.c(t)) && (e.b(t)));
            // If both step and duration are set, the time must also fall inside an occurrence or
            // match its start or end exactly.
            if ((result) && ((this.step != null) && (this.duration != null))) {
                result = false;
                for (Map.Entry<o, o> occurance : getOccurrences().entrySet()) {
                    if (((!occurance.getKey().c(time)) ||
                            (!occurance.getValue().b(time)))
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
            int compare = b.getStart().a(this.getStart());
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
            int diff = this.getEnd().a(b.getEnd());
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
