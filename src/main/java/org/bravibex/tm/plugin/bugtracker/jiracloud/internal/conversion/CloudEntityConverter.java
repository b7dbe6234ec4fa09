/*
 * Gives the bug-tracker plugin one entry point for converting between Jira Cloud REST client types
 * and the tracker's own project, issue, field and attachment types. Each method passes its
 * arguments unchanged to one of two injected converters and returns that converter's result.
 * Values read from Jira go to the Jira-to-tracker converter, while issue and attachment inputs
 * bound for Jira go to the reverse converter. The client given to setJiraClient is forwarded only
 * to the Jira-to-tracker converter.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Permission;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.AttachmentInput;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInput;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.JiraClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.CloudExceptionHandler;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.NumberConversionException;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.BasicEntity;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CloudEntityConverter {

    @Inject
    private CloudExceptionHandler exceptionHandler;
    
    @Inject
    private JiraCloudToSquashEntityConverter j2Sconverter;
    
    @Inject
    private SquashToJiraCloudEntityConverter s2Jconverter;
    
    
    /**
     * Only the Jira-to-tracker converter receives the client; the reverse converter is never given
     * one here.
     */
    public void setJiraClient(JiraClient client){
        j2Sconverter.setJiraClient(client);
    }

    public AdvancedProject jira2SquashProject(CimProject jiraProject, Permission userPickerPermission) {
        return j2Sconverter.jira2SquashProject(jiraProject, userPickerPermission);
    }

    public AdvancedIssue jira2SquashIssue(Issue jiraIssue) {
      return j2Sconverter.jira2SquashIssue(jiraIssue);
    }
   
    public List<AdvancedIssue> jira2SquashIssues(Iterable<Issue> jiraIssues) {
        return j2Sconverter.jira2SquashIssues(jiraIssues);
    }

    /**
     * The type name is passed through with the entities, so the same entity list can be labelled
     * differently depending on the caller's argument.
     */
    public FieldValue convertToEpicCompositeFieldValue(Iterable<? extends BasicEntity> entities, String typename) {
        return j2Sconverter.convertToEpicCompositeFieldValue(entities, typename);
    }

    public FieldValue convertToUserCompositeFieldValue(Iterable<BasicUser> users) {
        return j2Sconverter.convertToUserCompositeFieldValue(users);
    }

    /**
     * The declared NumberConversionException comes from the delegate and propagates to the caller
     * without being caught here.
     */
    public IssueInput squash2jiraIssue(AdvancedIssue issue, long issueTypeId) throws NumberConversionException {
        return s2Jconverter.squash2jiraIssue(issue, issueTypeId);
    }

    public AdvancedProject createReadOnlyProjectStub(String schemeName, BugTrackerInterfaceDescriptor descriptor) {
        return j2Sconverter.createReadOnlyProjectStub(schemeName, descriptor);
    }

    /**
     * Runs in the tracker-to-Jira direction, like squash2jiraIssue, so it uses the converter that
     * never received a Jira client.
     */
    public Collection<AttachmentInput> convertToJiraAttachments(Collection<Attachment> sqAttachments) {
        return s2Jconverter.convertToJiraAttachments(sqAttachments);
    }

}
