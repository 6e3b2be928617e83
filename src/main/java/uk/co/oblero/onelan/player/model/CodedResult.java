/*
 * Extends Result with an integer error code whose getters are marked for the web view's JavaScript
 * bridge. OK (0) marks success, and codes 1 to 10 name app-group, media-group and parameter-data
 * failures.
 */
package uk.co.oblero.onelan.player.model;

import org.xwalk.core.JavascriptInterface;

public class CodedResult<T> extends Result<T> {
    public static final int ERROR_APP_GROUP_DOES_NOT_EXIST = 1;
    public static final int ERROR_MULTIPLE_APP_GROUPS_EXIST = 2;

    public static final int ERROR_APP_GROUP_INSERT_FAILURE = 3;

    public static final int ERROR_APP_GROUP_ALREADY_EXISTS = 4;

    public static final int ERROR_MEDIA_GROUP_DOES_NOT_EXIST = 5;

    public static final int ERROR_MULTIPLE_MEDIA_GROUPS_EXIST = 6;

    public static final int ERROR_MEDIA_GROUP_INSERT_FAILURE = 7;

    public static final int ERROR_NO_MEDIA_GROUPS = 8;

    public static final int ERROR_MEDIA_GROUP_ALREADY_EXISTS = 9;

    public static final int ERROR_PARAM_DATA_INVALID = 10;

    public static final int OK = 0;

    private final int errorCode;

    @Deprecated
    public CodedResult() {
        super(true, "", null);
        errorCode = OK;
    }

    @Deprecated
    public CodedResult(T object) {
        super(true, "", object);
        errorCode = OK;
    }

    @Deprecated
    public CodedResult(int errorCode, String message) {
        super(false, message, null);
        this.errorCode = errorCode;
    }

    /**
     * This is the only constructor not marked deprecated. It takes success and errorCode
     * separately and does not check that they agree, so callers must pair false with a non-zero
     * code themselves.
     */
    public CodedResult(boolean success, int errorCode, String description, T object) {
        super(success, description, object);
        this.errorCode = errorCode;
    }

    public static CodedResult empty() {
        return new CodedResult();
    }

    public static <T> CodedResult<T> of(T object) {
        return new CodedResult<>(object);
    }

    @JavascriptInterface
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the payload only when it is a String, so a null payload or a payload of any other
     * type gives null to the caller.
     */
    @JavascriptInterface
    public String getStringObject() {
        if (getObject() instanceof String) {
            return (String) getObject();
        } else {
            return null;
        }
    }
}
