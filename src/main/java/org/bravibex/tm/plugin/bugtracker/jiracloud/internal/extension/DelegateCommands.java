package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension;

import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;

/**
 * The commands that a field's ONCHANGE parameter carries to the host, which sends them back with the typed text as
 * argument. A command that concerns a project carries its key after the separator, e.g. "searchassignable:DEMO".
 */
public final class DelegateCommands {

	/**
	 * No separator, because the reporter search concerns no project.
	 */
	private static final String SEARCH_REPORTER = "searchreporter";
	/**
	 * The prefixes end with ":" so the project key is all that follows, e.g. "searchepics:DEMO"
	 * gives "DEMO".
	 */
	private static final String SEARCH_ASSIGNABLE = "searchassignable:";
	private static final String SEARCH_EPICS = "searchepics:";

	private DelegateCommands() {

	}

	public static DelegateCommand buildSearchReporterCommand() {
		return new DelegateCommand(SEARCH_REPORTER, null);
	}

	public static DelegateCommand buildSearchAssignableCommand(String projectKey) {
		return new DelegateCommand(SEARCH_ASSIGNABLE + projectKey, null);
	}

	public static DelegateCommand buildSeachEpicCommand(String projectKey) {
		return new DelegateCommand(SEARCH_EPICS + projectKey, null);
	}

	public static boolean isSearchReporterCommand(DelegateCommand command) {
		return SEARCH_REPORTER.equals(command.getCommand());
	}

	public static boolean isSearchAssignableCommand(DelegateCommand command) {
		// Prefix test. The command text must not be null.
		return command.getCommand().startsWith(SEARCH_ASSIGNABLE);
	}

	public static boolean isSearchEpicsCommand(DelegateCommand command) {
		return command.getCommand().startsWith(SEARCH_EPICS);
	}

	/**
	 * Strips the prefix length without checking it, so call it only after
	 * isSearchAssignableCommand returned true.
	 */
	public static String getSearchAssignableProject(DelegateCommand command) {
		return command.getCommand().substring(SEARCH_ASSIGNABLE.length());
	}

	/**
	 * Strips the prefix length without checking it, so call it only after isSearchEpicsCommand
	 * returned true.
	 */
	public static String getSearchEpicProject(DelegateCommand command) {
		return command.getCommand().substring(SEARCH_EPICS.length());
	}
}
