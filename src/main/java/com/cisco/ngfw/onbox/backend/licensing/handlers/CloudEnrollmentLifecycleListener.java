/*
 * Schedules an immediate cloud unenrollment job when the smart agent is about to deregister, but
 * only when the stored CloudEnrollment was made with a Smart virtual account. After injection,
 * init registers this listener with SmartAgentManager. When preDeregister is called, it reads the
 * CloudEnrollment singleton, checks its account type and, if it matches, creates a named
 * CloudUnenrollmentImmediate job through JobExecutionService. If job creation fails with
 * NGFWApplicationException, the error is logged and not rethrown.
 */
package com.cisco.ngfw.onbox.backend.licensing.handlers;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentImmediate;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudEnrollmentLifecycleListener implements SmartAgentLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * One ServiceParam, built with its defaults, is reused for every job this listener creates; no
     * request source or user name is set on it here.
     */
    private final ServiceParam serviceParam = new ServiceParam();

    private final SmartAgentManager smartAgentManager;

    private final JobExecutionService jobExecutionService;

    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public CloudEnrollmentLifecycleListener(SmartAgentManager smartAgentManager, JobExecutionService jobExecutionService, ManagementEntityRepository managementEntityRepository)
    {
        this.smartAgentManager = smartAgentManager;
        this.jobExecutionService = jobExecutionService;
        this.managementEntityRepository = managementEntityRepository;
    }

    @PostConstruct
    void init()
    {
        // Runs after constructor injection, so the manager only ever receives a fully built
        // listener. The first argument is passed to the manager unchanged.
        smartAgentManager.addListener(4, this);
    }

    @Override
    public void preDeregister(SmartAgentDelegate unused)
    {
        // With no enrollment, or a security-account enrollment, nothing is scheduled and
        // deregistration sees no side effect from this listener.
        if (isDeviceEnrolledViaSmartLicense()) {
            LOGGER.info("Device is enrolled via Smart License, so scheduling unenrollment job");
            scheduleUnenrollmentJob();
        }
    }

    private void scheduleUnenrollmentJob()
    {
        try {
            jobExecutionService.create(
                    CloudUnenrollmentImmediate.class,
                    createAutomaticCloudUnenrollmentJob(),
                    serviceParam
            );
        } catch (NGFWApplicationException e) {
            // Only NGFWApplicationException is caught, so preDeregister still returns normally
            // after a scheduling failure; any other exception from create propagates.
            LOGGER.error("Failed to schedule unerollment job", e);
        }
    }

    private boolean isDeviceEnrolledViaSmartLicense()
    {
        // The check yields false when getSingleton gives null, when the account type is null, and
        // when it is SECURITY_ACCOUNT. Only SMART_VIRTUAL_ACCOUNT yields true.
        return Optional.ofNullable(Entities.getSingleton(managementEntityRepository, CloudEnrollment.class))
                .map(CloudEnrollment::getAccountType)
                .filter(accountType -> accountType == CloudEnrollment.AccountType.SMART_VIRTUAL_ACCOUNT)
                .isPresent();
    }

    private CloudUnenrollmentImmediate createAutomaticCloudUnenrollmentJob()
    {
        // The job carries only a descriptive name; everything else comes from the defaults of
        // CloudUnenrollmentImmediate.
        CloudUnenrollmentImmediate cloudUnenrollment = new CloudUnenrollmentImmediate();
        cloudUnenrollment.setJobName("Automatic Cloud Unenrollment after Smart License deregistration");
        return cloudUnenrollment;
    }
}
