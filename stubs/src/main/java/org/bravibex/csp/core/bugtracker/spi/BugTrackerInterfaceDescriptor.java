/* Stand-in for the host's API (the test-management application that loads the plug-in): plain interface, called members only. */
package org.bravibex.csp.core.bugtracker.spi;

/**
 * Labels of the host's report form and issue table.
 */
public interface BugTrackerInterfaceDescriptor {

	String getReportPriorityLabel();

	String getReportAssigneeLabel();

	String getReportSummaryLabel();

	String getReportDescriptionLabel();

	String getTableStatusHeader();
}
