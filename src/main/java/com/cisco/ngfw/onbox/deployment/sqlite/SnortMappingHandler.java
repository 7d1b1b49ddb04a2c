/*
 * Keeps the policy-to-object mapping in step with config entity create, update and delete events.
 * Each event first goes to a custom mapper registered for the entity's exact class, then to the
 * shared mapper if the class is a root entity or an exported object class. Order(2) places this
 * handler after the Order(1) exporter handler in ordered handler lists, and each event's duration
 * is logged at debug level.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentConfigHandler;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.deploy.sqlite.PolicyObjectMapGenerator;
import com.cisco.ngfw.onbox.deployment.sqlite.policyobjectmap.PolicyObjectSnortMapper;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Updates the policy and object mapping on DeploymentConfig events.
 */
@Component
@Order(2)
public class SnortMappingHandler implements DeploymentConfigHandler {

    private static final Logger logger = LoggerFactory.getLogger(SnortMappingHandler.class);

    private final PolicyObjectSnortMapper policyAndObjectMapper;
    /**
     * Keyed by the type argument each CustomSnortMapper declares, so lookups match only that exact
     * class, not its subclasses. Collectors.toMap throws IllegalStateException on a duplicate key,
     * so two mappers declaring the same type make construction fail.
     */
    private Map<Class, CustomSnortMapper> customMappers;

    @Autowired
    public SnortMappingHandler(PolicyObjectSnortMapper policyAndObjectMapper,
                               List<CustomSnortMapper> customMappers) {
        this.policyAndObjectMapper = policyAndObjectMapper;
        this.customMappers = customMappers.stream().collect(Collectors.toMap(m ->
            GenericTypeResolver.resolveTypeArgument(m.getClass(), CustomSnortMapper.class), m -> m));
    }

    @Override
    public <T extends ConfigEntity> void onCreate(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        // Wall-clock milliseconds, used only for the debug log below.
        long timeStart = System.currentTimeMillis();
        handleCreateAction(entityClass, entity, context);
        long timeFinish = System.currentTimeMillis();
        logger.debug("Added mapping for {} class in {}", entityClass.getSimpleName(), timeFinish - timeStart);
    }

    @Override
    public <T extends ConfigEntity> void onUpdate(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        long timeStart = System.currentTimeMillis();
        handleUpdateAction(entityClass, entity, context.getIncomingEntityMetadataList(), context);
        long timeFinish = System.currentTimeMillis();
        logger.debug("Updated mapping for {} class in {}", entityClass.getSimpleName(), timeFinish - timeStart);
    }

    @Override
    public <T extends ConfigEntity> void onDelete(Class<T> entityClass, T entity, CrudDeltaGenContext context) {
        long timeStart = System.currentTimeMillis();
        handleDeleteAction(entityClass, entity, context);
        long timeFinish = System.currentTimeMillis();
        logger.debug("Removed mapping for {} class in {}", entityClass.getSimpleName(), timeFinish - timeStart);
    }

    private <T extends ConfigEntity> void handleCreateAction(Class<T> entityClass, T entity, DeltaGenContext context) {
        // Runs before the shared mapping, so a custom mapper's side effects on the context are
        // visible to the steps that follow.
        if (customMappers.containsKey(entityClass)) {
            customMappers.get(entityClass).handleCreate(entity, context);
        }
        // Both checks are independent here, so a class listed in both sets is mapped as a root and
        // also gets object info inserted; update and delete use else-if, so there a root entity
        // skips the object-class branch.
        if (PolicyObjectMapGenerator.ROOT_ENTITIES.contains(entityClass)) {
            policyAndObjectMapper.mapRootEntity(entity);
        }
        if (PolicyObjectMapGenerator.PERL_EXPORT_CLASSES.contains(entityClass)) {
            policyAndObjectMapper.insertPolicyObjectInfo(entity);
        }
    }

    private <T extends ConfigEntity> void handleUpdateAction(Class<T> entityClass, T entity,
                                                             List<IncomingEntityMetadata> incomingRelationships,
                                                             DeltaGenContext context) {
        if (customMappers.containsKey(entityClass)) {
            customMappers.get(entityClass).handleUpdate(entity, context);
        }
        if (PolicyObjectMapGenerator.ROOT_ENTITIES.contains(entityClass)) {
            policyAndObjectMapper.mapRootEntity(entity);
        } else if (PolicyObjectMapGenerator.PERL_EXPORT_CLASSES.contains(entityClass)) {
            // A changed non-root object is not mapped directly; the mapper follows the incoming
            // relationships to the root entities that reference it and remaps those.
            policyAndObjectMapper.findAndMapRootEntity(incomingRelationships, context.getParam());
        }
    }

    private <T extends ConfigEntity> void handleDeleteAction(Class<T> entityClass, T entity, DeltaGenContext context) {
        if (customMappers.containsKey(entityClass)) {
            customMappers.get(entityClass).handleDelete(entity, context);
        }
        if (PolicyObjectMapGenerator.ROOT_ENTITIES.contains(entityClass)) {
            // A deleted root needs both its map entries, keyed by UUID, and its object info
            // removed, whereas a plain exported object only has object info to remove.
            policyAndObjectMapper.removeFromPolicyObjectMap(entity.getUuid());
            policyAndObjectMapper.removeFromPolicyObjectInfo(entity);
        } else if (PolicyObjectMapGenerator.PERL_EXPORT_CLASSES.contains(entityClass)) {
            policyAndObjectMapper.removeFromPolicyObjectInfo(entity);
        }
    }
}
