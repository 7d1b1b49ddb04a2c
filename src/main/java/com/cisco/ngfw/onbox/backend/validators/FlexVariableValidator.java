/*
 * Checks that a flex variable's value fits its declared type and returns the first error as a
 * message, or null when the value is accepted. String, boolean, numeric and IP types are checked
 * against the text value. Network, port, interface and secret types are checked against the linked
 * entity, which must be of the right class and already persisted (it must have a UUID). Any other
 * type is reported as unsupported.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexVariable;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Validator for {@link FlexVariable}
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class FlexVariableValidator {

    /**
     * Validate a given {@link FlexVariable} entity
     * @param flexVariable the flexVariable entity to be validated
     * @return {@link MessageData} containing the {@link FlexVariable} validation errors, or null if valid
     */
    public MessageData validate(FlexVariable flexVariable) {
        // A null variable gets its own message because there is no name to report.
        if (flexVariable == null) {
            return new MessageData("VAL.nullObject", new String[] {});
        }
        String name = flexVariable.getName();
        String value = flexVariable.getValue();
        ConfigEntity entityValue = flexVariable.getEntityValue();
        switch (flexVariable.getVariableType()) {
            case STRING:
                // isBlank rejects null, empty and whitespace-only text, such as "  ".
                if (StringUtils.isBlank(value)) {
                    return new MessageData("VAL.invalidFlexCliStringValue",
                                    new String[] {name});
                }
                break;
            case BOOLEAN:
                // The match is exact and case-sensitive, so "True" or " true" is rejected.
                List<String> allowedValues = Arrays.asList(new String[] {"true", "false"});

                if (!allowedValues.contains(value)) {
                    return new MessageData("VAL.invalidFlexCliBooleanValue",
                                    new String[] {name});
                }
                break;
            case NETWORK:
                if (!(entityValue instanceof NetworkObjectBase) ||
                                entityValue.getUuid() == null)
                    return new MessageData("VAL.invalidFlexCliNetworkValue",
                                    new String[] {name});
                break;
            case NUMERIC:
                // This check must come first because matches is called on the value just below.
                if (value == null) {
                    return new MessageData("VAL.invalidFlexCliNumericValue",
                                    new String[] {name});
                }
                // Examples: "007" and "-5" match the pattern and are reported as unsupported,
                // while "0" does not match (a digit must follow the sign or zero) and parses.
                // "12a" and "99999999999999999999" (beyond the long range) fail parseLong and are
                // reported as not numeric.
                try {
                    // Reject values with a leading sign or a leading zero
                    if (value.matches("[-+0]\\d+")) {
                        return new MessageData(
                                "VAL.invalidFlexCliUnsupportedNumericValue", new String[]{name});
                    }
                    Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    return new MessageData("VAL.invalidFlexCliNumericValue",
                                    new String[] {name});
                }
                break;
            case IP:
            	// Accepted text is whatever IPAddressType.isLegalIPAddress accepts.
            	if (!IPAddressType.isLegalIPAddress(value))
            		return new MessageData("VAL.invalidFlexCliIPValue",
                                new String[] {name});
                break;
            case PORT:
                // Because && binds tighter than ||, the value is rejected if it is neither a TCP
                // nor a UDP port object, or if it has no UUID. A null entity fails the instanceof
                // test first, so getUuid is never called on it.
                if (!(entityValue instanceof TCPPortObject) &&
                                !(entityValue instanceof UDPPortObject) ||
                                entityValue.getUuid() == null)
                    return new MessageData("VAL.invalidFlexCliPortValue",
                                    new String[] {name});
                break;
            case INTERFACE:
                // The entity must be an addressable interface with a UUID; a null entity stops at
                // the instanceof test.
                if (!(entityValue instanceof AddressableNetworkInterface) ||
                                entityValue.getUuid() == null)
                    return new MessageData(
                                    "VAL.invalidFlexCliInterfaceValue",
                                    new String[] {name});
                break;
            case SECRET:
                // The secret is referenced as a persisted Secret entity, not as the text value.
                if (!(entityValue instanceof Secret) ||
                                entityValue.getUuid() == null)
                    return new MessageData(
                                    "VAL.invalidFlexCliSecretValue",
                                    new String[] {name});
                break;
            default:
                // Unlike the other messages, this one carries the variable type itself as an extra
                // argument.
                return new MessageData(
                                "VAL.invalidFlexCliUnsupportedVariableType",
                                flexVariable.getVariableType(),
                                new String[] {});
        }
        // Reaching this point means the variable passed the check for its type.
        return null;
    }
}
