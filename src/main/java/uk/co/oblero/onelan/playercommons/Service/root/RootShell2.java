/*
 * Runs shell commands through one of two backends chosen by the static mode field. "tools" uses
 * the RootShell library, or a raw su process in executeAsRoot, and "executor" uses com.a.a.a.a.
 * Any other mode, including null, makes the execute methods return null and the two checks return
 * false, so mode must be set before any call. Both execute overloads funnel into
 * executeWithTimeout.
 */
package uk.co.oblero.onelan.playercommons.Service.root;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for executing commands using superuser shells (usually requiring root access)
 */
public class RootShell2 {

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private static final String ROOT_TOOLS = "tools";
    private static final String SHELL_EXECUTOR = "executor";
    private static final String TAG = "Shell";

    /**
     * Shared, unsynchronized backend selector read on every call and compared with ROOT_TOOLS and
     * SHELL_EXECUTOR by equals.
     */
    public static String mode;

    /**
     * Runs with su privilege and the default timeout.
     */
    public static CommandResult execute(String... commands) throws RootDeniedException, IOException, InterruptedException, TimeoutException {
        return executeWithTimeout(true, null, commands);
    }

    public static CommandResult execute(boolean suPrivilege, String... commands) throws RootDeniedException, IOException, InterruptedException, TimeoutException {
        return executeWithTimeout(suPrivilege, null, commands);
    }

    /**
     * A null timeout becomes 20000 ms in the tools branch; the executor branch ignores both
     * timeout and suPrivilege.
     */
    public static CommandResult executeWithTimeout(boolean suPrivilege, Integer timeout, String... commands) throws RootDeniedException, IOException, InterruptedException, TimeoutException {
        CommandResult result = null;
        if (ROOT_TOOLS.equals(mode)) {
            if (timeout == null) {
                timeout = 20000;
            }

            // The shell is requested with a fixed 25000 ms limit, separate from the per-command
            // timeout.
            Shell shell = RootShell.a(suPrivilege, 25000);
            if (shell.d) {
                // When shell.d is set, no command is sent and Integer.MIN_VALUE is returned as the
                // code with a fixed message.
                result = new CommandResult(Integer.MIN_VALUE, "Shell was closed");
            } else {
                Command command = shell.a(new Command(0, timeout, commands));
                if (!command.e() && command.d()) {
                    // The condition is checked again while holding the command's monitor, the
                    // usual guard before Object.wait. The wait lasts at most timeout ms and can
                    // end early on notify. The result is built afterwards whatever the command's
                    // state is then.
                    synchronized (command) {
                        if (!command.e() && command.d()) {
                            command.wait(timeout);
                        }
                    }
                }

                result = new CommandResult(command);
            }

        } else if (SHELL_EXECUTOR.equals(mode)){
            String output = null;
            int exitCode = -1;
            com.a.a.a.a executor = new com.a.a.a.a();
            // Each command has every "su " substring removed before it runs. The first nonzero
            // code returns at once with null output; otherwise the code and output of the last
            // command are kept. An empty command list gives code -1 and null output.
            for (String command : commands) {
                int[] resultCode = new int[1];
                executor.a(command.replace("su ", ""), resultCode);
                if (resultCode[0] != 0) {
                    //break out of the loop
                    return new CommandResult(resultCode[0], null);
                }
                exitCode = resultCode[0];
                output = executor.a();
            }
            result = new CommandResult(exitCode, output);
        }

        return result;
    }


    /**
     * In the tools branch this drives a raw su process instead of the RootShell library. It
     * catches its own failures instead of throwing and has no timeout, so it waits for as long as
     * the shell runs.
     */
    public static CommandResult executeAsRoot(String... commands) {
        CommandResult result = null;
        if (ROOT_TOOLS.equals(mode)) {
            Process process = null;
            InputStream inputStream = null;
            DataOutputStream dataOutputStream = null;
            String output = "";
            // Stays Integer.MIN_VALUE if starting, writing or reading fails or the wait is
            // interrupted; output stays empty if failure comes before the read.
            int exitCode = Integer.MIN_VALUE;

            try {
                process = Runtime.getRuntime().exec("su");
                dataOutputStream = new DataOutputStream(process.getOutputStream());
                inputStream = process.getInputStream();
                final InputStream errorStream = process.getErrorStream();
                // stderr is read and dropped on its own thread, so a command writing much to it
                // cannot block the shell.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            readStream(errorStream);
                        } catch (IOException ignored) {
                        } finally {
                            IOUtils.closeQuietly(errorStream);
                        }
                    }
                }).start();


                for (String command : commands) {
                    dataOutputStream.writeBytes(command + "\n");
                    dataOutputStream.flush();
                }

                // Sending exit makes the shell end after the last command, which lets the read
                // below reach end of stream and waitFor return.
                dataOutputStream.writeBytes("exit\n");
                dataOutputStream.flush();

                // The output is read before waiting, so a long one cannot fill the pipe and block
                // the shell. It comes from stdout only.
                output = readStream(inputStream);
                try {
                    exitCode = process.waitFor();
                } catch (InterruptedException e) {
                    logger.logException(TAG, "Failed to complete command", e);
                }

            } catch (IOException e) {
                logger.logException(TAG, "Command failed", e);
            } finally {
                IOUtils.closeQuietly(dataOutputStream);
                IOUtils.closeQuietly(inputStream);
            }
            // A result is built even after a failure, carrying the sentinel code, so callers must
            // check the code rather than null.
            result = new CommandResult(exitCode, output);
        } else if (SHELL_EXECUTOR.equals(mode)) {
            String output = null;
            int exitCode = -1;
            com.a.a.a.a executor = new com.a.a.a.a();
            // Same per-command loop as in executeWithTimeout.
            for (String command : commands) {
                int[] resultCode = new int[1];
                executor.a(command.replace("su ", ""), resultCode);
                if (resultCode[0] != 0) {
                    //break out of the loop
                    return new CommandResult(resultCode[0], null);
                }
                exitCode = resultCode[0];
                output = executor.a();
            }
            result = new CommandResult(exitCode, output);
        }

        return result;
    }

    /**
     * Reads 1024-byte chunks until end of stream, so it blocks until the other side closes. It
     * decodes the whole buffer as UTF-8 at once, which keeps multi-byte characters split across
     * chunks intact.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        int bytesRead;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0 ,bytesRead);
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

    /**
     * In executor mode the answer is true when the probe command finishes within 10 seconds
     * without throwing; its output is not examined.
     */
    public static boolean isRootAvailable() {
        boolean result = false;

        if (ROOT_TOOLS.equals(mode)) {
            result = RootShell.c();
        } else if (SHELL_EXECUTOR.equals(mode)) {
            // A single-thread executor lets get() enforce the 10-second limit on a call that has
            // no timeout of its own.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            final com.a.a.a.a executor = new com.a.a.a.a();
            try {
                executorService.submit(new Callable<Object>() {
                    @Override
                    public Object call() {
                        return runCommand();
                    }

                    public String runCommand() {
                        //just trying to see if we can run reboot --help without any error
                        return executor.a("reboot --help");
                    }
                }).get(10, TimeUnit.SECONDS);
                result = true;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.logException(TAG, "Shell exec error", e);
            }
        }

        return result;
    }

    /**
     * In executor mode the data directory is listed under a 10-second limit, and access counts as
     * granted unless the output contains "permission denied" in any letter case.
     */
    public static boolean canAccessAppData() {
        boolean result = false;

        if (ROOT_TOOLS.equals(mode)) {
            result = RootShell.b();
        } else if (SHELL_EXECUTOR.equals(mode)) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            final com.a.a.a.a executor = new com.a.a.a.a();
            try {
                executorService.submit(new Callable<Object>() {
                    @Override
                    public Object call() {
                        return runCommand();
                    }

                    public String runCommand() {
                        //checks whether the player's data directory can be listed
                        return executor.a("ls /data/data/uk.co.oblero.onelan.player");
                    }
                }).get(10, TimeUnit.SECONDS);

                result = !executor.a().toUpperCase().contains("PERMISSION DENIED");
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.logException(TAG, "Shell exec error", e);
            }
        }

        return result;
    }
}
