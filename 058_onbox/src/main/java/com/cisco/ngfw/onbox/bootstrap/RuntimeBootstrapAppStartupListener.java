/*
 * At application startup, reads the bootstrap strategy, operation name and job name from an
 * optional descriptor bean and resolves that operation from the default bootstrap configuration.
 * It then runs the operation's immediate bootstraps one after another on the calling thread. Once
 * they all succeed, the operation's scheduled bootstraps are handed to a
 * ScheduledRuntimeBootstrapExecutor, which submits them as a single job. Optional lifecycle
 * listeners are told when the run starts, when an immediate bootstrap fails, and when the
 * immediate phase is over. A failing immediate bootstrap stops the sequence and is rethrown as an
 * unchecked exception.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.NgfwAppStartupEventDispatcher;
import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.bootstrap.BootstrapConfigResolver.BootstrapBeanDescriptor;
import com.cisco.ngfw.onbox.bootstrap.BootstrapConfigResolver.BootstrapOperationDescriptor;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * This class runs the runtime bootstrap when the application starts.
 * It is responsible to <br/>
 * <ul>
 * <li>Resolve the configured bootstrap operation</li>
 * <li>Run its immediate bootstraps in sequence</li>
 * <li>Submit its scheduled bootstraps as a job</li>
 * </ul>
 */
@Component
@Order(-1)
public class RuntimeBootstrapAppStartupListener implements NgfwApplicationStartupListener {
    private static final Logger LOGGER = Logger.getLogger(RuntimeBootstrapAppStartupListener.class);

    /**
     * Optional: when no such bean exists the field stays null, and onApplicationStartup then skips
     * the bootstrap because no operation name is known.
     */
    @Autowired(required = false)
    private RuntimeBootstrapTypeDescriptor bootstrapTypeDescriptor;

    @Autowired
    BootstrapConfigResolver bootstrapConfigResolver;

    /**
     * Keeps the empty-list default when no listener beans exist, so each forEach notification
     * below is then a no-op.
     */
    @Autowired(required = false)
    private List<RuntimeBootstrapLifecycleListener> listeners = Collections.emptyList();


    /**
     * This method runs the immediate bootstraps of the configured operation and hands the scheduled ones
     * to a {@link ScheduledRuntimeBootstrapExecutor}.
     *
     * @param contextRefreshedEvent
     */
    @Override
    public void onApplicationStartup(ContextRefreshedEvent contextRefreshedEvent) {

        // Defaults used when no descriptor is present; with the empty operation name, the check
        // below returns before any bootstrap runs.
        BootstrapType bootstrapType = BootstrapType.DELTA;
        String jobName = StringUtils.EMPTY;
        String operationName = StringUtils.EMPTY;
        if (bootstrapTypeDescriptor == null) {
            LOGGER.info("No bootstrap strategy provided, default to DELTA");
        } else {
            bootstrapType = bootstrapTypeDescriptor.bootstrapStrategy();
            // IGNORE returns before any listener is notified.
            if (bootstrapType == BootstrapType.IGNORE) {
                LOGGER.info("Bootstrap strategy set to IGNORE, skipping runtime bootstrap");
                return;
            } else {
                operationName = bootstrapTypeDescriptor.getOperationName();
                jobName = bootstrapTypeDescriptor.getJobName();
            }
        }

        // A descriptor may return a null or empty name; both skip the run, again without notifying
        // listeners.
        if (operationName == null || operationName.length() == 0) {
            LOGGER.info("No operation specified, skipping runtime bootstrap");
            return;
        }

        // Listeners hear of the start only after a usable operation name is known, and before the
        // configuration is loaded and resolved.
        listeners.forEach(RuntimeBootstrapLifecycleListener::onBootstrapStarted);

        LOGGER.info("bootstrapType = " + bootstrapType);
        LOGGER.info("operationName = " + operationName);
        BootstrapConfig bootstrapConfig = bootstrapConfigResolver.loadDefaultBootstrapConfig();
        BootstrapOperationDescriptor operationDescriptor = bootstrapConfigResolver.resolveOperation(operationName, bootstrapConfig);


        List<BootstrapBeanDescriptor> immediateBootstrapBeanDescriptors = operationDescriptor.getImmediateBootstraps();
        List<BootstrapBeanDescriptor> scheduledBootstrapBeanDescriptors = operationDescriptor.getScheduledBootstraps();

        // Progress uses integer division: with 3 immediate bootstraps, completing the first logs
        // 1/3 33%. When the list is empty the loop never runs, so the division by zero is never
        // reached.
        int totalCount = operationDescriptor.getImmediateBootstraps().size();
        int currentCount = 0;

        // immediate bootstraps
        StopWatch timer = StopWatch.createStarted();
        for (BootstrapBeanDescriptor bootstrapBeanDescriptor : immediateBootstrapBeanDescriptors) {
            try {
                LOGGER.info(String.format("Running %s - %s (%d/%d  %d%%)", bootstrapBeanDescriptor.getName(), bootstrapBeanDescriptor.getName(), currentCount, totalCount, currentCount * 100 / totalCount));

                // The flag is true only for DELTA; any other strategy that reaches here passes
                // false.
                bootstrapBeanDescriptor.getBootstrap().bootstrapEntities(bootstrapType == BootstrapType.DELTA);

                currentCount++;
                LOGGER.info(String.format("Completed %s - %s (%d/%d  %d%%)", bootstrapBeanDescriptor.getName(), bootstrapBeanDescriptor.getName(), currentCount, totalCount, currentCount * 100 / totalCount));
            } catch (NGFWApplicationException exception) {
                    // The first failure notifies listeners and then aborts the loop, so later
                    // immediate bootstraps and all scheduled ones are not run.
                    listeners.forEach(RuntimeBootstrapLifecycleListener::onBootstrapFailed);
                LOGGER.error("Failed " + bootstrapBeanDescriptor.getName(), exception);
                throw new IllegalStateException("Immediate bootstrap at system startup failed for " + bootstrapBeanDescriptor.getName(), exception);
            }
        }
        timer.stop();
        LOGGER.info("Immediate bootstrapping took " + timer);

        // Reached only when every immediate bootstrap completed without an
        // NGFWApplicationException.
        listeners.forEach(RuntimeBootstrapLifecycleListener::onBootstrapStartPostImmediate);

        // The dispatcher and job service are looked up from the refreshed context rather than
        // injected into this listener.
        ApplicationContext context = contextRefreshedEvent.getApplicationContext();

        // scheduled bootstraps
        ScheduledRuntimeBootstrapExecutor scheduledRuntimeBootstrapExecutor = new ScheduledRuntimeBootstrapExecutor(context.getBean(NgfwAppStartupEventDispatcher.class),
                                                                                                                    context.getBean(JobExecutionService.class));
        // A null or empty job name leaves the executor's default name in place.
        scheduledRuntimeBootstrapExecutor.setJobName(jobName);

        // If the operation has no scheduled bootstraps, the executor logs and returns without
        // submitting a job.
        scheduledRuntimeBootstrapExecutor.run(scheduledBootstrapBeanDescriptors, bootstrapType == BootstrapType.DELTA);
        LOGGER.info("Runtime bootstrap triggered successfully");
    }

    /**
     *
     * @return {@code true} to indicate to the app-startup event-dispatcher that a failure of this listener must be propagated.
     */
    @Override
    public boolean propagateFailure() {
        return true;
    }

}
