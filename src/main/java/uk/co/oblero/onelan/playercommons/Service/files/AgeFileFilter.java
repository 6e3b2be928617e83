/*
 * Selects files for deletion by age: the constructor fixes a cutoff instant once, and shouldDelete
 * compares each file's last-modified time to it, so a reused filter keeps its original cutoff.
 */
package uk.co.oblero.onelan.playercommons.Service.files;

import java.io.File;


import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.DateTime;

public class AgeFileFilter implements FileFilter {

    private final long expiryTime;

    public enum AgeUnit {
        DAYS,
        SECONDS
    }

    public AgeFileFilter(int age, AgeUnit unit) {
        if (unit == null) {
            unit = AgeUnit.DAYS;
        }

        switch (unit) {
            case SECONDS:
                expiryTime = DateTime.now().minusSeconds(age).getMillis();
                break;
            case DAYS:
            default:
                expiryTime = DateTime.now().minusDays(age).getMillis();
                break;
        }

    }

    @Override
    public boolean shouldDelete(String filePath) {
        File file = new File(filePath);
        // Files modified at or before the cutoff match. For example, age 7 with DAYS gives a
        // cutoff of now minus 7 days, so an 8-day-old file is deleted. A missing file reports 0
        // for lastModified and so also matches.
        return expiryTime >= file.lastModified();
    }

    @Override
    public void logInfo(String message) {
        PlayerLogger.getInstance().logInfo(FileUtils.TAG, message);
    }

    @Override
    public void logError(String message) {
        PlayerLogger.getInstance().logError(FileUtils.TAG, message);
    }
}
