/*
 * Reacts to a clock change by storing a flag in the default shared preferences. It then asks the
 * reboot scheduler and the schedule alarms to set their alarms again.
 */
package uk.co.oblero.onelan.player.Service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class TimeChangedReceiver extends BroadcastReceiver {

    public static final String TAG = "TimeChanged";
    public static final String PREF_TIMECHANGED = "timeChanged";


    @SuppressLint("CommitPrefEdits")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PlayerLogger.getInstance().logDebug(TAG, "Time changed. Setting flag");

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PREF_TIMECHANGED, true);
        // commit writes synchronously, so the flag is stored before the rescheduling calls run;
        // nothing here clears it again.
        editor.commit();
        RebootScheduler.getInstance().scheduleReboot();
        ScheduleAlarms.getInstance().scheduleResetAlarm();


    }
}
