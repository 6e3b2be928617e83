/*
 * Static helpers for file cleanup, hashing, reading, copying and moving. deleteFiltered walks a
 * tree and asks a FileFilter about each regular file. It removes each match either with
 * File.delete or with a root-shell rm through RootShell2. deleteEmptyDirectories then prunes
 * directories left empty. moveFile builds on copyFile, and the helpers log through the shared
 * player logger.
 */
package uk.co.oblero.onelan.playercommons.Service.files;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.TimeoutException;


import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class FileUtils {

    private static final PlayerLogger logger = PlayerLogger.getInstance();
    public static final String TAG = "ChannelFileUtils";

    /**
     * Keeps only files whose absolute path appears in excludeNames; a null or empty set removes
     * every file under root, while directories remain.
     */
    public static void deleteFilesNotIn(File root, Set<String> excludeNames) {
        deleteFiltered(root, new ExcludeSetFilter(excludeNames), false);
    }

    /**
     * Recurses depth-first into subdirectories, which are never deleted themselves, and passes
     * each regular file's absolute path to the filter. Failures are logged through the filter and
     * never thrown, so the walk carries on past files it cannot remove.
     */
    public static void deleteFiltered(File directory, FileFilter filter, boolean runAsRoot) {
        for (File fileEntry : directory.listFiles()) {
            if (fileEntry.isDirectory()) {
                deleteFiltered(fileEntry, filter, runAsRoot);
            } else {
                File absoluteFile = fileEntry.getAbsoluteFile();
                String absolutePath = absoluteFile.getAbsolutePath();
                if (filter.shouldDelete(absolutePath)) {
                    filter.logInfo("Remove obsolete file : " + absolutePath);
                    if (runAsRoot) {
                        CommandResult result = null;
                        try {
                            // The path is single-quoted so that spaces or shell characters reach
                            // rm as one literal argument; the call is capped at 3000 ms.
                            result = RootShell2.executeWithTimeout(true, 3000, "rm " + shellQuote(absoluteFile.getAbsolutePath()));
                        } catch (InterruptedException | TimeoutException | IOException | RootDeniedException e) {
                            filter.logError("Failed to delete file " + e.getMessage());
                        }
                        // An error is logged only when the command returned a nonzero code and the
                        // file still exists; a null result means the catch above has already
                        // logged.
                        if (result != null && result.getExitCode() != 0 && absoluteFile.exists()) {
                            filter.logError("Failed to delete file - " + result);
                        }
                    } else {
                        if (!absoluteFile.delete()) {
                            filter.logError("Unable to remove file : " + absoluteFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so a/it's becomes 'a/it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Works bottom-up. A non-empty subdirectory is cleaned recursively first, and then its
     * children are listed again, so a directory emptied by that recursion is removed in the same
     * pass. root itself is never removed, and only directories are touched.
     */
    public static void deleteEmptyDirectories(File root) {

        for (File fileEntry : root.listFiles()) {
            if (fileEntry.isDirectory() && fileEntry.listFiles() != null && fileEntry.listFiles().length > 0) {
                deleteEmptyDirectories(fileEntry);
            }
            if (fileEntry.isDirectory() && fileEntry.listFiles() != null && fileEntry.listFiles().length == 0) {
                try {
                    logger.logDebug(TAG, "Deleting directory '" + fileEntry.getPath() + "'");
                    org.apache.commons.io.FileUtils.deleteDirectory(fileEntry);
                } catch (IOException e) {
                    logger.logException(TAG, "Unable to delete directory '" + fileEntry.getPath() + "'", e);
                }
            }
        }
    }

    /**
     * Reads a file into a string
     * @param file the file to be read
     * @return the file contents as a String
     */
    public static String readFile(File file) {
        // Lines are appended without their terminators, so a multi-line file comes back joined
        // into one line; on a read error the text read so far is returned, possibly empty.
        StringBuilder details = new StringBuilder();
        String currentLine;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            while ((currentLine = bufferedReader.readLine()) != null) {
                details.append(currentLine);
            }
        } catch (IOException e) {
            logger.logException(TAG, "Failure finding/reading file", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.logException(TAG, "Failure closing channel", e);
                }
            }
        }

        return details.toString();
    }

    /** Computes the MD5 hash for a file
     *
     * @param path the path to the file
     * @return the MD5 hash for the file or null if unable to generate md5 hash
     */
    public static String computeMd5(final String path) {
        // Stays null when the file cannot be opened or read, which is how callers detect failure.
        String md5 = null;

        logger.logDebug(TAG, "Attempting to calculate MD5Sum for file " + path);
        try (FileInputStream fis = new FileInputStream(path)) {
            // The digest is hex-encoded in lowercase, giving 32 characters.
            md5 = new String(Hex.encodeHex(DigestUtils.md5(fis)));
            logger.logDebug(TAG, "MD5Sum is '" + md5 + "' for file " + path);
        } catch (IOException e) {
            logger.logError(TAG, "Unable to calculate MD5Sum for file " + path + " - " + e);
        }

        return md5;
    }

    /**
     * Move a file from source to destination
     *
     * @param from the source file
     * @param to the destination
     * @throws java.io.IOException if the file cannot be moved to the target destination
     */
    public static void moveFile(File from, File to) throws java.io.IOException {
        // A failed copy throws before the source is touched; a failed delete throws with both
        // files present.
        copyFile(from, to);
        if (!from.delete()) {
            throw new IOException("Unable to delete source file " + from.getAbsolutePath());
        }
    }

    /**
     * Copy a file from source to destination
     *
     * @param sourceFile the source file
     * @param destFile the destination
     * @throws java.io.IOException if the file cannot be copied to the target destination
     */
    public static void copyFile(File sourceFile, File destFile) throws java.io.IOException {
        FileInputStream input = null;
        // Missing parent directories and the destination file are created first; an existing
        // destination is overwritten by the stream below.
        if(!destFile.exists()) {
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileOutputStream output = null;
        FileChannel destination = null;
        try {
            input = new FileInputStream(sourceFile);
            source = input.getChannel();
            output = new FileOutputStream(destFile);
            destination = output.getChannel();
            // Copies the source's full size starting at offset 0, then syncs both descriptors so
            // the written data reaches the device before the method returns.
            destination.transferFrom(source, 0, source.size());
            input.getFD().sync();
            output.getFD().sync();
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
