/*
 * Writes the test channel into the channel service's active folder and checks how ChannelManager
 * turns the current playlist item into a screen. The first test walks the playlist in order. It
 * covers the unlicensed refusal and the landing screen, then resolvePlaybackTarget for a page, an
 * image, a movie before and after a supported codec is registered with ShadowMediaExtractor, and
 * an advance_to item that resolves to no screen. The second test breaks channel files with edit
 * and checks that loadChannel fails with the reason for the part broken. colours.xml stays deleted
 * throughout, so each later message shows that fault being reported ahead of the missing colours
 * file.
 */
package uk.co.oblero.onelan.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.ChannelLoader;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.NtpResult;
import uk.co.oblero.onelan.player.Service.channel.ChannelValidator;
import uk.co.oblero.onelan.player.TestChannel;
import uk.co.oblero.onelan.player.UserInterface.Playback.HtmlPlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.ImagePlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.MoviePlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.model.playlist.BaseItem;
import uk.co.oblero.onelan.player.model.playlist.Playlist;
import uk.co.oblero.onelan.player.model.playlist.SimpleItem;

/** The active channel read from disk and the decision of what shows its current item. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChannelDecisionTest {
    private File active;

    @Before
    public void pushChannel() throws Exception {
        Device.certify();
        Device.app();
        // The channel root is kept so edit can resolve paths against it.
        active = TestChannel.write(ChannelService.getInstance().getActiveDir());
    }

    @Test
    public void decisionNamesTheScreenOfEachItem() {
        // The sizes the control file names are those on disk.
        assertTrue(ChannelValidator.validateMedia(ChannelValidator.validateChannel(active).getObject()).isSuccess());
        ChannelManager manager = ChannelManager.getInstance();
        // Unlicensed, the decision refuses to play and shows the landing screen.
        assertEquals("This device is not licensed.", manager.checkPlaybackReadiness().getMessage());
        PlaybackDecider.decideAndPlay();
        assertTrue(new Device().follow() instanceof LandingActivity);
        // Just behind the licence check: the channel's items, in playlist order.
        assertTrue(manager.validatePlaylist().isSuccess());
        assertEquals(HtmlPlaybackActivity.class, manager.resolvePlaybackTarget().getObject());
        Playlist playlist = manager.getPlaylist();
        playlist.next();
        assertEquals(ImagePlaybackActivity.class, manager.resolvePlaybackTarget().getObject());
        // Two more steps pass the item at index 2 and reach the movie at index 3, the same item
        // PlaybackScreensTest opens with channel(3).
        playlist.next();
        playlist.next();
        NtpResult movie = manager.resolvePlaybackTarget();
        // The offset is how long the error screen stays: PlaybackScreensTest runs it 29000 ms,
        // still on the error screen, then 1000 ms more to reach the decider.
        assertEquals(30000L, (long) movie.getOffset());
        assertTrue(movie.getMessage(), movie.getMessage().endsWith("movie.mp4 as the codec is unsupported."));
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 160, 90);
        // Registering an AVC track for the movie's local URL lets the extractor report a supported
        // codec, so the same item now resolves to the movie screen.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(((BaseItem) playlist.getCurrent()).getLocalUrl()), avc, new byte[16]);
        assertEquals(MoviePlaybackActivity.class, manager.resolvePlaybackTarget().getObject());
        // advance_to: no screen; the decider goes to its rendezvous, past which the playlist starts again.
        playlist.next();
        NtpResult advance = manager.resolvePlaybackTarget();
        assertTrue(advance.isSuccess());
        // Success with a null object means the item names no screen to start.
        assertNull(advance.getObject());
        // The advance item's title is the rendezvous name; navigating to it returns true and puts
        // the playlist back at index 0.
        assertTrue(playlist.navigateToRendezvous(((SimpleItem) playlist.getCurrent()).getTitle()));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aBrokenPartFailsTheWholeChannelWithItsReason() throws Exception {
        File colours = new File(active, "control/colours.xml");
        colours.delete();
        assertEquals("Unable to parse colours. Please see logs for more information.", ChannelLoader.loadChannel(active).getMessage());
        edit("control/channel_control.xml", "level=\"900\"", "level=\"925\"");
        // 925 is refused; the next step sets 924, and the message then moves on to the layout, so
        // 924 passes the version check.
        assertTrue(ChannelLoader.loadChannel(active).getMessage().contains("received compatibility version '925'"));
        edit("control/channel_control.xml", "level=\"925\"", "level=\"924\"");
        // An added soundtrack element inside the zone is rejected by layout parsing.
        edit("control/layout/main.xml", "</zone>", "<soundtrack/></zone>");
        assertTrue(ChannelLoader.loadChannel(active).getMessage().endsWith("Unsupported 'soundtrack' property found in Layout 'Layout main'"));
        edit("control/layout/main.xml", "<soundtrack/>", "");
        // Renaming the play_text element makes that playlist item an unsupported media type.
        edit("control/playlist/main.xml", "<play_text", "<play_nothing");
        assertTrue(ChannelLoader.loadChannel(active).getMessage().endsWith("media item 'Hide' which is unsupported"));
    }

    /**
     * Reads the whole file as UTF-8, replaces every occurrence and writes it back. A from string
     * that does not occur leaves the file unchanged without error.
     */
    private void edit(String path, String from, String to) throws Exception {
        File file = new File(active, path);
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
