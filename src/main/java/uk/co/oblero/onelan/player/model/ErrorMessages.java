/*
 * Maps numeric command result codes to message text and wraps a known code with its text in a
 * CodedResult; createDefault supplies the built-in table.
 */
package uk.co.oblero.onelan.player.model;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
    private Map<Integer, String> codes = null;

    /**
     * The map is kept by reference, so later changes to the caller's map show up in lookups.
     */
    private ErrorMessages(Map<Integer, String> messages) {
        this.codes = messages;
    }

    public static ErrorMessages of(Map<Integer, String> messages) {
        return new ErrorMessages(messages);
    }

    /**
     * Returns null when no map was given or the code has no message, so callers must check. The
     * type parameter is chosen by the caller and only fixes the CodedResult type.
     */
    public <T> CodedResult<T> get(int code) {
        CodedResult<T> result = null;
        if (codes != null) {
            if (codes.get(code) != null) {
                result = new CodedResult<T>(code, codes.get(code));
            }
        }
        return result;
    }

    public static ErrorMessages createDefault() {
        Map<Integer, String> messages = new HashMap<Integer,String>();
        messages.put(1, "Key does not exist");
        messages.put(2, "Key/Value pair already exists");
        messages.put(3, "Key/Value pair does not exist");
        messages.put(-1, "Failure with the command. Check parameters and try again");
        messages.put(4, "Key or value given is invalid");
        messages.put(5, "Key given is invalid");
        messages.put(6, "Value given is invalid");
        return ErrorMessages.of(messages);
    }
}
