/*
 * Restores jobs during startup and runs only when the server-mode profile is active. It first
 * starts the scheduled beans found in the refreshed context. It then hands the job classes of all
 * JobRestore beans to the restore handler.
 */
package com.cisco.ngfw.onbox;

import com.cisco.ngfw.onbox.backend.repositories.util.JobExecutionBeanManager;
import com.cisco.ngfw.onbox.backend.services.JobRestore;
import com.cisco.ngfw.onbox.backend.services.JobRestoreHandler;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * The jobs step of the start: the autostart scheduled beans, then the stored jobs (leftover
 * histories failed, each JobRestore run, the startup jobs scheduled). Jobs start only in server
 * mode: the configuration left out of the build gave the other modes a bean manager that skips them.
 */
@Component
@Profile("server-mode")
public class JobRestoreStartupListener implements NgfwApplicationStartupListener {

    @Autowired
    private JobExecutionBeanManager jobExecutionBeanManager;

    @Autowired
    private JobRestoreHandler jobRestoreHandler;

    /**
     * Optional: with no JobRestore beans the field keeps its empty list, so restoreJobs receives
     * an empty list rather than null.
     */
    @Autowired(required = false)
    private List<JobRestore> jobRestores = Collections.emptyList();

    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
        // Scheduled beans start before stored jobs are restored, using the context carried by the
        // refresh event.
        jobExecutionBeanManager.startScheduledInterfaceBeans(contextRefreshedEvent.getApplicationContext());
        // The job classes of the JobRestore beans, in the order the context gives those beans.
        jobRestoreHandler.restoreJobs(jobRestores.stream().map(JobRestore::getJobExecutionClass).collect(Collectors.toList()));
    }
}
