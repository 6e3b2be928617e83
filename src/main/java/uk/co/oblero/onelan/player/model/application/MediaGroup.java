/*
 * Immutable key/value entry of an application group, with a flag that marks the value as
 * sensitive. Its getters and toString are exposed to JavaScript through JavascriptInterface, and
 * toString shows the value but not the flag.
 */
package uk.co.oblero.onelan.player.model.application;

import org.xwalk.core.JavascriptInterface;

public class MediaGroup {

    private final String key;
    private final String value;
    private final boolean sensitiveData;

    public MediaGroup(String key, String value, boolean sensitiveData) {
        this.key = key;
        this.value = value;
        this.sensitiveData = sensitiveData;
    }

    @JavascriptInterface
    public String getKey() {
        return key;
    }

    @JavascriptInterface
    public String getValue() {
        return value;
    }

    @JavascriptInterface
    public boolean isSensitiveData() {
        return sensitiveData;
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "MediaGroup{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
