package uk.co.oblero.onelan.player.model;

import org.b.a.b_2;

/**
 * Mutable holder for a period, name and label. Every field stays null until its setter runs.
 */
public class Timeslot {

    private b_2 period;

    private String name;

    private String label;

    public b_2 getPeriod() {
        return period;
    }

    public void setPeriod(b_2 period) {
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
