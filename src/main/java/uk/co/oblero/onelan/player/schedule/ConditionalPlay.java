/*
 * Decides whether an item should play by reading the values stored under a key from
 * LocalInformationBackend and testing a configured list of expected values against them. Callers
 * set a mode and a key and add values, then call isConditionMet, which queries a new backend on
 * every call. ALL passes only when every expected value is present, ANY when at least one is, and
 * NONE when none is. A failed lookup gives false whatever the mode.
 */
package uk.co.oblero.onelan.player.schedule;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.player.localinfo.LocalInformationBackend;
import uk.co.oblero.onelan.player.model.CaseInsensitiveList;
import uk.co.oblero.onelan.player.model.Result;

/**
 * ConditionalPlay allows for schedule items to be played depending on the state of the
 * player environment.
 */
public class ConditionalPlay {

    public static final String TAG = "ConditionalPlay";

    public enum Mode {

        /**
         * Require all values to be present.
         */
        ALL,

        /**
         * Require any value to be present.
         */
        ANY,

        /**
         * Require no values to be present.
         */
        NONE
    }

    private PlayerLogger log = PlayerLogger.getInstance();

    /**
     * The mode that is used for conditional playback.
     */
    private Mode mode;

    /**
     * The key to the value that is being evaluated.
     */
    private String key;

    /**
     * The list of values to base the evaluation on.
     */
    private List<String> values;

    public ConditionalPlay() {
        // The list starts empty, so addValue works without setup. With no values, ALL and NONE
        // give true and ANY gives false.
        values = new ArrayList<>();
    }

    public Mode getMode() {
        return mode;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the live list, so changes made through it alter the condition.
     */
    public List<String> getValues() {
        return values;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void addValue(String value) {
        this.values.add(value);
    }

    /**
     * Checks to see if the condition for playback is met.
     */
    public boolean isConditionMet() {

        // The default of false is what a failed lookup returns.
        boolean result = false;

        LocalInformationBackend backend = new LocalInformationBackend();
        Result shResult = backend.getValues(getKey());
        if(shResult.isSuccess()) {
            // Assumes a successful result carries a CaseInsensitiveList; any other object type
            // throws ClassCastException here.
            CaseInsensitiveList list = (CaseInsensitiveList)shResult.getObject();
            // Switching on a null mode throws NullPointerException, so setMode must be called
            // before isConditionMet.
            switch (getMode()) {
                case ALL:
                    result = true;
                    for(String value : getValues()) {
                        if(!list.contains(value)){
                            log.logError(TAG, "Conditional playback was expecting value '"+value+
                                    "' for key '"+getKey() + "' to exist, but it is does not exist");
                            result = false;
                            // Stops at the first missing value. For example, expected [a, b]
                            // against a list holding only b logs 'a' and gives false.
                            break;
                        }
                    }
                    if(result){
                        log.logInfo(TAG, "All values that were specified in the playlist items were satisfied.");
                    }
                    break;

                case ANY:

                    result = false;
                    for(String value : getValues()) {
                        if(list.contains(value)){
                            log.logInfo(TAG, "Found valid value for this playlist item, we can play it.");
                            result = true;
                            // The first value found is enough, so later values are not checked.
                            break;
                        }
                    }

                    if(!result){
                        log.logError(TAG, "Conditional playback was expecting any of these values '"+
                                TextUtils.join(",",getValues()) + "' for key '"+getKey() + "' "
                                +"to exist, but these values do not exist");
                    }
                    break;
                case NONE:
                    result = true;
                    // For example, expected [x, y] against a list holding y fails when it reaches
                    // y.
                    for(String value : getValues()) {
                        if(list.contains(value)){
                            log.logError(TAG, "Conditional playback was expecting value '"+value+
                                    "' for key '"+getKey() + "' to not exist but it does exist");
                            result = false;
                            break;
                        }
                    }
                    break;
            }
        }
        return result;
    }

}
