/*
 * Serves SmartCLI objects over REST by filling in the EntityResource hooks, each of which hands
 * its arguments to the injected SmartCLIService and returns the service's result unchanged.
 * Service exceptions propagate as NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SmartCLIService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** REST resource for smart cli objects.
 */
@Component ("smartCliResource")
@Scope ("prototype")
public class SmartCLIResource extends EntityResource<SmartCLI> {
    // Set once by the constructor and used by all five entity hooks.
    private SmartCLIService cliService;

    // Constructor injection; with prototype scope, each new resource instance is built with the
    // service bean.
    @Autowired
    public SmartCLIResource(SmartCLIService cliService) {
        this.cliService = cliService;
    }

    // Sorting keys, skip and limit go to getAll as given, so null or empty values are handled by
    // the service; entityClass is not forwarded.
    protected EntityList<SmartCLI> getEntities(Class<SmartCLI> entityClass, Collection<String> sortBy, Long skip, Long limit,
            ServiceParam serviceParam) throws NGFWApplicationException {
        return cliService.getAll(sortBy, skip, limit, serviceParam);
    }

    @Override
    protected SmartCLI getEntity(Class<SmartCLI> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return cliService.getObjectByUuid(uuid, serviceParam);
    }

    @Override
    protected SmartCLI createEntity(Class<SmartCLI> entityClass, SmartCLI cli, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return cliService.create(entityClass, cli, serviceParam);
    }

    @Override
    protected SmartCLI updateEntity(Class<SmartCLI> entityClass, SmartCLI cli, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return cliService.update(entityClass, cli, serviceParam);
    }

    // Returns nothing, so a failed delete shows only as a thrown exception.
    protected void deleteEntity(Class<SmartCLI> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        cliService.delete(entityClass, uuid, serviceParam);
    }
}
