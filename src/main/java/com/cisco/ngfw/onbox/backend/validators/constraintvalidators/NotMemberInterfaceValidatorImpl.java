/*
 * Rejects a PhysicalInterface in SWITCHPORT mode, alone or within a collection, when the
 * annotation's vlan flag is set. Values arrive wrapped in Graph and are queried through isPresent,
 * isInstance and cast; an absent value passes. A collection is first checked to hold addressable
 * interfaces, judged by its first element, and then only its PhysicalInterface elements are
 * tested. On a switchport failure addConstraintAnnotation may replace the message with one naming
 * the depending object; unsupported value types fail with
 * VAL.invalidObjectForNotMemberInterfaceAnnotation.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.constraintvalidators.NotMemberInterfaceValidator;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NotMemberInterfaceValidatorImpl extends NgfwConstraintValidator<NotMemberInterface, Object> implements NotMemberInterfaceValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotMemberInterfaceValidatorImpl.class);
    /**
     * Set by initialize; the bean is prototype-scoped, so Spring creates a new instance, holding
     * its own annotation, on each request for the bean.
     */
    private NotMemberInterface constraintAnnotation;

    @Override
    public void initialize(NotMemberInterface constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(Graph<Object> value, ConstraintValidatorContext context) {

        if(!value.isPresent()) {
            return true;
        }

        // this can be interface or collection of interfaces
        if(value.isInstance(AddressableNetworkInterface.class)) {
            // only a PhysicalInterface is checked
            if (value.isInstance(PhysicalInterface.class)) {
                // For single interface
                if (!validatePhysicalInterfaces(Collections.singleton(value.cast(PhysicalInterface.class)), constraintAnnotation) ) {
                    // When addConstraintAnnotation changes nothing, the annotation's own message
                    // is reported through the default violation.
                    addConstraintAnnotation(context);
                    return false;
                }
            }
        } else if(value.isInstance(Collection.class)) {
            // An empty collection passes both this type check and the member check below.
            if(!isValidCollection(value.cast(Collection.class).getCollection(c -> c), context, constraintAnnotation)) {
                return false;
            }

            // Elements that are not PhysicalInterface are filtered out before the switchport test.
            if (!validateCollection(value.cast(Collection.class).getCollection(c -> c), context, constraintAnnotation)) {
                addConstraintAnnotation(context);
                return false;
            }
        } else {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("VAL.invalidObjectForNotMemberInterfaceAnnotation")
                    .addConstraintViolation();

            LOGGER.error("NotMemberInterface annotation is being used on an unsupported field. Please correct this.");
            return false;
        }

        return true;
    }

    private boolean validatePhysicalInterfaces(Collection<Graph<PhysicalInterface>> physicalInterfaces, NotMemberInterface constraintAnnotation) {
        // With vlan() false the predicate is always false, so every list passes; with vlan() true
        // a single SWITCHPORT interface makes the result false.
        return physicalInterfaces.stream()
                .noneMatch(pi -> constraintAnnotation.vlan() && isMemberInterfaceOfVlan(pi));
    }

    private boolean isMemberInterfaceOfVlan(Graph<PhysicalInterface> physicalInterface) {
        // Reads the mode through the Graph and compares it with SWITCHPORT by identity.
        return InterfaceModeType.SWITCHPORT == physicalInterface.enumValue(InterfaceBase::getMode);
    }

    private boolean validateCollection(Collection<Graph<Object>> collectionObjects, ConstraintValidatorContext context, NotMemberInterface constraintAnnotation) {

        Collection<Graph<PhysicalInterface>> physicalInterfaceSet = collectionObjects.stream()
                .filter(i -> i.isInstance(PhysicalInterface.class))
                .map(i -> i.cast(PhysicalInterface.class))
                .collect(Collectors.toList());

        return validatePhysicalInterfaces(physicalInterfaceSet, constraintAnnotation);
    }

    private boolean isValidCollection(Collection<Graph<Object>> collectionObjects, ConstraintValidatorContext context, NotMemberInterface constraintAnnotation) {
        // Only the first element is examined: a collection whose first element is an addressable
        // interface passes, whatever its later elements are.
        if(collectionObjects.stream()
                .findFirst()
                .filter(o -> !o.isInstance(AddressableNetworkInterface.class))
                .isPresent()) {

            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("VAL.invalidObjectForNotMemberInterfaceAnnotation")
                    .addConstraintViolation();

            LOGGER.error("NotMemberInterface annotation is being used on an unsupported field. Please correct this.");
            return false;
        }

        return true;
    }

    private void addConstraintAnnotation(ConstraintValidatorContext context) {
        // The message is replaced only when it equals VAL.memberInterface and dependingObjectName
        // is not blank; a name N produces the template VAL.memberInterfaceCannotBeUpdated|N.
        // Otherwise the default violation stays.
        if (constraintAnnotation.message().equals("VAL.memberInterface")
                && StringUtils.isNotBlank(constraintAnnotation.dependingObjectName())) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("VAL.memberInterfaceCannotBeUpdated|"+constraintAnnotation.dependingObjectName())
                    .addConstraintViolation();
        }
    }
}
