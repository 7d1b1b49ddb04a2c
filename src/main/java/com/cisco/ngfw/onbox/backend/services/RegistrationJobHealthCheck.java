/*
 * Schedules a single delayed check that fails an in-progress Smart License registration job once
 * it has run longer than ten minutes. scheduleOneTime starts its own scheduler, whose task runs
 * the check through RegistrationProcess and then shuts that scheduler down.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.RegistrationJobManager;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Provides a single-shot check to see if the registration job that is in-progress
 * is actually stuck. After {@code DURATION_TO_WAIT_BEFORE_CHECK} has passed, a job
 * that has been running longer than that is failed.
 */
class RegistrationJobHealthCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final Duration DURATION_TO_WAIT_BEFORE_CHECK = Duration.ofMinutes(10);
    private final RegistrationProcess registrationProcess;

    RegistrationJobHealthCheck(RegistrationJobManager registrationJobManager, SmartAgentManager smartAgentManager) {
        this.registrationProcess = new RegistrationProcess(registrationJobManager, smartAgentManager);
    }

    void scheduleOneTime() {
        // A fresh scheduler is created on each call; the task shuts it down after running so its
        // thread does not linger.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        // The same ten minutes are both the delay and the age limit. For example, a job started at
        // 12:00 and scheduled at 12:05 is checked at 12:15 against a 12:10 deadline and is failed.
        Instant checkStartTime = Instant.now().plus(DURATION_TO_WAIT_BEFORE_CHECK);

        scheduler.schedule(() -> {
            failJobRunningMoreThan(DURATION_TO_WAIT_BEFORE_CHECK);
            scheduler.shutdown();
        }, checkStartTime);
    }

    @VisibleForTesting
    void failJobRunningMoreThan(Duration inProgressLimit) {
        // Deregistration and the FAILED history update happen only when isStuck finds an
        // in-progress job that is past its limit.
        if (registrationProcess.isStuck(inProgressLimit)) {
            LOGGER.warn("Going to kill a stuck Smart License registration job.");
            registrationProcess.failUnfinished();
        }
    }
}
