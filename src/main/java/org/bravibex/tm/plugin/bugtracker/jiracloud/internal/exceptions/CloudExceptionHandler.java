/*
 * Turns errors from the Jira REST client into the bugtracker's own exception types, with messages
 * translated for the current thread's locale. Each factory method looks up a key from
 * SquashMessageKeys in the injected message source and wraps the resulting text.
 * handleRestException is the main entry. When the cause is not a UniformInterfaceException, it
 * picks a message by HTTP status. Otherwise it joins the error collection messages, each passed
 * through _translateNativeMessage, and hands the result to handleUniformException. A 401 in either
 * path becomes a missing-credentials exception.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import jiracloud.com.atlassian.jira.rest.client.api.RestClientException;
import jiracloud.com.atlassian.jira.rest.client.api.domain.util.ErrorCollection;
import jiracloud.com.sun.jersey.api.client.UniformInterfaceException;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.csp.core.bugtracker.core.ProjectNotFoundException;

/**
 * Translates Jira Cloud client errors into Squash bugtracker exceptions.
 */
@Component("jiraCloudExceptionHandler")
public class CloudExceptionHandler {

	@Inject
	@Named("jiraCloudConnectorMessageSource")
	private MessageSource messageSource;


	/**
	 * Used with find(), so this text may appear anywhere in a message; group 1 captures the user
	 * name between the quotes.
	 */
	private static final Pattern USER_NOT_FOUND_PATTERN = Pattern.compile("User '(.*)' was not found in the system.");

	/**
	 * Returns the locale that Spring binds to the calling thread, so translations follow the
	 * request being handled.
	 */
	private Locale getLocale() {
		return LocaleContextHolder.getLocale();
	}

	public BugTrackerRemoteException genericError(Exception ex) {

		String translation = messageSource.getMessage(SquashMessageKeys.UNKNOWN_EXCEPTION, null, getLocale());

		// The translated prefix and the exception's own message are joined with no separator, and
		// the new exception takes the cause of ex rather than ex itself.
		return new BugTrackerRemoteException(translation + ex.getMessage(), ex.getCause());
	}

	public BugTrackerRemoteException genericError(Exception ex, String specificMessage) {

		String translation = messageSource.getMessage(SquashMessageKeys.UNKNOWN_EXCEPTION, null, getLocale());

		return new BugTrackerRemoteException(translation + specificMessage, ex.getCause());
	}

	public ProjectNotFoundException projectNotFound(JiraProjectNotFound exception) {
		String projectIdentifier = exception.getProjectIdentifier();

		String translation = messageSource.getMessage(SquashMessageKeys.PROJECT_NOT_FOUND,
				new Object[] { projectIdentifier }, getLocale());

		// The identifier fills argument {0} of the not-found message.
		return new ProjectNotFoundException(translation, null);
	}

	public BugTrackerRemoteException numberConversionFailure(NumberConversionException exception) {
		String expression = exception.getValue();
		String translation = messageSource.getMessage(SquashMessageKeys.NUMBER_CONVERSION, new Object[] { expression },
				getLocale());
		return new BugTrackerRemoteException(translation, null);
	}

	public BugTrackerNoCredentialsException wrongCredentials(Throwable cause) {
		String message = messageSource.getMessage(SquashMessageKeys.WRONG_CREDENTIALS, null, getLocale());
		return new BugTrackerNoCredentialsException(message, cause);
	}

	public BugTrackerRemoteException handleUniformException(UniformInterfaceException ex, String defaultMessage) {

		// TODO : complete the management of http error codes
		Integer statusCode = ex.getResponse().getClientResponseStatus().getStatusCode();
		BugTrackerRemoteException resultingException;
		// Only 401 is handled on its own; every other status falls back to a generic error that
		// carries defaultMessage.
		switch (statusCode) {
		case 401:
			resultingException = wrongCredentials(ex);
			break;

		default:
			resultingException = genericError(ex, defaultMessage);
			break;
		}

		return resultingException;
	}

	public BugTrackerRemoteException handleRestException(RestClientException exception) {
		Throwable cause = exception.getCause();
		// it is understandable that we want to provide user friendly error messages but if they cannot
		// be translated then we will end up providing the jira message anyway.
		if (!UniformInterfaceException.class.isAssignableFrom(cause.getClass())) {
			// The status code is read from the client exception itself, because there is no
			// UniformInterfaceException to ask.
			if (exception.getStatusCode().get() == 401) {
				return wrongCredentials(exception);
			} else if (exception.getStatusCode().get() == 404) {
				String notFoundMessage = messageSource.getMessage(SquashMessageKeys.ISSUE_NOT_FOUND, null, getLocale());
				String translation = messageSource.getMessage(SquashMessageKeys.UNKNOWN_EXCEPTION, null, getLocale());
				// Joins the generic prefix and the not-found text with one space; unlike
				// genericError, this exception keeps the original exception as its cause.
				String errorMessage = String.format("%s %s", translation, notFoundMessage);
				return new BugTrackerRemoteException(errorMessage, exception);
			} else {
				return genericError(exception);
			}
		}

		// For example, collections holding "Not a valid URL" and "x" give the translated
		// invalid-URL text, a space, "x" and a trailing space as the default message.
		StringBuilder messageBuilder = createErrorMessageBuilder(exception);
		return handleUniformException((UniformInterfaceException) cause, messageBuilder.toString());
	}

	private StringBuilder createErrorMessageBuilder(RestClientException exception) {
		StringBuilder builder = new StringBuilder();
		
		for (ErrorCollection errorCollection : exception.getErrorCollections()) {
			for (String message : errorCollection.getErrorMessages()) {
				
				// Each message is translated on its own before joining, so Jira text that matches
				// no pattern is kept as it is.
				message = _translateNativeMessage(message);			
				builder.append(message+" ");
				
			}				
		}
		
		return builder;
		
	}

	private String _translateNativeMessage(String original) {
		
		String translation;
		Matcher matcher;
		
		// Checks run in order and the first match wins; the user check uses find, while the others
		// use matches, which needs the whole message to fit the pattern.
		if (original == null){
			translation = null;
		}
		else if ((matcher = USER_NOT_FOUND_PATTERN.matcher(original)).find()){
			// Example: "User 'abc' was not found in the system." passes abc as argument {0} of the
			// user-not-found message.
			String username = matcher.group(1);
			translation = messageSource.getMessage(SquashMessageKeys.USER_NOT_FOUND, new Object[]{username}, getLocale());
		}
		else if (original.matches(JiraMessage.INVALID_URL)){
			translation = messageSource.getMessage(SquashMessageKeys.INVALID_URL, null, getLocale());
		}
		else if (original.matches(JiraMessage.INVALID_OPTION_ID)){
			// Errors about an option id and about an option value share one translation.
			translation = messageSource.getMessage(SquashMessageKeys.INVALID_OPTION, null, getLocale());
		}
		else if (original.matches(JiraMessage.INVALID_OPTION_VALUE)){
			translation = messageSource.getMessage(SquashMessageKeys.INVALID_OPTION, null, getLocale());
		}
		else if (original.matches(JiraMessage.OPTION_NONE)){
			translation = messageSource.getMessage(SquashMessageKeys.OPTION_NONE, null, getLocale());
		}
		else{
			translation = original;
		}
		
		return translation;
		
	}

	/**
	 * 
	 * Keys of i18n messages
	 * 
	 */
	private interface SquashMessageKeys {
		String MANDATORY_SUMMARY_REQUIRED = "exception.squash.validation.mandatory.summary";
		String UNKNOWN_EXCEPTION = "exception.squash.unknownexception";
		String WRONG_CREDENTIALS = "exception.squash.accessdenied";
		String INVALID_TOKEN = "exception.squash.invalidtoken";
		String OPERATION_DENIED = "exception.squash.operationdenied";
		String ISSUE_NOT_FOUND = "exception.squash.notfound.issue";
		String PROJECT_NOT_FOUND = "exception.squash.notfound.project";
		String NUMBER_CONVERSION = "exception.squash.number.conversion";
		String USER_NOT_FOUND = "exception.squash.notfound.user";
		String INVALID_URL = "exception.squash.invalidurl";
		String INVALID_OPTION = "exception.squash.invalidoption";
		String OPTION_NONE = "exception.squash.optionnone";

	}

	/**
	 * 
	 * Jira messages which must be intercepted.
	 * 
	 */
	private interface JiraMessage{
		
		/**
		 * These are regular expressions for String.matches, so each must match a whole message;
		 * INVALID_URL has no wildcard and matches only that exact text.
		 */
		String INVALID_URL = "Not a valid URL";
		String INVALID_OPTION_ID = "Option id .* is not valid";
		String INVALID_OPTION_VALUE = "Option value .* is not valid";
		String OPTION_NONE = "Impossible de modifier l'option .*";
		
	}

}
