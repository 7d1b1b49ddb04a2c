/*
 * Active only under the test profile, this configuration scans the broader onbox package tree
 * rather than just pjb, and adds an EncryptionKeyMockData bean.
 */
package com.cisco.ngfw.onbox.backend.pjb.configuration;

import com.cisco.ngfw.onbox.utils.security.EncryptionKeyMockData;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox")
@Profile("test")
public class PJBSyncerTestConfiguration {
    @Bean
    public EncryptionKeyMockData getEncryptionKeyMockData() {
        return new EncryptionKeyMockData();
    }
}
