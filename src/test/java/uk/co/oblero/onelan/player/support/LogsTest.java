/*
 * Drives the logs menu and the log viewer under Robolectric. Entries are written through
 * PlayerLogger, and the viewer's ListView is read back as strings through the rows helper. The
 * test checks the rows' format and that only one category is shown, then reloads them with the
 * refresh button. It then broadcasts a clock change and checks the timeChanged preference is set
 * and later cleared. Last, it opens the viewer for a log type that no entry carries.
 */
package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.UserInterface.Menus.MenuLogsActivity;
import uk.co.oblero.onelan.player.UserInterface.ViewLogActivity;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/** The logs menu and the log viewer over the entries PlayerLogger wrote. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LogsTest {
    private final Device device = new Device();

    /**
     * Collects every adapter item as a String. While no adapter is set, the loop condition stops
     * at once and an empty list comes back instead of a NullPointerException, so Host.until can
     * poll this before the viewer has loaded.
     */
    private static List<String> rows(Activity viewer) {
        ListView list = viewer.findViewById(R.id.logFile);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void theViewerShowsOneCategorysEntriesAndRefreshes() throws Exception {
        Device.newProcess();
        Device.certify();
        Device.app();
        PlayerLogger log = PlayerLogger.getInstance();
        log.logInfo("PLAYER", "Playback started");
        log.logError("PLAYER", "Playback failed");
        log.logInfo("REPORT", "Report sent");
        Thread.sleep(1200);
        MenuLogsActivity menu = (MenuLogsActivity) device.open(MenuLogsActivity.class.getName());
        // Unlicensed: no ChannelSubscriber feature, so no Channel Subscribe log button.
        assertEquals(View.GONE, menu.findViewById(R.id.subscribe).getVisibility());
        // The menu's handler is called directly with no View, and device.follow is then used to
        // take the viewer it opens.
        menu.viewPlayer(null);
        Activity viewer = device.follow();
        Host.until(() -> !rows(viewer).isEmpty());
        List<String> rows = rows(viewer);
        // Exactly two rows: the REPORT entry is left out, so the viewer lists only the PLAYER
        // category. The whole list is the failure message.
        assertEquals(rows.toString(), 2, rows.size());
        // Full row form: two digits, two digits and a four-digit year, a time in two-digit fields,
        // then " - ", the level in brackets, the category in braces and the message.
        assertTrue(rows.get(0), rows.get(0).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d - \\[INFO\\] \\{PLAYER\\} Playback started"));
        assertTrue(rows.get(1), rows.get(1).endsWith("[ERROR] {PLAYER} Playback failed"));
        assertTrue(((TextView) viewer.findViewById(R.id.viewLogTitle)).getText().toString().startsWith("Player log"));
        // Refresh reads the file again: a new entry appears, and the button tells when.
        log.logInfo("PLAYER", "Playback resumed");
        Thread.sleep(1200);
        viewer.findViewById(R.id.refreshBtn).performClick();
        // Three rows after the reload: the two earlier PLAYER entries plus the one just written.
        Host.until(() -> rows(viewer).size() == 3);
        assertTrue(((TextView) viewer.findViewById(R.id.refreshBtn)).getText().toString().matches("Refresh \\(loaded \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\)"));

        // The clock was set: the viewer clears the flag and shows itself anew.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(Device.app().getPackageName()));
        // The default is false, so a missing key keeps the wait going until the receiver stores
        // true.
        Host.until(() -> PreferenceManager.getDefaultSharedPreferences(Device.app()).getBoolean("timeChanged", false));
        device.comeBack();
        // The default is true here, so only a false that was actually stored passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.app()).getBoolean("timeChanged", true));

        // A log type no entry carries lists nothing.
        Activity unknown = device.start(new Intent(Device.app(), ViewLogActivity.class)
                .putExtra(ViewLogActivity.ACTIVITY_TITLE, "Other log").putExtra(ViewLogActivity.LOG_TYPE, "NO_SUCH_LOG"));
        // The test waits on the adapter, not on rows, because rows is empty whether or not loading
        // has finished. Only with the adapter set does a count of zero mean nothing matched.
        Host.until(() -> ((ListView) unknown.findViewById(R.id.logFile)).getAdapter() != null);
        assertEquals(0, rows(unknown).size());
    }
}
