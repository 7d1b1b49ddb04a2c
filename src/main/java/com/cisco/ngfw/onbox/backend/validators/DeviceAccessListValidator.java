/*
 * Base validation for device access lists. Their network objects may only be HOST or NETWORK
 * entries, and each NETWORK value must carry a mask written as a prefix length within the range
 * for its address family. Create shares the update check, and a change to a referenced
 * NetworkObject is rejected when that object is an FQDN or RANGE. Violations are collected per
 * entry, so one request can report several bad objects.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceAccessList;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceAccessListValidator<T extends DeviceAccessList> extends ConfigEntityValidator<T> {
    private static Logger logger = LoggerFactory.getLogger(DeviceAccessListValidator.class);
    @Override
    protected List<MessageData> validateCreate(ActionType action, DeviceAccessList entity, ValidationContext context) {
        // Create applies exactly the same per-object checks as update.
        return validateUpdate(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DeviceAccessList entity, ValidationContext context) {
        SortedSet<NetworkObject> networkObjects = entity.getNetworkObjects();
        List<MessageData> constraintViolations = new ArrayList<>();
        for (NetworkObject networkObjectEntry : networkObjects) {
            // Any subtype other than HOST or NETWORK is rejected; HOST entries need no further
            // check.
            if ((networkObjectEntry.getSubType() != NetworkObjectType.HOST) && (networkObjectEntry.getSubType() != NetworkObjectType.NETWORK)) {
                MessageData violationData = new MessageData("VAL.invalidNetworkObjectType", networkObjectEntry, new String[] {});
                constraintViolations.add( violationData);
            } else if (networkObjectEntry.getSubType() == NetworkObjectType.NETWORK) {
                String addressStr = networkObjectEntry.getValue();
                String maskStr = null;
                String[] parts = addressStr.split("/");
                if (parts.length == 2) {
                    addressStr = parts[0];
                    maskStr = parts[1];
                    // Values recognised as neither IPv6 nor IPv4 skip the mask checks entirely.
                    if (NetworkObjectUtils.isIPV6(networkObjectEntry)) {
                        // A colon in the mask means an address-style mask rather than a prefix
                        // length, which is rejected; otherwise the prefix must be 0 through 128.
                        if (maskStr.contains(":")) {
                            MessageData violationData = new MessageData("VAL.invalidSubnetMask", networkObjectEntry, new String[] {});
                            constraintViolations.add( violationData);
                            continue;
                        }
                        int netmask = Integer.parseInt(maskStr);
                        if ((netmask < 0) || (netmask > 128)) {
                            MessageData violationData = new MessageData("VAL.invalidSubnetMask", networkObjectEntry, new String[] {});
                            constraintViolations.add( violationData);
                            continue;                   
                        }
                    } else if (NetworkObjectUtils.isIPV4(networkObjectEntry)) {
                        if (maskStr.contains(".")) {
                            MessageData violationData = new MessageData("VAL.invalidSubnetMask", networkObjectEntry, new String[] {});
                            constraintViolations.add( violationData);
                            continue;
                        }
                        int netmask = Integer.parseInt(maskStr);
                        if ((netmask < 0) || (netmask > 32)) {
                            MessageData violationData = new MessageData("VAL.invalidSubnetMask", networkObjectEntry, new String[] {});
                            constraintViolations.add( violationData);
                            continue;
                        }
                    }
                }  else {
                    MessageData violationData = new MessageData("VAL.networkWithoutNetmask", networkObjectEntry, new String[] {});
                    constraintViolations.add( violationData);
                    continue;
                }
            }
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DeviceAccessList entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Only NetworkObject targets are examined; all other dependent changes pass.
        if(target instanceof NetworkObject) {
            checkUnSupportedNetworkObjects(entity, (NetworkObject)target, constraintViolations);
        }
        return constraintViolations;
    }

    /**
     * Flags only the FQDN and RANGE subtypes, and attaches the violation to the access list rather
     * than to the changed object. This is narrower than the update check, which rejects every
     * subtype other than HOST and NETWORK.
     */
    private void checkUnSupportedNetworkObjects(DeviceAccessList entity, NetworkObject networkObject, List<MessageData> constraintViolations) {
        if (null != networkObject && (NetworkObjectType.FQDN.equals(networkObject.getSubType()) || NetworkObjectType.RANGE.equals(networkObject.getSubType()))) {
            logger.error("Management access rule for the management interface contains a network object of an unsupported type");
            MessageData msgData = new MessageData("VAL.invalidNetworkSubtypeForManagementInterface", entity,new String[0]);
            constraintViolations.add(msgData);
        }
    }
}
