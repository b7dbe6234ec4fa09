/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.bugtracker.advanceddomain;

/**
 * A command the host's form sends to the connector, such as a search for users as the user types.
 */
public class DelegateCommand {

	private final String command;
	private final Object argument;

	public DelegateCommand(String command, Object argument) {
		this.command = command;
		this.argument = argument;
	}

	public String getCommand() {
		return command;
	}

	public Object getArgument() {
		return argument;
	}
}
