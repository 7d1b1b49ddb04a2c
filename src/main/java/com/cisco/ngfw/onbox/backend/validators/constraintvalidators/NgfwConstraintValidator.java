package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.NGFWValidatorFactory;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;

import java.lang.annotation.Annotation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A base class for {@link ConstraintValidator} implementations that build on context based resolution
 * of entities (by uuid).
 *
 * @param <A>       the annotation type
 * @param <T>       the type of object being validated
 */
public abstract class NgfwConstraintValidator<A extends Annotation, T> implements ConstraintValidator<A, T> {

  /**
   * This class logs through log4j, while Graph uses SLF4J.
   */
  private static final Logger LOGGER = Logger.getLogger(NgfwConstraintValidator.class);

  private ConfigEntityValidationService validationService;
  private ConfigurationEntityRepository repository;
  private NGFWValidatorFactory ngfwValidatorFactory;
  
  /**
   * The setters are filled by Spring when the validator factory autowires this bean. If the
   * instance is created outside Spring, isValid fails with a NullPointerException on a non-null
   * value.
   */
  @Autowired
  public void setValidationService(ConfigEntityValidationService validationService) {
    this.validationService = validationService;
  }

  @Autowired
  public void setRepository(ConfigurationEntityRepository repository) {
    this.repository = repository;
  }

  @Autowired
  public void setNgfwValidatorFactory(NGFWValidatorFactory ngfwValidatorFactory) {
    this.ngfwValidatorFactory = ngfwValidatorFactory;
  }

  /**
   * The convenience method of this class. Delegating implementations only have
   * to deal with the new abstract method
   * {@link #isValid(Graph, ConstraintValidatorContext)}. The delegation
   * interface offers abstracted initialization of
   * {@link ValidationContext} and {@link Graph}.
   */
  @Override
  public final boolean isValid(T value, ConstraintValidatorContext context) {

    // combine with the Java Bean Validation approach
    if (value == null)
      return true;

    // Get the context associated with the thread (being used for the cross reference resolution)
    ValidationContext validationContext = validationService.getValidationContext();
    
    // Without a context bound to the thread, a fresh context is built for each call. It reads the
    // repository as "system-user" at one reference level and is marked as an internal request.
    // Nothing is cached between calls.
    if (null == validationContext) {
      LOGGER.warn("No context is set for the current thread to perform the validation, creating a new context.");
      validationContext = new ValidationContext(repository);
      validationContext.setNGFWValidatorFactory(ngfwValidatorFactory);
      validationContext.setParam(
          new RepositoryParam<>()
            .userName("system-user")
            .numRefLevels(1)
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
         );      
    }
    // Graph.of resolves an entity value by uuid here, so the subclass sees the persisted state. If
    // resolution fails, the graph it receives is absent.
    return isValid(Graph.of(value, validationContext), context);
  }

  /**
   * Template method for delegating implementations. Instead of the value, the receiving
   * graph object offers comprehensive capability for enabling domain specific constraint
   * checks against the persisted values.
   * 
   * @param value               the value to validate, which is abstracted into an appropriately
   *                            configured graph object.
   * @param context             the client must use {@link ConstraintValidatorContext} for
   *                            composing the message data.
   * @return                    {@code true} if check was passed.
   */
  public abstract boolean isValid(Graph<T> value, ConstraintValidatorContext context);
}
