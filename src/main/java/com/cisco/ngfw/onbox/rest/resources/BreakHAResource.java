/*
 * Starts and reports HA break deployments. Listings always filter on the HA_BREAK_DEPLOYMENT
 * deployment type and, by default, sort by queuedTime. Single lookups read a BreakHAStatus by
 * uuid; both reads go through managementEntityService. Creation builds an empty BreakHAStatus if
 * the body is missing, chooses the interface option from the clearIntfs query parameter or the
 * current HA node states, and hands the result to haDeploymentService. Update and delete are
 * rejected with status 405.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.HADeploymentService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BreakHAResource<T extends DeploymentStatus> extends EntityResource<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BreakHAResource.class);
    private static final String HA_BREAK_DEPLOYMENT = "HA Break Deployment";

    @Autowired
    ManagementEntityService managementEntityService;
    @Autowired
    ConfigurationEntityService configEntityService;
    @Autowired
    HADeploymentService haDeploymentService;
    @Autowired
    HAStatusRepository haStatusRepository;

    /**
     * Both paging defaults are -1 and are declared final, so subclasses cannot change them. How -1
     * is interpreted is left to the base resource and the services.
     */
    @Override
    protected final Long defaultLimit() {
        return -1L;
    }

    @Override
    protected final Long defaultOffset() {
        return -1L;
    }

    /**
     * Gives one deployment type for both the listing filter and the deployment start, so the two
     * always agree.
     */
    protected final DeploymentType haDeploymentType() {
        return DeploymentType.HA_BREAK_DEPLOYMENT;
    }

    @Override
    protected EntityList<T> getEntities(final Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
                                        final ServiceParam serviceParam) throws NGFWApplicationException {
        if (null == sortBy) {
            // An anonymous ArrayList subclass with an instance initializer, used only when the
            // caller supplies no sort order.
            sortBy = new ArrayList<String>() {{
                add("queuedTime");
            }};
        }

        // Builds the string "deploymentType:HA_BREAK_DEPLOYMENT" from the enum constant's name.
        // This replaces the caller's filter criteria rather than adding to them, so any filters
        // sent with the request are dropped.
        final List<FilterCriteria> haFilterCriteria = generateFilterCriteria("deploymentType:" + haDeploymentType().name());
        serviceParam.setFilterCriterias(haFilterCriteria);
        // Queries DeploymentStatus.class whatever entityClass is, and casts the result to
        // EntityList<T> without a check.
        return (EntityList<T>) managementEntityService.getAll(DeploymentStatus.class, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected T getEntity(final Class<T> entityClass, String uuid, final ServiceParam serviceParam) throws NGFWApplicationException {
        // The double cast through Object lets the BreakHAStatus be returned as T. entityClass is
        // not used.
        return (T) (Object) managementEntityService.getObjectByUuid(BreakHAStatus.class, uuid, serviceParam);
    }

    @Override
    protected T createEntity(final Class<T> entityClass, final T object, final ServiceParam serviceParam)
            throws NGFWApplicationException {

        // Held as Object so that a null body can be replaced by a new BreakHAStatus without a cast
        // to T. A body that is not a BreakHAStatus skips the interface-option logic below.
        Object o = object;

        String name = HA_BREAK_DEPLOYMENT;

        if (o == null) {
            LOGGER.info("object is null; creating BreakHAStatus object to support legacy requests");
            o = new BreakHAStatus();
        }

        // If the interface option is not set, derive it from clearIntfs or the HA node state
        if ((o instanceof BreakHAStatus) && (((BreakHAStatus) o).getInterfaceOption() == null)) {
            // Boolean.parseBoolean returns true only for "true" in any letter case. A missing or
            // other value, such as "yes", falls through to the HA state check.
            if (Boolean.parseBoolean(getQueryValue("clearIntfs"))) {
                LOGGER.info("interfaceOption was not specified, however, clearIntfs query param was set to true, "
                        + "setting interfaceOption=DISABLE_INTERFACES");
                ((BreakHAStatus)o).setInterfaceOption(BreakHAStatus.InterfaceOption.DISABLE_INTERFACES);
            } else {
                // At this point we have determined that the clearIntfs query parameter was not
                // set, and that the interfaceOption field on the BreakHAStatus object was not set.
                // The default is based on the state of the HA node at the time of breaking.
                // If we are active standby, clearIntfs=true.

                HAStatus haStatus = haStatusRepository.getEntity("", RepositoryParam.internal());

                // Only a local active node paired with a standby peer forces DISABLE_INTERFACES.
                // Every other pair of states leaves the option null, and it is passed on unset;
                // for example, an active local node with a failed peer leaves it null.
                if (haStatus.getNodeState() == HANodeState.HA_ACTIVE_NODE
                        && haStatus.getPeerNodeState() == HANodeState.HA_STANDBY_NODE) {
                    LOGGER.info("neither the interfaceOption field or the clearIntfs query param were specified, "
                            + "however, we are active/standby so we are defaulting interfaceOption=DISABLE_INTERFACES");
                    ((BreakHAStatus)o).setInterfaceOption(BreakHAStatus.InterfaceOption.DISABLE_INTERFACES);
                }
            }
        }

        try {
            // An NGFWApplicationException from starting the deployment is rethrown as an
            // NGFWResourceException with status 422 (unprocessable entity), and the original
            // exception is kept as its cause.
            return (T) haDeploymentService
                    .startHaDeployment(name, haDeploymentType(), serviceParam, (DeploymentStatus) o, DeploymentStatus.class);
        } catch (NGFWApplicationException e) {
            throw new NGFWResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e);
        }
    }

    @Override
    protected T updateEntity(final Class<T> entityClass, final T object, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Updating is not allowed in this scheme
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void deleteEntity(final Class<T> entityClass, final String uuid, final ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Deleting is not allowed in this scheme
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
