package uk.co.oblero.onelan.player.UserInterface.Settings;

import java.util.concurrent.Callable;

/**
 * This class helps to retrieve a string from a key
 */
final class StringLookupCallable implements Callable {
    /**
     * reference to the key
     */
    private final String key;

    /**
     * This constructor creates the objects from the call to create()
     * @param key the key to be looked up
     */
    private StringLookupCallable(final String key) {
        this.key = key;
    }

    /**
     * This method creates the objects. This method simply calls the private
     * constructor.
     * @param key the key to be looked up
     * @return a Callable object
     */
    public static Callable create(final String key) {
        // The key is only stored here. No read happens until call() runs, and each call() reads it
        // again.
        return new StringLookupCallable(key);
    }

    /**
     * the call calls the function readStringByKey(key) and returns the
     * value found as an object.
     * @return the value found.
     */
    @Override
    public Object call()
    {
        // The read is static, so no activity instance is held and this object can outlive the
        // activity.
        return PlayerSettingsActivity.readStringByKey(this.key);
    }
}
