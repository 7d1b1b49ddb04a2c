/*
 * Lists traffic users, optionally limited to the realm behind one identity source. getEntities
 * converts the request's filter criteria into an SQL-style filter map and resolves an optional
 * parentId attribute to an IdentitySourceBase through ConfigurationEntityService. It derives a
 * realm id from that source's type and passes it, with sort, offset, limit and the filters, to
 * TrafficUserEntityService. An unknown parentId ends the request with HTTP 404.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterUtils;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.TrafficUserEntityService;
import com.cisco.ngfw.onbox.constants.DefaultEntityInfo;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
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
public class TrafficUserResource<T extends OperationalEntity> extends EntityResource<T> {

    /**
     * Used only to look up the parent identity source by UUID.
     */
    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    private TrafficUserEntityService trafficUserEntityService;

    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long offset, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Conversion happens first, so it also runs for requests that go on to fail with 404.
        HashMap<String, String> filter = FilterUtils.convertNeo4jFilterToSQL(serviceParam.getFilterCriterias());
        String parentId = getAttribute("parentId");
        IdentitySourceBase parent = null;
        // A null, empty or whitespace-only parentId skips the lookup and leaves the listing
        // unscoped by source.
        if ( StringUtils.isNoneBlank(parentId)) {
            parent = configurationEntityService.getObjectByUuid(IdentitySourceBase.class, parentId, serviceParam);
            if ( parent == null ) {
                // An id that resolves to nothing is reported as not found instead of being
                // ignored.
                throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
            }
        }

        // Derived from the parent's type. A LocalIdentitySource maps to the fixed
        // DefaultEntityInfo.LOCAL_REALM_ID and an IdentityRealmBase supplies its own realm id. Any
        // other source type, or no parent at all, leaves it null.
        Integer realmId = null;
        if ( parent != null ) {
            // Checked before IdentityRealmBase, so a source matching this type gets the fixed
            // local realm id whatever else it is.
            if ( parent instanceof LocalIdentitySource) {
                realmId = DefaultEntityInfo.LOCAL_REALM_ID;
            } else if ( parent instanceof  IdentityRealmBase ){
                realmId = ((IdentityRealmBase)parent).getRealmId();
            }
        }

        // serviceParam travels with the converted filter map, giving the service both the raw
        // criteria and their SQL-style form.
        return trafficUserEntityService.getAll(entityClass, sortBy, offset, limit, realmId, serviceParam,filter);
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
