// Stand-in for the RootShell library (com.stericson.RootShell; member names as the app's copy has them), which opens
// su shells on the rooted player. Each command is recorded and logged; only a read-only "cat <file>" runs (see Shell).
package com.stericson.RootShell;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

public class RootShell {

    /** The player this stands for is rooted and has granted su to the app; a test may set it false. */
    public static volatile boolean rooted = true;

    /** Every command handed to a shell, in order (thread-safe, for a run or test to read back). */
    public static final List<String> commands = new CopyOnWriteArrayList<>();

    private static final Shell rootShell = new Shell(true);
    private static final Shell userShell = new Shell(false);

    /** getShell(root, timeout): the shared su shell, or the plain one. */
    public static Shell a(boolean root, int timeout) throws IOException, TimeoutException, RootDeniedException {
        if (root && !rooted) {
            throw new RootDeniedException("Root Access Denied");
        }
        return root ? rootShell : userShell;
    }

    /** isAccessGiven(): su is granted to the app. */
    public static boolean b() {
        return rooted;
    }

    /** isRootAvailable(): a su binary is present. */
    public static boolean c() {
        return rooted;
    }
}
