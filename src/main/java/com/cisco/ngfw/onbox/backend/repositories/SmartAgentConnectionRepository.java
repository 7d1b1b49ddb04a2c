/*
 * Keeps one smart-agent connection record through the generic management-entity repository. The
 * create override gives each new entity the same fixed uuid. Lookup and delete both use the first
 * entry of an unsorted fetch of all connections.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import org.springframework.stereotype.Component;

@Component
public class SmartAgentConnectionRepository extends ManagementEntityRepositoryImpl {

    /**
     * The override runs for any entity class passed in, not only connections.
     */
    @Override
    public <T extends ManagementEntity> T create(Class<T> entityClass, T newObject,
                                                 RepositoryParam<?> repositoryParam) {
        // Every connection is created with the same fixed uuid, so at most one can be stored under
        // it.
        newObject.setUuid("0a3076fd-9b32-933d-f080-3ede13989f2c");
        return super.create(entityClass, newObject, repositoryParam);
    }

    public void updateConnectionObject(SmartAgentConnection connection) {
        super.update(SmartAgentConnection.class, connection, new RepositoryParam<>());
    }

    /**
     * This goes through the overridden create above, so the stored connection gets the fixed uuid.
     */
    public SmartAgentConnection createConnectionObject(SmartAgentConnection connection) {
        return super.create(SmartAgentConnection.class, connection, new RepositoryParam<>());
    }

    /**
     * Only one connection is stored; the one found is deleted, the argument itself is not used.
     */
    public void deleteConnectionObject(SmartAgentConnection connection) {
        SmartAgentConnection stored = getConnection();
        if (stored != null) {
            super.delete(SmartAgentConnection.class, stored.getUuid(), new RepositoryParam<>());
        }
    }

    /**
     * Passes -1 for both numeric arguments, with no sorting. Returns the first element, or null
     * when the list is null or empty.
     */
    public SmartAgentConnection getConnection() {
        EntityList<SmartAgentConnection> connections = getAll(SmartAgentConnection.class,
                ConfigurationEntityRepository.NO_SORT, -1L, -1L, new RepositoryParam<>());
        if (null != connections && !connections.getEntities().isEmpty()) {
            return connections.getEntities().iterator().next();
        }
        return null;
    }
}
