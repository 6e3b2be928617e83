/*
 * Substitutes placeholder strings in a text with values read from an optional branding XML file on
 * external storage. applyBranding takes the support email, long company name and short company
 * name placeholders from string resources. Each replacement looks up its own value by element name
 * through readBrandingValue, which parses the files again on every call. A placeholder is left as
 * it is when no file supplies a value.
 */
package uk.co.oblero.onelan.playercommons.Service;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.playercommons.R;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Allows the replacement of Branding text values with files if found
 */
public class Branding {
    private static final String TAG = "Branding";

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private static final String BRANDING_FILE = "branding.xml";
    public static final String COMPANY_NAME_LONG = "name_long";
    public static final String COMPANY_NAME_SHORT = "name_short";
    public static final String SUPPORT_EMAIL = "support_contact_email";

    /**
     * Replacements run in a fixed order, each on the output of the one before, so a value inserted
     * by an earlier step can itself be matched by a later placeholder.
     */
    public static String applyBranding(Context context, String description)
    {
        String working = replaceSupportEmail(context,description);
        working = replaceCompanyNameLong(context, working);
        working = replaceCompanyNameShort(context,working);
        return working;
    }

    private static String replaceSupportEmail(Context context, String desc)
    {
        String working = desc;
        String supportEmailTag = getResourceString(context, R.string.SupportContactEmail);
        String supportEmail = Branding.readBrandingValue(SUPPORT_EMAIL);
        // String.replace changes every occurrence of the placeholder, not just the first.
        if( supportEmail != null ) working = working.replace(supportEmailTag, supportEmail);
        return working;
    }

    public static String replaceCompanyNameLong(Context context, String desc)
    {
        String working = desc;
        String companyNameLongTag = getResourceString(context, R.string.CompanyNameLong);
        String companyNameLong = Branding.readBrandingValue(COMPANY_NAME_LONG);
        if( companyNameLong != null ) working = working.replace(companyNameLongTag, companyNameLong);
        return working;
    }

    public static String replaceCompanyNameShort(Context context, String desc)
    {
        String working = desc;
        String companyNameShortTag = getResourceString(context, R.string.CompanyNameShort);
        String companyNameShort = Branding.readBrandingValue(COMPANY_NAME_SHORT);
        if( companyNameShort != null ) working = working.replace(companyNameShortTag, companyNameShort);
        return working;
    }

    /**
     * Looks in each file from findBrandingFiles in turn and returns the text of the first element
     * whose name equals value, so the PlayerSettings copy wins over the root copy. A parse or read
     * error in one file is logged and the next file is tried. Returns null for a blank name or
     * when nothing matches.
     */
    public static String readBrandingValue(String value) {

        String result = null;
        if (Strings.isNullOrEmpty(value))
        {
            logger.logError(TAG, "No Branding field specified!");
        }
        else if (Strings.isNullOrEmpty(value.trim()))
        {
            logger.logError(TAG, "No Branding field specified!");
        }

        else {
            for( File brandingFile : Branding.findBrandingFiles() ) {
                XmlPullParser parser = Xml.newPullParser();
                FileInputStream inStream = null;

                try {
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    inStream = new FileInputStream(brandingFile);
                    parser.setInput(inStream, "UTF-8");

                    // Only start tags are compared; text, end tags and other events are skipped.
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        // Starts by looking for the entry tag
                        if (parser.getName().equals(value)) {
                            // Steps to the event after the start tag, whose text is the element's
                            // content for a simple element such as <name_long>Example</name_long>.
                            parser.next();

                            // Returning from inside the try still runs the finally block, so the
                            // stream is closed.
                            return parser.getText();
                        }
                    }
                } catch (XmlPullParserException e) {
                    logger.logException(TAG, "Failed to read file "+brandingFile.getAbsolutePath(), e);
                } catch (IOException e) {
                    logger.logException(TAG, "Failed to read file "+brandingFile.getAbsolutePath(), e);
                }
                finally{
                    if( inStream!=null ) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            logger.logException(TAG, "Failed to close file "+brandingFile.getAbsolutePath(), e);
                        }
                    }
                }
            }
        }

        return result;
    }

    private static String getResourceString(final Context context, final int resourceId) {
        return context.getResources().getString(resourceId);
    }

    /**
     * Lists at most two candidates, in priority order: PlayerSettings/branding.xml, then
     * branding.xml at the top of external storage, each only if it exists as a regular file.
     */
    private static List<File> findBrandingFiles() {
        List<File> results = new ArrayList<File>();
        final File externalFile = FileUtils.buildPath(Environment.getExternalStorageDirectory(), "PlayerSettings", BRANDING_FILE);
        if(externalFile.exists() && externalFile.isFile()) {
            results.add(externalFile);
        }
        final File rootFile = FileUtils.buildPath(Environment.getExternalStorageDirectory(), BRANDING_FILE);
        if(rootFile.exists() && rootFile.isFile()) {
            results.add(rootFile);
        }
        return results;
    }

}
