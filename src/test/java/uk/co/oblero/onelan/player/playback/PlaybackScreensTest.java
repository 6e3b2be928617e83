/*
 * Opens each playback screen on a channel whose playlist starts at a chosen item and checks what
 * the screen shows and when it hands back to the decider. channel writes the channel, current
 * reads the playlist index the screens advance, and web takes the shadow WebView. Device's open,
 * run and follow drive the activities and the clock. With no licence, each hand-back ends on the
 * landing screen, and the index shows that the screen moved on. Further tests cover the settings
 * that choose the bound interfaces, NFC reader events sent to page script, the error screen's
 * timing, and the landing screen's resume and access-code paths.
 */
package uk.co.oblero.onelan.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.NtpResult;
import uk.co.oblero.onelan.player.TestChannel;
import uk.co.oblero.onelan.player.UserInterface.Menus.MenuManagementActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.ErrorPlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.HtmlPlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.ImagePlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.MoviePlaybackActivity;
import uk.co.oblero.onelan.player.jsapi.SignagePlayerApi;
import uk.co.oblero.onelan.player.model.playlist.BaseItem;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/**
 * The playback screens the decider starts (unlicensed, each hand-over to the decider
 * ends on the landing screen), started with the channel's current item of their kind.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaybackScreensTest {
    /**
     * JUnit builds a new test instance for each test, so each test drives its own Device.
     */
    private final Device device = new Device();

    /** Pushes the channel with its playlist starting at TestChannel.ITEMS[first]. */
    private static File channel(int first) throws Exception {
        Device.certify();
        Device.app();
        // first selects the item the playlist starts at; for example, 3 starts on the movie.
        return TestChannel.write(ChannelService.getInstance().getActiveDir(), first);
    }

    private static int current() {
        return ChannelManager.getInstance().getPlaylist().getCurrentIndex();
    }

    private static ShadowWebView web(Activity html) {
        // The webView id names a container whose first child is the WebView itself.
        return shadowOf((WebView) ((ViewGroup) html.findViewById(R.id.webView)).getChildAt(0));
    }

    @Test
    public void htmlItemShowsItsPageWithTheApisAndMovesOnAfterItsTime() throws Exception {
        File active = channel(0);
        ShadowWebView web = web(device.open(HtmlPlaybackActivity.class.getName()));
        assertEquals(new File(active, "media/page.html").toURI().toString().replace("file:/", "file:///"), web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("SignagePlayer") instanceof SignagePlayerApi);
        assertTrue(web.getJavascriptInterface("ApplicationAPI") != null && web.getJavascriptInterface("PlayerLocalInformationAPI") != null);
        // With default settings the three player APIs are bound and MediaSource is not.
        assertNull(web.getJavascriptInterface("MediaSource"));
        // After 4000 ms the item's time is up: the index moves to 1, the decider shows the landing
        // screen, and the page is cleared to about:blank.
        assertTrue(device.run(4000) instanceof LandingActivity);
        assertEquals(1, current());
        assertEquals("about:blank", web.getLastLoadedUrl());
    }

    @Test
    public void htmlSettingsChooseTheInterfacesBound() throws Exception {
        channel(0);
        // Both switches are committed before the screen opens so it reads them while binding.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putBoolean("enableJavaScriptAPI", false).putBoolean("enableMediaSourceExtensions", false).commit();
        ShadowWebView web = web(device.open(HtmlPlaybackActivity.class.getName()));
        assertNull(web.getJavascriptInterface("SignagePlayer"));
        assertNull(web.getJavascriptInterface("ApplicationAPI"));
        // With both switches off, the player APIs are absent and both MediaSource names are bound.
        assertTrue(web.getJavascriptInterface("MediaSource") != null && web.getJavascriptInterface("WebKitMediaSource") != null);
    }

    @Test
    public void nfcReaderEventsReachThePage() throws Exception {
        // A device certified with an NFC reader.
        File models = new File(Device.storage(), "PlayerSettings/branding_models.xml");
        models.getParentFile().mkdirs();
        // The models file and the NFC hardware flag are set before Device.app() creates the
        // application; the NFC system feature is set after it.
        Files.write(models.toPath(), "<models><model make=\"robolectric\" model=\"robolectric\" nfcSupported=\"true\"/></models>".getBytes());
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Device.app();
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TestChannel.write(ChannelService.getInstance().getActiveDir());
        ShadowWebView web = web(device.open(HtmlPlaybackActivity.class.getName()));
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(Device.app()));
        // Opening the screen puts the adapter into reader mode.
        assertTrue(nfc.isInReaderMode());
        nfc.setEnabled(true);
        // The state-change broadcast after enabling the adapter makes the screen tell the page the
        // reader is ready.
        Device.app().sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        device.follow();
        assertTrue(web.getLastEvaluatedJavascript().contains("initEvent(\"onelan.nfcreaderready\")"));
        // A mock tag yields an empty id and type Unknown in the script event.
        nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        device.follow();
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("initEvent(\"onelan.nfcreadertagscanned\");event[\"id\"] = \"\";event[\"tagType\"] = \"Unknown\";"));
    }

    @Test
    public void imagesShowForTheirTimeOnTheirColourInTurn() throws Exception {
        channel(1);
        Activity image = device.open(ImagePlaybackActivity.class.getName());
        assertTrue(((ImageView) image.findViewById(R.id.imageView)).getDrawable() != null);
        // The first image's letterbox colour is opaque yellow in ARGB.
        assertEquals(0xFFFFFF00, ((ColorDrawable) image.findViewById(R.id.bg).getBackground()).getColor());
        // After the first 3000 ms the same activity instance stays, with the index at 1; the next
        // 3000 ms hand back and reach index 2.
        assertTrue(device.run(3000) == image);
        assertEquals(1, current());
        // An image naming no letterbox colour is shown on black.
        assertEquals(0xFF000000, ((ColorDrawable) image.findViewById(R.id.bg).getBackground()).getColor());
        assertTrue(device.run(3000) instanceof LandingActivity);
        assertEquals(2, current());
    }

    @Test
    public void movieMovesOnWhenItEnds() throws Exception {
        channel(3);
        // The current item is read before the screen opens, so its local URL can be compared with
        // the video's URI.
        BaseItem movie = (BaseItem) ChannelManager.getInstance().getPlaylist().getCurrent();
        ShadowVideoView video = shadowOf((VideoView) device.open(MoviePlaybackActivity.class.getName()).findViewById(R.id.videoView));
        assertEquals(movie.getLocalUrl(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The movie ends.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(device.follow() instanceof LandingActivity);
        assertEquals(1, current());
    }

    @Test
    public void unsupportedMovieShowsTheErrorThenDecidesAgain() throws Exception {
        channel(3);
        NtpResult target = ChannelManager.getInstance().resolvePlaybackTarget();
        // The error screen is started with the unsupported-codec message and its 30000 ms offset,
        // as the decider would start it.
        ErrorPlaybackActivity.startWithDuration(Device.app(), target.getMessage(), target.getOffset());
        Activity error = device.follow();
        assertEquals(target.getMessage(), ((TextView) error.findViewById(R.id.labelAlertMessage)).getText().toString());
        assertTrue(device.run(29000) == error);
        // The extra 1000 ms reaches the 30000 ms offset, so the error screen hands back and the
        // index moves to 1.
        assertTrue(device.run(1000) instanceof LandingActivity);
        assertEquals(1, current());
    }

    @Test
    public void landingShowsTheNetworkResumesAndOpensManagementWithTheCode() throws Exception {
        channel(0);
        // The access code is stored before the landing screen opens; the dialog below must be
        // given the same code.
        SettingsService.setPreferenceString(Device.app(), SettingsService.ACCESS_CODE, "2468");
        Activity landing = device.open(LandingActivity.class.getName());
        assertTrue(((TextView) landing.findViewById(R.id.networkState)).getText().toString().startsWith("Connected to "));
        landing.findViewById(R.id.resumeButton).performClick();
        // A click disables resume; the decider runs again and, unlicensed, starts a new landing
        // screen.
        assertFalse(landing.findViewById(R.id.resumeButton).isEnabled());
        assertTrue(device.follow() instanceof LandingActivity);
        ((ViewGroup) device.foreground().findViewById(R.id.resumeButton).getParent()).getChildAt(2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.accessCode)).setText("2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The matching code opens the management menu.
        assertTrue(device.follow() instanceof MenuManagementActivity);
    }
}
