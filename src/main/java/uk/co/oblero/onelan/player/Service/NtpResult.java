/*
 * Extends Result with an optional Long offset. The value constructor and empty() leave the offset
 * null. error() and createWithOffset() build a result that carries a message, and error() passes a
 * null offset.
 */
package uk.co.oblero.onelan.player.Service;

import uk.co.oblero.onelan.player.model.Result;

public class NtpResult<T> extends Result<T> {
    private final Long offset;

    @Deprecated
    public NtpResult() { this.offset = null; }

    @Deprecated
    public NtpResult(String message, Long offset) {
        super(message);
        this.offset = offset;
    }

    public NtpResult(T object) {
        super(object);
        this.offset = null;
    }

    public static NtpResult error(String message) {
        return new NtpResult(message, null);
    }

    public static NtpResult createWithOffset(String message, long offset) {
        return new NtpResult(message, offset);
    }

    public static NtpResult empty() { return new NtpResult(); }

    public Long getOffset() { return this.offset; }
}
