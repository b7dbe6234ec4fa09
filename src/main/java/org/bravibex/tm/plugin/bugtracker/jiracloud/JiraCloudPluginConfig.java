package org.bravibex.tm.plugin.bugtracker.jiracloud;

import jiracloud.javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.InitDestroyAnnotationBeanPostProcessor;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.LicenseValidator;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.service.ValidationService;

/**
 * The Spring configuration that the host loads: the plug-in's components, its messages and its licence validator.
 * The host supplies the plugins path property ("squash.path.plugins-path") and an ActivatedUsersCounter.
 */
@Configuration
@ComponentScan("org.bravibex.tm.plugin.bugtracker.jiracloud")
@EnableScheduling
public class JiraCloudPluginConfig {

	@Bean
	public MessageSource jiraCloudConnectorMessageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBasename("jiracloud-messages");
		messageSource.setDefaultEncoding("UTF-8");
		return messageSource;
	}

	/**
	 * Spring does not know the relocated PostConstruct, so it is registered here: JiraCloudConnector.init() hands the
	 * connector's client to its converter.
	 */
	@Bean
	public static InitDestroyAnnotationBeanPostProcessor jiraCloudPostConstructProcessor() {
		// Declared static so that Spring can create this post-processor before the configuration
		// class itself, as it must for any BeanPostProcessor declared by a @Bean method.
		InitDestroyAnnotationBeanPostProcessor processor = new InitDestroyAnnotationBeanPostProcessor();
		processor.setInitAnnotationType(PostConstruct.class);
		return processor;
	}

	/**
	 * The validator gets the ValidationService component that the scan of this package finds.
	 */
	@Bean
	public LicenseValidator licenseValidator(ValidationService validationService) {
		return new LicenseValidator(validationService);
	}
}
