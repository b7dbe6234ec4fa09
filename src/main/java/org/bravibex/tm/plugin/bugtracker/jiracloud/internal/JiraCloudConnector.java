/*
 * Connects the application's bug-tracker SPI to Jira Cloud through JiraClient, and uses
 * CloudEntityConverter to translate between the advanced issue and project model and Jira REST
 * domain objects. Callers call setBugTracker and then authenticate, which passes the tracker and
 * credentials to client.init. Each public operation makes its remote calls and then closes the
 * client in a finally block, whether the call succeeds or throws. Issue creation swaps user names
 * in user-typed fields for Jira account IDs, finds the issue type id from the scheme name, creates
 * the issue and reads it back in full. Prototype scope makes Spring build a new connector, with
 * its own bugTracker field, for each injection.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Permission;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Permissions;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.AttachmentInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.LinkIssuesInput;
import jiracloud.javax.annotation.PostConstruct;

import org.apache.commons.lang.NullArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.csp.core.bugtracker.core.ProjectNotFoundException;
import org.bravibex.csp.core.bugtracker.core.UnsupportedAuthenticationModeException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.net.AuthenticationCredentials;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.bugtracker.definition.RemoteIssue;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.BasicAuthenticationCredentials;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion.CloudEntityConverter;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.CloudExceptionHandler;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.NumberConversionException;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.DelegateCommands;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.BasicEntity;

@Component
@Scope("prototype")
public class JiraCloudConnector implements AdvancedBugTrackerConnector {

	private static final Logger LOGGER = LoggerFactory.getLogger(JiraCloudConnector.class);
	private static final AuthenticationProtocol[] PROTOCOLS = new AuthenticationProtocol[] { AuthenticationProtocol.BASIC_AUTH,
			AuthenticationProtocol.OAUTH_1A, AuthenticationProtocol.OAUTH_2 };
	private static final String ISSUE_URL_SUFFIX = "/browse/";
	/**
	 * Key for the user-picker entry in the Permissions returned by the client. Its havePermission
	 * result decides whether user names are looked up in Jira or replaced by the caller's own
	 * account ID.
	 */
	private static final String USER_PICKER = "USER_PICKER";

	@Inject
	@Named("jiraCloudBugTrackerInterfaceDescriptor")
	private BugTrackerInterfaceDescriptor descriptor;

	@Inject
	private CloudEntityConverter converter;

	@Inject
	private JiraClient client;

	@Inject
	private CloudExceptionHandler handler;

	/**
	 * Null until setBugTracker is called. authenticate, makeViewIssueUrl and
	 * createReportIssueTemplate all read it.
	 */
	private BugTracker bugTracker;

	@PostConstruct
	public void init() {
		// Runs after injection and hands the converter the same client this connector uses, so any
		// remote lookups the converter makes go through it.
		converter.setJiraClient(client);
	}

	@Override
	public void setBugTracker(BugTracker bugTracker) {
		this.bugTracker = bugTracker;
	}

	@Override
	public AuthenticationProtocol[] getSupportedAuthProtocols() {
		return PROTOCOLS;
	}

	@Override
	public void authenticate(Credentials credentials) throws UnsupportedAuthenticationModeException {
		LOGGER.debug("BEGIN : authentication");

		// Rejected here, before client.init sees the credentials.
		if (credentials == null) {
			throw new NullArgumentException("credentials");
		}

		client.init(bugTracker, credentials);
		LOGGER.debug("END : authentication");
	}

	@Override
	public void checkCredentials(Credentials credentials)
			throws BugTrackerNoCredentialsException, BugTrackerRemoteException {

		LOGGER.debug("BEGIN : checking credentials");

		// The client is authenticated, probed, then closed in finally, so a failed probe still
		// releases it and its exception reaches the caller.
		try {
			authenticate(credentials);
			checkCredentials();
		} finally {
			close();
			LOGGER.debug("END : checking credentials");
		}
	}

	@Override
	public void authenticate(AuthenticationCredentials credentials) {
		// Username and password are rewrapped as basic-auth credentials and sent through the
		// Credentials overload.
		authenticate(new BasicAuthenticationCredentials(credentials.getUsername(), credentials.getPassword()));
	}

	@Override
	public void checkCredentials(AuthenticationCredentials credentials)
			throws BugTrackerNoCredentialsException, BugTrackerRemoteException {
		checkCredentials(new BasicAuthenticationCredentials(credentials.getUsername(), credentials.getPassword()));
	}

	private void checkCredentials() throws BugTrackerRemoteException {
		// A cheap read used as a probe: if the credentials are refused, the client call fails and
		// the exception propagates to checkCredentials.
		client.getAllPriorities();
	}

	@Override
	public AdvancedProject findProject(String projectName) throws ProjectNotFoundException, BugTrackerRemoteException {
		LOGGER.debug("BEGIN : fetching project informations (by name)");
		try {
			// The name argument is passed straight to the key-based lookup.
			CimProject jiraProject = client.findProjectForCreateByKey(projectName);
			Permission userPickerPermission = client.getUserPickerPermission().getPermission(USER_PICKER);
			return converter.jira2SquashProject(jiraProject, userPickerPermission);
		} finally {
			close();
			LOGGER.debug("END : fetching project informations (by name)");
		}

	}

	@Override
	public AdvancedProject findProjectById(String projectId) throws ProjectNotFoundException, BugTrackerRemoteException {
		LOGGER.debug("BEGIN : fetching project informations (by id)");
		try {
			// A non-numeric id such as "abc" throws NumberFormatException here; the finally block
			// still closes the client.
			Long projectIdAsLong = Long.valueOf(projectId);
			CimProject jiraProject = client.findProjectForCreateById(projectIdAsLong);
			Permission userPickerPermission = client.getUserPickerPermission().getPermission(USER_PICKER);
			return converter.jira2SquashProject(jiraProject, userPickerPermission);
		} finally {
			close();
			LOGGER.debug("END : fetching project informations (by id)");
		}
	}

	// returns a remote issue
	@Override
	public AdvancedIssue createIssue(RemoteIssue issue) throws BugTrackerRemoteException {

		LOGGER.debug("BEGIN : creating issue");
		try {
			// The cast requires an AdvancedIssue; any other RemoteIssue throws ClassCastException.
			AdvancedIssue advancedIssue = (AdvancedIssue) issue;
			// The project id field holds the Jira project key, which is used both for assignee
			// search and for the issue type lookup.
			String projectKey = advancedIssue.getProject().getId();
			// The scheme name is split on ':' and the second part is used as the issue type name,
			// so "type:Bug" yields "Bug". A name with no colon throws
			// ArrayIndexOutOfBoundsException.
			String issueTypeName = advancedIssue.getCurrentScheme().split(":")[1];
			// Must run before squash2jiraIssue so the built input carries account IDs rather than
			// user names.
			injectAccountIdsInCustomFields(advancedIssue, projectKey);
			IssueInput input = converter.squash2jiraIssue(advancedIssue, getIssueTypeId(projectKey, issueTypeName));
			BasicIssue basicIssue = client.createIssue(input);
			// createIssue returns only a basic issue, so the full issue is fetched by its key
			// before conversion.
			Issue jiraIssue = client.findIssue(basicIssue.getKey());
			return converter.jira2SquashIssue(jiraIssue);

		} catch (NumberConversionException ex) {
			// Converter number-parsing failures are turned into the handler's exception type.
			throw handler.numberConversionFailure(ex);

		} finally {
			close();
			LOGGER.debug("END : creating issue");
		}
	}

	@Override
	public AdvancedIssue findIssue(String key) {

		LOGGER.debug("BEGIN : fetching issue");
		try {
			Issue issue = client.findIssue(key);
			AdvancedIssue advancedIssue = converter.jira2SquashIssue(issue);

			// the issue's project was fetched and inserted in the currently focused field scheme, thats why
			// we have got to get that scheme back and scab a project.
			String schemeName = advancedIssue.getCurrentScheme();
			// The stub is built from the scheme name only; id and name are then overwritten with
			// the Jira project's key and name.
			AdvancedProject project = converter.createReadOnlyProjectStub(schemeName, descriptor);
			project.setId(issue.getProject().getKey());
			project.setName(issue.getProject().getName());
			advancedIssue.setProject(project);

			return advancedIssue;
		} finally {
			close();
			LOGGER.debug("END : fetching issue");
		}
	}

	@Override
	public List<AdvancedIssue> findIssues(List<String> issueKeyList) {
		LOGGER.debug("BEGIN : fetching batch of issues");

		try {
			Iterable<Issue> issueList = client.findIssues(issueKeyList);
			return converter.jira2SquashIssues(issueList);
		} finally {
			close();
			LOGGER.debug("END : fetching batch of issues");
		}
	}

	// methods for issue creation

	private Long getIssueTypeId(String projectKey, String issueTypeName) {
		// Makes its own remote metadata fetch. Every issue type is scanned, so if several share a
		// name the last one wins; if none matches, null is passed on to the converter.
		Long result = null;

		CimProject project = client.findProjectForCreateByKey(projectKey);

		for (CimIssueType issueType : project.getIssueTypes()) {
			if (issueType.getName().equals(issueTypeName)) {
				result = issueType.getId();
			}
		}

		return result;
	}


	@Override
	public URL makeViewIssueUrl(String issueId) {
		LOGGER.debug("BEGIN : finding issue URL");

		try {
			// One trailing slash is stripped before the suffix is appended, so a base of
			// ".../jira/" and id "ABC-1" give ".../jira/browse/ABC-1" without a double slash.
			String strUrl = bugTracker.getUrl().replaceAll("\\/$", "") + ISSUE_URL_SUFFIX + issueId;
			return new URL(strUrl);
		} catch (MalformedURLException e) {
			// Only a malformed tracker URL reaches the client, which resolves the link itself.
			return client.findIssueURL(issueId);
		} finally {
			close();
			LOGGER.debug("END : finding issue URL");
		}

	}

	@Override
	public void forwardAttachments(String remoteIssueKey, List<Attachment> attachments) {

		LOGGER.debug("BEGIN : forwarding attachments");
		try {
			// Attachments are converted first, then uploaded in one client call against the issue
			// key.
			Collection<AttachmentInput> jiraAttachments = converter.convertToJiraAttachments(attachments);
			client.forwardAttachments(remoteIssueKey, jiraAttachments);
		} finally {
			close();
			LOGGER.debug("END : forwarding attachments");
		}

	}

	@Override
	public Object executeDelegateCommand(DelegateCommand command) {

		LOGGER.debug("BEGIN : execute delegate command");

		try{
			FieldValue fieldValue = null;
			// The command's argument is cast to String and used as search text. Commands that
			// match none of the three types return an empty FieldValue instead of failing.
			if (DelegateCommands.isSearchAssignableCommand(command)) {
				String projectKey = DelegateCommands.getSearchAssignableProject(command);
				Iterable<BasicUser> users = client.searchAssignableUsers(projectKey, (String)command.getArgument());
				fieldValue = converter.convertToUserCompositeFieldValue(users);
			} else if (DelegateCommands.isSearchReporterCommand(command)) {
				Iterable<BasicUser> users =  client.searchPossisbleReporter((String)command.getArgument());
				fieldValue = converter.convertToUserCompositeFieldValue(users);
			} else if (DelegateCommands.isSearchEpicsCommand(command)) {
				String projectKey = DelegateCommands.getSearchEpicProject(command);
				Iterable<BasicEntity> epics = client.searchAvailableEpics(projectKey, (String)command.getArgument());
				// "epic" is passed as the type name of the composite value built from the matching
				// epics.
				fieldValue = converter.convertToEpicCompositeFieldValue(epics, "epic");
			}
			else {
				fieldValue = new FieldValue();
			}
			return fieldValue;
		} finally{
			close();
			LOGGER.debug("END : execute delegate command");
		}

	}

	@Override
	public void linkIssues(String remoteIssueKey, List<String> remoteReqIds) {

		LOGGER.debug("BEGIN : link issue to requirements");

		try {
			// Each requirement is linked to the issue with link type "Blocks". A
			// BugTrackerRemoteException on one link is logged and skipped so the rest are still
			// tried; any other exception ends the loop.
			for (String remoteReqId : remoteReqIds) {
				try {
					LinkIssuesInput input = new LinkIssuesInput(remoteIssueKey, remoteReqId, "Blocks");
					client.linkIssue(input);
				} catch(BugTrackerRemoteException e) {
					LOGGER.debug("Failed to link " + remoteIssueKey + " with " + remoteReqId);
				}

			}
		} finally {
			close();
			LOGGER.debug("END : link issue to requirements");
		}
	}

	@Override
	public BugTrackerInterfaceDescriptor getInterfaceDescriptor() {
		LOGGER.debug("BEGIN : retrieve the interface descriptor");
		try {
			// close runs even here, although only a field is read.
			return descriptor;
		} finally {
			close();
			LOGGER.debug("END : retrieve the interface descriptor");
		}
	}

	@Override
	public RemoteIssue createReportIssueTemplate(String projectName) {
		LOGGER.debug("BEGIN : issue creation metadata");

		try {
			AdvancedProject project = getProjectForCreate(projectName);
			// Only the first key of the scheme map is used, so the choice depends on that map's
			// iteration order; an empty map throws NoSuchElementException.
			Object object = project.getSchemes().keySet().iterator().next();
			String key = object.toString();
			Collection<Field> fields = project.getFieldScheme(key);

			JiraAdvancedIssue issue = new JiraAdvancedIssue();
			issue.setProject(project);
			issue.setBugtracker(bugTracker.getName());
			issue.setCurrentScheme(key);
			Permissions userPickerPermission = client.getUserPickerPermission();
			Permission permission = userPickerPermission.getPermission(USER_PICKER);

			// Every field except reporter gets a null placeholder value. Reporter is filled with
			// the client's reporter only when the user-picker permission is present and granted;
			// otherwise it is left out entirely.
			for (Field field : fields) {
				if (("reporter").equals(field.getId())) {
					if (permission != null && permission.havePermission()) {
						issue.setFieldValue(field.getId(), new FieldValue(field.getId(), client.getReporter()));
					}
				}
				else {
					issue.setFieldValue(field.getId(), null);
				}
			}

			return issue;
		} finally {
			close();
			LOGGER.debug("END : issue creation metadata");
		}

	}

	/**
	 * Called from the finally block of every public operation. A BugTrackerLocalException thrown
	 * here replaces any exception already propagating from that operation.
	 */
	private void close() {
		try {
			if (client!= null) {

				LOGGER.debug("attempting to close the client...");
				client.close();
				LOGGER.debug("client closed");
			} else {
				LOGGER.debug("client was null, nothing to close");
			}
		} catch (IOException ex) {
			throw new BugTrackerLocalException(ex);
		}
	}


	private AdvancedProject getProjectForCreate(String projectName) {
		// Resolves the display name to a project key, then loads the create metadata for that key.
		String pKey = client.findProjectKeyByName(projectName);
		CimProject jiraProject = client.findProjectForCreateByKey(pKey);
		Permission userPickerPermission = client.getUserPickerPermission().getPermission(USER_PICKER);
		return converter.jira2SquashProject(jiraProject, userPickerPermission);
	}


	private void injectAccountIdsInCustomFields(AdvancedIssue advancedIssue, String projectKey) {

		// Fetched once per issue and reused by every user-typed field below.
		Permission userPickerPermission = client.getUserPickerPermission().getPermission(USER_PICKER);
		for (String key : advancedIssue.getFieldValues().keySet()) {
			FieldValue value = advancedIssue.getFieldValue(key);

			// Assignee is resolved through assignable-user search in the project. An empty name
			// becomes "-1", and a name with no match keeps its original text.
			if (("assignee").equals(key)) {
				String userName = value.getScalar();
				if (Strings.isNullOrEmpty(userName)) {
					value.setScalar("-1");
				} else {
					Iterator<BasicUser> users = client.searchAssignableUsers(projectKey, userName).iterator();
					if (users.hasNext()) {
						BasicUser user = users.next();
						value.setScalar(user.getAccountId());
					}
				}
			} else if (("reporter").equals(key)) {
				setAccountId(value, userPickerPermission);
			} else if (("user").equals(value.getTypename())) {
				setAccountId(value, userPickerPermission);
			} else if (("user-array").equals(value.getTypename())) {
				setAccountIdForUserArray(value, userPickerPermission);
			}
		}
	}

	private void setAccountIdForUserArray(FieldValue value, Permission userPickerPermission) {
		String userName = value.getScalar();
		// Names are comma-separated; "u1, ,u2" splits into three parts, and the blank middle part
		// is trimmed to empty and skipped.
		String[] userNames = userName == null ? new String[0] : userName.split(",");
		if (userPickerPermission != null && userPickerPermission.havePermission() && !Strings.isNullOrEmpty(userName)) {
			List<String> accountIds = new ArrayList<>();
			for (int i = 0; i < userNames.length; i++) {
				String valueName = userNames[i].trim();
				if (!valueName.equals("")) {
					accountIds.add(getAccountIdFromJira(valueName));
				}
			}
			// A name with no Jira match contributes an empty string, so the joined result can
			// contain empty slots, for example "id1,".
			String scalarAccountIds = accountIds.stream().collect(Collectors.joining(","));
			value.setScalar(scalarAccountIds);
		} else if (value.hasScalarValue()) {
			BasicUser myself = client.getMyself();
			value.setScalar(myself.getAccountId());
		}
	}


	private void setAccountId(FieldValue value, Permission userPickerPermission) {
		String userName = value.getScalar();
		// Same rule as the array variant, applied to a single name.
		if (userPickerPermission != null && userPickerPermission.havePermission() && !Strings.isNullOrEmpty(userName)) {
			value.setScalar(getAccountIdFromJira(userName));
		} else if (value.hasScalarValue()) {
			BasicUser myself = client.getMyself();
			value.setScalar(myself.getAccountId());
		}
	}

	private String getAccountIdFromJira(String userName) {
		// Returns an empty string when no user matches; when several match, the first one is used.
		String accountId = "";
		Iterator<BasicUser> users = client.findUserByUsername(userName).iterator();
		if (users.hasNext()) {
			BasicUser user = users.next();
			accountId = user.getAccountId();
		}
		return accountId;
	}
}
