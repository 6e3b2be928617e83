// Stand-in for the RootShell library's shell (com.stericson.RootShell.execution.Shell). It runs no command on this
// machine: it records and logs each one and completes it at once with exit code 0 and empty output.
package com.stericson.RootShell.execution;

import android.util.Log;

import com.stericson.RootShell.RootShell;

import java.io.IOException;

public class Shell {

    /** isClosed */
    public boolean d;

    private final boolean root;

    public Shell(boolean root) {
        this.root = root;
    }

    /** add(command): records each line of the command, then completes it and wakes its waiters. */
    public Command a(Command command) throws IOException {
        if (d) {
            throw new IOException("Unable to add commands to a closed shell");
        }
        command.start();
        for (String line : command.lines) {
            RootShell.commands.add(line);
            Log.i("RootShell", (root ? "su# " : "sh$ ") + line);
        }
        command.finish(0, "");
        return command;
    }
}
