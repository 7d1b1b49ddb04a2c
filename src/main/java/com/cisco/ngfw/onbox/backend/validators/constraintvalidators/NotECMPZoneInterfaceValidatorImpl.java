package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.constraintvalidators.NotECMPZoneInterfaceValidator;
import com.cisco.ngfw.onbox.exceptions.messages.ECMPZoneCrudMessageTemplateNames;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.utils.ECMPZoneUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator implementation for annotation {@link NotECMPZoneInterface}.
 * <br>
 * Validates objects during config import or rest api to ensure that
 * selected interface to be configured is not member of any ECMP Zone
 */
@Component
public class NotECMPZoneInterfaceValidatorImpl implements NotECMPZoneInterfaceValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotECMPZoneInterfaceValidatorImpl.class);
    /**
     * Accepted unit types for the annotated value; a collection passes only if every element is
     * one of these, checked by isAssignableFrom so subclasses count.
     */
    private static final List<Class<?>> VALID_ANNOTATED_UNIT_TYPES = Arrays.asList(InterfaceBase.class,
            AddressableNetworkInterface.class);
    private ConfigurationEntityRepository configurationEntityRepository;
    private ConfigEntityValidationService validationService;

    /**
     * Autowired constructor
     *
     * @param configurationEntityRepository the configuration entity repository
     * @param validationService             the config entity validation service
     */
    @Autowired
    public NotECMPZoneInterfaceValidatorImpl(ConfigurationEntityRepository configurationEntityRepository,
                                             ConfigEntityValidationService validationService) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.validationService = validationService;
    }

    @Override
    public void initialize(NotECMPZoneInterface constraintAnnotation) {
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // A null value is treated as valid; null checks belong to other constraints.
        if (null == value) {
            return true;
        }

        // Only validate requests coming from REST clients or config import/export
        ValidationContext validationContext = validationService.getValidationContext();
        if (validationContext != null) {
            ContextParam contextParam = validationContext.getParam();
            // With no context or no param the check still runs; it is skipped only when the source
            // is known to be neither a REST client nor config import/export.
            if (contextParam != null
                    && !contextParam.isFromEitherOf(
                    RepositoryParam.RequestSourceType.REST_CLIENT,
                    RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
                return true;
            }
        }

        // Checking the type of given object
        if (!isValidAnnotatedType(value)) {
            LOGGER.error("Invalid Annotated type: {}", value.getClass().getName());
            // Replaces the annotation's default message with the dedicated template so the caller
            // learns the annotation sits on an unsupported type.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(ECMPZoneCrudMessageTemplateNames.VAL_INVALID_OBJECT_FOR_NOTECMPZONEINTERFACE_ANNOTATION)
                    .addConstraintViolation();
        } else {
            // Zones are read with an internal repository param, so every zone in the config is
            // scanned, not only those the requesting source could see.
            Collection<ECMPZone> ecmpZones = this.configurationEntityRepository
                    .getAll(ECMPZone.class, RepositoryParam.internal()).getEntities();
            return !isObjectUsedInECMPZone(value, ecmpZones);
        }
        // Reached only after an unsupported type has been reported, so the value is rejected.
        return false;
    }

    /**
     * Checks whether the object is of Valid Annotated types.
     *
     * @param object Object to fetch the type of
     * @return true if the object is of any of the valid annotated types, false otherwise
     */
    private boolean isValidAnnotatedType(Object object) {
        if (object instanceof Collection<?>) {
            // Recursive, so nested collections are checked element by element; an empty collection
            // passes because allMatch on an empty stream is true.
            return ((Collection<?>) object).stream().allMatch(this::isValidAnnotatedType);
        }
        return VALID_ANNOTATED_UNIT_TYPES.stream()
                .anyMatch(type -> type.isAssignableFrom(object.getClass()));
    }

    /**
     * Checks whether passed object (or any element of a passed collection) is used as an ecmp zone interface
     *
     * @param object object to validate
     * @param ecmpZones List of ECMP Zones in the config
     * @return true if the object is used in any ECMP Zone, false otherwise
     */
    private boolean isObjectUsedInECMPZone(Object object, Collection<ECMPZone> ecmpZones) {
        // A collection is rejected if any single element is a zone interface; an empty collection
        // yields false and so passes.
        if (object instanceof Collection<?>) {
            return ((Collection<?>) object).stream().anyMatch(oneObject -> isObjectUsedInECMPZone(oneObject,
                    ecmpZones));
        } else if (object instanceof InterfaceBase) {
            return ECMPZoneUtils.isECMPZoneInterface((InterfaceBase) object, ecmpZones);
        }
        // ignore the validation for all types except InterfaceBase.
        LOGGER.info("Skip validation with type: {}", object.getClass().getName());
        // AddressableNetworkInterface values that are not InterfaceBase reach here and are never
        // reported as zone members.
        return false;
    }
}
