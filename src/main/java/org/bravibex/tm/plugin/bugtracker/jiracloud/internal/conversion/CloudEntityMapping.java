package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion;

/**
 * Values shared by the conversions between the host's entities and Jira's.
 */
final class CloudEntityMapping {

	/**
	 * The id that stands for "no value": the host's "-1".
	 */
	static final Long NULL_ID = -1L;

	/**
	 * Only holds constants and is never instantiated.
	 */
	private CloudEntityMapping() {

	}
}
