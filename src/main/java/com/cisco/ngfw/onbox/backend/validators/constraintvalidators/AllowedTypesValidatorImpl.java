package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;
import com.cisco.ngfw.onbox.constraintvalidators.AllowedTypesValidator;

import java.util.Collection;
import java.util.Iterator;

import javax.validation.ConstraintValidatorContext;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * ConstraintValidator class for the {@link AllowedTypes} annotation
 */
@Component
@Scope("prototype")
public class AllowedTypesValidatorImpl implements AllowedTypesValidator {

	private AllowedTypes constraintAnnotation;

	@Override
	public void initialize(AllowedTypes constraintAnnotation) {
		this.constraintAnnotation = constraintAnnotation;
	}

	/**
	 * @param type object
	 * @param context context
	 * @return true if the type provides for validation.
	 */
	@Override
	public boolean isValid(Object type, ConstraintValidatorContext context) {
		// Null values and annotations with enforceValidation off always pass.
		if(type != null && constraintAnnotation.enforceValidation()) {
			boolean valid = true;
			// For a collection, each element must match an allowed type; the first mismatch stops
			// the loop. An empty collection passes.
			if(Collection.class.isAssignableFrom(type.getClass())) {
				Collection collection = (Collection)type;
				for(Object o : collection) {
					valid = validateType(o, constraintAnnotation.types());
					if(!valid) {
						break;
					}
				}
			} else {
				valid = validateType(type, constraintAnnotation.types());
			}

			return valid;
		} else {
			return true;
		}
	}

	/**
	 * Validates if the type passed in is one of types allowed.
	 * @param type type
	 * @param allowedTypes list of allowed types that type can be
	 * @return true if type provided is one the allowedTypes.
	 */
	private boolean validateType(Object type, Class<?>[] allowedTypes) {
		// An empty types list is a misuse of the annotation and throws rather than failing
		// validation.
		if (allowedTypes.length == 0) {
			throw new IllegalArgumentException("'types' attribute in the AllowedTypes annotation cannot be null or empty");
		}

		for(Class c : allowedTypes) {
			if(c.isAssignableFrom(type.getClass())) {
				return true;
			}
		}

		return false;
	}

}
