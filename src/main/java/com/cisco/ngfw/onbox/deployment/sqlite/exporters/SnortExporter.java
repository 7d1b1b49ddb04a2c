package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.ConfigEntity;

public interface SnortExporter<T extends ConfigEntity> {
    void removeExportedEntity(T configEntity, BaseDbOperations baseDbOperations, DeltaGenContext context);

    boolean exportEntity(T configEntity, BaseDbOperations baseDbOperations, DeltaGenContext context);

    void alwaysExecuteWhenPopulating(T configEntity, BaseDbOperations baseDbOperations, DeltaGenContext context);

    /**
     * Return the table name to be used when exporting.
     * @param tableName
     * @return the destination table name for the given table name
     */
    default String getDestinationTableNameFor(String tableName) {
        // By default data goes into the named table unchanged; on-deployment exporters override
        // this with a prefix.
        return tableName;
    }

    default boolean canAffectNextDeploymentType() {
        // When true, an export or removal may set the snort deployment flags in DeltaGenContext.
        return true;
    }
}
