/*
 * Bean Validation check for fields annotated with SupportedNetworkObject, which limits network
 * objects to the subtypes listed in the annotation's allowedTypes. isValid accepts one network
 * object or a collection, and validateNetworkObject walks each, descending through groups into
 * their members. Along the way it appends the name of every plain network object whose subtype is
 * not allowed to one shared list. If that list is non-empty, a single custom violation names the
 * disallowed subtypes and the offending objects; otherwise the value passes.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SupportedNetworkObjectValidatorImpl extends NgfwConstraintValidator<SupportedNetworkObject,Object>
        implements SupportedNetworkObjectValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SupportedNetworkObjectValidatorImpl.class);

    @Override
    public void initialize(SupportedNetworkObject constraintAnnotation) {
        // This method is intentionally left blank
    }

    /**
     * The annotation is read from Hibernate Validator's context implementation, so the cast ties
     * this check to that engine. A null value passes, and collection elements that are not
     * NetworkObjectBase are skipped without error.
     */
    public boolean isValid(Graph<Object> value, ConstraintValidatorContext context) {
        List<String> unsupportedNWOs = new ArrayList<>();
        Graph<NetworkObjectBase> networkObjectBase = null;
        SupportedNetworkObject constraintAnnotation = (SupportedNetworkObject) ((ConstraintValidatorContextImpl) context)
                .getConstraintDescriptor().getAnnotation();// annotation declared on the field being validated

        String messageFromClient = constraintAnnotation.message();
        NetworkObjectType[] allowedTypes = constraintAnnotation.allowedTypes();

        if (null == value) {
            return true;
        }
        if (value.isInstance(NetworkObjectBase.class)){
            networkObjectBase = value.cast(NetworkObjectBase.class);
            validateNetworkObject(networkObjectBase, unsupportedNWOs, allowedTypes);

        }
        else if (value.isInstance(Collection.class)) {
            List<Graph<Object>> graphCollection = value.cast(Collection.class).getCollection(c -> c);
            for (Graph<Object> object: graphCollection) {
                if (object.isInstance(NetworkObjectBase.class)) {
                    networkObjectBase = object.cast(NetworkObjectBase.class);
                    validateNetworkObject(networkObjectBase, unsupportedNWOs, allowedTypes);
                }
            }
        }
        // networkObjectBase now holds the last object visited, and that object is handed to the
        // message builder.
        if (!unsupportedNWOs.isEmpty()) {
            String message = buildConstraintViolationMessage(networkObjectBase, unsupportedNWOs, allowedTypes, messageFromClient);
            if(message != null) {
                // The default message is disabled so that only the built message is reported.
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(escapeMessageTemplate(message))
                        .addConstraintViolation();
                return false;
            }
        }
        return true;
    }

    private void validateNetworkObject(Graph<NetworkObjectBase> networkObjectBase, List<String> unsupportedNWOs,
                                       NetworkObjectType[] allowedTypes) {
        // Groups are resolved recursively down to their plain network objects, and every failing
        // object adds its name, so one call can add several names.
        if (networkObjectBase.isInstance(NetworkObject.class)) {
            Graph<NetworkObject> nwo = networkObjectBase.cast(NetworkObject.class);
            if (!isNetworkObjectSubTypeSupported(nwo, allowedTypes)){
                unsupportedNWOs.add(nwo.stringValue(NetworkObjectBase::getName));
            }
        }
        else if (networkObjectBase.isInstance(NetworkObjectGroup.class)) {
            Graph<NetworkObjectGroup> nwg = networkObjectBase.cast(NetworkObjectGroup.class);
            nwg.getCollection(NetworkObjectGroup::getNetworkObjects)
                    .forEach(nwbGraph -> validateNetworkObject(nwbGraph, unsupportedNWOs, allowedTypes));
        }
    }

    private boolean isNetworkObjectSubTypeSupported(Graph<NetworkObject> networkObj, NetworkObjectType[] allowedTypes) {

        if (networkObj == null) {
            LOGGER.error("Network object is null");
            return false;
        }

        // Subtypes are matched by enum name; with an empty allowedTypes array every object fails.
        if (Stream.of(allowedTypes)
                .noneMatch(type -> StringUtils.equals(type.name(), networkObj.enumValue(NetworkObject::getSubType).name()))) {
            LOGGER.error("network object with subType {} is not present in the required allowedTypes {}",
                    networkObj.enumValue(NetworkObject::getSubType), allowedTypes);
            return false;
        }
        return true;
    }

    /**
     * Braces and the dollar sign are escaped because the validator interpolates the template, and
     * a name such as "a{b}" would otherwise be read as a parameter; it becomes "a\{b\}".
     * Backslashes are doubled first so the escapes added afterwards are not doubled again.
     */
    private static String escapeMessageTemplate(String message) {
        return message.replace("\\", "\\\\")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace("$", "\\$");
    }

    /**
     * Produces three pipe-separated parts: VAL.unsupportedNetworkType, the annotation's message
     * passed through MessageData.getMessage, and VAL.invalidNetworkSubTypeObjectsForPolicy filled
     * with the disallowed subtype names and the offending object names.
     */
    private String buildConstraintViolationMessage(Graph<NetworkObjectBase> networkObjectBase, List<String> unsupportedNWOs,
                                               NetworkObjectType[] allowedTypes, String messageFromClient) {
        // Lists every NetworkObjectType constant not in allowedTypes; with allowedTypes {HOST,
        // NETWORK}, FQDN and RANGE are among the names joined with ", ".
        String unSupportedNetworkSubTypesStr = Stream.of(NetworkObjectType.values())
                .filter(type -> Arrays.stream(allowedTypes).noneMatch(at -> (at == type)))
                .map(Enum::name).collect(Collectors.joining(", "));

        MessageData messageDataFromClient = new MessageData(messageFromClient, new String[0]);
        MessageData violationData = new MessageData("VAL.invalidNetworkSubTypeObjectsForPolicy",
                networkObjectBase, new String[] {unSupportedNetworkSubTypesStr, String.join(", ",unsupportedNWOs)});
        return String
                .format("%s|%s|%s", "VAL.unsupportedNetworkType", messageDataFromClient.getMessage(),
                        violationData.getMessage());
    }
}
