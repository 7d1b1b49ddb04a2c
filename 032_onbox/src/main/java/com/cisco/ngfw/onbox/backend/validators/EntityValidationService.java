/*
 * Checks entity payloads before repository create, update and delete calls in two stages: Bean
 * Validation annotations in the OrderedValidation group first, then a custom EntityValidator
 * looked up by the entity's simple class name. validateMethod runs these in order and returns
 * early if the annotation stage finds anything, so custom validators only see objects whose
 * annotations pass. Results come back as MessageData lists; an empty list means no violations,
 * while delete paths may return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.constraintvalidators.OrderedValidation;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.MethodNameParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EntityValidationService {

    @Autowired
    ValidatorFactory validatorFactory;

    @Autowired
    protected NGFWValidatorFactory ngfwValidatorFactory;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected MethodNameParser methodNameParser;
    Logger logger = LoggerFactory.getLogger(EntityValidationService.class);
    /**
     * Each call builds its own context in a local variable, so this field is not used by
     * validation calls.
     */
    private BaseValidationContext validationContext = null;

    /***
     * This function is used to validate the parameters and payload passed down to repository for entity creation
     */
     public List<MessageData> validateCreate(Object object, ServiceParam serviceParam) {
        // The action is derived from the method name by methodNameParser, so the literal passed
        // here decides which validateMethod branch runs.
        return validateMethod("create", null, object, serviceParam);
    }

     /***
      * This function is used to validate the parameters and payload passed down to repository for entity update
      */
    public List<MessageData> validateUpdate(Object object, ServiceParam serviceParam) {
        return validateMethod("update", null, object, serviceParam);
    }

    /***
     * This function is used to validate the parameters and payload passed down to repository for entity deletion
     */
    public List<MessageData> validateDelete(Object object, ServiceParam serviceParam) {
        return validateMethod("delete", null, object, serviceParam);
    }

    @Transactional
    public List<MessageData> validateMethod(String methodName, Object parentUuid, Object object,ServiceParam serviceParam) {
        // Annotation checks run for every method name, including invalid ones, and any violation
        // stops processing before the name is parsed.
        List<MessageData> violationData = validateFieldAnnotations(object);
        if(!violationData.isEmpty()) {
            return violationData;
        }
        ActionType action = methodNameParser.extractMethodActionType(methodName);
        if (action != ActionType.UNDEFINED) {
            // DEL goes to the protected validateDelete hook, which returns null here unless a
            // subclass overrides it. DEL_CONTAINED always returns null, so callers must treat null
            // as "no violations".
            if (action == ActionType.DEL || action == ActionType.DEL_CONTAINED) {
                if (action == ActionType.DEL) return validateDelete(object);
                else
                    return null;
            } else {
                // Every other defined action reaches the custom validator; serviceParam is passed
                // where a RepositoryParam is expected, so ServiceParam must be assignable to it.
                return validateCustomValidator(action, object, serviceParam);
            }
        }
        // UNDEFINED actions produce a one-element list whose message carries the unparsed method
        // name as its argument.
        return new ArrayList<MessageData>() {
            {
                add(new MessageData("VAL.invalidMethod", new String[] { methodName }));
            }
        };

    }


    protected List<MessageData> validateDelete(Object object) {
        return null;
    }

    protected List<MessageData> validateCustomValidator(ActionType action, Object object,
                                                        RepositoryParam param) {
        List<MessageData> constraintViolations = new ArrayList<>();
        BaseValidationContext validationContext;
        // CompositeEntity payloads get a context without repository access; all other objects get
        // one built on managementEntityRepository.
        if(object instanceof CompositeEntity) {
            validationContext = new CompositeEntityValidationContext();
        }
        else
        validationContext = new ManagementEntityValidationContext(managementEntityRepository);
        validationContext.setParam(param);
        // Lookup uses only the simple class name, so two entity classes with the same simple name
        // in different packages share a validator.
        EntityValidator validator = ngfwValidatorFactory.validatorFor(object.getClass().getSimpleName());
        if(null != validator) {
            logger.debug("Found validator for:"+object.getClass().getSimpleName());
            // The cast to Entity throws ClassCastException for any object that is not an Entity
            // but has a registered validator.
            List<MessageData> valResult = validator.validateEntity(action, (Entity) object, validationContext);
            // Null and empty results are both treated as no violations, so this method never
            // returns null.
            if (null != valResult && !valResult.isEmpty()) {
                constraintViolations.addAll(valResult);
            }
        } else {
            logger.debug("Could not find custom validator for:" + object.getClass().getSimpleName());
        }
        return constraintViolations;
    }


    public static final List<MessageData> validateWithValidator(ActionType action, Object object, EntityValidator validator, BaseValidationContext validationContext) {
        return validator.validateEntity(action,(Entity) object,validationContext);
    }

    /**
     * Static variant of the annotation check for callers supplying their own Validator; it applies
     * the same OrderedValidation group.
     */
    public static final List<MessageData> validateFieldAnnotations(Object object, Validator validator) {
        Set<ConstraintViolation<Object>> constraintViolations =
                validator.validate(object, OrderedValidation.class);
        return ValidationUtils.convertToMessageData(constraintViolations);
    }

    protected List<MessageData> validateFieldAnnotations(Object object) {
        // A fresh Validator is obtained from the injected factory on each call.
        Validator validator=validatorFactory.getValidator();
        logger.debug("Calling validator.validate for:"+object.getClass().getSimpleName());
        Set<ConstraintViolation<Object>> constraintViolations =
                validator.validate(object, OrderedValidation.class);
        return ValidationUtils.convertToMessageData(constraintViolations);
    }

}
