package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.models.ConfigEntity;

/**
 * This interface is used for the entities that should be exported only directly on the deployment.
 */
public interface OnDeploymentSnortExporter<T extends ConfigEntity> extends SnortExporter<T> {
    /**
     * @return true if the entity should be recalculated for the current deployment.
     */
    boolean shouldDataBeRecalculated(T updatedEntity, T deployedEntity, DeltaGenContext context);

    /**
     * The exporter should copy the data from the current deployment destination table to new
     * deployment destination table.
     * @param configEntity
     * @param dbOperations
     */
    void copyDataFromPreviousDeployment(T configEntity, SnortDbOperations dbOperations);

    /**
     * On-deployment exporters write into a DEPLOYING_-prefixed table; for example, "RULES" becomes
     * "DEPLOYING_RULES".
     */
    default String getDestinationTableNameFor(String tableName) {
        return "DEPLOYING_" + tableName;
    }

    /**
     * Returning false keeps these exporters from changing the next deployment's type through the
     * flags in DeltaGenContext.
     */
    default boolean canAffectNextDeploymentType() {
        return false;
    }
}
