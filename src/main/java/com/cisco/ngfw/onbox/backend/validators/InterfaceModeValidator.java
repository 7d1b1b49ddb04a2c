/*
 * Checks that an interface in a restricted mode carries none of the settings that mode forbids.
 * Each problem is appended as a MessageData violation to a caller-supplied list and logged.
 * validateInterfaceMode handles PASSIVE and SWITCHPORT interfaces.
 * validateNewEtherChannelInterfaceMode covers PASSIVE only and omits the subinterface check, which
 * reads the stored interface by uuid. Each private check inspects one group of settings and adds
 * its violations without stopping, so a single call can report several problems at once.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Default singleton scope with a class-based proxy, so Spring injects a CGLIB subclass proxy
 * rather than the instance itself.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class InterfaceModeValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterfaceModeValidator.class);

    /**
     * Any other mode, including null, falls through with no checks and no violations.
     */
    public void validateInterfaceMode(List<MessageData> constraintViolations, InterfaceBase entity,
                                      ValidationContext context) {
        final InterfaceModeType modeType = entity.getMode();

        // PASSIVE runs every SWITCHPORT check except the logical-name and subinterface VLAN rules,
        // so a passive interface may keep its name.
        if (InterfaceModeType.PASSIVE == modeType) {
                validateNoManagementOnly(constraintViolations, entity, modeType);
                validateNoSubinterfaces(constraintViolations, entity, modeType, context);
                validateNoIpv4Address(constraintViolations, entity, modeType);
                validateNoIpv6Address(constraintViolations, entity, modeType);
                validateNoMacAddress(constraintViolations, entity, modeType);
        } else if (InterfaceModeType.SWITCHPORT == modeType) {
            // Switchport additionally forbids a logical name and a VLAN on a subinterface.
            validateNoLogicalName(constraintViolations, entity, modeType);
            validateNoManagementOnly(constraintViolations, entity, modeType);
            validateNoSubinterfaces(constraintViolations, entity, modeType, context);
            validateNoIpv4Address(constraintViolations, entity, modeType);
            validateNoIpv6Address(constraintViolations, entity, modeType);
            validateNoMacAddress(constraintViolations, entity, modeType);
            validateSubInterfaceVlanId(constraintViolations, entity, modeType);
        }
    }

    /**
     * Only PASSIVE is checked; a new EtherChannel in SWITCHPORT or any other mode gets no
     * violations from this method.
     */
    public void validateNewEtherChannelInterfaceMode(List<MessageData> constraintViolations, InterfaceBase entity) {
        final InterfaceModeType modeType = entity.getMode();
        if (InterfaceModeType.PASSIVE == modeType) {
            validateNoManagementOnly(constraintViolations, entity, modeType);
            validateNoIpv4Address(constraintViolations, entity, modeType);
            validateNoIpv6Address(constraintViolations, entity, modeType);
            validateNoMacAddress(constraintViolations, entity, modeType);
        }
    }

    private void validateSubInterfaceVlanId(List<MessageData> constraintViolations,
                                            InterfaceBase entity, InterfaceModeType modeType) {

        // With the shown callers this runs only for SWITCHPORT, so the mode test always holds
        // there. The violation fires for a SubInterface whose vlan is non-null.
        if ((entity instanceof SubInterface) && (((SubInterface) entity).getVlan() != null)
                && (modeType == InterfaceModeType.SWITCHPORT)) {
            constraintViolations.add(new MessageData("VAL.subIntfVlanIdNotNull", "vlanId", entity));
        }
    }

    private void validateNoLogicalName(List<MessageData> constraintViolations,
                                       InterfaceBase entity, InterfaceModeType modeType) {
        // isNotBlank treats a name of only spaces as absent, so "  " passes while "inside" is
        // rejected.
        if (StringUtils.isNotBlank(entity.getName())) {
            LOGGER.error(entity.getHardwareName() + " must not have a logical name");
            // Unlike the other violations here, this one attaches only the mode string and not the
            // entity.
            constraintViolations.add(new MessageData("VAL.nameMustBeNull", new String[]{ modeType.getMode() }));
        }
    }

    private void validateNoManagementOnly(List<MessageData> constraintViolations,
                                          InterfaceBase entity, InterfaceModeType modeType) {
        if (entity.isManagementOnly()) {
            LOGGER.error(entity.getHardwareName() + " cannot be a mgmt intf");
            constraintViolations.add(new MessageData("VAL.cannotBeMgmtInterface", entity,
                    new String[]{ modeType.getMode() }));
        }
    }

    private void validateNoSubinterfaces(List<MessageData> constraintViolations,
                                         InterfaceBase entity, InterfaceModeType modeType, ValidationContext context) {
        // The subinterface count comes from the stored copy fetched through the context, not from
        // the submitted entity. Interface types other than physical and EtherChannel are not
        // checked at all.
        if (entity instanceof PhysicalInterface) {
            PhysicalInterface physicalInterface = context.getObjectByUuidFromDb(PhysicalInterface.class, entity.getUuid(),
                    context.getParam());
            if (physicalInterface.getContainedCount() > 0) {
                LOGGER.error(entity.getHardwareName() + " cannot have subinterfaces");
                constraintViolations.add(new MessageData("VAL.subInterfaceNotAllowed", entity,
                        new String[]{ modeType.getMode() }));
            }
        } else if (entity instanceof EtherChannelInterface) {
            EtherChannelInterface etherChanelInterface = context.getObjectByUuidFromDb(EtherChannelInterface.class,
                    entity.getUuid(), context.getParam());
            if (etherChanelInterface.getContainedCount() > 0) {
                LOGGER.error(entity.getHardwareName() + " cannot have subinterfaces");
                constraintViolations.add(new MessageData("VAL.subInterfaceNotAllowed", entity,
                        new String[]{ modeType.getMode() }));
            }
        }
    }

    private void validateNoIpv4Address(List<MessageData> constraintViolations,
                                       InterfaceBase entity, InterfaceModeType modeType) {
        // With no IPv4 block nothing is checked. Otherwise three independent tests each add their
        // own violation, so a DHCP block that also has an address yields two.
        if (null != entity.getIpv4()) {
            HAIPv4Address ipv4 = entity.getIpv4().getIpAddress();
            // An address object whose address string is blank passes this test.
            if (ipv4 != null && StringUtils.isNotBlank(ipv4.getIpAddress())) {
                LOGGER.error("{} cannot configure ipv4 address. Ipv4 address on an interface configured with {} mode "
                        + "should not have configured ipv4 address.", entity.getHardwareName(), modeType.getMode());
                MessageData violationData = new MessageData("VAL.cannotConfigureIPAddress", entity,
                        new String[]{ modeType.getMode() });
                constraintViolations.add(violationData);
            }
            if (entity.getIpv4().isDHCP()) {
                LOGGER.error("{} cannot configure ipv4 address. Ipv4 address on an interface configured with {} mode "
                        + "should not be DHCP configured.", entity.getHardwareName(), modeType.getMode());
                MessageData violationData = new MessageData("VAL.cannotContainDHCPIpv4Address", entity,
                        new String[]{ modeType.getMode() });
                constraintViolations.add(violationData);
            }
            if (entity.getIpv4().ipv4TypeIsPPPOE()) {
                LOGGER.error("{} cannot configure ipv4 address. Ipv4 address on an interface configured with {} mode "
                        + "should not have any pppoe configuration or ipv4 address enabled",
                        entity.getHardwareName(), modeType.getMode());
                MessageData violationData = new MessageData("VAL.cannotContainPPPOEIpv4Config", entity,
                        new String[]{ modeType.getMode() });
                constraintViolations.add(violationData);
            }
        }
    }

    private void validateNoIpv6Address(List<MessageData> constraintViolations,
                                       InterfaceBase entity, InterfaceModeType modeType) {
        if (null != entity.getIpv6()) {
            InterfaceIPv6 ipv6 = entity.getIpv6();

            // Any entry with a non-empty primary or standby address triggers the violation.
            // isNotEmpty counts a whitespace-only address as set, unlike the blank tests used for
            // IPv4 and MAC.
            if (ipv6.getIpAddresses() != null
                    && ipv6.getIpAddresses()
                    .stream()
                    .anyMatch(haiPv6Address -> StringUtils.isNotEmpty(haiPv6Address.getIpAddress())
                            || StringUtils.isNotEmpty(haiPv6Address.getStandbyIpAddress()))) {
                LOGGER.error(String.format("Ipv6 address on a interface configured with %s mode "
                        + "should not have configured ipv6 address or ipv6 link local address", modeType.getMode()));
                MessageData violationData = new MessageData("VAL.cannotConfigureIPv6Address", entity,
                        new String[]{ modeType.getMode() });
                constraintViolations.add(violationData);
            }
            // Reports the same key as the address-list check, so an interface with both global and
            // link-local addresses gets this key twice.
            if (ipv6.getLinkLocalAddress() != null &&
                    (StringUtils.isNotEmpty(ipv6.getLinkLocalAddress().getIpAddress())
                            || StringUtils.isNotEmpty(ipv6.getLinkLocalAddress().getStandbyIpAddress()))) {
                LOGGER.error(String.format("Ipv6 address on a interface configured with %s mode "
                        + "should not have configured ipv6 address or ipv6 link local address", modeType.getMode()));
                MessageData violationData = new MessageData("VAL.cannotConfigureIPv6Address", entity,
                        new String[]{ modeType.getMode() });
                constraintViolations.add(violationData);

            }
            // Any one of the five flags being true adds a single violation, however many are set.
            if (ipv6.isAutoConfig() || ipv6.isDhcpForManagedConfig()
                    || ipv6.isDhcpForOtherConfig() || ipv6.isEnabled() || ipv6.isEnableRA()) {
                LOGGER.error(String.format("Ipv6 address on a interface configured with %s mode "
                                + "should not enable autoconfig, dhcpForManagedConfig, dhcpForOtherConfig,"
                                + " enableRA, enabled params", modeType.getMode()));
                MessageData violationData = new MessageData("VAL.ipv6OptionsCannotBeTrue", entity,
                        new String[]{ modeType.getMode() });
                constraintViolations.add(violationData);

            }
        }
    }

    private void validateNoMacAddress(List<MessageData> constraintViolations,
                                      InterfaceBase entity, InterfaceModeType modeType) {
        // A non-blank primary or standby MAC triggers one violation, whose arguments are the
        // hardware name followed by the mode.
        if (StringUtils.isNotBlank(entity.getMacAddress()) || StringUtils.isNotBlank(entity.getStandbyMacAddress())) {
            LOGGER.error(String.format("Interface in %s mode cannot be configured with mac address values",
                    modeType.getMode()));
            constraintViolations.add(new MessageData("VAL.cannotConfigureMacAddress", entity,
                    new String[]{entity.getHardwareName(), modeType.getMode()}));
        }
    }
}
