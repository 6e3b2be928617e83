/*
 * Tracks whether the screen is on, and when it last turned on or off, from screen broadcasts. The
 * fields are static, so every receiver instance and every caller of the static getters share one
 * set of values. A single lock guards both reads and writes.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.Instant;

public class ScreenOnReceiver extends BroadcastReceiver {
    /**
     * Starts true, so the screen counts as on until an off event arrives.
     */
    private static boolean screenOn = true;
    private static Instant screenOnTime;
    private static Instant screenOffTime;

    private static final Object[] lock = new Object[0];

    public ScreenOnReceiver() {

        // Treat the creation of the receiver as the latest screen-on time.
        screenOnTime = new Instant();
    }

    public static boolean isScreenOn() {
        synchronized (lock) {
            return screenOn;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        PlayerLogger.getInstance().logDebug("ScreenOn", "Intent Action: " + intent.getAction());

        synchronized (lock) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                screenOnTime = new Instant();
            } else {
                screenOn = false;
                screenOffTime = new Instant();
            }
        }
    }

    public static Instant getScreenOnTime() {
        synchronized (lock) {
            return screenOnTime;
        }
    }

    /**
     * Returns null until the first off event has been received.
     */
    public static Instant getScreenOffTime() {
        synchronized (lock) {
            return screenOffTime;
        }
    }
}
