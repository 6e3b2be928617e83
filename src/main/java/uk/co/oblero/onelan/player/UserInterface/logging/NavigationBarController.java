/*
 * Hides or restores the Android navigation bar by running shell commands as root. The public hide
 * and show methods check RootShell2.canAccessAppData and, if it passes, queue a singleton task on
 * one background thread. Each task calls back into killNavigationBarService or
 * startNavigationBarService, which run the command and log the outcome. Callers get nothing back;
 * results and failures appear only in the log.
 */
package uk.co.oblero.onelan.player.UserInterface.logging;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class NavigationBarController
{
    static final PlayerLogger LOG = PlayerLogger.getInstance();
    static final String TAG = LogCategory.UI.toString();
    /**
     * One worker thread runs queued tasks one at a time in submission order, so a hide followed by
     * a show executes in that order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void hideNavigationBar()
    {
        LOG.logInfo(TAG, "Attempting to hide the Android Navigation bar...");

        // Without root access nothing is queued, and the call returns after logging an error.
        if (!RootShell2.canAccessAppData())
        {
            LOG.logError(TAG, "Device manufacturer does not support the use of root. We won't kill off navigation bar service.");
            return;
        }

        // The Future returned by submit is dropped, so the caller neither waits nor sees the
        // result.
        executor.submit(HideNavBarTask.getInstance());
    }

    /**
     * Runs on the executor thread via HideNavBarTask. The LD_LIBRARY_PATH assignment before the
     * command applies only to that one command.
     */
    static void killNavigationBarService()
    {
        try
        {
            LOG.logInfo(TAG, "Device manufacturer supports the use of root. We are now attempting to kill the navigation bar service.");
            String executionPath = "LD_LIBRARY_PATH=/vendor/lib:/system/lib";
            String command = "service call activity 42 s16 com.android.systemui";
            String commandToRun = executionPath + " " + command;
            LOG.logDebug(TAG, "Command to run: " + commandToRun);
            // Runs as root with a timeout argument of 1000. The exit code is logged but not
            // checked, so a non-zero status is still logged as completed.
            CommandResult commandResult = RootShell2.executeWithTimeout(true, 1000, commandToRun);
            LOG.logInfo(TAG, "Completed hiding the Android Navigation bar with status: " + commandResult.getExitCode());
        }
        catch (IOException | InterruptedException e)
        {
            // Each failure cause is caught and logged with its own message; nothing is rethrown,
            // so the task always ends normally.
            LOG.logError(TAG, "Unable to hide the Android Navigation bar: " + e.getMessage());
        }
        catch (RootDeniedException e)
        {
            LOG.logError(TAG, "Unable to hide the Android Navigation bar because root was denied: " + e.getMessage());
        }
        catch (TimeoutException e)
        {
            LOG.logError(TAG, "Unable to hide the Android Navigation bar because command timed out: " + e.getMessage());
        }
    }

    public static void showNavigationBar()
    {
        LOG.logInfo(TAG, "Attempting to show the Android Navigation bar...");
        if (!RootShell2.canAccessAppData())
        {
            LOG.logError(TAG, "Device manufacturer does not support the use of root. Won't start up navigation bar service.");
            return;
        }

        executor.submit(ShowNavBarTask.getInstance());
    }

    /**
     * Mirrors killNavigationBarService for ShowNavBarTask: it starts the SystemUI service with am
     * startservice, using the same library path, root flag and timeout.
     */
    static void startNavigationBarService()
    {
        try
        {
            LOG.logInfo(TAG, "Device manufacturer supports the use of root. We are now attempting to start the navigation bar service.");
            String executionPath = "LD_LIBRARY_PATH=/vendor/lib:/system/lib";
            String command = "am startservice -n com.android.systemui/.SystemUIService";
            String commandToRun = executionPath + " " + command;
            LOG.logDebug(TAG, "Command to run: " + commandToRun);
            CommandResult commandResult = RootShell2.executeWithTimeout(true, 1000, commandToRun);
            LOG.logInfo(TAG, "Completed showing the Android Navigation bar with status: " + commandResult.getExitCode());
        }
        catch (IOException | InterruptedException e)
        {
            LOG.logError(TAG, "Unable to show the Android Navigation bar: " + e.getMessage());
        }
        catch (RootDeniedException e)
        {
            LOG.logError(TAG, "Unable to show the Android Navigation bar because root was denied: " + e.getMessage());
        }
        catch (TimeoutException e)
        {
            LOG.logError(TAG, "Unable to show the Android Navigation bar because command timed out: " + e.getMessage());
        }
    }
}
