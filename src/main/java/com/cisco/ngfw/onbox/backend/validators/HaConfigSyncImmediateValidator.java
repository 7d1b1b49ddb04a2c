package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;

import org.springframework.stereotype.Component;

/**
 * HA Config Sync Immediate Validator
 */
@Component
public class HaConfigSyncImmediateValidator extends JobExecutionImmediateValidator<HaConfigSyncImmediate> {
}
