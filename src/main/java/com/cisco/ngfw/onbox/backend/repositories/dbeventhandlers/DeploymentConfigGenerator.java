/*
 * Spring listener, inactive under the "test" profile, that turns committed create, update and
 * delete events on config entities into calls on every registered DeploymentConfigHandler. Before
 * an update or delete, the stored version of the entity is read and pushed onto a deque kept in
 * the RepositoryParam's custom parameters. The matching post event pops the last entry and hands
 * it to the handlers as the entity before the operation. Because the deque is last-in first-out,
 * nested writes that share one RepositoryParam pair each pre event with its own post event. Post
 * events do nothing for config import/export requests or when the skip flag is set.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentConfigHandler;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.LOWEST_PRECEDENCE - 20)
@Profile("!test")
public class DeploymentConfigGenerator implements ConfigEntityDbActionListener {

    /**
     * Custom-parameter key: only a value equal to Boolean.TRUE suppresses generation; a string
     * "true" or any other value does not.
     */
    public static final String SKIP_CONFIG_GENERATION = "SKIP_CONFIG_GENERATION";
    /**
     * Key under which the deque of pre-write entity snapshots lives inside the RepositoryParam,
     * shared across the pre and post calls of one request.
     */
    private static final String PRE_WRITE_ENTITIES_DEQUE_KEY = "PRE_WRITE_ENTITIES_DEQUE";

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final List<DeploymentConfigHandler> deploymentConfigHandlers;

    public DeploymentConfigGenerator(ConfigurationEntityRepository configurationEntityRepository,
                                     List<DeploymentConfigHandler> deploymentConfigHandlers) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.deploymentConfigHandlers = deploymentConfigHandlers;
    }

    @Override
    public <T extends ConfigEntity> void postCreateConfig(Class<T> entityClass,
                                                          T entity,
                                                          RepositoryParam param,
                                                          DbEventParams dbParams) {

        if (shouldSkipDeploymentDataGeneration(param)) {
            return;
        }

        // Handlers receive a shallow bean copy, so reassigning its properties does not touch the
        // caller's instance, although nested objects are still shared.
        T entityCopy = copyEntity(entity, entityClass);

        CrudDeltaGenContext deltaGenContext = new CrudDeltaGenContext(entityCopy, configurationEntityRepository, param);

        deploymentConfigHandlers.forEach(handler -> handler.onCreate(entityClass, entityCopy, deltaGenContext));
    }

    @Override
    public <T extends ConfigEntity> void preUpdateConfig(Class<T> entityClass,
                                                         T entity,
                                                         RepositoryParam param,
                                                         DbEventParams dbParams) {

        pushPreWriteEntity(entityClass, entity, param);
    }

    @Override
    public <T extends ConfigEntity> void postUpdateConfig(Class<T> entityClass,
                                                          T entity,
                                                          RepositoryParam param,
                                                          DbEventParams dbParams) {

        if (shouldSkipDeploymentDataGeneration(param)) {
            return;
        }

        T entityCopy = copyEntity(entity, entityClass);

        // Incoming relationships are looked up by node id and passed to the context only on
        // update; the create and delete contexts are built without them.
        List<IncomingEntityMetadata> incomingRelationships = configurationEntityRepository.getAllIncomingRelationships(entity.getNodeId(), param);

        // Pops the snapshot pushed by the matching preUpdateConfig; the result is empty if nothing
        // was pushed for this param.
        Optional<ConfigEntity> preCurrentEntityRef = pollPreWriteEntity(param);

        CrudDeltaGenContext deltaGenContext = new CrudDeltaGenContext(entityCopy, configurationEntityRepository,
                incomingRelationships, param);
        // The previous state is set only when a snapshot exists, so handlers must cope with a
        // context that has none.
        preCurrentEntityRef.ifPresent(deltaGenContext::setEntityBeforeOperation);

        deploymentConfigHandlers.forEach(handler -> handler.onUpdate(entityClass, entityCopy, deltaGenContext));
    }

    @Override
    public <T extends ConfigEntity> void preDeleteConfig(Class<T> entityClass,
                                                         T entity,
                                                         RepositoryParam param,
                                                         DbEventParams dbParams) {

        pushPreWriteEntity(entityClass, entity, param);
    }

    @Override
    public <T extends ConfigEntity> void postDeleteConfig(Class<T> entityClass,
                                                          T entity,
                                                          RepositoryParam param,
                                                          DbEventParams dbParams) {

        if (shouldSkipDeploymentDataGeneration(param)) {
            return;
        }

        Optional<ConfigEntity> preCurrentEntityRef = pollPreWriteEntity(param);

        // Unlike create and update, delete passes the original entity to the handlers rather than
        // a copy.
        CrudDeltaGenContext deltaGenContext = new CrudDeltaGenContext(entity, configurationEntityRepository, param);
        preCurrentEntityRef.ifPresent(deltaGenContext::setEntityBeforeOperation);

        deploymentConfigHandlers.forEach(handler -> handler.onDelete(entityClass, entity, deltaGenContext));
    }


    @VisibleForTesting
    <T extends ConfigEntity> void pushPreWriteEntity(Class<T> entityClass,
                                                     T entity, RepositoryParam param) {
        // Reads the persisted state by UUID before the write happens; when nothing is stored yet
        // (null), no snapshot is pushed.
        final T entityBeforeUpdate = configurationEntityRepository.getObjectByUuid(entityClass, entity.getUuid(), param);
        if (entityBeforeUpdate != null) {
            Object paramValue = param.getCustomParam(PRE_WRITE_ENTITIES_DEQUE_KEY);
            // Reuses the deque already in the param, or starts a new one on the first push;
            // putting it back each time is harmless when it was already present.
            Deque<ConfigEntity> deque = Optional.ofNullable(paramValue)
                    .map(Deque.class::cast)
                    .orElseGet(ArrayDeque::new);

            deque.add(entityBeforeUpdate);
            param.putCustomParam(PRE_WRITE_ENTITIES_DEQUE_KEY, deque);
        }
    }

    @VisibleForTesting
    Optional<ConfigEntity> pollPreWriteEntity(RepositoryParam param) {
        Object paramValue = param.getCustomParam(PRE_WRITE_ENTITIES_DEQUE_KEY);
        // Yields an empty Optional when no deque exists or the deque is empty, because pollLast
        // returns null in that case.
        return Optional.ofNullable(paramValue)
                .map(Deque.class::cast)
                .map(Deque::pollLast)
                .map(ConfigEntity.class::cast);
    }

    private static boolean shouldSkipDeploymentDataGeneration(RepositoryParam<?> param) {
        // Import/export requests skip generation whatever the custom flag says.
        return param.getRequestSource() == RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT ||
               Boolean.TRUE.equals(param.getCustomParam(SKIP_CONFIG_GENERATION));
    }

    private static <T extends ConfigEntity> T copyEntity(T entity, Class<T> entityClass) {
        try {
            // The entity class needs an accessible no-argument constructor; reflection failures
            // are rethrown as ApplicationException naming the type.
            T copy = entityClass.newInstance();
            BeanUtils.copyProperties(entity, copy);
            return copy;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new ApplicationException("Failed to create new instance of type " + entityClass.getSimpleName(), e);
        }
    }
}
