/*
 * A concrete schedule item with nothing beyond the inherited path.
 */
package uk.co.oblero.onelan.player.schedule;

public class DefaultScheduleItem extends ScheduleItem {

    public DefaultScheduleItem() {
    }

}
