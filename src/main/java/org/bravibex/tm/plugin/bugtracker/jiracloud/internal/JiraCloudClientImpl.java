/*
 * Connects the bugtracker to Jira through the Jira REST client, with one prototype instance per
 * tracker connection. init chooses the base url: the tracker url, or for OAuth 2 the Atlassian
 * gateway plus a cloud id looked up with the access token. It then builds an authentication
 * handler from the credentials and creates the extended REST client; the other methods read the
 * client and fields init sets. Most calls wrap one operation object and run it through
 * doInCatchBlock, which turns failures into bugtracker exceptions, while findIssues falls back to
 * per-key fetches and resolves moved issues. The nested handlers set the Authorization header on
 * each outgoing request.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import jiracloud.com.atlassian.httpclient.api.Request;
import jiracloud.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import jiracloud.com.atlassian.jira.rest.client.api.RestClientException;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Permissions;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Priority;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.AttachmentInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.CannotTransformValueException;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.LinkIssuesInput;
import jiracloud.com.sun.jersey.api.client.UniformInterfaceException;
import jiracloud.com.sun.ws.rs.core.UriBuilder;
import jiracloud.org.apache.http.util.EncodingUtils;
import jiracloud.org.codehaus.jackson.JsonNode;
import jiracloud.org.codehaus.jackson.map.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.csp.core.bugtracker.core.UnsupportedAuthenticationModeException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.BasicAuthenticationCredentials;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.OAuth1aCredentials;
import org.bravibex.tm.domain.servers.OAuth2Credentials;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.CloudExceptionHandler;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.JiraProjectNotFound;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.CustomJiraClientFactory;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.BasicEntity;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.ServerInfo;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprint;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.CreateIssue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.FindIssueURL;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.ForwardAttachments;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetIssue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetIssues;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetMyself;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetPriorities;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetProjectForCreateById;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetProjectForCreateByKey;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetProjectKeyByName;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetReporter;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetServerInfo;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetUserPickerPermission;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.JiraRestClientOperation;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.LinkIssue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.SearchAssignableUsers;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.SearchEpics;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.SearchEpicsWithGreenHopper;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.SearchSprints;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.SearchSprintsWithGreenHopper;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.SearchUsers;

/**
 * Prototype scope gives each injection its own instance, so the client, base url and tracker held
 * in fields belong to a single connection.
 */
@Component
@Scope("prototype")
public class JiraCloudClientImpl implements JiraClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(JiraCloudClientImpl.class);

	/**
	 * Prefixes for logged errors; AN_ERROR_OCCURED is followed by the failing operation's name.
	 */
	private static final String LOG_HEADER = "JIRA REST client : ";
	private static final String AN_ERROR_OCCURED = "an error occured during operation : ";

	private static final String HTTP_AUTHORIZATION = "Authorization";
	/** The OAuth 2 gateway; the system property points it elsewhere, e.g. at a stand-in for runs and tests. */
	private static final String ATLASSIAN_API_GATEWAY = System.getProperty("jiracloud.oauth2.gateway", "https://api.atlassian.com");
	/**
	 * Both endpoints are computed once, when the class is initialized, from the gateway value; a
	 * gateway G yields G/oauth/token/accessible-resources and G/ex/jira/, and changing the system
	 * property afterwards does not affect them.
	 */
	private static final String ATLASSIAN_TOKEN_ACCESSIBLE_RESOURCES_API_ENDPOINT = ATLASSIAN_API_GATEWAY + "/oauth/token/accessible-resources";
	private static final String ATLASSIAN_OAUTH2_REST_API_ENDPOINT_STARTER = ATLASSIAN_API_GATEWAY + "/ex/jira/";


	/**
	 * Static, so shared by every instance; when true, the assignable-user, reporter, sprint and
	 * epic searches return an empty list without sending a request.
	 */
	private static boolean disabledExtension = false;

	private String cloudId;

	@Inject
	private CloudExceptionHandler exceptionHandler;

	@Inject
	@Named("jiraCloudConnectorMessageSource")
	private MessageSource messageSource;

	@Inject
	@Named("jiraCloudBugTrackerInterfaceDescriptor")
	private BugTrackerInterfaceDescriptor descriptor;

	private URI greenHopperURI;


	/**
	 * Root the REST client is created against: the tracker url, or for OAuth 2 the gateway's Jira
	 * path plus the cloud id; the OAuth 2 sprint search is also given it.
	 */
	private String baseUrl;

	/**
	 * Created in init and released by close; null until init runs.
	 */
	private ExtendedJiraRestClient client;

	private BugTracker bugtracker;

	/**
	 * The injected descriptor must be the Jira Cloud implementation or this cast fails; the locale
	 * localizes the stub issues built for deleted keys.
	 */
	private Locale getLocale() {
		return ((JiraCloudBugTrackerInterfaceDescriptor) descriptor).getLocale();
	}

	/**
	 * The handler is chosen from the protocol the credentials implement, separately from the
	 * tracker's protocol; when the tracker uses OAUTH_2 the credentials must also be
	 * OAuth2Credentials or the cast below fails.
	 */
	@Override
	public void init(BugTracker bugTracker, Credentials credentials) {
		// Kept per instance of this prototype bean; the protocol checks in the sprint and epic
		// searches and the cloud id lookup read it.
		bugtracker = bugTracker;

		LOGGER.debug("creating the jira client");
		// OAuth 2 requests go through the Atlassian API gateway, addressed by cloud id, instead of
		// the tracker url. If the id lookup fails, initialization stops here.
		if (bugTracker.getAuthenticationProtocol() == AuthenticationProtocol.OAUTH_2) {
			String cloudId = getCloudIdForOauth2ApiRequest((OAuth2Credentials) credentials);
			if (cloudId == null) {
				throw logAndThrowLocalException(LOG_HEADER + "no Jira Cloud ID found for " + bugTracker.getUrl(), null);
			}
			// Example: cloud id abc gives the gateway's /ex/jira/abc, with no trailing slash.
			this.baseUrl = new StringBuilder().append(ATLASSIAN_OAUTH2_REST_API_ENDPOINT_STARTER).append(cloudId).toString();
		} else {
			this.baseUrl = bugTracker.getUrl();
		}

		URI uri;
		try {
			// Besides a failed cloud id lookup, only a syntactically invalid base url stops
			// initialization; reachability is not checked.
			uri = new URI(this.baseUrl);
		} catch (URISyntaxException exception) {
			throw logAndThrowLocalException(LOG_HEADER + "url " + this.baseUrl + " is invalid", exception);
		}
		// Throws UnsupportedAuthenticationModeException for a protocol without a handler, after
		// the url has been validated.
		AuthenticationHandler authHandler = createAuthHandler(credentials);

		client = new CustomJiraClientFactory().create(uri, authHandler);

		// The GreenHopper endpoints are resolved against the bugtracker url, without trailing slashes.
		String btUrl = bugTracker.getUrl().replaceAll("\\/*$", "");
		// A tracker url ending in two slashes loses both before the fixed suffix is appended, so
		// no double slash appears at that join.
		greenHopperURI = UriBuilder.fromUri(btUrl + "/rest/greenhopper/1.0").build();
	}

	@Override
	public ServerInfo findServerInfo() {
		LOGGER.debug("fetching remote JIRA server info");

		GetServerInfo operation = new GetServerInfo(client);
		// The generic doInCatchBlock hands back the operation's own result type, so no cast is
		// needed here; failures reach the caller as exceptions built by the exception handler.
		return doInCatchBlock(operation);

	}

	@Override
	public Iterable<Priority> getAllPriorities() {
		LOGGER.debug("fetching priorities");
		GetPriorities operation = new GetPriorities(client);
		return doInCatchBlock(operation);
	}

	@Override
	public String findProjectKeyByName(String projectName) {

		LOGGER.debug("fetching project named '{}'", projectName);
		GetProjectKeyByName operation = new GetProjectKeyByName(client, projectName);
		return doInCatchBlock(operation);
	}


	@Override
	public String getReporter() {
		LOGGER.debug("fetching reporter username");
		GetReporter operation = new GetReporter(client);
		return doInCatchBlock(operation);
	}


	@Override
	public CimProject findProjectForCreateById(Long projectId) {
		LOGGER.debug("fetching issue creation metadata (project id : '{}')", projectId);
		GetProjectForCreateById operation = new GetProjectForCreateById(client, projectId);
		return doInCatchBlock(operation);
	}

	@Override
	public CimProject findProjectForCreateByKey(String projectKey) {
		LOGGER.debug("fetching issue creation metadata (project key : '{}')", projectKey);
		GetProjectForCreateByKey operation = new GetProjectForCreateByKey(client, projectKey);
		return doInCatchBlock(operation);
	}

	@Override
	public Issue findIssue(String issueKey) {
		LOGGER.debug("fetching issue '{}'", issueKey);
		GetIssue operation = new GetIssue(client, issueKey);
		return doInCatchBlock(operation);
	}

	/**
	 * The result follows the order of issueKeys with one entry per key, so a key listed twice
	 * gives two entries. Only a RestClientException from the batch fetch is caught; other failures
	 * propagate unconverted, as do failures of the moved-issue lookups.
	 */
	@Override
	public Iterable<Issue> findIssues(List<String> issueKeys) { //NOSONAR : it can throw a RuntimeException though the main method doesn't

		LOGGER.debug("fetching issues : {}", issueKeys);
		GetIssues operation = new GetIssues(client, issueKeys);
		// Starts as an empty ArrayList so the fallback can append to it; the fallback runs only
		// when doIt threw, so issues is still this list there.
		Iterable<Issue> issues = new ArrayList<>();

		try {
			issues = operation.doIt();
		} catch (RestClientException ex) {
			LOGGER.trace(LOG_HEADER + AN_ERROR_OCCURED + operation.toString(), ex);
			// Retries one key at a time so that a single unreadable key does not lose the rest.
			findDeletedIssues(issueKeys, issues);
		}

		return findMovedIssues(issues, issueKeys);
	}

	/**
	 * Each key gets its own single-key fetch: a fetch that succeeds appends whatever it returns,
	 * and one that fails appends a StubIssue built from the key, the message source and the
	 * locale. Example: keys [A-1, A-2] where only A-2 fails leave A-1's issue followed by a stub
	 * for A-2. The casts require the list passed in to be an ArrayList.
	 */
	private void findDeletedIssues(List<String> issueKeys, Iterable<? extends Issue> issues) {
		LOGGER.debug("looking for deleted issues among {}", issueKeys);

		for (String issueKey : issueKeys) {
			List<String> issueList = new ArrayList<>();
			issueList.add(issueKey);

			GetIssues getIssue = new GetIssues(client, issueList);
			try {
				((ArrayList<Issue>) issues).addAll(getIssue.doIt());
				LOGGER.trace("\tissue : {} - alive", issueKey);
			} catch (RestClientException e) {
				LOGGER.trace("\tissue : {} - deleted", issueKey);
				((ArrayList<Issue>) issues).add(new StubIssue(issueKey, messageSource, getLocale()));
			}
		}
	}

	/*
	 * Now we must take into account that some issues may have been moved. That means that we have to check further each
	 * issue, and return a specific stub iff the issue has indeed been moved.
	 */
	private List<Issue> findMovedIssues(Iterable<Issue> issues, List<String> issueKeys) {
		LOGGER.debug("looking for moved issues among {}", issueKeys);

		// A requested key with no returned issue carrying it goes to findMovedIssue. Example: keys
		// [A-1, A-2] with returned issues A-1 and B-7 produce [A-1's issue, a MovedIssue for A-2].
		List<Issue> issuesWithCorrectKey = new ArrayList<>();
		List<String> btIssueKeys = new ArrayList<>();

		// Collecting the returned keys first lets each requested key be checked for membership
		// before the matching issue is searched for.
		for (Issue issue : issues) {
			btIssueKeys.add(issue.getKey());
		}

		for (String issueKey : issueKeys) {
			if (btIssueKeys.contains(issueKey)) {
				// Takes the first issue with the matching key, so each requested key yields
				// exactly one entry even if returned issues repeat.
				for (Issue issue : issues) {
					if (issue.getKey().equals(issueKey)) {
						issuesWithCorrectKey.add(issue);
						LOGGER.trace("\tissue : {} - still in place", issueKey);
						break;
					}
				}
			} else {
				LOGGER.trace("\tissue : {} - probably moved, investigating further", issueKey);
				issuesWithCorrectKey.add(findMovedIssue(issueKey));
			}
		}

		return issuesWithCorrectKey;
	}


	/**
	 * Public and not routed through doInCatchBlock, so a failure of the changelog fetch reaches
	 * the caller as the operation throws it. The MovedIssue pairs the fetched issue with the key
	 * originally asked for.
	 */
	public MovedIssue findMovedIssue(String issueKey) {
		LOGGER.debug("\tlooking for (presumably) moved issue '{}'", issueKey);
		GetIssue operation = new GetIssue(client, issueKey);
		return new MovedIssue(operation.doItWithChangelog(), issueKey);
	}

	@Override
	public BasicIssue createIssue(IssueInput issueInput) { //NOSONAR : it can throw a RuntimeException though the main method doesn't
		LOGGER.debug("creating new issue");

		CreateIssue operation = new CreateIssue(client, issueInput);
		return doInCatchBlock(operation);
	}

	@Override
	public URL findIssueURL(String issueKey) {
		LOGGER.debug("finding URL for issue {}", issueKey);
		FindIssueURL operation = new FindIssueURL(client, issueKey);
		return doInCatchBlock(operation);

	}



	@Override
	public void forwardAttachments(String issueKey, Collection<AttachmentInput> attachments) {
		LOGGER.debug("forwarding attachments for issue {}", issueKey);
		ForwardAttachments operation = new ForwardAttachments(client, issueKey, attachments);
		doInCatchBlock(operation);

	}

	@Override
	public Iterable<BasicUser> searchAssignableUsers(String projectKey, String namePrefix) {
		LOGGER.debug("searching assignable users in project '{}' having names starting with '{}'", projectKey, namePrefix);

		if (!disabledExtension) {
			LOGGER.trace("\t" + "extension client enabled, proceeding");
			SearchAssignableUsers operation = new SearchAssignableUsers(client, projectKey, namePrefix);
			return doInCatchBlock(operation);
		} else {
			LOGGER.trace("\t" + "extension client disabled, cannot search the assignable users. Returning empty list.");
			return Collections.emptyList();
		}
	}

	@Override
	public Iterable<BasicUser> searchPossisbleReporter(String namePrefix) {
		LOGGER.debug("searching reporters having name starting with '{}'", namePrefix);

		if (!disabledExtension) {
			LOGGER.trace("\t" + "extension client enabled, proceeding");
			SearchUsers operation = new SearchUsers(client, namePrefix);
			return doInCatchBlock(operation);

		}
		LOGGER.trace("\t" + "extension client disabled, cannot search the reporters. Returning empty list.");
		return Collections.emptyList();
	}


	@Override
	public Iterable<SimpleSprint> searchAvailableSprints() {
		// bugtracker is null before init, so calling this first throws NullPointerException.
		AuthenticationProtocol protocol = bugtracker.getAuthenticationProtocol();
		LOGGER.debug("searching available sprints");

		if (!disabledExtension) {
			LOGGER.trace("\textension client enabled, proceeding");
			if (AuthenticationProtocol.OAUTH_2.equals(protocol)) {
				// The OAuth 2 sprint search is given baseUrl, the gateway path with the cloud id,
				// rather than the tracker url.
				SearchSprints operation = new SearchSprints(client, baseUrl);
				return doInCatchBlock(operation);
			} else {
				// Other protocols go through the GreenHopper API.
				SearchSprintsWithGreenHopper operation = new SearchSprintsWithGreenHopper(client, greenHopperURI);
				return doInCatchBlock(operation);
			}
		}
		LOGGER.trace("\textension client disabled, cannot search the sprints. Returning empty list.");
		return Collections.emptyList();

	}

	@Override
	public Iterable<BasicEntity> searchAvailableEpics(String projectKey, String searchString) {
		LOGGER.debug("searching available epics for project '{}' with name like '{}'", projectKey, searchString);
		AuthenticationProtocol protocol = bugtracker.getAuthenticationProtocol();

		if (!disabledExtension) {
			LOGGER.trace("\t" + "extension client enabled, proceeding");
			JiraRestClientOperation<Iterable<BasicEntity>> operation;
			if (AuthenticationProtocol.OAUTH_2.equals(protocol)) {
				// The OAuth 2 epic search takes only the search string; the project key is used
				// only by the GreenHopper variant.
				operation = new SearchEpics(client, searchString);
			} else {
				// Other protocols go through the GreenHopper API.
				operation = new SearchEpicsWithGreenHopper(client, greenHopperURI, projectKey, searchString);
			}
			return doInCatchBlock(operation);

		}
		LOGGER.trace("\t" + "extension client disabled, cannot search the epics. Returning empty list.");
		return Collections.emptyList();
	}



	@Override
	public void linkIssue(LinkIssuesInput input) {
		LOGGER.debug("Creation of link {} from issue {} to issue {}", input.getLinkType(), input.getFromIssueKey(),
				input.getToIssueKey());

		LinkIssue operation = new LinkIssue(client, input);
		doInCatchBlock(operation);
	}

	@Override
	public Iterable<BasicUser> findUserByUsername(String username) {

		// Unlike searchPossisbleReporter, this runs the same user search whatever
		// disabledExtension holds.
		SearchUsers operation = new SearchUsers(client, username);
		return doInCatchBlock(operation);
	}

	@Override
	public Permissions getUserPickerPermission() {
		GetUserPickerPermission operation = new GetUserPickerPermission(client);
		return doInCatchBlock(operation);
	}

	@Override
	public BasicUser getMyself() {
		GetMyself operation = new GetMyself(client);
		return doInCatchBlock(operation);
	}

	/*
	 * Top level handler for all operations : logs the failure and converts it into a bugtracker exception.
	 */
	private <ANY> ANY doInCatchBlock(final JiraRestClientOperation<? extends ANY> operation) { //NOSONAR Method should not throw generic exceptions
		// Catch clauses are tried top to bottom, so JiraProjectNotFound, UniformInterfaceException
		// and RestClientException get their own handlers before the catch-all. Each handler method
		// returns an exception that is thrown here, so no failure ever returns a value; the type
		// parameter carries each operation's result type to the caller unchanged.
		try {
			return operation.doIt();
		} catch (JiraProjectNotFound ex) {
			// For a missing project the exception message is logged as the project's identifier.
			LOGGER.error(LOG_HEADER + "project identified by " + ex.getMessage() + " was not found", ex);
			throw exceptionHandler.projectNotFound(ex);
		} catch (UniformInterfaceException ex) {
			LOGGER.error(LOG_HEADER + AN_ERROR_OCCURED + operation.getName(), ex);
			// The uniform-interface handler also receives the exception's message as a separate
			// argument.
			throw exceptionHandler.handleUniformException(ex, ex.getMessage());
		} catch (RestClientException ex) {
			LOGGER.error(LOG_HEADER + AN_ERROR_OCCURED + operation.getName(), ex);
			throw exceptionHandler.handleRestException(ex);
		} catch (NumberFormatException ex) {
			LOGGER.error(LOG_HEADER + AN_ERROR_OCCURED + operation.getName(), ex);
			// NumberFormatException, CannotTransformValueException and any other exception all end
			// in the same generic error.
			throw exceptionHandler.genericError(ex);
		} catch (CannotTransformValueException ex) {
			LOGGER.error(LOG_HEADER + AN_ERROR_OCCURED + operation.getName(), ex);
			throw exceptionHandler.genericError(ex);
		} catch (Exception ex) {
			LOGGER.error(LOG_HEADER + AN_ERROR_OCCURED + operation.getName(), ex);
			throw exceptionHandler.genericError(ex);
		}
	}

	@Override
	public void close() throws IOException {
		// Before init the client is null, so closing then only logs.
		if (client != null) {
			LOGGER.debug("closing client");
			client.close();
		} else {
			LOGGER.debug("client was null, nothing to close");
		}
	}

	/**
	 * Returns rather than throws, so callers write throw at the call site and the compiler sees
	 * that path end. Only the message is logged; the cause travels inside the exception.
	 */
	private BugTrackerLocalException logAndThrowLocalException(String message, Exception cause) {
		LOGGER.error(message);
		return new BugTrackerLocalException(message, cause);
	}



	/**
	 * Each case casts the credentials to the class matching its protocol. A protocol with no case
	 * throws UnsupportedAuthenticationModeException, and null credentials throw
	 * NullPointerException on the switch.
	 */
	private static AuthenticationHandler createAuthHandler(Credentials credentials) {
		final AuthenticationHandler authHandler;
		switch (credentials.getImplementedProtocol()) {
			case BASIC_AUTH:
				final BasicAuthenticationCredentials basicCreds = (BasicAuthenticationCredentials) credentials;
				// The password is turned into a String once here; the handler encodes username and
				// password again for every request.
				authHandler = new Latin1BasicAuthHandler(basicCreds.getUsername(), new String(basicCreds.getPassword()));
				break;
			case OAUTH_1A:
				final OAuth1aCredentials oauth1aCreds = (OAuth1aCredentials) credentials;
				authHandler = new OAuth1Handler(oauth1aCreds);
				break;
			case OAUTH_2:
				final OAuth2Credentials oauth2Creds = (OAuth2Credentials) credentials;
				authHandler = new OAuth2Handler(oauth2Creds);
				break;
			default:
				throw new UnsupportedAuthenticationModeException(credentials.getImplementedProtocol().toString());
		}
		return authHandler;
	}

	/**
	 * Asks Atlassian which sites the access token can reach and returns the id of the one whose
	 * url matches the tracker. A 401 throws the credentials exception; returns null on another
	 * non-200 status, an I/O or URI error, an interruption, or when no site matches.
	 */
	private String getCloudIdForOauth2ApiRequest(OAuth2Credentials credentials) {
		// A new HTTP client for each lookup, asking for HTTP/2; the java.net.http client falls
		// back to HTTP/1.1 when the server does not offer it.
		HttpClient httpClient = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_2)
			.build();
		String cloudId = null;
		// Example: token type bearer and token t give the header Bearer t; a null token type stays
		// null through capitalize and is written as the text null by String.valueOf.
		String tokenType = StringUtils.capitalize(credentials.getTokenType());
		try {
			HttpRequest request = HttpRequest.newBuilder()
				.header(HTTP_AUTHORIZATION, new StringBuilder(String.valueOf(tokenType)).append(" ").append(credentials.getAccessToken()).toString())
				.uri(new URI(ATLASSIAN_TOKEN_ACCESSIBLE_RESOURCES_API_ENDPOINT))
				.GET()
				.build();

			HttpResponse<String> httpResponse  = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			String responseBody = httpResponse.body();
			int statusCode = httpResponse.statusCode();

			if ( statusCode == 200 ) {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode jsJiraInstances = mapper.readTree(responseBody);
				// Reads the bugtracker field, which init assigns before calling this method.
				cloudId = retrieveCloudIdByInstance(bugtracker, jsJiraInstances);
			} else if ( statusCode == 401 ) {
				// Thrown outside the catch below, which handles only URI, interruption and I/O
				// errors, so bad credentials abort init instead of yielding null.
				throw exceptionHandler.wrongCredentials(null);
			}
		} catch (URISyntaxException | InterruptedException | IOException e) {
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag that InterruptedException clears, so callers up the
				// stack can still see the interruption.
				Thread.currentThread().interrupt();
			}
			LOGGER.error("Error while retrieving Oauth2 Jira Cloud ID", e);
		}
		return cloudId;
	}

	/**
	 * Compares each site's url exactly, case included, with the tracker url stripped of trailing
	 * slashes, and returns the first match. Example: tracker url S/ matches a site whose url is S,
	 * but not one whose url is S/. An empty array gives null.
	 */
	private static String retrieveCloudIdByInstance( BugTracker server, JsonNode jsJiraInstances) {
		for ( int i=0; i < jsJiraInstances.size(); ++i ) {
			JsonNode obj = jsJiraInstances.get(i);
			String btUrl = server.getUrl().replaceAll("\\/*$", "");
			String jiraInstanceUrl = obj.get("url").asText();
			if ( jiraInstanceUrl.equals(btUrl) ) {
				return obj.get("id").asText();
			}
		}
		return null;
	}

	/**
	 * Sends the stored token on every request as type then token, with the type capitalized the
	 * same way as in the cloud id lookup.
	 */
	private static final class OAuth2Handler implements AuthenticationHandler {
		private final OAuth2Credentials credentials;

		public OAuth2Handler(OAuth2Credentials credentials) {
			this.credentials = credentials;
		}

		@Override
		public void configure(Request.Builder builder) {
			String tokenType = StringUtils.capitalize(credentials.getTokenType());
			builder.setHeader(HTTP_AUTHORIZATION, String.format("%s %s",
				tokenType, credentials.getAccessToken()));
		}
	}

	/**
	 * Signs per request: builds a request from the builder as configured so far only to read its
	 * url and method, asks the credentials for a header computed from them, then sets that header
	 * on the same builder.
	 */
	private static final class OAuth1Handler implements AuthenticationHandler {
		private OAuth1aCredentials credentials;

		public OAuth1Handler(OAuth1aCredentials credentials) {
			this.credentials = credentials;
		}

		@Override
		public void configure(Request.Builder builder) {
			Request request = builder.build();
			String url = request.getUri().toString();
			String method = request.getMethod().toString();
			String header = credentials.createAuthorizationHeader(url, method);
			builder.setHeader(HTTP_AUTHORIZATION, header);
		}
	}

	/**
	 * The header value is the Base64 of username, colon and password, turned into bytes as
	 * ISO-8859-1. Example: user u and password p encode the text u:p. A null username or password
	 * is written as the text null.
	 */
	private static final class Latin1BasicAuthHandler implements AuthenticationHandler {
		private String username;
		private String password;

		Latin1BasicAuthHandler(String username, final String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public void configure(Request.Builder builder) {
			byte[] encoded = encode(username, password);
			builder.setHeader(HTTP_AUTHORIZATION, new StringBuilder(
				"Basic ").append(new String(encoded)).toString());
		}

		private byte[] encode(String username, String password) {
			final String toEncode = new StringBuilder(String.valueOf(username)).append(":").append(password).toString();
			return org.apache.commons.codec.binary.Base64.encodeBase64(EncodingUtils.getBytes(toEncode,
				StandardCharsets.ISO_8859_1.name()));
		}
	}
}
