/* The example: the host's part (the test-management application is not available here). It loads the plug-in's Spring
 * configuration as the host does, takes the connector through the host's interface, runs one job and prints the result. */
package standin.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.BasicAuthenticationCredentials;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.OAuth1aCredentials;
import org.bravibex.tm.domain.servers.OAuth2Credentials;
import org.bravibex.tm.plugin.bugtracker.jiracloud.JiraCloudPluginConfig;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.JiraAdvancedIssue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.LicenseValidator;
import org.bravibex.tm.service.license.ActivatedUsersCounter;

/**
 * Arguments: SITE_URL PROTOCOL CREDENTIALS... JOB ARGS... Exit status 2 for bad arguments, 1 for a remote error.
 */
public final class HostExample {

	private static final String USAGE = "usage: HostExample SITE_URL PROTOCOL CREDENTIALS... JOB ARGS...\n"
			+ "  PROTOCOL CREDENTIALS: basic EMAIL API_TOKEN | oauth1a CONSUMER_KEY TOKEN | oauth2 ACCESS_TOKEN\n"
			+ "  JOB: check-credentials | find-project KEY | find-project-by-id ID | template PROJECT_NAME\n"
			+ "     | create-issue PROJECT_NAME ISSUE_TYPE DESCRIPTION COMMENT [FIELD_ID=VALUE...]\n"
			+ "     | find-issue KEY | find-issues KEY... | view-url KEY | attach KEY FILE...\n"
			+ "     | search-assignable|search-reporter|search-epics PROJECT_NAME TEXT\n"
			+ "     | link KEY REQUIREMENT_KEY... | labels | licence PLUGINS_PATH\n"
			+ "  VALUE: text, user e-mails or names, or option names or ids, comma-separated for several\n"
			+ "  (a cascading select takes PARENT,CHILD)";
	private static final Map<String, Integer> CREDENTIAL_COUNT = Map.of("basic", 2, "oauth1a", 2, "oauth2", 1);
	private static final Map<String, AuthenticationProtocol> PROTOCOLS = Map.of("basic", AuthenticationProtocol.BASIC_AUTH,
			"oauth1a", AuthenticationProtocol.OAUTH_1A, "oauth2", AuthenticationProtocol.OAUTH_2);
	/** The number of arguments of each job; the VARIADIC ones take at least that many. */
	private static final Map<String, Integer> JOB_ARGS = Map.ofEntries(Map.entry("check-credentials", 0),
			Map.entry("find-project", 1), Map.entry("find-project-by-id", 1), Map.entry("template", 1),
			Map.entry("create-issue", 4), Map.entry("find-issue", 1), Map.entry("find-issues", 1), Map.entry("view-url", 1),
			Map.entry("attach", 2), Map.entry("search-assignable", 2), Map.entry("search-reporter", 2),
			Map.entry("search-epics", 2), Map.entry("link", 2), Map.entry("labels", 0), Map.entry("licence", 1));
	private static final Set<String> VARIADIC = Set.of("create-issue", "find-issues", "attach", "link");
	/** The system fields whose value is a list. */
	private static final Set<String> LIST_FIELDS = Set.of("labels", "components", "versions", "fixVersions");
	private static final String EPIC_LINK = InputType.formatName("com.pyxis.greenhopper.jira:gh-epic-link");

	private static AdvancedBugTrackerConnector connector;
	private static Credentials credentials;

	public static void main(String[] args) throws Exception {
		Integer count = args.length > 1 ? CREDENTIAL_COUNT.get(args[1]) : null;
		int jobAt = count == null ? args.length : 2 + count;
		Integer jobArgs = jobAt < args.length ? JOB_ARGS.get(args[jobAt]) : null;
		int given = args.length - jobAt - 1;
		if (jobArgs == null || given < jobArgs || (given > jobArgs && !VARIADIC.contains(args[jobAt]))) {
			System.out.println(USAGE);
			System.exit(2);
			return;
		}
		List<String> all = List.of(args);
		int status = run(args[0], args[1], all.subList(2, jobAt), args[jobAt], all.subList(jobAt + 1, args.length));
		if (status != 0) {
			System.exit(status);
		}
	}

	private static int run(String siteUrl, String protocol, List<String> secrets, String job, List<String> args)
			throws Exception {
		// the host's properties
		if ("licence".equals(job)) {
			System.setProperty("squash.path.plugins-path", args.get(0));
		}
		if (System.getProperty("jiracloud.oauth2.gateway") == null) {
			System.setProperty("jiracloud.oauth2.gateway", siteUrl);
		}
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
			ctx.registerBean(ActivatedUsersCounter.class, () -> () -> 1);
			ctx.register(JiraCloudPluginConfig.class);
			ctx.refresh();
			connector = ctx.getBean(AdvancedBugTrackerConnector.class);
			connector.setBugTracker(new BugTracker(siteUrl, "jira-cloud", PROTOCOLS.get(protocol)));
			credentials = credentials(protocol, secrets);
			switch (job) {
			case "check-credentials" -> {
				connector.checkCredentials(credentials);
				System.out.println("credentials accepted");
			}
			case "find-project" -> printProject(authenticated().findProject(args.get(0)));
			case "find-project-by-id" -> printProject(authenticated().findProjectById(args.get(0)));
			case "template" -> printIssue((AdvancedIssue) authenticated().createReportIssueTemplate(args.get(0)));
			case "create-issue" -> createIssue(args);
			case "find-issue" -> printIssue(authenticated().findIssue(args.get(0)));
			case "find-issues" -> authenticated().findIssues(args).forEach(HostExample::printIssue);
			case "view-url" -> System.out.println(authenticated().makeViewIssueUrl(args.get(0)));
			case "attach" -> attach(args.get(0), args.subList(1, args.size()));
			case "search-assignable" -> search(args, field -> "assignee".equals(field.getId()), "assignee");
			case "search-reporter" -> search(args, field -> "reporter".equals(field.getId()), "reporter");
			case "search-epics" -> search(args, field -> EPIC_LINK.equals(field.getRendering().getInputType().getOriginal()),
					"epic link");
			case "link" -> {
				authenticated().linkIssues(args.get(0), args.subList(1, args.size()));
				FieldValue links = authenticated().findIssue(args.get(0)).getFieldValue("issuelinks");
				int count = links == null ? 0 : links.getComposite().length;
				System.out.println(args.get(0) + " issuelinks: " + count + " " + describe(links));
			}
			case "labels" -> {
				BugTrackerInterfaceDescriptor labels = authenticated().getInterfaceDescriptor();
				System.out.println("report priority: " + labels.getReportPriorityLabel() + "\nreport assignee: "
						+ labels.getReportAssigneeLabel() + "\nreport summary: " + labels.getReportSummaryLabel()
						+ "\nreport description: " + labels.getReportDescriptionLabel()
						+ "\ntable status: " + labels.getTableStatusHeader());
			}
			default -> { // licence
				System.out.println("checking the licence of jiracloud under " + args.get(0));
				LicenseValidator validator = ctx.getBean(LicenseValidator.class);
				validator.validate("jiracloud");
				System.out.println("licence accepted: " + validator.getBasicLicenseInfo());
			}
			}
			return 0;
		} catch (BugTrackerRemoteException | BugTrackerLocalException e) {
			System.out.println("error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			return 1;
		} catch (IllegalArgumentException | IOException e) {
			System.out.println("error: " + e.getMessage());
			return 2;
		}
	}

	private static Credentials credentials(String protocol, List<String> secrets) throws Exception {
		if ("basic".equals(protocol)) {
			return new BasicAuthenticationCredentials(secrets.get(0), secrets.get(1).toCharArray());
		} else if ("oauth2".equals(protocol)) {
			return new OAuth2Credentials("bearer", secrets.get(0));
		}
		// no key ships: one is made for the run (the Jira stand-in does not verify the signature)
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return new OAuth1aCredentials(secrets.get(0), secrets.get(1), generator.generateKeyPair().getPrivate());
	}

	/** Every connector call closes its client: the host authenticates before each one. */
	private static AdvancedBugTrackerConnector authenticated() {
		connector.authenticate(credentials);
		return connector;
	}

	/** What the host does with the report form: the template, filled for the chosen issue type. */
	private static void createIssue(List<String> args) {
		Map<String, String> given = new LinkedHashMap<>();
		for (String pair : args.subList(4, args.size())) {
			if (pair.indexOf('=') < 1) {
				throw new IllegalArgumentException("not FIELD_ID=VALUE: " + pair);
			}
			given.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		AdvancedIssue issue = (AdvancedIssue) authenticated().createReportIssueTemplate(args.get(0));
		String scheme = "issuetype:" + args.get(1);
		List<Field> fields = issue.getProject().getFieldScheme(scheme);
		if (fields == null) {
			throw new IllegalArgumentException("no scheme " + scheme + " in " + issue.getProject().getSchemes().keySet());
		}
		issue.setCurrentScheme(scheme);
		issue.setDescription(args.get(2));
		issue.setComment(args.get(3));
		// the form posts each field of the scheme: the value given, the template's, or the empty value
		Map<String, FieldValue> template = new LinkedHashMap<>(issue.getFieldValues());
		issue.getFieldValues().clear();
		for (Field field : fields) {
			String value = given.remove(field.getId());
			FieldValue kept = template.get(field.getId());
			issue.setFieldValue(field.getId(),
					value != null ? toFieldValue(field, value) : kept != null ? kept : new FieldValue("-1", null));
		}
		if (!given.isEmpty()) {
			throw new IllegalArgumentException("no field " + given.keySet() + " in " + scheme);
		}
		printIssue(authenticated().createIssue(issue));
	}

	/** A form value as the host makes it, typed with the field's data type. */
	private static FieldValue toFieldValue(Field field, String value) {
		InputType inputType = field.getRendering().getInputType();
		String typename = inputType.getDataType();
		List<String> items = Arrays.stream(value.split(",")).map(String::trim).filter(item -> !item.isEmpty())
				.collect(Collectors.toList());
		FieldValue list = new FieldValue(field.getId(), typename, null);
		if (items.isEmpty()) {
			return new FieldValue("-1", null);
		} else if ("labels".equals(field.getId())) {
			list.setComposite(items.stream().map(label -> new FieldValue(label, label)).toArray(FieldValue[]::new));
			return list;
		} else if (field.getPossibleValues().length == 0) {
			return new FieldValue(field.getId(), typename, value);
		}
		boolean cascading = InputType.CASCADING_SELECT.equals(inputType.getName());
		List<FieldValue> matched = new ArrayList<>();
		FieldValue[] options = field.getPossibleValues();
		for (String item : items) {
			matched.add(Arrays.stream(options).filter(o -> item.equals(o.getScalar()) || item.equals(o.getId())).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no option " + item + " for " + field.getId())));
			options = cascading ? matched.get(matched.size() - 1).getComposite() : options;
		}
		// a list widget gives the selected options; a drop-down (the sprint's too) gives one
		if ((typename.endsWith("-array") || LIST_FIELDS.contains(field.getId()))
				&& !InputType.DROPDOWN_LIST.equals(inputType.getName())) {
			list.setComposite(matched.toArray(new FieldValue[0]));
			return list;
		} else if (matched.size() > 1 && !cascading) {
			throw new IllegalArgumentException(field.getId() + " takes one value");
		}
		String scalar = matched.stream().map(FieldValue::getScalar).collect(Collectors.joining(", "));
		return new FieldValue(matched.get(matched.size() - 1).getId(), typename, scalar);
	}

	/** The host's autocompletion: the field's ONCHANGE command sent back with the typed text. */
	private static void search(List<String> args, Predicate<Field> which, String name) {
		AdvancedIssue template = (AdvancedIssue) authenticated().createReportIssueTemplate(args.get(0));
		AdvancedProject project = template.getProject();
		String command = Stream.concat(Stream.of(template.getCurrentScheme()), project.getSchemes().keySet().stream())
				.flatMap(scheme -> project.getFieldScheme(scheme).stream()).filter(which).findFirst()
				.map(field -> field.getRendering().getInputType().getConfiguration().get(InputType.ONCHANGE)).orElse(null);
		if (command == null) {
			System.out.println("the " + name + " field of " + args.get(0) + " offers no search");
		} else {
			Object found = authenticated().executeDelegateCommand(new DelegateCommand(command, args.get(1)));
			System.out.println(command + " \"" + args.get(1) + "\": " + describe((FieldValue) found));
		}
	}

	private static void attach(String key, List<String> files) throws IOException {
		List<Attachment> attachments = new ArrayList<>();
		try {
			for (String file : files) {
				attachments.add(new Attachment(Paths.get(file).getFileName().toString(), new FileInputStream(file)));
			}
			authenticated().forwardAttachments(key, attachments);
		} finally {
			for (Attachment attachment : attachments) {
				attachment.getStreamContent().close();
			}
		}
		System.out.println(key + " attachment: " + describe(authenticated().findIssue(key).getFieldValue("attachment")));
	}

	private static void printProject(AdvancedProject project) {
		System.out.println("project " + project.getId() + " \"" + project.getName() + "\"");
		project.getSchemes().forEach((scheme, fields) -> {
			System.out.println("  scheme " + scheme);
			for (Field field : fields) {
				InputType inputType = field.getRendering().getInputType();
				String onchange = inputType.getConfiguration().get(InputType.ONCHANGE);
				System.out.println("    " + field.getId() + " \"" + field.getLabel() + "\": " + inputType.getName() + ", "
						+ inputType.getDataType() + (field.getRendering().isRequired() ? ", required" : "")
						+ (field.getPossibleValues().length > 0 ? ", options " + options(field.getPossibleValues()) : "")
						+ (onchange != null ? ", onchange " + onchange : ""));
			}
		});
	}

	/** id=scalar, with the children of a cascading option in brackets. */
	private static String options(FieldValue[] options) {
		return Arrays.stream(options).map(o -> o.getId() + "=" + o.getScalar()
				+ (o.hasCompositeValue() ? " [" + options(o.getComposite()) + "]" : "")).collect(Collectors.joining(", "));
	}

	private static void printIssue(AdvancedIssue issue) {
		String newKey = issue instanceof JiraAdvancedIssue ? ((JiraAdvancedIssue) issue).getNewKey() : null;
		System.out.println("issue " + issue.getId() + (newKey == null ? "" : " (new key " + newKey + ")")
				+ (issue.getProject() == null ? "" : ", project " + issue.getProject().getId())
				+ ", scheme " + issue.getCurrentScheme());
		issue.getFieldValues().forEach((id, value) -> System.out.println("  " + id + ": " + describe(value)));
	}

	/** scalar (id), or [the composite's scalars] (an element without scalar shows its id in brackets). */
	private static String describe(FieldValue value) {
		if (value == null) {
			return "-";
		} else if (value.hasScalarValue() && !value.hasCompositeValue()) {
			return value.getScalar() + " (" + value.getId() + ")";
		}
		return Arrays.stream(value.getComposite())
				.map(v -> v == null ? "-" : v.hasScalarValue() ? v.getScalar() : "(" + v.getId() + ")")
				.collect(Collectors.joining(", ", "[", "]"));
	}
}
