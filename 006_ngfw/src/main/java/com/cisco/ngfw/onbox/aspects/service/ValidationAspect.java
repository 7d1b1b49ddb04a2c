/*
 * Intercepts service-layer calls marked AutoValidating and checks their inputs before letting the
 * call run. It first applies Bean Validation parameter constraints. It then finds the entity, the
 * optional container and the ServiceParam by method name, and sanitizes REST-sourced create/update
 * input for non-composite classes. Next it passes the entity to the config, management or generic
 * validation service chosen by entity class. Finally it proceeds with the sanitized or original
 * arguments and copies the sanitized attributes back onto the caller's entity objects.
 */
package com.cisco.ngfw.onbox.aspects.service;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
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
 * Entity validation aspect for service layer methods annotated with AutoValidating.<br>
 * The first argument of an applicable method is the entity class. Argument positions:
 * <ul>
 * <li>create / update / other methods: entity at 1, {@link ServiceParam} at 2</li>
 * <li>createContained / updateContained: container at 1, entity at 2, {@link ServiceParam} at 4</li>
 * <li>deleteContained: container at 1, entity at 2, {@link ServiceParam} at 3</li>
 * </ul>
 */
@Aspect
@Component
@Order(ValidationAspect.ORDER)
public class ValidationAspect {
    public static final int ORDER = 15;
    private static Logger logger = LoggerFactory.getLogger(ValidationAspect.class);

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

    @Autowired
    private EntityRepository entityRepository;

    /**
     * Validates the entity passing through the entity service.<br>
     * If entity is passed from REST, validators will be triggered automatically and sanitization will be triggered
     *
     * @param pjp
     *            the proceeding join point
     * @return the result of the invoked method
     * @throws Throwable
     *             a validation failure or any error from the invoked method
     */
    @Around(value = "com.cisco.ngfw.onbox.aspects.SystemArchitecture.inServiceLayer() && "
            + "@annotation(com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating)")
    public Object validateMethodInvocation(ProceedingJoinPoint pjp) throws Throwable {
        Object[] arguments = pjp.getArgs();
        // Filled only on the sanitizing path: slots 0–4 for createContained/updateContained, slots
        // 0–2 for create/update. Any other slot stays null.
        Object[] sanitizedArguments = new Object[arguments.length];

        MethodSignature signature = (MethodSignature) pjp.getSignature();
        ExecutableValidator execValidator = validatorFactory.getValidator().forExecutables();

        logger.debug("Validating annotation for " + pjp.getSignature().toShortString()
                + " " + Arrays.toString(arguments));

        // Parameter constraints are checked before any positional cast below, so a constraint
        // failure ends the call with a ValidationException before arguments are inspected.
        List<MessageData> violationData = validateMethodParameters(pjp, arguments, signature, execValidator);

        if (!violationData.isEmpty()) {
            logger.error("Annotation validation failure for "
                    + pjp.getSignature().toShortString() + " " + violationData.size());
            throw new ValidationException(violationData);
        }

        Object containerObject = null;
        int objToValidatePos = 0;
        boolean sanitizationIsNeeded = false;
        String methodName = signature.getMethod().getName();

        // The entity class must come first; any other first argument leads to the
        // VAL.invalidMethod exception in the else branch.
        if (arguments[0] instanceof Class) {
            ServiceParam serviceParam;
            Object objectToValidate;

            // Positions depend on the method name. For example, updateContained(cls, container,
            // entity, x, param) reads the ServiceParam from index 4, while deleteContained(cls,
            // container, entity, param) reads it from index 3.
            if ("createContained".equals(methodName) || "updateContained".equals(methodName)
                    || "deleteContained".equals(methodName)) {
                containerObject = arguments[1];
                objectToValidate = arguments[2];
                if (!"deleteContained".equals(methodName)) {
                    serviceParam = (ServiceParam) arguments[4];
                } else {
                    serviceParam = (ServiceParam) arguments[3];
                }
            } else {
                objectToValidate = arguments[1];
                serviceParam = (ServiceParam) arguments[2];
            }

            // Only REST client requests for non-CompositeEntity classes qualify. Even then, only
            // create, update, createContained and updateContained set the sanitizing flag;
            // deleteContained and other names still take the plain proceed path.
            if (serviceParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)
                    && !CompositeEntity.class.isAssignableFrom((Class<?>) arguments[0])) {
                sanitizedArguments[0] = arguments[0];

                // Index 3 is not read anywhere else in this method, but it is copied so the array
                // handed to proceed keeps every contained-method argument.
                if ("createContained".equals(methodName) || "updateContained".equals(methodName)) {
                    logger.debug("Sanitizing input argument for "
                            + pjp.getSignature().toShortString());
                    sanitizationIsNeeded = true;
                    objToValidatePos = 2;
                    sanitizedArguments[1] = containerObject = arguments[1];
                    // The entity to validate becomes the sanitized copy, so the validation
                    // services below see sanitized data rather than the raw client input.
                    objectToValidate = sanitizedArguments[objToValidatePos] =
                            sanitize(arguments[objToValidatePos], serviceParam);
                    sanitizedArguments[4] = arguments[4];
                    sanitizedArguments[3] = arguments[3];
                } else if ("create".equals(methodName) || "update".equals(methodName)) {
                    logger.debug("Sanitizing input argument for "
                            + pjp.getSignature().toShortString());
                    sanitizationIsNeeded = true;
                    objToValidatePos = 1;
                    objectToValidate = sanitizedArguments[objToValidatePos] =
                            sanitize(arguments[objToValidatePos], serviceParam);
                    // Only slots 0–2 are copied for create/update, matching the entity-at-1,
                    // ServiceParam-at-2 layout.
                    sanitizedArguments[2] = arguments[2];
                }
            }

            logger.debug("Validating method for "
                    + pjp.getSignature().toShortString() + " " + Arrays.toString(arguments));

            // ConfigEntity is tested before ManagementEntity, so a class assignable to both goes
            // to the config validation service. Anything assignable to neither goes to the generic
            // service.
            if (ConfigEntity.class.isAssignableFrom((Class<?>) arguments[0])) {
                violationData = configEntityValidationService.validateMethod(methodName, containerObject,
                        objectToValidate, serviceParam);
            } else if (ManagementEntity.class.isAssignableFrom((Class<?>) arguments[0])) {
                violationData = managementEntityValidationService.validateMethod(methodName, containerObject,
                        objectToValidate, serviceParam);
            } else {
                violationData = entityValidationService.validateMethod(methodName, containerObject,
                        objectToValidate, serviceParam);
            }

            // A null result from a validation service counts as no violations. Only the first
            // message is logged, but every violation is carried in the exception.
            if (null != violationData && !violationData.isEmpty()) {
                logger.error("Validation failed for: " + pjp.getSignature().toShortString() + " "
                        + ((Class<?>) arguments[0]).getSimpleName());
                logger.error("Validation Failed, operation will not be executed: "
                        + violationData.get(0).getMessage());

                throw new ValidationException(violationData);
            }

            Object results;
            if (sanitizationIsNeeded) {
                // The target method works on the sanitized objects. The attributes are then copied
                // back so that references the caller still holds reflect what was actually
                // processed.
                results = pjp.proceed(sanitizedArguments);

                if (arguments[objToValidatePos] instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    Collection<IdEntity> origEntityList = (Collection<IdEntity>) arguments[objToValidatePos];
                    @SuppressWarnings("unchecked")
                    Collection<IdEntity> newEntityList = (Collection<IdEntity>) sanitizedArguments[objToValidatePos];
                    Iterator<IdEntity> origEntityIterator = origEntityList.iterator();
                    Iterator<IdEntity> newEntityIterator = newEntityList.iterator();

                    // Pairs are matched by iteration order and copying stops at the shorter
                    // collection. For example, with 3 originals and 2 sanitized entities, only the
                    // first two originals are updated.
                    while (origEntityIterator.hasNext() && newEntityIterator.hasNext()) {
                        IdEntity origEntity = origEntityIterator.next();
                        IdEntity newEntity = newEntityIterator.next();
                        entityRepository.copyAllAttributesToTarget(newEntity, origEntity);
                    }

                } else {
                    Object origEntity = arguments[objToValidatePos];
                    Object newEntity = sanitizedArguments[objToValidatePos];
                    // Class.cast throws ClassCastException when either object is not an IdEntity.
                    // It is reached only after the target method has already run.
                    entityRepository.copyAllAttributesToTarget(IdEntity.class.cast(newEntity),
                            IdEntity.class.cast(origEntity));
                    arguments[objToValidatePos] = origEntity;
                }
            } else {
                // Without sanitization the original array is used unchanged, including for
                // deleteContained and non-REST requests.
                results = pjp.proceed(arguments);
            }

            return results;
        } else {
            throw new ValidationException(new MessageData("VAL.invalidMethod", new String[] { methodName }));
        }
    }

    /**
     * A Collection is sanitized as an Iterable of IdEntity. Any other object is cast to IdEntity,
     * and Class.cast throws ClassCastException for any other non-null type.
     */
    @SuppressWarnings("unchecked")
    private Object sanitize(Object objectToSanitize, ServiceParam param) {
        if (objectToSanitize instanceof Collection) {
            return validationUtils.sanitizeEntity(IdEntity.class, (Iterable<IdEntity>) objectToSanitize, param);
        }
        return validationUtils.sanitizeEntity(IdEntity.class, IdEntity.class.cast(objectToSanitize), param);
    }

    private List<MessageData> validateMethodParameters(ProceedingJoinPoint pjp, Object[] arguments,
            MethodSignature signature,
            ExecutableValidator execValidator) {
        // Validates the method's declared parameter constraints against the real target object and
        // the actual argument values.
        Set<ConstraintViolation<Object>> constraintViolations = execValidator.validateParameters(pjp.getTarget(),
                signature.getMethod(), arguments);

        // An empty list is returned when there are no violations, so the caller can use isEmpty
        // without a null check.
        List<MessageData> violationData = new ArrayList<>();
        if (!constraintViolations.isEmpty()) {
            violationData = EntityValidationService.convertToMessageData(constraintViolations);
        }

        return violationData;
    }
}
