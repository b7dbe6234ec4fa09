package org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator;

import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.CONTEXT;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.JIRA;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceTest {

	private record Run(int status, String output) {
	}

	/**
	 * Uses the same java binary and class path as this JVM. Stderr is merged into stdout so
	 * messages from either stream reach the assertions.
	 */
	private static Run example(Path plugins) throws Exception {
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "standin.host.HostExample", JIRA.getUrl(), "basic", "alice@example.com",
				"alice-api-token", "licence", plugins.toString()).redirectErrorStream(true).start();
		// Output is read to the end before waiting, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A run longer than 60 seconds fails with whatever output was captured.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
		return new Run(process.exitValue(), output);
	}

	@Test
	void noLicenceOrARefusedOneShutsTheApplicationDown(@TempDir Path plugins) throws Exception {
		// In this JVM, with no licence loaded, the validator has no basic licence info.
		assertNull(CONTEXT.getBean(LicenseValidator.class).getBasicLicenseInfo());

		Run none = example(plugins);
		assertNotEquals(0, none.status(), none.output());
		assertTrue(none.output().contains("You do not have any license"), none.output());

		// Any text in license/squash-tm.lic is enough to get past the no-licence check and reach a
		// refused licence instead.
		Files.createDirectories(plugins.resolve("license"));
		Files.writeString(plugins.resolve("license/squash-tm.lic"), "licence text");
		Run refused = example(plugins);
		assertNotEquals(0, refused.status(), refused.output());
		assertTrue(refused.output().contains("The license is not valid for the plugin jiracloud"), refused.output());
		assertFalse(refused.output().contains("You do not have any license"), refused.output());
	}
}
