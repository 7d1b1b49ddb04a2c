/*
 * Adds and removes Quartz job listeners on the scheduler taken from the injected
 * SchedulerFactoryBean.
 */
package com.cisco.ngfw.onbox.backend.services;

import java.util.Collections;
import java.util.List;

import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;

@Component
public class JobListenerManager {
    private final SchedulerFactoryBean schedulerFactory;

    @Autowired
    public JobListenerManager(
        final SchedulerFactoryBean schedulerFactory
    ) {
        this.schedulerFactory = schedulerFactory;

    }

    /**
     * Spring calls this at startup with every JobListener bean, and with required=false it skips
     * the call when none exist. Listeners are added in list order, and a SchedulerException stops
     * the loop.
     */
    @Autowired(required = false)
    public void addJobListeners(final List<JobListener> jobsListeners) throws SchedulerException {
        for ( final JobListener listener : jobsListeners ) {
            schedulerFactory.getScheduler().getListenerManager().addJobListener(listener);
        }
    }

    public void addJobListener(final JobListener jobListener) throws SchedulerException {
        this.addJobListeners(Collections.singletonList(jobListener));
    }

    public void removeListener(final JobListener jobListener) throws SchedulerException {
        // Removal goes by name, so the listener registered under this one's name is removed even
        // if it is a different instance.
        schedulerFactory.getScheduler().getListenerManager().removeJobListener(jobListener.getName());
    }
}
