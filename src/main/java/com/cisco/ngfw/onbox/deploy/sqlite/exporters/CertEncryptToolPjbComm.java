/*
 * Encrypts a certificate key by first decrypting the stored value with EncryptionUtil, then
 * posting it as a JSON parameter array to the ENCRYPT_KEY_WITH_KEK_API call through
 * PJBCommunicator, and mapping the three data fields of the JSON reply into EncryptionData.
 * encryptKey drives the flow; invokePerlApi serializes and posts, and convertResultToObject
 * parses. Serialization failures surface as JsonProcessingException, and reply-parsing failures as
 * PerlSyncException.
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
import org.springframework.util.StringUtils;

/**
 * Encrypt certificate key, using Perl API (SF::SSL::KEK::encryptKeyForOnBoxDeploy)
 */
public class CertEncryptToolPjbComm implements CertEncryptTool {
    @Autowired
    private PJBCommunicator pjbCommunicator;
    /**
     * Pretty printing only changes whitespace in the posted body; the array contents stay the
     * same.
     */
    private ObjectWriter objMapperWriterWithDefaultPrettyPrinter = ObjectMapperFactory.getWriterWithDefaultPrettyPrinter();
    public static final String ENCRYPT_KEY_WITH_KEK_API = "SF::SSL::KEK::encryptKeyForOnBoxDeploy";

    private static  Logger logger = LoggerFactory.getLogger(CertEncryptToolPjbComm.class);

    @Override
    public EncryptionData encryptKey(String initialCertKey) throws JsonProcessingException{
        logger.debug("Inside CertEncryptToolPjbComm.encryptKey() ...");
        EncryptionData encryptionData = null;
        List<Object> parameters = new ArrayList<Object>();
        // Decrypt certificate key
        parameters.add(EncryptionUtil.decrypt(initialCertKey));
        // The list holds exactly one element, the decrypted key, so the posted body is a one-item
        // JSON array.
        String response = invokePerlApi(parameters, ENCRYPT_KEY_WITH_KEK_API);
        encryptionData = convertResultToObject(response);
        return encryptionData;
    }
    private String invokePerlApi(List<Object> params, String api)  throws JsonProcessingException {
        // StringUtils.isEmpty treats both null and the empty string as empty, so either is
        // rejected before anything is serialized or posted.
        if(StringUtils.isEmpty(api)) {
            throw new IllegalArgumentException("api cannot be empty");
        }
        String postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(params);
        return this.pjbCommunicator.post(api, postParams);
    }
    private EncryptionData convertResultToObject(String json) {
        EncryptionData encryptionData = new EncryptionData();
        try {
            // Reply text that is not valid JSON fails here and is rethrown by the general handler
            // below as PerlSyncException.
            Object obj = Configuration.defaultConfiguration().jsonProvider().parse(json);
            /* Result from Perl API */
            encryptionData.setKek_encrypted_key(JsonPath.<String> read(obj, "$.data.kek_encrypted_key"));
            // Each field is read from the data object of the reply, e.g. {"data":{"kek_sha":"x"}}
            // sets kek_sha to x; a missing field raises PathNotFoundException, a subclass of
            // InvalidPathException, and is reported by the first handler.
            encryptionData.setKek_filename(JsonPath.<String> read(obj, "$.data.kek_filename"));
            encryptionData.setKek_sha(JsonPath.<String> read(obj, "$.data.kek_sha"));
        }catch(InvalidPathException e) {
            logger.error("error while parsing the encryption json data", e);
            throw new PerlSyncException(
                    "error while parsing the encryption json data" + e.toString(), e);
        } catch (Exception e) {
            logger.error("error while encrypting the certificate key", e);
            throw new PerlSyncException("Error encrypting the certificate key", e);
        }
        return encryptionData;
    }
}
