/*
 * Test-profile configuration that inherits every bean of RepositoryTestConfiguration, including
 * the in-memory Neo4j setup and all of its mocks, and adds a real CloudNotificationListener on
 * top.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.licensing.handlers.CloudNotificationListener;

import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * This class is overriding the RepositoryTestConfiguration so I can provide different runtime components
 * to the spring context.
 **/
@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("test")
@EnableAspectJAutoProxy
@EnableTransactionManagement(mode = AdviceMode.PROXY)
public class SmartLicensingTestConfiguration extends RepositoryTestConfiguration {

    /**
     * The explicit name cloudNotificationListener lets callers look up this instance by name.
     */
    @Bean(name = "cloudNotificationListener")
    public CloudNotificationListener getCloudNotificationListener() {
        return new CloudNotificationListener();
    }

}
