/*
 * Exports Active Directory realms through the base exporter. Before doing so it swaps the passed
 * entity for the latest copy of the same uuid fetched from the context.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ActiveDirectoryRealmEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;

import org.springframework.dao.DataAccessException;

public class ActiveDirectoryRealmSnortExporter extends BasePolicyObjectSnortExporter<ActiveDirectoryRealm> {
    @Override
    protected boolean doExportEntity(ActiveDirectoryRealm configEntity, BaseDbOperations baseDbOperations,
                                  DeltaGenContext context) throws DataAccessException {
        // Fetch the latest state of the realm before exporting it
        configEntity = context.fetchLatestEntity(ActiveDirectoryRealm.class, configEntity.getUuid(), 2);
        // The refreshed entity, not the caller's copy, is what the base class writes.
        return super.doExportEntity(configEntity, baseDbOperations, context);
    }

    protected Class<?> getEODataClass() {
        return ActiveDirectoryRealmEOData.class;
    }
}
