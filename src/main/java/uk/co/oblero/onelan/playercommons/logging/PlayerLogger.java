/*
 * Main application log. Callers on any thread queue timestamped lines tagged with a level and
 * category. One scheduled thread per instance drains up to 100 lines a second into player.log,
 * rotating it into as many as three numbered backups once it reaches 10 MiB. Reads and writes
 * share a read-write lock, so readEntries never sees a file in the middle of rotation but can run
 * alongside other readers. readEntries returns lines in file order, optionally filtered by the
 * category token that enqueue writes, and pulls in the newest backup when the current file is
 * nearly empty.
 */
package uk.co.oblero.onelan.playercommons.logging;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;


import uk.co.oblero.onelan.playercommons.Service.StorageInfo;
import uk.co.oblero.onelan.playercommons.Service.files.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PlayerLogger
{
    public static final String LOG_NAME = "player.log";
    public static final int MAX_FILES = 4;

    private static final DateTimeFormatter timestampFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
    private static final long FILE_SIZE_BYTES = 10 * 1024 * 1024;
    private static PlayerLogger instance;

    public static void initialize(Context context)
    {
        final File preferred = new File(context.getExternalFilesDir(
            "logging"), LOG_NAME);

        File file = preferred;
        // Room for the current file and its three backups: 10 MiB x 4 = 40 MiB.
        long needed = FILE_SIZE_BYTES * MAX_FILES;
        // Writability is checked on the file when it exists, otherwise on its parent directory; a
        // null parent forces the fallback.
        final File target = preferred.exists() ? preferred : preferred.getParentFile();
        if (target == null || !target.canWrite() || !StorageInfo.getInstance().hasSpaceFor(needed))
        {
            // It's not writable or lacks space, so we'll have to use the fallback location.
            // If this fails, we'll know when we try to write for real.
            file = new File(context.getFilesDir(), LOG_NAME);
        }
        instance = new PlayerLogger(file);
    }

    /**
     * Null until initialize runs; callers that cache the result before then keep null.
     */
    public static PlayerLogger getInstance()
    {
        return instance;
    }

    private final File file;
    private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<String>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public PlayerLogger(final File outputFile)
    {
        this.file = outputFile;
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

        //noinspection UnusedDeclaration
        ScheduledFuture scheduledFuture =
            service.scheduleAtFixedRate(new FlushTask(), 0, 1, TimeUnit.SECONDS);
    }

    public List<String> readEntries(String category)
    {
        // The read lock keeps the flush thread from rotating or appending while both files are
        // read.
        lock.readLock().lock();
        List<String> result = new ArrayList<String>();
        try
        {
            // Under 1000 bytes, as just after rotation, the whole .1 backup is read first so the
            // result still holds recent history, oldest lines first.
            if (file.length() < 1000)
            {
                // need to pull some of the previous file in.
                final File backupFile = new File(file.getPath() + ".1");
                if (backupFile.exists())
                    result.addAll(readEntries(category, backupFile));
            }
            result.addAll(readEntries(category, file));
        }
        finally
        {
            lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Reads with the platform default charset. A missing or unreadable file is logged to logcat
     * and yields the lines gathered so far, often an empty list.
     */
    private List<String> readEntries(String category, File file)
    {
        FileInputStream in = null;
        InputStreamReader reader = null;
        BufferedReader buffer = null;

        List<String> result = new ArrayList<String>();

        try
        {
            in = new FileInputStream(file);
            reader = new InputStreamReader(in);
            buffer = new BufferedReader(reader);

            String line;
            while ((line = buffer.readLine()) != null)
            {
                // A null category returns every line, including stack-trace continuation lines.
                if (category == null)
                    result.add(line);
                else
                    filterLine(category, result, line);
            }
        }
        catch (IOException e)
        {
            Log.e("Logger", "Failure in reading log file: " + e.getMessage());
        }
        finally
        {
            closeQuietly(in, reader, buffer);
        }
        return result;
    }

    /**
     * Each stream is closed separately, so an earlier one is still closed if a later wrapper was
     * never created.
     */
    private void closeQuietly(InputStream in, InputStreamReader reader, BufferedReader buffer)
    {
        if (buffer != null)
            IOUtils.closeQuietly(buffer);
        if (reader != null)
            IOUtils.closeQuietly(reader);
        if (in != null)
            IOUtils.closeQuietly(in);
    }

    private void filterLine(String category, List<String> result, String line)
    {
        // Take a string like
        // e.g. dd/MM/yyyy HH:mm:ss - [INFO] {UI} message
        // The category is the 5th bit, enclosed in {}.
        String[] split = line.split(" ");
        // Lines with fewer than six space-separated tokens are reported to logcat and left out. An
        // entry with an empty message is one such case, because split drops trailing empty tokens.
        if (split.length < 6)
        {
            // weird result.
            Log.e("Logger", "Logger parsed an invalid line: '" + line + "'");
        }
        else
        {
            // For "dd/MM/yyyy HH:mm:ss - [INFO] {UI} started" the tokens are date, time, "-",
            // "[INFO]", "{UI}", "started"; token 4 loses its braces to give UI, which is compared
            // ignoring case.
            String substring = split[4].replaceAll("\\{", "").replaceAll("\\}", "");
            if (substring.equalsIgnoreCase(category))
                result.add(line);
        }
    }

    public void logInfo(final String category, final String message)
    {
        logInfo(category, message, false);
    }

    /**
     * Logcat echo uses the category as its tag; the file entry is queued either way.
     */
    public void logInfo(final String category, final String message, boolean echoToLogcat)
    {
        if (echoToLogcat)
            Log.i(category, message);

        enqueue(category, "INFO", message);
    }

    public void logDebug(final String category, final String message)
    {
        logDebug(category, message, false);
    }

    public void logDebug(final String category, final String message, boolean echoToLogcat)
    {
        if (echoToLogcat)
            Log.d(category, message);

        enqueue(category, "DEBUG", message);
    }

    public void logError(final String category, final String message)
    {
        logError(category, message, false);
    }

    public void logError(final String category, final String message, boolean echoToLogcat)
    {
        if (echoToLogcat)
            Log.e(category, message);

        enqueue(category, "ERROR", message);
    }

    public void logException(final String category, final String message, final Throwable exception)
    {
        // Always echoes a one-line summary to logcat, while the file gets the full stack trace, so
        // the entry spans several lines in player.log.
        Log.e(category, message + ": " + exception.getMessage());

        enqueue(category, "ERROR", message + ": " + Log.getStackTraceString(exception));
    }

    // Short forms used by the playback activities and the support snapshot.
    public void debug(final String category, final String message)
    {
        logDebug(category, message);
    }

    public void info(final String category, final String message)
    {
        logInfo(category, message);
    }

    public void error(final String category, final String message)
    {
        logError(category, message);
    }

    public void error(final String category, final String message, final Throwable exception)
    {
        logException(category, message, exception);
    }

    public void warn(final String category, final String message, final Throwable exception)
    {
        // No logcat echo; the stack trace is folded into the WARN message text.
        logWarning(category, message + ": " + Log.getStackTraceString(exception));
    }

    public void logWarning(final String category, final String message)
    {
        logWarning(category, message, false);
    }

    public void logWarning(final String category, final String message, boolean echoToLogcat)
    {
        if (echoToLogcat)
            Log.w(category, message);

        enqueue(category, "WARN", message);
    }

    private void enqueue(final String category, final String level, final String message)
    {
        // Stamped when queued, not when flushed; the space-separated layout is what filterLine
        // parses back.
        pending.add(new LocalDateTime().toString(timestampFormat) + " - [" + level + "] {" + category + "} " + message);
    }

    private class FlushTask
        implements Runnable
    {
        private static final int MAX_LINES_TO_WRITE = 100;

        @Override
        public void run()
        {
            // Same 100-line cap per tick as the critical log; lines beyond it wait for later
            // seconds, and a null poll ends the loop early.
            int pendingSize = pending.size();
            if (pendingSize > MAX_LINES_TO_WRITE)
                pendingSize = MAX_LINES_TO_WRITE;

            for (int i = 0; i < pendingSize; i++)
            {
                final String line = pending.poll();

                if (line == null)
                    break;

                else
                    writeEntry(line);
            }
        }
    }

    private void writeEntry(final String line)
    {
        lock.writeLock().lock();
        try
        {
            // Rotation is decided before appending, so the file may exceed 10 MiB by one line
            // before the next write rotates it.
            if (file.length() >= FILE_SIZE_BYTES)
                rotateFiles();

            appendToFile(line);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    private void rotateFiles()
    {
        // reshuffle backups.
        for (int i = MAX_FILES - 1; i > 0; i--)
        {
            // With four files, the loop deletes .3, copies .2 to .3 and .1 to .2 where they exist,
            // then the current file is copied to .1 and deleted.
            final File backupFile = new File(file.getPath() + "." + i);
            if (i == MAX_FILES - 1 && backupFile.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                backupFile.delete();
            }
            else if (backupFile.exists())
            {
                final File newBackup = new File(file.getPath() + "." + (i + 1));
                try
                {
                    FileUtils.copyFile(backupFile, newBackup);
                }
                catch (IOException e)
                {
                    Log.e("Logger", "Failure in trying to reshuffle files: " + e.getMessage());
                }
            }
        }
        // copy the current file to the first backup and reset the current file.

        final File backupFile = new File(file.getPath() + ".1");
        try
        {
            // Deletion follows only a successful copy; if copying fails, the file keeps growing
            // and every later write retries rotation.
            FileUtils.copyFile(file, backupFile);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        catch (IOException e)
        {
            Log.e("Logger", "Failure in trying to reshuffle files: " + e.getMessage());
        }
    }

    private void appendToFile(final String line)
    {
        BufferedWriter writer = null;
        try
        {
            // Recreates the log after rotation removed it; an unwritable file makes the line
            // vanish silently.
            if (!file.exists())
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();

            if (!file.canWrite())
                return;

            // Append mode, with one open and close per line, so each line is written out before
            // the lock is released.
            writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(line);
            writer.append("\n");
            writer.flush();
        }
        catch (IOException e)
        {
            Log.e("Logger", "Fatal exception occurred when writing to disk: " + e.getMessage());
        }
        finally
        {
            if (writer != null)
                IOUtils.closeQuietly(writer);
        }
    }

    public String getPath()
    {
        // Path of this instance's log, the preferred or fallback location when created by
        // initialize.
        return file.getPath();
    }
}
