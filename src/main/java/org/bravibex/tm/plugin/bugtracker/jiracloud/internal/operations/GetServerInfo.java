/*
 * Requests the server information resource under the extension client's base URI and parses the
 * reply with ServerInfoParser into a ServerInfo object.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.ServerInfo;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.ServerInfoParser;

public class GetServerInfo extends JiraRestClientOperation<ServerInfo> {

	/** JIRA Rest API URL for server information. */
	private static final String SERVER_INFO_URL = "serverInfo";

	/**
	 * Created once per instance and reused across calls to doIt.
	 */
	private ServerInfoParser parser = new ServerInfoParser();
	/**
	 * Holds the same client that is passed to the superclass; doIt reads it through this field.
	 */
	private ExtendedJiraRestClient client;

	public GetServerInfo(ExtendedJiraRestClient client) {
		super(client);
		this.client = client;
	}

	@Override
	public ServerInfo doIt() {
		ExtensionClient extension = client.getExtensionClient();
		URI baseURI = extension.getBaseURI();
		// Appends "serverInfo" as a path segment of the base URI.
		URI infoUri = UriBuilder.fromUri(baseURI)
				.path(SERVER_INFO_URL).build();

		// Blocks until the response has arrived and been parsed.
		ServerInfo serverInfo = extension.getAndParse(infoUri, parser).claim();
		return serverInfo;
	}

}
