/*
 * Lists traffic user groups, optionally narrowed to one identity realm. getEntities converts the
 * request's filter criteria into an SQL-style filter map and resolves an optional parentId
 * attribute to an IdentityRealmBase through ConfigurationEntityService. It passes that realm's id,
 * together with sort, offset, limit and the filters, to TrafficUserGroupEntityService. A parentId
 * that names no realm ends the request with HTTP 404; without a parentId the realm id stays null.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterUtils;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.TrafficUserGroupEntityService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TrafficUserGroupResource<T extends OperationalEntity> extends EntityResource<T> {

    /**
     * Used only to resolve the parentId into an IdentityRealmBase.
     */
    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    private TrafficUserGroupEntityService trafficUserGroupEntityService;

    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long offset, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Converted before the parent lookup, so the conversion runs even for requests that later
        // fail with 404.
        HashMap<String, String> filter = FilterUtils.convertNeo4jFilterToSQL(serviceParam.getFilterCriterias());
        String parentId = getAttribute("parentId");
        IdentityRealmBase parent = null;
        // isNoneBlank with a single argument is false for null, empty or whitespace-only text. A
        // parentId of three spaces therefore skips the lookup exactly as an absent one does.
        if ( StringUtils.isNoneBlank(parentId)) {
            parent = configurationEntityService.getObjectByUuid(IdentityRealmBase.class, parentId, serviceParam);
            if ( parent == null ) {
                // Stops the listing rather than falling back to all realms when the parent id is
                // unknown.
                throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
            }
        }
        // Stays null unless a parent was resolved. For example, a request with no parentId passes
        // null as the realm id to the service.
        Integer realmId = null;
        if ( parent != null ) {
            realmId = parent.getRealmId();
        }
        // serviceParam is forwarded alongside the converted filter map, so the service receives
        // both the original criteria and their SQL-style form.
        return trafficUserGroupEntityService.getAll(entityClass, sortBy, offset, limit, realmId, serviceParam,filter);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) {
        return null;
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        return null;
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        return null;
    }

    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {

    }
}
