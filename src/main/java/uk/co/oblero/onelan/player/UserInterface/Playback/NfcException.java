/*
 * Checked exception raised while reading NFC tags, carrying one of the four error codes declared
 * here so callers can branch on the kind of failure, as the tag reader does.
 */
package uk.co.oblero.onelan.player.UserInterface.Playback;

class NfcException extends Exception {
    static final int IO_EXCEPTION = 1;
    static final int INVALID_RESPONSE = 2;
    static final int PERMISSION_DENIED = 3;
    static final int UNKNOWN_STATUS_CODE = 4;

    private final int errorCode;

    NfcException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    NfcException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return errorCode;
    }
}
