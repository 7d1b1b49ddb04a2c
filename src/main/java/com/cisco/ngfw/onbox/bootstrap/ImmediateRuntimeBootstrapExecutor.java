/*
 * Runs resolved bootstrappers one after another in list order on the calling thread, timing each
 * and logging progress, and tells optional lifecycle listeners whether the whole run succeeded or
 * failed. The first NGFWApplicationException stops the run, fires onBootstrapFailed and is
 * rethrown wrapped in IllegalStateException. onBootstrapSucceeded fires only after every
 * bootstrapper has returned.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class runs a set of {@link BootstrapConfigResolver.BootstrapBeanDescriptor}s one by
 * one.
 */
public class ImmediateRuntimeBootstrapExecutor implements RuntimeBootstrapExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImmediateRuntimeBootstrapExecutor.class);

    /**
     * Optional injection: with no listener beans the empty list stays, so the forEach calls do
     * nothing.
     */
    @Autowired(required = false)
    private List<RuntimeBootstrapLifecycleListener> listeners = Collections.emptyList();

    /**
     * Runs the given {@link BootstrapConfigResolver.BootstrapBeanDescriptor}s,
     * notifying listeners along the way.
     * @param deltaOperation 'true' if this is a delta operation,
     * 'false' if it's a full entity (re)bootstrap.
     */
    @Override
    public void run(final List<BootstrapConfigResolver.BootstrapBeanDescriptor> bootstrapBeanDescriptors,
                    final boolean deltaOperation) {
        // An empty list skips the loop, so the percentage below never divides by zero.
        final int totalCount = bootstrapBeanDescriptors.size();
        int currentCount = 0;
        LOGGER.info("Running bootstrap immediately, total number of bootstrappers = " + totalCount);
        final StopWatch overallTimer = StopWatch.createStarted();
        try {
            for (final BootstrapConfigResolver.BootstrapBeanDescriptor bootstrapBeanDescriptor : bootstrapBeanDescriptors) {
                final EntityBootstrap bootstrapper = bootstrapBeanDescriptor.getBootstrap();
                final String bootstrapType = bootstrapper.getClass().getSimpleName();
                final StopWatch timer = StopWatch.createStarted();
                LOGGER.info("Began Bootstrap - " + bootstrapType);
                try {
                    bootstrapper.bootstrapEntities(deltaOperation);
                    LOGGER.info("Ended Bootstrap - " + bootstrapType);
                } catch (final NGFWApplicationException e) {
                    LOGGER.error("Failed Bootstrap - " + bootstrapType);
                    listeners.forEach(RuntimeBootstrapLifecycleListener::onBootstrapFailed);
                    throw new IllegalStateException("Bootstrap of " + bootstrapType + " failed", e);
                } finally {
                    // Runs on failure too, so the progress line shows which step stopped the run;
                    // integer division gives for example 1 of 3 as 33%.
                    currentCount++;
                    timer.stop();
                    LOGGER.info("Time Taken: " + timer);
                    LOGGER.info(String.format("Bootstrap Progress: (%d/%d, %d%%)", currentCount, totalCount, currentCount * 100 / totalCount));
                }
            }
            listeners.forEach(RuntimeBootstrapLifecycleListener::onBootstrapSucceeded);
        } finally {
            overallTimer.stop();
            LOGGER.info("Bootstrap process finished in " + overallTimer);
        }
    }

}
