/*
 * Validates SRUUpdateImmediate entities using only the inherited immediate-job checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;

import org.springframework.stereotype.Component;

@Component
public class SRUUpdateImmediateValidator extends JobExecutionImmediateValidator<SRUUpdateImmediate> {
}
