package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.backend.pjb.models.FirepowerAnalyticsData;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsCenter;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsServer;
import com.cisco.ngfw.onbox.models.facregistration.enums.FirepowerAnalyticsPerlErrors;
import com.cisco.ngfw.onbox.models.facregistration.enums.FirepowerAnalyticsStatus;
import com.cisco.ngfw.onbox.utils.facregistration.FirepowerAnalyticsUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  Syncer class for create/delete Firepower Analytics
 *
 */
@Component
@Scope("prototype")
public class FirepowerAnalyticsCenterSyncer extends BaseSyncer<FirepowerAnalyticsCenter, FirepowerAnalyticsData> {

    private static Logger logger = LoggerFactory.getLogger((FirepowerAnalyticsCenterSyncer.class));
    @Autowired
    private FirepowerAnalyticsUtils firepowerAnalyticsUtils;
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Visibility limited as it is not expected to be used for creating explicit objects.
     * It would be either used by Spring or by the classes inside this package
     */
    FirepowerAnalyticsCenterSyncer() {
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @param args
     */
    protected void buildEditPostParameters(Object... args) {

    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @param args
     */
    protected void buildCreatePostParameters(Object... args) {

    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @param args
     */
    protected void buildDeletePostParameters(Object... args) {

    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @param args
     */
    protected void buildGetObjectParams(Serializable... args) {

    }

    @Override
    public String syncCreate(FirepowerAnalyticsCenter newPerlObject, Object... args) throws PerlSyncException {
        logger.debug("FirepowerAnalyticsCenterSyncer - Starts syncCreate");
        createEntity(newPerlObject);
        logger.debug("FirepowerAnalyticsCenterSyncer - Ends syncCreate");
        return "";
    }

    @Override
    public String syncEdit(FirepowerAnalyticsCenter firepowerAnalyticsCenter, Object... fields) throws PerlSyncException {
        // Edit is not supported
        return null;
    }

    @Override
    public String syncDelete(FirepowerAnalyticsCenter firepowerAnalyticsCenter, Object... args) throws PerlSyncException {
        logger.debug("FirepowerAnalyticsCenterSyncer - Starts syncDelete");
        delete(firepowerAnalyticsCenter.getUuid());
        logger.debug("FirepowerAnalyticsCenterSyncer - Ends syncDelete");
        return "";
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @return null
     */
    @Override
    protected FirepowerAnalyticsData getObject(Serializable... params) throws PerlSyncException {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @return null
     */
    protected List<FirepowerAnalyticsData> getAllObjects(Serializable... params) throws PerlSyncException {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @return null
     */
    public String getCreateFunction() {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @return null
     */
    public String getEditFunction() {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @return null
     */
    public String getDeleteFunction() {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @return null
     */
    public String getObjectFunction() {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @return null
     */
    public String getAllObjectFunction() {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     * @param params
     */
    protected void buildGetAllObjectParams(Serializable... params) {

    }


    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     */
    @Override
    protected FirepowerAnalyticsData convertJsonStrToObject(String jsonStr) {
        return null;
    }

    /**
     * Not used: the perl script is called directly through {@link FirepowerAnalyticsUtils}
     */
    protected List<FirepowerAnalyticsData> convertJsonStrToList(String jsonStr) {
        return null;
    }

    /**
     * Creates the FAC registration on the appliance side
     * @param firepowerAnalyticsCenter
     */
    private void createEntity(FirepowerAnalyticsCenter firepowerAnalyticsCenter) {
        ProcessResponse processResponse = firepowerAnalyticsUtils.createRegistration(
                firepowerAnalyticsCenter.getName(), firepowerAnalyticsCenter.getHost(), firepowerAnalyticsCenter.getUuid());
        int exitCode = processResponse.getExitCode();
        // Exit code 0 only means the script ran; the first result line must still parse to a
        // server object, otherwise the create is treated as failed.
        if (exitCode == 0) {
            FirepowerAnalyticsServer firepowerAnalyticsServer = getEntityFromResponse(processResponse, "VAL.facAddPerlGeneralError");
            if (firepowerAnalyticsServer != null) {
                // Both PENDING and CONNECTED count as success because registration can finish
                // later. Any other status is only logged and the create still returns normally.
                if (FirepowerAnalyticsStatus.PENDING.equals(firepowerAnalyticsServer.getStatus())
                        || FirepowerAnalyticsStatus.CONNECTED.equals(firepowerAnalyticsServer.getStatus())) {
                    logger.info("FAC registration for name: {}, host: {} was successful on the perl side: {}",
                            firepowerAnalyticsCenter.getName(), firepowerAnalyticsCenter.getHost(), firepowerAnalyticsServer);
                } else {
                    // This is bad but won't raise errors/exceptions
                    logger.error("Unexpected FAC status {} on entity creation, perl response: {}",
                            firepowerAnalyticsServer.getStatus(), processResponse.getResult());
                }
            } else {
                // An empty result with exit code 0 is treated as a failure so a create is never
                // reported without a matching registration.
                logger.error("Unexpected case: the FAC object from perl response is null on entity creation, perl response: {}",
                        processResponse.getResult());
                throw new PerlSyncException("VAL.facAddPerlGeneralError", new String[0]);
            }
        } else if (FirepowerAnalyticsPerlErrors.isDuplicateNameError(exitCode)) {
            logger.error("Duplicate name error for FAC registration creation {} failed with {}, result {}",
                    firepowerAnalyticsCenter.getName(), FirepowerAnalyticsPerlErrors.getValue(exitCode),
                    processResponse.getResult());
            throw new PerlSyncException("VAL.duplicateName", new String[]{firepowerAnalyticsCenter.getName()});
        } else if (FirepowerAnalyticsPerlErrors.isValidationError(exitCode)) {
            FirepowerAnalyticsPerlErrors perlError = FirepowerAnalyticsPerlErrors.getValue(exitCode);
            logger.error("Validation for FAC registration creation {} failed with {}, result {}",
                    firepowerAnalyticsCenter.getName(), perlError, processResponse.getResult());
            MessageData messageData;
            // Only name and host errors are tied to a field of the entity; every other validation
            // code maps to the general add error.
            switch (perlError) {
                case ERROR_INVALID_NAME:
                    messageData = new MessageData("VAL.invalidObjectName|${validatedValue}|", "name",
                            firepowerAnalyticsCenter, new String[]{firepowerAnalyticsCenter.getName()});
                    break;
                case ERROR_INVALID_HOST:
                    messageData = new MessageData("VAL.invalidHostName", "host", firepowerAnalyticsCenter);
                    break;
                default:
                    messageData = new MessageData("VAL.facAddPerlGeneralError", new String[0]);
            }
            throw new PerlSyncException(messageData);
        } else if(exitCode < 0) {
            logger.error("Unable to run the perl script when creating FAC registration, " +
                            "exit code: {}, error: {}", exitCode, processResponse.getResult());
            throw new PerlSyncException("VAL.facAddPerlGeneralError", new String[0]);
        } else {
            logger.error("Error {} and result {} returned from perl script when creating FAC registration",
                    FirepowerAnalyticsPerlErrors.getValue(exitCode), processResponse.getResult());
            throw new PerlSyncException("VAL.facAddPerlGeneralError", new String[0]);
        }
    }

    /**
     * Deletes the FAC registration from the appliance
     * @param uuidToDelete
     */
    private void delete(String uuidToDelete) {
        ProcessResponse processResponse = firepowerAnalyticsUtils.deleteRegistration(uuidToDelete);
        // Deletion is accepted only when the parsed status is DELETING or DELETED; a null object
        // or any other status throws.
        if (processResponse.getExitCode() == 0) {
            FirepowerAnalyticsServer firepowerAnalyticsServer = getEntityFromResponse(processResponse, "VAL.facDeletePerlGeneralError");
            if (firepowerAnalyticsServer != null && (FirepowerAnalyticsStatus.DELETING.equals(firepowerAnalyticsServer.getStatus())
                    || FirepowerAnalyticsStatus.DELETED.equals(firepowerAnalyticsServer.getStatus()))) {
                logger.info("Successfully deleted FAC registration for uuid: {}", uuidToDelete);
            } else {
                logger.error("Unexpected FAC status {} on entity deletion {}",
                        firepowerAnalyticsServer != null ? firepowerAnalyticsServer.getStatus() : null,
                        processResponse.getResult());
                throw new PerlSyncException("VAL.facDeletePerlGeneralError", new String[0]);
            }
        } else if (FirepowerAnalyticsPerlErrors.isNotFoundError(processResponse.getExitCode())) {
            logger.warn("The perl FAC registration for neo4j uuid {} does not exist, deleting the Neo4J record only ...", uuidToDelete);
        } else {
            if(processResponse.getExitCode() < 0) {
                logger.error("Unable to run the perl script when deleting FAC registration, status: {}, error: {}",
                        processResponse.getExitCode(), processResponse.getResult());
                throw new PerlSyncException("VAL.facDeletePerlGeneralError", new String[0]);
            } else {
                logger.error("Error while deleting FAC registration with uuid {}, {}", uuidToDelete,
                        FirepowerAnalyticsPerlErrors.getValue(processResponse.getExitCode()));
                throw new PerlSyncException("VAL.facDeletePerlGeneralError", new String[0]);
            }
        }
    }

    /**
     * Gets the {@link FirepowerAnalyticsServer} which is returned through the {@link ProcessResponse}.
     * It is expected the object is present in the first line of the response
     * @param processResponse
     * @param perlGeneralError
     * @return {@link FirepowerAnalyticsServer} or null if empty result
     */
    private FirepowerAnalyticsServer getEntityFromResponse(ProcessResponse processResponse, String perlGeneralError) {
        FirepowerAnalyticsServer firepowerAnalyticsServer = null;
        try {
            // An empty or null result returns null rather than throwing; callers decide whether
            // that is a failure.
            if (CollectionUtils.isNotEmpty(processResponse.getResult())) {
                firepowerAnalyticsServer = mapper.readValue(processResponse.getResult().get(0),
                        FirepowerAnalyticsServer.class);
            }
        } catch (IOException e) {
            logger.error("Exception while de-serializing the script response {}, code {} ",
                    processResponse.getResult(), processResponse.getExitCode(), e);
            throw new PerlSyncException(perlGeneralError, new String[0]);
        }
        return firepowerAnalyticsServer;
    }
}
