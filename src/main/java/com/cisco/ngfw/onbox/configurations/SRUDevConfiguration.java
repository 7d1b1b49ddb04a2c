/*
 * Registers mock SRU unpacker, SRU bootstrap and LSP bootstrap beans, along with the concrete
 * external intrusion repository API, whenever the dev or cloudmgr profile is active.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPI;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPIImpl;
import com.cisco.ngfw.onbox.lsp.bootstrap.LSPBootstrap;
import com.cisco.ngfw.onbox.lsp.bootstrap.LSPBootstrapMockData;
import com.cisco.ngfw.onbox.sru.bootstrap.SRUBootstrap;
import com.cisco.ngfw.onbox.sru.bootstrap.SRUBootstrapMockData;
import com.cisco.ngfw.onbox.sru.service.MockSRUUnpacker;
import com.cisco.ngfw.onbox.sru.service.SRUUnpacker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile({ "dev", "cloudmgr" })
public class SRUDevConfiguration {

    @Bean
    public SRUUnpacker getSRUUnpacker() {
        return new MockSRUUnpacker();
    }

    @Bean
    public SRUBootstrap getSRUBootstrap() {
        return new SRUBootstrapMockData();
    }

    @Bean
    public ExternalIntrusionRepositoryAPI externalIntrusionRepositoryAPI() {
        return new ExternalIntrusionRepositoryAPIImpl();
    }

    // @Primary makes this mock win over any other LSPBootstrap bean, and @Profile("!test") leaves
    // it out when the test profile is also active.
    @Bean
    @Primary
    @Profile("!test")
    public LSPBootstrap getLSPBootstrap() {
        return new LSPBootstrapMockData();
    }
}
