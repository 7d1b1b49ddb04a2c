/*
 * Registers DeploymentSchedule validation as a component, with every check inherited from
 * JobExecutionScheduledValidator.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.DeploymentSchedule;

import org.springframework.stereotype.Component;

@Component
public class DeploymentScheduleValidator extends JobExecutionScheduledValidator<DeploymentSchedule> {

}
