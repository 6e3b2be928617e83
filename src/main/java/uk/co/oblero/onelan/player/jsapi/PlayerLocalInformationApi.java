package uk.co.oblero.onelan.player.jsapi;

import android.content.Context;

import com.google.gson.GsonBuilder;

import java.util.Collection;

import org.xwalk.core.JavascriptInterface;

import uk.co.oblero.onelan.player.localinfo.LocalInformationBackend;
import uk.co.oblero.onelan.player.model.CaseInsensitiveList;
import uk.co.oblero.onelan.player.model.CodedResult;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;

public class PlayerLocalInformationApi {

    public static final String TAG = LogCategories.LogCategory.JSAPI.toString();

    private PlayerLogger logger = PlayerLogger.getInstance();
    /**
     * Created in the constructor. The constructor does not use the context argument.
     */
    private LocalInformationBackend store;

    /**
     * Initialises the Local Information JavaScript API
     *
     * @param context The current context from android.
     */
    public PlayerLocalInformationApi(Context context) {
        store = new LocalInformationBackend();
        logger.logDebug(TAG, "PlayerLocalInformation API Initialised");
    }

    /**
     * Get the values for the given key.
     *
     * @param key The key associated with the value.
     * @return JSON-representation of List of Strings which contains all values for the given key, null if the lookup fails
     */
    @JavascriptInterface
    public String getAllValues(String key) {
        // The key is not validated in this class. Handling of null or empty keys is left to the
        // backend, here and in every other method.
        logger.logDebug(TAG, "PlayerLocalInformation - getAllValues called with key '" + key + "'", true);
        CodedResult<CaseInsensitiveList> resultLIB = store.getValues(key);
        String result = null;
        // A failed lookup returns null to JavaScript rather than "[]". Callers must tell null
        // apart from an empty array.
        if (!resultLIB.isSuccess()) {
            // Something has gone wrong we will return a null result
        } else {
            Collection<String> values = resultLIB.getObject();
            // Produces a JSON array string, for example two values "a" and "b" give ["a","b"].
            result = new GsonBuilder().create().toJson(values);
        }
        return result;
    }

    /**
     * Adds the given key-value pair to the store.
     *
     * @param key   The key associated with the value.
     * @param value The value to add to the store.
     * @return Success notification through result code
     */
    @JavascriptInterface
    public Result<Void> setValueForKey(final String key, final String value) {
        logger.logDebug(TAG, "PlayerLocalInformation - setValuesForKey called with key '" + key + "' and value '" + value + "'", true);
        // The value is passed through unchecked, unlike the media group calls in ApplicationApi.
        return store.addValue(key, value);
    }

    /**
     * Adds the key and all values associated with it to the local store.
     *
     * @param key               The key associated with the values that are to be added.
     * @param jsonSerialisedSet Set of strings, serialised to a JSON array.
     * @return Success notification through result code
     */
    @JavascriptInterface
    public Result<Void> setValuesForKey(final String key, final String jsonSerialisedSet) {
        // Deserialise from JSON
        String[] valuesArray = new GsonBuilder().create().fromJson(jsonSerialisedSet, String[].class);
        // Logging happens after deserialising. Malformed JSON makes Gson throw before this line,
        // so that call leaves no debug trace. A null string makes Gson return a null array, which
        // is passed to the backend.
        logger.logDebug(TAG, "PlayerLocalInformation - setValuesForKey called with key '" + key + "' and values '" + jsonSerialisedSet + "'", true);
        return store.addValues(key, valuesArray);
    }

    /**
     * Deletes the given value from the key in the local store.
     *
     * @param key   The key associated with the value that is to be deleted.
     * @param value The value to delete.
     * @return Success notification through result code
     */
    @JavascriptInterface
    public Result<Void> removeValueForKey(final String key, final String value) {
        logger.logDebug(TAG, "PlayerLocalInformation - removeValueForKey called with key '" + key + "' and value '" + value + "'", true);
        return store.removeKeyValue(key, value);
    }

    /**
     * Removes the given key from the store.
     *
     * @param key The key to remove.
     * @return Success notification through result code
     */
    @JavascriptInterface
    public Result<Void> removeKey(final String key) {
        logger.logDebug(TAG, "PlayerLocalInformation - removeKey called with key '" + key + "'", true);
        return store.removeKey(key);
    }
}
