/*
 * Under the "test" profile, pulls in the two imported configuration classes so their beans join
 * the context; the class declares no beans of its own.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.configurations.Neo4jImplTestConfiguration;
import com.cisco.ngfw.onbox.backend.repositories.configurations.FrameworkConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@Configuration
@Import(value = {Neo4jImplTestConfiguration.class, FrameworkConfiguration.class})
@Profile("test")
public class Snort3IntrusionTestConfiguration {
}
