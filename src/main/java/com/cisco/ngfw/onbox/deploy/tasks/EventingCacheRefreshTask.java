/*
 * Queues an immediate eventing-cache refresh as a deployment step. It stores a new
 * EventingCacheRefreshImmediate job with IMMEDIATE schedule type through its repository, and skips
 * the step for LINA-only deployments. It reads the deployment flag and repository parameters from
 * the context that the base class holds.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.EventingCacheRefreshImmediateRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.EventingCacheRefreshImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS) // Only the proxy is injected, and the actual bean is looked up on each method invocation.
public class EventingCacheRefreshTask extends FTDDeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(EventingCacheRefreshTask.class);
    
    @Autowired
    EventingCacheRefreshImmediateRepository eventingCacheRefreshImmediateRepository;

    @Override
    public void execute() throws DeploymentException {

        // Returning without an exception still lets the base call() publish FINISHED for this
        // task.
        if(context.isLinaOnlyDeployment()) {
            logger.info("Skipping execution as isLinaOnlyDeployment is true");
            return;
        }
        
        RepositoryParam param = context.getParam();

        logger.info("scheduling task to refresh eventing cache");
        
        EventingCacheRefreshImmediate theJob = new EventingCacheRefreshImmediate();
        theJob.setScheduleType(JobExecutionType.IMMEDIATE);
        
        // The task does not wait for the refresh itself; it finishes once create returns, using
        // the context's RepositoryParam for the write.
        eventingCacheRefreshImmediateRepository.create(EventingCacheRefreshImmediate.class, theJob, param);
        
        logger.info("scheduled task to refresh eventing cache");
    }

}
