/*
 * Maps a project display name to its key. It loads every project the client can see and scans for
 * an exact name match, throwing JiraProjectNotFound with the name when none matches.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.util.Iterator;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicProject;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.JiraProjectNotFound;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

public class GetProjectKeyByName extends JiraRestClientOperation<String> {

	private String projectName;

	public GetProjectKeyByName(ExtendedJiraRestClient client, String projectName) {
		super(client);
		this.projectName = projectName;
	}

	@Override
	public String doIt() {

		Iterable<BasicProject> allProjects = client.getProjectClient().getAllProjects().claim();

		Iterator<BasicProject> iterator = allProjects.iterator();

		while (iterator.hasNext()) {
			BasicProject next = iterator.next();
			// The comparison is exact and case-sensitive. If two projects share a name, the first
			// one in the server's order wins.
			if(next.getName().equals(projectName)){
				return next.getKey();
			}
		}

		throw new JiraProjectNotFound(projectName);
	}

}
