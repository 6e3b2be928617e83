/*
 * An immutable outcome of an operation: a success flag, a message and an optional payload, built
 * through static factories. The getters carry the JavascriptInterface annotation so script in a
 * web view can read them.
 */
package uk.co.oblero.onelan.player.model;

import org.xwalk.core.JavascriptInterface;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class Result<T> {
    private final boolean success;
    private final String message;
    private final T object;

    @Deprecated
    public Result() {
        success = true;
        message = "";
        object = null;
    }

    @Deprecated
    public Result(String message) {
        success = false;
        this.message = message;
        object = null;
    }

    public Result(boolean success, String message, T object) {
        this.success = success;
        this.message = message;
        this.object = object;
    }

    public Result(T object) {
        this.success = true;
        this.object = object;
        this.message = "";
    }

    /**
     * Uses the message-only constructor, so the failure carries a null object.
     */
    public static <T> Result<T> failure(String message) {
        return new Result<>(message);
    }

    /**
     * Logs the message as an error under the given category, then returns the same failure.
     */
    public static <T> Result<T> failureAndLog(String category, String message) {
        PlayerLogger.getInstance().logError(category, message);
        return new Result<>(message);
    }

    /**
     * A success with an empty message and a null object, for operations with nothing to return.
     */
    public static <T> Result<T> emptySuccess() {
        return new Result<>();
    }

    /**
     * A success with an empty message. A null object is allowed and still counts as success.
     */
    public static <T> Result<T> success(T object) {
        return new Result<>(object);
    }

    @JavascriptInterface
    public boolean isSuccess() {
        return success;
    }

    @JavascriptInterface
    public String getMessage() {
        return message;
    }

    @JavascriptInterface
    public T getObject() {
        return object;
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "Result{" +
                "success=" + success +
                ", message='" + message + '\'' +
                ", object=" + object +
                '}';
    }
}
