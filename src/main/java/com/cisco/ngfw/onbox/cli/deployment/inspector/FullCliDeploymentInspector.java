/*
 * Declares the per-entity check, typed by the ConfigEntity subclass it handles, that decides from
 * a created, updated or deleted entity and the DeltaGenContext whether the change needs a full
 * deployment. It also declares a check on a child entity's update, given the incoming metadata and
 * the database and envelope versions of that child.
 */
package com.cisco.ngfw.onbox.cli.deployment.inspector;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;

public interface FullCliDeploymentInspector<T extends ConfigEntity>
{
    boolean createdEntityNeedsFullDeployment(T createdEntity, DeltaGenContext context);

    boolean updatedEntityNeedsFullDeployment(T oldEntity, T updatedEntity, DeltaGenContext context);

    boolean deletedEntityNeedsFullDeployment(T deletedEntity, DeltaGenContext context);

    <V extends ConfigEntity> boolean needsInspectOnChildUpdate(IncomingEntityMetadata incomingEntityMetadata,
                                                               V dbEntity,
                                                               V envelopeEntity,
                                                               DeltaGenContext context);
}
