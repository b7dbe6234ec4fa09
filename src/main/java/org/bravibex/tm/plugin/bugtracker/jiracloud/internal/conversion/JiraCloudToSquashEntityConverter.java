package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.FieldSchema;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.IssueField;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Permission;
import jiracloud.org.codehaus.jackson.JsonNode;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.bugtracker.advanceddomain.Rendering;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.JiraAdvancedIssue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.JiraClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.MovedIssue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.BasicEntity;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.SimpleSprint;

/**
 * Converts Jira Cloud projects, issues, users and epics to the host's advanced domain. Prototype
 * scope: Spring creates a new instance for each injection or lookup.
 */
@Component
@Scope(value = "prototype")
public class JiraCloudToSquashEntityConverter {

	/**
	 * Message key of the label for the empty option that optional dropdowns get.
	 */
	private static final String I18N_KEY_FIELD_OPTION_NONE = "field.option.none";

	/** Scheme names are "issuetype:" + the issue type name; createIssue splits them on ":". */
	private static final String SCHEME_PREFIX = "issuetype:";

	/**
	 * Custom type of the sprint field. Its options come from the sprint search, not from allowed
	 * values.
	 */
	private static final String GH_SPRINT = "com.pyxis.greenhopper.jira:gh-sprint";

	private static final String SELECT_OPTION = "select_option";

	@Inject
	@Named("jiraCloudConnectorMessageSource")
	private MessageSource messageSource;

	/**
	 * One instance serves every field. Its project key holder is set and cleared around each
	 * field.
	 */
	private final WidgetMapping widgetMapping = new WidgetMapping();

	/** The connector's client, used for the sprint options. */
	private JiraClient jiraClient;

	/**
	 * jira2SquashProject needs this set. Taking the method reference for the sprint supplier
	 * throws NullPointerException on a null client.
	 */
	void setJiraClient(JiraClient jiraClient) {
		this.jiraClient = jiraClient;
	}

	/**
	 * Id = project key, name = project name, one field scheme per issue type with the fields in
	 * Jira's order. Without a granted user picker permission the reporter field has no search.
	 */
	AdvancedProject jira2SquashProject(CimProject jiraProject, Permission userPickerPermission) {
		AdvancedProject project = new AdvancedProject();
		project.setId(jiraProject.getKey());
		project.setName(jiraProject.getName());

		// A null permission counts as not granted.
		boolean canPickUsers = userPickerPermission != null && userPickerPermission.havePermission();
		// the sprints are fetched once for the project, at its first sprint field
		Supplier<Iterable<SimpleSprint>> sprints = Suppliers.memoize(jiraClient::searchAvailableSprints);

		// Two issue types with the same name map to one scheme key, so the later type's fields
		// replace the earlier ones.
		for (CimIssueType issueType : jiraProject.getIssueTypes()) {
			List<Field> fields = new ArrayList<>();
			for (CimFieldInfo info : issueType.getFields().values()) {
				fields.add(convertField(info, jiraProject.getKey(), canPickUsers, sprints));
			}
			project.getSchemes().put(SCHEME_PREFIX + issueType.getName(), fields);
		}

		return project;
	}

	/**
	 * System fields are mapped by their schema's system name (the field id), custom fields by
	 * their schema's custom type. Arrays get the data type "<items>-array".
	 */
	private Field convertField(CimFieldInfo info, String projectKey, boolean canPickUsers, Supplier<Iterable<SimpleSprint>> sprints) {
		FieldSchema schema = info.getSchema();
		String original = schema.getSystem() != null ? schema.getSystem() : schema.getCustom();
		// For example, type "array" with items "option" gives "option-array". A plain "option"
		// becomes SELECT_OPTION on the next line.
		String dataType = "array".equals(schema.getType()) ? schema.getItems() + "-array" : schema.getType();
		// a single option is sent by id under the host-to-Jira converter's "select_option"
		dataType = "option".equals(dataType) ? SELECT_OPTION : dataType;
		String widget = widgetMapping.getCorrespondingSquashWidget(original);

		InputType inputType = new InputType(widget, original, dataType);
		// the assignee and epic link search commands are bound to the project held here
		widgetMapping.getProjectKeyHolder().set(projectKey);
		try {
			inputType.getConfiguration().putAll(widgetMapping.getAdditionalParams(inputType));
		} finally {
			widgetMapping.getProjectKeyHolder().remove();
		}
		// Removing ONCHANGE drops the reporter search command, so the field keeps no search.
		if (!canPickUsers && "reporter".equals(info.getId())) {
			inputType.getConfiguration().remove(InputType.ONCHANGE);
		}

		Field field = new Field(info.getId(), info.getName());
		field.setRendering(new Rendering(inputType, info.isRequired()));

		List<FieldValue> options = new ArrayList<>();
		// Optional dropdowns start with a "None" option whose id is "-1", e.g. "-1=None" before
		// "1=High".
		if (!info.isRequired() && InputType.DROPDOWN_LIST.equals(widget)) {
			String none = messageSource.getMessage(I18N_KEY_FIELD_OPTION_NONE, null, LocaleContextHolder.getLocale());
			options.add(new FieldValue(String.valueOf(CloudEntityMapping.NULL_ID), none));
		}
		for (JsonNode allowedValue : info.getAllowedValues()) {
			options.add(convertValue(info.getId(), allowedValue));
		}
		if (GH_SPRINT.equals(schema.getCustom())) {
			// The supplier is only called here, so a project without a sprint field never searches
			// sprints. Later sprint fields reuse the first answer.
			for (SimpleSprint sprint : sprints.get()) {
				options.add(new FieldValue(String.valueOf(sprint.getId()), sprint.getName()));
			}
		}
		field.setPossibleValues(options.toArray(new FieldValue[0]));

		return field;
	}

	/**
	 * Id = the key asked for (the current key goes to newKey for a moved issue), scheme =
	 * "issuetype:" + the issue type name when the issue has one, one value per non-null field.
	 */
	AdvancedIssue jira2SquashIssue(Issue jiraIssue) {
		JiraAdvancedIssue issue = new JiraAdvancedIssue();
		// The current key, replaced just below by the asked key for a moved issue.
		issue.setId(jiraIssue.getKey());
		if (jiraIssue instanceof MovedIssue) {
			MovedIssue movedIssue = (MovedIssue) jiraIssue;
			issue.setId(movedIssue.getAskedKey());
			// Stays null when the changelog shows no key change from the asked key.
			issue.setNewKey(movedIssue.getNewKey());
		}

		for (IssueField jiraField : jiraIssue.getFields()) {
			// Null or missing values give no entry, so that field is absent from the issue's
			// values.
			FieldValue value = convertValue(jiraField.getId(), jiraField.getValue());
			if (value != null) {
				if (jiraField.getType() != null) {
					value.setTypename(jiraField.getType());
				}
				issue.setFieldValue(jiraField.getId(), value);
			}
		}

		// an issue type's scalar is its name
		FieldValue issueType = issue.getFieldValue("issuetype");
		// Without an issuetype value, the current scheme is left unset.
		if (issueType != null) {
			issue.setCurrentScheme(SCHEME_PREFIX + issueType.getScalar());
		}

		return issue;
	}

	/**
	 * Keeps the input order with one result per issue, stubs and moved issues included.
	 */
	List<AdvancedIssue> jira2SquashIssues(Iterable<Issue> jiraIssues) {
		List<AdvancedIssue> issues = new ArrayList<>();
		for (Issue jiraIssue : jiraIssues) {
			issues.add(jira2SquashIssue(jiraIssue));
		}
		return issues;
	}

	/**
	 * One scheme of that name with the fields the host shows for an issue: summary, priority,
	 * status, assignee and description.
	 */
	AdvancedProject createReadOnlyProjectStub(String schemeName, BugTrackerInterfaceDescriptor descriptor) {
		List<Field> fields = new ArrayList<>();
		fields.add(createStubField("summary", descriptor.getReportSummaryLabel(), InputType.TEXT_FIELD));
		fields.add(createStubField("priority", descriptor.getReportPriorityLabel(), InputType.TEXT_FIELD));
		fields.add(createStubField("status", descriptor.getTableStatusHeader(), InputType.TEXT_FIELD));
		fields.add(createStubField("assignee", descriptor.getReportAssigneeLabel(), InputType.TEXT_FIELD));
		fields.add(createStubField("description", descriptor.getReportDescriptionLabel(), InputType.TEXT_AREA));

		AdvancedProject project = new AdvancedProject();
		project.getSchemes().put(schemeName, fields);
		return project;
	}

	private Field createStubField(String id, String label, String widget) {
		Field field = new Field(id, label);
		// Every stub field is optional and typed "string".
		field.setRendering(new Rendering(new InputType(widget, id, "string"), false));
		return field;
	}

	/** One value per user: id = account id, scalar = display name. */
	FieldValue convertToUserCompositeFieldValue(Iterable<BasicUser> users) {
		List<FieldValue> values = new ArrayList<>();
		for (BasicUser user : users) {
			values.add(new FieldValue(user.getAccountId(), user.getDisplayName()));
		}
		return createCompositeValue(values);
	}

	/** One value per epic: id = key, scalar = name, with the given typename. */
	FieldValue convertToEpicCompositeFieldValue(Iterable<? extends BasicEntity> entities, String typename) {
		List<FieldValue> values = new ArrayList<>();
		for (BasicEntity entity : entities) {
			values.add(new FieldValue(entity.getKey(), typename, entity.getName()));
		}
		return createCompositeValue(values);
	}

	// **************** commons ****************************

	/**
	 * Converts a Jira value (issue field value or allowed value); null for a null or missing value.
	 * A plain value gives its text with the field id as id; an array gives a composite of its
	 * converted elements; an object gives id = "accountId" or else "id", scalar = the first of
	 * "displayName", "value", "key", "name", "filename" (", " + the child's scalar for a cascading value), and
	 * its "children" (cascading options) as composite.
	 */
	private FieldValue convertValue(String fieldId, JsonNode node) {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}

		// Elements that convert to null stay as null entries in the composite.
		if (node.isArray()) {
			List<FieldValue> elements = new ArrayList<>();
			for (JsonNode element : node) {
				elements.add(convertValue(fieldId, element));
			}
			return createCompositeValue(elements);
		}

		if (!node.isObject()) {
			// For example, a number field's 12.5 gives id = the field id and scalar "12.5".
			return new FieldValue(fieldId, node.asText());
		}

		// For example, a priority {"id":"1","name":"High"} gives 1=High. A user's accountId is
		// taken before any "id".
		FieldValue value = new FieldValue(firstText(node, "accountId", "id"), firstText(node, "displayName", "value", "key", "name", "filename"));

		// For a cascading select, a parent "Europe" with child "France" gives the scalar "Europe,
		// France".
		FieldValue child = convertValue(fieldId, node.get("child"));
		if (child != null) {
			value.setScalar(value.getScalar() + ", " + child.getScalar());
		}

		// Only the children's composite is kept. The composite wrapper has no id or scalar of its
		// own.
		FieldValue children = convertValue(fieldId, node.get("children"));
		if (children != null) {
			value.setComposite(children.getComposite());
		}

		return value;
	}

	/** The text of the first member present (and not null) among names, or null. */
	private String firstText(JsonNode node, String... names) {
		for (String name : names) {
			JsonNode member = node.get(name);
			// A JSON null member is skipped, so {"accountId":null,"id":"7"} gives "7".
			if (member != null && !member.isNull()) {
				return member.asText();
			}
		}
		return null;
	}

	private FieldValue createCompositeValue(List<FieldValue> values) {
		FieldValue composite = new FieldValue();
		composite.setComposite(values.toArray(new FieldValue[0]));
		return composite;
	}

}
