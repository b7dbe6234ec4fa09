/* Stand-in for the Jira REST Java client (not served): parses {"permissions": {KEY: {"key": .., "havePermission": bool}}}. */
package jiracloud.com.atlassian.jira.rest.client.internal.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jiracloud.com.atlassian.jira.rest.client.api.domain.Permission;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Permissions;
import jiracloud.org.codehaus.jackson.JsonNode;

public class PermissionsJsonParser implements JsonParser<Permissions> {

	@Override
	public Permissions parse(JsonNode json) {
		Map<String, Permission> permissions = new LinkedHashMap<>();
		for (Iterator<Map.Entry<String, JsonNode>> it = json.path("permissions").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entry = it.next();
			// Only key and havePermission are read, unlike the library's parser, which also reads
			// id, name and description.
			permissions.put(entry.getKey(), new Permission(entry.getKey(), entry.getValue().path("havePermission").asBoolean()));
		}
		return new Permissions(permissions);
	}
}
