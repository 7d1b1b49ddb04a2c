/*
 * Exposes deployment status records over REST. Listing and single reads pass straight to the
 * management entity service, while a create request starts a new deployment instead of storing the
 * posted object. Creation first runs the intrusion policy toggle check against the shared cache.
 * It then either schedules an easy-setup deployment or starts a regular one, named from the
 * request body and the caller's user name. Update and delete always fail with 405 Method Not
 * Allowed.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.DeploymentService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance on each lookup from the context rather than
 * reusing one.
 */
@Component
@Scope("prototype")
public class DeploymentResource<T extends DeploymentStatus> extends EntityResource<T> {

    //----------------------------------------------------------------------------------------
    // Static / Instance Variables
    //----------------------------------------------------------------------------------------

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentResource.class);

    /** The default deployment name used when the user does not specify one; %s is the user's name ({@link #DEFAULT_USER_NAME} if unknown).*/
     @VisibleForTesting
     protected static final String DEFAULT_DEPLOYMENT_NAME = "User (%s) Triggered Deployment";
     /**
      * Name template for a forced-refresh deployment, used only when the request body has no name
      * of its own but has its force-refresh flag set.
      */
     @VisibleForTesting
     protected static final String DEFAULT_REFRESH_DEPLOYMENT_NAME = "User (%s) Triggered Deployment - Force Refresh"; 
     /**
      * Put into either template when the request carries no user name, giving for example "User
      * (n/a) Triggered Deployment".
      */
     @VisibleForTesting
     protected static final String DEFAULT_USER_NAME = "n/a";

    private final ManagementEntityService managementEntityService;

    private final DeploymentService deploymentService;
    
    /**
     * Field-injected cache, read only by the toggle check at the start of createEntity.
     */
    @Autowired
    NGFWCache ngfwCache;
    
    @Autowired
    public DeploymentResource(ManagementEntityService managementEntityService, DeploymentService deploymentService) {
        this.managementEntityService = managementEntityService;
        this.deploymentService = deploymentService;
    }

    //----------------------------------------------------------------------------------------
    // Override/Implemented Methods
    //----------------------------------------------------------------------------------------

    protected final Long defaultLimit() {
        // Both paging defaults are -1 and the methods are final, so subclasses cannot change them.
        return -1L;
    }

    protected final Long defaultOffset() {
        return -1L;
    }

    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // With no sort order given, results are sorted by queuedTime; an empty collection is not
        // null and is passed on unchanged.
        if (null == sortBy) {
            sortBy = new ArrayList<String>() {
                { add("queuedTime"); }
            };
        }
        return managementEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        return managementEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
    }

    /**
     * The toggle check runs first, so neither an easy-setup nor a regular deployment is started
     * while it throws; its exception propagates out of the request.
     */
    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam param) throws NGFWApplicationException {
        //First throw Exception if toggle conversion in progress
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        //see if easysetup going on and ignore the object passed and perform internal setup deployment
        if (deploymentService.isEasySetupOngoing()) {
            // During easy setup the posted object is ignored: a fresh status with a fixed name and
            // the easy-setup type is scheduled, and the result is cast back to T.
            LOGGER.info("Deployment during easySetup");
          // for better visibility, create setup-specific deployment object
            return (T) deploymentService.scheduleDeployment("Device Setup Automatic Deployment", DeploymentType.EASY_SETUP_DEPLOYMENT, new DeploymentStatus(), DeploymentStatus.class,
                param);
        }

        //else do the regular processing

        String name = getDeploymentStatusName(object, param.getUserName());
        // A new status object goes to the service instead of the posted one, so only the
        // force-refresh flag carries over; a null body leaves that flag at its default.
        final DeploymentStatus deploymentToStart = new DeploymentStatus();
        if (object != null)
            deploymentToStart.setForceRefreshDeploymentData(object.isForceRefreshDeploymentData());
        // Regular deployments use startDeployment with type NEW, while the easy-setup path uses
        // scheduleDeployment.
        return (T) deploymentService.startDeployment(name, DeploymentType.NEW, deploymentToStart, DeploymentStatus.class, param);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam param) throws NGFWApplicationException {
        // Not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam param) throws NGFWApplicationException {
        // Not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    //----------------------------------------------------------------------------------------
    // Helper Methods
    //----------------------------------------------------------------------------------------

    /**
     * Gets the deployment status name.
     *
     * @param object   the status object (nullable)
     * @param userName the user name
     * @return the name to use for the deployment status
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    private String getDeploymentStatusName(T object, String userName) {
        final String user = Objects.isNull(userName) ? DEFAULT_USER_NAME : userName;

        String statusName;
        // An explicit name in the body wins even when force refresh is set; otherwise the refresh
        // flag picks the refresh template. Example: user "admin", no name and flag true gives
        // "User (admin) Triggered Deployment - Force Refresh"; a null body gives "User (admin)
        // Triggered Deployment".
        if (Objects.nonNull(object) && Objects.nonNull(object.getName())) {
            statusName = object.getName();
        } else if (Objects.nonNull(object) && object.isForceRefreshDeploymentData()) {
            statusName = String.format(DEFAULT_REFRESH_DEPLOYMENT_NAME, user);
        } else {
            statusName = String.format(DEFAULT_DEPLOYMENT_NAME, user);
        }
        return statusName;
    }
}
