package uk.co.oblero.onelan.player.led;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * <p>Allows for the control of LEDs on the player.</p>
 * <p>This class handles all tasks on a Background thread and the methods will always return true.</p>
 */
public class LedController {

    private static final String TAG = "LedController";

    static final PlayerLogger logger = PlayerLogger.getInstance();

    public static final String LED_GREEN = "/sys/class/leds/led-front-green/brightness";
    public static final String LED_RED = "/sys/class/leds/led-front-red/brightness";

    private static final String TURN_ON = "echo 255 > ";
    private static final String TURN_OFF = "echo 0 > ";

    /**
     * A single worker thread runs commands one at a time in submission order, so an off queued
     * after an on for the same LED is applied last.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Turn on the LED at the path.
     */
    public static boolean turnOn(String path){
        // The path is appended as is to an echo redirection, so it must name a file the root shell
        // can write, such as the constants above.
        return runAsync(TURN_ON + path);
    }

    /**
     * Turn off the LED at the path.
     */
    public static boolean turnOff(String path){
        return runAsync(TURN_OFF + path);
    }

    /**
     * Run the command as root on a background thread and log its outcome.
     * @param command the command to send.
     * @return always returns true.
     */
    private static boolean runAsync(String command){

        // This returns before the command runs. Non-zero exit codes, root denial and timeouts are
        // only logged and never reach the caller.
        executor.execute(() -> {

            CommandResult commandResult;
            try {
                commandResult = RootShell2.execute(true, new String[]{command});
                if (commandResult.getExitCode() == 0) {
                    logger.logInfo(TAG, String.format(Locale.UK, "LED '%s' change success", command));
                } else {
                    logger.logError(TAG, String.format(Locale.UK,"LED '%s' returned with exit code '%d' ", command, commandResult.getExitCode()));
                }
            } catch (IOException | InterruptedException | TimeoutException | RootDeniedException e) {
                logger.logException(TAG, "Failed to run cmd", e);
            }
        });

        // The return value carries no outcome, so callers cannot tell whether the LED changed.
        return true;
    }
}
