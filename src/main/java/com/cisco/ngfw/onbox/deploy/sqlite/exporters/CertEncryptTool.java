package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Interface defining methods to encrypt certificate key
 */
public interface CertEncryptTool {

    /**
     * Returns the key-encryption data for the given certificate key; serialization of the request
     * may throw JsonProcessingException.
     */
    public EncryptionData encryptKey(String certKey) throws JsonProcessingException;

}
