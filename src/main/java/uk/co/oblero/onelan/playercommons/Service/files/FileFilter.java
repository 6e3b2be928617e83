/*
 * Contract through which FileUtils.deleteFiltered decides which files to remove and reports what
 * happens.
 */
package uk.co.oblero.onelan.playercommons.Service.files;

public interface FileFilter {

    public boolean shouldDelete(String filePath);

    public void logInfo(String message);

    public void logError(String message);
}
