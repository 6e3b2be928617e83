// Stand-in for the RootShell library's shell (com.stericson.RootShell.execution.Shell). It records and logs each
// command and completes it at once. Only a read-only "cat <file>" runs on this machine (com.a.a.a.a.cat); every
// other command gives exit code 0 and empty output.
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
        StringBuilder output = new StringBuilder();
        int[] exitCode = new int[1];
        for (String line : command.lines) {
            RootShell.commands.add(line);
            Log.i("RootShell", (root ? "su# " : "sh$ ") + line);
            output.append(com.a.a.a.a.cat(line, exitCode));
        }
        command.finish(exitCode[0], output.toString());
        return command;
    }
}
