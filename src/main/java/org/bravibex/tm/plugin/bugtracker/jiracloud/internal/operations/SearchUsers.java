/*
 * Runs a user search with caller-supplied text and returns the users in the response. doIt appends
 * the search path to the extension client's base URI, passes the text as the query parameter and
 * waits for the parsed array via claim().
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.BasicUserJsonParser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.GenericJsonArrayParser;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;

public class SearchUsers extends JiraRestClientOperation<Iterable<BasicUser>> {

    private static final String REPORTER_SEARCH = "user/search";

    private final BasicUserJsonParser userJsonParser = new BasicUserJsonParser();
    /**
     * Wraps the single-user parser so the response is read as a JSON array with one BasicUser per
     * element.
     */
    private final GenericJsonArrayParser<BasicUser> userArrayJsonParser = GenericJsonArrayParser.create(userJsonParser);

    private ExtendedJiraRestClient extClient;
    private String namePrefix;

    public SearchUsers(ExtendedJiraRestClient extClient, String namePrefix) {
        super(extClient);
        this.extClient = extClient;
        this.namePrefix = namePrefix;
    }

    @Override
    public Iterable<BasicUser> doIt() {
        final ExtensionClient extension = extClient.getExtensionClient();
        final URI baseURI = extension.getBaseURI();


        // With base B and prefix jo this builds B/user/search?query=jo; UriBuilder encodes the
        // value.
        final URI usersUri = UriBuilder.fromUri(baseURI).path(REPORTER_SEARCH)
                .queryParam("query", namePrefix).build();

        return extension.getAndParse(usersUri, userArrayJsonParser).claim();

    }

}
