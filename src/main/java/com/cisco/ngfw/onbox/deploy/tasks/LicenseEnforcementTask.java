/*
 * Checks license usage before a deployment proceeds. It asks the license manager about the current
 * deployment status and aborts the task by throwing a DeploymentException that carries any
 * messages returned.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.LicenseManager;
import com.cisco.ngfw.onbox.models.DeploymentStatus;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseEnforcementTask extends DeploymentTask {
    private static Logger logger = LoggerFactory.getLogger(LicenseEnforcementTask.class);

    @Autowired
    private LicenseManager licenseManager;

    @Override
    @Transactional
    public void execute() throws DeploymentException {
        // The status comes from the shared deployment context, so the context must be set before
        // execute is called.
        checkLicenseUsage(getContext().getDeploymentStatus());
    }

    public void checkLicenseUsage(DeploymentStatus deploymentStatus) {
        List<MessageData> messages = licenseManager.checkLicenseBeforeDeploy(deploymentStatus);
        // A null or empty list means the check passed and the method returns normally; even a
        // single message fails the task.
        if (CollectionUtils.isNotEmpty(messages)) {
            throw new DeploymentException(messages);
        }
    }
}
