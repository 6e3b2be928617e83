package uk.co.oblero.onelan.player.Service.licensing;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.Feature;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.FeatureDefinition;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.FeatureToken;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.ValueType;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Provides access to the stored license feature list.
 */
public class LicenseCache {

    private static final PlayerLogger logger = PlayerLogger.getInstance();
    private static final String TAG = LogCategories.LogCategory.LICENSING.toString();

    private static LicenseCache instance;

    private String name;
    private List<List<Feature>> featureGroups;

    private LicenseCache(String name, List<List<Feature>> featureGroups) {
        logger.logDebug(TAG, "Updated license cache");
        this.name = name;
        this.featureGroups = featureGroups;
    }

    static void clear() {
        instance = null;
    }

    static void update(String name, List<List<Feature>> featureGroups) {
        instance = new LicenseCache(name, featureGroups);
    }

    public static LicenseCache getInstance() {
        return instance;
    }

    /**
     * Get the name the cache was updated with.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Check whether or not the boolean feature token is present in the license.
     *
     * @param featureToken the feature to check.
     * @return true if the feature is present, false otherwise.
     */
    public boolean hasBooleanFeature(FeatureToken featureToken) {
        logger.logDebug(TAG, "Check boolean license feature for "+featureToken+"...");
        for (List<Feature> featureGroup : featureGroups) {
            for (Feature feature : featureGroup) {

                FeatureDefinition definition = feature.getDefinition();
                if (feature.getDefinition().getToken() == featureToken) {
                    if (definition.getValueType() != ValueType.BOOLEAN) {
                        throw new IllegalArgumentException("Expecting property "+definition.getName()+" to be a boolean type");
                    }
                    logger.logDebug(TAG, "Feature '"+definition.getName()+"' is licensed");
                    return true;
                }
            }
        }
        logger.logDebug(TAG, "Feature '"+featureToken+"' is not licensed");
        return false;
    }

    /**
     * Get all the license features as a set.
     *
     * @return the features on the license
     */
    public Set<String> getLicensedFeatures() {
        logger.logDebug(TAG, "Getting all license features... ");
        Set<String> licensedFeatures = new TreeSet<>();
        for (List<Feature> featureGroup : featureGroups) {
            for (Feature feature : featureGroup) {
                FeatureDefinition definition = feature.getDefinition();

                // Exclude internal features from results
                if (FeatureToken.ActivationCode.equals(definition.getToken())
                        || FeatureToken.Checksum.equals(definition.getToken())
                        || FeatureToken.SerialNumber.equals(definition.getToken())
                        || FeatureToken.ActivationCode.equals(definition.getToken())
                        || FeatureToken.Description.equals(definition.getToken()))
                    continue;

                // Append value for string/number features but not the boolean features,
                // as their existence indicates 'true'
                if (definition.getValueType() == ValueType.STRING)
                    licensedFeatures.add(definition.getName() + ": "+ feature.getValue());
                else if (definition.getValueType() == ValueType.NUMBER)
                    licensedFeatures.add(definition.getName()+" "+feature.getValue());
                else
                    licensedFeatures.add(definition.getName());
            }
        }

        return licensedFeatures;
    }

    /**
     * Get the values of the feature token.
     *
     * @param featureToken the feature to return the values of.
     * @return the list of values associated with the feature token.
     */
    public Set<String> getStringFeatureValues(FeatureToken featureToken) {
        logger.logDebug(TAG, "Check string list license feature for '" + featureToken+"'...");
        Set<String> values = new TreeSet<>();

        for (List<Feature> featureGroup : featureGroups) {
            for (Feature feature : featureGroup) {
                FeatureDefinition definition = feature.getDefinition();

                if (feature.getDefinition().getToken() == featureToken) {
                    if (definition.getValueType() != ValueType.STRING)
                        throw new IllegalArgumentException("Expecting property "+definition.getName()+" to be a string type");
                    else {
                        logger.logDebug(TAG, "Feature '"+definition.getName()+"' is licensed: " + feature.getValue());
                        values.add(feature.getValue());
                    }
                }
            }
        }

        if (values.isEmpty()) {
            logger.logDebug(TAG, "Feature '" + featureToken + "' is not licensed");
        } else {
            logger.logDebug(TAG, "Feature '" + featureToken + "' has " + values.size() + " values");
        }
        return values;
    }

    /**
     * Get the value of the feature token.  This method assumes that there is only one value
     * for this feature.  If multiple values are shown in the license then them will be
     * concatenated and separated by a '|' character.
     *
     * @param featureToken the feature to return the value of.
     * @return the value associated with the feature token or null if the feature is not present.
     */
    public String getStringFeature(FeatureToken featureToken) {
        logger.logDebug(TAG, "Check string license feature for '" + featureToken+"'...");

        Set<String> values = getStringFeatureValues(featureToken);

        if (values.isEmpty()) {
            logger.logDebug(TAG, "Feature '" + featureToken + "' is not licensed");
            return null;
        } else {
            return Joiner.on("|").join(values);
        }
    }

    /**
     * Get all the activation codes from the current license file.
     *
     * @return the activation codes found.
     */
    public List<String> getActivationCodes() {
        logger.logDebug(TAG, "Attempting to read activation code from from license file...");

        Set<String> codes = new TreeSet<>();
        for (List<Feature> featureGroup : featureGroups) {
            for (Feature feature : featureGroup) {
                if (feature.getDefinition().getToken() == FeatureToken.ActivationCode) {
                    String code = feature.getValue();
                    logger.logDebug(TAG, "Activation Code is '" + code+"'");
                    codes.add(code);
                }
            }
        }

        return new ArrayList<>(codes);
    }
}
