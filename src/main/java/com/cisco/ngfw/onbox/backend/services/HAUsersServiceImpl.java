/*
 * Guards user create, update and delete by HA node state before delegating to
 * ConfigurationEntityService. Creates and deletes are refused unless the node is single or active.
 * On other nodes an update passes only when the incoming user compares equal to the stored one, so
 * unchanged saves still succeed. When no HAStatus entity is returned, the node is treated as
 * writable.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.services.UsersService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAUsersServiceImpl implements UsersService {

    private ConfigurationEntityService configEntityService;

    private HAStatusRepository haStatusRepository;

    @Autowired
    public HAUsersServiceImpl(ConfigurationEntityService configEntityService,
                              HAStatusRepository haStatusRepository) {
        this.configEntityService = configEntityService;
        this.haStatusRepository = haStatusRepository;
    }

    @Override
    public User create(User object, ServiceParam serviceParam) throws NGFWApplicationException {

        // Any node state other than single or active refuses the create with the standby write
        // error, the same gate delete uses.
        if (isNotSingleOrActive()) {
            throw new NGFWApplicationException(new ApplicationException("GENERAL.accessDeniedHaStandbyWriteProhibited"));
        }

        return this.configEntityService.create(User.class, object, serviceParam);
    }

    @Override
    public User update(User object, ServiceParam serviceParam) throws NGFWApplicationException {

        // The stored user is loaded on every call, including on writable nodes where the
        // comparison below is skipped.
        final User oldUser = configEntityService.getObjectByUuid(User.class, object.getUuid(), serviceParam);

        // on a node that is neither single nor active, only updates that compare equal to the stored user pass
        if (isNotSingleOrActive() && object.compareTo(oldUser) != 0) {
            throw new NGFWApplicationException(new ApplicationException("GENERAL.accessDeniedHaStandbyWriteProhibited"));
        }

        return this.configEntityService.update(User.class, object, serviceParam);
    }


    @Override
    public User delete(String uuid, ServiceParam serviceParam) throws NGFWApplicationException {

        if (isNotSingleOrActive()) {
            throw new NGFWApplicationException(new ApplicationException("GENERAL.accessDeniedHaStandbyWriteProhibited"));
        }
        return this.configEntityService.delete(User.class, uuid, serviceParam);
    }

    /**
     * True only for a present HAStatus whose node state is neither SINGLE_NODE nor HA_ACTIVE_NODE.
     * A null entity gives an empty Optional and therefore false, which allows the write.
     */
    private boolean isNotSingleOrActive() {

        return Optional.ofNullable(this.haStatusRepository.getEntity("default", RepositoryParam.internal()))
                .filter(haStatus -> (haStatus.getNodeState() != HANodeState.SINGLE_NODE) &&
                        (haStatus.getNodeState() != HANodeState.HA_ACTIVE_NODE))
                .isPresent();

    }
}
