/*
 * Drives the evaluation-mode lifecycle by checking the persisted SmartAgentStatus singleton and
 * then fanning events out to registered lifecycle listeners. Start requires that no evaluation
 * start time is recorded, while stop and recompute require one. Each check reads the status fresh
 * from the repository and throws before any listener runs. Recompute turns the stored start time
 * into elapsed whole days and either reports the days left or signals expiry. Add, remove and
 * notify all synchronize on this object, so registration changes cannot interleave with a
 * broadcast.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.EvaluationAlreadyStartedException;
import com.cisco.ngfw.onbox.exceptions.EvaluationNotStartedException;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DefaultEvalLicenseManager implements EvalLicenseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Equals 86,400,000; the trailing L makes the last multiplication long.
     */
    private final static Long NUMBER_OF_MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24L;
    private final Set<PrioritizedListener> prioritizedListeners;
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Injected after construction from the numberOfDaysEvalMode property through a SpEL expression
     * that builds an Integer from it.
     */
    @Value("#{new Integer(${numberOfDaysEvalMode})}")
    private Integer numberOfDaysEvalMode;

    @Autowired
    public DefaultEvalLicenseManager(ManagementEntityRepository managementEntityRepository) {
        this.prioritizedListeners = new TreeSet<>();
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public void startEvalMode(final ServiceParam serviceParam) throws EvaluationAlreadyStartedException {
        // Throws before any listener is notified, so nothing is broadcast when evaluation already
        // has a start time.
        requireEvaluationNotStarted();
        notifyListeners(listener -> listener.onStartEvalMode(serviceParam));
    }

    @Override
    public void stopEvalMode(final ServiceParam serviceParam) throws EvaluationNotStartedException {
        requireEvaluationStarted();
        notifyListeners(listener -> listener.onStopEvalMode(serviceParam));
    }

    @Override
    public void recomputeEvalMode(final ServiceParam serviceParam) throws EvaluationNotStartedException {
        requireEvaluationStarted();
        final SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // With no status entity the started check passes, but nothing is computed or sent here.
        if (status != null) {
            // Integer division truncates: with a 90-day allowance, a start 10.5 days ago counts as
            // 10 days passed and leaves 80 remaining.
            final Long numberOfDaysPassed = (System.currentTimeMillis() - status.getEvaluationStartTime()) / NUMBER_OF_MILLISECONDS_IN_DAY;
            final Integer remainingDays = numberOfDaysEvalMode - numberOfDaysPassed.intValue();
            LOGGER.info("Updating Remaining number of Days in Eval Mode");
            // Zero or negative, e.g. 90 or more days passed out of 90, is treated as expired
            // rather than reported as remaining days.
            if (remainingDays > 0) {
                notifyListeners(listener -> listener.onUpdateEvalRemainingDays(remainingDays, serviceParam));
            } else {
                LOGGER.info("SyncD Stopping Eval mode");
                notifyListeners(listener -> listener.onEvalExpire(serviceParam));
            }
        }
    }

    @Override
    public synchronized void addListener(int priority, @NotNull final EvalLicenseManagerLifecycleListener listener) {
        Objects.requireNonNull(listener, "'null' listener can't be added");
        prioritizedListeners.add(new PrioritizedListener(priority, listener));
    }

    @Override
    public synchronized boolean removeListener(@NotNull final EvalLicenseManagerLifecycleListener listener) {
        Objects.requireNonNull(listener, "'null' listener can't be removed");
        return prioritizedListeners.removeIf(p -> p.getListener() == listener);
    }

    private synchronized void notifyListeners(final Consumer<EvalLicenseManagerLifecycleListener> consumer) {
        // Each listener is isolated: a throw is logged by class name only and the loop continues
        // with the next one.
        prioritizedListeners.forEach(prioritizedListener -> {
            try {
                consumer.accept(prioritizedListener.getListener());
            } catch (Throwable e) {
                LOGGER.warn(
                        String.format(
                                "An eval license manager lifecycle listener(%s) failed to fulfill its operation",
                                prioritizedListener.getListener().getClass().getSimpleName()));
            }
        });
    }

    private void requireEvaluationStarted() throws EvaluationNotStartedException {
        SmartAgentStatus currentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // Only a present status without a start time fails; a missing status entity passes this
        // check.
        if (currentStatus != null && (currentStatus.getEvaluationStartTime() == null)) {
            throw new EvaluationNotStartedException();
        }
    }

    private void requireEvaluationNotStarted() throws EvaluationAlreadyStartedException {
        SmartAgentStatus currentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // Mirror of the started check: fails only when a status exists and already records a start
        // time.
        if (currentStatus != null && (currentStatus.getEvaluationStartTime() != null)) {
            throw new EvaluationAlreadyStartedException();
        }
    }

    private static class PrioritizedListener implements Comparable<PrioritizedListener> {
        /**
         * The static counter gives each wrapper a unique, increasing position. This breaks
         * priority ties by registration order and keeps distinct wrappers from comparing equal in
         * the TreeSet.
         */
        private static final AtomicInteger POSITIONER = new AtomicInteger();
        private static final Comparator<PrioritizedListener> COMPARATOR = Comparator.comparingInt(
                PrioritizedListener::getPriority).thenComparingInt(PrioritizedListener::getPosition);

        private final int priority;
        private final int position;
        private final EvalLicenseManagerLifecycleListener listener;

        PrioritizedListener(int priority, EvalLicenseManagerLifecycleListener listener) {
            this.priority = priority;
            this.listener = listener;
            this.position = POSITIONER.incrementAndGet();
        }

        public int getPriority() {
            return priority;
        }

        public int getPosition() {
            return position;
        }

        public EvalLicenseManagerLifecycleListener getListener() {
            return listener;
        }

        @Override
        public int compareTo(final PrioritizedListener o) {
            return COMPARATOR.compare(this, o);
        }
    }
}
