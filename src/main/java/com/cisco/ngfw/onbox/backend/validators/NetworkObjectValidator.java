/*
 * Validates single network objects on create, update and import. Names are checked for reserved
 * keywords and, if that passes, for duplicates among network objects. The value is then checked by
 * subtype: as an FQDN, a host address, an address range or an address with a mask. Import differs
 * only by skipping the rejection of IPv4-mapped and IPv4-compatible IPv6 addresses. Each check
 * appends message keys, mostly located at the "value" field, to a shared list. Deleting a
 * system-defined object is refused; other deletes fall back to the base rules.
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkObjectValidator extends ConfigEntityValidator<NetworkObject> {
	public static final String LOCATION_VALUE = "value";

	private CommonRules commonRules;
	
	// FQDN value should have the maximum of 128 characters
	private static final int FQDN_MAX_LENGTH = 128;

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkObjectValidator.class);

	@Autowired
	public NetworkObjectValidator(CommonRules commonRules) {
		this.commonRules = commonRules;
	}

	/**
	 * Changes in objects related to a network object produce no messages here, and the result is
	 * null rather than an empty list.
	 */
	@Override
	public List<MessageData> validateDependentChange(NetworkObject entity, ConfigEntity target, String relName,
                                                          int traversalDepth, ValidationContext context) {
		// We do not really care about changes to objects that depend on network
		// objects
		return null;
	}

	@Override
	protected List<MessageData> validateCreate(ActionType action, NetworkObject entity,
                                                    ValidationContext context) {

		List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        isValid(entity, constraintViolations, false);
		return constraintViolations;
	}

	@Override
	protected List<MessageData> validateUpdate(ActionType action, NetworkObject entity,
			ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        isValid(entity, constraintViolations, false);
		return constraintViolations;
	}

	@Override
	protected List<MessageData> validateImport(ActionType action, NetworkObject entity,
			ValidationContext context) {
		List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        isValid(entity, constraintViolations, true);
		return constraintViolations;
	}

    /**
     * The duplicate-name lookup runs only when the reserved-keyword check added nothing, so a
     * reserved name is not also reported as a duplicate.
     */
    private void commonValidation(NetworkObject entity, ValidationContext context,
            List<MessageData> constraintViolations) {
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(
                    commonRules.<NetworkObjectBase>checkForDuplicateName(NetworkObjectBase.class, entity.getName(),
                            entity.getUuid(), context));
        }
    }

	@Override
	protected List<MessageData> validateDelete(ActionType action, NetworkObject entity, ValidationContext context) {
		// System-defined objects are refused without consulting the base delete rules.
		if (entity.getIsSystemDefined()) {
			ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>();
			MessageData violationData = new MessageData("VAL.systemDefinedObject");
			constraintViolations.add(violationData);
			return constraintViolations;
		} else {
			return super.validateDelete(action, entity, context);
		}
	}

	/**
	 * The boolean reports whether the value passed, but create, update and import ignore it and
	 * rely on the list. A subtype outside the four handled ones adds nothing and returns false.
	 */
	private boolean isValid(NetworkObject networkObjEntry, List<MessageData> constraintViolations,
			boolean forUpgrade) {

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
	
	// 4. FQDN Validations
	private boolean validateFQDN(NetworkObject networkObjEntry, List<MessageData> constraintViolations) {
		boolean returnValue = true;
	    String fqdn = networkObjEntry.getValue();
		
		// Values longer than 128 characters get the length message. The pattern's lookahead limits
		// the whole value to 127, so a value of exactly 128 characters passes this test but fails
		// the pattern with the invalid-FQDN message.
		if( fqdn.length() > FQDN_MAX_LENGTH) {
			MessageData violationData = new MessageData("VAL.invalidLengthFqdn", networkObjEntry);
			violationData.setLocation(LOCATION_VALUE);
			constraintViolations.add(violationData);
			String escapedFQDNValue = StringEscapeUtils.escapeHtml4(networkObjEntry.getValue());
			LOGGER.error("Provided FQDN value cannot be more than "
					+ FQDN_MAX_LENGTH + " characters. FQDN value -> " + escapedFQDNValue);
			returnValue = false;
			
		} else if ( !Pattern.matches("(?=^.{1,127}$)(^(((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))|((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-)\\.)+(?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))$)", fqdn) ) {
			MessageData violationData = new MessageData("VAL.invalidFqdn", networkObjEntry);
			violationData.setLocation(LOCATION_VALUE);
			constraintViolations.add(violationData);
			String escapedFQDNValue = StringEscapeUtils.escapeHtml4(networkObjEntry.getValue());
			LOGGER.error("Provided FQDN value is invalid. FQDN value -> " + escapedFQDNValue);
			returnValue = false;
		}

		return returnValue;
	}
	
	// 5. Host Validations
	private boolean validateHost(NetworkObject networkObjEntry, List<MessageData> constraintViolations, 
			boolean forUpgrade) {
		try {
			// Parsing may throw NumberFormatException. That is only logged, and the legality check
			// below decides whether the value is rejected.
			IPAddress ipaddr = new IPAddress(networkObjEntry.getValue());
			 // The IPv4 and IPv6 wildcard-any addresses are rejected as host values.
			 if (ipaddr.equals(IPAddress.WILD_ANY) || ipaddr.equals(IPAddress.IPV6_WILD_ANY)) {
				 	MessageData violationData = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE, networkObjEntry);
					constraintViolations.add(violationData);
					return false;
			 } 
		} catch (NumberFormatException e) {
			LOGGER.debug("An exception occurred while validating: {}", e.getMessage());
		}
		
		if(!IPAddress.isLegalIPAddress(networkObjEntry.getValue())) {
				MessageData violationData = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE, networkObjEntry);
				constraintViolations.add(violationData);
				return false;
		}

		// Import passes forUpgrade=true, so IPv4-mapped and IPv4-compatible IPv6 hosts accepted
		// there are rejected on create and update.
		if ((!forUpgrade)){
			return !isIpV4MappedCompatibleV6Address(networkObjEntry.getValue(), constraintViolations, networkObjEntry);
		} else {
			return true;
		}
	}

	/**
	 * Returns true, after adding the matching message, when the address is IPv4-compatible or
	 * IPv4-mapped IPv6, so callers treat true as failure.
	 */
	private boolean isIpV4MappedCompatibleV6Address(String ipAddress, List<MessageData> constraintViolations, NetworkObject networkObjEntry) {
		IPAddress ip = new IPAddress(ipAddress);
		if(ip.isV4CompatibleV6Address()) {
			MessageData violationData = new MessageData("VAL.invalidV6Compatible", LOCATION_VALUE, networkObjEntry);
			constraintViolations.add(violationData);
			return true;
		} else if (ip.isV4MappedV6Address()) {
			MessageData violationData = new MessageData("VAL.invalidV6Mapped", LOCATION_VALUE, networkObjEntry);
			constraintViolations.add(violationData);
			return true;
		}
		return false;
	}

	// IP RANGE Validations
	private boolean validateIPRange(NetworkObject networkObjEntry,
			List<MessageData> constraintViolations) {
		// Range parsing and checks live in the helper, which returns message keys. Each key
		// becomes a message at the value field, and an empty list means valid.
		List<String> constraintViolationTemplates = IPAddressRangeAndPoolUtils.validateIPRange(networkObjEntry
				.getValue());
		for (String constraintViolationTemplate : constraintViolationTemplates) {
			constraintViolations.add(new MessageData(constraintViolationTemplate, LOCATION_VALUE,
					networkObjEntry));
		}
		return constraintViolationTemplates.isEmpty();
	}


	// Network object Validations
	private boolean validateNetwork(NetworkObject networkObjEntry, List<MessageData> constraintViolations,
			boolean forUpgrade) {
		if (networkObjEntry.getSubType() != NetworkObjectType.NETWORK) {
			MessageData violationData = new MessageData("VAL.invalidNetworkObjectType",
					networkObjEntry, networkObjEntry.getSubType().toString());
			constraintViolations.add(violationData);
			return false;
		}

		boolean returnValue = false;
		String addressStr = networkObjEntry.getValue();
		String maskStr = null;
		String[] parts = addressStr.split("/");
		if (parts.length == 2) {
			addressStr = parts[0];
			maskStr = parts[1];
			// A mask of "128" adds the invalid-mask message here, and the mask is still parsed
			// below.
			if (maskStr.equals("128")) {
				MessageData violationData = new MessageData("VAL.invalidSubnetMask", LOCATION_VALUE, maskStr);
				constraintViolations.add(violationData);
				returnValue = false;
			}
		} else {
			// If Mask is not provide it's likely a Host
			MessageData violationDataBadMask = new MessageData("VAL.networkWithoutNetmask", LOCATION_VALUE,
					networkObjEntry);
			constraintViolations.add(violationDataBadMask);
			returnValue = false;
		}

		IPAddress ipAddr = null;
		try {
			ipAddr = new IPAddress(addressStr);
			if(null != ipAddr && !ipAddr.equals(IPAddress.WILD_ANY) && !ipAddr.equals(IPAddress.IPV6_WILD_ANY) && !IPAddress.isLegalIPAddress(ipAddr.getIpString()) && !forUpgrade) {
				if (isIpV4MappedCompatibleV6Address(ipAddr.getIpString(), constraintViolations, networkObjEntry)) {
					// Throwing here reuses the null-address path, so a rejected mapped or
					// compatible address also gets the generic invalid-address message.
					throw new NumberFormatException();
				}
			}
		} catch (NumberFormatException e) {
			ipAddr = null;
		}

		try {
			if (ipAddr == null) {
				MessageData violationDataBadIPaddr = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE,
						networkObjEntry);
				LOGGER.error("Invalid IP address.");
				// Raised and caught just below, so this message gets the value location and joins
				// the list like any mask error.
				throw new ApplicationException(violationDataBadIPaddr);
			}
			if (maskStr != null) {

				// 0.0.0.0/0 is valid so don't convert to network
				// IPV6 - ::/0  is valid       
				if ((ipAddr.equals(IPAddress.WILD_ANY) || ipAddr.equals(IPAddress.IPV6_WILD_ANY)) && (maskStr.matches("^[0]+$") || new IPAddress(maskStr).equals("0.0.0.0")) ) {
					returnValue = true;
				} else {
					// IPv6 addresses use the IPMask constructor with its flag set, and IPv4
					// addresses use parseSubnetMask. validateMask then checks the mask against the
					// address. Building the masked address is still inside the try, so any
					// exception it raises marks the value invalid.
					IPMask mask = (ipAddr.isIPV6()) ? new IPMask(maskStr, true) : IPMask.parseSubnetMask(maskStr);					
					IPMask.validateMask(maskStr, mask, ipAddr);
					ipAddr = new IPAddress(ipAddr, mask);
					returnValue = true;
				}
			}
		} catch (ApplicationException ex) {
			// ApplicationException messages are moved to the value field before joining the list.
			// Any other exception becomes a single invalid-address message.
			ex.getAllMessages().stream().forEach(msg -> msg.setLocation(LOCATION_VALUE));
			constraintViolations.addAll(ex.getAllMessages());
			returnValue = false;
		} catch (Exception ex) {
			MessageData violationData = new MessageData("VAL.invalidIpAddress", LOCATION_VALUE, networkObjEntry);
			constraintViolations.add(violationData);
			returnValue = false;
		}
		return returnValue;
	}
}
