/*
 * Rejects an interface, or a sorted set of interfaces, whose UUID matches the failover or stateful
 * failover interface of the HA configuration. The check runs only for REST client and config
 * import/export requests, read from the validation context held by ConfigEntityValidationService;
 * requests from any other source pass. When the HA configuration is missing or has no failover
 * interface, every value passes. Only PhysicalInterface and EtherChannelInterface UUIDs are
 * compared; other addressable interfaces pass, and values of other types fail with
 * VAL.invalidObjectForNotHaInterfaceAnnotation.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidationService;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.constraintvalidators.NotHAInterfaceValidator;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class validates the annotation @NotHAInterface
 * This annotation is to be used on interfaces in order to perform checks whether the selected interface is not
 * a failover or stateful failover interface.
 */
@Component
public class NotHAInterfaceValidatorImpl implements NotHAInterfaceValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotHAInterfaceValidatorImpl.class);

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ConfigEntityValidationService validationService;

    /**
     * One reference level and an empty user name, shared by every HA configuration lookup from
     * this bean.
     */
    private RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(1).userName("");


    @Override
    public void initialize(NotHAInterface constraintAnnotation) {
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {

        // A null value passes.
        if (null == value) {
            return true;
        }

        // The request source comes from the service's current validation context, not from the
        // constraint context; if that context or its parameter is null, the check runs.
        ValidationContext validationContext = validationService.getValidationContext();
        if (validationContext != null) {
            ContextParam contextParam = validationContext.getParam();
            if (contextParam != null &&
                !contextParam.isFromEitherOf(
                    RepositoryParam.RequestSourceType.REST_CLIENT,
                    RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {

                LOGGER.info("Skipping NotHAInterface validation check for requestSource Type {}.", contextParam.getRequestSource());
                return true;
            }
        }

        // The HA configuration is read by a fixed UUID; when it is missing the method falls
        // through to return true.
        HAConfiguration haConfiguration = configurationEntityRepository.getObjectByUuid(
            HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", repositoryParam);

        if ((null != haConfiguration) && (null != haConfiguration.getFailoverInterface())) {
            if (value instanceof AddressableNetworkInterface) {
                    // Only these two types are compared; any other addressable interface passes
                    // without a UUID comparison.
                    if ((value instanceof PhysicalInterface) || (value instanceof EtherChannelInterface)) {
                    Set<String> interfaceUuids = new HashSet<>();
                    interfaceUuids.add(((AddressableNetworkInterface) value).getUuid());
                    return validateInterfaceUuids(interfaceUuids, haConfiguration);
                } else {
                    // For other interface types.
                    return true;
                }
            } else if (value instanceof SortedSet) {
                // Sets take a separate path that checks the first element's type before comparing
                // UUIDs.
                return validateSortedSet((SortedSet) value, haConfiguration, context);
            } else {
                // The default message is replaced, so the violation reports that the annotation
                // sits on an unsupported value type.
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate("VAL.invalidObjectForNotHaInterfaceAnnotation").addConstraintViolation();
                return false;
            }
        }
        return true;
    }

    private boolean validateInterfaceUuids(Set<String> interfaceUuids, HAConfiguration haConfiguration) {
        // The stateful failover UUID is read as well, and the set passes only if it holds neither
        // UUID. Example: with failover A and stateful failover B, {C} passes and {A, C} fails.
        final String failoverInterfaceUuid = haConfiguration.getFailoverInterface().getUuid();
        final String statefulFailoverInterfaceUuid = haConfiguration.getStatefulFailoverInterface().getUuid();
        return !interfaceUuids.contains(failoverInterfaceUuid) && !interfaceUuids.contains(statefulFailoverInterfaceUuid);
    }

    /**
     * The element type is judged from the first element only; within the set only
     * PhysicalInterface and EtherChannel UUIDs are compared, as for single values. An empty
     * set passes.
     */
    private boolean validateSortedSet(SortedSet sortedSet, HAConfiguration haConfiguration, ConstraintValidatorContext context) {
        Set<String> interfaceUuids = new HashSet<>();
        if (sortedSet.size() > 0) {
            if (sortedSet.first() instanceof AddressableNetworkInterface) {
                for (AddressableNetworkInterface interfaceBase : (SortedSet<AddressableNetworkInterface>) sortedSet) {
                	if (interfaceBase instanceof PhysicalInterface || interfaceBase instanceof EtherChannelInterface) {
                		interfaceUuids.add(interfaceBase.getUuid());
                	}
                }
                return validateInterfaceUuids(interfaceUuids, haConfiguration);
            } else {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate("VAL.invalidObjectForNotHaInterfaceAnnotation").addConstraintViolation();
                return false;
            }
        }
        return true;
    }
}
