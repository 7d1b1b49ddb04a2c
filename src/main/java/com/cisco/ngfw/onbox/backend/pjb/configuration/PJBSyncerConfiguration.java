/*
 * Spring configuration that component-scans the whole pjb package tree and registers its annotated
 * classes as beans.
 */
package com.cisco.ngfw.onbox.backend.pjb.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox.backend.pjb")
public class PJBSyncerConfiguration {
}
