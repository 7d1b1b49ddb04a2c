package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.caches.NgfwEventingCacheHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.models.EventingCacheRefreshImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEventingCacheRefresh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job that rebuilds the eventing cache from the current deployment information.
 */
public class EventingCacheRefreshManager extends ScheduleHandler<EventingCacheRefreshImmediate, JobHistoryEventingCacheRefresh> {

    private static Logger logger = LoggerFactory.getLogger(EventingCacheRefreshManager.class);
    private EventingCacheRefreshImmediate eventingCacheRefreshImmediate;

    @Autowired
    NgfwEventingCacheHandler ngfwEventingCacheHandler;

    @Autowired
    DeploymentRepository deploymentRepository;

    public EventingCacheRefreshManager() {
    }

    /**
     * The no-argument constructor leaves the schedule unset; this one binds the schedule that the
     * handler runs.
     */
    public EventingCacheRefreshManager(EventingCacheRefreshImmediate schedule) {
        super(schedule, JobHistoryEventingCacheRefresh.class);
        eventingCacheRefreshImmediate = schedule;
    }

    @Override
    protected void execute() {
        logger.info("starting eventing cache refresh job");
        // Reuses the post-deployment path with the current deployment info, so a refresh behaves
        // like the end of a deployment.
        ngfwEventingCacheHandler.postDeploymentComplete(deploymentRepository.getDeploymentInfo(), true);
        logger.info("finished eventing cache refresh job");
    }

}
