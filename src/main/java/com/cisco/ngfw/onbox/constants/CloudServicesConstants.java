/*
 * Job names for cloud service work: manual and automatic cloud unenrollment, and the enabling jobs
 * for Success Network and Defense Orchestrator.
 */
package com.cisco.ngfw.onbox.constants;

/**
 * Constants that are used across cloud services related object
 */
public interface CloudServicesConstants {

    String CLOUD_UNENROLLMENT_JOB_NAME = "Cloud Unenrollment";
    String AUTOMATIC_CLOUD_UNENROLLMENT_JOB_NAME = "Automatic Cloud Unenrollment after Smart License deregistration";
    String SUCCESS_NETWORK_ENABLING_JOB_NAME = "Enabling of Success Network";
    String DEFENSE_ORCHESTRATOR_ENABLING_JOB_NAME = "Enabling of Defense Orchestrator";
}
