package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.devicesetting.HTTPAccessList;

import org.springframework.stereotype.Component;

/**
 * HTTP Access Control List Validator
 */
@Component
public class HTTPAccessListValidator extends DeviceAccessListValidator<HTTPAccessList> {
}
