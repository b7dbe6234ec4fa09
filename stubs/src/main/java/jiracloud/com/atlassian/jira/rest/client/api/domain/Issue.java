/* Stand-in for the Jira REST Java client (not served): an issue with its fields (and its changelog when expanded). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.internal.json.JiraJsonParsers;

public class Issue extends BasicIssue {

	private final Iterable<IssueField> fields;
	private final Iterable<ChangelogGroup> changelog;

	public Issue(URI self, String key, Long id, Iterable<IssueField> fields, Iterable<ChangelogGroup> changelog) {
		super(self, key, id);
		this.fields = fields;
		this.changelog = changelog;
	}

	/** Every field of the answer, in its order, null values included. */
	public Iterable<IssueField> getFields() { return fields; }

	/** Null when the changelog was not expanded. */
	public Iterable<ChangelogGroup> getChangelog() { return changelog; }

	/** Null if absent. */
	public IssueField getField(String id) {
		for (IssueField field : fields) {
			if (field.getId().equals(id)) {
				return field;
			}
		}
		return null;
	}

	/** From the "project" field; null when there is none. */
	public BasicProject getProject() {
		IssueField project = getField("project");
		return project == null || project.getValue() == null || project.getValue().isNull() ? null
				: JiraJsonParsers.PROJECT.parse(project.getValue());
	}

	public URI getAttachmentsUri() {
		return getSelf() == null ? null : URI.create(getSelf() + "/attachments");
	}
}
