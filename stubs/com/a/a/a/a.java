// Stand-in for the player's shell executor (com.a.a.a.a, obfuscated; RootShell2 "executor" mode), which runs
// commands without su on the device. It runs nothing on this machine: it records and logs each command and
// completes it with exit code 0 and empty output.
package com.a.a.a;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a {

    /** Every command given to any executor, in order (thread-safe, for a run or test to read back). */
    public static final List<String> commands = new CopyOnWriteArrayList<>();

    private String output = "";

    /** Runs the command, puts its exit code in exitCode[0] and returns its output (stdout and stderr). */
    public String a(String command, int[] exitCode) {
        commands.add(command);
        Log.i("ShellExecutor", "$ " + command);
        exitCode[0] = 0;
        output = "";
        return output;
    }

    /** Runs the command and returns its output. */
    public String a(String command) {
        return a(command, new int[1]);
    }

    /** The output of the last command; never null. */
    public String a() {
        return output;
    }
}
