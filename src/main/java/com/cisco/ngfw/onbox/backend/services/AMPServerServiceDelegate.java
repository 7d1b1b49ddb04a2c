/*
 * Serves reads of a single AMP server in server mode by loading the requested entity and then
 * handing every stored AMP server to the sync daemon before returning. The repository lookup and
 * the full-list refresh share the caller's parameters, which are cast to the repository parameter
 * type.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.daemons.AMPServerSyncDaemon;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.filepolicy.AMPServer;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Profile("server-mode")
public class AMPServerServiceDelegate implements EntityServiceDelegate<AMPServer> {
    /**
     * Declared for this class but not written to by any method here.
     */
    private static Logger logger = LoggerFactory.getLogger(AMPServerServiceDelegate.class);

    @Autowired
    protected ConfigurationEntityService configurationEntityService;

    @Autowired
    protected AMPServerSyncDaemon ampServerSyncDaemon;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public AMPServer getObjectByUuid(@NotNull Class<AMPServer> entityClass, @NotEmpty String uuid, @NotNull ServiceParam serviceParam, NgfwCallable<AMPServer> entityService) throws NGFWApplicationException {
        AMPServer entity = configurationEntityRepository.getObjectByUuid(entityClass, uuid, (RepositoryParam) serviceParam);
        // The whole AMP server collection is loaded, not just the requested one, so a single
        // lookup refreshes every cloud server entry.
        EntityList<AMPServer>  entityList = configurationEntityRepository.getAll(AMPServer.class, (RepositoryParam) serviceParam);
        ampServerSyncDaemon.populateAndUpdateAMPCloudServers(entityList.getEntities(), serviceParam);
        return entity;
    }
}
