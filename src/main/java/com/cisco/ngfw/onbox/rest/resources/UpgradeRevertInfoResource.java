/*
 * Serves upgrade revert information as a read-only operational entity. getEntity ignores the
 * requested uuid and request parameters and returns whatever UpgradeActionUtils reports as the
 * default revert info. A Restlet ResourceException from that call is converted into an
 * NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeActionUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UpgradeRevertInfo;

import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UpgradeRevertInfoResource extends OperationalEntityReadOnlyResource<UpgradeRevertInfo> {
    private Logger LOGGER = LoggerFactory.getLogger(UpgradeRevertInfoResource.class);

    /**
     * Supplied through the constructor and fixed for the life of the instance.
     */
    private final UpgradeActionUtils upgradeActionUtils;

    @Autowired
    public UpgradeRevertInfoResource(UpgradeActionUtils upgradeActionUtils) {
        this.upgradeActionUtils = upgradeActionUtils;
    }

    @Override
    public UpgradeRevertInfo getEntity(Class<UpgradeRevertInfo> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // Any uuid, including a malformed one, yields the same default revert info.
        try {
            UpgradeRevertInfo defaultRevertInfo = upgradeActionUtils.getDefaultRevertInfo();
            return defaultRevertInfo;
        } catch (ResourceException e) {
            LOGGER.error("Failed to retrieve upgrade revert info");
            // Keeps only the failed status's description as the message, with an empty argument
            // array. The original exception is not attached, and exceptions of other types are not
            // caught here.
            throw new NGFWApplicationException(new ApplicationException(e.getStatus().getDescription(), new String[]{}));
        }
    }
}
