/*
 * Spring configuration for the importer context. It scans components under com.cisco.ngfw.onbox,
 * except names matching the rest-package regex, with proxy-based transactions and AspectJ-style
 * aspects enabled.
 */
package com.cisco.ngfw.onbox.importer.configurations;

import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Loaded only while the db or production profile is active.
 */
@Configuration
// Enable transaction management (required annotation when using @Transaction)
@EnableTransactionManagement(mode = AdviceMode.PROXY)
// Enable ability to apply aspects (AspectJ)
@EnableAspectJAutoProxy
@ComponentScan(value = "com.cisco.ngfw.onbox", excludeFilters = {@ComponentScan.Filter(type = FilterType.REGEX, pattern = "com.cisco.ngfw.onbox.rest.*")})
@Profile({"db", "production"})
public class ImporterConfiguration {
}
