/*
 * Read-only repository for FAC registrations, backed by perl scripts run through
 * FirepowerAnalyticsUtils rather than by stored records. Each read follows the same rule set. A
 * null response or a negative exit code means the script could not run. A positive exit code is a
 * perl error looked up in FirepowerAnalyticsPerlErrors. Exit code zero means the first output line
 * is parsed as JSON with the shared ObjectMapper. The public overrides only delegate to the
 * private getAll and get, and creation is rejected.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsServer;
import com.cisco.ngfw.onbox.models.facregistration.enums.FirepowerAnalyticsPerlErrors;
import com.cisco.ngfw.onbox.utils.facregistration.FirepowerAnalyticsUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  Repository class to get/retrieve {@link FirepowerAnalyticsServer}
 *
 */
@Component
public class FirepowerAnalyticsServerRepository extends OperationalEntityRepository<FirepowerAnalyticsServer> {

    /**
     * The logger is named by the class's simple name, not its fully qualified name.
     */
    private static Logger logger = LoggerFactory.getLogger(FirepowerAnalyticsServerRepository.class.getSimpleName());
    @Autowired
    private FirepowerAnalyticsUtils firepowerAnalyticsUtils;
    /**
     * One mapper per repository instance, shared by getAll and getEntityFromResponse for parsing
     * script output.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * The visibility is limited as the class is expected to be created by Spring.
     */
    FirepowerAnalyticsServerRepository() {
    }

    /**
     * The model class, filter, startIdx, count and repository parameter are all ignored. Every
     * call returns the full list of registrations reported by the script.
     */
    public EntityList<FirepowerAnalyticsServer> getAll(@NotNull Class<FirepowerAnalyticsServer> modelClass,
                                                       Collection<String> filter, Long startIdx, Long count,
                                                       @NotNull RepositoryParam repositoryParam) {
        return getAll();
    }

    /**
     * The repository parameter is ignored, so this returns the same full list as the paged
     * overload.
     */
    public EntityList<FirepowerAnalyticsServer> getAll(@NotNull Class<FirepowerAnalyticsServer> modelClass,
                                                       @NotNull RepositoryParam<?> repositoryParam) {
        return getAll();
    }

    /**
     * The repository parameter is ignored. The result can be null when the script succeeds but
     * prints nothing.
     */
    @Override
    public FirepowerAnalyticsServer getEntity(String uuid, RepositoryParam<?> repositoryParam) {
        return get(uuid);
    }


    /**
     * Creating a registration through this repository is unsupported, so every call throws
     * ApplicationException with VAL.invalidMethod.
     */
    @Override
    public FirepowerAnalyticsServer createEntity(@NotNull Class<FirepowerAnalyticsServer> modelClass,
                                                 @NotNull FirepowerAnalyticsServer obj, @NotNull RepositoryParam repositoryParam) {
        throw new ApplicationException("VAL.invalidMethod", new String[]{"Unsupported operation"});
    }

    /**
     * Gets all the FAC registrations from the appliance
     */
    private EntityList<FirepowerAnalyticsServer> getAll() {
        ProcessResponse processResponse = firepowerAnalyticsUtils.getAllRegistrations();
        // The null check comes first so the exit code is never read from a null response.
        // getExitCode and getResult then log null instead of failing.
        if (processResponse == null || processResponse.getExitCode() < 0) {
            logger.error("Unable to run the perl script when retrieving FAC registrations, status: {}, response: {}", getExitCode(processResponse), getResult(processResponse));
            throw new ApplicationException("VAL.facReadPerlGeneralError", new String[0]);
        } else if(processResponse.getExitCode() != 0) {
            logger.error("Error status {} returned from perl script when reading FAC registrations, response {}",
                    FirepowerAnalyticsPerlErrors.getValue(processResponse.getExitCode()), processResponse.getResult());
            throw new ApplicationException("VAL.facReadPerlGeneralError", new String[0]);
        } else {
            List<FirepowerAnalyticsServer> firepowerAnalyticsServers;
            // Exit code zero with no output lines is not an error. It yields an empty list with
            // count 0.
            if (CollectionUtils.isEmpty(processResponse.getResult())) {
                firepowerAnalyticsServers = new ArrayList<>();
            } else {
                try {
                    // Only the first output line is parsed, so it must hold the whole JSON array.
                    // Any further lines are ignored.
                    firepowerAnalyticsServers = mapper.readValue(processResponse.getResult().get(0),
                            new TypeReference<List<FirepowerAnalyticsServer>>(){});
                } catch (IOException e) {
                    logger.error("Exception while de-serializing the script response {} ", processResponse, e);
                    throw new ApplicationException("VAL.facReadPerlGeneralError", new String[0]);
                }
            }
            // The count is the size of the parsed list. For example, two registrations give a
            // count of 2, whatever paging arguments the caller passed.
            EntityList<FirepowerAnalyticsServer> allEntry = new EntityList<>();
            allEntry.setEntities(firepowerAnalyticsServers);
            allEntry.setCount(firepowerAnalyticsServers.size());
            return allEntry;
        }
    }

    /**
     * Get the complete FAC registration object from the appliance
     * @param firepowerAnalyticsServerUuid
     */
    private FirepowerAnalyticsServer get(String firepowerAnalyticsServerUuid) {
        ProcessResponse  processResponse = firepowerAnalyticsUtils.getRegistration(firepowerAnalyticsServerUuid);
        if (processResponse == null || processResponse.getExitCode() < 0) {
            logger.error("Unable to run the perl script when retrieving FAC registration with uuid {}, status: {}, response: {}",
                    firepowerAnalyticsServerUuid, getExitCode(processResponse), getResult(processResponse));
            throw new ApplicationException("VAL.facReadPerlGeneralError", new String[0]);
        } else if (FirepowerAnalyticsPerlErrors.isNotFoundError(processResponse.getExitCode())) {
            logger.error("Can NOT retrieve FAC registration with uuid {}, {}", firepowerAnalyticsServerUuid,
                    FirepowerAnalyticsPerlErrors.getValue(processResponse.getExitCode()));
            throw new ApplicationException("VAL.entityNotFoundWithUuid",
                    new String[]{FirepowerAnalyticsServer.class.getSimpleName(), firepowerAnalyticsServerUuid});
        } else if (processResponse.getExitCode() != 0) {
            logger.error("Error status {} returned from perl script when reading FAC registration, response {}",
                    FirepowerAnalyticsPerlErrors.getValue(processResponse.getExitCode()), processResponse.getResult());
            throw new ApplicationException("VAL.facReadPerlGeneralError", new String[0]);
        } else {
            // Exit code zero with no output reaches this call and returns null rather than
            // throwing.
            FirepowerAnalyticsServer firepowerAnalyticsServer = getEntityFromResponse(processResponse);
            logger.debug("Successfully read the FAC registration {}", firepowerAnalyticsServer);
            return firepowerAnalyticsServer;
        }
    }

    /**
     * Gets the {@link FirepowerAnalyticsServer} which is returned through the {@link ProcessResponse}
     * It is expected the object is present in the first line of the response
     * @param processResponse
     * @return {@link FirepowerAnalyticsServer} or null if empty result
     */
    private FirepowerAnalyticsServer getEntityFromResponse(ProcessResponse processResponse) {
        FirepowerAnalyticsServer firepowerAnalyticsServer = null;
        // An empty result skips parsing and leaves the returned value null. A parse failure on the
        // first line is converted into the general read error.
        if (CollectionUtils.isNotEmpty(processResponse.getResult())) {
            try {
                firepowerAnalyticsServer = mapper.readValue(processResponse.getResult().get(0),
                        FirepowerAnalyticsServer.class);
            } catch (IOException e) {
                logger.error("Exception while de-serializing the script response {} ", processResponse, e);
                throw new ApplicationException("VAL.facReadPerlGeneralError", new String[0]);
            }
        }
        return firepowerAnalyticsServer;
    }

    /**
     * Null-safe accessor used only for log messages, for the case where the script produced no
     * response at all.
     */
    private Object getResult(ProcessResponse processResponse) {
        return processResponse == null ? null : processResponse.getResult();
    }

    /**
     * Null-safe counterpart for the exit code. It returns Integer so that a missing response can
     * be logged as null.
     */
    private Integer getExitCode(ProcessResponse processResponse) {
        return processResponse == null ? null : processResponse.getExitCode();
    }
}
