package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.ApplicationTag;

import org.springframework.stereotype.Component;

/** Validator for ApplicationTag */
@Component
public class ApplicationTagValidator extends TagValidator<ApplicationTag> {
}
