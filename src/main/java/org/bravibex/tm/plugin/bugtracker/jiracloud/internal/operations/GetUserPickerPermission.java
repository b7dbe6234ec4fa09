/*
 * Asks the server which permissions the current user holds, limited to USER_PICKER. It calls the
 * "mypermissions" resource with a permissions query parameter and parses the reply into
 * Permissions.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.domain.Permissions;
import jiracloud.com.atlassian.jira.rest.client.internal.json.PermissionsJsonParser;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;

public class GetUserPickerPermission extends JiraRestClientOperation<Permissions> {

	/**
	 * Permission name sent as the query value, so the reply covers only this one permission.
	 */
	private static final String USER_PICKER = "USER_PICKER";
	private static final String MY_PERMISSIONS_PATH = "mypermissions";
	private PermissionsJsonParser parser = new PermissionsJsonParser();

	public GetUserPickerPermission(ExtendedJiraRestClient client) {
		super(client);
	}

	@Override
	public Permissions doIt() {
		ExtensionClient extClient = client.getExtensionClient();
		URI baseUri = extClient.getBaseURI();

		// Builds base/mypermissions?permissions=USER_PICKER.
		URI myPermissionsUri = UriBuilder.fromUri(baseUri).path(MY_PERMISSIONS_PATH)
				.queryParam("permissions", USER_PICKER).build();
		// Blocks until the reply has been parsed. Repeated calls on one instance reuse the same
		// parser.
		Permissions permissions = extClient.getAndParse(myPermissionsUri, parser).claim();

		return permissions;
	}

}
