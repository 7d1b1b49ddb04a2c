/*
 * Contract for generators that build one CliCommandContainer per call, either for a new entity or
 * for a committed entity against its deployed version.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

public interface FullAndDeltaCliGenerator<T extends ConfigEntity> {

    CliCommandContainer generateFullAndDeltaCreateCliCommands(T entity, DeltaGenContext context);

    CliCommandContainer generateFullAndDeltaUpdateCliCommands(T committedEntity, T deployedEntity,
                                                              DeltaGenContext context);

}
