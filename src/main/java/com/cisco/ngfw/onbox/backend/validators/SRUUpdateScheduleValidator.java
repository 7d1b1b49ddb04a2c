/*
 * Validates SRUUpdateSchedule entities using only the inherited scheduled-job checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.SRUUpdateSchedule;

import org.springframework.stereotype.Component;

@Component
public class SRUUpdateScheduleValidator extends JobExecutionScheduledValidator<SRUUpdateSchedule> {
}
