/*
 * Bean Validation check for fields annotated with Match, which requires network objects to have
 * the annotation's IP protocol and one of its allowed subtypes. A single network object is checked
 * directly and reported with the default message. In a collection every element is checked, and
 * the names of failing objects are joined into one custom violation. Before each check the object
 * passes through the database event handler's pre-write hook, and the protocol flag and subtype
 * are read only after that.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.backend.dbeventhandlers.NetworkObjectDbEventHandler;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MatchNetworkObjectValidatorImpl extends NgfwConstraintValidator<Match, Object>
       implements MatchNetworkObjectValidator {

    private static Logger logger = LoggerFactory.getLogger(MatchNetworkObjectValidatorImpl.class);
    /**
     * Injected through the constructor; only beforeDbWriteEvent is used, once per checked object.
     */
    private NetworkObjectDbEventHandler dbEventHandler;

    @Autowired
    public MatchNetworkObjectValidatorImpl(NetworkObjectDbEventHandler dbEventHandler) {
        this.dbEventHandler = dbEventHandler;
    }

    @Override
    public void initialize(Match constraintAnnotation) {
        // This method is intentionally left blank
    }

    /**
     * A single object's result is returned as is, so its failures use the default constraint
     * message. An empty collection passes. A collection holding any element that is not a
     * NetworkObject fails at once with no custom message, and names already gathered are dropped.
     */
    public boolean isValid(Graph<Object> value, ConstraintValidatorContext context) {
        Match constraintAnnotation = (Match) ((ConstraintValidatorContextImpl) context)
                .getConstraintDescriptor().getAnnotation();// annotation declared on the field being validated

        String messageFromClient = constraintAnnotation.message();

        Graph<NetworkObject> resolvedNWObj = null;
        if (value.isInstance(NetworkObject.class)) {
            resolvedNWObj = value.cast(NetworkObject.class);
            return validateNetworkObject(resolvedNWObj, context);

        } else if (value.isInstance(Collection.class)) {
            List<String> invalidNetworkObjects = new ArrayList<>();
            List<Graph<Object>> graphCollection = value.cast(Collection.class).getCollection(c -> c);
            for (Graph<Object> object: graphCollection) {
                if (object.isInstance(NetworkObject.class)) {
                    resolvedNWObj = object.cast(NetworkObject.class);
                   if (!validateNetworkObject(resolvedNWObj, context)){
                       invalidNetworkObjects.add(resolvedNWObj.stringValue(NetworkObjectBase::getName));
                   }
                } else {
                    logger.error("The obj is not instance of network object");
                    return false;
                }
            }

            if (invalidNetworkObjects.isEmpty()) {
                return true;
            }

            // resolvedNWObj is the last element checked and is passed as the subject of the
            // message.
            String message = buildConstraintViolationMessage(resolvedNWObj, invalidNetworkObjects, messageFromClient);
            if (message != null) {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(escapeMessageTemplate(message))
                        .addConstraintViolation();
                return false;
            }
        }
        // Reached when the value is neither a NetworkObject nor a Collection.
        logger.error("the obj is not instance of network object");
        return false;
    }

    /**
     * Doubles backslashes first, then escapes braces and the dollar sign, so that object names are
     * not interpolated as template parameters.
     */
    private static String escapeMessageTemplate(String message) {
        return message.replace("\\", "\\\\")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace("$", "\\$");
    }

    /**
     * Produces VAL.unsupportedNetworkType, the client message and the VAL.invalidIPV4NetworkObject
     * message separated by pipes, the last one filled with the failing names joined with ", ".
     */
    private String buildConstraintViolationMessage(Graph<NetworkObject> networkObjectGraph,
               List<String> unsupportedNWOs, String messageFromClient) {

        MessageData messageDataFromClient = new MessageData(messageFromClient, new String[0]);
        MessageData validationData = new MessageData("VAL.invalidIPV4NetworkObject", networkObjectGraph, new String[] {
                String.join(", ", unsupportedNWOs)});
        return String.format("%s|%s|%s", "VAL.unsupportedNetworkType", messageDataFromClient.getMessage(),
                validationData.getMessage());
    }

    /**
     * The annotation is read again on every call, because only the context is passed in.
     */
    private boolean validateNetworkObject(Graph<NetworkObject> resolvedNWObj, ConstraintValidatorContext context)
    {
        Match constraintAnnotation = (Match) ((ConstraintValidatorContextImpl) context)
                .getConstraintDescriptor().getAnnotation(); // annotation declared on the field being validated
        Match.IPProtocol ipProtocol = constraintAnnotation.protocol();
        NetworkObjectType[] allowedTypes = constraintAnnotation.allowTypes();
        // The hook receives the object with its other two arguments null, and the lambda returns
        // that same object, so the checks below see whatever the hook set on it.
        Graph<NetworkObject> updatedNWObj = resolvedNWObj.get(n -> {
            dbEventHandler.beforeDbWriteEvent(n, null, null);
            return n;
        });
        // IPV4 requires getIsIPV4 to be true and IPV6 requires it to be false; any other protocol
        // value skips both checks.
        if ((Match.IPProtocol.IPV4 == ipProtocol) && !updatedNWObj.booleanValue(NetworkObject::getIsIPV4)) {
            logger.error("network object value {} doesn't match the required ipProtocol: {}",
                    updatedNWObj.stringValue(NetworkObject::getValue), ipProtocol);
            return false;
        }
        if ((Match.IPProtocol.IPV6 == ipProtocol) && updatedNWObj.booleanValue(NetworkObject::getIsIPV4)) {
            logger.error("network object value {} doesn't match the required ipProtocol: {}",
                    updatedNWObj.stringValue(NetworkObject::getValue), ipProtocol);
            return false;
        }
        // Subtypes are matched by enum name ignoring case; an empty allowTypes array rejects every
        // object.
        if (Stream.of(allowedTypes)
                .noneMatch(type -> StringUtils.equalsIgnoreCase(type.name(), updatedNWObj.enumValue(NetworkObject::getSubType).name()))) {
            logger.error("network object with subType {} is not present in the required allowedTypes {}",
                    updatedNWObj.enumValue(NetworkObject::getSubType), allowedTypes);
            return false;
        }
        return true;
    }
}
