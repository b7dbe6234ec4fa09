/*
 * Asks the GreenHopper epics endpoint for the epics of one project that match a search string, and
 * returns them as basic entities. The constructor fixes the client, the endpoint root, the project
 * key and the search text. doIt builds the request URI from them, waits for the parsed picker list
 * via claim() and returns what the list's tallyEpics yields.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.BasicEntity;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.EpicLinkPickerListJsonWithGreenHopperParser;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.EpicLinkWithGreenHopperPickerList;

public class SearchEpicsWithGreenHopper extends JiraRestClientOperation<Iterable<BasicEntity>> {

    private static final String EPIC_PICKER = "epics";
    /**
     * Root of the GreenHopper REST endpoints; the epics path segment is appended to it on each
     * search.
     */
    private URI greenHopperURI;
    private ExtendedJiraRestClient extClient;
    private String projectKey = "";
    private String searchString = "";

    private EpicLinkPickerListJsonWithGreenHopperParser parser = new EpicLinkPickerListJsonWithGreenHopperParser();

    public SearchEpicsWithGreenHopper(ExtendedJiraRestClient client, URI greenHopperURI, String projectKey, String searchString) {
        super(client);
        this.greenHopperURI = greenHopperURI;
        this.extClient = client;
        this.projectKey = projectKey;
        this.searchString = searchString;
    }

    @Override
    public Iterable<BasicEntity> doIt() {
        final ExtensionClient extension = extClient.getExtensionClient();

        // With a root of R this builds R/epics?searchQuery=…&projectKey=…&maxResults=20, so each
        // call asks for no more than 20 results.
        URI epicsURI = UriBuilder.fromUri(greenHopperURI).path(EPIC_PICKER)
            .queryParam("searchQuery", searchString)
            .queryParam("projectKey", projectKey)
            .queryParam("maxResults", 20)
            .build();

        EpicLinkWithGreenHopperPickerList epics = extension.getAndParse(epicsURI, parser).claim();

        return epics.tallyEpics();
    }

}
