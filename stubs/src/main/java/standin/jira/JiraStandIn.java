/* Stand-in for a Jira Cloud site and its OAuth 2 gateway (not available here): plain in-memory HTTP server for the plug-in's runs and tests. */
package standin.jira;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jiracloud.org.codehaus.jackson.JsonNode;
import jiracloud.org.codehaus.jackson.JsonProcessingException;
import jiracloud.org.codehaus.jackson.map.ObjectMapper;
import jiracloud.org.codehaus.jackson.node.ArrayNode;
import jiracloud.org.codehaus.jackson.node.NullNode;
import jiracloud.org.codehaus.jackson.node.ObjectNode;

/**
 * A Jira Cloud site and its OAuth 2 gateway on 127.0.0.1, in memory, seeded from the classpath file /jira-seed.json.
 * Every path is served under the site root and under the gateway prefix /ex/jira/{cloudId}. Objects are stored with
 * relative "self" links, made absolute (site or gateway, from the request's Host header) when they are sent.
 */
public final class JiraStandIn {

	private static final String API = "/rest/api/2";
	private static final String NO_ISSUE = "Issue does not exist or you do not have permission to see it.";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private static final Pattern GATEWAY = Pattern.compile("/ex/jira/([^/]+)(/.*)?");
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final Pattern KEYS_JQL = Pattern.compile("(?i)\\s*key\\s+in\\s*\\(([^)]*)\\)\\s*");
	private static final Pattern EPICS_JQL = Pattern.compile("(?i)\\s*issuetype\\s*=\\s*\"?epic\"?\\s+and\\s+summary\\s*~\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*");

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode seed;
	private final String cloudId;
	/** Issues by current key, each {id, key, self, fields, histories?}. */
	private final Map<String, ObjectNode> issues = new LinkedHashMap<>();
	/** Last issue number by project key. */
	private final Map<String, Integer> counters = new HashMap<>();
	/** Next id for issues, attachments and links. */
	private int nextId = 10000;
	private HttpServer server;

	/** What a route answers: a JsonNode, a String (plain text) or null (no body). */
	private record Reply(int status, Object body) {
	}

	private JiraStandIn() throws IOException {
		try (InputStream in = JiraStandIn.class.getResourceAsStream("/jira-seed.json")) {
			seed = mapper.readTree(in);
		}
		cloudId = seed.get("cloudId").getTextValue();
		for (JsonNode seeded : seed.get("issues")) {
			ObjectNode errors = mapper.createObjectNode();
			ObjectNode issue = build(seeded.get("fields"), null, errors, seeded.get("key").getTextValue(), seeded.get("id").getTextValue());
			if (issue == null) {
				throw new IllegalStateException("Bad seed issue " + seeded.get("key") + ": " + errors);
			}
			if (seeded.has("status")) {
				((ObjectNode) issue.get("fields")).put("status", ref("status", find(seed.get("statuses"), "name", seeded.get("status").getTextValue()), "id", "name"));
			}
			if (seeded.has("histories")) {
				issue.put("histories", seeded.get("histories"));
			}
			issues.put(issue.get("key").getTextValue(), issue);
			nextId = Math.max(nextId, Integer.parseInt(seeded.get("id").getTextValue()) + 1);
		}
		List<String> keys = new ArrayList<>(issues.keySet());
		seed.get("movedKeys").getFieldNames().forEachRemaining(keys::add);
		for (String key : keys) {
			int dash = key.lastIndexOf('-');
			counters.merge(key.substring(0, dash), Integer.parseInt(key.substring(dash + 1)), Math::max);
		}
	}

	/** Starts a stand-in on 127.0.0.1 (port 0 = a free port). */
	public static JiraStandIn start(int port) {
		try {
			JiraStandIn standIn = new JiraStandIn();
			standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			standIn.server.createContext("/", standIn::handle);
			standIn.server.start();
			return standIn;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The site URL, which is also the OAuth 2 gateway address. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The issue as GET /rest/api/2/issue/{key} answers it, null if there is none. */
	public synchronized ObjectNode storedIssue(String key) {
		ObjectNode issue = issue(key);
		try {
			return issue == null ? null : (ObjectNode) mapper.readTree(json(render(issue, "", null), getUrl()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) {
		JiraStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Jira Cloud stand-in site: " + standIn.getUrl());
		System.out.println("OAuth 2 gateway:          " + standIn.getUrl() + " (cloud id " + standIn.cloudId + ")");
		for (JsonNode u : standIn.seed.get("users")) {
			System.out.println("User " + text(u, "displayName") + ": email " + text(u, "emailAddress") + ", API token " + text(u, "apiToken")
					+ ", OAuth 2 token " + text(u, "oauth2Token") + ", OAuth 1.0a token " + text(u, "oauth1Token") + ", account id " + text(u, "accountId"));
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		Matcher gateway = GATEWAY.matcher(path);
		String base = gateway.matches() ? site + "/ex/jira/" + gateway.group(1) : site;
		Reply reply;
		try {
			JsonNode me = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			// Every route, /serverInfo included, answers 401 without valid credentials here, and
			// each scheme is accepted on site paths and gateway paths alike. Jira Cloud serves
			// serverInfo anonymously and takes OAuth 2 access tokens only through its separate
			// gateway host.
			if (me == null) {
				reply = new Reply(401, "Client must be authenticated to access this resource.");
			} else if (gateway.matches() && !gateway.group(1).equals(cloudId)) {
				reply = new Reply(404, error("No Jira site with cloud id '" + gateway.group(1) + "'."));
			} else {
				reply = route(exchange, !gateway.matches() ? path : gateway.group(2) == null ? "" : gateway.group(2), site, me);
			}
		} catch (JsonProcessingException e) {
			reply = new Reply(400, error("Unexpected JSON: " + e.getMessage()));
		} catch (RuntimeException e) {
			reply = new Reply(500, error(e.toString()));
		}
		byte[] body = reply.body() == null ? null
				: (reply.body() instanceof JsonNode ? json((JsonNode) reply.body(), base) : (String) reply.body()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.body() instanceof JsonNode ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
		exchange.sendResponseHeaders(reply.status(), body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private Reply route(HttpExchange exchange, String path, String site, JsonNode me) throws IOException {
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		boolean get = exchange.getRequestMethod().equals("GET"), post = exchange.getRequestMethod().equals("POST");
		Matcher m;
		if (get && path.equals("/oauth/token/accessible-resources")) {
			return ok(array(obj("id", cloudId, "url", site, "name", text(seed, "siteName"), "scopes", List.of("read:jira-work", "write:jira-work", "read:jira-user"))));
		}
		if (get && path.equals(API + "/priority")) {
			return ok(refs(seed.get("priorities"), "priority", "id", "name"));
		}
		if (get && path.equals(API + "/project")) {
			return ok(refs(seed.get("projects"), "project", "id", "key", "name"));
		}
		if (get && path.equals(API + "/issue/createmeta")) {
			return ok(createmeta(params));
		}
		if (post && path.equals(API + "/issue")) {
			ObjectNode errors = mapper.createObjectNode();
			ObjectNode issue = build(mapper.readTree(body).path("fields"), me, errors, null, null);
			if (issue == null) {
				return new Reply(400, obj("errorMessages", List.of(), "errors", errors));
			}
			issues.put(issue.get("key").getTextValue(), issue);
			return new Reply(201, obj("id", issue.get("id"), "key", issue.get("key"), "self", issue.get("self")));
		}
		if (post && (m = Pattern.compile(API + "/issue/([^/]+)/attachments").matcher(path)).matches()) {
			return attach(exchange, issue(m.group(1)), body, me);
		}
		if (get && (m = Pattern.compile(API + "/issue/([^/]+)").matcher(path)).matches()) {
			ObjectNode issue = issue(m.group(1));
			// The fields query parameter is ignored, and of the expand values only schema and
			// changelog take effect. Jira also honours fields on this resource, and expands such
			// as names, renderedFields and transitions.
			return issue == null ? new Reply(404, error(NO_ISSUE)) : ok(render(issue, params.getOrDefault("expand", ""), null));
		}
		if (post && path.equals(API + "/issueLink")) {
			return link(mapper.readTree(body));
		}
		if (get && path.equals(API + "/search")) {
			return search(params);
		}
		if (get && path.equals(API + "/myself")) {
			return ok(user(me, true));
		}
		if (get && path.equals(API + "/user/search")) {
			return ok(users(seed.get("users"), params.get("query")));
		}
		if (get && path.equals(API + "/user/assignable/search")) {
			JsonNode project = find(seed.get("projects"), "key", params.get("project"));
			if (project == null) {
				return new Reply(404, error("No project could be found with key '" + params.get("project") + "'."));
			}
			ArrayNode assignable = mapper.createArrayNode();
			project.get("assignable").forEach(id -> assignable.add(find(seed.get("users"), "accountId", id.getTextValue())));
			return ok(users(assignable, params.get("query")));
		}
		if (get && path.equals(API + "/mypermissions")) {
			ObjectNode permissions = obj();
			// Only USER_PICKER is ever answered, and any other permission key in the request is
			// left out of the map. Jira answers each requested key.
			if (params.getOrDefault("permissions", "").contains("USER_PICKER")) {
				permissions.put("USER_PICKER", obj("id", "27", "key", "USER_PICKER", "name", "Browse users and groups", "type", "GLOBAL",
						"havePermission", me.path("userPicker").asBoolean()));
			}
			return ok(obj("permissions", permissions));
		}
		if (get && path.equals(API + "/serverInfo")) {
			return ok(obj("baseUrl", site, "version", "1001.0.0-SNAPSHOT", "versionNumbers", List.of(1001, 0, 0), "deploymentType", "Cloud",
					"buildNumber", 100235, "serverTitle", "Jira"));
		}
		if (get && path.equals("/rest/greenhopper/1.0/epics")) {
			String text = params.getOrDefault("searchQuery", "").toLowerCase();
			int max = Integer.parseInt(params.getOrDefault("maxResults", "50"));
			ArrayNode names = mapper.createArrayNode();
			for (ObjectNode issue : issues.values()) {
				JsonNode f = issue.get("fields");
				if (names.size() < max && isEpic(issue) && f.path("project").path("key").asText().equals(params.get("projectKey"))
						&& f.path("summary").asText().toLowerCase().contains(text)) {
					names.add(obj("key", issue.get("key"), "name", f.get("summary"), "isDone", false));
				}
			}
			return ok(obj("epicLists", array(obj("listDescriptor", "All epics", "epicNames", names)), "total", names.size()));
		}
		if (get && path.equals("/rest/greenhopper/1.0/sprint/picker")) {
			String text = params.getOrDefault("query", "").toLowerCase();
			ArrayNode suggestions = mapper.createArrayNode(), all = mapper.createArrayNode();
			for (JsonNode s : seed.get("sprints")) {
				if (text(s, "name").toLowerCase().contains(text)) {
					ObjectNode o = obj("name", s.get("name"), "id", s.get("id"), "stateKey", text(s, "state").toUpperCase(),
							"boardName", find(seed.get("boards"), "id", text(s, "boardId")).get("name"), "date", text(s, "startDate"));
					all.add(o);
					if (!text(s, "state").equals("closed")) {
						suggestions.add(o);
					}
				}
			}
			return ok(obj("suggestions", suggestions, "allMatches", all));
		}
		if (get && path.equals("/rest/agile/1.0/board")) {
			ArrayNode values = mapper.createArrayNode();
			for (JsonNode b : seed.get("boards")) {
				values.add(obj("id", b.get("id"), "self", "/rest/agile/1.0/board/" + b.get("id"), "name", b.get("name"), "type", "scrum"));
			}
			// This board list and the sprint list below ignore startAt and maxResults and always
			// report the last page, while the Jira Agile API pages both.
			return ok(obj("maxResults", 50, "startAt", 0, "total", values.size(), "isLast", true, "values", values));
		}
		if (get && (m = Pattern.compile("/rest/agile/1.0/board/([^/]+)/sprint").matcher(path)).matches()) {
			if (find(seed.get("boards"), "id", m.group(1)) == null) {
				return new Reply(404, error("The requested board cannot be viewed because it either does not exist or you do not have permission to view it."));
			}
			ArrayNode values = mapper.createArrayNode();
			for (JsonNode s : seed.get("sprints")) {
				if (text(s, "boardId").equals(m.group(1))) {
					ObjectNode o = obj("id", s.get("id"), "self", "/rest/agile/1.0/sprint/" + s.get("id"), "state", s.get("state"), "name", s.get("name"));
					if (s.has("startDate")) {
						o.put("startDate", s.get("startDate"));
					}
					o.put("originBoardId", s.get("boardId"));
					values.add(o);
				}
			}
			return ok(obj("maxResults", 50, "startAt", 0, "isLast", true, "values", values));
		}
		return new Reply(404, error("No resource " + exchange.getRequestMethod() + " " + path + " in the Jira stand-in."));
	}

	/** Basic (email:apiToken), Bearer (OAuth 2 access token) or OAuth (OAuth 1.0a token); the seeded user, else null. */
	private JsonNode authenticate(String header) {
		String[] parts = header == null ? new String[0] : header.trim().split("\\s+", 2);
		if (parts.length < 2) {
			return null;
		}
		String scheme = parts[0].toLowerCase(), value = parts[1];
		if (scheme.equals("basic")) {
			try {
				value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
		} else if (scheme.equals("oauth")) {
			// The RSA-SHA1 signature is not verified: the stand-in has no consumer public key. The token names the user.
			Matcher m = OAUTH_TOKEN.matcher(value);
			value = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
		}
		for (JsonNode u : seed.get("users")) {
			String expected = scheme.equals("basic") ? text(u, "emailAddress") + ":" + text(u, "apiToken")
					: scheme.equals("bearer") ? text(u, "oauth2Token") : scheme.equals("oauth") ? text(u, "oauth1Token") : null;
			if (value.equals(expected)) {
				return u;
			}
		}
		return null;
	}

	private ObjectNode createmeta(Map<String, String> params) {
		Set<String> keys = split(params.get("projectKeys")), ids = split(params.get("projectIds"));
		boolean withFields = params.getOrDefault("expand", "").contains("projects.issuetypes.fields");
		ArrayNode projects = mapper.createArrayNode();
		for (JsonNode project : seed.get("projects")) {
			if ((!keys.isEmpty() || !ids.isEmpty()) && !keys.contains(text(project, "key")) && !ids.contains(text(project, "id"))) {
				continue;
			}
			ObjectNode projectMeta = ref("project", project, "id", "key", "name");
			projects.add(projectMeta);
			ArrayNode types = projectMeta.putArray("issuetypes");
			for (Iterator<String> it = project.get("issueTypes").getFieldNames(); it.hasNext();) {
				String typeId = it.next();
				JsonNode type = find(seed.get("issueTypes"), "id", typeId);
				// Epic types are left out of createmeta here. Jira lists every issue type the user
				// may create in the project, epics among them.
				if (text(type, "name").equals("Epic")) {
					continue;
				}
				ObjectNode typeMeta = ref("issuetype", type, "id", "name", "subtask");
				types.add(typeMeta);
				if (withFields) {
					ObjectNode fields = typeMeta.putObject("fields");
					for (JsonNode id : project.get("issueTypes").get(typeId)) {
						String fid = id.getTextValue();
						JsonNode def = seed.get("fields").get(fid);
						ObjectNode fieldMeta = obj("required", def.path("required").asBoolean(), "schema", def.get("schema"), "name", def.get("name"), "key", fid);
						fields.put(fid, fieldMeta);
						JsonNode allowed = allowedValues(def, project, type);
						if (allowed != null) {
							fieldMeta.put("allowedValues", allowed);
						}
					}
				}
			}
		}
		return obj("projects", projects);
	}

	private JsonNode allowedValues(JsonNode def, JsonNode project, JsonNode type) {
		switch (def.path("schema").path("system").asText()) {
			case "project":
				return array(ref("project", project, "id", "key", "name"));
			case "issuetype":
				return array(ref("issuetype", type, "id", "name", "subtask"));
			case "priority":
				return refs(seed.get("priorities"), "priority", "id", "name");
			case "components":
				return refs(project.get("components"), "component", "id", "name");
			case "versions":
			case "fixVersions":
				return refs(project.get("versions"), "version", "id", "name");
			default:
				return def.get("allowedValues");
		}
	}

	/**
	 * Turns the "fields" of a create request into the stored issue (key and id given for seeded issues, else the next
	 * ones), or fills the errors and answers null.
	 */
	private ObjectNode build(JsonNode in, JsonNode me, ObjectNode errors, String key, String id) {
		JsonNode projectInput = in.path("project"), typeInput = in.path("issuetype");
		JsonNode project = projectInput.has("id") ? find(seed.get("projects"), "id", projectInput.get("id").asText()) : find(seed.get("projects"), "key", projectInput.path("key").getTextValue());
		JsonNode type = typeInput.has("id") ? find(seed.get("issueTypes"), "id", typeInput.get("id").asText()) : find(seed.get("issueTypes"), "name", typeInput.path("name").getTextValue());
		if (project == null) {
			errors.put("project", "Specify a valid project ID or key");
			return null;
		}
		JsonNode screen = type == null ? null : project.get("issueTypes").get(text(type, "id"));
		if (screen == null) {
			errors.put("issuetype", "Specify a valid issue type");
			return null;
		}
		// Summary is the only required field checked here: fields flagged required in the seed are
		// not enforced. Jira rejects a create that leaves out a required field.
		if (!in.path("summary").isTextual() || in.get("summary").getTextValue().trim().isEmpty()) {
			errors.put("summary", "You must specify a summary of the issue.");
		}
		ObjectNode fields = mapper.createObjectNode();
		for (Iterator<Map.Entry<String, JsonNode>> it = in.getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			String fid = e.getKey();
			JsonNode value = e.getValue();
			boolean onScreen = false;
			for (JsonNode s : screen) {
				onScreen |= s.getTextValue().equals(fid);
			}
			if (!onScreen) {
				errors.put(fid, "Field '" + fid + "' cannot be set. It is not on the appropriate screen, or unknown.");
			} else {
				fields.put(fid, value.isNull() ? value : convert(fid, seed.get("fields").get(fid), value, project, type, errors));
			}
		}
		if (errors.size() > 0) {
			return null;
		}
		if (!fields.has("reporter") && me != null) {
			fields.put("reporter", user(me, false));
		}
		String now = ZonedDateTime.now(ZoneOffset.UTC).format(TIME), issueId = id != null ? id : String.valueOf(nextId++);
		// A new issue gets the first seeded status and no field defaults, so an issue created
		// without a priority has none. Jira fills in a default priority from the project's scheme.
		fields.putAll(obj("status", ref("status", seed.get("statuses").get(0), "id", "name"), "created", now, "updated", now,
				"attachment", List.of(), "issuelinks", List.of()));
		return obj("id", issueId, "key", key != null ? key : text(project, "key") + "-" + counters.merge(text(project, "key"), 1, Integer::sum),
				"self", API + "/issue/" + issueId, "fields", fields);
	}

	/** The stored value of one field input, from the field's schema; null (with an error) when it is wrong. */
	private JsonNode convert(String fid, JsonNode def, JsonNode value, JsonNode project, JsonNode type, ObjectNode errors) {
		JsonNode schema = def.get("schema");
		String system = schema.path("system").asText(), kind = schema.path("type").asText();
		if (system.equals("project")) {
			return ref("project", project, "id", "key", "name");
		} else if (system.equals("issuetype")) {
			return ref("issuetype", type, "id", "name", "subtask");
		} else if (schema.path("custom").asText().endsWith(":gh-sprint")) {
			JsonNode sprint = find(seed.get("sprints"), "id", value.asText());
			if (sprint == null) {
				errors.put(fid, "Sprint with id '" + value.asText() + "' does not exist.");
				return null;
			}
			return array(obj("id", sprint.get("id"), "name", sprint.get("name"), "state", sprint.get("state"), "boardId", sprint.get("boardId")));
		} else if (kind.equals("array")) {
			if (!value.isArray()) {
				errors.put(fid, "Field '" + fid + "' expects an array.");
				return null;
			}
			ArrayNode values = mapper.createArrayNode();
			for (JsonNode v : value) {
				JsonNode c = convertSingle(fid, schema.path("items").asText(), def, v, project, errors);
				if (c != null) {
					values.add(c);
				}
			}
			return values;
		}
		return convertSingle(fid, kind, def, value, project, errors);
	}

	private JsonNode convertSingle(String fid, String kind, JsonNode def, JsonNode v, JsonNode project, ObjectNode errors) {
		JsonNode c;
		switch (kind) {
			case "user":
				String id = v.has("accountId") ? v.get("accountId").getTextValue() : v.path("id").getTextValue();
				// Here "-1" always becomes the project lead. Jira takes it as the automatic
				// assignee, which follows the project's default-assignee setting and can leave the
				// issue unassigned.
				if (fid.equals("assignee") && "-1".equals(id)) {
					id = project.path("lead").getTextValue();
				}
				JsonNode u = id == null ? null : find(seed.get("users"), "accountId", id);
				if (id != null && u == null) {
					errors.put(fid, "User '" + id + "' was not found in the system.");
				}
				return u == null ? NullNode.getInstance() : user(u, false);
			case "priority":
				c = match(fid, "Priority", seed.get("priorities"), v, "name", errors);
				return c == null ? null : ref("priority", c, "id", "name");
			case "component":
				c = match(fid, "Component", project.get("components"), v, "name", errors);
				return c == null ? null : ref("component", c, "id", "name");
			case "version":
				c = match(fid, "Version", project.get("versions"), v, "name", errors);
				return c == null ? null : ref("version", c, "id", "name");
			case "option":
				c = match(fid, "Option", def.get("allowedValues"), v, "value", errors);
				return c == null ? null : ref("customFieldOption", c, "id", "value");
			case "option-with-child":
				c = match(fid, "Option", def.get("allowedValues"), v, "value", errors);
				ObjectNode o = c == null ? null : ref("customFieldOption", c, "id", "value");
				if (c != null && v.has("child")) {
					JsonNode child = match(fid, "Option", c.path("children"), v.get("child"), "value", errors);
					o.put("child", child == null ? null : ref("customFieldOption", child, "id", "value"));
				}
				return o;
			case "number":
				if (!v.isNumber()) {
					errors.put(fid, "Operation value must be a number");
				}
				return v;
			// Strings, dates and any other kind not matched above are stored as sent, with no type
			// check. Jira rejects a value of the wrong type with an error on that field.
			default:
				return v;
		}
	}

	/** The element of the list named by the input's "id" (or else its label attribute), null with an error if none. */
	private JsonNode match(String fid, String what, JsonNode list, JsonNode v, String label, ObjectNode errors) {
		String attr = v.has("id") ? "id" : label, value = v.path(attr).asText();
		for (JsonNode c : list) {
			if (c.path(attr).asText().equals(value)) {
				return c;
			}
		}
		errors.put(fid, what + " " + attr + " '" + value + "' is not valid");
		return null;
	}

	private Reply attach(HttpExchange exchange, ObjectNode issue, byte[] body, JsonNode me) {
		if (!"no-check".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
			return new Reply(403, "XSRF check failed");
		}
		if (issue == null) {
			return new Reply(404, error(NO_ISSUE));
		}
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		if (!boundary.find()) {
			return new Reply(415, error("Expected multipart/form-data with a boundary."));
		}
		ArrayNode added = mapper.createArrayNode();
		// ISO-8859-1 maps each byte to one char, so indexes and lengths are byte counts.
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
			int end = part.indexOf("\r\n\r\n");
			String head = end < 0 ? "" : new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!Pattern.compile("[;\\s]name=\"file\"").matcher(head).find() || !filename.find()) {
				continue;
			}
			Matcher mime = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(head);
			String id = String.valueOf(nextId++);
			// Only the metadata of each part is kept. The file content is not stored and the
			// attachment carries no content or thumbnail link, whereas Jira stores the file and
			// serves it from the attachment's content link.
			ObjectNode a = obj("self", API + "/attachment/" + id, "id", id, "filename", filename.group(1), "author", user(me, false),
					"created", ZonedDateTime.now(ZoneOffset.UTC).format(TIME), "size", part.length() - end - 6);
			added.add(a);
			if (mime.find()) {
				a.put("mimeType", mime.group(1));
			}
			((ArrayNode) issue.get("fields").get("attachment")).add(a);
		}
		return ok(added);
	}

	private Reply link(JsonNode in) {
		String name = in.path("type").path("name").asText();
		JsonNode linkType = find(seed.get("linkTypes"), "name", name);
		ObjectNode inward = issue(in.path("inwardIssue").path("key").asText()), outward = issue(in.path("outwardIssue").path("key").asText());
		if (inward == null || outward == null) {
			return new Reply(404, error(NO_ISSUE));
		}
		if (linkType == null) {
			return new Reply(404, error("No issue link type with name '" + name + "' found."));
		}
		String id = String.valueOf(nextId++);
		for (ObjectNode[] pair : new ObjectNode[][] {{inward, outward}, {outward, inward}}) {
			((ArrayNode) pair[0].get("fields").get("issuelinks")).add(obj("id", id, "self", API + "/issueLink/" + id,
					"type", ref("issueLinkType", linkType, "id", "name", "inward", "outward"),
					pair[0] == inward ? "outwardIssue" : "inwardIssue", obj("id", pair[1].get("id"), "key", pair[1].get("key"), "self", pair[1].get("self"))));
		}
		return new Reply(201, null);
	}

	private Reply search(Map<String, String> params) {
		String jql = params.getOrDefault("jql", "");
		List<ObjectNode> found = new ArrayList<>();
		Matcher m;
		if ((m = KEYS_JQL.matcher(jql)).matches()) {
			for (String key : m.group(1).split(",")) {
				key = key.replaceAll("[\"'\\s]", "");
				ObjectNode issue = issue(key);
				if (issue == null) {
					return new Reply(400, error("An issue with key '" + key + "' does not exist for field 'key'."));
				}
				if (!found.contains(issue)) {
					found.add(issue);
				}
			}
		} else if ((m = EPICS_JQL.matcher(jql)).matches()) {
			String text = m.group(1).replaceAll("\\\\(.)", "$1").toLowerCase();
			for (ObjectNode issue : issues.values()) {
				if (isEpic(issue) && issue.get("fields").path("summary").asText().toLowerCase().contains(text)) {
					found.add(issue);
				}
			}
		} else {
			return new Reply(400, error("Error in the JQL Query: the stand-in understands only \"key in (A-1, B-2)\" and \"issuetype = Epic AND summary~'text'\", not: " + jql));
		}
		int startAt = Integer.parseInt(params.getOrDefault("startAt", "0")), max = Integer.parseInt(params.getOrDefault("maxResults", "50"));
		Set<String> only = split(params.get("fields"));
		ArrayNode list = mapper.createArrayNode();
		for (ObjectNode issue : found.subList(Math.min(startAt, found.size()), Math.min(startAt + max, found.size()))) {
			// A field list with any entry starting with '*' gives every stored field, and entries
			// starting with '-' are not treated as exclusions. Jira gives only navigable fields
			// for *navigable and drops the fields named with '-'.
			list.add(render(issue, "", only.isEmpty() || only.stream().anyMatch(f -> f.startsWith("*")) ? null : only));
		}
		return ok(obj("startAt", startAt, "maxResults", max, "total", found.size(), "issues", list));
	}

	/** The issue as Jira answers it: only the given fields (all when null), with "schema" and "changelog" when expanded. */
	private ObjectNode render(ObjectNode issue, String expand, Set<String> only) {
		ObjectNode fields = obj(), r = obj("id", issue.get("id"), "key", issue.get("key"), "self", issue.get("self"), "fields", fields);
		for (Iterator<Map.Entry<String, JsonNode>> it = issue.get("fields").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			if (only == null || only.contains(e.getKey())) {
				fields.put(e.getKey(), e.getValue());
			}
		}
		if (expand.contains("schema")) {
			ObjectNode schema = r.putObject("schema");
			fields.getFieldNames().forEachRemaining(f -> schema.put(f, seed.get("fields").get(f).get("schema")));
		}
		if (expand.contains("changelog")) {
			JsonNode histories = issue.has("histories") ? issue.get("histories") : mapper.createArrayNode();
			r.put("changelog", obj("startAt", 0, "maxResults", histories.size(), "total", histories.size(), "histories", histories));
		}
		return r;
	}

	/** The issue by key, by former key (moved issue) or by id; null if none. */
	private ObjectNode issue(String keyOrId) {
		String key = keyOrId.toUpperCase();
		if (seed.get("movedKeys").has(key)) {
			key = seed.get("movedKeys").get(key).getTextValue();
		}
		if (issues.containsKey(key)) {
			return issues.get(key);
		}
		return issues.values().stream().filter(i -> i.get("id").getTextValue().equals(keyOrId)).findFirst().orElse(null);
	}

	private boolean isEpic(JsonNode issue) {
		return issue.get("fields").path("issuetype").path("name").asText().equals("Epic");
	}

	private ArrayNode users(JsonNode candidates, String query) {
		String text = query == null ? "" : query.toLowerCase();
		ArrayNode r = mapper.createArrayNode();
		for (JsonNode u : candidates) {
			if (text(u, "displayName").toLowerCase().contains(text) || text(u, "emailAddress").toLowerCase().contains(text)) {
				r.add(user(u, true));
			}
		}
		return r;
	}

	/** A user as stored in issues ({accountId, displayName, self}), or in full for /myself and user searches. */
	private ObjectNode user(JsonNode u, boolean full) {
		ObjectNode r = obj("self", API + "/user?accountId=" + text(u, "accountId"), "accountId", u.get("accountId"), "displayName", u.get("displayName"));
		if (full) {
			r.put("emailAddress", u.get("emailAddress"));
			r.put("active", true);
		}
		return r;
	}

	/** {self: /rest/api/2/kind/id, the given attributes}. */
	private ObjectNode ref(String kind, JsonNode source, String... attributes) {
		ObjectNode r = mapper.createObjectNode();
		r.put("self", API + "/" + kind + "/" + text(source, "id"));
		for (String a : attributes) {
			r.put(a, source.get(a));
		}
		return r;
	}

	private ArrayNode refs(JsonNode sources, String kind, String... attributes) {
		ArrayNode r = mapper.createArrayNode();
		sources.forEach(s -> r.add(ref(kind, s, attributes)));
		return r;
	}

	private ArrayNode array(JsonNode element) {
		ArrayNode r = mapper.createArrayNode();
		r.add(element);
		return r;
	}

	/** An object of the given name/value pairs (a value is a JsonNode, or anything Jackson turns into one). */
	private ObjectNode obj(Object... pairs) {
		ObjectNode r = mapper.createObjectNode();
		for (int i = 0; i < pairs.length; i += 2) {
			r.put((String) pairs[i], pairs[i + 1] instanceof JsonNode ? (JsonNode) pairs[i + 1] : mapper.<JsonNode>valueToTree(pairs[i + 1]));
		}
		return r;
	}

	private ObjectNode error(String message) {
		return obj("errorMessages", List.of(message), "errors", obj());
	}

	private static Reply ok(JsonNode body) {
		return new Reply(200, body);
	}

	/** The JSON text, relative "self" links made absolute on the given base. */
	private String json(JsonNode node, String base) throws IOException {
		return mapper.writeValueAsString(node).replace("\"self\":\"/", "\"self\":\"" + base + "/");
	}

	/** The first element whose attribute (as text) equals the value; null if none. */
	private static JsonNode find(JsonNode list, String attribute, String value) {
		for (JsonNode e : list) {
			if (e.path(attribute).asText().equals(value)) {
				return e;
			}
		}
		return null;
	}

	private static String text(JsonNode node, String attribute) {
		return node.path(attribute).asText();
	}

	private static Set<String> split(String list) {
		Set<String> r = new HashSet<>();
		for (String s : list == null ? new String[0] : list.split(",")) {
			if (!s.trim().isEmpty()) {
				r.add(s.trim());
			}
		}
		return r;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> r = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			r.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return r;
	}
}
