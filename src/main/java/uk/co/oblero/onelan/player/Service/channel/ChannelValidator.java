package uk.co.oblero.onelan.player.Service.channel;

import android.nfc.FormatException;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.PlayerException;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.XmlConfigParser;
import uk.co.oblero.onelan.playercommons.common.ChannelDescriptor;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Channel Validation class. Checks channel control files and the media they describe on disk.
 */
public class ChannelValidator {

    public static final  String        TAG                    = "ChannelValidator";
    /**
     * The %s takes the 32-character hex md5, for example "0123456789abcdef0123456789abcdef" gives
     * "control/channel_control.xml.0123456789abcdef0123456789abcdef.channel".
     */
    private static final String        CHANNEL_CONTROL_MD5    = "control/channel_control.xml.%s.channel";
    public static final  String        CHANNEL_CONTROL        = "control/channel_control.xml";
    private static final PlayerLogger  logger                 = PlayerLogger.getInstance();

    /**
     * Method to check whether the given in string is an hexadecimal string
     * Every character must be a valid radix-16 digit
     *
     * @param s the hex string to check
     * @return Boolean indicating whether the given string is a hex string
     */
    public static boolean isHexString(String s) {
        // An empty string returns true, because the loop never runs. Upper and lower case both
        // pass, and so does any character Character.digit accepts in radix 16, including non-ASCII
        // digits.
        char[] chars = s.toCharArray();
        for (char c : chars) {
            if (Character.digit((Character) c, 16) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes md5 string from md5sum file on USB stick and converts it to
     * the channel control path on disk that the md5sum is for
     *
     * @param md5file String representing the md5sum file on the USB stick
     * @return String representing a path on disk where it is likely to be this md5 file
     * @throws FormatException the FormatException thrown when MD5 is incorrectly formatted
     */
    public static String toChannelControlMd5Path(String md5file) throws FormatException {
        // Only the outer whitespace and CR/LF are removed, so the text must be exactly 32 hex
        // characters. A line holding the hash followed by a file name fails the length check.
        String trimmedMd5 = md5file.trim().replace("\r", "").replace("\n", "");
        if (trimmedMd5 != null && trimmedMd5.length() > 0 && trimmedMd5.length() == 32) {
            if (isHexString(trimmedMd5)) {
                return String.format(CHANNEL_CONTROL_MD5, trimmedMd5);
            } else {
                throw new FormatException("MD5 string is not a valid hexadecimal string");
            }
        } else {
            throw new FormatException("MD5 string is not correctly formatted");
        }
    }

    /**
     * Checks whether the mounted usb path has a valid channel control path in it
     *
     * @param mountedLocation the root of the USB path as a file on disk
     * @return Result representing the result of the check
     */
    public static Result<Channel> validateChannel(File mountedLocation) {
        File channelControlFile = new File(mountedLocation, CHANNEL_CONTROL);
        if (channelControlFile.exists()) {
            if (channelControlFile.isFile()) {
                Channel channel = null;
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(channelControlFile);
                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    xmlPullParser.setInput(inputStream, "UTF-8");

                    // The first element that has a name becomes the channel header. Every later
                    // event that has a name, end tags included, goes to parseFileEntry.
                    while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                        if (xmlPullParser.getName() != null) {
                            if (channel == null) {
                                channel = XmlConfigParser.parseChannel(xmlPullParser);
                            } else {
                                XmlConfigParser.parseFileEntry(xmlPullParser, channel);
                            }
                        }
                    }

                    // An empty document leaves channel null, and a header with no file entries is
                    // rejected as a channel with no media.
                    if (channel == null) {
                        return Result.failure("Channel Validation failed - The channel control file is invalid.");
                    } else if (channel.getItems().isEmpty()) {
                        return Result.failure("Channel Validation failed - There is no media associated with this channel.");
                    } else {
                        return Result.success(channel);
                    }

                } catch (XmlPullParserException | PlayerException | IOException e) {
                    logger.logError(TAG, "Channel Validation failed - Failure in parsing channel control file: " + e.getMessage());
                    return Result.failure("Channel Validation failed - The channel control file could not be parsed");
                } finally {
                    // inputStream is still null here if opening the file threw.
                    IOUtils.closeQuietly(inputStream);
                }

            } else {
                return Result.failure("Channel Validation failed - The channel control file on disk is not a file");
            }

        } else {
            return Result.failure("Channel Validation failed - The channel control file does not exist.");
        }
    }

    /**
     * Check for a control/channel_control.xml.%s.channel path on the USB stick, by first checking for a
     * md5sum of that file
     *
     * @param mountedLocation the root of the USB path as a file on disk
     * @return Result representing a generic result of the outcome
     */
    public static Result<Channel> validateChannelFromMd5(File mountedLocation) {
        // first get the channel_control.xml.md5sum file from the USB stick
        File control_md5sum = new File(mountedLocation, "/control/channel_control.xml.md5sum".substring(1));
        if (control_md5sum.exists()) {
            if (control_md5sum.isFile()) {
                // get the contents of the file that we are interested in
                String contents;
                try {
                    // Only LF is stripped here. CR and outer whitespace are removed again in
                    // toChannelControlMd5Path.
                    contents = FileUtils.readFileToString(control_md5sum).trim().replaceAll("\n", "");
                } catch (IOException e) {
                    return Result.failure("Failed to read the md5sum file on USB Stick");
                }
                // translate that into a path on disk for the channel_control file
                String channel_control;
                try {
                    channel_control = toChannelControlMd5Path(contents);
                } catch (FormatException e) {
                    logger.logException(TAG, "Failure to check for Channel Control file as MD5 was invalid:", e);
                    return Result.failure("Channel Validation failed - parsed MD5 was invalid");
                }
                // at this point we have the path, represented by channel_control, on disk for the MD5
                // check that file now and pull out the sizes and names out of it
                File channelControlFile = new File(mountedLocation, channel_control);
                if (channelControlFile.exists()) {
                    if (channelControlFile.isFile()) {
                        Channel channel = null;
                        FileInputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(channelControlFile);
                            XmlPullParser xmlPullParser = Xml.newPullParser();
                            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            xmlPullParser.setInput(inputStream, "UTF-8");

                            // The same parsing and result rules as in validateChannel apply.
                            while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                                if (xmlPullParser.getName() != null) {
                                    if (channel == null) {
                                        channel = XmlConfigParser.parseChannel(xmlPullParser);
                                    } else {
                                        XmlConfigParser.parseFileEntry(xmlPullParser, channel);
                                    }
                                }
                            }

                            if (channel == null) {
                                return Result.failure("Channel Validation failed - The channel control file is invalid.");
                            } else if (channel.getItems().isEmpty()) {
                                return Result.failure("Channel Validation failed - There is no media associated with this channel.");
                            } else {
                                return Result.success(channel);
                            }

                        } catch (XmlPullParserException | PlayerException | IOException e) {
                            logger.logError(TAG, "Channel Validation failed - Failure in parsing channel control file: " + e.getMessage());
                            return Result.failure("Channel Validation failed - The channel control file could not be parsed");
                        } finally {
                            IOUtils.closeQuietly(inputStream);
                        }
                    } else {
                        return Result.failure("Channel Validation failed - The channel control file on disk is not a file.");
                    }
                } else {
                    return Result.failure("Channel Validation failed - The channel control file does not exist");
                }

            } else {
                return Result.failure("Channel Validation failed - The channel md5 file on disk is not a file.");
            }
        } else {
            return Result.failure("Channel Validation failed - The channel md5 file does not exist.");
        }
    }

    /**
     * Tests whether the media described in the Channel is represented on disk by the sizes
     * in the bytes.
     *
     * @param channel the channel whose media entries are checked
     * @return a result indicating success or failure
     */
    public static Result validateMedia(Channel channel) {
        // Media is looked for in the active channel directory, not on the mounted stick.
        File destination = ChannelService.getInstance().getActiveDir();
        // Stops at the first missing or wrong-sized file. A channel with no items passes.
        for (ChannelDescriptor entry : channel.getItems()) {

            File candidate = new File(destination, entry.getPath());

            if (!candidate.exists()) {
                return Result.failure(String.format("Channel Validation failed - The file %s does not exist in channel", entry.getPath()));
            }

            // The expected byte length is taken from getUpdated(), so that field must hold the
            // file size.
            if (candidate.length() != entry.getUpdated()) {
                return Result.failure(String.format("Channel Validation failed - Was expecting file %s to be size %d, but instead the file size is %d", entry.getPath(), entry.getUpdated(), candidate.length()));
            }
        }

        return Result.<Channel>emptySuccess();
    }

    /**
     * Computes the md5sum of the file at path
     *
     * @param file the path of the file we will compute the md5sum for
     * @return the md5sum as a String; null if there was a problem
     */
    public static String computeMd5(File file) {
        // get the md5 sum
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // Any IOException from opening or reading the file ends up in the catch below.
            return new String(Hex.encodeHex(DigestUtils.md5(inputStream)));
        } catch (IOException e) {
            logger.logException(TAG, "Failure getting MD5Sum of file " + file.getAbsolutePath(), e);
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
        // Reached only after an IOException was logged, so null always means the file could not be
        // read.
        return null;
    }

}
