/*
 * Runs a job's named bootstrap beans one after another, then the queued startup tasks, while
 * keeping a BootstrapJobHistory record up to date with progress, timing and one BootstrapEvent per
 * step. Progress is weighted by each component's BootstrapComponent timeUnit rather than by step
 * count. Every progress change goes through updateJobHistoryMessage, which hands the record to the
 * entity service delegate for BootstrapJobHistory. That delegate caches the record until
 * StartupTasks is marked done, which happens in the final block of run whether bootstrap succeeded
 * or failed. The bootstrapFailed field is shared between the failure handler and that final block.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.NgfwSystemReady;
import com.cisco.ngfw.onbox.StartupTasks;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.bootstrap.RuntimeBootstrapLifecycleListener;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.BootstrapEvent;
import com.cisco.ngfw.onbox.models.BootstrapImmediate;
import com.cisco.ngfw.onbox.models.BootstrapJobHistory;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;

@Component
public class BootstrapImmediateJob extends NgfwJob<BootstrapImmediate, BootstrapJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BootstrapImmediateJob.class);

    /**
     * Set when any component throws; the final block of run reads it to decide whether progress
     * may be forced to 100.
     */
    private boolean bootstrapFailed = false;
    
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    NGFWCache ngfwCache;

    @Autowired
    EntityServiceDelegateFactory entityServiceDelegateFactory;

    @Autowired
    private JobHistoryEntityRepository jobHistoryEntityRepository;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    /**
     * Optional injection; with no listener beans the empty default makes both forEach
     * notifications do nothing.
     */
    @Autowired(required = false) private List<RuntimeBootstrapLifecycleListener> listeners = Collections.emptyList();

    /**
     * Returns true only on success; a failing component ends the run by throwing
     * JobExecutionException after listeners are told of the failure.
     */
    @Override
    @WriteLock(timeout = 30000L)
    public boolean run(BootstrapImmediate jobExecution, BootstrapJobHistory jobHistory, JobExecutionContext context) throws JobExecutionException {

        if (jobExecution.isDeltaOperation()) {
            jobHistory.setJobDescription("Bootstrap after upgrade");
        } else {
            jobHistory.setJobDescription("Bootstrap after initial install");
        }

        jobHistory.setPostUpgrade(jobExecution.isDeltaOperation());

        // One extra step is counted for the queued startup tasks run after all components, so 4
        // components give a total of 5.
        int totalCount = jobExecution.getComponents().size()+1;
        jobHistory.setTotalCount(totalCount);

        int currentCount = 0;

        LOGGER.info("Running bootstrap, total number of bootstrappers = {}", totalCount);

        StopWatch overallTimer = StopWatch.createStarted();
        try {

            // All beans and their annotations are resolved before any bootstrapper runs, so an
            // unknown bean name fails before any entities are bootstrapped.
            Map<String, EntityBootstrap> bootstrappers = new HashMap<>();
            Map<String, BootstrapComponent> stereotypes = new HashMap<>();

            for (String beanName : jobExecution.getComponents()) {

                EntityBootstrap bootstrapper = applicationContext.getBean(beanName, EntityBootstrap.class);
                bootstrappers.put(beanName, bootstrapper);

                stereotypes.put(beanName, AnnotatedElementUtils.findMergedAnnotation(bootstrapper.getClass(), BootstrapComponent.class));
            }

            // Hack to avoid reaching 100% progress and then completing a few additional tasks.
            // We first compute how much work has to be done and then increment the progress based on a heuristic of the time each bootstrapper takes.
            long totalTimeUnits = stereotypes.values().stream().mapToLong(this::getTimeUnits).sum() + 10; // add 10 to accommodate some possible extra tasks.
            Calendar calendar = Calendar.getInstance();
            // Running sum of the time units of finished components; with units 5, 3 and 2 the
            // total is 20, and after the first component 5/20 gives 25%.
            int currentFinishedTimeUnits = 0;
            for (String componentName : jobExecution.getComponents()) {

                BootstrapComponent component = stereotypes.get(componentName);

                String currentTask = Optional.of(component.description()).orElse(componentName);
                final String runDescription = currentTask;
                      
                EntityBootstrap bootstrapper = bootstrappers.get(componentName);
                StopWatch timer = StopWatch.createStarted();
                
                // Created with zero elapsed time; the finally block below fills in the real time
                // and appends the event on both success and failure.
                BootstrapEvent bootstrapEvent = new BootstrapEvent(currentCount, runDescription, 0L);
                try {
                    LOGGER.info("Running " + componentName);
                    
                    jobHistory.setCurrentTask(currentTask);

                    // Only to set correct progress initially:
                    updateJobHistoryMessage(runDescription + " (" + (currentFinishedTimeUnits * 100) / totalTimeUnits + "%)", jobHistory);

                    // The delta flag tells the bootstrapper whether this is a post-upgrade run or
                    // an initial install.
                    bootstrapper.bootstrapEntities(jobExecution.isDeltaOperation());

                    currentFinishedTimeUnits = (int) (currentFinishedTimeUnits + component.timeUnit());

                    long overallRunTime = overallTimer.getTime();
                    float finishedPercent = (float) currentFinishedTimeUnits / totalTimeUnits;
                    // Remaining time is extrapolated from the finished share: 30000 ms spent on 5
                    // of 20 units gives 0.25, so 30000 / 0.25 - 30000 = 90000 ms.
                    long remainingTime = (long) ((overallRunTime / finishedPercent) - overallRunTime);
                    currentCount++;
                    jobHistory.setFinishedCount(currentCount);
                    jobHistory.setProgressPercent((int) (finishedPercent * 100));
                    jobHistory.setElapsedTimeInMillis(overallRunTime);
                    jobHistory.setTimeRemainingInMillis(remainingTime);
                    LOGGER.info(String.format("Time taken (%s): %s, Bootstrap Progress: (%d/%d, %d%%)", componentName, timer, currentCount, totalCount, (int) (finishedPercent * 100)));

                    // Only the minute and second fields are read back for the log, so 90000 ms is
                    // logged as 1 minute 30 seconds.
                    calendar.setTimeInMillis(remainingTime);
                    int min = calendar.get(Calendar.MINUTE);
                    int sec = calendar.get(Calendar.SECOND);
                    LOGGER.info(String.format("Estimated timeRemaining for bootstrap: %d minutes %s seconds", min, sec));
                    LOGGER.info("Finished " + componentName);
                    
                    bootstrapEvent.setStatus(JobHistoryEntity.JobHistoryStatus.SUCCESS);

                    updateJobHistoryMessage(runDescription + " (" + (int) (finishedPercent * 100) + "%)", jobHistory);

                } catch (Exception e) {
                    // Progress falls back to the units finished before this component, and
                    // rethrowing stops the remaining components while the outer final block still
                    // runs.
                    bootstrapFailed = true;
                    float finishedPercent = (float) currentFinishedTimeUnits / totalTimeUnits;
                    jobHistory.setProgressPercent((int) (finishedPercent * 100));
                    LOGGER.error("Failed " + componentName, e);
                    bootstrapEvent.setElapsedTimeInMillis(timer.getTime());
                    bootstrapEvent.setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);
                    jobHistory.setCurrentTask(null);
                    jobHistory.setTimeRemainingInMillis(0L);
                    updateJobHistoryMessage("Failed bootstrapping: " + componentName, jobHistory);
                    listeners.forEach(RuntimeBootstrapLifecycleListener::onBootstrapFailed);
                    throw new JobExecutionException("Operation failed while " + runDescription + " (reason: " + e.getMessage() + ")", e);
                } finally {
                    // Stopping the timer here makes the elapsed time recorded on the event the
                    // same for success and failure.
                    timer.stop();
                    bootstrapEvent.setElapsedTimeInMillis(timer.getTime());
                    jobHistory.getBootstrapEvents().add(bootstrapEvent);
                }
            }

            LOGGER.info("Bootstrap completed, running queued startup tasks");
            
            StopWatch timer2 = StopWatch.createStarted();
            
            String runDescription = "Bootstrap completed, running queued startup tasks";
            jobHistory.setCurrentTask("Queued startup tasks");
            // Progress stays below 100 here because the total includes 10 spare units; only the
            // final block sets 100.
            updateJobHistoryMessage(runDescription + " (" + (currentFinishedTimeUnits * 100) / totalTimeUnits + "%)", jobHistory);
            
            // execute startup tasks
            listeners.forEach(RuntimeBootstrapLifecycleListener::onBootstrapSucceeded);
            // Startup tasks run only after listeners have been told of success, and the
            // system-ready event is published only after the tasks return.
            StartupTasks.run();
            applicationContext.publishEvent(new NgfwSystemReady(applicationContext));
            
            timer2.stop();
            // This step makes currentCount equal totalCount, which the final block checks before
            // writing the completion message.
            currentCount++;
            jobHistory.setFinishedCount(currentCount);
            BootstrapEvent bootstrapEvent = new BootstrapEvent(currentCount, runDescription, timer2.getTime());
            bootstrapEvent.setStatus(JobHistoryEntity.JobHistoryStatus.SUCCESS);
            jobHistory.getBootstrapEvents().add(bootstrapEvent);

            LOGGER.info("System startup successful, all tasks completed");

        } finally {
            overallTimer.stop();
            jobHistory.setElapsedTimeInMillis(overallTimer.getTime());
            if(!bootstrapFailed) {
                jobHistory.setProgressPercent(100);
            }
            jobHistory.setTimeRemainingInMillis(0L);
            // Set even after a failure; from here on the history delegate stops using the cache,
            // so the completion message below is written through the regular entity service.
            StartupTasks.setDone(true);
            long durationInSeconds = overallTimer.getTime(TimeUnit.SECONDS);
            // Integer division gives 1 only when every component and the startup step finished,
            // for example 5/5; after a failure, say 2/5, it gives 0 and the failure message is
            // kept.
            if ((currentCount / totalCount) == 1) {
                jobHistory.setCurrentTask(null);
                updateJobHistoryMessage(String.format("Completed successfully in %dm %ds.", durationInSeconds / 60, durationInSeconds % 60), jobHistory);
            }
            LOGGER.info("Bootstrap process finished in " + overallTimer);
        }

        return true;
    }
    
    /**
     * Used as a method reference when summing the time units of all components.
     */
    private long getTimeUnits(BootstrapComponent component) {
        return component.timeUnit();
    }

    /**
     * Exceptions from the update are logged and not rethrown, so a failed status write does not
     * stop the bootstrap; the callable is handed to the delegate, which invokes it only after
     * StartupTasks is done.
     */
    protected void updateJobHistoryMessage(String message, BootstrapJobHistory bootstrapJobHistory) {
        LOGGER.info("{} status update: {} - {}", bootstrapJobHistory.getClass().getSimpleName(), message, bootstrapJobHistory.getStatus());
        bootstrapJobHistory.setStatusMessage(message);
        ServiceParam serviceParam = null;
        try {

            serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            entityServiceDelegateFactory
                    .getDelegate(BootstrapJobHistory.class)
                    .update(BootstrapJobHistory.class, bootstrapJobHistory, serviceParam, () -> {
                        updateJobHistoryMessage(message);
                        return bootstrapJobHistory;
                    });
        } catch (Exception e) {
            LOGGER.error(String.format("Could not update Job history status for type %s", bootstrapJobHistory.getClass().getSimpleName()), e);
        }
    }
}
