/*
 * Opens the HTML playback screen on the test channel, takes the objects bound to its WebView under
 * the names page script uses, and calls their methods directly. ApplicationApi keeps application
 * groups and their media groups and answers failures with CodedResult error codes, which code
 * reads. PlayerLocalInformationApi keeps lists of values under case-insensitive keys.
 * SignagePlayerApi answers with the clock, uptime, version and licence, and moves the playlist to
 * a rendezvous. showPage runs before each test; the device field is kept so rendezvous calls can
 * be followed to the activity started next.
 */
package uk.co.oblero.onelan.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWebView;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.TestChannel;
import uk.co.oblero.onelan.player.UserInterface.Playback.HtmlPlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.jsapi.ApplicationApi;
import uk.co.oblero.onelan.player.jsapi.PlayerLocalInformationApi;
import uk.co.oblero.onelan.player.jsapi.SignagePlayerApi;
import uk.co.oblero.onelan.player.model.CodedResult;
import uk.co.oblero.onelan.player.model.Result;

/** The JavaScript APIs the HTML screen binds, called on the bound objects as page script calls them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JavaScriptApiTest {
    private final Device device = new Device();
    private ShadowWebView page;

    @Before
    public void showPage() throws Exception {
        Device.certify();
        Device.app();
        TestChannel.write(ChannelService.getInstance().getActiveDir());
        // The webView id names a container whose first child is the WebView; its shadow exposes
        // the bound interfaces.
        page = shadowOf((WebView) ((ViewGroup) device.open(HtmlPlaybackActivity.class.getName()).findViewById(R.id.webView)).getChildAt(0));
    }

    private static int code(Result<?> result) {
        // The cast fails the test with ClassCastException if a result carries no error code.
        return ((CodedResult<?>) result).getErrorCode();
    }

    @Test
    public void applicationAndMediaGroupsAreKeptInTheDatabase() {
        ApplicationApi api = (ApplicationApi) page.getJavascriptInterface("ApplicationAPI");
        int id = api.createApplicationGroup("Acme", "Signs").getObject().getId();
        // Ids at or below 1000 are refused as invalid: getVersion(999) gives
        // ERROR_PARAM_DATA_INVALID, while 1001 is accepted as an id but reported as absent.
        assertTrue(id > 1000);
        assertEquals(id, api.getApplicationGroup("Acme", "Signs").getObject().getId());
        // The same owner and name pair cannot be created twice.
        assertEquals(CodedResult.ERROR_APP_GROUP_ALREADY_EXISTS, code(api.createApplicationGroup("Acme", "Signs")));
        assertTrue(api.setVersion(id, "1.2").isSuccess() && api.setDescription(id, "Lobby signs").isSuccess());
        // getVersion is cast to CodedResult<String> to read the value through getStringObject.
        assertEquals("1.2", ((CodedResult<String>) api.getVersion(id)).getStringObject());
        assertEquals("Lobby signs", api.getDescription(id).getObject());
        assertTrue(api.createMediaGroup(id, "colour", "red", false).isSuccess());
        assertEquals(CodedResult.ERROR_MEDIA_GROUP_ALREADY_EXISTS, code(api.createMediaGroup(id, "colour", "red", false)));
        assertTrue(api.setMediaGroup(id, "colour", "blue").isSuccess() && api.setMediaGroupSensitivity(id, "colour", true).isSuccess());
        assertEquals("blue", api.getMediaGroup(id, "colour").getObject().getValue());
        assertTrue(api.getMediaGroup(id, "colour").getObject().isSensitiveData());
        assertTrue(api.deleteMediaGroup(id, "colour").isSuccess());
        // With the only media group deleted, the read reports that none exist, rather than that
        // this one does not.
        assertEquals(CodedResult.ERROR_NO_MEDIA_GROUPS, code(api.getMediaGroup(id, "colour")));
        assertEquals(CodedResult.ERROR_MEDIA_GROUP_DOES_NOT_EXIST, code(api.setMediaGroup(id, "colour", "green")));
        assertTrue(api.deleteApplicationGroup(id).isSuccess());
        assertEquals(CodedResult.ERROR_APP_GROUP_DOES_NOT_EXIST, code(api.getApplicationGroup("Acme", "Signs")));
    }

    @Test
    public void badInputIsRefusedWithItsCode() {
        ApplicationApi api = (ApplicationApi) page.getJavascriptInterface("ApplicationAPI");
        // A blank first argument is refused before anything is stored.
        assertEquals(CodedResult.ERROR_PARAM_DATA_INVALID, code(api.createApplicationGroup(" ", "Signs")));
        assertEquals(CodedResult.ERROR_PARAM_DATA_INVALID, code(api.getVersion(999)));
        // The null value is refused as invalid before the group id is looked up, since 1001 does
        // not exist in this run.
        assertEquals(CodedResult.ERROR_PARAM_DATA_INVALID, code(api.createMediaGroup(1001, "colour", null, false)));
        // With valid parameters, the missing group is reported.
        assertEquals(CodedResult.ERROR_APP_GROUP_DOES_NOT_EXIST, code(api.getVersion(1001)));
    }

    @Test
    public void localInformationKeepsValuesByKey() {
        PlayerLocalInformationApi api = (PlayerLocalInformationApi) page.getJavascriptInterface("PlayerLocalInformationAPI");
        assertTrue(api.setValueForKey("room", "Lobby").isSuccess());
        // The key is matched regardless of case, so "room", "Room" and "ROOM" name one list; the
        // JSON array text adds two values.
        assertTrue(api.setValuesForKey("Room", "[\"Hall\",\"Desk\"]").isSuccess());
        // Code 2 refuses "lobby" as a duplicate of "Lobby", so value matching ignores case too.
        assertEquals(2, code(api.setValueForKey("ROOM", "lobby")));
        // Values come back as a JSON array in insertion order.
        assertEquals("[\"Lobby\",\"Hall\",\"Desk\"]", api.getAllValues("room"));
        assertTrue(api.removeValueForKey("room", "hall").isSuccess());
        // Code 3 means the value is no longer present.
        assertEquals(3, code(api.removeValueForKey("room", "hall")));
        assertEquals("[\"Lobby\",\"Desk\"]", api.getAllValues("room"));
        // Code 4 refuses a blank key.
        assertEquals(4, code(api.setValueForKey(" ", "x")));
        assertTrue(api.removeKey("room").isSuccess());
        // A removed key reads as null, not as an empty array.
        assertNull(api.getAllValues("room"));
    }

    @Test
    public void signagePlayerAnswersFromThePlayer() {
        SignagePlayerApi api = (SignagePlayerApi) page.getJavascriptInterface("SignagePlayer");
        // Joda's clock is fixed so getTime can be compared exactly; the finally block restores
        // system time for later tests.
        DateTimeUtils.setCurrentMillisFixed(1900000000000L);
        try {
            assertEquals(1900000000000L, api.getTime());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        // Robolectric's clock does not advance between the two readings, so they match exactly.
        assertEquals(SystemClock.uptimeMillis(), api.getUptimeMillis());
        assertEquals("2.1.13.182761", api.getPlayerVersion());
        // Not licensed: no serial number and no feature.
        assertEquals("", api.getPlayerSerialNumber());
        assertFalse(api.isBoolFeatureLicensed("Touch"));
        assertNull(api.getStringFeatureLicense("Description"));
        // An unknown rendezvous changes nothing; a known one is gone to and playback decided again.
        api.rendezvousTo("elsewhere");
        // An unknown rendezvous leaves the HTML screen in front.
        assertTrue(device.follow() instanceof HtmlPlaybackActivity);
        api.rendezvousTo("again");
        assertTrue(device.follow() instanceof LandingActivity);
    }
}
