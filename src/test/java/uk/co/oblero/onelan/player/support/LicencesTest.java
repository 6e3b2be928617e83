package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.LicenseOnMount;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.FeatureToken;
import uk.co.oblero.onelan.player.UserInterface.AddLicenseActivity;
import uk.co.oblero.onelan.player.UserInterface.AddNewLicenseActivity;

/**
 * The licence screens and the load on a media mount run the real parser and verifier, which refuse every
 * licence here (the key is not in the code): the refusals and their log lines are checked, and nothing is saved.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LicencesTest {
    /** Well formed (a 13-word checksum, an activation code, a serial), but signed by no one. */
    private static String licence(String serial) {
        return "Checksum" + " ABCDEFGH".repeat(13) + "\nActivationCode ABCDE-FGHIJ-KLMNO\nSerialNumber " + serial + "\nChannelSubscriber\n";
    }

    private final Device device = new Device();

    private String screen() {
        return String.join("\n", Device.texts(device.foreground().getWindow().getDecorView()));
    }

    private String pasted(String text) throws InterruptedException {
        ((EditText) device.foreground().findViewById(R.id.addLicenseText)).setText(text);
        device.foreground().findViewById(R.id.goButton).performClick();
        Host.until(() -> device.foreground().findViewById(R.id.goButton).isEnabled());
        return screen();
    }

    private static void has(String text, String part) {
        assertTrue(text, text.contains(part));
    }

    /** Robolectric registers the manifest's receivers without their data scheme, so the broadcast goes without one. */
    private void broadcast(String action) {
        Device.app().sendBroadcast(new Intent(action).setPackage(Device.app().getPackageName()));
        device.follow();
    }

    @Test
    public void everyLicenceIsRefusedAndNoneSaved() throws Exception {
        Device.newProcess();
        File stick = Device.usbStorage();
        Application app = Device.app();
        File licenceDir = LicenseManager.getLicenseDirectory();
        List<String> licensed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { licensed.add(intent.getAction()); }
        }, new IntentFilter(LicenseOnMount.ACTION_IS_LICENSED));

        device.open(AddLicenseActivity.class.getName());
        has(screen(), "Software is not licensed.  Please enter a valid license before continuing.\nSerial number\nDevice ID is 'unknown'");
        has(pasted("  \n"), "The licensing text box is empty.");
        has(pasted("Colour red"), "The licensing text is invalid - The keyword 'COLOUR' is invalid.");
        // The verifier has no key: the signature check cannot start.
        has(pasted(licence("unknown")), "License was invalid");
        String parsed = Host.log(LicenseParser.class, "LICENSING");
        has(parsed, "[ERROR] {LICENSING} The keyword 'COLOUR' is invalid.");
        assertFalse(parsed, parsed.contains("does not the correct number of values"));

        // The bulk file from USB: the stick is ejected, plugged in without the file, then with two licences on it.
        Activity bulk = device.open(AddNewLicenseActivity.class.getName());
        broadcast(Intent.ACTION_MEDIA_EJECT);
        has(screen(), "Waiting for a USB stick…\nInsert a USB stick containing a bulk license file.");
        assertFalse(bulk.findViewById(R.id.addNewLicenseButton).isEnabled());
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        has(screen(), "No bulk license file found on USB stick(s). Try (re)inserting");
        FileUtils.writeStringToFile(new File(stick, "player_license.lic"), licence("A1") + "\r\n\r\n" + licence("B2"), "UTF-8");
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        has(screen(), "License file found. Ready to import license file.");
        bulk.findViewById(R.id.addNewLicenseButton).performClick();
        Host.until(() -> bulk.findViewById(R.id.addNewLicenseButton).isEnabled());
        has(screen(), "Failure to add any new licenses: No new and valid licenses found that could be applied");
        String bulkLog = Host.log(AddNewLicenseActivity.class, "AddNewLicenseActivity");
        has(bulkLog, "Loading new license: Found the license file (player_license.lic)");
        has(bulkLog, "[ERROR] {AddNewLicenseActivity} Failure in parsing the license text file from disk: java.security.InvalidKeyException");

        // A licence file in place, then storage mounts: the reload refuses it too, and nobody hears of a licence.
        FileUtils.writeStringToFile(new File(licenceDir, "license.1.txt"), licence("A1"), "UTF-8");
        broadcast(Intent.ACTION_MEDIA_MOUNTED);
        String licensing = Host.log(LicenseManager.class, "LICENSING");
        has(licensing, "[ERROR] {LICENSING} Unable to process license file: " + new File(licenceDir, "license.1.txt") + " - ");
        has(licensing, "[ERROR] {LICENSING} No valid License files were found!");
        assertFalse(LicenseManager.getInstance().isLicensed());
        assertFalse(LicenseManager.getInstance().hasBooleanFeature(FeatureToken.ChannelSubscriber));
        assertEquals(0, licensed.size());
        assertEquals(1, licenceDir.list((dir, name) -> name.startsWith("license.")).length);
    }
}
