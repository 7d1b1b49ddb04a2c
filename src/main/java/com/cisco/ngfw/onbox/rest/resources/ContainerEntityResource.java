/*
 * Serves entities that live inside a parent container. The parent's uuid comes from the parentId
 * request attribute, and its class is set through setContainerClass. Create, update, delete and
 * unfiltered or full-text listing first confirm through ConfigurationEntityService that the parent
 * exists, answering 404 if it does not, and then call ContainerEntityService with the parent uuid.
 * A single name filter with the equals operator skips the parent check and searches by name.
 * Single-entity reads go straight to ConfigurationEntityService by uuid and ignore the parent.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Contained entity resource, which represents the entity under the containing object.
 *
 * @param <T> this entity class
 * @param <S> container class that owns this entity
 *
 */
@Component
@Scope(value = "prototype")
public class ContainerEntityResource< T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        extends EntityResource<T> {

    private static final Logger logger = LoggerFactory.getLogger(ContainerEntityResource.class);

    @Autowired
    ContainerEntityService containerEntityService;

    @Autowired
    ConfigurationEntityService configurationEntityService;
    
    /**
     * Must be set before any listing, create, update or delete runs, because those operations use
     * it to look up the parent.
     */
    private Class<S> containerClass;

    public Class<S> getContainerClass() {
        return containerClass;
    }

    public void setContainerClass(Class<S> containerClass) {
        this.containerClass = containerClass;
    }

    @Override
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
            ServiceParam serviceParam) throws NGFWApplicationException {
        EntityList<T> entityList;
        String parentUUID = getParentUUID();
        Class<S> containerClass = getContainerClass();
        // The service calls below use this inherited ServiceParam, while the filter list and the
        // parent check use the serviceParam argument.
        ServiceParam param = getServiceParam();
        boolean isFTS = false;
        String searchVal = null;

        List<FilterCriteria> filterCriteriaList = serviceParam.getFilterCriterias();

        // At most one filter is accepted. Two or more give 422 with the
        // VAL.moreThanOneFilterNotSupported message.
        if (filterCriteriaList.size() > 1) {
            MessageData messageData = new MessageData("VAL.moreThanOneFilterNotSupported", new String[0]);
            throw new NGFWResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                    new NGFWApplicationException(new ApplicationException(messageData)));
        } else if (filterCriteriaList.size() == 1) {
            FilterCriteria filterCriteria = filterCriteriaList.get(0);
            // An fts filter only records its value and then falls through to the full-text search
            // after the parent check. For example, a filter keyed fts with value web sets
            // searchVal to web.
            if (filterCriteria.getKey().equals("fts")) {
                isFTS = true;
                searchVal = filterCriteria.getValue();
            }
            // A name filter is answered here and returns early, so the parent is not checked. Any
            // operator other than EQUALS gives 422.
            if (filterCriteria.getKey().equals("name")) {
                if (filterCriteria.getOperator().equals(FilterCriteria.Operator.EQUALS)) {
                    logger.info("Filtering by name " + filterCriteria.getValue() + " on type " + entityClass.getSimpleName());
                    entityList = containerEntityService.getContainedObjectByName(entityClass, filterCriteria.getValue(), param);
                } else {
                    MessageData messageData = new MessageData("VAL.filterOperatorNotSupported", new String[] { "name" });
                    throw new NGFWResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                            new NGFWApplicationException(new ApplicationException(messageData)));
                }
                return entityList;
            }
        }
        // Reached with no filter, with an fts filter, or with one filter on any other key, which
        // is then ignored and the full list returned.
        checkParentEntity(containerClass, parentUUID, serviceParam);
        if (isFTS) {
            entityList = containerEntityService.getAllFTSFiltered(containerClass, entityClass.getSimpleName(), searchVal,
                    parentUUID, sortBy, skip, limit, param);
        } else {
            entityList = containerEntityService.getAll(containerClass, parentUUID, sortBy, skip, limit, param);
        }
        return entityList;
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // No parent check happens here. The entity is found by uuid alone, whatever parentId the
        // request carries.
        return configurationEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        String parentUUID = getParentUUID();
        Class<S> containerClass = getContainerClass();
        checkParentEntity(containerClass, parentUUID, serviceParam);
        // -1 is passed when no at query value is given. A value such as 2 is parsed to 2, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        int at = -1;

        String atParameter = getQueryValue("at");
        if (StringUtils.isNoneBlank(atParameter)) {
            at = Integer.parseInt(atParameter);
        }
        return containerEntityService.createContained(entityClass, parentUUID, object, at, serviceParam);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        String parentUUID = getParentUUID();
        Class<S> containerClass = getContainerClass();
        checkParentEntity(containerClass, parentUUID, serviceParam);
        // Unlike createEntity, a missing at value is passed as null rather than -1.
        Integer at = null;

        String atParameter = getQueryValue("at");
        if (StringUtils.isNoneBlank(atParameter)) {
            at = Integer.parseInt(atParameter);
        }
        return containerEntityService.updateContained(entityClass, parentUUID, object, at, serviceParam);
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        String parentUUID = getParentUUID();
        Class<S> containerClass = getContainerClass();
        // The parent is verified before the delete, and both the entity uuid and the parent uuid
        // go to the service.
        checkParentEntity(containerClass, parentUUID, serviceParam);
        containerEntityService.deleteContained(entityClass, parentUUID, uuid, serviceParam);
    }

    /**
     * Returns the parentId attribute, with the literal default replaced by the inherited default
     * uuid. Null or blank values are returned unchanged.
     */
    protected String getParentUUID() {
        String parentId = getAttribute("parentId");
        if (StringUtils.isNotBlank(parentId)) {
            if("default".equals(parentId)) {
                return getDefaultUuid();
            }
        }
        return parentId;
    }

    /**
     * Throws a Restlet 404 when no parent of the given class has that uuid. The uuid is
     * HTML-escaped before it is logged.
     */
    private void checkParentEntity(Class parentClass, String parentUUID, ServiceParam serviceParam) throws NGFWApplicationException {
        if (null == configurationEntityService.getObjectByUuid(parentClass, parentUUID, serviceParam)) {
            logger.error("Unable to find the parent associated with the given UUID:" + 
                    parentClass.getSimpleName() + "/" + StringEscapeUtils.escapeHtml4(parentUUID));
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }
}
