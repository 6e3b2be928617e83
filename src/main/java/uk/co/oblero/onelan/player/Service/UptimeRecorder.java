/*
 * Keeps a tab-separated log on external storage with one row per device run: start time, uptime so
 * far and a player version string. A fixed-rate background task reads the whole file and compares
 * the current uptime with the last row. It then either overwrites that row's uptime or appends a
 * new row, and writes the file back. The boot receiver shares an atomic flag with that task, so
 * the next recording after a boot starts a new row.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


import uk.co.oblero.onelan.playercommons.Service.FileUtils;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;

public class UptimeRecorder {

    private final static String TAG = "UptimeRecorder";
    /**
     * A single worker thread runs every recording, so recordings scheduled here never overlap.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private static final String FILENAME = "restart_uptime.log";
    private static final String SEPARATOR = "\t";

    /**
     * Set by the boot receiver and cleared after the next recording that gets past reading the
     * file.
     */
    private static final AtomicBoolean bootCompleted = new AtomicBoolean(false);


    public static void start() {
        // The first run comes after 15 seconds, then one every 30 seconds; each call to start adds
        // another such task.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                recordUptime();
            }
        }, 15, 30, TimeUnit.SECONDS);
    }

    private static void recordUptime() {
        // Milliseconds since boot, which exclude deep sleep; for example, 90500 ms becomes a
        // Duration printed as PT90.500S.
        final long upTimeInMillis = SystemClock.uptimeMillis();
        final Duration uptime = new Duration(upTimeInMillis);


        try {
            final File file = getLogFile();

            final List<String> lines = org.apache.commons.io.FileUtils.readLines(file);
            logger.logDebug(TAG, "Read all the lines in the restart log file. Lines recorded: " + lines.size());
            // A freshly created file holds only the header. Its second column, "Uptime (s)", does
            // not parse as a duration, so that case appends a new row.
            final String lastLine = lines.get(lines.size() - 1);

            logger.logDebug(TAG, "Got last record entry: " + lastLine);
            final String[] lastLineParts = lastLine.split(SEPARATOR);
            logger.logDebug(TAG, String.format("Entries: 1: [%s] 2: [%s] 3: [%s]", lastLineParts[0].trim(), lastLineParts[1].trim(), lastLineParts[2].trim()));
            try {
                // Stored uptimes use Duration's ISO form, such as PT3600S, which is what toString
                // writes.
                final Duration recordedUptime = Duration.parse(lastLineParts[1].trim());
                logger.logDebug(TAG, "Got last recorded uptime: " + recordedUptime + " Our Uptime: " + uptime);
                //We ensure that the current uptime is greater than the last recorded and
                //we must also make sure that it is not a new boot.
                if ((uptime.compareTo(recordedUptime)) > 0 && !bootCompleted.get()){
                    updateLastEntry(uptime, lines, lastLineParts);
                }else{
                    appendEntry(uptime, lines);
                }

            } catch (final ArithmeticException | IllegalArgumentException e) {
                logger.logError(TAG, "Could not parse " + lastLineParts[1].trim() + " into a Duration format");
                appendEntry(uptime, lines);
            }finally{
                // Runs whichever branch was taken, so the boot flag affects only one recording.
                bootCompleted.set(false);
            }

            logger.logDebug(TAG, "Writing all info to log");
            // Rewrites the whole file from the edited list; false means overwrite, not append.
            org.apache.commons.io.FileUtils.writeLines(file, lines, false);
            logger.logDebug(TAG, "Done");

        } catch (final IOException e) {
            logger.logException(TAG, "Could not read " + FILENAME, e);
        }
    }

    private static void updateLastEntry(final Duration uptime, final List<String> lines, final String[] lastLineParts) {
        logger.logDebug(TAG, "Modifying existing entry");

        // Pads the new uptime to 20 characters, matching the column width used when rows are
        // created; the other columns keep their text.
        lastLineParts[1] = String.format(Locale.UK, "%-20s", uptime.toString());
        lines.remove(lines.size() - 1);
        final String lastLineInfoUpdated = StringUtils.join(lastLineParts, SEPARATOR);
        lines.add(lastLineInfoUpdated);
    }

    private static void appendEntry(final Duration uptime, final List<String> lines) {
        logger.logDebug(TAG, "Adding new entry");
        final String startTime = new Instant().toString();
        // The start time is the moment this row is written, not the boot time. Columns are padded
        // to 30 and 20 characters so rows line up with the header.
        lines.add(String.format(Locale.UK, "%-30s%s%-20s%s%-20s", startTime, SEPARATOR, uptime.toString(), SEPARATOR, "2.1.13.182761"));
    }

    public static File getLogFile() throws IOException {
        final File file = FileUtils.buildPath(Environment.getExternalStorageDirectory(), "PlayerSettings", FILENAME);

        // A missing path, or one that is a directory, is replaced by a new file holding only the
        // header row.
        if (!file.exists() || !file.isFile()) {
            logger.logDebug(TAG, "The file does not exist, going to investigate further");
            if (file.exists()) {
                try {
                    logger.logDebug(TAG, "The log file is actually a directory... Going to delete this directory right now...");
                    // A failed deletion is only logged, and the write below still runs.
                    org.apache.commons.io.FileUtils.deleteDirectory(file);
                } catch (final IOException e) {
                    logger.logException(TAG, "Could not delete the directory " + FILENAME, e);
                }
            }

            logger.logDebug(TAG, "Creating new file");
            org.apache.commons.io.FileUtils.write(file, String.format(Locale.UK, "%-30s%s%-20s%s%-20s\n", "Start Time (ISO 8601)", SEPARATOR, "Uptime (s)", SEPARATOR, "Player " +
                            "Version"));
        }

        return file;
    }


    /**
     * Meant to receive boot broadcasts; it sets the shared flag only for the boot-completed
     * action.
     */
    public static class StartUpBootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
                Log.d(TAG, "StartUpBootReceiver BOOT_COMPLETED");
                bootCompleted.set(true);
            }
        }
    }

}
