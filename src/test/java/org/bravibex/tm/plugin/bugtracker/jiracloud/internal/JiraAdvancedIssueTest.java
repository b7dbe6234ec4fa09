/*
 * Checks that setComment appends a step comment to the description after a blank line, dropping
 * the "#" and "|" marks and spacing out the "--" around italic text.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JiraAdvancedIssueTest {

	@Test
	void commentIsAppendedWithoutStepMarksAndWithSpacedItalics() {
		JiraAdvancedIssue issue = new JiraAdvancedIssue();
		issue.setDescription("Steps");

		issue.setComment("# 1 | Open the page | --Login page-- | --écran vide--");

		assertEquals("Steps\n\n1 Open the page -- Login page -- -- écran vide --", issue.getDescription());
	}
}
