/*
 * Validates one smart CLI variable according to its declared type. It returns a MessageData with a
 * message key and argument strings for the first rule the variable breaks, or null when the
 * variable is accepted. Text-based types (enum, multi-valued, numeric, boolean, string, IP and
 * object name) check the text value, which falls back to the default when unset. Reference types
 * instead check the attached config entity's class and whether it has a UUID. The SmartCLI
 * argument is read only to compare an object-name variable against the entity's own name.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.models.acl.AccessListBase;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityList;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityList;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixListBase;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Holds no fields, so calls share no state and each result depends on the arguments passed in, not
 * on earlier calls.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartCLIVariableValidator {

    /**
     * Checks the contents of a single {@link SmartCLIVariable} {@code smartCLIVariable} of a database {@link SmartCLI}
     * {@code entity} independent of its template.
     * @param smartCLIVariable a smart CLI variable to validate
     * @param entity a database smart CLI instance
     * @return a {@link MessageData} instance if the {@code smartCLIVariable} specifies invalid data otherwise returns
     * {@code null}
     */
    public MessageData validate(SmartCLIVariable smartCLIVariable, SmartCLI entity) {
        // A null variable is reported with a generic key and an empty argument array before any
        // getter runs, so nothing below reads a field of a null variable.
        if (smartCLIVariable == null) {
            return new MessageData("VAL.nullObject", new String[]{});
        }
        // Used as the first message argument in most failures, so users see which variable was
        // rejected.
        String name = smartCLIVariable.getName();
        // An unset value falls back to the default, so a required variable with a default passes
        // the required checks.
        String value = smartCLIVariable.getValue() == null ? smartCLIVariable.getDefaultValue() : smartCLIVariable.getValue();
        // Only the reference-type cases read this; the text-based cases ignore it even when it is
        // set.
        ConfigEntity entityValue = smartCLIVariable.getEntityValue();
        // Each case either returns the first failing message or breaks to the shared null return
        // at the end, so at most one message is produced per call.
        switch (smartCLIVariable.getVariableType()) {
            case ENUM:
                // The null check on the allowed list comes before the value check, so contains()
                // is never called on null, and a missing list gets its own message instead of a
                // bad-value one.
                if (smartCLIVariable.getAllowedEnumValues() == null) {
                    return message("VAL.invalidSmartCliEnumValuesNull");
                }
                // An empty string skips the allowed-values check, so an empty value is accepted
                // whenever the variable is not required.
                if ((smartCLIVariable.getRequired() && StringUtils.isEmpty(value)) ||
                        (StringUtils.isNotEmpty(value) && !smartCLIVariable.getAllowedEnumValues().contains(value))) {
                    // The allowed values are joined into the message text, e.g. the list [low,
                    // high] becomes "low, high".
                    String enumValues = String.join(", ", smartCLIVariable.getAllowedEnumValues());
                    return message("VAL.invalidSmartCliEnumValue", name, enumValues);
                }
                break;
            // Multi-valued types are checked as space-separated tokens against the allowed values,
            // with order ignored.
            case MULTI_ENUM:
            case MULTI_NETWORK:
            case MULTI_NETWORK_GROUPS:
            case MULTI_PORT:
            case MULTI_INTERFACE:
            case MULTI_STANDARD_ACCESS_LIST:
            case MULTI_ACCESS_LIST:
            case MULTI_IPV4_PREFIX_LIST:
            case MULTI_ASPATH:
            case MULTI_COMMUNITY_LIST:
            case MULTI_POLICY_LIST:
                // Same guard as for ENUM: a null allowed list is reported before any token is
                // compared.
                if (smartCLIVariable.getAllowedEnumValues() == null) {
                    return message("VAL.invalidSmartCliEnumValuesNull");
                }
                // Unlike ENUM, required here rejects only null, so an empty required value passes.
                // The limit -1 in split keeps empty tokens: "a  b" or "a " yields an empty token,
                // which must itself be an allowed value. With allowed [a, b], "b a" passes and "a
                // c" fails.
                if ((smartCLIVariable.getRequired() && value == null) ||
                    (StringUtils.isNotEmpty(value) && !smartCLIVariable.getAllowedEnumValues().containsAll(Arrays.asList(value.split(" ",-1))))) {
                    String enumValues = String.join(", ", smartCLIVariable.getAllowedEnumValues());
                    return message("VAL.invalidSmartCliEnumValue", name, enumValues);
                }
                break;
            case NUMERIC:
                // isBlank also covers whitespace-only text, so a required "  " fails here. A blank
                // value that is not required skips parsing entirely and is accepted.
                if (smartCLIVariable.getRequired() && StringUtils.isBlank(value)) {
                    return message("VAL.invalidSmartCliNumericValue", name);
                } else if (!StringUtils.isBlank(value)) {
                    try {
                        // Rejects a leading sign or zero followed by at least one more digit, e.g.
                        // "+5", "-5" or "07"; a single "0" or "-" does not match and goes on to
                        // parsing.
                        if (value.matches("[-+0]\\d+")) {
                            return message("VAL.invalidSmartCliUnsupportedNumericValue", name);
                        }
                        // Anything Long cannot parse, including numbers past its range, ends up as
                        // the generic numeric message.
                        long parsedValue = Long.parseLong(value);
                        // Bounds are inclusive and each is optional. For example, with a minimum
                        // of 1, "0" fails with the minimum message carrying "1".
                        if (smartCLIVariable.getMinValue() != null && parsedValue < smartCLIVariable.getMinValue()) {
                            return message("VAL.invalidSmartCliNumericMinValue", name, String.valueOf(smartCLIVariable.getMinValue()));
                        }
                        // With a maximum of 10, "10" passes, but "11" fails with the maximum
                        // message carrying "10".
                        if (smartCLIVariable.getMaxValue() != null && parsedValue > smartCLIVariable.getMaxValue()) {
                            return message("VAL.invalidSmartCliNumericMaxValue", name, String.valueOf(smartCLIVariable.getMaxValue()));
                        }
                    } catch (NumberFormatException nfe) {
                        // Text such as "12a" or " 5" (with a leading space) is not blank and does
                        // not match the sign pattern, so parseLong rejects it and it lands here.
                        return message("VAL.invalidSmartCliNumericValue", name);
                    }
                }
                break;
            case BOOLEAN:
                // Only lowercase "true" or "false" are accepted; "TRUE" or "" fail.
                if ((smartCLIVariable.getRequired() && value == null) || (value != null) &&
                        !Arrays.asList("true", "false").contains(value)) {
                    // A required variable whose value and default are both null fails here as well
                    // as any non-null value outside the two literals.
                    return message("VAL.invalidSmartCliBooleanValue", name);
                }
                break;
            case STRING:
                // A required blank value fails at once. Otherwise, any non-null value, including
                // an empty or blank one when the variable is not required, still faces the pattern
                // and brace checks below.
                if (smartCLIVariable.getRequired() && StringUtils.isBlank(value)) {
                    return message("VAL.invalidSmartCliStringValueBlank", name);
                } else if (value != null) {
                    // The pattern must match the whole value, as String.matches requires.
                    if (smartCLIVariable.getPattern() != null && !value.matches(smartCLIVariable.getPattern())) {
                        return message("VAL.invalidSmartCliStringValuePattern", name);
                    }
                    // A value holding both "{{" and "}}" is refused, even when they are not
                    // adjacent, e.g. "}} x {{".
                    if (value.contains("{{") && value.contains("}}")) {
                        return message("VAL.invalidSmartCliStringValueChar", name);
                    }
                }
                break;
            case IP:
                // A required variable needs a non-null value, and any non-null value must be
                // accepted by IPAddressType.isLegalIPAddress.
                if ((smartCLIVariable.getRequired() && value == null) ||
                        (value != null) & !IPAddressType.isLegalIPAddress(value)) {
                    return message("VAL.invalidSmartCliIPValue", name);
                }
                break;
            // Reference types check entityValue, not value: it must have the expected class and a
            // non-null UUID, so an unsaved object fails.
            case NETWORK:
                // Any NetworkObjectBase subtype is accepted here, which is wider than
                // NETWORK_OBJECT, where the entity must be a NetworkObject.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof NetworkObjectBase) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliNetworkValue", name);
                }
                break;
            case PORT:
                // Either a TCP or a UDP port object is accepted; any other entity type fails even
                // when it has a UUID.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && ((!(entityValue instanceof TCPPortObject)
                                && !(entityValue instanceof UDPPortObject)) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliPortValue", name);
                }
                break;
            case INTERFACE:
                // The entity must be an AddressableNetworkInterface that already has a UUID.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof AddressableNetworkInterface) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliInterfaceValue", name);
                }
                break;
            case SECRET:
                // The entity must be a Secret with a UUID, so the check rests on a stored secret
                // object rather than on text carried in the variable's value.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof Secret) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliSecretValue", name);
                }
                break;
            case OBJECT_NAME:
                // With or without required, a present value must equal the entity's own name; only
                // a non-required variable may leave it null.
                if ((smartCLIVariable.getRequired() && !StringUtils.equals(value, entity.getName())) ||
                        ((!smartCLIVariable.getRequired() && value != null) &&
                                !StringUtils.equals(value, entity.getName()))) {
                    return message("VAL.invalidSmartCliObjectNameValue", name);
                }
                break;
            case ASPATH:
                // The entity must be an ASPathList with a UUID.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof ASPathList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliASPathValue", name);
                }
                break;
            case POLICY_LIST:
                // The entity must be a PolicyList with a UUID.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof PolicyList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliPolicyListValue", name);
                }
                break;
            case PREFIX_LIST:
                // Any IPPrefixListBase is accepted, so both IPv4 and IPv6 lists pass. The two
                // cases below each narrow this to one family.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof IPPrefixListBase) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliPrefixListValue", name);
                }
                break;
            case IPV4_PREFIX_LIST:
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof IPV4PrefixList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliIPV4PrefixListValue", name);
                }
                break;
            case IPV6_PREFIX_LIST:
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof IPV6PrefixList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliIPV6PrefixListValue", name);
                }
                break;
            case COMMUNITY_LIST:
                // Accepts any CommunityListBase. The standard and expanded cases below each accept
                // only their own subtype.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof CommunityListBase) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliCommunityListValue", name);
                }
                break;
            case STANDARD_COMMUNITY_LIST:
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof StandardCommunityList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliStandardCommunityListValue", name);
                }
                break;
            case EXPANDED_COMMUNITY_LIST:
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof ExpandedCommunityList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliExpandedCommunityListValue", name);
                }
                break;
            case ACCESS_LIST:
                // Accepts any AccessListBase. The standard and extended cases below each restrict
                // to one subtype.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof AccessListBase) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliAccessListValue", name);
                }
                break;
            case STANDARD_ACCESS_LIST:
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof StandardAccessList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliStandardAccessListValue", name);
                }
                break;
            case EXTENDED_ACCESS_LIST:
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof ExtendedAccessList) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliExtendedAccessListValue", name);
                }
                break;
            case ROUTE_MAP:
                // The entity must be a RouteMap with a UUID.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof RouteMap) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliRouteMapValue", name);
                }
                break;
            case NETWORK_OBJECT:
                // Narrower than NETWORK: only a NetworkObject is accepted, not any other
                // NetworkObjectBase subtype.
                if ((smartCLIVariable.getRequired() && entityValue == null) ||
                        ((entityValue != null) && (!(entityValue instanceof NetworkObject) ||
                                (entityValue.getUuid() == null)))) {
                    return message("VAL.invalidSmartCliNetworkObjectValue", name);
                }
                break;
            // Any variable type without a case here is reported by its enum name rather than
            // accepted.
            default:
                // The only message argument is the type's enum name, not the variable's name.
                return message("VAL.invalidSmartCliUnsupportedVariableType", smartCLIVariable.getVariableType().name());
        }
        // Reached only when the matching case broke without returning, meaning the variable passed
        // its type's checks.
        return null;
    }

    /**
     * Wraps the key and the varargs arguments in a MessageData; with no extra arguments the array
     * is empty, matching the null-variable message at the top.
     */
    private MessageData message(String messageTemplate, String... expressionVariables) {
        return new MessageData(messageTemplate, expressionVariables);
    }

}
