/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.bugtracker.definition;

import java.io.InputStream;

public class Attachment {

	private final String name;
	private final InputStream streamContent;

	public Attachment(String name, InputStream streamContent) {
		this.name = name;
		this.streamContent = streamContent;
	}

	public String getName() {
		return name;
	}

	public InputStream getStreamContent() {
		return streamContent;
	}
}
