package uk.co.oblero.onelan.player.Service.preferences;

public class PreferenceEntry {

    private final ValueType type;
    private final String    key;
    private final String    value;

    /**
     * Constructor to set the final fields
     *
     * @param type the type of value in this preference
     * @param key the key for this preference
     * @param value the value for this preference
     */
    public PreferenceEntry(ValueType type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public ValueType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Throws NumberFormatException when the value is not a plain decimal int, null included, so
     * callers must check the type before calling.
     */
    public int asInt() {
        return Integer.valueOf(getValue());
    }

    /**
     * Only the text "true", in any letter case, yields true; any other value, null included,
     * yields false and never throws.
     */
    public boolean asBoolean() {
        return Boolean.valueOf(getValue());
    }

    public enum ValueType {
        STRING,
        BOOLEAN,
        INTEGER
    }

}
