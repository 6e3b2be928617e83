/*
 * Abstract base for schedule entries, holding only a settable path string.
 */
package uk.co.oblero.onelan.player.schedule;

public abstract class ScheduleItem {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
