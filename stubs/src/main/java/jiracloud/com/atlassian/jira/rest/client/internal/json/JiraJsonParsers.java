/* Stand-in for the Jira REST Java client (not served): the parsers of the REST clients (issue, search, createmeta, project, priority). */
package jiracloud.com.atlassian.jira.rest.client.internal.json;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.ChangelogGroup;
import jiracloud.com.atlassian.jira.rest.client.api.domain.ChangelogItem;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.FieldSchema;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.IssueField;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Priority;
import jiracloud.com.atlassian.jira.rest.client.api.domain.SearchResult;
import jiracloud.org.codehaus.jackson.JsonNode;

public final class JiraJsonParsers {

	public static final JsonParser<BasicIssue> BASIC_ISSUE = json -> new BasicIssue(uri(json, "self"), text(json, "key"), id(json, "id"));
	public static final JsonParser<BasicProject> PROJECT = json -> new BasicProject(uri(json, "self"), text(json, "key"), id(json, "id"), text(json, "name"));
	public static final JsonParser<Priority> PRIORITY = json -> new Priority(uri(json, "self"), id(json, "id"), text(json, "name"));
	public static final JsonParser<Issue> ISSUE = JiraJsonParsers::issue;
	public static final JsonParser<SearchResult> SEARCH_RESULT = json -> new SearchResult(json.path("startAt").asInt(),
			json.path("maxResults").asInt(), json.path("total").asInt(), list(json.path("issues"), ISSUE));
	public static final JsonParser<Iterable<CimProject>> CREATE_METADATA = json -> list(json.path("projects"), JiraJsonParsers::cimProject);

	private JiraJsonParsers() {
	}

	/** Fields in the answer's order, JSON nulls included; name from "names", type from "schema" when expanded. */
	private static Issue issue(JsonNode json) {
		JsonNode names = json.path("names");
		JsonNode schema = json.get("schema");
		List<IssueField> fields = new ArrayList<>();
		for (Iterator<Map.Entry<String, JsonNode>> it = json.path("fields").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			String id = field.getKey();
			String name = names.has(id) ? names.get(id).asText() : id;
			fields.add(new IssueField(id, name, schema == null ? null : type(schema.path(id)), field.getValue()));
		}
		List<ChangelogGroup> changelog = !json.has("changelog") ? null : list(json.get("changelog").path("histories"),
				history -> new ChangelogGroup(list(history.path("items"),
						item -> new ChangelogItem(text(item, "field"), text(item, "fromString"), text(item, "toString")))));
		return new Issue(uri(json, "self"), text(json, "key"), id(json, "id"), fields, changelog);
	}

	private static String type(JsonNode schema) {
		String type = text(schema, "type");
		return "array".equals(type) ? text(schema, "items") + "-array" : type;
	}

	private static CimProject cimProject(JsonNode json) {
		return new CimProject(uri(json, "self"), text(json, "key"), id(json, "id"), text(json, "name"),
				list(json.path("issuetypes"), JiraJsonParsers::cimIssueType));
	}

	private static CimIssueType cimIssueType(JsonNode json) {
		Map<String, CimFieldInfo> fields = new LinkedHashMap<>();
		for (Iterator<Map.Entry<String, JsonNode>> it = json.path("fields").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entry = it.next();
			JsonNode field = entry.getValue();
			JsonNode schema = field.path("schema");
			FieldSchema fieldSchema = schema.isMissingNode() ? null
					: new FieldSchema(text(schema, "type"), text(schema, "items"), text(schema, "system"), text(schema, "custom"));
			fields.put(entry.getKey(), new CimFieldInfo(entry.getKey(), field.path("required").asBoolean(), text(field, "name"),
					fieldSchema, list(field.path("allowedValues"), value -> value)));
		}
		return new CimIssueType(uri(json, "self"), id(json, "id"), text(json, "name"), fields);
	}

	private static <T> List<T> list(JsonNode array, JsonParser<T> elementParser) {
		return GenericJsonArrayParser.create(elementParser).parse(array);
	}

	static String text(JsonNode json, String name) {
		JsonNode value = json.get(name);
		return value == null || value.isNull() ? null : value.asText();
	}

	static Long id(JsonNode json, String name) {
		String text = text(json, name);
		return text == null ? null : Long.valueOf(text);
	}

	static URI uri(JsonNode json, String name) {
		String text = text(json, name);
		return text == null ? null : URI.create(text);
	}
}
