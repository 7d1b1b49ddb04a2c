/*
 * Before an SSLCipher is written, puts it into the cipher set of the DataSSLCipherSetting stored
 * under a fixed UUID, in place of the element with the same UUID. That setting is then saved, so
 * it holds the incoming version. Writes coming from an HA import are left untouched.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.SSLCipher;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSLCipherDbEventHandler implements ConfigEntityDbEventHandler<SSLCipher> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLCipherDbEventHandler.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void beforeDbWriteEvent(SSLCipher entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // HA imports carry entities the active unit has already run through these handlers, so no
        // update is done here.
        if(repositoryParam instanceof HAImporterParam) {
            LOGGER.info("Skip updating to min ssl server-version because HA imports entities from active unit which have already been run through DB handlers so they are ready to be put in DB as is.");
            return;
        }

        DataSSLCipherSetting dataSSLCipherSetting = configurationEntityRepository.getObjectByUuid(DataSSLCipherSetting.class, "00000015-0000-0000-0000-000000000001", repositoryParam);
        // With no setting found, the set stays empty and the loop never runs, so
        // dataSSLCipherSetting is only dereferenced when it is non-null.
        Set<SSLCipher> ciphersSet = new HashSet<>();
        if(dataSSLCipherSetting != null) {
            ciphersSet = dataSSLCipherSetting.getSslCiphers();
        }

        for (SSLCipher sslCipher: ciphersSet) {
            // Matching is by UUID only, so an entity whose UUID is null never changes the setting.
            if (entity.getUuid() != null &&
                    entity.getUuid().equals(sslCipher.getUuid())) {
                // The set is changed during iteration, so the break below must follow straight
                // after the update.
                ciphersSet.remove(sslCipher);
                ciphersSet.add(entity);
                dataSSLCipherSetting.setSslCiphers(ciphersSet);
                configurationEntityRepository.update(DataSSLCipherSetting.class, dataSSLCipherSetting, repositoryParam);
                break;
            }
        }
    }
}
