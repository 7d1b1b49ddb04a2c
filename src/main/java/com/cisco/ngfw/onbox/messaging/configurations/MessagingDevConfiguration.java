/*
 * Under the dev Spring profile, supplies the canned-reply mock as the NGFWMessagingClient bean, so
 * no peer or ZeroMQ socket is needed.
 */
package com.cisco.ngfw.onbox.messaging.configurations;

import com.cisco.ngfw.onbox.messaging.client.NGFWMessagingClient;
import com.cisco.ngfw.onbox.messaging.client.NGFWMessagingClientMock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile({"dev"})
public class MessagingDevConfiguration {

    @Bean
    public NGFWMessagingClient getNGFWMessagingClient(){
        return new NGFWMessagingClientMock();
    }
}
