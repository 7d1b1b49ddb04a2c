/*
 * Spring configuration root that loads four classpath property files, imports three XML bean
 * definition files, and scans the com.cisco.sensor and com.cisco.smx packages for components.
 */
package com.cisco.sensor;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@Configuration
@PropertySources({
	// Spring applies these in order, so a key defined in more than one file takes its value from
	// the later file.
	@PropertySource("classpath:sensor-eventing-env.properties"),
	@PropertySource("classpath:sensor-eventing.properties"),
	@PropertySource("classpath:sensor-eventing-config.properties"),
	@PropertySource("classpath:sensor-eventing-jdbc.properties"),
})
@ImportResource({
	"classpath:engine-sensor-onbox.xml", 
	"classpath:engine-sensor-onbox-dev.xml",
	"classpath:engine-sensor-onbox-production.xml"    
})
@ComponentScan({"com.cisco.sensor", "com.cisco.smx"})
public class EventingConfiguration
{

}
