/*
 * Upgrades site-to-site VPN connection profiles. transformTree works on the raw JSON: for sources
 * below 6.4.0 it replaces Diffie-Hellman group 1 with group 14. transformObject works on the built
 * entity and decrypts the three pre-shared keys for sources at 6.3.0 or later. Sources at 6.5.0 or
 * later use EncryptionUtil.decrypt, while 6.3.x and 6.4.x use old-style decryption with the key
 * cached in NGFWCache under "oldencryptionkey". Both methods return null for other entity types
 * and otherwise delegate to the superclass.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.utils.UpgradeUtils;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.Key;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Represents the configuration handler for connection profiles.
 *
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SToSConnectionProfileHandler")
public class SToSConnectionProfileHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SToSConnectionProfileHandler.class);

    /**
     * Diffie-hellman group
     */
    private static final String DIFFIE_HELLMAN_GROUP = "diffieHellmanGroup";

    /**
     * Group 1 diffie-hellman group value
     */
    private static final String GROUP1 = SToSConnectionProfile.PerfectForwardSecrecyGroupType.GROUP1.toString();

    /**
     * Group 14 diffie-hellman group value
     */
    private static final String GROUP14 = SToSConnectionProfile.PerfectForwardSecrecyGroupType.GROUP14.toString();

    /**
     * Shared key cache
     */
    private final NGFWCache cache;

    /**
     * The cache is injected through the constructor and is read only to fetch the pre-upgrade
     * encryption key.
     */
    @Autowired
    public SToSConnectionProfileHandler(final NGFWCache cache) {
        this.cache = cache;
    }

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
                                                     JsonNode jsonRepresentation, String originalSwVersion,
                                                     Map<String, UpgradeHandler> handlersMap,
                                                     IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {

        // The check matches simple class names only; on a mismatch it logs and returns null
        // instead of the transformed tree.
        if (!SToSConnectionProfile.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class" + entityClass.getSimpleName());
            return null;
        }

        //Shift of PFS group 1 to 14
        if (isBelow640Version(originalSwVersion)) {

            // If the field is missing, the JSON is unchanged. A value equal to GROUP1's string
            // becomes GROUP14's string, and any other value is kept.
            JsonNode pfsNode = jsonRepresentation.get(DIFFIE_HELLMAN_GROUP);
            if (Objects.nonNull(pfsNode)) {
                String pfs = pfsNode.asText();
                if (GROUP1.equals(pfs)) {
                    ObjectNode pfsObjectNode = (ObjectNode) jsonRepresentation;
                    pfsObjectNode.put(DIFFIE_HELLMAN_GROUP, GROUP14);
                }
            }
        }
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion,
                handlersMap, context, param);
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion,
                                                Map<String, UpgradeHandler> handlersMap,
                                                IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {

        // The check uses isAssignableFrom, so subclasses of SToSConnectionProfile are accepted
        // too.
        if (!SToSConnectionProfile.class.isAssignableFrom(entity.getClass())) {
            LOGGER.error("handler being used for invalid type of entity, " + entity.getClass().getSimpleName());
            return null;
        }

        final SToSConnectionProfile profile = (SToSConnectionProfile)entity;
        // For example, "6.3.0" and "6.4.1" take this path. "6.2.3" skips it, and its keys pass to
        // the superclass as they are.
        if (UpgradeUtils.compareVersionStrings(originalSwVersion, "6.3.0") >= 0) {

            final String ikeV1Psk = profile.getIkev1PreSharedKey();
            final String ikeV2LocalPsk = profile.getIkev2LocalPreSharedKey();
            final String ikev2RemotePsk = profile.getIkev2RemotePeerPreSharedKey();

            // 6.5 or above: decrypt with the current scheme instead of the old key
            if (UpgradeUtils.compareVersionStrings(originalSwVersion, "6.5.0") >= 0) {
                // Each key is decrypted only when it looks Base64-encoded; anything else, such as
                // a key already in plain text, is stored again unchanged.
                profile.setIkev1PreSharedKey(EncryptionUtil.isBase64Encoded(ikeV1Psk) ? EncryptionUtil.decrypt(ikeV1Psk) : ikeV1Psk);
                profile.setIkev2LocalPreSharedKey(EncryptionUtil.isBase64Encoded(ikeV2LocalPsk) ? EncryptionUtil.decrypt(ikeV2LocalPsk) : ikeV2LocalPsk);
                profile.setIkev2RemotePeerPreSharedKey(EncryptionUtil.isBase64Encoded(ikev2RemotePsk) ? EncryptionUtil.decrypt(ikev2RemotePsk) : ikev2RemotePsk);
                // Returning early here keeps the old-key path below from running on keys that are
                // already decrypted.
                return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
            }

            //acquire original encryption key
            final Key oldKey = (Key)cache.getKey("oldencryptionkey");
            // When the key is missing, the error is only logged. The pre-shared keys stay as
            // imported and the upgrade continues.
            if (null == oldKey) {
                LOGGER.error("original encryption key is null, cannot decrypt pre-shared keys. user will likely" +
                        "have to reapply pre-shared keys after upgrade is complete.");
            } else {
                // Uses the same Base64 test as the newer path, but decrypts with the old-style
                // routine and the cached key.
                profile.setIkev1PreSharedKey(EncryptionUtil.isBase64Encoded(ikeV1Psk) ?
                        UpgradeUtils.decryptOldStyle(ikeV1Psk, oldKey) : ikeV1Psk);
                profile.setIkev2LocalPreSharedKey(EncryptionUtil.isBase64Encoded(ikeV2LocalPsk) ?
                        UpgradeUtils.decryptOldStyle(ikeV2LocalPsk, oldKey) : ikeV2LocalPsk);
                profile.setIkev2RemotePeerPreSharedKey(EncryptionUtil.isBase64Encoded(ikev2RemotePsk) ?
                        UpgradeUtils.decryptOldStyle(ikev2RemotePsk, oldKey) : ikev2RemotePsk);
            }
        }


        return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
    }

    /**
     * Example: "6.3.0" gives true and "6.4.0" gives false; the comparison is delegated to
     * UpgradeUtils.compareVersionStrings.
     */
    private static boolean isBelow640Version(String originalSwVersion) {
        return UpgradeUtils.compareVersionStrings(originalSwVersion, "6.4.0") < 0 ;
    }
}
