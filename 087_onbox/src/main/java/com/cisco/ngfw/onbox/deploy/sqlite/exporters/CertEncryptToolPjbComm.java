/*
 * Encrypts a certificate key by posting it to the Perl API named by ENCRYPT_KEY_WITH_KEK_API
 * through PJBCommunicator and mapping the JSON reply into EncryptionData. It is the
 * CertEncryptTool bean whenever the test profile is not active, while the mock covers the test
 * profile.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.cisco.ngfw.onbox.backend.pjb.ObjectMapperFactory;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Profile("!test")
public class CertEncryptToolPjbComm implements CertEncryptTool {

    @Autowired
    private PJBCommunicator pjbCommunicator;

    private ObjectWriter objMapperWriterWithDefaultPrettyPrinter = ObjectMapperFactory.getWriterWithDefaultPrettyPrinter();

    public static final String ENCRYPT_KEY_WITH_KEK_API = "SF::SSL::KEK::encryptKeyForOnBoxDeploy";

    private static Logger logger = LoggerFactory.getLogger(CertEncryptToolPjbComm.class);

    /**
     * The incoming key is first passed through EncryptionUtil.decrypt and then sent as the only
     * element of a JSON array; serialization errors propagate to the caller, and reply parsing
     * errors become PerlSyncException.
     */
    @Override
    public EncryptionData encryptKey(String key) throws JsonProcessingException {
        logger.debug("Inside CertEncryptToolPjbComm.encryptKey() ...");
        EncryptionData encryptionData = null;
        List<Object> parameters = new ArrayList<>();
        parameters.add(EncryptionUtil.decrypt(key));
        String response = invokePerlApi(parameters, ENCRYPT_KEY_WITH_KEK_API);
        encryptionData = convertResultToObject(response);
        return encryptionData;
    }

    /**
     * Rejects a null or empty API name before serializing; the parameters go out as one
     * pretty-printed JSON array string, and the raw reply string is returned unchanged.
     */
    private String invokePerlApi(List<Object> parameters, String api) throws JsonProcessingException {
        if (StringUtils.isEmpty(api)) {
            throw new IllegalArgumentException("api cannot be empty");
        }
        String postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(parameters);
        return pjbCommunicator.post(api, postParams);
    }

    /**
     * Reads kek_encrypted_key, kek_filename and kek_sha from the reply's data object; a missing
     * path raises InvalidPathException (Jayway's PathNotFoundException is one) and gets the
     * detailed message, while any other failure, such as unparseable JSON, gets the generic one.
     */
    private EncryptionData convertResultToObject(String json) {
        EncryptionData encryptionData = new EncryptionData();
        try {
            Object obj = Configuration.defaultConfiguration().jsonProvider().parse(json);
            encryptionData.setKek_encrypted_key(JsonPath.read(obj, "$.data.kek_encrypted_key"));
            encryptionData.setKek_filename(JsonPath.read(obj, "$.data.kek_filename"));
            encryptionData.setKek_sha(JsonPath.read(obj, "$.data.kek_sha"));
            return encryptionData;
        } catch (InvalidPathException e) {
            logger.error("error while parsing the encryption json data", e);
            throw new PerlSyncException("error while parsing the encryption json data" + e.toString(), e);
        } catch (Exception e) {
            logger.error("error while encrypting the certificate key", e);
            throw new PerlSyncException("Error encrypting the certificate key", e);
        }
    }
}
