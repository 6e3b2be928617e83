package uk.co.oblero.onelan.player.UserInterface.Wizards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class W7ScratchTest {
    @Test
    public void explore() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "PlayerSettings/branding_models.xml");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("<models><model make=\"" + Build.MANUFACTURER + "\" model=\"" + Build.MODEL + "\" oem_name=\"Robo\" requiresRoot=\"false\" /></models>").getBytes());
        Device device = new Device();
        System.out.println("ENV1 " + f);
        Device.app();
        System.out.println("ENV2 " + uk.co.oblero.onelan.playercommons.Service.SettingsService.getSettingsFile() + " " + f.exists());
        for (String l : uk.co.oblero.onelan.playercommons.logging.PlayerLogger.getInstance().readEntries(null)) if (l.contains("CERT") || l.contains("rand")) System.out.println("LOG " + l);
        PackageManager pm = Device.app().getPackageManager();
        android.content.ComponentName other = new android.content.ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf(pm).addActivityIfNotPresent(other);
        android.content.IntentFilter hf = new android.content.IntentFilter(Intent.ACTION_MAIN); hf.addCategory(Intent.CATEGORY_HOME); hf.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(other, hf);
        ResolveInfo ri = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        System.out.println("HOME " + ri + " label " + pm.getApplicationLabel(ri.activityInfo.applicationInfo));
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService("connectivity");
        System.out.println("NET " + cm.getActiveNetworkInfo());
        Activity a = device.launch();
        System.out.println("FG " + a + " " + Device.texts(a.getWindow().getDecorView()));
        ((Button) a.findViewById(R.id.btnNextWizardStep)).performClick();
        a = device.follow();
        System.out.println("FG " + a + " " + Device.texts(a.getWindow().getDecorView()));
        ((Button) a.findViewById(R.id.btnNextWizardStep)).performClick();
        a = device.follow();
        System.out.println("FG " + a + " " + Device.texts(a.getWindow().getDecorView()));
        pm.addPreferredActivity(hf, android.content.IntentFilter.MATCH_CATEGORY_EMPTY, new android.content.ComponentName[]{other, new android.content.ComponentName(Device.app(), uk.co.oblero.onelan.player.LayoutActivity.class)}, new android.content.ComponentName(Device.app(), uk.co.oblero.onelan.player.LayoutActivity.class));
        ri = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        System.out.println("HOME2 " + ri + " label " + pm.getApplicationLabel(ri.activityInfo.applicationInfo));
        System.out.println("NEXT " + shadowOf(Device.app()).getNextStartedActivity());
    }
}
