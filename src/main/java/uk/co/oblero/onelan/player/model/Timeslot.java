/*
 * Plain mutable bean pairing a Joda DateTime period with a name and a label; fields start null and
 * nothing checks them, so any getter may return null.
 */
package uk.co.oblero.onelan.player.model;

import org.joda.time.DateTime;


public class Timeslot {

    private DateTime period;

    private String name;

    private String label;

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        this.period = period;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
