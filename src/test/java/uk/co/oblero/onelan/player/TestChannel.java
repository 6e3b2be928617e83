package uk.co.oblero.onelan.player;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * One small channel, as ChannelService leaves it in its active folder (the app's external files
 * "channels/active"): the control file naming each file's size and MD5, its md5sum, two schedules
 * ("Main" from 2000 and "Later" from 2099), two layouts of one full-screen zone each, their
 * playlists, the colours, and the media (an HTML page, two images, a movie). The "Main" schedule
 * shows main.xml by default, second.xml from 03:00 to 03:30 and turns the screen off from 02:00
 * to 03:00. A stand-in server serves each file at "path.md5.channel" and the control file at
 * "control/channel_control.xml.md5.channel" next to "control/channel_control.xml.md5sum".
 */
public final class TestChannel {
    /** The main playlist's items, in order. */
    public static final String[] ITEMS = {
            "<play_html id=\"1\" duration=\"4\" media_href=\"file:media/page.html\"/>",
            "<play_image id=\"2\" duration=\"3\" media_href=\"file:media/red.png\" draw_mode=\"letterbox\" letterbox_colour=\"back1\"/>",
            "<play_image id=\"3\" duration=\"3\" media_href=\"file:media/blue.png\" draw_mode=\"stretch\"/>",
            "<play_movie id=\"4\" duration=\"5\" media_href=\"file:media/movie.mp4\"/>",
            "<advance_to rendezvous_name=\"again\"/>",
            "<play_text id=\"5\" duration=\"3\"/>",
            "<rendezvous id=\"6\" rendezvous_name=\"again\"/>"};

    private TestChannel() {
    }

    /** The channel's files by path, control file and md5sum last; the main playlist starts at ITEMS[first]. */
    public static Map<String, byte[]> files(int first) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < ITEMS.length; i++) items.append(ITEMS[(first + i) % ITEMS.length]).append('\n');
        files.put("control/channel/active/schedule.xml", utf8("<schedules>\n"
                + "<schedule name=\"Main\" schedule_id=\"1\" valid_from=\"2000-01-01 00:00:00\" next_entry_id=\"4\">\n"
                + "<schedule_entry entry_id=\"default\" group=\"layout\" href=\"file:control/layout/main.xml\"/>\n"
                + "<schedule_entry entry_id=\"2\" group=\"layout\" href=\"file:control/layout/second.xml\" valid_from_time=\"03:00\" valid_until_time=\"03:30\"/>\n"
                + "<schedule_entry entry_id=\"3\" group=\"display_mute\" href=\"file:control/display_off.xml\" valid_from_time=\"02:00\" valid_until_time=\"03:00\"/>\n"
                + "</schedule>\n"
                + "<schedule name=\"Later\" schedule_id=\"2\" valid_from=\"2099-01-01 06:00:00\" next_entry_id=\"2\">\n"
                + "<schedule_entry entry_id=\"default\" group=\"layout\" href=\"file:control/layout/second.xml\"/>\n"
                + "</schedule>\n</schedules>\n"));
        for (String name : new String[] {"main", "second"}) {
            files.put("control/layout/" + name + ".xml", utf8("<layout version=\"1\" id=\"" + name + "\" name=\"Layout " + name + "\">\n"
                    + "<zone name=\"Zone 1\" xpos=\"0\" ypos=\"0\" width=\"100%\" height=\"100%\">\n"
                    + "<ext_play_list control_href=\"file:control/playlist/" + name + ".xml\"/>\n</zone>\n</layout>\n"));
        }
        files.put("control/playlist/main.xml", utf8("<play_list version=\"1\" next_id=\"7\">\n" + items + "</play_list>\n"));
        files.put("control/playlist/second.xml", utf8("<play_list version=\"1\" next_id=\"2\">\n" + ITEMS[2] + "\n</play_list>\n"));
        files.put("control/colours.xml", utf8("<colours>\n<colour id=\"back1\" name=\"Yellow\" value=\"#FFFF00\"/>\n"
                + "<colour id=\"back2\" name=\"Green\" value=\"#00FF00\"/>\n</colours>\n"));
        files.put("media/page.html", utf8("<html><body><h1>Test page</h1><script>"
                + "document.title = SignagePlayer.getPlayerVersion();</script></body></html>\n"));
        files.put("media/red.png", png(160, 90, 0xFF0000));
        files.put("media/blue.png", png(90, 160, 0x0000FF));
        // An MP4 file type box: a movie file by its name and header, with no tracks to decode.
        files.put("media/movie.mp4", new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        StringBuilder control = new StringBuilder("<channel_control channel_name=\"Test channel\" channel_unique_id=\"test-channel-1\" level=\"900\">\n");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            control.append("<file href=\"file:").append(file.getKey()).append("\" size=\"").append(file.getValue().length)
                    .append("\" md5sum=\"").append(md5(file.getValue())).append("\"/>\n");
        }
        byte[] controlFile = utf8(control.append("</channel_control>\n").toString());
        files.put("control/channel_control.xml", controlFile);
        files.put("control/channel_control.xml.md5sum", utf8(md5(controlFile)));
        return files;
    }

    /** Writes the channel into root (the active channel folder); returns root. */
    public static File write(File root) throws IOException {
        return write(root, 0);
    }

    public static File write(File root, int first) throws IOException {
        for (Map.Entry<String, byte[]> file : files(first).entrySet()) {
            File target = new File(root, file.getKey());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.getValue());
        }
        return root;
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
