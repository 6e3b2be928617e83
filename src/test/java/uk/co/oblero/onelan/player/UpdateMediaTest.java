/*
 * Drives the channel backup and restore screen through one test, with the device's storage
 * standing in for the USB stick. The test writes channel 0 as the active channel and opens the
 * screen. It then attaches a watcher to the result line, so that every non-empty text the line
 * shows is collected in results. press clicks a button and pumps the main looper until the screen
 * looks idle, so results then holds that operation's messages in order. plugIn lays a channel onto
 * the stick under MD5-suffixed names and broadcasts the mount, which makes the screen re-read the
 * stick.
 */
package uk.co.oblero.onelan.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.UserInterface.UpdateMediaActivity;

/** Back up the active channel to a USB stick and restore a channel from one, checked by its MD5. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateMediaTest {
    /**
     * Every non-empty text the result line has shown since the last press, oldest first; filled
     * only by the watcher attached at 91, so the watcher must be in place before the first press.
     */
    private final List<String> results = new ArrayList<>();
    private Activity media;

    /**
     * Joins the texts of the whole window, one per line; the exact-match assertion at 96 depends
     * on every label's wording and on the order the texts are returned.
     */
    private String text() {
        return String.join("\n", Device.texts(media.getWindow().getDecorView()));
    }

    /** Presses a button and lets the copy run to its end; the result line's texts meanwhile are kept. */
    private void press(int button) throws InterruptedException {
        // Clearing first makes the last element, read at 101 and 123, the final message of this
        // operation rather than the previous one.
        results.clear();
        media.findViewById(button).performClick();
        // Up to 1000 rounds of idling plus a 20 ms sleep, so at least about 20 s before the
        // failure at 60 reports the screen text.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Done enabled together with the spinner hidden is what this test treats as the end of
            // a copy.
            if (media.findViewById(R.id.doneButton).isEnabled() && media.findViewById(R.id.spinner).getVisibility() == View.GONE) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out: " + text());
    }

    /** Writes a channel onto the stick as a backup lays it out, and announces the stick's mount. */
    private static void plugIn(Context app, File stick, Map<String, byte[]> channel) throws Exception {
        // Clearing the folder keeps one channel's files out of the next; without it, the plugIn at
        // 118 would still leave the bogus md5sum written at 113 on the stick.
        FileUtils.deleteDirectory(new File(stick, "channel"));
        for (Map.Entry<String, byte[]> file : channel.entrySet()) {
            // For example, key control/playlist/main.xml with digest d becomes
            // channel/control/playlist/main.xml.d.channel; an md5sum key keeps its name unchanged.
            String name = file.getKey().endsWith(".md5sum") ? file.getKey() : file.getKey() + "." + TestChannel.md5(file.getValue()) + ".channel";
            FileUtils.writeByteArrayToFile(new File(stick, "channel/" + name), file.getValue());
        }
        // Robolectric registers the manifest's receivers without their data scheme, so the broadcast goes without one.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        // Idling delivers the broadcast on the main looper, so the screen has reacted before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backsUpTheActiveChannelAndRestoresOneFromAUsbStick() throws Exception {
        Device.newProcess();
        // A model that finds its USB stick among its storage paths (a readable, writable one naming "usb"): the stick
        // is mounted as the device's storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStorageDirectory().toPath().resolveSibling("usb0"));
        // After the call at 80, this is the usb0 directory, which serves as the stick.
        File stick = Device.storage();
        // The model entry names this build's manufacturer and model, so it is the entry that
        // applies to the running device.
        FileUtils.writeStringToFile(new File(stick, "PlayerSettings/branding_models.xml"), "<models><model make=\"" + Build.MANUFACTURER
                + "\" model=\"" + Build.MODEL + "\" oem_name=\"Robolectric Player\" usb_search_type=\"A\" nfcSupported=\"false\"/></models>", "UTF-8");
        // Gives the stick 100000 total, free and available blocks, so any free-space query on it
        // succeeds.
        ShadowStatFs.registerStats(stick, 100000, 100000, 100000);
        Context app = Device.app();
        File active = TestChannel.write(ChannelService.getInstance().getActiveDir());
        // The channel service keeps no md5sum file among the active channel's files.
        assertTrue(new File(active, "control/channel_control.xml.md5sum").delete());

        media = new Device().open(UpdateMediaActivity.class.getName());
        ((TextView) media.findViewById(R.id.result)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { if (s.length() > 0) results.add(s.toString()); }
        });
        // The starting screen: only the active channel is known, and the stick holds nothing.
        assertEquals("Currently Active Channel is 'Test channel' (ID: test-channel-1)\nNo USB Channel Information could be found\n"
                + "Back up 'Test channel' to USB\nPress the button to back up 'Test channel'.\n"
                + "Restore from USB\nNo Channel information could be found on the USB stick\nDone", text());
        press(R.id.backupToUSB);
        assertTrue(results.toString(), results.contains("Backing up file 'main.xml'"));
        assertEquals("Backup complete.", results.get(results.size() - 1));
        // One progress step per file of the active channel, counted after the md5sum file was
        // deleted at 88.
        assertEquals(FileUtils.listFiles(active, null, true).size(), ((ProgressBar) media.findViewById(R.id.mediaProgress)).getMax());
        // Channel 0's files without its md5sum are exactly what the backup should write, each
        // checked byte for byte under its digest-suffixed name.
        Map<String, byte[]> backedUp = TestChannel.files(0);
        backedUp.remove("control/channel_control.xml.md5sum");
        for (Map.Entry<String, byte[]> file : backedUp.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(
                    new File(stick, "channel/" + file.getKey() + "." + TestChannel.md5(file.getValue()) + ".channel").toPath()));
        }
        // Right after the backup, the screen recognises the stick's copy as the same channel.
        assertTrue(text(), text().contains("This channel is already on the USB stick.\nRestore Test channel from USB\nBoth Channel are identical."));

        // Another channel on the stick, its md5sum naming no control file: refused.
        Map<String, byte[]> other = TestChannel.files(1);
        // Thirty-two hex digits, the form of a digest; plugIn names the control file by its real
        // digest, so no file on the stick carries this value.
        other.put("control/channel_control.xml.md5sum", "0123456789abcdef0123456789abcdef".getBytes());
        plugIn(app, stick, other);
        assertTrue(text(), text().contains("Restore from USB\nChannel Validation failed - The channel control file does not exist\n"));
        assertFalse(media.findViewById(R.id.restoreFromUSB).isEnabled());

        // Channel 1 with its genuine md5sum, replacing the refused copy through the deletion at
        // 65.
        plugIn(app, stick, TestChannel.files(1));
        assertTrue(text(), text().contains("USB Channel Information - Channel Name: Test channel Channel Version: 900\n"));
        press(R.id.restoreFromUSB);
        // The restore message names the file as it is stored on the stick, with its digest suffix.
        assertTrue(results.toString(), results.containsAll(List.of("Validating channel contents...", "Restoring file 'main.xml." 
                + TestChannel.md5(TestChannel.files(1).get("control/playlist/main.xml")) + ".channel'")));
        assertEquals("Restore complete.", results.get(results.size() - 1));
        // On restore, the suffix is dropped: each file lands in the active folder under its plain
        // path.
        assertArrayEquals(TestChannel.files(1).get("control/playlist/main.xml"), Files.readAllBytes(new File(active, "control/playlist/main.xml").toPath()));
        assertArrayEquals(TestChannel.files(1).get("control/channel_control.xml"), Files.readAllBytes(new File(active, "control/channel_control.xml").toPath()));
        // A restored channel stays: the subscription is switched off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("subscribe.enable", true));
    }
}
