/*
 * Carries one side of a SmartCLI diff: the entity, the surrounding delta-generation context, and
 * whether this is the deployed or the committed side. The two factory methods set that flag. The
 * entity may be null for the empty side used when creating or deleting.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;

import java.util.Optional;

public class SmartCliDeltaGenContext {

    private SmartCLIEntity entity;
    private DeltaGenContext deltaGenContext;
    private boolean isDeployedEntity;

    private SmartCliDeltaGenContext(SmartCLIEntity entity, DeltaGenContext deltaGenContext, boolean isDeployedEntity) {
        this.entity = entity;
        this.deltaGenContext = deltaGenContext;
        this.isDeployedEntity = isDeployedEntity;
    }

    public static SmartCliDeltaGenContext newContextForDeployedEntity(SmartCLIEntity entity, DeltaGenContext deltaGenContext) {
        return new SmartCliDeltaGenContext(entity, deltaGenContext, true);
    }

    public static SmartCliDeltaGenContext newContextForCommittedEntity(SmartCLIEntity entity, DeltaGenContext deltaGenContext) {
        return new SmartCliDeltaGenContext(entity, deltaGenContext, false);
    }

    public SmartCLIEntity getEntity() {
        return entity;
    }

    public DeltaGenContext getDeltaGenContext() {
        return deltaGenContext;
    }

    /**
     * Yields null both when the entity is null and when it is not an instance of type, so callers
     * must handle null in either case.
     */
    public <T> T getEntityAsType(Class<T> type) {
        return Optional.ofNullable(this.entity)
                .filter(type::isInstance)
                .map(type::cast)
                .orElse(null);
    }
    public boolean isDeployedEntity() {
        return isDeployedEntity;
    }
}
