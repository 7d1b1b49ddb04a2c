/*
 * Re-encrypts the HTTP proxy password during import. transformTree looks for a password field
 * holding an object and gets plain text from its encryptedString via EncryptionUtil.decrypt. It
 * then replaces the whole password object with a plain string field holding EncryptionUtil.encrypt
 * of that text. If the JSON is not an object node, or the field is missing or not an object, it
 * only logs. In every case the tree goes on to super.transformTree.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HTTPProxyHandler")
public class HTTPProxyHandler extends ManagementEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPProxyHandler.class);

    /**
     * These are the field names of the password object and its encrypted text inside the proxy
     * JSON.
     */
    private static final String PASSWORD = "password";
    private static final String ENCRYPTED_STRING = "encryptedString";

    @Autowired
    ManagementEntityService managementEntityService;


    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {

        // This stays null when encryptedString is absent or not text, and in that case null is
        // what gets passed to encrypt below.
        String decryptedString = null;

        if(jsonRepresentation instanceof ObjectNode){
            JsonNode encryptionKeyNode = jsonRepresentation.get(PASSWORD);
            // isObject excludes a password already stored as a plain string, so such a value is
            // left untouched and only logged.
            if(encryptionKeyNode!=null && encryptionKeyNode.isObject() ){
                JsonNode encryptedStringNode = encryptionKeyNode.get(ENCRYPTED_STRING);
                if(encryptedStringNode!=null && encryptedStringNode.isTextual()){
                    String encryptedString = encryptedStringNode.asText();
                    // decrypt the exported password
                    decryptedString = EncryptionUtil.decrypt(encryptedString);
                }else{
                    LOGGER.info("HTTPProxy encryptedString is null or not a string, setting encryptionKey to null");
                }
                // re-encrypt the password and store it in place of the exported object

                ((ObjectNode)jsonRepresentation).put(PASSWORD, EncryptionUtil.encrypt(decryptedString));
            }else{
                LOGGER.info("HTTPProxy encryptionKey is null or not an object node");
            }

        }else{
            LOGGER.warn("HTTPProxy json is not an object node");
        }

        // The tree reaches the parent transform whether or not the password was rewritten.
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
    }
}
