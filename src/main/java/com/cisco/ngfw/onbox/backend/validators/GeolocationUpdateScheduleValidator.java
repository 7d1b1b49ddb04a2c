/*
 * Applies the generic scheduled job-execution checks to scheduled geolocation update jobs, adding
 * none.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.GeolocationUpdateSchedule;

import org.springframework.stereotype.Component;

@Component
public class GeolocationUpdateScheduleValidator extends JobExecutionScheduledValidator<GeolocationUpdateSchedule> {
}
