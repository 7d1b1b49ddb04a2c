package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.snmp.SNMPServer;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link DbEventHandler} for encrypting SNMP Server community string
 */
@Component
public class SNMPServerDbEventHandler implements ConfigEntityDbEventHandler<SNMPServer> {

    private static Logger logger = LoggerFactory.getLogger(SNMPServerDbEventHandler.class);


    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void beforeDbWriteEvent(SNMPServer entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // while HA, prevent double encryption of SNMP Server community string
        if (repositoryParam != null
              && repositoryParam.getRequestSource() == RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT) {
            logger.info("Skipping re-encryption of SNMPServer community string because of HA Import");
            return;
        }
        logger.info("Entering beforeDbWrite of SNMPServerDbEventHandler");
        final DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeCreateSNMPServerCommunityString(entity,repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeEditSNMPServerCommunityString(entity, repositoryParam);
        }
        logger.info("Exiting beforeDbWrite of SNMPServerDbEventHandler");
    }

    /**
     * Handles SNMP Server community string creation
     *
     * @param entity
     * @param repositoryParam
     */
    private void  beforeCreateSNMPServerCommunityString(SNMPServer entity,RepositoryParam repositoryParam) {
        // A null entity or a null community is skipped and nothing is encrypted.
        if( entity != null ) {
            if(entity.getCommunity() != null ) {
                entity.getCommunity().setEncryptedString(EncryptionUtil.encrypt(entity.getCommunity().getEncryptedString()));
            }
        }
    }

    /**
     * Handles SNMP Server community string edit
     *
     * @param entity
     * @param repositoryParam
     */
    private void beforeEditSNMPServerCommunityString(SNMPServer entity, RepositoryParam repositoryParam) {

        if(entity != null && entity.getCommunity() != null ) {
            // Only a new plaintext value is encrypted. A masked value means the client did not
            // change the secret.
            if(!entity.getCommunity().isMasked()) {
                entity.getCommunity().setEncryptedString(EncryptionUtil.encrypt(entity.getCommunity().getEncryptedString()));
            }
            else {// keep the stored community string from DB
                // The stored server must exist and have a community, or this throws. Its value is
                // copied as-is because it is already encrypted.
                final SNMPServer snmpServerFromDB = getSNMPServerFromDB(entity.getUuid(),repositoryParam);
                entity.getCommunity().setEncryptedString(snmpServerFromDB.getCommunity().getEncryptedString());
            }
        }
    }

    /**
     * Retrieves SNMP server Object from db
     *
     * @param entityUuid UUID of the entity
     * @param repositoryParam repository parameters
     * @return SNMP server entity from DB
     */
    private SNMPServer getSNMPServerFromDB(String entityUuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(SNMPServer.class, entityUuid, repositoryParam);
    }
}
