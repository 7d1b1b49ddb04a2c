/*
 * Turns a cloud management request into background jobs. create first builds an immediate
 * enrollment job from the request and hands it to the job execution service. That job uses the
 * default cloud region when none is given and takes its account type from the action or the token.
 * For the network-participation auto-enroll action, a second job that enables the success network
 * is then started. Finally the request gets a new UUID, the enrollment's job history UUID and IP
 * address, and the requesting user; its token is masked and it is returned.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.CloudRegionRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudActionType;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudManagement;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentImmediate;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetworkEnablingImmediate;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Provides partial implementation of business logic related to {@link CloudManagement} changing/creation.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudManagementServiceDelegate implements EntityServiceDelegate<CloudManagement> {

    private final JobExecutionService jobExecutionService;
    private final CloudRegionRepository cloudRegionRepository;

    /**
     * Creates CloudManagementServiceDelegate.
     */
    @Autowired
    public CloudManagementServiceDelegate(JobExecutionService jobExecutionService,
                                          CloudRegionRepository cloudRegionRepository) {
        this.jobExecutionService = jobExecutionService;
        this.cloudRegionRepository = cloudRegionRepository;
    }

    /**
     * {@inheritDoc}.
     *
     * <br>
     * Automatically
     * creates an underlying {@link CloudEnrollmentImmediate} job, which is used to enroll
     * device in the SSE. Only {@link CloudActionType#AUTO_ENROLL_NETWORK_PARTICIPATION} will result in
     * success network enabling using {@link SuccessNetworkEnablingImmediate}, started
     * after the enrollment job creation. The masked version of the CloudManagement will be returned.
     */
    @Override
    public CloudManagement create(@NotNull Class<CloudManagement> entityClass, @NotNull CloudManagement object,
                                  @NotNull ServiceParam serviceParam, NgfwCallable<CloudManagement> entityService)
            throws NGFWApplicationException {
        // The enrollment job is created first because its result supplies the job history UUID and
        // IP address set below; if this throws, no success network job is started.
        CloudEnrollmentImmediate enrollment = createCloudEnrollment(object, serviceParam);
        updateSuccessNetwork(object, serviceParam);
        CloudManagement cloudManagement = setSystemProvidedFields(object, serviceParam, enrollment);
        // Masking is the last step, after both jobs have been created from the request.
        cloudManagement.maskCdoToken();
        return cloudManagement;
    }

    private CloudEnrollmentImmediate createCloudEnrollment(CloudManagement cloudManagement, ServiceParam serviceParam)
            throws NGFWApplicationException {
        CloudRegion defaultCloudRegion = cloudRegionRepository.getDefaultCloudRegion();
        CloudEnrollmentImmediate enrollmentToStore = toNewModel(cloudManagement, defaultCloudRegion);
        // The job service returns the created job, whose job history UUID and IP address are later
        // copied onto the returned object.
        return jobExecutionService.create(CloudEnrollmentImmediate.class, enrollmentToStore, serviceParam);
    }

    private void updateSuccessNetwork(CloudManagement cloudManagement, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Only this exact action enables the success network; TOKEN_ENROLL_CDO and a null action
        // start no second job.
        boolean shouldEnableService = cloudManagement.getAction() == CloudActionType.AUTO_ENROLL_NETWORK_PARTICIPATION;
        if (shouldEnableService) {
            SuccessNetworkEnablingImmediate successNetworkEnablingImmediate = new SuccessNetworkEnablingImmediate();
            jobExecutionService.create(SuccessNetworkEnablingImmediate.class, successNetworkEnablingImmediate,
                    serviceParam);

        }
    }

    private CloudManagement setSystemProvidedFields(CloudManagement cloudManagement, ServiceParam param,
                                                    CloudEnrollmentImmediate enrollment) {
        // A new UUID is generated on each call, so any UUID supplied in the request is
        // overwritten.
        cloudManagement.setUuid(UUIDUtils.generateUuid());
        cloudManagement.setJobHistoryUuid(enrollment.getJobHistoryUuid());
        cloudManagement.setIpAddress(enrollment.getIpAddress());
        // The user comes from the service parameter, not from the request body.
        cloudManagement.setUser(param.getUserName());
        return cloudManagement;
    }

    /**
     * Builds the job model from region, token and account type only; no other request fields are
     * copied.
     */
    @VisibleForTesting
    static CloudEnrollmentImmediate toNewModel(CloudManagement cloudManagement, CloudRegion defaultCloudRegion) {
        CloudEnrollmentImmediate enrollment = new CloudEnrollmentImmediate();
        enrollment.setRegion(getRegion(cloudManagement, defaultCloudRegion));
        enrollment.setToken(cloudManagement.getAuthToken());
        enrollment.setAccountType(getAccountType(cloudManagement));
        return enrollment;
    }

    private static String getRegion(CloudManagement cloudManagement, CloudRegion defaultCloudRegion) {
        String providedRegion = cloudManagement.getCloudRegion();
        // Only null falls back to the default region; an empty string is passed through as given.
        return providedRegion == null ? defaultCloudRegion.getRegion() : providedRegion;
    }

    private static CloudEnrollment.AccountType getAccountType(CloudManagement cloudManagement) {
        CloudActionType cloudActionType = cloudManagement.getAction();
        // With no action the token decides: a non-empty token such as "abc" gives
        // SECURITY_ACCOUNT, while null or "" gives SMART_VIRTUAL_ACCOUNT.
        if (cloudActionType == null) {
            String token = cloudManagement.getAuthToken();
            boolean hasToken = !Strings.isNullOrEmpty(token);
            return hasToken ? CloudEnrollment.AccountType.SECURITY_ACCOUNT
                    : CloudEnrollment.AccountType.SMART_VIRTUAL_ACCOUNT;
        }
        switch (cloudActionType) {
            case TOKEN_ENROLL_CDO:
                return CloudEnrollment.AccountType.SECURITY_ACCOUNT;
            case AUTO_ENROLL_NETWORK_PARTICIPATION:
                return CloudEnrollment.AccountType.SMART_VIRTUAL_ACCOUNT;
            // Any other action value throws IllegalStateException while the job model is being
            // built, so no enrollment job is created.
            default:
                String errMsg = String.format("Unexpected CloudActionType was encountered: %s", cloudActionType);
                throw new IllegalStateException(errMsg);
        }
    }
}
