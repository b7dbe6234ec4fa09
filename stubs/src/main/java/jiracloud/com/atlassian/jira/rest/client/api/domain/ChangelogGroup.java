/* Stand-in for the Jira REST Java client (not served): one history entry of an issue's changelog. */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

/**
 * Lacks the library's author and created.
 */
public class ChangelogGroup {

	private final Iterable<ChangelogItem> items;

	public ChangelogGroup(Iterable<ChangelogItem> items) {
		this.items = items;
	}

	public Iterable<ChangelogItem> getItems() { return items; }
}
