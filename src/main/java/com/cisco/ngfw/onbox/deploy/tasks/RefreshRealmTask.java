/*
 * Deployment step whose execute delegates to the injected directory user download utility with no
 * arguments; it reads nothing from the deployment context and catches nothing, so any runtime
 * exception from the trigger reaches the caller.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.util.DirectoryUserDownloadUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/** Triggers a directory user download. */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RefreshRealmTask extends FTDDeploymentTask {

    @Autowired
    private DirectoryUserDownloadUtils directoryUserDownloadUtils;

    @Override
    public void execute() throws DeploymentException {
        directoryUserDownloadUtils.triggerUserDownload();
    }
}
