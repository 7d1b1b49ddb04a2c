package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.neo4j.graphdb.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository implementation code for ConfigEntity CRUD operation.
 */
@Component
public class SystemDefinedConfigEntityRepository {

    /**
     * Wraps ConfigurationEntityRepository for system-defined entities; objects it creates are
     * marked DEPLOYED at once.
     */
    private static Logger logger = LoggerFactory.getLogger(SystemDefinedConfigEntityRepository.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    NgfwTemplate template;

    /**
     * Create a templateed object
     *
     * @param entityClass type of object
     * @param nwObject    object to be created. This value cannot be null.
     * @return has the value of created object.
     */
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T nwObject, @NotNull RepositoryParam param) {
        // The state is set after the delegate create and saved again, so the stored object ends as
        // DEPLOYED whatever state the delegate gave it.
        T createdObject = configurationEntityRepository.create(entityClass, nwObject, param);
        createdObject.setObjectState(ObjectState.DEPLOYED);
        template.save(createdObject);
        return createdObject;
    }

    /**
     * Creates templated objects in database.
     *
     * @param entityClass type of object
     * @param newObjects  list of objects
     * @return list of created object
     */
    public <T extends ConfigEntity> Iterable<T> create(@NotNull Class<T> entityClass, @NotNull Iterable<T> newObjects, @NotNull RepositoryParam param) {
        ArrayList<T> list = new ArrayList<T>();
        // A null collection gives an empty list, and null elements are skipped, so the result may
        // be shorter than the input.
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

    /**
     * Removes the conf entity object with given uuid
     *
     * @param entityClass  type of object
     * @param uuidToDelete UUID of object to be removed. This value cannot be null.
     */
    public <T extends ConfigEntity> void delete(@NotNull Class<T> entityClass, @NotNull String uuidToDelete, @NotNull RepositoryParam param) {
        RepositoryParam loadParam = param;
        // The object is reloaded with zero reference levels, keeping the user, draft and
        // client-request flags of the caller.
        if (param.getNumRefLevels() != 0) {
            loadParam = new RepositoryParam().fromClientRequest(param.isFromClientRequest());
            loadParam.userName(param.getUserName()).asDraft(param.getAsDraft());
            loadParam.numRefLevels(0);
        }
        T objToBeDeleted = getObjectByUuid(entityClass, uuidToDelete, loadParam);
        if (null == objToBeDeleted) {
            throw new ValidationException("VAL.invalidUuid", new String[] { uuidToDelete });
        }

        // Incoming relationships are looked up with the caller's original param, not loadParam.
        Collection<Relationship> incomingRels = configurationEntityRepository.getAllIncomingRelationships(entityClass, uuidToDelete, param);

        // Any incoming relationship blocks the delete, so referring objects must be removed first.
        if (incomingRels.size() > 0) {
            logger.error("Unable to delete entity, Still has incoming relations.");
            throw new ValidationException("VAL.deleteObjWithRel", new String[] {});
        }

        template.delete(objToBeDeleted);
    }

    /**
     * Update network object to the data store.
     *
     * @param entityClass  type of object
     * @param updateObject object to be updated with new parameters. This value cannot be null.
     * @return updated object.
     */
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T updateObject, @NotNull RepositoryParam param) {
        T objOrig = getObjectByUuid(entityClass, updateObject.getUuid(), param);
        if (null == objOrig) {
            throw new ValidationException("VAL.invalidUuid", new String[] { updateObject.getUuid() });
        }
        // The root node id is kept from the stored object so copyToTarget cannot move the object
        // to another root.
        updateObject.setRootNodeId(objOrig.getRootNodeId());
        updateObject.copyToTarget(objOrig);

        // Each update gets a new generated version value, even when no field changed.
        objOrig.setVersion(UUIDUtils.generateVersion());
        T savedObject = template.save(objOrig);
        return savedObject;
    }

    /**
     * To fetch all conf entity in a entity list
     *
     * @param entityClass type of object
     * @return list of entities
     */
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull RepositoryParam<?> param) {
        return configurationEntityRepository.getAll(entityClass, param);
    }

    /**
     * To fetch Conf entity object by name
     *
     * @param entityClass type of object
     * @param name        name of object to fetch. This value cannot be null.
     * @return object containing objects.
     */
    public <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam param) {
        return configurationEntityRepository.getObjectByName(entityClass, name, param);
    }

    /**
     * To fetch conf entity object by UUID
     *
     * @param entityClass type of object
     * @param uuid        UUID of object to fetch. This value cannot be null.
     * @return null on failure of fetching data from datastore
     */

    public <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param) {
        return configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    /**
     * To fetch Conf entity object by node ID
     *
     * @param entityClass type of object
     * @param objId       nodeId of an object
     * @return a valid pointer to <T> if data found else null
     */
    public <T extends ConfigEntity> T getObjectById(@NotNull Class<T> entityClass, @NotNull Long objId, @NotNull RepositoryParam<?> param) {
        return configurationEntityRepository.getObjById(entityClass, objId, param);
    }
}
