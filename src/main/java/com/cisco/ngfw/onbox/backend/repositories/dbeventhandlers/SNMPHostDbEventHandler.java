/*
 * Encrypts the community string of SNMPv1 and SNMPv2c host security configurations before a host
 * is written on a create or edit event. beforeDbWriteEvent first returns at once for HA
 * import/export requests, so values that arrive already encrypted are not encrypted again. It then
 * dispatches by event type, and any other event type leaves the entity as given. On edit, an
 * unmasked community is encrypted, while a masked one is replaced by the encrypted value already
 * stored for the same uuid. SNMPv3 configurations are left untouched on both paths.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.models.snmp.SNMPSecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv1SecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv2cSecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv3SecurityConfiguration;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link DbEventHandler} for encrypting SNMP Host community string
 */
@Component
public class SNMPHostDbEventHandler implements ConfigEntityDbEventHandler<SNMPHost> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SNMPHostDbEventHandler.class);
    /**
     * Used only on edits, to reload the stored host when the incoming community is masked.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public SNMPHostDbEventHandler(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public void beforeDbWriteEvent(SNMPHost entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // while HA, prevent double encryption of SNMP Host community string
        if ( repositoryParam != null
                && repositoryParam.getRequestSource() == RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT ) {
            LOGGER.info("Skipping re-encryption of SNMPHost community string because of HA Import");
            return;
        }
        LOGGER.info("Entering beforeDbWrite of SNMPHostDbEventHandler");
        // Only CREATE and EDIT change the entity. Every other event type falls through to the exit
        // log with nothing modified.
        final DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeCreateSNMPHostCommunityString(entity,repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeEditSNMPHostCommunityString(entity, repositoryParam);
        }
        LOGGER.info("Exiting beforeDbWrite of SNMPHostDbEventHandler");
    }

    /**
     * Handles SNMP host community string creation
     *
     * @param entity
     */
    private void beforeCreateSNMPHostCommunityString(SNMPHost entity,RepositoryParam repositoryParam) {
        // instanceof is false for null, so a host with no security configuration passes through
        // unchanged.
        final SNMPSecurityConfiguration config = entity.getSecurityConfiguration();

        // v3 configurations carry no community string here, so nothing is encrypted for them.
        if(config instanceof SNMPv3SecurityConfiguration) {
            return;
        }

        if(config instanceof SNMPv2cSecurityConfiguration) {
            LOGGER.info("encrypt v2c community string");
            SNMPv2cSecurityConfiguration v2config = (SNMPv2cSecurityConfiguration) entity.getSecurityConfiguration();
            if(v2config.getCommunity() != null ) {
                // Whatever value sits in the encrypted-string field is encrypted and written back
                // into the same field. A null community is skipped.
                v2config.getCommunity().setEncryptedString(EncryptionUtil.encrypt(v2config.getCommunity().getEncryptedString()));
            }
        }

        if(config instanceof SNMPv1SecurityConfiguration ) {
            LOGGER.info("encrypt v1 community string");
            SNMPv1SecurityConfiguration v1config = (SNMPv1SecurityConfiguration) entity.getSecurityConfiguration();
            if(v1config.getCommunity() != null ) {
                // Same as the v2c branch, with a null-community guard.
                v1config.getCommunity().setEncryptedString(EncryptionUtil.encrypt(v1config.getCommunity().getEncryptedString()));
            }
        }
    }
    /**
     * Handles SNMP host community string edit
     *
     * @param entity
     * @param repositoryParam
     */
    private void beforeEditSNMPHostCommunityString(SNMPHost entity,RepositoryParam repositoryParam) {

        SNMPSecurityConfiguration config = entity.getSecurityConfiguration();

        if(config instanceof SNMPv3SecurityConfiguration) {
            return;
        }

        if(config instanceof SNMPv2cSecurityConfiguration) {
            LOGGER.info("in edit, encrypt v2c community string");
            SNMPv2cSecurityConfiguration v2config = (SNMPv2cSecurityConfiguration) entity.getSecurityConfiguration();
            // Unlike create, the edit path does not null-check the community, so v1/v2c edits
            // expect one to be present.
            if(!v2config.getCommunity().isMasked()) {
                v2config.getCommunity().setEncryptedString(EncryptionUtil.encrypt(v2config.getCommunity().getEncryptedString()));
            }
            else { // keep the stored community string from DB
                // A masked value is not encrypted. Instead the stored host's already encrypted
                // string is copied in, so the secret is kept without being encrypted a second
                // time.
                SNMPHost v2snmpHostFromDB = getSNMPHostFromDB(entity.getUuid(),repositoryParam);
                // The cast expects the stored host to still have a v2c configuration. An edit that
                // switches it from v1 would fail here.
                SNMPv2cSecurityConfiguration v2configFromDB = (SNMPv2cSecurityConfiguration) v2snmpHostFromDB.getSecurityConfiguration();
                v2config.getCommunity().setEncryptedString(v2configFromDB.getCommunity().getEncryptedString());
            }
        }

        if(config instanceof SNMPv1SecurityConfiguration ) {
            LOGGER.info("in edit, encrypt v1 community string");
            SNMPv1SecurityConfiguration v1config = (SNMPv1SecurityConfiguration) entity.getSecurityConfiguration();
            if(!v1config.getCommunity().isMasked()) {
                v1config.getCommunity().setEncryptedString(EncryptionUtil.encrypt(v1config.getCommunity().getEncryptedString()));
            }
            else { // keep the stored community string from DB
                // Same masked-value handling as v2c. The stored host's configuration is cast to v1
                // and must match.
                final SNMPHost v1snmpHostFromDB = getSNMPHostFromDB(entity.getUuid(),repositoryParam);
                SNMPv1SecurityConfiguration v1configFromDB = (SNMPv1SecurityConfiguration) v1snmpHostFromDB.getSecurityConfiguration();
                v1config.getCommunity().setEncryptedString(v1configFromDB.getCommunity().getEncryptedString());
            }
        }
    }

    /**
     * Retrieves SNMP Host Object from db
     *
     * @param entityUuid UUID of the entity
     * @param repositoryParam repository parameters
     * @return SNMP Host entity from DB
     */
    private SNMPHost getSNMPHostFromDB(String entityUuid, RepositoryParam repositoryParam) {
        // Reads with the same repositoryParam as the write being handled.
        return configurationEntityRepository.getObjectByUuid(SNMPHost.class, entityUuid, repositoryParam);
    }
}
