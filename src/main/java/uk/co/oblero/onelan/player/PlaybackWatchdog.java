package uk.co.oblero.onelan.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import uk.co.oblero.onelan.player.UserInterface.Playback.AbstractPlaybackActivity;

/**
 * A playback screen coming to the front marks the app ready (it runs before the screen's own
 * onResume work, which clears the flag again if it hands over).
 */
public class PlaybackWatchdog implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof AbstractPlaybackActivity) {
            App.markReady();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
