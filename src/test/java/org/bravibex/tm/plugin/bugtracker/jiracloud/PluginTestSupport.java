package org.bravibex.tm.plugin.bugtracker.jiracloud;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.BasicAuthenticationCredentials;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.service.license.ActivatedUsersCounter;

import standin.jira.JiraStandIn;

/**
 * What the tests share: the Jira stand-in, started once for the test JVM, and the plug-in's Spring context, loaded as
 * the host loads it.
 */
public final class PluginTestSupport {

	/**
	 * Declared before CONTEXT because static fields initialize in text order, and loadPlugin reads
	 * JIRA's URL.
	 */
	public static final JiraStandIn JIRA = JiraStandIn.start(0);

	public static final String ALICE = "alice@example.com";
	public static final String ALICE_TOKEN = "alice-api-token";
	public static final String ALICE_ID = "5b10ac8d82e05b22cc7d4ef5";
	public static final String BOB = "bob@example.com";
	public static final String BOB_TOKEN = "bob-api-token";
	public static final String BOB_ID = "5b109f2e9729b51b54dc274d";

	public static final AnnotationConfigApplicationContext CONTEXT = loadPlugin();

	private PluginTestSupport() {

	}

	private static AnnotationConfigApplicationContext loadPlugin() {
		System.setProperty("jiracloud.oauth2.gateway", JIRA.getUrl());
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The host normally supplies this bean. Here a counter that always answers 1 takes its
		// place.
		context.registerBean(ActivatedUsersCounter.class, () -> () -> 1);
		context.register(JiraCloudPluginConfig.class);
		context.refresh();
		return context;
	}

	/**
	 * A new connector on the stand-in, authenticated with the given credentials: each connector call closes its client,
	 * so the host authenticates again before the next one.
	 */
	public static AdvancedBugTrackerConnector connector(AuthenticationProtocol protocol, Credentials credentials) {
		AdvancedBugTrackerConnector connector = CONTEXT.getBean(AdvancedBugTrackerConnector.class);
		connector.setBugTracker(new BugTracker(JIRA.getUrl(), "jira-cloud", protocol));
		connector.authenticate(credentials);
		return connector;
	}

	/** A new connector authenticated as Basic with an email and its API token. */
	public static AdvancedBugTrackerConnector connector(String email, String apiToken) {
		return connector(AuthenticationProtocol.BASIC_AUTH, new BasicAuthenticationCredentials(email, apiToken.toCharArray()));
	}
}
