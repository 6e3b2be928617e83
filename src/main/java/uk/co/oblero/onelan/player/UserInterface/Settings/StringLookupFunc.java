package uk.co.oblero.onelan.player.UserInterface.Settings;

import rx.functions.Func0;

/**
 * This class defers the lookup of a string for a key to a later call().
 */
final class StringLookupFunc implements Func0 {

    /**
     * This is the key that is looked up
     */
    private final String key;

    /**
     * Create the object: This private constructor takes a key
     * as input and saves it to the private field.
     * @param key the key to be looked up
     */
    private StringLookupFunc(final String key) {
        this.key = key;
    }

    /**
     * This function creates the object. It simply calls
     * the private constructor.
     * @param key the key to be looked up
     * @return the object as Func0
     */
    public static Func0 create(final String key) {
        // The key is only stored here. No lookup happens until call() runs, and each call() looks
        // the key up again.
        return new StringLookupFunc(key);
    }

    /**
     * This method looks up the key using the function lookupStringByKey(String key)
     * and returns its result.
     * @return the result of the lookup
     */
    @Override
    public Object call()
    {
        // The lookup is static, so no activity instance is held and this object can outlive the
        // activity.
        return PlayerSettingsActivity.lookupStringByKey(this.key);
    }
}
