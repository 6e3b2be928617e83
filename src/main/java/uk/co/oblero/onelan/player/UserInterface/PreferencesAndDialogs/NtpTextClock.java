/*
 * Text view that shows the date and time from NtpService rather than the system clock. It formats
 * that time in the default time zone, with a 12 or 24 hour pattern that follows the device
 * setting. While attached to a window it refreshes from two sources. One is a ticker runnable that
 * reposts itself on the view's handler; the other is a broadcast receiver for time ticks and for
 * time or time zone changes. Attaching starts both once and detaching stops both, guarded by the
 * attached flag.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.TimeZone;


import uk.co.oblero.onelan.player.Service.NtpService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 Date/time clock that shows the NTP-corrected time.
 */

public class NtpTextClock  extends TextView {

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateText();
        }
    };

    /**
     * Guards against registering the receiver or starting the ticker twice, and against
     * unregistering a receiver that was never registered.
     */
    private boolean attached;
    private boolean showSeconds;

    public NtpTextClock(Context context) {
        super(context);
        updateText();
    }

    public NtpTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public NtpTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateText();
    }

    private void updateText() {
        if (isInEditMode()) {
            // In a layout editor a fixed placeholder is shown instead of querying NtpService.
            setText("<Date> <Time>");
            return;
        }

        // Example: with seconds shown and a 24 hour setting, the full pattern becomes "d MMM yyyy
        // HH:mm:ss", and Joda formats the NTP milliseconds with it.
        String pattern = showSeconds ?
                (DateFormat.is24HourFormat(getContext()) ?
                        "HH:mm:ss":
                        "hh:mm:ss aa") :
                (DateFormat.is24HourFormat(getContext()) ?
                        "HH:mm" :
                        "hh:mm aa");

        DateTime dateTime = new DateTime(NtpService.getInstance().getCurrentTimeMillis(), DateTimeZone.forTimeZone(TimeZone.getDefault()));

        pattern = "d MMM yyyy " + pattern;

        setText(dateTime.toString(DateTimeFormat.forPattern(pattern)));
    }

    /**
     * Takes effect on the next update and changes the ticker period; it does not refresh the text
     * itself.
     */
    public void setShowSeconds(boolean show){
        showSeconds = show;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            registerTimeReceiver();
            ticker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            unregisterTimeReceiver();
            // Removing pending ticker posts stops the self-rescheduling loop.
            getHandler().removeCallbacks(ticker);
            attached = false;
        }
    }

    private void registerTimeReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Passing the view's handler delivers the broadcasts on that handler's thread, so
        // updateText runs there.
        getContext().registerReceiver(timeReceiver, filter, null, getHandler());
    }

    private void unregisterTimeReceiver() {
        getContext().unregisterReceiver(timeReceiver);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateText();
            long now = SystemClock.uptimeMillis();
            int tickFrequency = showSeconds ? 500 : 1000; // Update twice a second if showing seconds
            // Aligns the next run to the next whole multiple of the period on the uptime clock.
            // With now at 12345 and a 1000 ms period, next is 12345 + (1000 - 345) = 13000.
            long next = now + (tickFrequency - now % tickFrequency);
            getHandler().postAtTime(ticker, next);
        }
    };
}
