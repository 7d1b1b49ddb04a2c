/*
 * Guards the evaluation-license lifecycle and fans each event out to prioritized listeners. Start
 * and stop only check that the stored SmartAgentStatus is in the right state and then notify. This
 * class writes no evaluation state itself. Recompute turns the stored start time and the
 * configured evaluation length into remaining days, then announces either that count or expiry.
 * When no SmartAgentStatus is stored, both state checks pass.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.util.PrioritizedListener;
import com.cisco.ngfw.onbox.exceptions.EvaluationAlreadyStartedException;
import com.cisco.ngfw.onbox.exceptions.EvaluationNotStartedException;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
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
     * Equals 24 * 60 * 60 * 1000.
     */
    private static final Long NUMBER_OF_MILLISECONDS_IN_DAY = 86400000L;
    private final Set<PrioritizedListener<EvalLicenseManagerLifecycleListener>> prioritizedListeners = new TreeSet<>();
    private final ManagementEntityRepository managementEntityRepository;
    /**
     * Evaluation length in days, parsed by SpEL from the numberOfDaysEvalMode property. It is
     * injected after construction, so it is still unset inside the constructor.
     */
    @Value("#{new Integer(${numberOfDaysEvalMode})}")
    private Integer numberOfDaysEvalMode;

    @Autowired
    public DefaultEvalLicenseManager(ManagementEntityRepository managementEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public void startEvalMode(ServiceParam serviceParam) throws EvaluationAlreadyStartedException {
        requireEvaluationNotStarted();
        notifyListeners(listener -> listener.onStartEvalMode(serviceParam));
    }

    @Override
    public void stopEvalMode(ServiceParam serviceParam) throws EvaluationNotStartedException {
        requireEvaluationStarted();
        notifyListeners(listener -> listener.onStopEvalMode(serviceParam));
    }

    @Override
    public void recomputeEvalMode(ServiceParam serviceParam) throws EvaluationNotStartedException {
        requireEvaluationStarted();
        SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // With no stored status there is nothing to recompute, and no listener is told.
        if (status != null) {
            // Integer division floors. With a start 10.5 days ago, 907200000 ms / 86400000 gives
            // 10 days passed, so a 90-day setting leaves 80.
            long numberOfDaysPassed = (System.currentTimeMillis() - status.getEvaluationStartTime()) / NUMBER_OF_MILLISECONDS_IN_DAY;
            int remainingDays = numberOfDaysEvalMode - (int) numberOfDaysPassed;
            LOGGER.info("Updating Remaining number of Days in Eval Mode");

            // Zero counts as expired. So does a negative value from a start time further back than
            // the evaluation length.
            if (remainingDays > 0) {
                notifyListeners(listener -> listener.onUpdateEvalRemainingDays(remainingDays, serviceParam));
            } else {
                LOGGER.info("SyncD Stopping Eval mode");
                notifyListeners(listener -> listener.onEvalExpire(serviceParam));
            }
        }
    }

    @Override
    public synchronized void addListener(int priority, @NotNull EvalLicenseManagerLifecycleListener listener) {
        Objects.requireNonNull(listener, "'null' listener can't be added");
        prioritizedListeners.add(new PrioritizedListener<>(priority, listener));
    }

    @Override
    public synchronized boolean removeListener(@NotNull EvalLicenseManagerLifecycleListener listener) {
        Objects.requireNonNull(listener, "'null' listener can't be removed");
        return prioritizedListeners.removeIf(p -> p.getListener() == listener);
    }

    /**
     * Runs under the same lock that addListener and removeListener take. A throwable from one
     * listener is logged with its stack trace and does not stop the others.
     */
    private synchronized void notifyListeners(Consumer<EvalLicenseManagerLifecycleListener> consumer) {
        prioritizedListeners.forEach(prioritizedListener -> {
            try {
                consumer.accept(prioritizedListener.getListener());
            } catch (Throwable e) {
                LOGGER.warn(String.format("An eval license manager lifecycle listener(%s) failed to fulfill its operation",
                        prioritizedListener.getListener().getClass().getSimpleName()), e);
            }
        });
    }

    /**
     * Rejects only a status that exists but has no start time; a missing status passes.
     */
    private void requireEvaluationStarted() throws EvaluationNotStartedException {
        SmartAgentStatus currentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        if (currentStatus != null && currentStatus.getEvaluationStartTime() == null) {
            throw new EvaluationNotStartedException();
        }
    }

    /**
     * Mirror of the check above: rejects an existing status whose start time is set.
     */
    private void requireEvaluationNotStarted() throws EvaluationAlreadyStartedException {
        SmartAgentStatus currentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        if (currentStatus != null && currentStatus.getEvaluationStartTime() != null) {
            throw new EvaluationAlreadyStartedException();
        }
    }
}
