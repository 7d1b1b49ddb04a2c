package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.ApplicationCategory;

import org.springframework.stereotype.Component;

/**
 *  ApplicationCategory validator.
 *  
 */

@Component
public class ApplicationCategoryValidator extends TagValidator<ApplicationCategory> {
	
}
