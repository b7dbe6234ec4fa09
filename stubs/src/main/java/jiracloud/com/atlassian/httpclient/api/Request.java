/* Stand-in for the Jira REST Java client (not served): the HTTP request that an AuthenticationHandler configures. */
package jiracloud.com.atlassian.httpclient.api;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	/**
	 * GET and POST only; the library also has PUT and DELETE.
	 */
	public enum Method { GET, POST }

	private final URI uri;
	private final Method method;
	private final Map<String, String> headers;

	private Request(URI uri, Method method, Map<String, String> headers) {
		this.uri = uri;
		this.method = method;
		this.headers = headers;
	}

	public URI getUri() { return uri; }
	public Method getMethod() { return method; }
	public Map<String, String> getHeaders() { return headers; }

	public static class Builder {
		private final URI uri;
		private final Method method;
		private final Map<String, String> headers = new LinkedHashMap<>();

		public Builder(URI uri, Method method) {
			this.uri = uri;
			this.method = method;
		}

		public Builder setHeader(String name, String value) {
			headers.put(name, value);
			return this;
		}

		/** A snapshot: the builder stays usable (a handler may build, sign, then set one more header). */
		public Request build() {
			return new Request(uri, method, new LinkedHashMap<>(headers));
		}
	}
}
