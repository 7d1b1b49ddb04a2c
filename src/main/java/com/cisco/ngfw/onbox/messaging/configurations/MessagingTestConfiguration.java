package com.cisco.ngfw.onbox.messaging.configurations;

import com.cisco.ngfw.onbox.messaging.client.NGFWMessagingClient;
import com.cisco.ngfw.onbox.messaging.client.NGFWMessagingClientMock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Configuration class to instantiate NGFWMessagingClient implementation. This class is tagged to support "test"
 * environment [where tests are run] and as such it ends up instantiating mock implementation of the NGFWMessagingClient.
 * Any component that needs functional messaging clients can have dependency on
 * {@link com.cisco.ngfw.onbox.messaging.api.MessagingClient}
 */
@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("test")
public class MessagingTestConfiguration {

    /**
     * Under the test profile, tests get the mock, so no ZeroMQ sockets or peer device are needed.
     */
    @Bean
    public NGFWMessagingClient getNGFWMessagingClient() {
        return new NGFWMessagingClientMock();
    }
}
