package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.lsp.bootstrap.LSPBootstrap;
import com.cisco.ngfw.onbox.lsp.bootstrap.LSPBootstrapMockData;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

/**
 * This is the Spring Configuration class for the those Beans which needs its behaviours to be different between the dev environment and production
 *
 */
@Configuration
@Profile({ "dev", "cloudmgr" })
public class SRUDevConfiguration {

       // Primary makes this mock win over the real LSPBootstrap bean under the dev or cloudmgr
       // profiles, except when test is also active.
       @Bean
        @Primary
        @Profile("!test")
        public LSPBootstrap getLSPBootstrap() {
            return new LSPBootstrapMockData();
        }
}
