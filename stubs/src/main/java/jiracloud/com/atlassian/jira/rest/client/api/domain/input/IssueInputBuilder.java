/* Stand-in for the Jira REST Java client (not served): builds the fields of a new issue (ids are sent as JSON strings). */
package jiracloud.com.atlassian.jira.rest.client.api.domain.input;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

public class IssueInputBuilder {

	private final Map<String, FieldInput> fields = new LinkedHashMap<>();

	public IssueInputBuilder(String projectKey, Long issueTypeId) {
		setProjectKey(projectKey);
		setIssueTypeId(issueTypeId);
	}

	public IssueInputBuilder setAffectedVersionsIds(Iterable<String> ids) { return setFieldValue("versions", objects("id", ids)); }
	public IssueInputBuilder setAssigneeId(String id) { return setFieldValue("assignee", ComplexIssueInputFieldValue.with("id", id)); }
	public IssueInputBuilder setComponentsNames(Iterable<String> names) { return setFieldValue("components", objects("name", names)); }
	public IssueInputBuilder setDescription(String description) { return setFieldValue("description", description); }
	public IssueInputBuilder setDueDate(DateTime date) { return setFieldValue("duedate", date.toString("yyyy-MM-dd")); }
	public IssueInputBuilder setFixVersionsNames(Iterable<String> names) { return setFieldValue("fixVersions", objects("name", names)); }
	/**
	 * A null id is sent as a JSON null here, unlike the library, which calls toString on it and
	 * throws a NullPointerException (setPriorityId and the constructor likewise).
	 */
	public IssueInputBuilder setIssueTypeId(Long id) { return setFieldValue("issuetype", ComplexIssueInputFieldValue.with("id", Objects.toString(id, null))); }
	public IssueInputBuilder setPriorityId(Long id) { return setFieldValue("priority", ComplexIssueInputFieldValue.with("id", Objects.toString(id, null))); }
	public IssueInputBuilder setProjectKey(String key) { return setFieldValue("project", ComplexIssueInputFieldValue.with("key", key)); }
	public IssueInputBuilder setReporterId(String id) { return setFieldValue("reporter", ComplexIssueInputFieldValue.with("id", id)); }
	public IssueInputBuilder setSummary(String summary) { return setFieldValue("summary", summary); }
	/**
	 * Values are kept as given and turned into JSON only when sent, unlike the library, whose
	 * builder transforms them here and throws CannotTransformValueException at once.
	 */
	public IssueInputBuilder setFieldValue(String id, Object value) { return setFieldInput(new FieldInput(id, value)); }

	public IssueInputBuilder setFieldInput(FieldInput input) {
		fields.put(input.getId(), input);
		return this;
	}

	public IssueInput build() {
		return new IssueInput(new LinkedHashMap<>(fields));
	}

	private static List<ComplexIssueInputFieldValue> objects(String key, Iterable<String> values) {
		List<ComplexIssueInputFieldValue> objects = new ArrayList<>();
		for (String value : values) {
			objects.add(ComplexIssueInputFieldValue.with(key, value));
		}
		return objects;
	}
}
