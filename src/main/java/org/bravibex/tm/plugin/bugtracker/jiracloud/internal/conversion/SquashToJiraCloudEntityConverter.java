/*
 * Converts an AdvancedIssue into a Jira Cloud IssueInput, and a collection of Attachments into
 * AttachmentInputs. squash2jiraIssue walks every field value of the issue. It first tries branches
 * keyed on known Jira field ids, then falls back to branches chosen by the value's type name. The
 * private helpers turn scalar, comma-separated, composite or hierarchical values into the strings,
 * lists and ComplexIssueInputFieldValue maps the builder expects. The description field also goes
 * through a chain of regex rewrites, in a fixed order, that adds panels and labels using
 * locale-specific text from the injected MessageSource.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Version;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.AttachmentInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.NumberConversionException;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup; the only
 * instance state is the injected messageSource.
 */
@Component
@Scope(value = "prototype")
public class SquashToJiraCloudEntityConverter {

	public static final Logger LOGGER = LoggerFactory.getLogger(SquashToJiraCloudEntityConverter.class);

	/**
	 * These keys are resolved against messageSource in the current locale. The description label
	 * is then compiled as a regex, so any regex metacharacters in its translation act as such. The
	 * other labels become replaceAll replacement text, where '$' and '\' are interpreted.
	 */
	private static final String I18N_KEY_ISSUE_DEFAULT_DESCRIPTION_DESCRIPTION = "issue.default.description.description";
	private static final String I18N_KEY_ISSUE_DEFAULT_ADDITIONAL_INFORMATION_ACTION = "issue.default.additionalInformation.action";
	private static final String I18N_KEY_ISSUE_DEFAULT_ADDITIONAL_INFORMATION_EXPECTED_RESULT = "issue.default.additionalInformation.expectedResult";
	private static final String I18N_KEY_BUGTRACKER_JIRAREST_ISSUE_DEFAULT_ADDITIONAL_INFORMATION_SCRIPT = "issue.default.additionalInformation.script";

	/**
	 * Attribute names used in the JSON-style maps built for complex field values.
	 */
	private static final String NAME_ATTRIBUTE = "name";
	private static final String ID_ATTRIBUTE = "id";

	/**
	 * Provides the localized labels that the description formatting both searches for and inserts.
	 */
	@Inject
	@Named("jiraCloudConnectorMessageSource")
	private MessageSource messageSource;

	/**
	 * Builds the issue input field by field. A "number" field that does not parse throws
	 * NumberConversionException. A type "any" field missing from the current field scheme throws
	 * BugTrackerLocalException.
	 */
	IssueInput squash2jiraIssue(final AdvancedIssue issue, final long issueTypeId) throws NumberConversionException {


		// The builder starts with the project id as its key and the given issue type. A "project"
		// or "issuetype" entry in the field values can replace either of them later in the loop.
		final String projectKey = issue.getProject().getId();
		// builder builds an issue with no fields also check the implementation.
		final IssueInputBuilder builder = new IssueInputBuilder(projectKey, issueTypeId);

		// For each key, only the first matching branch applies. A value that matches no branch is
		// dropped without notice.
		for (final String key : issue.getFieldValues().keySet()) {
			final FieldValue value = issue.getFieldValue(key);

			// ignore null or empty values
			if ("-1".equals(value.getId())) {
				continue;
			}

			// Known Jira field ids are handled first. When a key matches but its guard fails, for
			// example "versions" with no composite value, control falls through to the type-name
			// checks below.
			if ("versions".equals(key) && value.hasCompositeValue()) {
				builder.setAffectedVersionsIds(extractIdListFromFieldValue(value));
			} else if ("assignee".equals(key)) {
				// Assignee and reporter are set from the scalar with no presence check, unlike
				// most branches.
				builder.setAssigneeId(value.getScalar());
			} else if ("components".equals(key) && value.hasCompositeValue()) {
				builder.setComponentsNames(extractStringListFromFieldValue(value));
			} else if ("description".equals(key) && value.hasScalarValue()) {

				// The thread-bound Spring locale chooses which label translations are searched
				// for. A description written with labels in another language finds no match and
				// those parts pass through unchanged.
				final Locale locale = LocaleContextHolder.getLocale();
				final String resultDescription;
				final String formatHeaderRegex = "(\\A)\\s*(.*)";
				// \A anchors a single match at the start, skipping leading blank lines. "  Login
				// fails\nDetails" becomes "{panel:title= Login fails}\nDetails". Even an empty
				// text matches, so exactly one panel is always open after this step.
				Matcher m = getMatcher(value.getScalar(), formatHeaderRegex);
				final String toReplaceForTitle = "{panel:title= $2}";
				resultDescription = m.replaceAll(toReplaceForTitle);

				final String stepFormatRegex = "(^\\s*=+\\s*$)\n" +
					"(.*)\n(=+)";
				// A line of '=' signs, a title line, then a run of '=' signs is replaced by a
				// close of the current panel and a new panel titled with that line. "====\nStep
				// 2\n====" becomes "{panel}{panel:title= Step 2} \n".
				m = getMatcher(resultDescription, stepFormatRegex);

				final String toReplaceForStep = "{panel}{panel:title= $2} \n";
				final String resultStepWithoutTitle = m.replaceAll(toReplaceForStep);


				//Get the pattern "Description :" in the description test case variable to replace it :
				final String issueDescriptionToFormat = messageSource.getMessage(I18N_KEY_ISSUE_DEFAULT_DESCRIPTION_DESCRIPTION, null, locale);
				// Every occurrence of the translated description label is found and wrapped in
				// underscores ($0 is the whole match), which Jira wiki markup shows in italics.
				m = getMatcher(resultStepWithoutTitle, issueDescriptionToFormat);

				final String textToInsertForDescription = "_$0_";
				final String textFormatedForDescription = m.replaceAll(textToInsertForDescription);


				//Get the pattern Action with all type of whitewall character before/after the label to replace it:
				final String titleEnhancementRegexForAction = "(-{19}+)\\s*([\\w\u00E9\u00E8\u00EA\u00E0\u00F3&%]+[ ]*[\\w\u00E9\u00E8\u00EA\u00E0\u00F3&%]*)\\s*(-+)";

				final String actionLabel = messageSource.getMessage(I18N_KEY_ISSUE_DEFAULT_ADDITIONAL_INFORMATION_ACTION, null, locale);

				// A header of exactly 19 dashes, one or two words, then dashes is replaced by the
				// bold action label. The header's own words are discarded.
				m = getMatcher(textFormatedForDescription, titleEnhancementRegexForAction);
				final String textToInsertForAction = "*" + actionLabel + "*";
				final String textFormatedForAction = m.replaceAll(textToInsertForAction);

				//Get the pattern Expected result with all type of whitewall character before/after the label to replace it:
				final String titleEnhancementRegexForExpectedResult = "(-{16}+)\\s*([\\w\u00E9\u00E8\u00EA\u00E0&%]+[ ]*[\\w\u00E9\u00E8\u00EA\u00E0&%]*)\\s*(-+)";
				final String expectedResultLabel = messageSource.getMessage(I18N_KEY_ISSUE_DEFAULT_ADDITIONAL_INFORMATION_EXPECTED_RESULT, null, locale);

				// This runs after the action pass because a 19-dash header also contains 16 dashes
				// and would otherwise be taken as an expected-result header. The inserted
				// separator has only 10 dashes, so the 15-dash script pass below cannot match it.
				m = getMatcher(textFormatedForAction, titleEnhancementRegexForExpectedResult);
				final String textToInsertForExpectedResult = "---------- \n *" + expectedResultLabel + "*";
				final String textFormatedFoExpectedResult = m.replaceAll(textToInsertForExpectedResult);

				//Get the pattern Script with all type of whitewall character before/after the label to replace it:
				final String titleEnhancementRegexForScript = "(-{15}+)\\s*([\\w\u00E9\u00E8\u00EA\u00E0&%]+[ ]*[\\w\u00E9\u00E8\u00EA\u00E0&%]*)\\s*(-+)";
				// attention au 'recuperation de la traduction"
				final String scriptLabel = messageSource.getMessage(I18N_KEY_BUGTRACKER_JIRAREST_ISSUE_DEFAULT_ADDITIONAL_INFORMATION_SCRIPT, null, locale);

				// The script pass comes last for the same reason: 15 dashes occur inside both
				// longer header forms.
				m = getMatcher(textFormatedFoExpectedResult, titleEnhancementRegexForScript);
				final String textToInsertForScript = "*" + scriptLabel + "*";

				//result
				String finalResult = m.replaceAll(textToInsertForScript);
				// Closes the panel that is still open, either the one opened at the start or the
				// last one opened by a step replacement.
				finalResult = finalResult +"\n {panel}";
				//end result

				builder.setDescription(finalResult);
			} else if ("duedate".equals(key) && value.hasScalarValue()) {
				// Joda's parseDateTime throws IllegalArgumentException when the scalar does not
				// fit yyyy-MM-dd.
				final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
				builder.setDueDate(formatter.parseDateTime(value.getScalar()));
			} else if ("fixVersions".equals(key) && value.hasCompositeValue()) {
				builder.setFixVersionsNames(extractStringListFromFieldValue(value));
			} else if ("issuetype".equals(key)) {
				// Long.valueOf throws an unwrapped NumberFormatException for a non-numeric id,
				// unlike the "number" branch below.
				builder.setIssueTypeId(Long.valueOf(value.getId()));
			} else if ("priority".equals(key)) {
				builder.setPriorityId(Long.valueOf(value.getId()));
			} else if ("project".equals(key) && value.hasScalarValue()) {
				builder.setProjectKey(value.getScalar());
			} else if ("reporter".equals(key)) {
				builder.setReporterId(value.getScalar());
			} else if ("summary".equals(key) && value.hasScalarValue()) {
				builder.setSummary(value.getScalar());
			} else if ("timetracking".equals(key)) {
				if (hasTimetrackerValue(value)) {
					// Sub-value ids become map keys. The map is sent only if some estimate is
					// non-blank, so all-blank estimates add nothing.
					builder.setFieldInput(new FieldInput("timetracking", new ComplexIssueInputFieldValue(createMapForTimetracker(value))));
				}
			} else if ("labels".equals(key) && value.hasCompositeValue()) {
				builder.setFieldInput(new FieldInput("labels", extractStringListFromFieldValue(value)));
			} else if ("environment".equals(key) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput("environment", value.getScalar()));
			} else if ("security".equals(key) && value.hasScalarValue()) {
				// Security level is sent by name, taken from the scalar.
				builder.setFieldInput(new FieldInput("security", ComplexIssueInputFieldValue.with(NAME_ATTRIBUTE, value.getScalar())));
			} else

			// **************
			// formats
			// **************

			if ("project".equals(value.getTypename()) && value.hasScalarValue()) {
				// Project-typed custom fields are referenced by key, taken from the value's id
				// rather than its scalar.
				builder.setFieldInput(new FieldInput(key, ComplexIssueInputFieldValue.with("key", value.getId())));
			} else if ("version".equals(value.getTypename()) && value.hasScalarValue()) {
				// Version and select_option values are sent as {id: value id}.
				final Map<String, Object> map = mapScalarValueToIdAttribute(value);
				builder.setFieldInput(new FieldInput(key, new ComplexIssueInputFieldValue(map)));
			} else if ("date".equals(value.getTypename()) && value.hasScalarValue()) {
				// Plain dates pass through as text, while datetimes are reformatted below.
				builder.setFieldInput(new FieldInput(key, value.getScalar()));
			} else if ("datetime".equals(value.getTypename()) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput(key, convertDateToISOFormat(value)));
			} else if ("user".equals(value.getTypename()) && value.hasScalarValue()) {
				// Users are sent as {id: scalar}, groups as {name: scalar}.
				final Map<String, Object> map = mapScalarValueToIdAttributeForUsers(value);
				builder.setFieldInput(new FieldInput(key, new ComplexIssueInputFieldValue(map)));
			} else if ("group".equals(value.getTypename()) && value.hasScalarValue()) {
				final Map<String, Object> map = mapScalarValueToNameAttribute(value);
				builder.setFieldInput(new FieldInput(key, new ComplexIssueInputFieldValue(map)));
			} else if ("user-array".equals(value.getTypename()) && value.hasScalarValue()) {
				// Comma-separated scalars become a list of single-attribute objects. "a, b"
				// becomes [{id:a},{id:b}].
				builder.setFieldInput(new FieldInput(key, mapScalarValueToAttributeInAList(value, ID_ATTRIBUTE)));
			} else if ("group-array".equals(value.getTypename()) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput(key, mapScalarValueToAttributeInAList(value, NAME_ATTRIBUTE)));
			} else if ("version-array".equals(value.getTypename()) && value.hasScalarValue()) {
				// The list is built from the value's id, not its scalar.
				builder.setFieldInput(new FieldInput(key, mapIdToIdAttributeInAList(value)));
			} else if ("number".equals(value.getTypename()) && value.hasScalarValue()) {
				try {
					// "12.5" is sent as 12.5. "abc" throws NumberConversionException carrying
					// "abc".
					builder.setFieldInput(new FieldInput(key, Double.parseDouble(value.getScalar())));
				} catch (NumberFormatException e) {
					throw new NumberConversionException(value.getScalar());
				}
			} else if ("string-array".equals(value.getTypename()) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput(key, mapScalarValueToStringList(value)));
			} else if ("multi_select".equals(value.getTypename()) && value.hasCompositeValue()) {
				builder.setFieldInput(new FieldInput(key, mapCompositeValueToValueAttributeList(value)));
			} else if ("option-array".equals(value.getTypename())) {
				if (value.hasCompositeValue()) {
					builder.setFieldInput(new FieldInput(key, mapCompositeValueToValueAttributeList(value)));
				} else {
					builder.setFieldInput(new FieldInput(key, mapScalarValueToValueAttributeList(value)));
				}

			} else if ("checkbox_list".equals(value.getTypename()) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput(key, mapScalarValueToValueAttributeList(value)));
			} else if ("cascading_select".equals(value.getTypename()) && value.hasScalarValue()
				|| "option-with-child".equals(value.getTypename()) && value.hasScalarValue()) {
				// "Parent, Child" becomes {value:Parent, child:{value:Child}}.
				builder.setFieldInput(new FieldInput(key, mapScalarValueToAttributeHierarchy(value)));
			} else if ("composite".equals(value.getTypename()) && value.hasCompositeValue()) {
				builder.setFieldInput(new FieldInput(key, mapCompositeValue(value)));
			} else if ("select_option".equals(value.getTypename()) && value.hasScalarValue()) {
				final Map<String, Object> map = mapScalarValueToIdAttribute(value);
				builder.setFieldInput(new FieldInput(key, new ComplexIssueInputFieldValue(map)));

			} else if ("issuelink".equals(value.getTypename()) && value.hasScalarValue()) {
				// Issue links use setFieldValue with {key: scalar}, rather than a FieldInput.
				builder.setFieldValue(key, ComplexIssueInputFieldValue.with("key", value.getScalar()));
			} else if ("string".equals(value.getTypename()) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput(key, value.getScalar()));
			}else if ("text_field".equals(value.getTypename()) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput(key, value.getScalar()));
			} else if ("json-array".equals(value.getTypename()) && value.hasScalarValue()) {
				// These ids are sent as numbers when numeric, or as null for the mapping's null
				// id.
				builder.setFieldInput(new FieldInput(key, castAsId(value.getId())));
			} else if ("dropdown_list".equals(value.getTypename()) && value.hasScalarValue()) {
				builder.setFieldInput(new FieldInput(key, castAsId(value.getId())));
			}

			
			// detect "any" because it behaves like anything or nothing
			else if ("any".equals(value.getTypename())) {

				// Type "any" is resolved through the issue's field scheme. A null result means
				// nothing is added for this key.
				FieldInput input = createAnyInputOrNull(issue, key, value);

				if (input != null) {
					builder.setFieldInput(input);
				}

			}


		}

		return builder.build();
	}


	/**
	 * "10042" returns Long 10042, and "abc" returns "abc" unchanged. An id equal to
	 * CloudEntityMapping.NULL_ID returns null. A null input returns null.
	 */
	private Object castAsId(final Object value) {
		if (value == null) {
			return value;
		}

		final String strVal = value.toString();

		try {
			Long id = Long.valueOf(strVal);

			// the null id stands for no value
			if (id.equals(CloudEntityMapping.NULL_ID)) {
				id = null;
			}

			return id;
		} catch (NumberFormatException e) {
			return strVal;
		}

	}

	/**
	 * Patterns are compiled with MULTILINE so ^ and $ match at each line. Callers only use
	 * replaceAll, which rescans the whole text from its start.
	 */
	private Matcher getMatcher(String sourceText, String regex) {
		final Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher m = p.matcher(sourceText);
		m.find();
		return m;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm" in the JVM default time zone, prints the ISO form with millis and
	 * offset (+00:00 in UTC too), then removes the last colon. With a +02:00 offset, "...T14:30:00.000+02:00" becomes
	 * "...T14:30:00.000+0200".
	 */
	private String convertDateToISOFormat(FieldValue value) {

		final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

		DateTime dt = formatter.parseDateTime(value.getScalar());
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
		String date = fmt.print(dt);

		String first = date.substring(0, date.lastIndexOf(":"));
		String second = date.substring((date.lastIndexOf(":")) + 1);

		date = first + second;

		return date;
	}

	/**
	 * Only the first element's type name decides the shape for all elements, so an empty composite
	 * array fails at index 0. Version elements become [{id:...}], and any other type gives a plain
	 * list of scalars.
	 */
	private Object mapCompositeValue(FieldValue value) {
		Object result = null;
		if ("version".equals(value.getComposite()[0].getTypename())) {
			final List<ComplexIssueInputFieldValue> valueList = new ArrayList<>();
			for (final FieldValue element : value.getComposite()) {
				final Map<String, Object> map = new HashMap<>();
				map.put(ID_ATTRIBUTE, element.getId());
				valueList.add(new ComplexIssueInputFieldValue(map));
			}

			result = valueList;
		} else {
			final List<String> valueList = new ArrayList<>();
			for (final FieldValue element : value.getComposite()) {

				valueList.add(element.getScalar());

				result = valueList;
			}
		}
		return result;

	}

	/**
	 * If two sub-values share an id, the later one overwrites the earlier.
	 */
	private Map<String, Object> createMapForTimetracker(FieldValue value) {

		final Map<String, Object> map = new HashMap<>();

		for (final FieldValue estimate : value.getComposite()) {
			map.put(estimate.getId(), estimate.getScalar());
		}

		return map;
	}

	/**
	 * "a, b,,c " becomes [a, b, c]: entries are trimmed and empty ones skipped.
	 */
	private List<String> mapScalarValueToStringList(FieldValue value) {
		final List<String> valueList = new ArrayList<>();
		final String[] values = value.getScalar().split(",");
		for (int i = 0; i < values.length; i++) {
			String valueName = values[i].trim();
			if (!valueName.equals("")) {
				valueList.add(valueName);
			}
		}
		return valueList;
	}

	/**
	 * Each selected element is sent by its id under the "id" attribute.
	 */
	private List<ComplexIssueInputFieldValue> mapCompositeValueToValueAttributeList(FieldValue value) {
		final List<ComplexIssueInputFieldValue> valueList = new ArrayList<>();

		final FieldValue[] selectedValues = value.getComposite();

		for (int i = 0; i < selectedValues.length; i++) {
			final FieldValue v = selectedValues[i];
			final Map<String, Object> map = new HashMap<>();
			map.put(ID_ATTRIBUTE, v.getId());
			valueList.add(new ComplexIssueInputFieldValue(map));
		}

		return valueList;
	}

	/**
	 * "red, blue" becomes [{value:red},{value:blue}].
	 */
	private List<ComplexIssueInputFieldValue> mapScalarValueToValueAttributeList(FieldValue value) {
		final List<ComplexIssueInputFieldValue> valueList = new ArrayList<>();
		final String[] values = value.getScalar().split(",");
		for (int i = 0; i < values.length; i++) {
			String valueName = values[i].trim();
			if (!valueName.equals("")) {
				final Map<String, Object> map = new HashMap<>();
				map.put("value", valueName);
				valueList.add(new ComplexIssueInputFieldValue(map));
			}
		}
		return valueList;
	}

	/**
	 * Blank entries are dropped before nesting. A scalar with no non-blank entry leaves an empty
	 * list, and buildHierarchy then throws IndexOutOfBoundsException.
	 */
	private ComplexIssueInputFieldValue mapScalarValueToAttributeHierarchy(FieldValue value) {
		final String[] values = value.getScalar().split(",");
		final List<String> valueList = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			final String valueName = values[i].trim();
			if (!valueName.equals("")) {
				valueList.add(valueName);
			}
		}

		return buildHierarchy(valueList, 0);
	}

	/**
	 * Recurses one level per remaining entry. The last entry gets no "child" key.
	 */
	private ComplexIssueInputFieldValue buildHierarchy(final List<String> valueList, final int currentIndex) {
		final Map<String, Object> element = new HashMap<>();

		if (currentIndex == valueList.size() - 1) {
			element.put("value", valueList.get(currentIndex));
		} else {
			element.put("value", valueList.get(currentIndex));
			element.put("child", buildHierarchy(valueList, currentIndex + 1));
		}

		return new ComplexIssueInputFieldValue(element);
	}

	/**
	 * The attribute name is supplied by the caller: "id" for users, "name" for groups.
	 */
	private List<ComplexIssueInputFieldValue> mapScalarValueToAttributeInAList(FieldValue value, String attribute) {
		final List<ComplexIssueInputFieldValue> valueList = new ArrayList<>();
		final String[] values = value.getScalar().split(",");
		for (int i = 0; i < values.length; i++) {
			final String valueName = values[i].trim();
			if (!valueName.equals("")) {
				final Map<String, Object> map = new HashMap<>();
				map.put(attribute, valueName);
				valueList.add(new ComplexIssueInputFieldValue(map));
			}
		}
		return valueList;
	}

	/**
	 * "10000, 10001" becomes [{id:"10000"},{id:"10001"}], with the ids kept as strings.
	 */
	private List<ComplexIssueInputFieldValue> mapIdToIdAttributeInAList(FieldValue value) {
		final List<ComplexIssueInputFieldValue> valueList = new ArrayList<>();
		final String[] ids = value.getId().split(",");
		for (int i = 0; i < ids.length; i++) {
			String valueId = ids[i].trim();
			if (!valueId.equals("")) {
				final Map<String, Object> map = new HashMap<>();
				map.put(ID_ATTRIBUTE, valueId);
				valueList.add(new ComplexIssueInputFieldValue(map));
			}
		}
		return valueList;
	}



	/**
	 * An id of "-1" yields {value:"-1"}. Any other id yields {name: scalar}.
	 */
	private Map<String, Object> mapScalarValueToValueOrNameAttribute(FieldValue value) {
		final Map<String, Object> map = new HashMap<>();
		if (value.getId().equals("-1")) {
			map.put("value", value.getId());
		} else {
			map.put(NAME_ATTRIBUTE, value.getScalar());
		}

		return map;
	}

	/**
	 * Takes the id, whereas the users variant below puts the scalar under the same attribute.
	 */
	private Map<String, Object> mapScalarValueToIdAttribute(FieldValue value) {
		final Map<String, Object> map = new HashMap<>();
		map.put(ID_ATTRIBUTE, value.getId());
		return map;
	}

	private Map<String, Object> mapScalarValueToIdAttributeForUsers(FieldValue value) {
		final Map<String, Object> map = new HashMap<>();
		map.put(ID_ATTRIBUTE, value.getScalar());
		return map;
	}

	private Map<String, Object> mapScalarValueToNameAttribute(FieldValue value) {
		final Map<String, Object> map = new HashMap<>();
		map.put(NAME_ATTRIBUTE, value.getScalar());
		return map;
	}



	/**
	 * Builds {key: value id}.
	 */
	private Map<String, Object> mapIdValueToKeyAttribute(FieldValue value) {
		final Map<String, Object> map = new HashMap<>();
		map.put("key", value.getId());
		return map;
	}

	// ******************** attachments ***********************

	/**
	 * Method translates a collection of {@link Attachment}s to a collection of {@link AttachmentInput}s
	 */
	Collection<AttachmentInput> convertToJiraAttachments(final Collection<Attachment> sqAttachments) {
		// Makes one AttachmentInput per attachment, in iteration order, passing the name and
		// content stream through.
		final Collection<AttachmentInput> jiraAttachments = new ArrayList<>(sqAttachments.size());
		for (final Attachment attach : sqAttachments) {
			final AttachmentInput input = new AttachmentInput(attach.getName(), attach.getStreamContent());
			jiraAttachments.add(input);
		}

		return jiraAttachments;
	}

	// **************** commons ****************************

	private List<String> extractStringListFromFieldValue(final FieldValue value) {
		// Collects the scalars of the composite elements, as names for components, fix versions
		// and labels.
		final List<String> stringList = new ArrayList<>();
		for (int i = 0; i < value.getComposite().length; i++) {
			stringList.add(value.getComposite()[i].getScalar());
		}
		return stringList;
	}

	/**
	 * Collects the ids of the composite elements, used for affected versions.
	 */
	private List<String> extractIdListFromFieldValue(final FieldValue value) {
		final List<String> stringList = new ArrayList<>();
		for (int i = 0; i < value.getComposite().length; i++) {
			stringList.add(value.getComposite()[i].getId());
		}
		return stringList;
	}

	Version convert2Version(FieldValue value) {
		return null;
	}

	BasicUser convert2BasicUser(FieldValue value) {
		return null;
	}

	// returns true if at least one of the "timetracking" subvalues is not blank
	private boolean hasTimetrackerValue(FieldValue value) {
		for (FieldValue subvalue : value.getComposite()) {
			if (!StringUtils.isBlank(subvalue.getScalar())) {
				return true;
			}
		}
		return false;
	}


	private FieldInput createAnyInputOrNull(AdvancedIssue issue, String key, FieldValue value) {
		// ok, we have to look in the field scheme :(

		String currentScheme = issue.getCurrentScheme();
		Field theField = null;

		// Scans the project's fields for the issue's current scheme and keeps the first field
		// whose id equals the key.
		for (Field f : issue.getProject().getFieldScheme(currentScheme)) {
			if (f.getId().equals(key)) {
				theField = f;
				break;
			}
		}

		if (theField == null) {
			throw new BugTrackerLocalException("could not locate field with id '" +
				key +
				"' in scheme '" +
				issue.getCurrentScheme() +
				"'", null);
		}
		// now we have a field. We still have to decode it !
		String original = theField.getRendering().getInputType().getOriginal();

		FieldInput input = null;

		// Only one recognised original input type is handled: it is sent as its scalar when that
		// is not blank. Any other type is logged and yields null.
		if (original.equals(InputType.formatName("com.pyxis.greenhopper.jira:gh-epic-link"))) {
			String scalval = value.getScalar();

			if (!StringUtils.isBlank(scalval)) {
				input = new FieldInput(key, value.getScalar());
			}

		} else {
			LOGGER.info("could not process value of type 'any', for field id '" + key + "'");
		}

		return input;
	}
}
