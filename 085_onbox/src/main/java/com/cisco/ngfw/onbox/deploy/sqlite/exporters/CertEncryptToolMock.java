/*
 * Provides a test double for CertEncryptTool that either hands back a preset EncryptionData or
 * fabricates one whose three KEK fields carry mock prefixes plus the current millisecond time; the
 * certificate key argument is never read.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock tool for encrypting certificate key
 */
public class CertEncryptToolMock implements CertEncryptTool {

    private static  Logger logger = LoggerFactory.getLogger(CertEncryptToolMock.class);

    /* This will be returned if you set any value to "cannedEncryptionData" in unit test method */
    public EncryptionData cannedEncryptionData = null;

    @Override
    public EncryptionData encryptKey(String certKey) throws JsonProcessingException {

        // While the field is non-null, the same preset instance is returned on every call, so all
        // callers share one object.
        if (cannedEncryptionData != null) {
            logger.info("Returning cannedEncryptionData ...");
            return cannedEncryptionData;
        }

        logger.info("Inside CertEncryptToolMock.encryptKey() ...");
        // All three values share one timestamp, e.g. time 12345 gives mock_kek_sha_12345.
        long currentTime  = System.currentTimeMillis();
        EncryptionData encryptionData = new EncryptionData() ;

        encryptionData.setKek_encrypted_key("mock_kek_encrypted_" + currentTime);
        encryptionData.setKek_filename("mock_kek_filename_" + currentTime);
        encryptionData.setKek_sha("mock_kek_sha_" + currentTime);

        return encryptionData;
    }

}
