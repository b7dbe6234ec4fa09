package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import java.io.Closeable;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Permissions;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Priority;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.AttachmentInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.LinkIssuesInput;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.BasicEntity;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.ServerInfo;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprint;

/**
 * Implementations hold a connection to the server; owners must release it with close(), for
 * example in try-with-resources.
 */
public interface JiraClient extends Closeable {


    /**
     * Initialize the client and tries to authenticate against the server. Throws an exception if it cannot
     * authenticate
     * @param credentials
     */
    void init(BugTracker bugTracker, Credentials credentials);

    /**
     * Returns server info (mainly version number)
     * @return
     */
    ServerInfo findServerInfo();

    /**
     * Returns all possible priorities
     * @return
     */
    Iterable<Priority> getAllPriorities();

    /**
     * Finds a project using its name if it exists, null otherwise
     * @param name
     * @return key of the matching project if there is one, null otherwise
     */
    String findProjectKeyByName(String name);

    /**
     * Return the item of the project having the id.
     * @param id
     * @return the item of the project, null otherwise.
     */
    CimProject findProjectForCreateById(Long id);
    /**
     * Return the item of the project having the key.
     * @param key
     * @return the item of the project, null otherwise.
     */
    CimProject findProjectForCreateByKey(String key);

    /**
     * Returns the reporter from configuration or id of the user if no username was configured
     * @return
     */
    String getReporter();

    /**
     * Returns an issue identified by its key
     * @param issueKey
     * @return
     */
    Issue findIssue(String issueKey);

    /**
     * Returns a list of issues identified by their keys
     * @param keyList
     * @return
     */
    Iterable<Issue> findIssues(List<String> keyList);

    /**
     * Creates an issue with input data contained in input
     * @param input
     * @return the newly created issue
     */
    BasicIssue createIssue(IssueInput input);

    /**
     * Returns URL of an issue
     * @param issueKey
     * @return
     */
    URL findIssueURL(String issueKey);

    /**
     * Forward a bunch of attachments to remote bugtracker
     * @param inputs
     */
    void forwardAttachments(String issueId, Collection<AttachmentInput> inputs);

    /**
     * Returns a list of assignable users whose name matches query filtered by project
     * @param project
     * @param query
     * @return
     */
    Iterable<BasicUser> searchAssignableUsers(String project, String query);

    /**
     * Returns users matching query who may be set as reporter. Unlike searchAssignableUsers, this
     * takes no project to filter by.
     */
    Iterable<BasicUser> searchPossisbleReporter(String query);

    /**
     * Returns the sprints available to the current client. It takes no project or query, so any
     * filtering is left to the caller.
     */
    Iterable<SimpleSprint> searchAvailableSprints();

    /**
     * Returns the epics of the project with the given key that match query.
     */
    Iterable<BasicEntity> searchAvailableEpics(String projectKey, String query);

    /**
     * Create a link between two issues
     * @param issueLinkInput
     */
    void linkIssue(LinkIssuesInput issueLinkInput);

    /**
     * Returns user details from its username
     * @param username
     * @return
     */
    Iterable<BasicUser> findUserByUsername(String username);

    /**
     * Returns permissions of current user
     * @return
     */
    Permissions getUserPickerPermission();

    /**
     * Returns details of the current user
     * @return
     */
    BasicUser getMyself();
}
