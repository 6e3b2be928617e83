package uk.co.oblero.onelan.player.model;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * The job of this class is to record the most recent media durations
 * and allow other classes to extract some useful information based on these.
 */
public class MediaDurationTracker {

    private static final PlayerLogger log = PlayerLogger.getInstance();
    
    private static final String TAG = "MediaDuration";
    public static final long DELAY_MS = 1500L;
    /**
     * Durations must be strictly below this, e.g. 999 passes and 1000 does not. Negative values
     * also pass.
     */
    private static final long THRESHOLD_MS = 1000L;

    /**
     * Long.MAX_VALUE marks an empty slot and never passes the threshold, so checks stay false
     * until enough durations are recorded.
     */
    private long thirdLatestDuration = Long.MAX_VALUE;

    private long secondLatestDuration = Long.MAX_VALUE;

    /**
     * This represents the most recently recorded duration
     */
    private long latestDuration = Long.MAX_VALUE;

    /**
     * Shifts oldest first so no value is overwritten before it moves. After recording 200, 300 and
     * 400, the latest is 400 and the third latest is 200.
     */
    public void recordDuration(long latestDuration) {
        thirdLatestDuration = secondLatestDuration;
        secondLatestDuration = this.latestDuration;
        this.latestDuration = latestDuration;
    }

    /**
     * Decide whether all of the recorded durations are below the set threshold.
     *
     * @return true if all the durations are below the threshold
     */
    public boolean allBelowThreshold() {
        log.logDebug(TAG, String.format("1st recorded duration: '%dms' 2nd recorded duration: '%dms' 3rd recorded duration: '%dms'",
                        latestDuration, secondLatestDuration, thirdLatestDuration));

        // Always false until at least three durations have been recorded.
        return (latestDuration < THRESHOLD_MS &&
                secondLatestDuration < THRESHOLD_MS &&
                thirdLatestDuration < THRESHOLD_MS);
    }

    /**
     * Decide whether the two durations older than the latest recorded duration
     * are both below the threshold.
     *
     * @return true if the two older durations are below the threshold
     */
    public boolean olderDurationsBelowThreshold() {
        log.logDebug(TAG, String.format("2nd recorded duration: '%d ms' 3rd recorded duration: '%d ms'",
                secondLatestDuration, thirdLatestDuration));

        // Ignores the latest duration, but still needs three recordings before both older slots
        // are filled.
        return (secondLatestDuration < THRESHOLD_MS && thirdLatestDuration < THRESHOLD_MS);
    }

    /**
     * Return the latest recorded duration
     *
     * @return the latest recorded duration
     */
    public long getLatestDuration() {
        return latestDuration;
    }
}
