/*
 * Decides whether the running build is on a bundled list of verified releases by streaming the
 * verified.xml asset through a pull parser and matching each release element's name and rev
 * attributes against values fixed in the code. It returns false when no entry matches or when the
 * asset cannot be opened or parsed, and it closes the stream in every case.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class BuildVerifier {

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * Check whether the running build's name and revision appear as a release entry
     * in the bundled verified.xml asset.
     *
     * @param context the Context used to open the asset
     * @return true if a matching release entry is found, false otherwise
     */
    public static boolean isVerifiedBuild(Context context) {
        // Both values are compared as strings: the name is "2.1.13" and the revision "182761", so
        // an entry such as rev="0182761" would not match.
        String buildName = String.format("%d.%d.%d", 2, 1, 13);
        String buildRev = String.format("%d", 182761);
        logger.logDebug(TAG, String.format("Current software build.  Name: '%s' rev: '%s'", buildName, 182761));

        InputStream inputStream = null;
        XmlPullParser parser;
        boolean parsedTag = false;

        try {
            inputStream = context.getAssets().open("verified.xml");
            parser = Xml.newPullParser();
            // With namespaces off, getName returns the raw tag text, and attributes are looked up
            // by plain name with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, "UTF-8");

            logger.logDebug(TAG, "Checking list of verified builds...");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("release")) {
                        String verifiedName = parser.getAttributeValue(null, "name");
                        String verifiedRev = parser.getAttributeValue(null, "rev");
                        logger.logDebug(TAG, String.format("Check verified entry.  Name: '%s' rev: '%s'", verifiedName, verifiedRev));

                        // An entry lacking either attribute is logged as an error and skipped, and
                        // the scan goes on to later entries.
                        if (verifiedRev == null || verifiedName == null)
                            logger.logError(TAG, "Verified software XML file error - rev and name MUST be specified");
                        else if (verifiedRev.equals(buildRev) && verifiedName.equals(buildName.toString())) {
                            logger.logInfo(TAG, "Software is a verified build");
                            parsedTag = true;
                            // Stops at the first match, so the rest of the file is never parsed
                            // and cannot raise a parse error.
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Errors are logged, not rethrown, so parsedTag stays false and the build is reported
            // as unverified.
            logger.logException(TAG, "Unable to open verified software XML file", e);
        } catch (XmlPullParserException e) {
            logger.logException(TAG, "Unable to parse verified software XML file", e);
        } finally {
            try {
                // Null when the asset could not be opened.
                if(inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                logger.logException(TAG, "Unable to close verified software XML file input stream", e);
            }
        }

        if (!parsedTag)
            logger.logInfo(TAG, "Software isn't a verified build");

        return parsedTag;
    }

    private static final String TAG = "VERIFIED";
}
