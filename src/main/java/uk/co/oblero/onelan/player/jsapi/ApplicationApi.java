package uk.co.oblero.onelan.player.jsapi;

import org.xwalk.core.JavascriptInterface;

import uk.co.oblero.onelan.player.model.CodedResult;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.application.ApplicationGroup;
import uk.co.oblero.onelan.player.model.application.ApplicationGroupBackend;
import uk.co.oblero.onelan.player.model.application.MediaGroup;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;

/**
 * This is a JavaScript API which allows application developers to store and retrieve media group
 * values from the player.
 */
public class ApplicationApi {

    public static final String TAG = LogCategories.LogCategory.JSAPI.toString();

    private PlayerLogger logger = PlayerLogger.getInstance();

    private final ApplicationGroupBackend applicationStore;

    public ApplicationApi() {
        applicationStore = new ApplicationGroupBackend();
        logger.logDebug(TAG, "ApplicationAPI Initialised");
    }

    /*
    * Application group basic functions
     */

    /**
     * This creates an application group to be referenced by applications.
     *
     * @param companyName The company name that creates the application
     * @param name        The name of the application (rather like the name of the web site)
     * @return A result with the application group object if successful
     */
    @JavascriptInterface
    public Result<ApplicationGroup> createApplicationGroup(
            String companyName,
            String name) {
        // Parameters are logged before validation, so rejected calls still leave a debug trace.
        logger.logDebug(TAG, "createApplicationGroup called with params - companyName: '" + companyName + "' groupName: '" + name + "'", true);
        CodedResult<ApplicationGroup> result;
        // The company name is checked before the group name, so when both are invalid only the
        // company error is returned. Every validation failure in this class uses code 10, so
        // callers can tell failures apart only by the message.
        if (!isValidString(companyName)) {
            logger.logError(TAG, "Company name string is invalid");
            result = new CodedResult<>(
                    10, "Company name string is invalid");
        } else if (!isValidString(name)) {
            logger.logError(TAG, "Group name string is invalid");
            result = new CodedResult<>(
                    10, "Group name string is invalid");
        } else {
            // Reached only when both strings are non-null and not blank. The untrimmed values are
            // passed on, so " Acme" and "Acme" reach the backend as different names.
            result = applicationStore.createApplicationGroup(companyName, name);
        }
        return result;
    }

    /**
     * Retrieves an application version
     *
     * @param applicationID The application group ID
     * @return Version number as a string.
     */
    @JavascriptInterface
    public Result<String> getVersion(int applicationID) {
        logger.logDebug(TAG, "getVersion called with params - applicationID: '" + applicationID + "'", true);
        CodedResult<String> result;
        // Any ID of 999 or below is rejected here without reaching the backend. This includes zero
        // and negative values.
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else {
            result = applicationStore.getVersion(applicationID);
        }
        return result;
    }

    /**
     * Updates an application version
     *
     * @param applicationID The application group ID
     * @param versionNumber Version number as a string.
     */
    @JavascriptInterface
    public Result<Void> setVersion(int applicationID, String versionNumber) {
        logger.logDebug(TAG, "setVersion called with params - applicationID: '" + applicationID + "' version: '" + versionNumber + "'", true);
        CodedResult<Void> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else if (!isValidString(versionNumber)) {
            logger.logError(TAG, "Version string is invalid");
            result = new CodedResult<>(
                    10, "Version string is invalid");
        } else {
            result = applicationStore.setVersion(applicationID, versionNumber);
        }
        return result;
    }

    /**
     * Retrieves the application description
     *
     * @param applicationID The application group ID
     * @return Description as a string.
     */
    @JavascriptInterface
    public Result<String> getDescription(int applicationID) {
        logger.logDebug(TAG, "getDescription called with params - applicationID: '" + applicationID + "'", true);
        CodedResult<String> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else {
            result = applicationStore.getDescription(applicationID);
        }
        return result;
    }

    /**
     * Updates the application description
     *
     * @param applicationID The application group ID
     * @param description   The text string describing the application
     */
    @JavascriptInterface
    public Result<Void> setDescription(int applicationID, String description) {

        logger.logDebug(TAG, "setDescription called with params - applicationID: '" + applicationID + "' description: '" + description + "'", true);
        CodedResult<Void> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else if (!isValidString(description)) {
            logger.logError(TAG, "Description string is invalid");
            result = new CodedResult<>(
                    10, "Description string is invalid");
        } else {
            result = applicationStore.setDescription(applicationID, description);
        }
        return result;
    }

    /**
     * Removes an application group.
     *
     * @param applicationID the applications ID from the createApplication
     * @return Success code or fail in the results
     */
    @JavascriptInterface
    public Result<Void> deleteApplicationGroup(int applicationID) {
        logger.logDebug(TAG, "deleteApplication called with params - applicationID: '" + applicationID + "'", true);
        CodedResult<Void> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else {
            result = applicationStore.deleteApplicationGroup(applicationID);
        }
        return result;
    }

    /**
     * Returns the Application Group Object by looking for an application with the same company and
     * group name combination.
     *
     * @param companyName The company name that created the application
     * @param name        The group name of the application
     * @return The application group object
     */
    @JavascriptInterface
    public Result<ApplicationGroup> getApplicationGroup(String companyName, String name) {
        logger.logDebug(TAG, "getApplicationGroup called with params - companyName: '" + companyName + "' groupName: '" + name + "'", true);
        CodedResult<ApplicationGroup> result;
        if (!isValidString(companyName)) {
            logger.logError(TAG, "Company name string is invalid");
            result = new CodedResult<>(
                    10, "Company name string is invalid");
        } else if (!isValidString(name)) {
            logger.logError(TAG, "Group name string is invalid");
            result = new CodedResult<>(
                    10, "Group name string is invalid");
        } else {
            // Uses the same validation as createApplicationGroup, so any name pair accepted there
            // can also be looked up here.
            result = applicationStore.findApplicationGroupByName(companyName, name);
        }
        return result;
    }

    /*
    * MediaGroup Operations
     */

    /**
     * Creates a new media group to associate to an application and specified media ID.
     *
     * @param applicationID   the application ID from the createApplication
     * @param mediaId         the MediaGroup ID so that it can be referenced
     * @param value           the value of the media group
     * @param isPasswordField is a field that represents a password value or not
     * @return Success code or fail in the results
     */
    @JavascriptInterface
    public Result<Void> createMediaGroup(
            int applicationID,
            String mediaId,
            String value,
            boolean isPasswordField) {
        StringBuilder valueInfo = new StringBuilder();
        valueInfo.append("createMediaGroup called with params - applicationID: '").append(applicationID).append("' key: '").append(mediaId);
        // The value is left out of the log when the field is marked as a password. The sensitivity
        // flag itself is always logged.
        if (!isPasswordField) {
            valueInfo.append("' value: '").append(value);
        }
        valueInfo.append("' sensitiveData: ").append(isPasswordField);
        logger.logDebug(TAG, valueInfo.toString(), true);
        CodedResult<Void> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else if (!isValidString(mediaId)) {
            logger.logError(TAG, "Key string is invalid");
            result = new CodedResult<>(
                    10, "Key string is invalid");
        } else if (value == null) {
            logger.logError(TAG, "Value string is null");
            result = new CodedResult<>(
                    10, "Value string is null");
        } else {
            result = applicationStore.createMediaGroup(applicationID, mediaId, value, isPasswordField);
        }
        return result;
    }

    /**
     * A media group is retrieved using the relevant application group ID
     *
     * @param applicationID the applications ID from the create application
     * @param mediaId       the MediaGroup ID so that it can be referenced
     * @return the MediaGroup object or fail in result
     */
    @JavascriptInterface
    public Result<MediaGroup> getMediaGroup(int applicationID, String mediaId) {
        logger.logDebug(TAG, "getMediaGroup called with params - applicationID: '" + applicationID + "' key: '" + mediaId + "'", true);
        CodedResult<MediaGroup> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else if (!isValidString(mediaId)) {
            logger.logError(TAG, "Key string is invalid");
            result = new CodedResult<>(
                    10, "Key string is invalid");
        } else {
            result = applicationStore.getMediaGroup(applicationID, mediaId);
        }
        return result;
    }

    /**
     * Updates the value of a media group.
     *
     * @param applicationID the application ID from the createApplication
     * @param mediaId       the MediaGroup ID so that it can be referenced
     * @param value         the value of the media group
     * @return Success code or fail in the results
     */
    @JavascriptInterface
    public Result<Void> setMediaGroup(
            int applicationID,
            String mediaId,
            String value) {
        // The value is never logged here, whatever the stored sensitivity of the group, because
        // that setting is not known at this point.
        logger.logDebug(TAG, "setMediaGroupValue called with params - applicationID: '" + applicationID + "' key: '" + mediaId + "'", true);
        CodedResult<Void> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else if (!isValidString(mediaId)) {
            logger.logError(TAG, "Key string is invalid");
            result = new CodedResult<>(
                    10, "Key string is invalid");
        } else if (value == null) {
            logger.logError(TAG, "Value string is null");
            result = new CodedResult<>(
                    10, "Value string is null");
        } else {
            result = applicationStore.updateMediaGroupValue(applicationID, mediaId, value);
        }
        return result;
    }

    /**
     * Updates the media group sensitivity setting
     *
     * @param applicationID   the application ID from the createApplication
     * @param mediaId         the MediaGroup ID so that it can be referenced
     * @param isPasswordField is the media group to be set to a password field or not
     * @return Success code or fail in the results
     */
    @JavascriptInterface
    public Result<Void> setMediaGroupSensitivity(
            int applicationID,
            String mediaId,
            boolean isPasswordField) {
        logger.logDebug(TAG, "setMediaGroupSensitivity called with params - applicationID: '" + applicationID + "' key: '" + mediaId + "' sensitiveData: '" + isPasswordField + "'", true);
        CodedResult<Void> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else if (!isValidString(mediaId)) {
            logger.logError(TAG, "Key string is invalid");
            result = new CodedResult<>(
                    10, "Key string is invalid");
        } else {
            // The flag needs no validation; both true and false are passed through.
            result = applicationStore.updateMediaGroupPassword(applicationID, mediaId, isPasswordField);
        }
        return result;
    }

    /**
     * Removes a media group.
     *
     * @param applicationID The application ID
     * @param mediaId       The media group identifier
     * @return Success code or fail in the results
     */
    @JavascriptInterface
    public Result<Void> deleteMediaGroup(int applicationID, String mediaId) {
        logger.logDebug(TAG, "deleteMediaGroup called with params - applicationID: '" + applicationID + "' key: '" + mediaId + "'", true);
        CodedResult<Void> result;
        if (!isValidApplicationId(applicationID)) {
            logger.logError(TAG, "Application ID is outside range");
            result = new CodedResult<>(
                    10, "Application ID is outside range");
        } else if (!isValidString(mediaId)) {
            logger.logError(TAG, "Key string is invalid");
            result = new CodedResult<>(
                    10, "Key string is invalid");
        } else {
            result = applicationStore.deleteMediaGroup(applicationID, mediaId);
        }
        return result;
    }

    /**
     * Validation of a string, empty string, and null string
     *
     * @param stringArg string to be validated
     * @return true if it valid and not empty or null otherwise false
     */
    private static boolean isValidString(String stringArg) {
        // trim() strips leading and trailing characters up to U+0020, so "   " is rejected while "
        // a " passes.
        return stringArg != null && !stringArg.trim().isEmpty();
    }

    /**
     * Validation of Application ID
     *
     * @param applicationId the applicationID that is validated for range
     * @return true if it is valid
     */
    private static boolean isValidApplicationId(int applicationId) {
        // There is only a lower bound. 1000 up to Integer.MAX_VALUE is accepted, and 999 is
        // rejected.
        return applicationId > 999;
    }
}
