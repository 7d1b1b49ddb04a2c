/*
 * Default UsersService that passes create, update and delete straight to the configuration entity
 * service with User.class and adds no rules of its own. UserResource builds one in its constructor
 * and uses it unless another UsersService is injected.
 */
package com.cisco.ngfw.onbox.services;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.User;

public class DefaultUsersServiceImpl implements UsersService {

    private ConfigurationEntityService configEntityService;

    /**
     * The entity service is fixed at construction and used for every call.
     */
    public DefaultUsersServiceImpl(ConfigurationEntityService configurationEntityService) {
        this.configEntityService = configurationEntityService;
    }

    @Override
    public User create(User entity, ServiceParam serviceParam) throws NGFWApplicationException {
        return configEntityService.create(User.class, entity, serviceParam);
    }

    @Override
    public User update(User entity, ServiceParam serviceParam) throws NGFWApplicationException {
        return configEntityService.update(User.class, entity, serviceParam);
    }

    @Override
    public User delete(String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        return configEntityService.delete(User.class, uuid, serviceParam);
    }
}
