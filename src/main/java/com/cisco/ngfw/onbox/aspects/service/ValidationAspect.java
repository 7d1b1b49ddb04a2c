/*
 * Lets a service-layer method marked AutoValidating run only after its arguments pass two checks:
 * Bean Validation constraints on the parameters, then an entity-type-specific validateMethod call.
 * The first argument must be the entity Class, and the positions of the entity, the container and
 * the ServiceParam are inferred from the method name. For create, update, createContained and
 * updateContained calls that come from a client and do not target a CompositeEntity, the entity
 * argument is sanitized first. The method then proceeds with the sanitized result, which is
 * afterwards handed back to the original argument objects through the entity repository. With
 * order 20 it is the innermost aspect here, so it runs inside any lock taken by LockManagerAspect.
 */
package com.cisco.ngfw.onbox.aspects.service;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.ValidationUtils;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.EntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.ManagementEntityValidationService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ValidatorFactory;
import javax.validation.executable.ExecutableValidator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Intercepts Service Layer operations before execution of services that are annotated with
 * {@link com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating} and
 * perform sanitization and validation before allowing the execution.
 *
 *
 */
@Aspect
@Component
@Order(ValidationAspect.ORDER)
public class ValidationAspect{

    /**
     * Stable order value chosen according to the order of execution of the aspects.
     */
    public static final int ORDER = 20;
    /**
     * Source of the Bean Validation validator; a new executable validator is obtained from it on
     * every intercepted call.
     */
    @Autowired
    private ValidatorFactory validatorFactory;
    @Autowired
    private EntityValidationService entityValidationService;
    @Autowired
    private ConfigEntityValidationService configEntityValidationService;
    @Autowired
    private ManagementEntityValidationService managementEntityValidationService;
    @Autowired
    ValidationUtils validationUtils;
    /**
     * Used after the call to pass state between the sanitized and the original entity arguments.
     */
    @Autowired
    private
    EntityRepository entityRepository;
    private static Logger logger = LoggerFactory.getLogger(ValidationAspect.class);

    /**
     * Interceptor intercepting pre-conditions for calling methods of the service-layer annotated with
     * {@link com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating}
     * Performs method parameter validation, input entity (entities) sanitization, and entity (entities) validation.
     */
    @Around("com.cisco.ngfw.onbox.aspects.SystemArchitecture.inServiceLayer() && @annotation(com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating)")
    public Object validateMethodInvocation(ProceedingJoinPoint pjp) throws Throwable {

        final Object[] arguments = pjp.getArgs();
        // Filled only at the positions copied or sanitized below, and used for proceed only when
        // sanitization happened.
        final Object[] sanitizedArguments = new Object[arguments.length];

        MethodSignature signature = (MethodSignature) pjp.getSignature();
        ExecutableValidator execValidator = validatorFactory.getValidator().forExecutables();

        List<MessageData> violationData;

        logger.debug("Validating annotation for " + pjp.getSignature().toShortString() + " "
                + Arrays.toString(arguments));
//        Use annotation based validation just for parameters passed to methods
        violationData = validateMethodParameters(pjp, arguments, signature, execValidator);
        // Parameter constraint violations stop the call before any argument position is read.
        if (!violationData.isEmpty()) {
            logger.error("Annotation validation failure for " + pjp.getSignature().toShortString() + " "
                    + violationData.size());
            throw new ValidationException(violationData);
        }

        Object containerObject = null;
        Object objectToValidate;
        ServiceParam serviceParam;

        //This is used to keep the position of the object to validate inside args
        int objToValidatePos = 0;
        boolean sanitizationIsNeeded = false;
        String methodName = signature.getMethod().getName();
        // The first argument must be the entity Class; if it is not, the call is rejected with
        // VAL.invalidMethod at the end of this branch.
        if (arguments[0] instanceof Class) {
            if ("createContained".equals(methodName) || "updateContained".equals(methodName)
                    || "deleteContained".equals(methodName)) {
                //Defaulting to the parameter positions for createContained, updateContained, deleteContained
                //TODO: find middle-ground for validate method: the positions for containerEntity and objectToValidate are different!
                containerObject = arguments[1];
                // Contained methods are read as (Class, container, entity, ..., ServiceParam),
                // with the ServiceParam at index 4, except deleteContained, which has it at index
                // 3.
                objectToValidate = arguments[2];
                if (!"deleteContained".equals(methodName)) {
                    serviceParam = (ServiceParam) arguments[4];
                } else {
                    serviceParam = (ServiceParam) arguments[3];
                }
            } else {
                //Defaulting to the parameter positions for create, update, delete
                objectToValidate = arguments[1];
                // Every other method name, not only create, update and delete, is read as (Class,
                // entity, ServiceParam).
                serviceParam = (ServiceParam) arguments[2];
            }

            // Sanitization applies only to client requests on non-composite types, and only
            // create, update, createContained and updateContained set it up; delete variants and
            // other names fall through and proceed with the original arguments.
            if (serviceParam.isFromClientRequest() && !CompositeEntity.class.isAssignableFrom((Class<?>) arguments[0])) {
                sanitizedArguments[0] = arguments[0];
                if ("createContained".equals(methodName) || "updateContained".equals(methodName)) {
                    //Sanitize the objects for methods createContained and updateContained
                    logger.debug("Sanitizing input argument for " + pjp.getSignature().toShortString());
                    sanitizationIsNeeded = true;
                    objToValidatePos = 2;
                    sanitizedArguments[1] = containerObject = arguments[1];
                    // The entity sits at index 2 here; index 0 was set above, and indexes 1, 3 and
                    // 4 are copied as they are so proceed receives a complete argument array.
                    sanitizedArguments[objToValidatePos] = sanitize(arguments[objToValidatePos], serviceParam);
                    objectToValidate = sanitizedArguments[objToValidatePos];
                    sanitizedArguments[4] = arguments[4];
                    sanitizedArguments[3] = arguments[3];
                } else if ("create".equals(methodName) || "update".equals(methodName)) {
                    //Sanitize the object for methods create and update
                    logger.debug("Sanitizing input argument for " + pjp.getSignature().toShortString());
                    sanitizationIsNeeded = true;
                    objToValidatePos = 1;
                    // Index 1 holds the entity for create and update; index 0 was set above and
                    // index 2 carries over the ServiceParam.
                    sanitizedArguments[objToValidatePos] = sanitize(arguments[objToValidatePos], serviceParam);
                    objectToValidate = sanitizedArguments[objToValidatePos];
                    sanitizedArguments[2] = arguments[2];
                }
            }

            logger.debug("Validating method for " + pjp.getSignature().toShortString() + " "
                    + Arrays.toString(arguments));
            // ConfigEntity is tested before ManagementEntity, so a type assignable to both is
            // validated as a config entity; when an entity was sanitized, validation sees the
            // sanitized one.
            if (ConfigEntity.class.isAssignableFrom((Class<?>) arguments[0])) {
                //Validate Config Entity
                violationData = configEntityValidationService.validateMethod(methodName, containerObject,
                        objectToValidate, serviceParam);
            } else if (ManagementEntity.class.isAssignableFrom((Class<?>) arguments[0])) {
                //Validate Management Entity
                violationData = managementEntityValidationService.validateMethod(methodName, containerObject,
                        objectToValidate, serviceParam);
            } else {
                //If Entity is neither of Config or Management, then validate as a simple Entity
                violationData = entityValidationService.validateMethod(methodName, containerObject, objectToValidate,
                        serviceParam);
            }

            // A null list from a validation service counts as success; on failure only the first
            // message is logged, but all of them are thrown.
            if (null != violationData && !violationData.isEmpty()) {
                logger.error("Validation failed for: " + pjp.getSignature().toShortString() + " "
                        + ((Class<?>) arguments[0]).getSimpleName());
                logger.error("Validation Failed, operation will not be executed: " + violationData.get(0).getMessage());
                throw new ValidationException(violationData);
            }

        } else {
            throw new ValidationException(new MessageData("VAL.invalidMethod", new String[] { methodName }));
        }

        final Object results;
        //validation passed - proceed with the intercepted method
        if (sanitizationIsNeeded) {
            // The target receives the sanitized entity; the hand-back below runs only if the
            // target returns normally.
            results = pjp.proceed(sanitizedArguments);
            // For collections, sanitized and original entities are paired by iteration order and
            // pairing stops at the shorter one: three originals and two sanitized entries give two
            // copyAllAttributesToTarget calls, each with the sanitized entity first and the
            // original second.
            if (arguments[objToValidatePos] instanceof Collection) {
                Collection<IdEntity> origEntityList = (Collection<IdEntity>) arguments[objToValidatePos];
                Collection<IdEntity> newEntityList = (Collection<IdEntity>) sanitizedArguments[objToValidatePos];
                Iterator<IdEntity> origEntityIterator = origEntityList.iterator();
                Iterator<IdEntity> newEntityIterator = newEntityList.iterator();
                while (origEntityIterator.hasNext() && newEntityIterator.hasNext()) {
                    IdEntity origEntity = origEntityIterator.next();
                    IdEntity newEntity = newEntityIterator.next();
                    entityRepository.copyAllAttributesToTarget(newEntity, origEntity);
                }
            } else {
                // A single entity is cast to IdEntity on both sides and passed the same way,
                // sanitized first and original second.
                Object origEntity = arguments[objToValidatePos];
                Object newEntity = sanitizedArguments[objToValidatePos];

                entityRepository.copyAllAttributesToTarget(IdEntity.class.cast(newEntity), IdEntity.class.cast(origEntity));
                arguments[objToValidatePos] = origEntity;
            }
        } else {
            // Without sanitization the original argument array is passed through once validation
            // has passed.
            results = pjp.proceed(arguments);
        }
        return results;
    }

    /**
     * Sends a collection to the Iterable overload of sanitizeEntity and anything else to the
     * single-entity overload, so the argument must be a Collection of IdEntity or an IdEntity, or
     * the cast fails.
     */
    private Object sanitize(Object objectToSanitize,
                                     ServiceParam param) {
        if (objectToSanitize instanceof Collection) {
            return validationUtils.sanitizeEntity(IdEntity.class, (Iterable<IdEntity>)objectToSanitize, param);

        } else {
            return validationUtils.sanitizeEntity(IdEntity.class, (IdEntity)objectToSanitize, param);
        }
    }

    /**
     * Validates the parameters of the intercepted method against their constraint annotations
     *
     * @param pjp
     *        The joinPoint of method being intercepted
     * @param arguments
     *        Parameters passed to the method
     * @param signature
     *        Method signature
     * @param execValidator
     *        Validator
     * @return List of validation messages, empty if no errors were found
     */
    private List<MessageData> validateMethodParameters(ProceedingJoinPoint pjp, Object[] arguments,
            MethodSignature signature, ExecutableValidator execValidator) {

        // Checks each argument against the constraints declared on the method's parameters for the
        // target instance; with no violations the fresh empty list is returned.
        Set<ConstraintViolation<Object>> constraintViolations = execValidator.validateParameters(pjp.getTarget(),
                signature.getMethod(), arguments);
        List<MessageData> violationData = new ArrayList<MessageData>();
        if (!constraintViolations.isEmpty()) {
            violationData = com.cisco.ngfw.onbox.backend.validators.EntityValidationService.convertToMessageData(constraintViolations);
        }
        return violationData;
    }

}
