/*
 * Maps Jira field type names to widget type constants and supplies extra rendering parameters for
 * each widget. The static block fills two lookup tables once, at class load: WIDGET_MAP from field
 * name to widget, and ADDITIONAL_PARAMS keyed by a widget name, a formatted field name or a raw
 * field name. getCorrespondingSquashWidget reads the first table. getAdditionalParams merges three
 * layers for an InputType: params for its widget name, then params for its original field name,
 * then project-bound search commands from getSpecialParams. The last layer reads the project key
 * from a thread-local holder, so callers must set that key on the current thread before asking for
 * assignee or epic link params.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion;

import java.util.HashMap;
import java.util.Map;

import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.DelegateCommands;

/**
 * This class takes care of the widget mapping stuffs : it maps Jira field types to Squash widget types and holds the
 * additional parameters used to render them.
 *
 */
class WidgetMapping {

	/**
	 * Field type name of the epic link field; it is used raw as a WIDGET_MAP key and, after
	 * InputType.formatName, as the name matched in getSpecialParams.
	 */
	public static final String GH_EPIC_LINK = "com.pyxis.greenhopper.jira:gh-epic-link";

	// a map associating jira types to Squash Widget types
	private static final Map<String, String> WIDGET_MAP;

	// a map holding parameters to be used to render a specific widget
	private static final Map<String, Map<String, String>> ADDITIONAL_PARAMS;

	/**
	 * Holds the project key per thread, so each thread sees only the key it set; getSpecialParams
	 * reads it but never sets it.
	 */
	private ThreadLocal<String> projectKeyHolder = new ThreadLocal<String>();

	static {

		// Both maps are private and written only in this block; afterwards the class only reads
		// them.
		WIDGET_MAP = new HashMap<String, String>();
		ADDITIONAL_PARAMS = new HashMap<String, Map<String, String>>();

		// Built-in fields are keyed by their plain field id and custom field types by their full
		// type key; any name absent here maps to InputType.UNKNOWN.
		WIDGET_MAP.put("issuetype", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put("duedate", InputType.DATE_PICKER);
		WIDGET_MAP.put("priority", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put("project", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put("attachment", InputType.FILE_UPLOAD);
		WIDGET_MAP.put("labels", InputType.FREE_TAG_LIST);
		WIDGET_MAP.put("components", InputType.TAG_LIST);
		WIDGET_MAP.put("versions", InputType.TAG_LIST);
		WIDGET_MAP.put("fixVersions", InputType.TAG_LIST);
		WIDGET_MAP.put("description", InputType.TEXT_AREA);
		WIDGET_MAP.put("environment", InputType.TEXT_AREA);
		WIDGET_MAP.put("reporter", InputType.TEXT_FIELD);
		WIDGET_MAP.put("summary", InputType.TEXT_FIELD);
		WIDGET_MAP.put("timetracking", InputType.TIMETRACKER);
		WIDGET_MAP.put("assignee", InputType.TEXT_FIELD);
		WIDGET_MAP.put("security", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put("parent", InputType.TEXT_FIELD);

		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:datetime", InputType.DATE_TIME);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:readonlyfield", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:float", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:url", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker", InputType.TEXT_FIELD); // means "user login here"
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:version", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:multiselect", InputType.MULTI_SELECT);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:project", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:textarea", InputType.TEXT_AREA);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:textfield", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes", InputType.CHECKBOX_LIST);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons", InputType.RADIO_BUTTON);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:select", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:importid", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:userpicker", InputType.TEXT_FIELD); // means "user login here"
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", InputType.CASCADING_SELECT);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:multiversion", InputType.TAG_LIST);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:datepicker", InputType.DATE_PICKER);
		WIDGET_MAP.put("com.atlassian.jira.plugin.system.customfieldtypes:labels", InputType.FREE_TAG_LIST);

		WIDGET_MAP.put("com.atlassian.jirafisheyeplugin:jobcheckbox", InputType.CHECKBOX);
		WIDGET_MAP.put("com.atlassian.jirafisheyeplugin:hiddenjobswitch", InputType.TEXT_FIELD);
		WIDGET_MAP.put("com.atlassian.jira.plugins.jira-importers-plugin:bug-importid", InputType.TEXT_FIELD);

		WIDGET_MAP.put("com.pyxis.greenhopper.jira:gh-sprint", InputType.DROPDOWN_LIST);
		WIDGET_MAP.put(GH_EPIC_LINK, InputType.TEXT_FIELD);

		/* --- configure params for selected widgets --- */

		// 1 - datepicker format
		Map<String, String> datepickerformat = new HashMap<String, String>(1);
		// The format is keyed by widget name, so every date picker widget gets it whatever field
		// it renders, such as duedate and the datepicker custom type.
		datepickerformat.put(InputType.FORMAT, "yyyy-MM-dd");
		ADDITIONAL_PARAMS.put(InputType.DATE_PICKER, datepickerformat);

		// 2 - jira textfield max length
		Map<String, String> jiraTextFieldParams = new HashMap<String, String>(1);
		jiraTextFieldParams.put(InputType.MAX_LENGTH, "255");

		// This entry is keyed by the formatted original field name, not by the widget name, so
		// only the custom text field type gets the 255 limit; other TEXT_FIELD widgets such as
		// summary do not.
		String escapedOriginalTextFieldName = InputType.formatName("com.atlassian.jira.plugin.system.customfieldtypes:textfield");
		ADDITIONAL_PARAMS.put(escapedOriginalTextFieldName, jiraTextFieldParams);

		// 3. enable resolution of reporter
		Map<String, String> reporterParams = new HashMap<String, String>(1);
		// The reporter command is built once, at class load, and does not depend on the project
		// key, unlike the commands in getSpecialParams.
		reporterParams.put(InputType.ONCHANGE, DelegateCommands.buildSearchReporterCommand().getCommand());
		ADDITIONAL_PARAMS.put("reporter", reporterParams);

	}

	ThreadLocal<String> getProjectKeyHolder() {
		return projectKeyHolder;
	}

	/**
	 * Replacing the holder replaces it for every thread; keys set on the old holder are no longer
	 * seen.
	 */
	void setProjectKeyHolder(ThreadLocal<String> projectKeyHolder) {
		this.projectKeyHolder = projectKeyHolder;
	}

	String getCorrespondingSquashWidget(String jiraName) {

		// if there is an entry for the role we got the widget, otherwise unknown

		String widgetName = WIDGET_MAP.get(jiraName);

		// Never returns null: "priority" yields DROPDOWN_LIST, while any unlisted name yields
		// UNKNOWN.
		return (widgetName != null) ? widgetName : InputType.UNKNOWN;

	}

	Map<String, String> getAdditionalParams(InputType inputType) {

		// A new map is built on each call, so callers can change the result without touching the
		// static tables.
		Map<String, String> finalParams = new HashMap<String, String>();

		Map<String, String> params;

		// the type-related params
		params = ADDITIONAL_PARAMS.get(inputType.getName());

		if (params != null) {
			finalParams.putAll(params);
		}

		// also the Jira type related params
		params = ADDITIONAL_PARAMS.get(inputType.getOriginal());

		// putAll overwrites keys already present, so field-level params replace widget-level ones,
		// and special params below replace both.
		if (params != null) {
			finalParams.putAll(params);
		}

		// and finally there are very specific use case which must be handled

		params = getSpecialParams(inputType.getOriginal());

		if (params != null) {
			finalParams.putAll(params);
		}

		return finalParams;

	}

	private Map<String, String> getSpecialParams(String name) {

		Map<String, String> toReturn;

		// assignee and epic link fields get a search command bound to the current project

		String projectKey = projectKeyHolder.get();
		
		// Only two names get a command, and each command is built from the thread's current
		// project key; the epic link name is compared in its formatted form, but "assignee" is
		// compared raw.
		if (name.equals("assignee")) {
			
			toReturn = new HashMap<String, String>(1);
			DelegateCommand searchCommand = DelegateCommands.buildSearchAssignableCommand(projectKey);
			toReturn.put(InputType.ONCHANGE, searchCommand.getCommand());
			

		} else if (name.equals(InputType.formatName(GH_EPIC_LINK))) {
			
			toReturn = new HashMap<String, String>(1);
			DelegateCommand searchCommand = DelegateCommands.buildSeachEpicCommand(projectKey);
			toReturn.put(InputType.ONCHANGE, searchCommand.getCommand());
			

		} else {

			// Returning null rather than an empty map tells getAdditionalParams there is nothing
			// to merge.
			toReturn = null;

		}

		return toReturn;
	}

}
