/*
 * Spring component that takes all VDBUpdateSchedule validation unchanged from
 * JobExecutionScheduledValidator.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.VDBUpdateSchedule;

import org.springframework.stereotype.Component;

@Component
public class VDBUpdateScheduleValidator extends JobExecutionScheduledValidator<VDBUpdateSchedule> {
}
