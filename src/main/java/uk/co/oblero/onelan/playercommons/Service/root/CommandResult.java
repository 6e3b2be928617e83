/*
 * Immutable pair of an exit code and output text for one shell run, built either from raw values
 * or from a RootShell Command.
 */
package uk.co.oblero.onelan.playercommons.Service.root;

import com.stericson.RootShell.execution.Command;

public class CommandResult {

	private final int exitCode;
	private final String output;

	public CommandResult(final int exitCode, final String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/**
	 * Package-private: takes the code from command.f() and the output from the command's
	 * toString().
	 */
	CommandResult(final Command command) {
		exitCode = command.f();
		output = command.toString();
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getOutput() {
		return output;
	}

	@Override
	public String toString() {
		return "CmdResult{" +
				"exitCode=" + exitCode +
				", output='" + output + '\'' +
				'}';
	}
}
