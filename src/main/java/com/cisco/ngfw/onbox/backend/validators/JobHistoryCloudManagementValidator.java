/*
 * Registers the generic job history validator for cloud management job records under an explicit
 * bean name.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.cloudmanagement.JobHistoryCloudManagement;

import org.springframework.stereotype.Component;

@Component("JobHistoryCloudManagementValidator")
public class JobHistoryCloudManagementValidator extends JobHistoryEntityValidator<JobHistoryCloudManagement> {
}
