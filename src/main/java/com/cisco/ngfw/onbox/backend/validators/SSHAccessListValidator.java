package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.devicesetting.SSHAccessList;

import org.springframework.stereotype.Component;

/**
 * Validates SSHAccessList settings using only the inherited access-list checks.
 */
@Component
public class SSHAccessListValidator extends DeviceAccessListValidator<SSHAccessList>{
}
