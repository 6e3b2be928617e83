package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * Gets the full screen size available on the device, including areas hidden by nav bars.
     *
     * @param context the Context to get the screen size from
     * @return the screen size available
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);

        return size;
    }
}
