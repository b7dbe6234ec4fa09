/* Stand-in for the Jira REST Java client (not served): parses a JSON array element by element. */
package jiracloud.com.atlassian.jira.rest.client.internal.json;

import java.util.ArrayList;
import java.util.List;

import jiracloud.org.codehaus.jackson.JsonNode;

public class GenericJsonArrayParser<T> implements JsonParser<Iterable<T>> {

	private final JsonParser<T> elementParser;

	private GenericJsonArrayParser(JsonParser<T> elementParser) {
		this.elementParser = elementParser;
	}

	public static <T> GenericJsonArrayParser<T> create(JsonParser<T> elementParser) {
		return new GenericJsonArrayParser<>(elementParser);
	}

	/** A modifiable list; empty when the node is missing. */
	@Override
	public List<T> parse(JsonNode json) {
		List<T> result = new ArrayList<>();
		for (JsonNode element : json) {
			result.add(elementParser.parse(element));
		}
		return result;
	}
}
