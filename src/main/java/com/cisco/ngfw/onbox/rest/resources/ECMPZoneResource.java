package com.cisco.ngfw.onbox.rest.resources;

import static com.cisco.ngfw.onbox.exceptions.messages.ECMPZoneCrudMessageTemplateNames.VAL_INVALID_PARENT_VRF_ID;
import static com.cisco.ngfw.onbox.exceptions.messages.ECMPZoneCrudMessageTemplateNames.VAL_MISSING_VRF_ID;
import static com.cisco.ngfw.onbox.exceptions.messages.ECMPZoneCrudMessageTemplateNames.VAL_VRF_ID_NOT_FOUND;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.Collection;
import java.util.Objects;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Rest Resource class for {@link ECMPZone} configuration entity objects.
 * It extends {@link ConfigEntityResource} for {@link ECMPZone}type object
 */
@Component
@Scope("prototype")
public class ECMPZoneResource extends ConfigEntityResource<ECMPZone> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ECMPZoneResource.class);
    /**
     * Request attribute key under which the VRF identifier of the URL is read.
     */
    public static final String VRF_ID = "vrfId";

    @Override
    protected ECMPZone createEntity(Class<ECMPZone> entityClass, ECMPZone object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Create checks only that the VRF exists; there is no stored zone yet whose parent VRF
        // could be compared.
        validateVrfId(serviceParam);
        return super.createEntity(entityClass, object, serviceParam);
    }

    @Override
    protected EntityList<ECMPZone> getEntities(
            Class<ECMPZone> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam)
            throws NGFWApplicationException {
        validateVrfId(serviceParam);
        return super.getEntities(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected ECMPZone getEntity(Class<ECMPZone> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        validateVrfId(serviceParam);
        // Runs after validateVrfId, which has already rejected a null vrfId, so the equals call in
        // the parent check cannot fail on a null request VRF.
        validateParentVrfIdOfECMPZone(serviceParam);
        return super.getEntity(entityClass, uuid, serviceParam);
    }

    @Override
    protected ECMPZone updateEntity(Class<ECMPZone> entityClass, ECMPZone object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        validateVrfId(serviceParam);
        validateParentVrfIdOfECMPZone(serviceParam);
        return super.updateEntity(entityClass, object, serviceParam);
    }

    @Override
    protected void deleteEntity(Class<ECMPZone> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        validateVrfId(serviceParam);
        validateParentVrfIdOfECMPZone(serviceParam);
        super.deleteEntity(entityClass, uuid, serviceParam);
    }

    /**
     * Validate any VRF ID parameter for all the CRUD operation of ECMP zones
     * @param serviceParam The ECMP Zone service param
     * @throws NGFWApplicationException Encapsulates exception details and message data of API
     */
    private void validateVrfId(ServiceParam serviceParam)
            throws NGFWApplicationException {
        // A missing attribute yields null and a 400 response; no other format check is made on the
        // value.
        String vrfId = (String) serviceParam.getRequestAttributes().get(VRF_ID);

        if (null == vrfId) {
            LOGGER.error("VRF ID is null");
            //Return an exception of bad request with message data
            MessageData errMsg = new MessageData(VAL_MISSING_VRF_ID);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, errMsg.getMessage());
        }

        //Check global VRF, if not, get the VRF object and check it exist
        if (!vrfId.equals("default") && !vrfId.equals("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")
                && null == configurationEntityService.getObjectByUuid(
                VirtualRouter.class, vrfId, serviceParam)) {
            LOGGER.error("The VRF router with VRF ID " + vrfId  + " does not exist");
            //Return an exception of bad request with message data
            MessageData errMsg = new MessageData(VAL_VRF_ID_NOT_FOUND);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, errMsg.getMessage());
        }
    }

    /**
     * Validate the parent VRF ID of ECMP zone entity
     * @param serviceParam The ECMP Zone service param
     * @throws NGFWApplicationException Encapsulates exception details and message data of API
     */
    private void validateParentVrfIdOfECMPZone(ServiceParam serviceParam)
            throws NGFWApplicationException {
        String vrfId = (String) serviceParam.getRequestAttributes().get(VRF_ID);
        LOGGER.error("Validating ECMP Zone entity belongs to given VRF ID " + vrfId);
        // Zone identifier taken from the "objId" request attribute; used only by get, update and
        // delete, which address one zone.
        String ecmpZoneId = (String) serviceParam.getRequestAttributes().get("objId");
        // Get the ECMP zone entity from the DB
        ECMPZone entityFromDB = this.configurationEntityService.getObjectByUuid(
                ECMPZone.class, ecmpZoneId, serviceParam);

        //Replace the default VRF name with the global VRF ID
        if (vrfId.equals("default")) {
            // Stored zones hold the global identifier rather than "default", so the alias is
            // normalized before comparing; for example "default" becomes the fixed global
            // identifier.
            vrfId = "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6";
        }
        // A zone that does not exist yields 404 instead of a VRF mismatch.
        if (Objects.isNull(entityFromDB)) {
            LOGGER.error("ECMP zone with given ID " + ecmpZoneId + " is not found");
            // Return an exception of resource not found to client
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }
        // Check if the ECMP Zone having the same vrfId as of its parent
        // if the requested vrf ID is not same as the entity's parent ID,
        // return an exception of bad request
        if (!entityFromDB.getVrfId().equals(vrfId)) {
            LOGGER.error("Incorrect VRF ID " + vrfId  + " for the given ECMP zone entity");
            // A zone reached through another VRF's path is rejected with 400, even though the zone
            // exists.
            MessageData errMsg = new MessageData(VAL_INVALID_PARENT_VRF_ID);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, errMsg.getMessage());
        }
    }
}
