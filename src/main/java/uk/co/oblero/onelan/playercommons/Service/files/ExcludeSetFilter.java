/*
 * Selects for deletion each file whose path is not in a given set, holding that set itself rather
 * than a copy.
 */
package uk.co.oblero.onelan.playercommons.Service.files;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class ExcludeSetFilter implements FileFilter {

    private final Set<String> excludedNames;

    public ExcludeSetFilter(Set<String> excludedNames) {
        if (excludedNames != null) {
            this.excludedNames = excludedNames;
        } else {
            this.excludedNames = ImmutableSet.of();
        }
    }

    public ExcludeSetFilter() {
        this.excludedNames = new HashSet<>();
    }

    @Override
    public boolean shouldDelete(String filePath) {
        // Matching is exact string equality, and FileUtils passes absolute paths, so entries must
        // be absolute paths to keep a file. An empty set, as from null or the no-arg constructor,
        // deletes everything.
        return !excludedNames.contains(filePath);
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
