/*
 * Applies the generic immediate job-execution checks to immediate geolocation update jobs, adding
 * none.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.GeolocationUpdateImmediate;

import org.springframework.stereotype.Component;

@Component
public class GeolocationUpdateImmediateValidator extends JobExecutionImmediateValidator<GeolocationUpdateImmediate> {
}
