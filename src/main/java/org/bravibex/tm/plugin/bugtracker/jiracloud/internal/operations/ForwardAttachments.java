package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;
import java.util.Collection;

import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.AttachmentInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

/**
 * this class will forward attachments to the jira server and bind them to the given issue key. The file handling must
 * occur elsewhere.
 *
 *
 */
public class ForwardAttachments extends JiraRestClientOperation<Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ForwardAttachments.class);

	private String issueKey;
	private Collection<AttachmentInput> attachments;

	public ForwardAttachments(ExtendedJiraRestClient client, String issueKey, Collection<AttachmentInput> attachments) {
		super(client);
		this.issueKey = issueKey;
		this.attachments = attachments;
	}

	@Override
	public Void doIt() {

		// fetch the remote issue
		Issue issue = client.getIssueClient().getIssue(issueKey).claim();

		// forward the attachments
		URI attachURI = issue.getAttachmentsUri();
		// All attachments go in one request, so a failure can't be pinned to one file; an empty
		// collection still sends a request with an empty array.
		client.getIssueClient().addAttachments(attachURI, attachments.toArray(new AttachmentInput[attachments.size()]))
				.claim();

		// Void operation: null is the only possible return value.
		return null;
	}
}
