/*
 * Base for the project's constraint validators: the final Bean Validation entry point treats null
 * as valid, fetches the ValidationContext from the validation service, and hands the value wrapped
 * in a Graph to the subclass's Graph overload, so entity references are resolved before subclass
 * logic runs.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;

import java.lang.annotation.Annotation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/** Abstract base class for internal constraintvalidators. */
public abstract class NgfwConstraintValidator<A extends Annotation, T>
    implements ConstraintValidator<A, T> {
  private ConfigEntityValidationService validationService;

  @Autowired
  public void setValidationService(ConfigEntityValidationService validationService) {
    this.validationService = validationService;
  }

  @Override
  public final boolean isValid(T value, ConstraintValidatorContext context) {
    if (value == null) {
      // null values are valid
      return true;
    }
    ValidationContext validationContext = validationService.getValidationContext();
    // A context must be set before validation starts; without one the call throws a
    // RuntimeException instead of returning a result.
    if (validationContext == null) {
      throw new RuntimeException(
          "No context is set for the current thread to perform the validation");
    }
    return isValid(Graph.of(value, validationContext), context);
  }

  public abstract boolean isValid(Graph<T> value, ConstraintValidatorContext context);
}
