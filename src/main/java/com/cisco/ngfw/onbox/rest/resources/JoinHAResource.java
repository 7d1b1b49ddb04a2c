/*
 * Handles HA join deployment jobs. It lists and reads DeploymentStatus records and starts a new
 * join deployment on POST, while update and delete answer 405. Listing narrows the query to
 * records of the HA join deployment type and sorts by queuedTime unless the caller supplied a
 * sort. Create copies only the force-refresh flag from the posted body into a new DeploymentStatus
 * and passes it to the HA deployment service.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.HADeploymentService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class JoinHAResource<T extends DeploymentStatus> extends EntityResource<T> {

    /**
     * Job name passed to the HA deployment service when a join deployment is started.
     */
    private static final String HA_JOIN_DEPLOYMENT = "HA Join Deployment";
    @Autowired
    ManagementEntityService managementEntityService;

    @Autowired
    HADeploymentService haDeploymentService;

    /* Limit should be unset */
    protected final Long defaultLimit() {
        return -1L;
    }

    /* Offset should be unset */
    protected final Long defaultOffset() {
        return -1L;
    }

    /**
     * Single source of the deployment type, used both in the list filter and in the start call;
     * being final keeps the two in step.
     */
    protected final DeploymentType haDeploymentType() {
        return DeploymentType.HA_JOIN_DEPLOYMENT;
    }

    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy,
                                        Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        if (null == sortBy) {
            // Default sort key used only when sortBy is null; a sort list the caller supplied,
            // even an empty one, is kept as given.
            sortBy = new ArrayList<String>() {{
                add("queuedTime");
            }};
        }
        // Builds a filter such as "deploymentType:HA_JOIN_DEPLOYMENT" so only join deployment
        // records are listed.
        List<FilterCriteria> haFilterCriteria = generateFilterCriteria("deploymentType:" + haDeploymentType().name());
        serviceParam.setFilterCriterias(haFilterCriteria);
        // Always queries DeploymentStatus, whatever entityClass is, and casts the result without a
        // check.
        return (EntityList<T>) managementEntityService.getAll(DeploymentStatus.class, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        return (T) managementEntityService.getObjectByUuid(DeploymentStatus.class, uuid, serviceParam);
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {

        String user = (serviceParam.getUserName() == null) ? "n/a" : serviceParam.getUserName();
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        // A null body is accepted; the new status then keeps its default force-refresh value.
        if (object != null) {
            deploymentStatus.setForceRefreshDeploymentData(object.isForceRefreshDeploymentData());
        }
        try {
            return (T) haDeploymentService.startHaDeployment(HA_JOIN_DEPLOYMENT, haDeploymentType(), serviceParam, deploymentStatus, DeploymentStatus.class);
        } catch (NGFWApplicationException e) {
            // Errors from starting the deployment are returned as 422, carrying the original
            // exception.
            throw new NGFWResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e);
        }

    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam) throws NGFWApplicationException {
        // Deployment records cannot be edited or removed here, so update and delete both answer
        // 405.
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
