/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.bugtracker.advanceddomain;

import java.util.HashMap;
import java.util.Map;

/**
 * The widget the host draws for a field: its name, the tracker's own type (formatted with
 * formatName) and the data type, plus widget parameters in the configuration map.
 */
public class InputType {

	public static final String DROPDOWN_LIST = "dropdown_list";
	public static final String DATE_PICKER = "date_picker";
	public static final String FILE_UPLOAD = "file_upload";
	public static final String FREE_TAG_LIST = "free_tag_list";
	public static final String TAG_LIST = "tag_list";
	public static final String TEXT_AREA = "text_area";
	public static final String TEXT_FIELD = "text_field";
	public static final String TIMETRACKER = "timetracker";
	public static final String DATE_TIME = "date_time";
	public static final String MULTI_SELECT = "multi_select";
	public static final String CHECKBOX_LIST = "checkbox_list";
	public static final String RADIO_BUTTON = "radio_button";
	public static final String CASCADING_SELECT = "cascading_select";
	public static final String CHECKBOX = "checkbox";
	public static final String UNKNOWN = "unknown";

	public static final String FORMAT = "format";
	public static final String MAX_LENGTH = "max-length";
	public static final String ONCHANGE = "onchange";

	private final String name;
	private final String original;
	private final String dataType;
	private final Map<String, String> configuration = new HashMap<>();

	public InputType(String name, String original, String dataType) {
		this.name = name;
		this.original = formatName(original);
		this.dataType = dataType;
	}

	/**
	 * Every character that is not a letter, digit, '_' or '-' becomes '_'.
	 */
	public static String formatName(String name) {
		return name.replaceAll("[^\\p{L}\\p{Nd}_-]", "_");
	}

	public String getName() {
		return name;
	}

	public String getOriginal() {
		return original;
	}

	public String getDataType() {
		return dataType;
	}

	/**
	 * The live map: changes to it change the widget parameters.
	 */
	public Map<String, String> getConfiguration() {
		return configuration;
	}
}
