/*
 * Empty Spring configuration, active only under the production profile; it defines no beans.
 */
package com.cisco.ngfw.onbox.messaging.configurations;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("production")
public class MessagingProductionConfiguration {
}
