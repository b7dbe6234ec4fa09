/* Stand-in for the Jira REST Java client (not served): the transport of the REST clients (Jersey 1 and Jackson 1, run synchronously). */
package jiracloud.com.atlassian.jira.rest.client.internal.async;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.atlassian.util.concurrent.Promise;
import io.atlassian.util.concurrent.Promises;
import jiracloud.com.atlassian.httpclient.api.Request;
import jiracloud.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import jiracloud.com.atlassian.jira.rest.client.api.RestClientException;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.CannotTransformValueException;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.util.ErrorCollection;
import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.com.sun.jersey.api.client.Client;
import jiracloud.com.sun.jersey.api.client.ClientResponse;
import jiracloud.com.sun.jersey.api.client.UniformInterfaceException;
import jiracloud.com.sun.jersey.api.client.WebResource;
import jiracloud.org.codehaus.jackson.JsonNode;
import jiracloud.org.codehaus.jackson.map.ObjectMapper;

/**
 * Each call runs at once; its promise is already settled: the parsed answer, or the failure (a non-2xx answer gives
 * a RestClientException whose cause is the Jersey UniformInterfaceException of that answer).
 */
public abstract class AbstractAsynchronousRestClient {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Client client;
	private final AuthenticationHandler authenticationHandler;

	protected AbstractAsynchronousRestClient(Client client, AuthenticationHandler authenticationHandler) {
		this.client = client;
		this.authenticationHandler = authenticationHandler;
	}

	protected <T> Promise<T> getAndParse(URI uri, JsonParser<T> parser) {
		return send(Request.Method.GET, uri, Collections.<String, String>emptyMap(), null, parser);
	}

	/** POST of a JSON body (written as {@link #toJson}); a null parser ignores the answer. */
	protected <T> Promise<T> postAndParse(URI uri, Object entity, JsonParser<T> parser) {
		return send(Request.Method.POST, uri, Collections.singletonMap("Content-Type", "application/json"), entity, parser);
	}

	/** POST of a ready-made body; the headers give its Content-Type. */
	protected Promise<Void> post(URI uri, Map<String, String> headers, byte[] body) {
		return send(Request.Method.POST, uri, headers, body, null);
	}

	private <T> Promise<T> send(Request.Method method, URI uri, Map<String, String> headers, Object entity, JsonParser<T> parser) {
		try {
			byte[] body = entity == null || entity instanceof byte[] ? (byte[]) entity
					: MAPPER.writeValueAsString(toJson(entity)).getBytes(StandardCharsets.UTF_8);
			Request.Builder builder = new Request.Builder(uri, method).setHeader("Accept", "application/json");
			headers.forEach(builder::setHeader);
			authenticationHandler.configure(builder);
			Request request = builder.build();
			WebResource.Builder resource = client.resource(request.getUri()).getRequestBuilder();
			request.getHeaders().forEach(resource::header);
			ClientResponse response = body == null ? resource.method(method.name(), ClientResponse.class)
					: resource.method(method.name(), ClientResponse.class, body);
			String text;
			try {
				text = new String(response.getEntityInputStream().readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				response.close();
			}
			int status = response.getStatus();
			if (status / 100 != 2) {
				String message = text.isEmpty() ? status + " " + response.getStatusInfo().getReasonPhrase() : text;
				throw new RestClientException(message, new UniformInterfaceException(message, response, false), errors(text), status);
			}
			return Promises.promise(parser == null ? null : parser.parse(MAPPER.readTree(text)));
		} catch (IOException e) {
			return Promises.rejected(new UncheckedIOException(e));
		} catch (RuntimeException e) {
			return Promises.rejected(e);
		}
	}

	/** Jira's errorMessages, then the values of its errors; none when the body is not a JSON object. */
	private static Collection<ErrorCollection> errors(String text) {
		JsonNode json;
		try {
			json = MAPPER.readTree(text);
		} catch (IOException e) {
			return Collections.emptyList();
		}
		if (json == null || !json.isObject()) {
			return Collections.emptyList();
		}
		List<String> messages = new ArrayList<>();
		for (JsonNode message : json.path("errorMessages")) {
			messages.add(message.asText());
		}
		for (JsonNode message : json.path("errors")) {
			messages.add(message.asText());
		}
		return Collections.singletonList(new ErrorCollection(messages));
	}

	/** Input values as plain JSON-ready objects: scalars as they are, complex values as objects, iterables as arrays. */
	private static Object toJson(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof ComplexIssueInputFieldValue) {
			Map<String, Object> object = new LinkedHashMap<>();
			((ComplexIssueInputFieldValue) value).getValuesMap().forEach((key, member) -> object.put(key, toJson(member)));
			return object;
		}
		if (value instanceof Iterable) {
			List<Object> array = new ArrayList<>();
			for (Object element : (Iterable<?>) value) {
				array.add(toJson(element));
			}
			return array;
		}
		throw new CannotTransformValueException("Cannot write a " + value.getClass().getName() + " as JSON: " + value);
	}
}
