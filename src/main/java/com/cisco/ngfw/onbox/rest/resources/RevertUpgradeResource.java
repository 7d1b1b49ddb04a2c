/*
 * Starts an upgrade revert on POST and answers 405 to list and single-item GET. post reads the
 * optional force query parameter, has UpgradeActionUtils run the revert, and turns any exit code
 * other than the success value into 422 carrying the utility's error message. Constructor
 * injection keeps upgradeActionUtils final, and a package-private getter exposes it.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeActionUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.RevertUpgrade;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RevertUpgradeResource extends ManagementEntityCreateOnlyResource<RevertUpgrade> {

    private final UpgradeActionUtils upgradeActionUtils;
    private Logger LOGGER = LoggerFactory
            .getLogger(RevertUpgradeResource.class);

    @Autowired
    public RevertUpgradeResource(UpgradeActionUtils upgradeActionUtils) {
        this.upgradeActionUtils = upgradeActionUtils;
    }

    @Override
    protected EntityList<RevertUpgrade> getEntities(Class<RevertUpgrade> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected RevertUpgrade getEntity(Class<RevertUpgrade> entityClass, String uuid, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }    

    @Override
    public Representation post(Representation representation) throws ResourceException {
        boolean force = false;
        
        // When the parameter is absent, force stays false; Boolean.parseBoolean gives true only
        // for "true" in any letter case, so force=TRUE gives true and force=yes gives false.
        String forceParam = getQueryValue("force");
        if (null != forceParam) {
            force = Boolean.parseBoolean(forceParam);
        }

        try {
            ProcessResponse response = upgradeActionUtils.executeRevertUpgrade(force);
            int exitCode = response.getExitCode();
            // 188 is the script's exit code for a successful launch
            if (exitCode != 188) {
                // The message looked up for the exit code becomes both the reason phrase and the
                // description of the 422 response.
                String errorMessage = upgradeActionUtils.getErrorMessageByCode(exitCode);
                LOGGER.error("Exit code from the script: " + exitCode);
                LOGGER.error("Error message from the script: " + errorMessage);
                throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(), errorMessage, errorMessage);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to initiate RevertUpgrade.");
            throw e;
        }
        // This point is reached only when the exit code equals the success value; the response is
        // 204 with no body.
        LOGGER.info("RevertUpgrade: script launched successfully.");   
        setStatus(Status.SUCCESS_NO_CONTENT);
        return null;
    }

    /**
     * Package-private accessor for the injected utility, visible only to classes in the same
     * package.
     */
    UpgradeActionUtils getUpgradeActionUtils() {
        return upgradeActionUtils;
    }
}
