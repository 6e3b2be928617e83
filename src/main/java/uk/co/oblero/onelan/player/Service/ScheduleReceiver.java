/*
 * Routes two custom broadcast actions to the schedule alarms singleton: one resets the schedule,
 * and the other resets playback.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.oblero.onelan.playercommons.common.LogCategories;

public class ScheduleReceiver extends BroadcastReceiver {

    public static final String ACTION_RESET_SCHEDULE = "uk.co.oblero.onelan.RESET_SCHEDULE";
    public static final String ACTION_RESET_PLAYBACK = "uk.co.oblero.onelan.RESET_PLAYBACK";
    public static final String TAG = LogCategories.LogCategory.CHANNEL.toString();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Actions are compared case-insensitively, and any other action falls through both
        // branches and is ignored.
        if (intent.getAction().equalsIgnoreCase(ACTION_RESET_SCHEDULE)) {
            ScheduleAlarms.getInstance().onResetScheduleIntent();
        } else if (intent.getAction().equalsIgnoreCase(ACTION_RESET_PLAYBACK)) {
            ScheduleAlarms.getInstance().onResetPlaybackIntent();
        }
    }
}
