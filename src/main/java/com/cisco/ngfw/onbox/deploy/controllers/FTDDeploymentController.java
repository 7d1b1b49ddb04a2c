/*
 * Base for the FTD deployment controllers. It holds the injected repositories and helpers they
 * share, plus the mutable deployment context that a subclass's init creates and its execute and
 * cleanup reuse. It also provides two failure hooks, and both do the same thing. Each hook marks
 * the context's status DEPLOY_FAILED, replaces it with the copy the repository returns from the
 * update, and records the throwable against the future that failed.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.cli.deployment.common.LinaCliCommandFileWriter;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * abstract class extending DeploymentController adding
 * shared deployment state and failure handling
 */
@Component
public abstract class FTDDeploymentController extends DeploymentController {
    private static Logger logger = LoggerFactory.getLogger(FTDDeploymentController.class);

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    protected LinaCliCommandFileWriter linaCliCommandFileWriter;

    @Autowired
    protected DeploymentUtils deploymentUtils;

    @Autowired
    protected HAStatusRepository haStatusRepository;

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    protected NGFWCache ngfwCache;

    protected FTDDeploymentContext context;

    /**
     * One RepositoryParam per controller instance, which subclasses pass to repository and
     * validator calls.
     */
    protected RepositoryParam param = new RepositoryParam();

    /**
     * Failures are keyed by the future that produced them, so a second failure recorded for the
     * same future replaces the first; the initial capacity is 2.
     */
    private Map<ListenableFuture, Throwable> exceptionsFromBackgroundTasks = new HashMap<>(2);

    // Adds the messages for the exception ex to the deployment status; without an exception the status is just saved
    protected DeploymentStatus updateDeploymentStatusWithExceptionMessage(DeploymentStatus status,
                                                                          Throwable ex) {
        if (null != ex) {
            logger.debug("updating deployment status with exception: {}", ex.getMessage());
            // A non-DeploymentException is wrapped under the generic key DEPLOY.generalError, with
            // its own message as the only argument, so every failure reaches the status through
            // the same message path. Either way the status object passed in is the one returned.
            if (ex instanceof DeploymentException) {
                deploymentUtils.addMessagesFromException(status, (DeploymentException) ex);
            } else {
                deploymentUtils.addMessagesFromException(status,
                        new DeploymentException("DEPLOY.generalError", new String[] {ex.getMessage()}));
            }
        } else {
            logger.debug("updating deployment status without exception");
            deploymentRepository.updateDeploymentStatus(status);
        }
        return status;
    }

    public FTDDeploymentContext getContext() {
        return context;
    }

    public void setContext(FTDDeploymentContext context) {
        this.context = context;
    }

    protected void optionalBackgroundFailureBehavior(ListenableFuture<DeploymentStatus> submittedTask, Throwable t) {
        // this is the optional method behavior to call if failure to complete in the background occurs.
        // You can also override this method.
        context.getDeploymentStatus().setState(DeploymentState.DEPLOY_FAILED);
        // Reassigning from the update result keeps the context on the copy the repository returned
        // rather than on the object just modified.
        context.setDeploymentStatus(deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus()));
        exceptionsFromBackgroundTasks.put(submittedTask, t);
    }

    protected void optionalParallelFailureBehavior(ListenableFuture<DeploymentStatus> futureTask, Throwable t) {
        // this method is the optional failure behavior if a single future task from doInParallel fails before
        // the others are finished.
        context.getDeploymentStatus().setState(DeploymentState.DEPLOY_FAILED);
        // Same handling as the background hook, so parallel and background failures end up in the
        // same map and the same failed status.
        context.setDeploymentStatus(deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus()));
        exceptionsFromBackgroundTasks.put(futureTask, t);
    }
}
