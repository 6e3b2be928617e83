/*
 * Reads typed preference entries from an XML file on external storage and copies them into the
 * app's default SharedPreferences. readPreferenceFile turns each int, boolean or string element
 * into a PreferenceEntry, and writePreferences stores that list through one editor.
 * loadExternalPreferences chains the two when the factory file is present, then always calls
 * SettingsService.disableManufacturing.
 */
package uk.co.oblero.onelan.player.Service.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.playercommons.Service.FileUtils;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.IOUtils;

public class PreferenceFileLoader {

    private static PlayerLogger logger = PlayerLogger.getInstance();
    private static final String TAG    = LogCategories.LogCategory.UI.toString();

    /**
     * Method to read the preference entries from a file
     *
     * @param preferenceFile the file to read
     * @return the list of preference entries in the preference file
     */
    public static List<PreferenceEntry> readPreferenceFile(File preferenceFile) {
        // Entries are added as they are parsed, so if parsing fails partway the entries read
        // before the failure are still returned.
        List<PreferenceEntry> preferenceEntries = new ArrayList<>();

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(preferenceFile);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(inputStream, "UTF-8");

            while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags are inspected; text, end tags and other events are passed over.
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    // Both attributes are read for every start tag and may be null when the
                    // element lacks them.
                    String name = xmlPullParser.getAttributeValue(null, "name");
                    String value = xmlPullParser.getAttributeValue(null, "value");
                    PreferenceEntry.ValueType valueType;
                    // The tag name is lowercased, so "INT" and "int" both match; any other
                    // element, such as a root wrapper, gets a null type and is skipped.
                    switch (xmlPullParser.getName().toLowerCase()) {
                        case "int":
                            valueType = PreferenceEntry.ValueType.INTEGER;
                            break;
                        case "boolean":
                            valueType = PreferenceEntry.ValueType.BOOLEAN;
                            break;
                        case "string":
                            valueType = PreferenceEntry.ValueType.STRING;
                            // A string keeps its value as element text rather than a value
                            // attribute, so the parser steps one event forward and takes that
                            // text; for example, <string name="k">abc</string> yields value "abc".
                            xmlPullParser.next();
                            value = xmlPullParser.getText();
                            break;
                        default:
                            valueType = null;
                    }
                    if (valueType != null) {
                        preferenceEntries.add(new PreferenceEntry(valueType, name, value));
                    }
                }
            }

        } catch (XmlPullParserException | IOException e) {
            // The error is logged, not rethrown, so the caller receives whatever list was built so
            // far.
            logger.logException(TAG, "Failed to read from preference file", e);
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return preferenceEntries;
    }

    /**
     * Method to write a list of preferences to the app's SharedPreferences
     *
     * @param context the context to use
     * @param preferenceEntries the preferences to write
     */
    public static void writePreferences(Context context, List<PreferenceEntry> preferenceEntries) {
        // Every put goes into one editor, so nothing is stored until the commit at the end.
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (PreferenceEntry preferenceEntry : preferenceEntries) {
            switch (preferenceEntry.getType()) {
                case INTEGER:
                    // asInt uses Integer.valueOf, so a non-numeric value throws
                    // NumberFormatException here; it escapes this method before commit, so none of
                    // the entries are saved.
                    preferenceEditor.putInt(preferenceEntry.getKey(), preferenceEntry.asInt());
                    break;
                case BOOLEAN:
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, or null, becomes false.
                    preferenceEditor.putBoolean(preferenceEntry.getKey(), preferenceEntry.asBoolean());
                    break;
                case STRING:
                    preferenceEditor.putString(preferenceEntry.getKey(), preferenceEntry.getValue());
                    break;
            }
        }
        preferenceEditor.commit();
    }

    /**
     * Method to load external preferences from file
     * @param context the context to write with
     */
    public static void loadExternalPreferences(Context context) {
        // Resolves to external
        // storage/PlayerSettings/factory/uk.co.oblero.onelan.player_preferences.xml.
        File preferenceFile = FileUtils.buildPath(Environment.getExternalStorageDirectory(), "PlayerSettings", "factory", "uk.co.oblero.onelan.player_preferences.xml");
        // A directory at this path is skipped, because it must also be a regular file.
        if (preferenceFile.exists() && preferenceFile.isFile()) {
            logger.logDebug(TAG, "Found external preference file, reading preferences");
            List<PreferenceEntry> externalPreferences = readPreferenceFile(preferenceFile);
            logger.logDebug(TAG, "Reading preferences done, writing preferences to app");
            writePreferences(context, externalPreferences);
        }
        // This runs whether or not an external preference file was found.
        SettingsService.disableManufacturing(context);
    }

}
