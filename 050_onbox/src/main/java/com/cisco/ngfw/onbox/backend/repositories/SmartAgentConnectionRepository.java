package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;

import org.springframework.stereotype.Component;

@Component
public class SmartAgentConnectionRepository extends ManagementEntityRepositoryImpl {

    @Override
    public <T extends ManagementEntity> T create(Class<T> entityClass, T newObject,
                                                 RepositoryParam<?> repositoryParam) {
        // Every connection is created with the same fixed uuid, so at most one can be stored under
        // it.
        newObject.setUuid("0a3076fd-9b32-933d-f080-3ede13989f2c");
        return super.create(entityClass, newObject, repositoryParam);
    }

}
