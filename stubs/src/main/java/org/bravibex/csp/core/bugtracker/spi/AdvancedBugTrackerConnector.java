/* Stand-in for the host's API (the test-management application that loads the plug-in): plain interface, called members only. */
package org.bravibex.csp.core.bugtracker.spi;

import java.net.URL;
import java.util.List;

import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.csp.core.bugtracker.core.ProjectNotFoundException;
import org.bravibex.csp.core.bugtracker.core.UnsupportedAuthenticationModeException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.net.AuthenticationCredentials;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.bugtracker.definition.RemoteIssue;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.Credentials;

/**
 * What the host asks of a bug-tracker connector.
 */
public interface AdvancedBugTrackerConnector {

	void setBugTracker(BugTracker bugTracker);

	AuthenticationProtocol[] getSupportedAuthProtocols();

	void authenticate(Credentials credentials) throws UnsupportedAuthenticationModeException;

	void checkCredentials(Credentials credentials) throws BugTrackerNoCredentialsException, BugTrackerRemoteException;

	void authenticate(AuthenticationCredentials credentials);

	void checkCredentials(AuthenticationCredentials credentials)
			throws BugTrackerNoCredentialsException, BugTrackerRemoteException;

	AdvancedProject findProject(String projectName) throws ProjectNotFoundException, BugTrackerRemoteException;

	AdvancedProject findProjectById(String projectId) throws ProjectNotFoundException, BugTrackerRemoteException;

	AdvancedIssue createIssue(RemoteIssue issue) throws BugTrackerRemoteException;

	AdvancedIssue findIssue(String key);

	List<AdvancedIssue> findIssues(List<String> issueKeyList);

	URL makeViewIssueUrl(String issueId);

	void forwardAttachments(String remoteIssueKey, List<Attachment> attachments);

	Object executeDelegateCommand(DelegateCommand command);

	void linkIssues(String remoteIssueKey, List<String> remoteReqIds);

	BugTrackerInterfaceDescriptor getInterfaceDescriptor();

	RemoteIssue createReportIssueTemplate(String projectName);
}
