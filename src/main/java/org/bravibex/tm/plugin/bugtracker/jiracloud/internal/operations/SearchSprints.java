/*
 * doIt parses the configured base URL, reads the board ids from the agile board listing, then
 * requests the sprint list of each board and merges the lists before sorting. A failure of the
 * board listing ends the search. A failed sprint request for one board is logged and counts as no
 * sprints, so the other boards still contribute.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import jiracloud.com.atlassian.jira.rest.client.api.RestClientException;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleBoardIDListJsonParser;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprint;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprintListJsonParser;

/**
 * Retrieves the sprints of every board through the Jira agile API, sorted by name.
 */
public class SearchSprints extends JiraRestClientOperation<Iterable<SimpleSprint>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchSprints.class);
    /**
     * Kept as text and parsed on each doIt call, so a malformed value only surfaces when a search
     * runs.
     */
    private final String jiraCloudApiBaseUrl;

    private final SimpleBoardIDListJsonParser simpleBoardIDListJsonParser = new SimpleBoardIDListJsonParser();
    private final SimpleSprintListJsonParser simpleSprintListWithoutGreenHopperJsonParser = new SimpleSprintListJsonParser();

    public SearchSprints(ExtendedJiraRestClient extClient, String jiraCloudApiBaseUrl) {
        super(extClient);
        this.jiraCloudApiBaseUrl = jiraCloudApiBaseUrl;
    }

    @Override
    public Iterable<SimpleSprint> doIt() {
        final ExtensionClient extension = client.getExtensionClient();

        // If the configured URL cannot be parsed, the search stops with the error.
        URI baseURI;
        try {
            baseURI = new URI(jiraCloudApiBaseUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Bad URI syntax for Jira Cloud API '" + jiraCloudApiBaseUrl + "'", e);
        }

        final List<Long> boardIds = findBoardIds(extension, baseURI);

        return fetchAllSprints(boardIds, extension, baseURI);
    }

    private List<Long> findBoardIds(final ExtensionClient extension, final URI baseUrl) {
        // The path is joined by string concatenation, so a base of host/jira gives
        // host/jira/rest/agile/1.0/board, and a trailing slash on the base would produce a doubled
        // slash.
        final URI boardsUri = UriBuilder.fromUri(baseUrl + "/rest/agile/1.0/board").build();
        return extension.getAndParse(boardsUri, simpleBoardIDListJsonParser).claim();
    }

    private Iterable<SimpleSprint> fetchAllSprints(final List<Long> boardIds, final ExtensionClient extension, final URI baseUrl) {
        final List<SimpleSprint> sprints = new ArrayList<>();

        // Each board's request runs inside the parallel stream and blocks there on claim(), so the
        // returned futures are already complete; collect keeps them in board order.
        final List<CompletableFuture<List<SimpleSprint>>> futures = boardIds
                .parallelStream()
                .map(boardId -> getAllSprintsForBoard(boardId, extension, baseUrl))
                .collect(Collectors.toList());

        // get() on a completed future returns at once; if it throws, the error is logged and that
        // board is skipped rather than failing the whole result.
        futures.forEach(future -> {
            try {
                sprints.addAll(future.get());
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("Could not retrieve sprints", e);
            }
        });
        // List.sort is stable, so sprints with equal names stay in the order of their boards.
        sortSimpleSprintByName(sprints);
        return sprints;
    }

    private CompletableFuture<List<SimpleSprint>> getAllSprintsForBoard(final Long boardId,
                                                                        final ExtensionClient extension,
                                                                        final URI baseUrl) {

        // For board 42 this yields base/rest/agile/1.0/board/42/sprint.
        final URI sprintsByBoardUri = UriBuilder.fromUri(baseUrl + "/rest/agile/1.0/board/" + boardId + "/sprint").build();
        try {
            return CompletableFuture.<List<SimpleSprint>>completedFuture(
                    extension.<List<SimpleSprint>>getAndParse(sprintsByBoardUri, simpleSprintListWithoutGreenHopperJsonParser).claim()
            );
        } catch (RestClientException e) {
            // Only RestClientException is turned into an empty list; other runtime errors
            // propagate out of the stream and end doIt.
            LOGGER.error("Could not retrieve sprints from Jira api", e);
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
    }

    private void sortSimpleSprintByName(List<SimpleSprint> sprints) {
        sprints.sort(Comparator.comparing(SimpleSprint::getName));
    }

}
