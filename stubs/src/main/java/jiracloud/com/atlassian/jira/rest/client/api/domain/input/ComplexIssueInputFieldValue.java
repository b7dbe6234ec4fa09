/* Stand-in for the Jira REST Java client (not served): a field value written as a JSON object. */
package jiracloud.com.atlassian.jira.rest.client.api.domain.input;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComplexIssueInputFieldValue {

	private final Map<String, Object> valuesMap;

	public ComplexIssueInputFieldValue(Map<String, Object> valuesMap) {
		this.valuesMap = valuesMap;
	}

	public static ComplexIssueInputFieldValue with(String key, Object value) {
		Map<String, Object> valuesMap = new LinkedHashMap<>();
		valuesMap.put(key, value);
		return new ComplexIssueInputFieldValue(valuesMap);
	}

	public Map<String, Object> getValuesMap() { return valuesMap; }
}
