/*
 * Upgrades secret entities at the JSON stage. For sources whose version starts with "6.2.3", a
 * non-empty "password" field is decrypted old-style in place, using the pre-upgrade key that
 * NGFWCache holds under "oldencryptionkey". The node then goes to the base updateJson. In every
 * other case, including a missing cache, key or password, the node reaches the superclass without
 * that decryption.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.utils.UpgradeUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.Key;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SecretHandler")
public class SecretHandler extends ConfigEntityHandler {
    @Autowired
    private NGFWCache cache;

    private static final Logger LOGGER = LoggerFactory.getLogger(SecretHandler.class);

    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, ImporterParam param) throws NGFWApplicationException
    {
        // Only the 6.2.3 prefix is handled; nodes from other versions go straight to the final
        // delegation.
        if (originalSwVersion.startsWith("6.2.3")) {
            ObjectNode obj = (ObjectNode) node;
            if (null != obj) {
                String PWD = "password";
                if (obj.has(PWD)) {
                    String password = obj.get(PWD).asText();
                    // An empty password is left as it is, since there is nothing to decrypt.
                    if (!password.isEmpty()) {
                        if (null != cache) {
                            Key oldKey = (Key)cache.getKey("oldencryptionkey");
                            if (null != oldKey) {
                                // The password is overwritten in place before delegation, so the
                                // base class sees the decrypted value.
                                obj.put(PWD, UpgradeUtils.decryptOldStyle(password, oldKey));
                                return super.updateJson(obj, originalSwVersion, handlersMap, param);
                            }
                            else {
                                // Without the key, the password stays in its imported form and the
                                // node is still passed on to the superclass.
                                LOGGER.error("Old encryption key is not available. Unable to decrypt old password");
                            }
                        }
                    }
                }
            }
        }
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }

}
