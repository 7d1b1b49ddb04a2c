/*
 * Binds the generic on-enrollment enabling job to the SuccessNetwork service type. It supplies the
 * display name used in history messages and the class whose stored entity gets enabled after
 * enrollment.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudenrollment;

import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetworkEnablingImmediate;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetworkEnablingJobHistory;

import org.springframework.stereotype.Component;

@Component
public class SuccessNetworkEnablingJob extends OnEnrollmentCloudServiceEnablingJob<SuccessNetwork,
        SuccessNetworkEnablingImmediate, SuccessNetworkEnablingJobHistory> {

    private static final String SUCCESS_NETWORK_NAME = "Cisco Success Network";

    @Override
    Class<SuccessNetwork> getCloudServiceClass() {
        return SuccessNetwork.class;
    }

    @Override
    String getCloudServiceName() {
        return SUCCESS_NETWORK_NAME;
    }
}
