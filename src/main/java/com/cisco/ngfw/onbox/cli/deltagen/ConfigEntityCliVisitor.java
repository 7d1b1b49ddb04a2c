package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

/**
 * Generates delta CLI for the entity types it declares. The factory calls each implementation in
 * simple-name order of its class.
 */
public interface ConfigEntityCliVisitor {

    /**
     * For a ConfigEntity, the deployingEntity and the deployedEntity form a pair.
     * inspectDeployingAndDeployedEntityPair is called on the ConfigEntityCliVisitor classes for each entity
     * that it accepts through the acceptsEntityTypes() call.
     * inspectDeployingAndDeployedEntityPair is expected to trigger the generation of CLI
     * if required for the passed parameters.
     *
     * Concrete implementations of ConfigEntityCliVisitor are obtained as Spring beans from an ApplicationContext,
     * which allows Autowiring to be possible, if needed.
     *
     * @param deployingEntity entity state that is to be deployed onto Lina.
     * @param deployedEntity entity state that is already deployed on Lina.
     * @param parentActionType ActionType of the parent ConfigEntity of this entity.
     * @param deltaCliRuntime  The runtime for the CLIs related to the object pair.
     */
    void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity,
                                               ConfigEntity deployedEntity,
                                               ActionType parentActionType,
                                               DeltaCliRuntime deltaCliRuntime);

    /**
     * Called after CLI generation with the same runtime the inspect calls received.
     */
    void postCliGenAction(DeltaCliRuntime deltaCliRuntime);

    /**
     * Each entity class listed here maps to this visitor in the factory; listing a class twice
     * registers the visitor twice for it.
     */
    List<Class<? extends ConfigEntity>> acceptsEntityTypes();

}
