/*
 * Checks network objects on create, update, import and delete, adding message keys to a violation
 * list rather than throwing. Create, update and import first run the shared name checks. They then
 * dispatch on the object's subtype to the FQDN, host, range or network rules, and each rule
 * appends its own messages located at the value field. Import passes a flag that skips the
 * IPv4-mapped and IPv4-compatible IPv6 checks. Delete blocks system-defined objects and otherwise
 * defers to the parent validator.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates the input values on the create, update, import and delete operations
 */
@Component
public class NetworkObjectValidator extends ConfigEntityValidator<NetworkObject>  {
     /**
     * Location in the error payload for network object values.
     */
    public static final String LOCATION_VALUE   = "value";
    /**
     * Injected through the constructor; supplies the reserved-keyword and duplicate-name checks
     * used by commonValidation.
     */
    private CommonRules commonRules;

    /**
     * Upper bound on FQDN length; validateFQDN rejects anything longer with VAL.invalidLengthFqdn.
     */
    private static final int FQDN_MAX_LENGTH = 128;
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkObjectValidator.class);

    @Autowired
    public NetworkObjectValidator(CommonRules commonRules){
        super();
        this.commonRules = commonRules;
    }

    @Override public List<MessageData> validateDependentChange(NetworkObject entity, ConfigEntity target,
            String relName, int traversalDepth, ValidationContext context) {
        // no implementation required for network objects
        return null;
    }

    /**
     * The boolean from isValid is ignored here and in the update and import paths, so callers see
     * only the returned list, and an empty list means the object passed.
     */
    @Override protected List<MessageData> validateCreate(ActionType action, NetworkObject entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        isValid(entity, constraintViolations, false);
        return constraintViolations;
    }

    @Override protected List<MessageData> validateUpdate(ActionType action, NetworkObject entity, ValidationContext context) {
          List<MessageData> constraintViolations = new ArrayList<>();
          commonValidation(entity, context, constraintViolations);
          isValid(entity, constraintViolations, false);
          return constraintViolations;
    }

    @Override protected List<MessageData> validateImport(ActionType action, NetworkObject entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        // imports skip the IPv4-mapped/compatible IPv6 address checks
        isValid(entity, constraintViolations, true);
        return constraintViolations;
    }

    /**
     * The list is empty on entry from the validate methods, so the duplicate-name lookup runs only
     * when the reserved-keyword check added nothing, and a reserved name yields no duplicate-name
     * message. Duplicates are searched under NetworkObjectBase, not NetworkObject alone.
     */
    private void commonValidation(NetworkObject entity, ValidationContext context, List<MessageData> constraintViolations){
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()){
            constraintViolations.addAll(commonRules.checkForDuplicateName(NetworkObjectBase.class, entity.getName(), entity.getUuid(), context));
        }
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, NetworkObject entity, ValidationContext context) {
        // System-defined objects get VAL.systemDefinedObject, and the parent's delete checks are
        // not run for them.
        if (entity.getIsSystemDefined()) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>();
            MessageData violationData = new MessageData("VAL.systemDefinedObject", new String[0]);
            constraintViolations.add(violationData);
            return constraintViolations;
        } else {
            return super.validateDelete(action, entity, context);
        }
    }

    /**
     * forUpgrade is true only on import and reaches only the host and network checks. A subtype
     * other than the four handled returns false without adding any violation.
     */
    private boolean isValid(NetworkObject networkObjEntry, List<MessageData> constraintViolations, boolean forUpgrade) {
        switch (networkObjEntry.getSubType()) {
        case FQDN:
            return validateFQDN(networkObjEntry, constraintViolations);
        case HOST:
            return validateHost(networkObjEntry, constraintViolations, forUpgrade);
        case RANGE:
            return validateIPRange(networkObjEntry, constraintViolations);
        case NETWORK:
            return validateNetwork(networkObjEntry, constraintViolations, forUpgrade);
        default:
            return false;
        }
    }

    private boolean validateFQDN(NetworkObject networkObjEntry, List<MessageData> constraintViolations) {
        boolean returnValue = true;
        String fqdn = networkObjEntry.getValue();
        // Values longer than 128 characters stop here. A value of exactly 128 passes this test but
        // then fails the pattern, whose lookahead allows 1 to 127 characters, so it gets
        // VAL.invalidFqdn instead; an empty value also fails the pattern.
        if( fqdn.length() > FQDN_MAX_LENGTH){
            MessageData violationData = new MessageData("VAL.invalidLengthFqdn", networkObjEntry
                    , new String[0]);
            violationData.setLocation(LOCATION_VALUE);
            constraintViolations.add(violationData);
            // The value is HTML-escaped before logging so that user input is written to the log as
            // text.
            String escapedFQDNValue = StringEscapeUtils.escapeHtml4(networkObjEntry.getValue());
            LOGGER.error("Provided FQDN value cannot be more than 128 characters. FQDN value -> " + escapedFQDNValue);
            returnValue = false;
        }
        else if(!Pattern.matches("(?=^.{1,127}$)(^(((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))|((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-)\\.)+(?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))$)", fqdn)){
            // Reached when the pattern rejects the value: it accepts one label or dot-separated
            // labels of letters, digits and hyphens that neither start nor end with a hyphen, so
            // "mail.corp" passes while "-mail.corp", "mail..corp" and "mail.corp." fail.
            MessageData violationData = new MessageData("VAL.invalidFqdn", networkObjEntry
                    , new String[0]);
            violationData.setLocation(LOCATION_VALUE);
            constraintViolations.add(violationData);
            String escapedFQDNValue = StringEscapeUtils.escapeHtml4(networkObjEntry.getValue());
            LOGGER.error("Provided FQDN value is invalid. FQDN value -> " + escapedFQDNValue);
            returnValue = false;
        }
        return returnValue;
    }

    private boolean validateHost(NetworkObject networkObjEntry, List<MessageData> constraintViolations, boolean forUpgrade) {
        // The value is parsed first only to reject the wildcard addresses; a NumberFormatException
        // is merely logged, and the legality check below then reports the error.
        try {
            IPAddress ipaddr = new IPAddress(networkObjEntry.getValue());
            // A value equal to IPAddress.WILD_ANY or IPAddress.IPV6_WILD_ANY is rejected as a host
            // and returns before the legality check, so only one message is added.
            if(ipaddr.equals(IPAddress.WILD_ANY) || ipaddr.equals(IPAddress.IPV6_WILD_ANY)){
                MessageData violationData = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE, networkObjEntry);
                constraintViolations.add(violationData);
                return false;
            }
        } catch (NumberFormatException e) {
            LOGGER.debug("An exception occurred while validating: {}", e.getMessage());
        }
        if (!IPAddress.isLegalIPAddress(networkObjEntry.getValue())) {
            MessageData violationData = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE, networkObjEntry);
            constraintViolations.add(violationData);
            return false;
        } else if(!forUpgrade) {
            // Only create and update reach this; the helper returns true when it added a
            // violation, hence the negation.
            return !isIpV4MappedCompatibleV6Address(networkObjEntry.getValue(), constraintViolations, networkObjEntry);
        } else {
            return true;
        }
    }

    /**
     * Returns true after adding exactly one message; the compatible form is tested first, so an
     * address matching both would report only VAL.invalidV6Compatible.
     */
    private boolean isIpV4MappedCompatibleV6Address(String ipAddress, List<MessageData> constraintViolations,
                                                    NetworkObject networkObjEntry) {
        IPAddress ip = new IPAddress(ipAddress);
        if(ip.isV4CompatibleV6Address()) {
            MessageData violationData = new MessageData("VAL.invalidV6Compatible", LOCATION_VALUE, networkObjEntry);
            constraintViolations.add(violationData);
            return true;
        } else if(ip.isV4MappedV6Address()) {
            MessageData violationData = new MessageData("VAL.invalidV6Mapped", LOCATION_VALUE, networkObjEntry);
            constraintViolations.add(violationData);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each template key returned by the utility becomes one violation at the value location, and
     * the range is valid only when none came back.
     */
    private boolean validateIPRange(NetworkObject networkObjEntry, List<MessageData> constraintViolations) {
        List<String> constraintViolationTemplates = IPAddressRangeAndPoolUtils.validateIPRange(networkObjEntry.getValue());
        for (String constraintViolationTemplate : constraintViolationTemplates) {
            MessageData violationData = new MessageData(constraintViolationTemplate, LOCATION_VALUE, networkObjEntry);
            constraintViolations.add(violationData);
        }

        return constraintViolationTemplates.isEmpty();
    }

    private boolean validateNetwork(NetworkObject networkObjEntry, List<MessageData> constraintViolations, boolean forUpgrade) {
        if (networkObjEntry.getSubType() != NetworkObjectType.NETWORK) {
            MessageData violationData = new MessageData("VAL.invalidNetworkObjectType", networkObjEntry, new String[]{networkObjEntry.getSubType().toString()});
            constraintViolations.add(violationData);
            return false;
        }

        boolean returnValue = false;

        String addressStr = networkObjEntry.getValue();
        String maskStr = null;
        String[] parts = addressStr.split("/");
        if(parts.length == 2){
            addressStr = parts[0];
            maskStr = parts[1];
            // A /128 prefix adds VAL.invalidSubnetMask, yet processing continues, so the mask
            // checks below can still add messages or set returnValue to true while this violation
            // stays in the list.
            if (maskStr.equals("128")) {
                MessageData violationData = new MessageData("VAL.invalidSubnetMask", LOCATION_VALUE, maskStr);
                constraintViolations.add(violationData);
                returnValue = false;
            }
        }
        else{
            MessageData violationDataBadMask = new MessageData("VAL.networkWithoutNetmask", LOCATION_VALUE, networkObjEntry);
            constraintViolations.add(violationDataBadMask);
            returnValue = false;
        }
        IPAddress ipAddr = null;
        // Any NumberFormatException here, including the one thrown deliberately below, leaves
        // ipAddr null so that the next block reports VAL.invalidIpAddress.
        try{
            ipAddr = new IPAddress(addressStr);
            if (null != ipAddr && !ipAddr.equals(IPAddress.WILD_ANY) && !ipAddr.equals(IPAddress.IPV6_WILD_ANY)){
                if(!IPAddress.isLegalIPAddress(ipAddr.getIpString())) {
                    if (!forUpgrade) {
                        // Skipped on import. When a mapped or compatible IPv6 violation is added,
                        // the throw routes to the null-address path, so such a value collects
                        // VAL.invalidIpAddress as well.
                        if(isIpV4MappedCompatibleV6Address(ipAddr.getIpString(), constraintViolations, networkObjEntry))
                            throw new NumberFormatException();
                    }
                }
            }
        } catch (NumberFormatException e) {
            ipAddr = null;
        }
        try{
            // Thrown rather than added directly so that the ApplicationException handler below
            // records it with the value location.
            if(ipAddr == null){
                MessageData violationDataBadIPaddr = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE, networkObjEntry);
                LOGGER.error("Invalid IP address.");
                throw new ApplicationException(violationDataBadIPaddr);
            }
            // With no mask, returnValue stays false and no message is added beyond the one from
            // the split.
            if(maskStr != null){
                if (ipAddr.equals(IPAddress.WILD_ANY) || ipAddr.equals(IPAddress.IPV6_WILD_ANY)) {
                    if (maskStr.matches("^[0]+$") || (new IPAddress(maskStr)).equals("0.0.0.0")) {
                        returnValue = true;
                        return returnValue;
                    }
                }
                // IPv6 masks go through the IPMask constructor with the flag set and IPv4 masks
                // through parseSubnetMask. validateMask then checks the mask against the address,
                // and any ApplicationException from these steps becomes violations below.
                IPMask mask = ipAddr.isIPV6() ? new IPMask(maskStr,true) :
                  IPMask.parseSubnetMask(maskStr);
                IPMask.validateMask(maskStr, mask, ipAddr);
                ipAddr = new IPAddress(ipAddr, mask);
                returnValue = true;
            }
        }catch(ApplicationException ex){
            // Each message from the exception is moved to the value location before it joins the
            // list.
            ex.getAllMessages().stream().forEach(msg -> msg.setLocation(LOCATION_VALUE));
            constraintViolations.addAll(ex.getAllMessages());
            returnValue = false;
        }catch(Exception ex){
            MessageData violationData = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE, networkObjEntry);
            constraintViolations.add(violationData);
            returnValue = false;
        }
        return returnValue;
    }
}
