/*
 * Log calls only build a timestamped line and add it to a concurrent queue, so they return without
 * touching disk on any thread. The constructor starts one scheduled thread per instance, which
 * drains at most 100 lines each second and does all disk writes for that instance. Each write
 * takes the write lock, rotates the file into numbered backups once it reaches 2 MiB, then appends
 * the line. initialize must run before getInstance, which returns null until then; it picks the
 * external logging directory when usable, otherwise internal app storage.
 */
package uk.co.oblero.onelan.playercommons.logging;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

/**
 * Separate logger from the main PlayerLogger, writing INFO, WARN and ERROR entries
 * to its own smaller, rotated critical.log.
 */
public class CriticalLogger
{
    public static final String LOG_NAME = "critical.log";
    public static final int MAX_FILES = 3;

    private static final DateTimeFormatter timestampFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
    private static final long FILE_SIZE_BYTES = 2 * 1024 * 1024;
    private static CriticalLogger instance;

    public static void initialize(Context context)
    {
        final File preferred = new File(context.getExternalFilesDir(
            "logging"), LOG_NAME);

        File file = preferred;
        // Space needed is the current file plus its two backups: 2 MiB x 3 = 6 MiB.
        long needed = FILE_SIZE_BYTES * MAX_FILES;
        // If the log doesn't exist yet, writability is judged from its parent directory; a null
        // parent counts as not writable.
        final boolean writable = preferred.exists() ? preferred.canWrite()
            : preferred.getParentFile() != null && preferred.getParentFile().canWrite();
        if (!writable || !StorageInfo.getInstance().hasSpaceFor(needed))
        {
            // It's not writable or lacks space, so we'll have to use the fallback location.
            // If this fails, we'll know when we try to write for real.
            file = new File(context.getFilesDir(), LOG_NAME);
        }
        instance = new CriticalLogger(file);
    }

    public static CriticalLogger getInstance()
    {
        return instance;
    }

    private final File file;
    private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<String>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public CriticalLogger(final File outputFile)
    {
        this.file = outputFile;
        // The first flush runs at once, then every second on this instance's own thread.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

        //noinspection UnusedDeclaration
        ScheduledFuture scheduledFuture =
            service.scheduleAtFixedRate(new FlushTask(), 0, 1, TimeUnit.SECONDS);
    }

    public void logInfo(final String category, final String message)
    {
        enqueue(category, "INFO", message);
    }

    public void logError(final String category, final String message)
    {
        enqueue(category, "ERROR", message);
    }

    public void logException(final String category, final String message, final Throwable exception)
    {
        // Only the exception message is kept, not its stack trace; an exception with a null
        // message is written as "...: null".
        logError(category, message + ": " + exception.getMessage());
    }

    public void logWarning(final String category, final String message)
    {
        enqueue(category, "WARN", message);
    }

    private void enqueue(final String category, final String level, final String message)
    {
        // Format "dd/MM/yyyy HH:mm:ss - [LEVEL] {category} message", stamped when queued rather
        // than when flushed, so the time reflects the call even if writing lags.
        pending.add(new LocalDateTime().toString(timestampFormat) + " - [" + level + "] {" + category + "} " + message);
    }

    private class FlushTask
        implements Runnable
    {
        private static final int MAX_LINES_TO_WRITE = 100;

        @Override
        public void run()
        {
            // Capped at 100 lines per tick so one run stays bounded; the rest waits for later
            // ticks. The size is only a snapshot, so a null poll still ends the loop.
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
            // Checked before appending, so a file can grow a little past 2 MiB by the line that
            // crosses the limit; it is then rotated on the next write.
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
            // Walks from the highest backup down so a slot is freed before the next file moves
            // into it: with three files, .2 is deleted, then .1 is copied to .2.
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
            // The current file is deleted only if the copy succeeds. On failure it stays, and
            // because its size is unchanged, the next write tries rotating again.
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
            // Recreates the file after rotation deleted it; if it still can't be written, the line
            // is dropped without any log.
            if (!file.exists())
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();

            if (!file.canWrite())
                return;

            // Opened in append mode and closed for every line, so nothing stays buffered between
            // writes.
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
        // Returns the path this instance writes to, which for the shared instance is the preferred
        // or fallback location chosen by initialize.
        return file.getPath();
    }
}
