/*
 * Builds a plain-text report of the device's media decoders. describeDecoders walks the platform
 * codec list, skips encoders, and writes one line per decoder, MIME type and profile-level pair.
 * It asks namesFor to turn the numeric profile and level codes into readable names. namesFor knows
 * only AVC, H.263 and MPEG-4 video constants, so any other type or unmatched code keeps a numeric
 * label. The nested ProfileLevelNames holder carries the two names back, and no state is kept
 * between calls, so each report reflects the codec list at the moment it is built.
 */
package uk.co.oblero.onelan.player.model;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class CodecReport {

    /**
     * Immutable pair of display strings returned by namesFor; both fields are set once in the
     * constructor and never change afterwards.
     */
    private static class ProfileLevelNames {
        private final String profileName;
        private final String levelName;

        /**
         * @param profileName The profile name.
         * @param levelName The name of the level.
         */
        public ProfileLevelNames(final String profileName, final String levelName) {
            this.profileName = profileName;
            this.levelName = levelName;
        }

        public String getProfileName() {
            return profileName;
        }

        public String getLevelName() {
            return levelName;
        }
    }

    /**
     * Returns the report as an in-memory UTF-8 byte stream. Every line, including the last, ends
     * with a newline. A codec list with no decoders yields a stream of zero bytes.
     */
    public static InputStream describeDecoders()
            throws UnsupportedEncodingException {

        PlayerLogger.getInstance().logDebug(LogCategories.LogCategory.PLAYER.toString(), "Iterating installed Codecs....");

        // Note that this only outputs decoders

        StringBuilder codecDescriptions = new StringBuilder();

        // The codec list is read by index: getCodecCount gives the upper bound and
        // getCodecInfoAt(i) fetches each entry, encoders and decoders alike.
        int numMediaCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numMediaCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // Encoders are dropped here, which is why every line says "Decoder codec"; a codec
            // that only encodes contributes nothing to the report.
            if (!codecInfo.isEncoder()) {
                // A decoder may handle several MIME types, and each is reported separately, so the
                // same codec name can appear on many lines.
                String[] supportedTypes = codecInfo.getSupportedTypes();

                for (int j = 0; j < supportedTypes.length; j++) {
                    String type = supportedTypes[j];

                    // Capabilities are fetched per type because one codec can advertise a
                    // different set of profile-level pairs for each MIME type it supports.
                    MediaCodecInfo.CodecProfileLevel[] profileLevels =
                            codecInfo.getCapabilitiesForType(type).profileLevels;

                    // An empty profileLevels array still produces one line, so a decoder that
                    // lists no levels stays visible in the report. Here the type is wrapped in
                    // quotes, unlike in the per-level lines below.
                    if (profileLevels.length == 0) {
                        codecDescriptions.append("Decoder codec '" + codecInfo.getName() + "' supports '" + type + "' "
                                + "with no listed profile levels");
                        codecDescriptions.append("\n");
                    } else {
                        // Otherwise one line is written per advertised pair; a decoder listing
                        // four pairs for one type adds four lines for that type.
                        for (int k = 0; k < profileLevels.length; k++) {
                            MediaCodecInfo.CodecProfileLevel profileLevel = profileLevels[k];

                            // namesFor chooses which family of constants to match from the MIME
                            // type, so the type must be passed along with the raw profile and
                            // level codes.
                            ProfileLevelNames names = namesFor(type, profileLevel.profile, profileLevel.level);

                            codecDescriptions.append("Decoder codec '" + codecInfo.getName() + "' supports " + type
                                    + " profile " + names.getProfileName()
                                    + " at level " + names.getLevelName());
                            codecDescriptions.append("\n");
                        }
                    }
                }
            }
        }

        // The whole report is built in memory before encoding. UTF-8 is a charset every Java
        // platform must support, so this call is not expected to throw the declared
        // UnsupportedEncodingException in practice.
        return new ByteArrayInputStream(codecDescriptions.toString().getBytes("UTF-8"));
    }

    /**
     * Translates raw profile and level codes into names for one MIME type, starting from numeric
     * defaults and overwriting each only when a case matches. Example: an audio type with
     * profileCode 2 and levelCode 0 matches no branch and returns "Profile: 2" and "Level: 0".
     */
    private static ProfileLevelNames namesFor(String type, int profileCode, int levelCode) {
        // These defaults survive for unknown types and for codes with no matching case below, so
        // every pair in the report always gets some label.
        String profileName = "Profile: " + String.valueOf(profileCode);
        String levelName = "Level: " + String.valueOf(levelCode);

        // compareToIgnoreCase returns 0 when the strings are equal apart from letter case, so a
        // type reported in a different case still selects this AVC branch.
        if (type.compareToIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC) == 0) {
            // The profile and level switches are independent: a known profile with an unlisted
            // level gives a named profile beside a numeric "Level: n" default.
            switch (profileCode) {
                case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                    profileName = "AVCProfileBaseline";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                    profileName = "AVCProfileExtended";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                    profileName = "AVCProfileHigh";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                    profileName = "AVCProfileHigh10";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                    profileName = "AVCProfileHigh422";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                    profileName = "AVCProfileHigh444";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                    profileName = "AVCProfileMain";
                    break;
            }

            // AVC level codes without a case here keep the "Level: n" default set above.
            switch (levelCode) {
                case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                    levelName = "AVCLevel1";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                    levelName = "AVCLevel1b";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                    levelName = "AVCLevel11";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                    levelName = "AVCLevel12";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                    levelName = "AVCLevel13";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                    levelName = "AVCLevel2";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                    levelName = "AVCLevel21";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                    levelName = "AVCLevel22";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                    levelName = "AVCLevel3";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                    levelName = "AVCLevel31";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                    levelName = "AVCLevel32";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                    levelName = "AVCLevel4";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                    levelName = "AVCLevel41";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                    levelName = "AVCLevel42";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                    levelName = "AVCLevel5";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                    levelName = "AVCLevel51";
                    break;
            }
        } else if (type.compareToIgnoreCase(MediaFormat.MIMETYPE_VIDEO_H263) == 0) {
            // The H.263 branch follows the same overwrite-on-match pattern with its own profile
            // constants, and unmatched profile codes keep the numeric default. The labels are
            // written into the report exactly as given in each case.
            switch (profileCode) {
                case MediaCodecInfo.CodecProfileLevel.H263ProfileBackwardCompatible:
                    profileName = "H263ProfileBackwardCompatible";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileBaseline:
                    profileName = "H263ProfileBaseline";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileH320Coding:
                    profileName = "H263ProfileH320Coding";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileHighCompression:
                    profileName = "H263ProfileHighCompression";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileHighLatency:
                    profileName = "H263ProfileHighLatency = 256";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileISWV2:
                    profileName = "H263ProfileISWV2";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileISWV3:
                    profileName = "H263ProfileISWV3";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileInterlace:
                    profileName = "H263ProfileInterlace = 128";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263ProfileInternet:
                    profileName = "H263ProfileInternet = 64";
                    break;
            }

            // H.263 levels are matched separately from the profile, so either one can fall back to
            // its numeric default on its own.
            switch (levelCode) {
                case MediaCodecInfo.CodecProfileLevel.H263Level10:
                    levelName = "H263Level10";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263Level20:
                    levelName = "H263Level20";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263Level30:
                    levelName = "H263Level30";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263Level40:
                    levelName = "H263Level40";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263Level45:
                    levelName = "H263Level45";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263Level50:
                    levelName = "H263Level50";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263Level60:
                    levelName = "H263Level60";
                    break;
                case MediaCodecInfo.CodecProfileLevel.H263Level70:
                    levelName = "H263Level70";
                    break;
            }
        } else if (type.compareToIgnoreCase(MediaFormat.MIMETYPE_VIDEO_MPEG4) == 0) {
            // The MPEG-4 branch is the last one checked; video types other than AVC, H.263 and
            // MPEG-4 have no branch and keep both numeric defaults.
            switch (profileCode) {
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCore:
                    profileName = "MPEG4ProfileAdvancedCore";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCoding:
                    profileName = "MPEG4ProfileAdvancedCoding";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedRealTime:
                    profileName = "MPEG4ProfileAdvancedRealTime";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedScalable:
                    profileName = "MPEG4ProfileAdvancedScalable";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedSimple:
                    profileName = "MPEG4ProfileAdvancedSimple";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileBasicAnimated:
                    profileName = "MPEG4ProfileBasicAnimated";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCore:
                    profileName = "MPEG4ProfileCore";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCoreScalable:
                    profileName = "MPEG4ProfileCoreScalable";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileHybrid:
                    profileName = "MPEG4ProfileHybrid";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileMain:
                    profileName = "MPEG4ProfileMain";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileNbit:
                    profileName = "MPEG4ProfileNbit";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileScalableTexture:
                    profileName = "MPEG4ProfileScalableTexture";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimple:
                    profileName = "MPEG4ProfileSimple";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFBA:
                    profileName = "MPEG4ProfileSimpleFBA";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFace:
                    profileName = "MPEG4ProfileSimpleFace";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleScalable:
                    profileName = "MPEG4ProfileSimpleScalable";
                    break;
            }

            // MPEG-4 level codes map to names here; any other level value keeps "Level: n".
            switch (levelCode) {
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level0:
                    levelName = "MPEG4Level0";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level0b:
                    levelName = "MPEG4Level0b";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level1:
                    levelName = "MPEG4Level1";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level2:
                    levelName = "MPEG4Level2";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level3:
                    levelName = "MPEG4Level3";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level4:
                    levelName = "MPEG4Level4";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level4a:
                    levelName = "MPEG4Level4a";
                    break;
                case MediaCodecInfo.CodecProfileLevel.MPEG4Level5:
                    levelName = "MPEG4Level5";
                    break;
            }
        }

        // A fresh holder is built on every call and nothing is cached, so each profile-level pair
        // in the report repeats the switch matching.
        return new ProfileLevelNames(profileName, levelName);
    }
}
