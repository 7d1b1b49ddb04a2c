/*
 * Spring component that takes all VDBUpdateImmediate validation unchanged from
 * JobExecutionImmediateValidator.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.VDBUpdateImmediate;

import org.springframework.stereotype.Component;

@Component
public class VDBUpdateImmediateValidator extends JobExecutionImmediateValidator<VDBUpdateImmediate> {
}
