/*
 * Fills transient fields of DatabaseInfo after the parent repository loads it, for lookups by name
 * or by UUID and for paged lists. Each loaded object gets the current config DB version and, if
 * present, the checksum from a fixed-UUID DeployedConfigChecksum record. The version is generated
 * lazily: updateConfigDBVersion only raises a flag, and the next read creates a new value that
 * later reads reuse.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("DatabaseInfoRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DatabaseInfoRepository extends ManagementEntityRepositoryImpl {

    @Autowired
    DeployedConfigChecksumRepository deployedConfigChecksumRepository;

    private static final Logger logger = LoggerFactory.getLogger(DatabaseInfoRepository.class);

    /**
     * Static and true at start, so the first read generates a version; the values are shared by
     * every instance.
     */
    protected static boolean configDBVersionUpdateRequired = true;
    protected static String configDBVersion = "";

    /**
     * Repeated calls return the same version until updateConfigDBVersion is called; the next call
     * after that generates and keeps a new one.
     */
    public String getConfigDBVersion() {
        synchronized (this) {
            if (configDBVersionUpdateRequired) {
                configDBVersion = UUIDUtils.generateVersion();
                configDBVersionUpdateRequired = false;
            }
        }
        return configDBVersion;
    }

    /**
     * No version is generated here; the cost falls on the next getConfigDBVersion.
     */
    public void updateConfigDBVersion() {
        synchronized (this) {
            configDBVersionUpdateRequired = true;
        }
    }

    @Override
    public <T extends ManagementEntity> T getObjectByName(@NotNull
            Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam<?> param) {
        // The cast assumes DatabaseInfo was requested; a null result passes through, because
        // updateTransientData ignores null.
        DatabaseInfo databaseInfo = (DatabaseInfo) super.getObjectByName(entityClass, name, param);
        updateTransientData(databaseInfo, param);
        return (T) databaseInfo;
    }

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull
            Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> param) {
        DatabaseInfo databaseInfo = (DatabaseInfo) super.getObjectByUuid(entityClass, uuid, param);
        updateTransientData(databaseInfo, param);
        return (T) databaseInfo;
    }

    @Override
    public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityClass,
            Collection<String> sortBy, Long skip, Long limit,
            RepositoryParam<?> repositoryParam) {
        EntityList<T> databaseInfos = super.getAll(entityClass, sortBy, skip, limit, repositoryParam);
        // Each entity on the returned page is filled in place before the list is returned.
        for (T databaseInfo : databaseInfos.getEntities()) {
            updateTransientData((DatabaseInfo) databaseInfo, repositoryParam);
        }
        return databaseInfos;
    }

    private void updateTransientData(DatabaseInfo databaseInfo, RepositoryParam<?> param) {
        if (databaseInfo == null) {
            return;
        }
        databaseInfo.setConfigDBVersion(getConfigDBVersion());
        // Fetch the checksum from database
        DeployedConfigChecksum checksum = deployedConfigChecksumRepository.getObjectByUuid(
                DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
        // When no checksum record exists, the checksum already on the object is kept.
        if (checksum != null) {
            databaseInfo.setFirewallConfigChecksum(checksum.getChecksum());
        }
    }

}
