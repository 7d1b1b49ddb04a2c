/*
 * Active only under the test profile, this registers two beans built with their no-argument
 * constructors, on top of whatever the imported framework configuration defines.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.repositories.configurations.FrameworkConfiguration;
import com.cisco.ngfw.onbox.constants.ApplicationProfiles;
import com.cisco.ngfw.onbox.utils.security.DefaultEncryptionTool;
import com.cisco.ngfw.onbox.utils.security.EncryptionKeyMockData;
import com.cisco.ngfw.onbox.utils.security.EncryptionTool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

/**
 * Catchall test configuration that imports the framework configuration
 * and provides the encryption beans for the test profile.
 */
@Configuration
@Import(FrameworkConfiguration.class)
@Profile(ApplicationProfiles.TEST)
public class FrameworkTestConfiguration {
    @Bean
    @Primary
    public EncryptionTool getEncryptionTool() {
        return new DefaultEncryptionTool();
    }

    /**
     * Not marked primary, so a second EncryptionKeyMockData bean in the context would make
     * injection by type ambiguous.
     */
    @Bean
    public EncryptionKeyMockData getEncryptionKeyMockData(){
        return new EncryptionKeyMockData();
    }

}
