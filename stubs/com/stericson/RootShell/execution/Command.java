// Stand-in for the RootShell library's command (com.stericson.RootShell.execution.Command; member names as the
// app's copy has them). Its text (toString) is the output it gathered.
package com.stericson.RootShell.execution;

public class Command {

    final String[] lines;
    private boolean executing;
    private boolean finished;
    private int exitCode = -1;
    private String output = "";

    public Command(int id, int timeout, String... command) {
        this.lines = command;
    }

    synchronized void start() {
        executing = true;
    }

    synchronized void finish(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
        executing = false;
        finished = true;
        notifyAll();
    }

    /** isExecuting() */
    public synchronized boolean d() {
        return executing;
    }

    /** isFinished() */
    public synchronized boolean e() {
        return finished;
    }

    /** getExitCode() */
    public synchronized int f() {
        return exitCode;
    }

    @Override
    public synchronized String toString() {
        return output;
    }
}
