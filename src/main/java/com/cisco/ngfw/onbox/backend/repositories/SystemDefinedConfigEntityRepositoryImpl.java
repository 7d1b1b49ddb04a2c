package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for system defined config entities: creation goes through the shared configuration
 * repository and then forces the DEPLOYED state, while delete and update act on the graph directly
 * through the template.
 */
@Component
public class SystemDefinedConfigEntityRepositoryImpl implements SystemDefinedConfigEntityRepository {

    private static Logger logger = LoggerFactory.getLogger(SystemDefinedConfigEntityRepositoryImpl.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    NgfwTemplate template;

    @Override
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T nwObject,
                                             @NotNull RepositoryParam param) {

        // The shared repository does the actual creation; the cast is unchecked and relies on it
        // returning an instance of entityClass.
        T createdObject = configurationEntityRepository.create(entityClass, nwObject, param);

        // Set originating state as DEPLOYED for system defined objects
        createdObject.setObjectState(ObjectState.DEPLOYED);
        // A second save is needed because the state change above happens after the shared
        // repository already persisted the object.
        template.save(createdObject);
        return createdObject;
    }

    @Override
    public <T extends ConfigEntity> Iterable<T> create(@NotNull Class<T> entityClass, @NotNull Iterable<T> newObjects,
                                                       @NotNull RepositoryParam param) {

        // Null input or null elements are skipped, so the returned list may be shorter than the
        // input, and is empty rather than null when newObjects is null.
        ArrayList<T> list = new ArrayList<>();
        if (null != newObjects) {
            for (T obj : newObjects) {
                if (null != obj) {
                    T savedObject = create(entityClass, obj, param);
                    list.add(savedObject);
                }
            }
        }
        return list;
    }

    @Override
    public <T extends ConfigEntity> void delete(@NotNull Class<T> entityClass, @NotNull String uuidToDelete,
                                                @NotNull RepositoryParam param) {
        // Override RepositoryParam just an entity shell, ignore nestedEntities and refObjs
        RepositoryParam loadParam = param;
        // Only the entity shell is needed to delete it, so a param asking for referenced objects
        // is replaced by a copy that keeps source, user and draft flag but loads zero reference
        // levels.
        if (param.getNumRefLevels() != 0) {
            loadParam = new RepositoryParam().requestSource(param.getRequestSource());
            loadParam.userName(param.getUserName()).asDraft(param.getAsDraft());
            loadParam.numRefLevels(0);
        }

        T objToBeDeleted = getObjectByUuid(entityClass, uuidToDelete, loadParam);
        if (null == objToBeDeleted) {
            throw new ValidationException("VAL.invalidUuid", new String[]{uuidToDelete});
        }

        // Ensure the entity doesn't have any incoming relationships before deleting
        Collection<ConfigEntity> incomingRels =
                configurationEntityRepository.getAllIncomingRelationships(entityClass, uuidToDelete, param);
        // Any incoming relationship blocks the delete; this check uses the caller's original
        // param, not the shell-only one.
        if (incomingRels.size() > 0) {
            logger.error("Unable to delete entity, Still has incoming relations.");
            throw new ValidationException("VAL.deleteObjWithRel", new String[0]);
        }

        // The template deletes an IdEntity together with its nested sub graph, and fails if the
        // uuid is null.
        template.delete(objToBeDeleted);
    }

    @Override
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T updateObject,
                                             @NotNull RepositoryParam param) {

        // The stored object is the one saved, so fields not copied from updateObject keep their
        // stored values.
        T objOrig = getObjectByUuid(entityClass, updateObject.getUuid(), param);
        if (null == objOrig) {
            throw new ValidationException("VAL.invalidUuid", new String[]{updateObject.getUuid()});
        }

        // Manually copy over the root node id since provided source won't have that field set
        updateObject.setRootNodeId(objOrig.getRootNodeId());

        // Copy fields source->target, and save
        updateObject.copyToTarget(objOrig);

        // Update the version field
        objOrig.setVersion(UUIDUtils.generateVersion());

        // Every update gets a fresh version, even when no field actually changed.
        T savedObject = template.save(objOrig);
        return savedObject;
    }

    @Override
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                         @NotNull RepositoryParam<?> param) {

        // Fetch all the entities of the provided generic entityClass
        return configurationEntityRepository.getAll(entityClass, param);
    }

    @Override
    public <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name,
                                                      @NotNull RepositoryParam param) {
        // Fetch the single entity associated with the provided name
        return configurationEntityRepository.getObjectByName(entityClass, name, param);
    }

    @Override
    public <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid,
                                                      @NotNull RepositoryParam param) {
        // Fetch the single entity associated with the provided uuid
        return configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    /**
     * Get object by id
     *
     * @param entityClass: Object class
     * @param objId:       id of the object to be retrieved
     * @param param        repository parameters used for loading
     * @return fully loaded object or null if object doesn't exist
     */
    @Override
    public <T extends ConfigEntity> T getObjectById(@NotNull Class<T> entityClass, @NotNull Long objId,
                                                    @NotNull RepositoryParam<?> param) {
        // Returns null when no object has this id, as the javadoc above states.
        return configurationEntityRepository.getObjById(entityClass, objId, param);
    }
}
