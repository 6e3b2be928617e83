/*
 * Runs the player as a host session rather than an assertion: optional files are pushed, an
 * activity is opened, the main looper runs for some seconds, then the foreground activity's texts
 * are printed and a screenshot saved.
 */
package uk.co.oblero.onelan.player;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the player under Robolectric, its host here: mvn -B test -Dtest=PlayerStart
 * [-Dplayer.seconds=5] [-Dplayer.open=activity class] [-Dplayer.sdcard=folder pushed first].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        String sdcard = System.getProperty("player.sdcard");
        // Pushed before Device.app() so the App finds the files when it starts.
        if (sdcard != null) Device.push(new File(sdcard));
        ShadowLog.stream = System.out;
        Device device = new Device();
        Device.app();
        String open = System.getProperty("player.open");
        // A leading dot is relative to the player package, e.g. ".LayoutActivity" becomes
        // uk.co.oblero.onelan.player.LayoutActivity.
        if (open != null) device.open(open.startsWith(".") ? "uk.co.oblero.onelan.player" + open : open);
        else device.launch();
        // The default of 5 seconds gives 5000 ms, which run() steps through 100 ms at a time.
        Activity shown = device.run(1000L * Integer.getInteger("player.seconds", 5));
        System.out.println("Foreground: " + (shown == null ? "none" : shown.getClass().getName()));
        if (shown != null) {
            for (String text : Device.texts(shown.getWindow().getDecorView())) System.out.println("  " + text);
            Device.screenshot(shown, new File("target/screen.png"));
        }
    }
}
