/*
 * Answers questions about the in-progress Smart License registration job and can force it to fail.
 * isAuthorizationFailed combines the job manager's in-progress flag with the agent's registration
 * and authorization status. isStuck compares the job's recorded start time against a limit.
 * failUnfinished deregisters the agent and then marks the job history FAILED.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.RegistrationJobManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentNotReadyException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a Smart License registration process.
 *
 */
public class RegistrationProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationProcess.class);

    private final RegistrationJobManager registrationJobManager;
    private final SmartAgentManager smartAgentManager;

    public RegistrationProcess(RegistrationJobManager registrationJobManager, SmartAgentManager smartAgentManager) {
        this.registrationJobManager = registrationJobManager;
        this.smartAgentManager = smartAgentManager;
    }


    /**
     * Check if owning job failed to authorize.
     *
     * @return true, if the job has failed during authorization phase
     */
    public boolean isAuthorizationFailed() {
        // When the agent is not ready, this throws ApplicationException with GENERAL.unknownError
        // rather than returning false.
        SmartAgentDelegate smartAgentDelegate = getDelegateOrThrow();

        // The result is true only when a job is running, the agent is REGISTERED and authorization
        // is NOT_AUTHORIZED. The in-progress check is evaluated first, so with no job the agent's
        // statuses are never queried.
        return registrationJobManager.isJobInProgress() &&
                smartAgentDelegate.getCurrentRegistrationStatus() == RegistrationStatus.REGISTERED &&
                smartAgentDelegate.getCurrentAuthorizationStatus() == AuthorizationStatus.NOT_AUTHORIZED;
    }

    public boolean isStuck(Duration inProgressLimit) {
        LOGGER.info("Checking presence of a stuck Smart License registration job.");
        Optional<LicenseRegistrationJobHistory> registrationJob = registrationJobManager.getInProgressJobHistory();

        if(!registrationJob.isPresent()) {
            LOGGER.info("There is no in-progress Smart License registration job.");
            return false;
        }

        // The pattern ends with an offset letter X, but LocalDateTime keeps only the local date
        // and time, so the offset is dropped and the deadline is compared with the local clock.
        DateTimeFormatter startTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssX");
        LocalDateTime startTime = LocalDateTime.parse(registrationJob.get().getStartDateTime(), startTimeFormatter);
        // Example: a start of 10:00 with a 10-minute limit gives a deadline of 10:10; at 10:11 the
        // job counts as stuck, while at exactly 10:10 it does not.
        LocalDateTime deadline = startTime.plus(inProgressLimit);

        return deadline.isBefore(LocalDateTime.now());
    }

    public void failUnfinished() {
        // The second argument is an error callback that only logs; the history update below runs
        // after deregister returns.
        smartAgentManager.deregister(ISmartAgent::deregister, () -> LOGGER.error("Failed to reset Nesla state to unregistered."));

        registrationJobManager.updateJobHistory(
                JobHistoryEntity.JobHistoryStatus.FAILED,
                "GENERAL.smartLicenseRegistrationJobFailed");
    }


    /**
     * Converts SmartAgentNotReadyException into an ApplicationException that keeps the original as
     * its cause.
     */
    private SmartAgentDelegate getDelegateOrThrow() {
        try {
            return smartAgentManager.getCurrentSmartAgentDelegate();
        } catch (SmartAgentNotReadyException e) {
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

}
