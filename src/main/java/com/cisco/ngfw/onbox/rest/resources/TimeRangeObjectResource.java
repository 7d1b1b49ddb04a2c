/*
 * Exposes time-range objects as a REST resource. It turns the request's filter query parameter
 * into filter criteria, and it passes list, get, create, update and delete calls straight to the
 * injected configuration entity service, along with the entity class and service parameters it
 * receives. The base resource class decides when each hook runs. As a prototype-scoped Spring
 * bean, a new instance is created for each lookup from the container.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.TimeRangeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TimeRangeObjectResource extends ConfigEntityResource<TimeRangeObject> {
    /**
     * Field injection means this is null until Spring has wired the bean, and every entity hook
     * below depends on it.
     */
    @Autowired
    public ConfigurationEntityService configEntityService;

    /**
     * Reads the raw "filter" query value. A null or empty value yields an empty criteria list
     * rather than an error.
     */
    protected List<FilterCriteria> getFilterCriterias() {
        final String filter = getQueryValue("filter");
        return generateFilterCriteriaForTRO(filter);
    }

    /**
     * Splits the filter on semicolons into conditions of key, one-character operator and value, so
     * "name:web;type~abc" gives (name, :, web) and (type, ~, abc). An empty condition between two
     * semicolons, or a condition with no operator character, fails the request with 400 Bad
     * Request.
     */
    protected final List<FilterCriteria> generateFilterCriteriaForTRO(String filter) {
        List<FilterCriteria> filterCriterias = new ArrayList<>();
        if (filter != null && filter.length() > 0) {
            String[] conditions = filter.split(";");
            for (String condition : conditions) {
                // The zero-width lookbehind and lookahead split on both sides of any of ! : ~ > <
                // and keep that character as its own piece. The limit of 3 leaves later operator
                // characters inside the value, so "a:b:c" gives a, :, b:c.
                String[] keyOpValue = condition.split("((?<=[!:~><])|(?=[!:~><]))", 3);
                if (keyOpValue.length != 3)
                {
                    MessageData violationData = new MessageData("VAL.invalidFilterCondition", new String[0]);
                    throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST.getCode(), "", violationData.getMessage());
                }
                String key = keyOpValue[0].trim();
                String op = keyOpValue[1].trim();
                String value = keyOpValue[2].trim();
                // The constructor takes key, value and then operator, which differs from the order
                // they were parsed in.
                filterCriterias.add(new FilterCriteria(key,value,op));
            }
        }
        return filterCriterias;
    }

    /**
     * Paging and sort arguments go to the service unchanged, and any filtering reaches it only
     * through the serviceParam passed in.
     */
    protected EntityList<TimeRangeObject> getEntities(Class<TimeRangeObject> entityClass, Collection<String> sortBy,
                                                      Long skip, Long limit, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return configEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected TimeRangeObject getEntity(Class<TimeRangeObject> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return configEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
    }

    @Override
    protected TimeRangeObject createEntity(Class<TimeRangeObject> entityClass, TimeRangeObject object,
                                           ServiceParam serviceParam) throws NGFWApplicationException {
        return configEntityService.create(entityClass, object, serviceParam);
    }

    @Override
    protected TimeRangeObject updateEntity(Class<TimeRangeObject> entityClass, TimeRangeObject object,
                                           ServiceParam serviceParam) throws NGFWApplicationException {
        return configEntityService.update(entityClass, object, serviceParam);
    }

    protected void deleteEntity(Class<TimeRangeObject> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        configEntityService.delete(entityClass, uuid, serviceParam);
    }
}
