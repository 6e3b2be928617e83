/*
 * Walks the support snapshot screen through its three steps, each shown by an ImageView whose
 * drawable is the good or the bad one. Media broadcasts, and a sticky battery broadcast, tell the
 * screen whether a USB stick is mounted or a computer is attached. After each broadcast the test
 * reads the screen's text and step icons. The snapshot helper presses create, waits for the button
 * to be enabled again and reads back the zip. It does this first on the stick and then in
 * Downloads.
 */
package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.UserInterface.SupportSnapshotActivity;

/** The support snapshot's three steps, and the zip it writes to the USB stick, or to Downloads for a computer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SupportSnapshotTest {
    private final Device device = new Device();
    /**
     * Set by the test before any helper runs; texts, step and snapshot all read it.
     */
    private SupportSnapshotActivity screen;

    private String texts() {
        // Joins all the window's texts with newlines, so startsWith checks the first text shown.
        return String.join("\n", Device.texts(screen.getWindow().getDecorView()));
    }

    private int step(int id) {
        // The resource id the step icon's drawable was created from, compared with R.drawable.good
        // or R.drawable.bad.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to the app's own receivers. device.follow runs after each
        // broadcast, before the screen is read.
        Device.app().sendBroadcast(intent.setPackage(Device.app().getPackageName()));
        device.follow();
    }

    /** Creates the snapshot and returns the names of the zip's entries, with the device details' text last. */
    private List<String> snapshot(File zip) throws Exception {
        screen.findViewById(R.id.createSnapshot).performClick();
        // Waits for the create button to be enabled again before the result is checked.
        Host.until(() -> screen.findViewById(R.id.createSnapshot).isEnabled());
        assertTrue(texts(), texts().contains("Successfully created: " + zip.getAbsolutePath()));
        assertEquals(R.drawable.good, step(R.id.step2state));
        assertEquals(R.drawable.good, step(R.id.step3state));
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) names.add(entry.getName());
            // The details text is added after all the names, so callers find it at the last index.
            names.add(IOUtils.toString(file.getInputStream(file.getEntry("etc/onelan/packages/details/android-player.txt")), "UTF-8"));
        }
        return names;
    }

    @Test
    public void stepsAndTheZipOnAStickOrForAComputer() throws Exception {
        Device.newProcess();
        File stick = Device.usbStorage();
        Device.app();
        screen = (SupportSnapshotActivity) device.open(SupportSnapshotActivity.class.getName());
        // No stick (ejected) and no computer: step one waits, and a snapshot has nowhere to go.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT));
        assertTrue(texts(), texts().startsWith("Insert a USB stick or connect a computer."));
        assertEquals(R.drawable.bad, step(R.id.step1state));
        assertFalse(screen.findViewById(R.id.createSnapshot).isEnabled());
        assertEquals(R.drawable.bad, step(R.id.step2state));

        // The stick is plugged in.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        assertTrue(texts(), texts().startsWith("USB stick connected."));
        assertEquals(R.drawable.good, step(R.id.step1state));
        // The device is not certified in this test, and the expected zip name carries "Not
        // licensed".
        List<String> zip = snapshot(new File(stick, "player-Not licensed-support-snap-shot.zip"));
        assertTrue(zip.toString(), zip.containsAll(List.of("config/preferences.xml", "logs/logcat.txt", "logs/bugreport.txt",
                "logs/player.log", "logs/codec_logs.txt", "logs/restart_uptime.log", "etc/onelan/packages/details/installed-applications.txt")));
        String details = zip.get(zip.size() - 1);
        // An empty licensed-features list, followed by the certified model's details.
        assertTrue(details, details.contains("Licensed Features: ''\nCertified Info--\n\tModel: Robolectric Player\n"));

        // A computer on the USB port (charging over USB): the snapshot goes to Downloads.
        Device.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Ejecting the stick after the battery state is set makes the screen check again and pick
        // the computer.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(texts(), texts().startsWith("Computer connected. The snapshot goes to " + downloads + "."));
        // Same file name, now written under Downloads instead of on the stick.
        snapshot(new File(downloads, "player-Not licensed-support-snap-shot.zip"));
    }
}
