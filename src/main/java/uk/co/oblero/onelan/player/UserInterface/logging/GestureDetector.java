/*
 * Counts repeated taps at roughly the same spot and reports success on the fifth one, optionally
 * requiring every tap to land inside one screen corner read from PlayerSettings. detectGesture is
 * fed each MotionEvent and keeps an anchor point, a tap count and the last tap time across calls.
 * Both reset and isOutsideCornerArea clear that count. While the AccessCodeDialog is showing,
 * every event is reported as valid and the state is left alone. The corner is cached when the
 * object is built, so reloadCorner must be called after the setting changes.
 */
package uk.co.oblero.onelan.player.UserInterface.logging;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.WindowManager;

import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.AccessCodeDialog;
import uk.co.oblero.onelan.player.model.settings.PlayerSettings;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class GestureDetector
{
    private static final PlayerLogger logger = PlayerLogger.getInstance();
    /**
     * Anchor of the current tap run. It starts at (0,0), and each counted tap or reset moves it to
     * the latest point.
     */
    private float startX;
    private float startY;
    /**
     * Taps counted in the current run; five within the area and time limits make a gesture.
     */
    private int gestureCount = 0;
    /**
     * Time of the last counted tap or reset, in epoch milliseconds. Starting at 0 makes the first
     * tap look more than five seconds old, so that tap counts as 1.
     */
    private long lastGestureTime = 0L;

    private final Context context;
    /**
     * Region that taps must land in; NONE allows the whole screen.
     */
    private Corner corner;

    public GestureDetector(Context context)
    {
        this.context = context;
        PlayerSettings settings = PlayerSettings.load(context);
        corner = settings.getRestrictTapMode();
    }

    /**
     * Re-reads the restriction from settings. The context passed here is used only for loading;
     * the screen size still comes from the constructor's context.
     */
    public void reloadCorner(Context context)
    {
        PlayerSettings settings = PlayerSettings.load(context);
        corner = settings.getRestrictTapMode();
    }

    /**
     * Starts a new run anchored at (x, y) with zero taps, and stamps the time so that a tap within
     * five seconds continues counting from zero.
     */
    public void reset(float x, float y, long now)
    {
        logger.logDebug("Pattern", "Clearing gesture count");
        startX = x;
        startY = y;
        gestureCount = 0;
        lastGestureTime = now;
    }

    /**
     * Returns true only when an ACTION_UP completes the fifth counted tap, after which the state
     * is reset, or whenever the access code dialog is open.
     */
    public boolean detectGesture(MotionEvent event)
    {
        boolean isValidGesture;

        if (!AccessCodeDialog.isDialogShowing())
        {
            float x = event.getX();
            float y = event.getY();
            long now = System.currentTimeMillis();

            // Any action other than up or down, such as a move, wipes the count but keeps the
            // anchor and the time.
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_DOWN)
            {
                gestureCount = 0;
            }

            // isOutsideCornerArea also zeroes the count when it returns true, so a stray tap
            // outside the corner restarts the run.
            if (isOutsideCornerArea(x, y))
            {
                isValidGesture = false;
            }
            else if ((x > startX - 100) && (x < startX + 100) && (y > startY - 100) && (y < startY + 100))
            {
                // The window is a 200-pixel square centred on the anchor, with exclusive edges.
                // Down events inside it neither count nor reset.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // An up event with the same millisecond timestamp as the last tap is ignored
                    // entirely, leaving the count, time and anchor unchanged.
                    if ((now - lastGestureTime) == 0L)
                    {
                        return false;
                    }
                    else if ((now - lastGestureTime) > 5000L)
                    {
                        // A gap of more than five seconds restarts the run at 1 rather than 0,
                        // because this tap itself counts.
                        gestureCount = 1;
                        lastGestureTime = now;
                        isValidGesture = false;
                    }
                    else
                    {
                        // Example: after a quiet spell, taps at 0.0s, 1.2s, 2.0s, 3.5s and 4.1s at
                        // one spot give counts 1 to 5, and the fifth returns true. A 6s gap before
                        // any of them would drop the count back to 1.
                        gestureCount++;
                        lastGestureTime = now;
                        isValidGesture = false;
                    }
                    // The anchor follows each counted tap, so a run may drift by up to 100 pixels
                    // per tap.
                    startX = x;
                    startY = y;

                    // After success the run is reset, so the next tap starts a fresh run.
                    if (gestureCount >= 5)
                    {
                        isValidGesture = true;
                        reset(x, y, now);
                        logger.logDebug("Pattern", "Gesture successfully detected");
                    }
                    else
                    {
                        isValidGesture = false;
                    }
                }
                else
                {
                    isValidGesture = false;
                }
            }
            else
            {
                // A touch outside the window anchors a new run here with count 0 and the current
                // time. A down event far from the anchor therefore makes its own up event the
                // first tap.
                isValidGesture = false;
                reset(x, y, now);
                logger.logDebug("Pattern", "Gesture count resetting as not same area");
            }
        }
        else
        {
            // While the dialog is open, events pass as valid and the tap state is untouched.
            isValidGesture = true;
        }
        return isValidGesture;
    }

    /**
     * Returns true when a corner is set and (x, y) lies outside its box; NONE never rejects. Box
     * edges are inclusive and come from integer division of the screen size.
     */
    private boolean isOutsideCornerArea(float x, float y)
    {
        if (!corner.equals(Corner.NONE))
        {
            // "window" is the value of Context.WINDOW_SERVICE.
            WindowManager windowService = (WindowManager) this.context.getSystemService("window");
            Rect rect = DeviceInfo.getScreenRect(windowService);
            int xLower = 0;
            int yLower = 0;
            int xUpper = rect.width();
            int yUpper = rect.height();

            // The cases depend on declaration order: ordinals 1 to 4 are TOPLEFT, TOPRIGHT,
            // BOTTOMLEFT and BOTTOMRIGHT, so reordering Corner changes the boxes.
            switch (corner.ordinal())
            {
                // Each box is one eighth of the width by one fifth of the height. On a 1280x720
                // screen, TOPLEFT is x 0–160, y 0–144, and BOTTOMRIGHT is x 1120–1280, y 576–720.
                case 1:
                    xUpper = (rect.width() / 8);
                    yUpper = (rect.height() / 5);
                    break;
                case 2:
                    xLower = (rect.width() / 8) * 7;
                    xUpper = rect.width();
                    yUpper = (rect.height() / 5); ;
                    break;
                case 3:
                    yLower = (rect.height() / 5) * 4;
                    xUpper = rect.width() / 8;
                    yUpper = rect.height();
                    break;
                case 4:
                    xLower = (rect.width() / 8) * 7;
                    yLower = (rect.height() / 5) * 4;
                    xUpper = rect.width();
                    yUpper = rect.height();
                    break;
            }

            if ((xLower <= x) && (x <= xUpper) && (yLower <= y) && (y <= yUpper))
            {
                return false;
            }

            // Leaving the corner restarts the count, but the anchor and time remain.
            gestureCount = 0;
            return true;
        }

        return false;
    }

    /**
     * Declaration order matters, because isOutsideCornerArea switches on ordinal.
     */
    public enum Corner
    {
        NONE,
        TOPLEFT,
        TOPRIGHT,
        BOTTOMLEFT,
        BOTTOMRIGHT;
    }
}
