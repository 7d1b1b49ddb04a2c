/*
 * Quartz-run job that refreshes the eventing cache. It fetches the current deployment information
 * from the deployment repository and passes it, with the flag set to true, to the handler's
 * post-deployment-complete routine.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.caches.NgfwEventingCacheHandler;
import com.cisco.ngfw.onbox.models.EventingCacheRefreshImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEventingCacheRefresh;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventingCacheRefreshManager extends NgfwJob<EventingCacheRefreshImmediate, JobHistoryEventingCacheRefresh> {

    private static Logger logger = LoggerFactory.getLogger(EventingCacheRefreshManager.class);

    @Autowired
    NgfwEventingCacheHandler ngfwEventingCacheHandler;

    @Autowired
    DeploymentRepository deploymentRepository;

    /**
     * Always returns true when it finishes. Nothing is caught, so any exception from the
     * repository or the handler goes to the caller instead.
     */
    @Override
    public boolean run(EventingCacheRefreshImmediate eventingCacheRefreshImmediate,
                       JobHistoryEventingCacheRefresh jobHistory, JobExecutionContext context) {
        logger.info("starting eventing cache refresh job");
        ngfwEventingCacheHandler.postDeploymentComplete(deploymentRepository.getDeploymentInfo(), true);
        logger.info("finished eventing cache refresh job");
        return true;
    }

}
