/* Stand-in for the Jira REST Java client (not served): issue reading, creation, create metadata, attachments and links. */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import io.atlassian.util.concurrent.Promise;
import io.atlassian.util.concurrent.Promises;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.AttachmentInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.LinkIssuesInput;
import jiracloud.com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import jiracloud.com.atlassian.jira.rest.client.internal.json.JiraJsonParsers;
import jiracloud.com.sun.jersey.api.client.Client;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

/**
 * A class here, while the library's IssueRestClient is an interface whose requests are sent by its
 * AsynchronousIssueRestClient implementation.
 */
public class IssueRestClient extends AbstractAsynchronousRestClient {

	/** Sent lowercase, comma-joined, as the expand parameter. */
	public enum Expandos { SCHEMA, CHANGELOG }

	private final URI baseUri;

	public IssueRestClient(URI baseUri, Client client, AuthenticationHandler authenticationHandler) {
		super(client, authenticationHandler);
		this.baseUri = baseUri;
	}

	public Promise<Issue> getIssue(String key) {
		return getIssue(key, Collections.<Expandos>emptyList());
	}

	public Promise<Issue> getIssue(String key, Iterable<Expandos> expand) {
		UriBuilder uri = UriBuilder.fromUri(baseUri).path("issue").path(key);
		List<String> names = new ArrayList<>();
		for (Expandos expando : expand) {
			names.add(expando.name().toLowerCase(Locale.ROOT));
		}
		// The library's client always adds the names, schema and transitions expands; this stub
		// sends only the expandos passed in, and no expand parameter for an empty list.
		if (!names.isEmpty()) {
			uri.queryParam("expand", String.join(",", names));
		}
		return getAndParse(uri.build(), JiraJsonParsers.ISSUE);
	}

	/** POST <base>/issue with {"fields": {...}}; the answer holds the new issue's self, key and id. */
	public Promise<BasicIssue> createIssue(IssueInput input) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (FieldInput field : input.getFields().values()) {
			fields.put(field.getId(), field.getValue());
		}
		URI uri = UriBuilder.fromUri(baseUri).path("issue").build();
		return postAndParse(uri, ComplexIssueInputFieldValue.with("fields", new ComplexIssueInputFieldValue(fields)), JiraJsonParsers.BASIC_ISSUE);
	}

	public Promise<Iterable<CimProject>> getCreateIssueMetadata(GetCreateIssueMetadataOptions options) {
		UriBuilder uri = UriBuilder.fromUri(baseUri).path("issue").path("createmeta");
		if (!options.projectIds.isEmpty()) {
			uri.queryParam("projectIds", options.projectIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
		}
		if (!options.projectKeys.isEmpty()) {
			uri.queryParam("projectKeys", String.join(",", options.projectKeys));
		}
		if (!options.expandos.isEmpty()) {
			uri.queryParam("expand", String.join(",", options.expandos));
		}
		return getAndParse(uri.build(), JiraJsonParsers.CREATE_METADATA);
	}

	/** One multipart/form-data request, a part "file" per attachment; Jira wants X-Atlassian-Token: no-check. */
	public Promise<Void> addAttachments(URI attachmentsUri, AttachmentInput... attachments) {
		String boundary = "jrjc-" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (AttachmentInput attachment : attachments) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + attachment.getFilename()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				attachment.getInputStream().transferTo(body);
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return Promises.rejected(new UncheckedIOException(e));
		}
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
		headers.put("X-Atlassian-Token", "no-check");
		return post(attachmentsUri, headers, body.toByteArray());
	}

	public Promise<Void> linkIssue(LinkIssuesInput input) {
		Map<String, Object> link = new LinkedHashMap<>();
		link.put("type", ComplexIssueInputFieldValue.with("name", input.getLinkType()));
		link.put("inwardIssue", ComplexIssueInputFieldValue.with("key", input.getFromIssueKey()));
		link.put("outwardIssue", ComplexIssueInputFieldValue.with("key", input.getToIssueKey()));
		return postAndParse(UriBuilder.fromUri(baseUri).path("issueLink").build(), new ComplexIssueInputFieldValue(link), null);
	}
}
