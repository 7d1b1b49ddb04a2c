/*
 * Test-profile CertEncryptTool that fakes KEK encryption without calling any external API.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class CertEncryptToolMock implements CertEncryptTool {
    private static Logger logger = LoggerFactory.getLogger(CertEncryptToolMock.class);
    
    /**
     * Canned KEK response; when set, it is returned instead of generating new mock data.
     */
    public EncryptionData cannedEncryptionData = null;

    /**
     * Ignores the key and returns cannedEncryptionData when a test has set it; otherwise it builds
     * fresh values suffixed with the current millisecond time, e.g. mock_kek_sha_12345 at time
     * 12345, so calls in different milliseconds differ.
     */
    @Override
    public EncryptionData encryptKey(String key) throws JsonProcessingException {
        if (cannedEncryptionData != null) {
            logger.info("Returning cannedEncryptionData ...");
            return cannedEncryptionData;
        }
        
        logger.info("Inside CertEncryptToolMock.encryptKey() ...");
        // One timestamp feeds all three values, so they always share the same suffix.
        long currentTime = System.currentTimeMillis();
        EncryptionData encryptionData = new EncryptionData();
        encryptionData.setKek_encrypted_key("mock_kek_encrypted_" + currentTime);
        encryptionData.setKek_filename("mock_kek_filename_" + currentTime);
        encryptionData.setKek_sha("mock_kek_sha_" + currentTime);
        return encryptionData;
    }

}
