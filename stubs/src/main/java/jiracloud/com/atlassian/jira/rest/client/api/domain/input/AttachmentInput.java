/* Stand-in for the Jira REST Java client (not served): a file to attach to an issue. */
package jiracloud.com.atlassian.jira.rest.client.api.domain.input;

import java.io.InputStream;

public class AttachmentInput {

	private final String filename;
	private final InputStream in;

	public AttachmentInput(String filename, InputStream in) {
		this.filename = filename;
		this.in = in;
	}

	public String getFilename() { return filename; }
	public InputStream getInputStream() { return in; }
}
