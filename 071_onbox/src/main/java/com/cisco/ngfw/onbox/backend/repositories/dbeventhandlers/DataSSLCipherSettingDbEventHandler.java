/*
 * Handles DataSSLCipherSetting entities; ConfigEntityDbEventHandlers finds it through its class
 * name. Before a write, it derives the entity's minimum SSL server protocol version from its
 * cipher list. Entities read from the DB are returned as loaded.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.SSLCipherUtils;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class DataSSLCipherSettingDbEventHandler extends
        ConfigEntityDbEventHandlerBase<DataSSLCipherSetting> {

    /**
     * Does nothing, so DataSSLCipherSetting entities come back from a read exactly as they were
     * loaded.
     */
    @Override
    public void afterDbReadEvent(Collection<DataSSLCipherSetting> entities,
            DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }

    @Override
    public void beforeDbWriteEvent(DataSSLCipherSetting entity,
            DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);

        // This is recomputed on every write, and the setter below overwrites any minimum version
        // the caller put on the entity, so the stored value follows the cipher list being saved.
        SSLProtocolVersionType minSSLProtocolVersion = SSLCipherUtils.calculateMinSSLServerVersionProtocol(entity.getSslCiphers());
        entity.setMinSSLServerVersion(minSSLProtocolVersion);
    }

}
