/*
 * Upgrades imported Active Directory realm records at three points in the import. For source
 * versions starting with "6.2.0", transformTree rewrites the raw JSON. It clears the directory
 * interface. When the first directory configuration holds an inline encryption certificate, it
 * creates a standalone ExternalCACertificate through the repository and puts that entity's
 * serialized form in the certificate's place. transformObject then swaps spaces in the realm name
 * for dashes. After the realm is saved, postSaveData takes rule UUIDs cached in the import context
 * and points each rule user entry that has no identity source at the saved realm.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This is responsible for upgrading ActiveDirectoryRealm objects
 */

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ActiveDirectoryRealmHandler")
public class ActiveDirectoryRealmHandler extends ConfigEntityHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveDirectoryRealmHandler.class);

    /**
     * Creates the certificate entity and loads and persists the access and SSL rules repaired
     * after save.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;
    private static final String INTERFACE_FIELD_NAME = "directoryInterface";
    /**
     * Holds an array; only its first element is read for the certificate, and the rewrite below
     * proceeds only when the array holds exactly one element.
     */
    private static final String DIRECTORY_CONFIGURATION_FIELD_NAME = "directoryConfigurations";
    private static final String EXTERNAL_CERT_FIELD_NAME = "encryptionCert";
    private static final String TYPE = "type";
    private static final String CERT = "cert";
    private static final String NAME = "name";
    /**
     * Certificate text containing this marker is used as is; any other text is treated as
     * encrypted and passed through EncryptionUtil.decrypt first.
     */
    private static final String BEGIN = "BEGIN";
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
                                                     JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {
        // Compares simple class names rather than Class objects; on a mismatch the error is logged
        // and null is returned in place of a tree.
        if (!ActiveDirectoryRealm.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }
        if (originalSwVersion.startsWith("6.2.0")) {
            ObjectNode rootNode = (ObjectNode) jsonRepresentation;
            // Jackson's ObjectNode.set stores a NullNode for a null value, so the field stays in
            // the tree with a JSON null.
            rootNode.set(INTERFACE_FIELD_NAME, null);

            // The directory configuration field must be present; if the array is empty, Jackson's
            // get(0) returns null and no certificate is created.
            ObjectNode directoryConfigurationObj = (ObjectNode) rootNode.get(DIRECTORY_CONFIGURATION_FIELD_NAME).get(0);
            JsonNode certObjJsonNode = null;
            ObjectNode certObjNode = null;
            if (directoryConfigurationObj != null ) {
                certObjJsonNode = directoryConfigurationObj.get(EXTERNAL_CERT_FIELD_NAME);
                // A missing field and a JSON null both leave certObjNode null, because null fails
                // instanceof and the cast of null stays null.
                if(!(certObjJsonNode instanceof NullNode)) {
                    certObjNode = (ObjectNode) certObjJsonNode;
                }
            }
            ExternalCACertificate newCertEntity = null;
            if (certObjNode != null) {
                newCertEntity = new ExternalCACertificate();
                String certificate = certObjNode.get(CERT).asText();
                if (certificate.contains(BEGIN)) {
                    newCertEntity.setCert(new EncryptedString(certificate));
                } else {
                    newCertEntity.setCert(new EncryptedString(EncryptionUtil.decrypt(certificate)));
                }
                // replace spaces in the name with dashes
                newCertEntity.setName(certObjNode.get(NAME).asText().replace(' ', '-'));
                ServiceParam serviceParam = new ServiceParam();

                // The entity returned by create is kept, so the serialization and getKind below
                // use the stored entity rather than the local one.
                newCertEntity = configurationEntityRepository.create(
                        ExternalCACertificate.class,
                        newCertEntity,
                        serviceParam);

                // Serializes with the caller's mapper; the cert field may come out in encrypted
                // form, which the next step handles.
                JsonNode serializedCertEntity = objectMapper.valueToTree(newCertEntity);

                JsonNode serializedCertField = serializedCertEntity.get(CERT);
                // The serialized cert field is decrypted again unless its text contains
                // BEGIN.
                if (serializedCertField != null && !serializedCertField.asText().contains(BEGIN)) {
                    ((ObjectNode) serializedCertEntity).put(CERT,
                            EncryptionUtil.decrypt(serializedCertField.asText()));
                }
                // The size is checked only after the certificate entity has been created, so with
                // two configurations the certificate already exists in the repository when null is
                // returned.
                int size = rootNode.get(DIRECTORY_CONFIGURATION_FIELD_NAME).size();
                if (size != 1) {
                    // Ideally there should be only 1 directory config
                    LOGGER.error("invalid directory configuration in AD realm");
                    return null;
                } else {
                    ((ObjectNode) rootNode.get(DIRECTORY_CONFIGURATION_FIELD_NAME).get(0)).
                            replace(EXTERNAL_CERT_FIELD_NAME, serializedCertEntity);
                }
                certObjNode.removeAll();
                certObjNode.put(TYPE, newCertEntity.getKind());
            }
            jsonRepresentation = rootNode;
        }
        // For versions other than 6.2.0 this is the input tree, unchanged.
        return jsonRepresentation;
    }
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion,
                                                Map<String, UpgradeHandler> handlersMap,
                                                IdEntityImportContext context,
                                                ImporterParam param) throws NGFWApplicationException {
        ActiveDirectoryRealm activeDirectoryRealm = (ActiveDirectoryRealm)entity;
        // Runs for every source version and needs a non-null name; for example "Corp AD" becomes
        // "Corp-AD", the same rule that is applied to certificate names.
        activeDirectoryRealm.setName(activeDirectoryRealm.getName().replace(' ', '-'));
        return (T)activeDirectoryRealm;
    }
    /**
     * When privileged sslrules/accessrules are imported then refer the newly
     * created ID for AD realm
     */
    @Override
    public <T extends Entity> T postSaveData(Class<T> entityClass, T entity,
                                             String originalSwVersion,
                                             Map<String, UpgradeHandler> handlersMap,
                                             IdEntityImportContext context,
                                             ImporterParam param) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().numRefLevels(-1);
        ActiveDirectoryRealm activeDirectoryRealm = (ActiveDirectoryRealm)entity;
        // Rule UUIDs are cached under this key elsewhere in the import; a null or empty set skips
        // the access rule repair.
        Set<String> accessRules = (Set<String>)context.getCachedData("ACCESSRULEREPAIR");
        if (accessRules != null && accessRules.size() > 0) {
            Iterator<String> aciter = accessRules.iterator();
            while (aciter.hasNext()) {
                // Each cached UUID must resolve to a rule whose user list is non-null for the loop
                // below to run.
                AccessRule acRule = configurationEntityRepository.getObjectByUuid(AccessRule.class, aciter.next(), serviceParam);
                List<TrafficEntry> trafficEntry = acRule.getUsers();
                for (TrafficEntry t : trafficEntry) {
                    // Only entries without an identity source are filled, so entries already tied
                    // to a source keep it; the rule is persisted with the import param even when
                    // no entry changed.
                    if (t.getIdentitySource() == null)
                        t.setIdentitySource(activeDirectoryRealm);
                }
                acRule = configurationEntityRepository.persist(AccessRule.class, acRule, param);
            }
        }
        // Same repair for SSL rules, read from a separate cache key; the two sets are processed
        // independently.
        Set<String> sslRules = (Set<String>)context.getCachedData("SSLRULEREPAIR");
        if (sslRules != null && sslRules.size() > 0) {
            Iterator<String> ssliter = sslRules.iterator();
            while (ssliter.hasNext()) {
                SSLRule sslRule = configurationEntityRepository.getObjectByUuid(SSLRule.class, ssliter.next(), serviceParam);
                List<TrafficEntry> trafficEntry = sslRule.getUsers();
                for (TrafficEntry t : trafficEntry) {
                    if (t.getIdentitySource() == null)
                        t.setIdentitySource(activeDirectoryRealm);
                }
                sslRule = configurationEntityRepository.persist(SSLRule.class, sslRule, param);
            }
        }
        // The saved realm is returned unchanged; only the referring rules were modified.
        return (T)activeDirectoryRealm;
    }
}
