/*
 * Supplies the localized labels and table headers for the Jira Cloud bug tracker screens, plus two
 * flags saying that rich descriptions and rich comments are supported. Every label getter reads a
 * fixed message key from the injected message source, with no arguments, in the locale last given
 * to setLocale. setLocale should therefore run before any label is read, or the lookups get a null
 * locale.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;

@Component public class JiraCloudBugTrackerInterfaceDescriptor implements BugTrackerInterfaceDescriptor {

	/**
	 * The locale to use.
	 */
	private Locale locale;

	/**
	 * Selects the MessageSource bean named jiraCloudConnectorMessageSource, the bundle that holds
	 * every key read below.
	 */
	@Inject
	@Named("jiraCloudConnectorMessageSource") private MessageSource messageSource;

	/**
	 * The stored locale is shared by all later lookups on this component, which Spring creates as
	 * a single instance by default, so a change here affects every caller.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	protected Locale getLocale() {
		return this.locale;
	}

	/**
	 * Fixed value with no configuration: descriptions are always declared as rich text.
	 */
	public boolean getSupportsRichDescription() {
		return true;
	}

	/**
	 * Fixed value: comments are always declared as rich text as well.
	 */
	public boolean getSupportsRichComment() {
		return true;
	}

	/**
	 * @see org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor#getReportPriorityLabel()
	 */

	@Override public String getReportPriorityLabel() {
		// Null is passed as the message arguments, so no placeholders are filled; a key absent
		// from the bundle makes getMessage throw NoSuchMessageException.
		return messageSource.getMessage("interface.report.priority.label", null, this.getLocale());
	}

	/**
	 * Same lookup pattern as the other report labels, without the Override marker.
	 */
	public String getReportVersionLabel() {
		return messageSource.getMessage("interface.report.version.label", null, this.getLocale());
	}

	@Override public String getReportAssigneeLabel() {
		return messageSource.getMessage("interface.report.assignee.label", null, this.getLocale());
	}

	public String getReportCategoryLabel() {
		return messageSource.getMessage("interface.report.category.label", null, this.getLocale());
	}

	/**
	 * @see org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor#getReportSummaryLabel()
	 */

	@Override public String getReportSummaryLabel() {
		return messageSource.getMessage("interface.report.summary.label", null, this.getLocale());
	}

	/**
	 * @see org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor#getReportDescriptionLabel()
	 */

	@Override public String getReportDescriptionLabel() {
		return messageSource.getMessage("interface.report.description.label", null, this.getLocale());
	}

	public String getReportCommentLabel() {
		return messageSource.getMessage("interface.report.comment.label", null, this.getLocale());
	}

	/**
	 * Keys under interface.report.lists give the text used when the version, category or assignee
	 * list is empty.
	 */
	public String getEmptyVersionListLabel() {
		return messageSource.getMessage("interface.report.lists.emptyversion.label", null, this.getLocale());
	}

	public String getEmptyCategoryListLabel() {
		return messageSource.getMessage("interface.report.lists.emptycategory.label", null, this.getLocale());
	}

	public String getEmptyAssigneeListLabel() {
		return messageSource.getMessage("interface.report.lists.emptyassignee.label", null, this.getLocale());
	}

	/**
	 * Table headers from here on are each read from an interface.table key.
	 */
	public String getTableIssueIDHeader() {
		return messageSource.getMessage("interface.table.issueid.header", null, this.getLocale());
	}

	public String getTableSummaryHeader() {
		return messageSource.getMessage("interface.table.summary.header", null, this.getLocale());
	}

	public String getTablePriorityHeader() {
		return messageSource.getMessage("interface.table.priority.header", null, this.getLocale());
	}

	/**
	 * @see org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor#getTableStatusHeader()
	 */

	@Override public String getTableStatusHeader() {
		return messageSource.getMessage("interface.table.status.header", null, this.getLocale());
	}

	public String getTableDescriptionHeader() {
		return messageSource.getMessage("interface.table.description.header", null, this.getLocale());
	}

	public String getTableAssigneeHeader() {
		return messageSource.getMessage("interface.table.assignee.header", null, this.getLocale());
	}

	public String getTableReportedInHeader() {
		return messageSource.getMessage("interface.table.reportedin.header", null, this.getLocale());
	}

	/**
	 * Uses the interface.table.null.assignee.label key, unlike the header getters above.
	 */
	public String getTableNoAssigneeLabel() {
		return messageSource.getMessage("interface.table.null.assignee.label", null, this.getLocale());
	}
}
