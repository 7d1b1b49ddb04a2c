package com.cisco.ngfw.onbox.backend.configurations;

import com.cisco.ngfw.onbox.backend.repositories.auth.NGFWUserMgmt;
import com.cisco.ngfw.onbox.backend.repositories.auth.NGFWUserMgmtMockImpl;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.UserDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.UserDbEventHandlerMock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Spring configuration for handling authentication in a development environment
 *
 */
@Configuration
@ComponentScan({"com.cisco.ngfw.onbox"})
@Profile({"dev", "cloudmgr", "test"})
public class AAARepositoryDevConfiguration {
    /**
     * Initializes functionality to handle user authentication with a Development mock implementation
     * @return mock NGFWUserMgmt instance
     */
    @Bean(name = "NGFWUserMgmt")
    public NGFWUserMgmt getNGFWUserMgmt() {
        // Returns a mock under the same bean name as the production beans, so injection points
        // named "NGFWUserMgmt" resolve to it under the dev, cloudmgr and test profiles.
        return new NGFWUserMgmtMockImpl();
    }

    /**
     * Initializes functionality to handle user database events with a Development mock implementation
     * @return mock UserDbEventHandler instance
     */
    @Bean(name = "userDbEventHandler")
    public UserDbEventHandler getUserDbEventHandler() {
        // Only this configuration defines a userDbEventHandler bean; under other profiles it has
        // to come from elsewhere.
        return new UserDbEventHandlerMock();
    }
}
