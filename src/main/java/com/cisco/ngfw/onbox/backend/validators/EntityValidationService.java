package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.constraintvalidators.OrderedValidation;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.MethodNameParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ElementKind;
import javax.validation.Path;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Component
public class EntityValidationService {
    // To separate a property path for an object nested in another
    public static final String PROPERTY_PATH_SEPARATOR = ".";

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
     * This field is not used by validateCustomValidator, which builds its own context on every
     * call.
     */
    private BaseValidationContext validationContext = null;


    /**
     * This method is used by the CUD methods of the service interfaces to validate the object while creation happens.
     *
     * @param object      Object to be validated
     * @param serviceParam @Param object
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
    public List<MessageData> validateCreate(Object object, ServiceParam serviceParam) {
        return validateMethod("create", null, object, serviceParam);
    }

    /**
     * This method is used by the CUD methods of the service interfaces to validate the object while updation happens.
     *
     * @param object      Object to be validated
     * @param serviceParam @Param object of the repository method
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
    public List<MessageData> validateUpdate(Object object, ServiceParam serviceParam) {
        return validateMethod("update", null, object, serviceParam);
    }

    /**
     * This method is used by the CUD methods of the service interfaces to validate the object while deletion happens.
     *
     * @param object      Object to be validated
     * @param serviceParam @Param object of the repository method
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
    public List<MessageData> validateDelete(Object object, ServiceParam serviceParam) {
        return validateMethod("delete", null, object, serviceParam);
    }

    /**
     * This method is used by services to validate the object while CUD happens.
     *
     * @param object      Object to be validated
     * @param serviceParam @Param object of the repository method
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
    @Transactional
    public List<MessageData> validateMethod(String methodName, Object parentUuid, Object object, ServiceParam serviceParam) {
        // Annotation violations short-circuit the method, so custom validators only see
        // structurally valid objects.
        List<MessageData> violationData = validateFieldAnnotations(object);
        if (!violationData.isEmpty()) {
            //wrong entity data -> return errors
            return violationData;
        }
        ActionType action = methodNameParser.extractMethodActionType(methodName);
        if (action != ActionType.UNDEFINED) {
            // DEL goes to the local validateDelete hook, which returns null unless overridden.
            // DEL_CONTAINED always returns null, not an empty list.
            if (action == ActionType.DEL || action == ActionType.DEL_CONTAINED) {
              if (action == ActionType.DEL) {
                return validateDelete(object);
              }
              return null;
            }
            return validateCustomValidator(action, object, serviceParam);
        } else {
            //mention that action was wrong
            List<MessageData> violationDataMessage = new ArrayList<MessageData>() {{
                add(new MessageData("VAL.invalidMethod", new String[]{methodName}));
            }};
            return violationDataMessage;
        }
    }

    protected List<MessageData> validateDelete(Object object) {
      return null;
    }

    /**
     * This method is used to validate the object using custom validator
     *
     * @param object      Object to be validated
     * @param param Param object of the repository method
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
   protected List<MessageData> validateCustomValidator(ActionType action, Object object, RepositoryParam param) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        BaseValidationContext validationContext;
       // The context type follows the entity category and is checked in this order. An object
       // matching none of them fails before any validator lookup.
       if (object instanceof CompositeEntity) {
           validationContext = new CompositeEntityValidationContext();
       } else if(object instanceof ManagementEntity) {
           validationContext = new ManagementEntityValidationContext(managementEntityRepository);
       } else if(object instanceof OperationalEntity) {
           validationContext = new OperationalEntityValidationContext();
       } else {
           logger.error("No relevant validation context found for the given object");
           constraintViolations.add(new MessageData("VAL.methodException", new String[]{"Validation context could not be resolved"}));
           return constraintViolations;
       }
       validationContext.setParam(param);

        EntityValidator validator = ngfwValidatorFactory.validatorFor((Class<? extends IdEntity>) object.getClass());
        // A missing custom validator is not an error; the result is the empty list.
        if (null != validator) {
            logger.debug("Found validator for:" + object.getClass().getSimpleName());
            List<MessageData> valResult =
                    validator.validateEntity(action, (Entity) object, validationContext);

            if (null != valResult && !valResult.isEmpty()) {
                constraintViolations.addAll(valResult);
            }
        } else {
            logger.debug("Could not find custom validator for:" + object.getClass().getSimpleName());
        }
        return constraintViolations;
    }


    /**
     * This method is used to validate the object using custom validator
     *
     * @param action      Type of action performed on the object
     * @param object      @Param object to be validated
     * @param validator             The validator to be used for validating the object
     * @param validationContext             The validation context
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
    public static final List<MessageData> validateWithValidator(ActionType action, Object object, EntityValidator validator,
                                                                BaseValidationContext validationContext) {
        return validator.validateEntity(action, (Entity) object, validationContext);
    }

    /**
     * This method calls the annotations based validations for the dao objects
     *
     * @param object Object to be validated
     * @param validator   The validator to be used for validating the object
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
    public static final List<MessageData> validateFieldAnnotations(Object object, Validator validator) {
        Set<ConstraintViolation<Object>> constraintViolations = validator.validate(object, OrderedValidation.class);
        return EntityValidationService.convertToMessageData(constraintViolations);
    }

    /**
     * This method calls the annotations based validations for the dao objects
     *
     * @param object Object to be validated
     * @return The List of MessageData objects that contains the violationData
     * with the prefixes to separate the attribute names and the class names
     */
    protected List<MessageData> validateFieldAnnotations(Object object) {
        Validator validator = validatorFactory.getValidator();
        logger.debug("Calling validator.validate for:" + object.getClass().getSimpleName());
        Set<ConstraintViolation<Object>> constraintViolations = validator.validate(object, OrderedValidation.class);
        return convertToMessageData(constraintViolations);
    }

    /**
     * This method converts Set of ConstraintViolations to MessageData
     *
     * @param constraintViolations The List of ConstraintViolation
     * @return The List of MessageData objects that contains the violationData
     * for the REST response
     */
    public static List<MessageData> convertToMessageData(Set<ConstraintViolation<Object>> constraintViolations) {
        List<MessageData> violationData = new ArrayList<MessageData>(constraintViolations.size());
        Iterator<ConstraintViolation<Object>> iter = constraintViolations.iterator();
        while (iter.hasNext()) {
            ConstraintViolation<Object> cv = iter.next();
            // A constraint message of the form "key|arg1|arg2" becomes the message key plus its
            // arguments. With no "|", the whole message is the key.
            String[] expressionVariables = cv.getMessage().split("\\|");
            MessageData emd;
            if (expressionVariables.length > 1) {
                emd = new MessageData(expressionVariables[0], formatPath(cv.getPropertyPath()), cv.getRootBean(), Arrays.copyOfRange(expressionVariables, 1, expressionVariables.length));
            } else {
                emd = new MessageData(expressionVariables[0], formatPath(cv.getPropertyPath()), cv.getRootBean());
            }
            violationData.add(emd);
        }
        return violationData;
    }

    /**
     * Container-element nodes are dropped, and the remaining nodes are joined with ".". For
     * example, list element nodes inside "rules" do not appear, giving "rules.name".
     */
    private static String formatPath(Path path) {
        StringBuilder builder = new StringBuilder();
        for (Path.Node node : path) {
            if (node.getKind() != ElementKind.CONTAINER_ELEMENT) {
                if (builder.length() != 0) {
                    builder.append(PROPERTY_PATH_SEPARATOR);
                }
                builder.append(node.toString());
            }
        }
        return builder.toString();
    }

}
