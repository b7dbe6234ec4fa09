/*
 * Fetches the sprint picker list from the GreenHopper endpoint and returns the sprints it holds.
 * doIt appends the picker path to the configured endpoint root, sends an empty query value and
 * waits for the parsed list via claim(). It returns the list's tallySprints result. No caller
 * input enters the URI, so every call with the same root requests the same address.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprint;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprintPickerList;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprintPickerListJsonParser;

public class SearchSprintsWithGreenHopper extends JiraRestClientOperation<Iterable<SimpleSprint>> {

    private static final String SPRINT_PICKER = "sprint/picker";
    private URI greenHopperURI;
    private ExtendedJiraRestClient extClient;

    private SimpleSprintPickerListJsonParser jsonParser = new SimpleSprintPickerListJsonParser();

    public SearchSprintsWithGreenHopper(ExtendedJiraRestClient extClient, URI greenHopperURI) {
        super(extClient);
        this.greenHopperURI = greenHopperURI;
        this.extClient = extClient;
    }

    @Override
    public Iterable<SimpleSprint> doIt() {

        final ExtensionClient extension = extClient.getExtensionClient();

        // With a root of R this builds R/sprint/picker?query= with nothing after the equals sign.
        URI sprintURI = UriBuilder.fromUri(greenHopperURI)
                .path(SPRINT_PICKER)
                .queryParam("query", "")
                .build();

        SimpleSprintPickerList pickerList = extension.getAndParse(sprintURI, jsonParser).claim();
        return pickerList.tallySprints();
    }

}
