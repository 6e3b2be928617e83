// Stand-in for the player's shell executor (com.a.a.a.a, obfuscated; RootShell2 "executor" mode), which runs
// commands without su on the device. It records and logs each command. A read-only "cat <file>" is run for real
// (this machine's /proc/net/dev for the network watchdog); nothing else runs: it completes with exit code 0 and
// empty output.
package com.a.a.a;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
        output = cat(command, exitCode);
        return output;
    }

    /** Runs a read-only "cat <file>" for real and nothing else: the file's text, else "" (exit code 1 if unreadable). */
    public static String cat(String command, int[] exitCode) {
        String[] words = command.trim().split("\\s+");
        exitCode[0] = 0;
        if (words.length == 2 && words[0].equals("cat")) {
            try {
                return new String(Files.readAllBytes(Paths.get(words[1])), StandardCharsets.UTF_8);
            } catch (IOException e) {
                exitCode[0] = 1;
            }
        }
        return "";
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
