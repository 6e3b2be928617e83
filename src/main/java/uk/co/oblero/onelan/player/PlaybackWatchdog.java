package uk.co.oblero.onelan.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import uk.co.oblero.onelan.player.UserInterface.Playback.AbstractPlaybackActivity;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Follows the app's screens. A playback screen coming to the front marks the app ready (it runs
 * before the screen's own onResume work, which clears the flag again if it hands over). The flag is
 * cleared only on purpose elsewhere: by the access code dialog, the playback screens and the schedule.
 * Every screen change is written to the UI log.
 */
public class PlaybackWatchdog implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = LogCategories.LogCategory.UI.toString();

    private static void log(Activity activity, String event) {
        PlayerLogger.getInstance().logDebug(TAG, activity.getClass().getSimpleName() + " " + event);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "resumed");
        if (activity instanceof AbstractPlaybackActivity) {
            App.markReady();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "started");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        log(activity, "saving its state");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "destroyed");
    }
}
