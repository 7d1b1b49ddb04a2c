/*
 * Validates create and update requests for network interfaces and returns a list of MessageData
 * violations instead of throwing. validateCreate and validateUpdate run the same chain of checks:
 * naming and MTU, hardware name, DAD, MAC addresses, HA and DHCP, management flags, PPPoE, then
 * per-family address format checks. The subnet-overlap and blocked-address checks parse those
 * addresses, so they run only when both the IPv4 and IPv6 format checks pass. Later checks read
 * other configuration through the ValidationContext and the injected repositories: bridge groups,
 * security zones, static routes, HA failover settings, VPN profiles, OSPF and BGP. Updates add
 * checks that compare the request with the stored or deployed copy of the same interface.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT;
import static com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.RequestSourceType.REST_CLIENT;

import com.cisco.ngfw.onbox.backend.models.utils.IPAddressValidationUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.constraintvalidators.IPValidator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.IPv6Prefix;
import com.cisco.ngfw.onbox.models.InetAddressBase;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.PPPOverEthernet;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv6;
import com.cisco.ngfw.onbox.models.routing.ospf.Neighbor;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.HAUtils;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;
import com.cisco.ngfw.onbox.utils.ipaddress.MACAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Generic base for interface validators, where T is the concrete interface model. The injected
 * repositories and helpers below are shared by the checks. Each check appends to a violation list,
 * so one request can report many problems at once.
 */
public abstract class InterfaceBaseValidator<T extends InterfaceBase> extends ConfigEntityValidator<T> {


    /**
     * Source for security zones, bridge groups, the stored interface and the HA configuration read
     * by several checks.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Passed to ValidationUtils when collecting static routes for the subnet-overlap check.
     */
    @Autowired
    ContainerEntityRepository containerEntityRepository;

    /**
     * Delegate that compares this interface's addresses with each remote-access VPN profile's
     * local address pools.
     */
    @Autowired
    AnyConnectProfileValidator anyConnectProfileValidator;

    /**
     * Supplies the HA node state, read under the key "default", which decides whether the DHCP,
     * PPPoE and failover-interface rules apply.
     */
    @Autowired
    HAStatusRepository haStatusRepository;

    /**
     * Provides the reserved-keyword and duplicate-name checks used for named interfaces.
     */
    @Autowired
    CommonRules commonRules;

    /**
     * Used only by validateMonitoredInterfaces to tell whether HA is configured.
     */
    @Autowired
    HAUtils haUtils;

    /**
     * Smallest MTU allowed once IPv6 is in use on the interface, because IPv6 needs every link to
     * carry 1280-byte packets. For example, MTU 1200 with IPv6 enabled is rejected.
     */
    private static final int IPV6_MTU_MIN = 1280;

    private static Logger logger = LoggerFactory.getLogger(InterfaceBaseValidator.class);

    /**
     * Runs all create-time checks and returns every violation found; an empty list means the
     * interface may be created. The action argument is not read here, and the PPPoE checks take
     * the action from the context instead.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);

        if (StringUtils.isBlank(entity.getName())) { // unnamed interface
            // An unnamed interface must keep the default MTU of 1500, so any other value, such as
            // 9000, is rejected.
            if (entity.getMtu() != 1500) {
                //You cannot change the maximum transmission unit (MTU) of interface %s because it is unnamed
                MessageData violationData = new MessageData("VAL.denyMtuChangeOnUnnamedInterface", entity,
                        new String[]{entity.getName()});
                constraintViolations.add(violationData);
            }
        } else {
                // The reserved-keyword check runs first. The list is still empty at this point, so
                // only this check can block the duplicate-name lookup below.
                commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
            if (constraintViolations.isEmpty()) {
                // Duplicate names are looked up across all addressable interfaces using the
                // trimmed name. The UUID passed is empty because a new interface has no UUID of
                // its own to exclude.
                constraintViolations.addAll(commonRules.checkForDuplicateName(AddressableNetworkInterface.class,
                        entity.getName().trim(), "", context));
            }
            // MTU limits are checked only for named interfaces, because unnamed ones were already
            // pinned to 1500 above.
            validateMtuValue(entity, constraintViolations);
        }

        // Management interfaces cannot be created through REST or configuration import/export
        // requests; requests from other sources skip this rule.
        if (entity.isManagementInterface() && context.getParam().isFromEitherOf(REST_CLIENT, CONFIG_IMPORT_EXPORT)) {
            constraintViolations.add(new MessageData("VAL.managementInterfaceCannotBeCreated", entity, new String[]{}));
        }

        // These checks each append independently, so a request with several problems reports all
        // of them.
        validateHardwareName(entity, constraintViolations);
        validateDADValue(entity, constraintViolations);
        validateMacAddresses(entity, constraintViolations);
        validateHAEnabledAndDHCPAddress(entity, constraintViolations);
        managementValidation(entity, context, constraintViolations);
        validatePPPoE(entity, context, constraintViolations);


        // The IPv4 and IPv6 format checks collect into their own lists so that their combined size
        // can gate the checks below.
        List<MessageData> ipv4ValidationViolations = isValidIPv4(entity, context);
        List<MessageData> ipv6ValidationViolations = isValidIPv6(entity, context);
        constraintViolations.addAll(ipv4ValidationViolations);
        constraintViolations.addAll(ipv6ValidationViolations);

        MessageData violationData = null;

        // The overlap and blocked-address checks parse the addresses, so they run only when no
        // format violation was found. For example, a malformed IPv4 address yields one format
        // error and no overlap error.
        if (ipv4ValidationViolations.size() + ipv6ValidationViolations.size() < 1) {
            validateOverlappingSubnet(constraintViolations, context, entity);
            violationData = IPAddressValidationUtils.fallIntoBlockedIpAddress(entity);
            if (violationData != null) {
                constraintViolations.add(violationData);
            }
        }

        // The VPN-pool and routing cross-checks run whatever the address validity, so they may add
        // violations alongside format errors.
        checkInterfaceRAVPNAddressPoolOverlap(entity, constraintViolations, context);
        validateOspfNeighborIpv4(entity, constraintViolations, context);
        validateBgpNeighborAndNetwork(entity, constraintViolations, context);

        return constraintViolations;
    }

    /**
     * Runs the create-time checks against an existing interface, plus rules that apply only to
     * updates: no change to the management flag, no change to the hardware name, bridge-group
     * member limits and the HA-monitored shutdown rule.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);

        // Loads the stored copy with one level of references resolved. The management-flag check
        // below tolerates a null result.
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(1);
        InterfaceBase repoEntity = (InterfaceBase)context.getObjectByUuidFromDb(entity.getClass(), entity.getUuid(), contextParam);

        if (StringUtils.isBlank(entity.getName())) { // unnamed interface
            // Same rule as on create: an unnamed interface must stay at MTU 1500.
            if (entity.getMtu() != 1500) {
                //You cannot change the maximum transmission unit (MTU) of interface %s because it is unnamed
                MessageData violationData = new MessageData("VAL.denyMtuChangeOnUnnamedInterface", entity,
                        new String[]{});

                constraintViolations.add(violationData);
            }

            // Check if the unnamed interface is in a security zone
            Collection<SecurityZone> szList = configurationEntityRepository.getAll(SecurityZone.class,
                    new ServiceParam()).getEntities();
            // Every security zone is scanned. The inner break stops after the first match within a
            // zone, so one violation is added per zone that contains this unnamed interface.
            Iterator<SecurityZone> iter = szList.iterator();
            while (iter.hasNext()) {
                SecurityZone sz = iter.next();
                Iterator<InterfaceBase> interfaceIterator = sz.getInterfaces().iterator();

                while (interfaceIterator.hasNext()) {
                    InterfaceBase inter = interfaceIterator.next();

                    if (inter.getUuid().equals(entity.getUuid())) {

                        MessageData violationData = new MessageData("VAL.unnamedInterfaceInSecurityZoneNotAllowed",
                                new String[]{sz.getName()});

                        constraintViolations.add(violationData);
                        break;
                    }
                }
            }


        } else {
                // As on create, the list is still empty here, so the duplicate lookup runs only if
                // the name is not a reserved keyword.
                commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
            if (constraintViolations.isEmpty()) {
                // The interface's own UUID is passed so that keeping its current name is not
                // reported as a duplicate of itself.
                constraintViolations.addAll(commonRules.checkForDuplicateName(AddressableNetworkInterface.class,
                        entity.getName().trim(), entity.getUuid(), context));
            }
            validateMtuValue(entity, constraintViolations);
        }

        // Flipping the management flag is refused only for REST and import/export requests, and
        // only when a stored copy exists to compare with.
        if (repoEntity != null && (repoEntity.isManagementInterface() != entity.isManagementInterface()) &&
                context.getParam().isFromEitherOf(REST_CLIENT, CONFIG_IMPORT_EXPORT)) {
            constraintViolations.add(new MessageData("VAL.managementInterfaceAttributeCannotBeUpdated", entity,
                    new String[]{}));
        }

        // The hardware name cannot change after creation. Any difference from the stored value is
        // rejected, including adding a name or clearing one.
        if (isHardwareNameChanged(entity, context) == true) {
            logger.error("Unable to change interface hardware name.");
            constraintViolations.add(new MessageData("VAL.attemptToChangeNoneditHardwareName", entity, new String[]{}));
        }

        validateHardwareName(entity, constraintViolations);
        validateDADValue(entity, constraintViolations);
        validateMacAddresses(entity, constraintViolations);
        validateHAEnabledAndDHCPAddress(entity, constraintViolations);
        managementValidation(entity, context, constraintViolations);
        validatePPPoE(entity, context, constraintViolations);
        // Bridge-group membership rules are checked only on update; create does not call this.
        validateInterfaceInsideBridgeGroup(constraintViolations, context, entity);

        List<MessageData> ipv4Violations = isValidIPv4(entity, context);
        List<MessageData> ipv6Violations = isValidIPv6(entity, context);
        constraintViolations.addAll(ipv4Violations);
        constraintViolations.addAll(ipv6Violations);

        MessageData violationData = null;

        // As on create, the overlap and blocked-address checks need well-formed addresses and are
        // skipped when any format violation exists.
        if (ipv4Violations.size() + ipv6Violations.size() < 1) {
            validateOverlappingSubnet(constraintViolations, context, entity);
            violationData = IPAddressValidationUtils.fallIntoBlockedIpAddress(entity);

            if (violationData != null) {
                constraintViolations.add(violationData);
            }
        }

        checkInterfaceRAVPNAddressPoolOverlap(entity, constraintViolations, context);
        validateOspfNeighborIpv4(entity, constraintViolations, context);
        validateBgpNeighborAndNetwork(entity, constraintViolations, context);
        // Update-only rule that refuses to shut down an interface that HA monitors, on the
        // platforms where that rule applies.
        validateMonitoredInterfaces(constraintViolations, entity, context);

        return constraintViolations;
    }

    /**
     * This method searches Interface in BridgeGroupInterface, if the has found the Interface in InterfaceBase is in BridgeGroupInterface then validates
     * if ip address or ipv6 or ModeType has been changed
     * @param constraintViolations
     * @param context
     * @param entity
     * @return
     */
    private List<MessageData> validateInterfaceInsideBridgeGroup(List<MessageData> constraintViolations,
                                                                 ValidationContext context, T entity) {
        // Scans the selected interfaces of every bridge group to find out whether this interface
        // is a member. The isBridgeMemberIntf flag also drives the mode check after the loop.
        Collection<BridgeGroupInterface> allBridgeGroups = configurationEntityRepository
                .getAll(BridgeGroupInterface.class, new ServiceParam()).getEntities();

        Iterator<BridgeGroupInterface> bridgeIter = allBridgeGroups.iterator();
        boolean isBridgeMemberIntf = false;
        while (bridgeIter.hasNext()) {

            BridgeGroupInterface bgi = bridgeIter.next();

            Iterable<InterfaceBase> intf = bgi.getSelectedInterfaces();

            for (InterfaceBase intf1 : intf) {
                // Selected interfaces can be references, so each one is resolved through the
                // context before its UUID is compared.
                intf1 = resolveReferencedEntity(InterfaceBase.class, intf1, context);

                // For a member, each check below ends with a break that leaves this bridge group's
                // member loop. At most one member violation is therefore added per bridge group.
                if (intf1.getUuid().equals(entity.getUuid())) {
                    isBridgeMemberIntf = true;

                    if (entity.getIpv4() != null && entity.getIpv4().getIpAddress() != null) {
                        InterfaceIPv4 ipv4 = entity.getIpv4();
                        String address = ipv4.getIpAddress().getIpAddress();
                        // A member may not carry an IPv4 address. A blank address still fails when
                        // DHCP is set, for example an address object holding "" with DHCP true.
                        if (StringUtils.isNotBlank(address) ||
                                entity.getIpv4().isDHCP()) {
                            MessageData violationData = new MessageData("VAL.cannotEditIPOfBridgeGroupInterfaceMember",
                                    entity, new String[]{entity.getHardwareName(), bgi.getHardwareName()});
                            constraintViolations.add(violationData);
                            break;
                        }
                    }

                    // IPv6 addresses are refused on members in the same way; any non-blank entry
                    // in the address list counts.
                    if (entity.getIpv6() != null && hasIPv6Address(entity.getIpv6())) {
                        InterfaceIPv6 ipv6 = entity.getIpv6();
                        if (hasIPv6Address(ipv6)) {
                            MessageData violationData = new MessageData("VAL.cannotEditIPOfBridgeGroupInterfaceMember",
                                    entity, new String[]{entity.getHardwareName(), bgi.getHardwareName()});
                            constraintViolations.add(violationData);
                            break;
                        }
                    }

                    // A member must stay in BRIDGEGROUPMEMBER mode, so switching it to another
                    // mode while a group still selects it is refused.
                    if (entity.getMode() != InterfaceModeType.BRIDGEGROUPMEMBER) {
                        constraintViolations.add(new MessageData("VAL.bridgeGroupMemberModeCannotChange", new String[]{}));
                        break;
                    }


                    // PPPoE settings are refused on bridge-group members.
                    if (entity.getPppoe() != null) {
                        MessageData violationData = new MessageData("VAL.pppoeCannotAddBridgeGroupInterfaceMember",
                                entity, new String[]{entity.getHardwareName(), bgi.getHardwareName()});
                        constraintViolations.add(violationData);
                        break;
                    }

                }
            }
        }

        // The reverse case: BRIDGEGROUPMEMBER mode is refused for an interface that no bridge
        // group selects.
        if (!isBridgeMemberIntf && (entity.getMode() == InterfaceModeType.BRIDGEGROUPMEMBER))  {
            constraintViolations.add(new MessageData("VAL.bridgeGroupMemberModeOnInvalidInterface", new String[]{}));
        }

        // Returns the same list it was given; validateUpdate relies on the appended entries, not
        // on the return value.
        return constraintViolations;
    }

    //The FTD platform shall support IPv6 MTU of 1280.
    private void validateMtuValue(T entity, List<MessageData> constraintViolations) {
        // compare the mtu size with minimum IPv6 mtu size if ipv6 support
        // is enabled or configured.
        InterfaceIPv6 ipv6 = entity.getIpv6();
        // The 1280 minimum applies only if IPv6 is in use, meaning autoconfig is on, IPv6 is
        // enabled, or a global or link-local address is present. An interface with MTU 1000 and no
        // IPv6 settings passes.
        if ((entity.getMtu() < IPV6_MTU_MIN) && (ipv6 != null)) {
            if (ipv6.isAutoConfig() || ipv6.isEnabled() || hasIPv6Address(ipv6) || hasIPv6LinkLocalAddress(ipv6)) {
                MessageData violationData = new MessageData("VAL.minIpv6MtuIs1280", entity,
                        new String[]{entity.getName()});
                constraintViolations.add(violationData);
            }
        }
        // MTU check for virtual platform
        boolean isVirtualPlatform = ((String) System.getProperties().get("application.hwprofile"))
                .contains("virtual-platform");
        // The platform comes from the application.hwprofile system property. On a virtual platform
        // the ceiling is 9000, so 9001 fails and 9000 passes.
        if (isVirtualPlatform) {
            if (entity.getMtu() > 9000) {
                constraintViolations.add(new MessageData("VAL.invalidMtuVirtual", new String[]{}));
            }
        }
        // MIO specific MTU check for MIO platform
        boolean isMIOPlatform = ((String) System.getProperties().get("application.hwprofile")).contains("mio-platform");
        // On the MIO platform the ceiling is 9184. The two platform checks are independent, so a
        // profile string matching both applies both limits.
        if (isMIOPlatform) {
            if (entity.getMtu() > 9184) {
                constraintViolations.add(new MessageData("VAL.invalidMtuMIO", new String[]{}));
            }
        }
    }

    /**
     * True when the address list holds at least one non-blank address string. An empty list, or a
     * list of blank entries, counts as no address, and the link-local address is not considered
     * here.
     */
    public boolean hasIPv6Address(InterfaceIPv6 ipv6) {
        if ((ipv6.getIpAddresses() != null) && !ipv6.getIpAddresses().isEmpty()) {
            for (IPv6Address ipv6address : ipv6.getIpAddresses()) {
                String address = ipv6address.getIpAddress();
                if (StringUtils.isNotBlank(address)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * True only when a link-local address object exists and its address string is not blank.
     */
    public boolean hasIPv6LinkLocalAddress(InterfaceIPv6 ipv6) {
        if ((ipv6.getLinkLocalAddress() != null) && 
            StringUtils.isNotBlank(ipv6.getLinkLocalAddress().getIpAddress())) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the hardware name differs from the stored interface.
     *
     * @param entity
     * @param context
     * @return
     */
    private boolean isHardwareNameChanged(T entity, ValidationContext context) {
        // Reads the stored interface without resolving references, since the comparison needs only
        // its hardware name.
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0)
                .includeCurrent(false);
        InterfaceBase intf = configurationEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), contextParam);

        // Null and empty count as the same value. Stored "" against a request of null is
        // unchanged, stored "" against "eth1" is changed, and "eth1" against "eth2" is changed.
        // The comparison is case-sensitive.
        if (StringUtils.isEmpty(intf.getHardwareName())) {
            return !StringUtils.isEmpty(entity.getHardwareName());
        } else if (StringUtils.isEmpty(entity.getHardwareName())) {
            return !StringUtils.isEmpty(intf.getHardwareName());
        } else {
            return !intf.getHardwareName().equals(entity.getHardwareName());
        }
    }

    /**
     * Checks the IPv4 settings according to the address type and returns its own list, so the
     * callers can tell whether any IPv4 format error occurred. A missing IPv4 block or a missing
     * type yields no violations.
     */
    private List<MessageData> isValidIPv4(T entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        InterfaceIPv4 ipinfo = entity.getIpv4();

        if (ipinfo != null && ipinfo.getIpType() != null) {

            switch (ipinfo.getIpType()) {
                // DHCP needs no address. Only the optional route metric is range-checked, to
                // 1..255, so both 0 and 256 fail.
                case DHCP:
                    // check DHCP route metric value
                    if (ipinfo.getDhcpRouteMetric() != null) {

                        Integer dhcpRouteMetric = ipinfo.getDhcpRouteMetric();
                        if (dhcpRouteMetric > 255 || dhcpRouteMetric < 1) {
                            constraintViolations.add(new MessageData("VAL.routeMetricIsOutOfRange", new String[]{}));
                        }
                    }
                    break;

                // PPPoE may use a static address only with a host mask, and whether an address is
                // present must agree with the PPPoE object's dynamic flag.
                case PPPOE:
                    if (ipinfo.getIpAddress() != null) {
                        HAIPv4Address ipv4Addr = ipinfo.getIpAddress();
                        if (Strings.isNotBlank(ipv4Addr.getIpAddress())) {
                            if (Strings.isBlank(ipv4Addr.getNetmask()) ||
                                    (    !(ipv4Addr.getNetmask().equals("32")) &&
                                         !(ipv4Addr.getNetmask().equals("255.255.255.255")))) {
                                constraintViolations.add(new MessageData("VAL.pppoeStaticAddressMaskMustBe32", entity,
                                        new String[]{}));
                            }
                            // An address supplied while PPPoE is marked dynamic conflicts with
                            // that flag.
                            if (entity.getPppoe() != null && entity.getPppoe().getIpIsDynamic() == true) {
                                constraintViolations.add(new MessageData("VAL.pppoeIpv4AddressIsDynamic", entity,
                                        new String[]{}));
                            }
                        } else {
                            // With no address, any netmask is stray, and a PPPoE object marked
                            // static is missing its address.
                            if (Strings.isNotBlank(ipv4Addr.getNetmask())) {
                                constraintViolations.add(new MessageData("VAL.NetmaskProvidedWithNoIPAddress", entity,
                                        new String[]{}));
                            }
                            if (entity.getPppoe() != null && entity.getPppoe().getIpIsDynamic() == false) {
                                constraintViolations.add(new MessageData("VAL.pppoeIpv4AddressIsStatic", entity,
                                        new String[]{}));
                            }
                        }
                        // A standby address is refused for PPPoE whether or not the primary
                        // address is set.
                        if (Strings.isNotBlank(ipv4Addr.getStandbyIpAddress())) {
                            constraintViolations.add(new MessageData("VAL.pppoeDoesNotRequireStandbyIP", entity,
                                    new String[]{}));
                        }
                    } else {
                        // Without an address object, a PPPoE object marked static is reported as
                        // missing its address.
                        if (entity.getPppoe() != null && entity.getPppoe().getIpIsDynamic() == false) {
                            constraintViolations.add(new MessageData("VAL.pppoeIpv4AddressIsStatic", entity,
                                    new String[]{}));
                        }

                    }

                    break;

                // Static and any other types delegate the address format checks to
                // IPAddressValidationUtils.
                default:
                    if (ipinfo.getIpAddress() != null) {

                        IPv4Address ipv4Address = ipinfo.getIpAddress();
                        IPAddressValidationUtils.validateInterfaceIpv4Address(ipv4Address, constraintViolations);

                        // The standby address is checked only if the primary address produced no
                        // violation and the object is an HA address.
                        if(constraintViolations.isEmpty()
                                && HAIPv4Address.class.isInstance(ipv4Address)) {
                            IPAddressValidationUtils.validateStandbyIPv4Address((HAIPv4Address) ipv4Address, constraintViolations);
                        }
                    }
                    break;
            }
        }

        return constraintViolations;
    }

    /**
     * Validates the global addresses, the advertised prefixes and the link-local address, each
     * only when present. It returns its own list so the callers can use it for gating.
     */
    private List<MessageData> isValidIPv6(T entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>(1);
        InterfaceIPv6 ipinfo = entity.getIpv6();

        if (ipinfo != null && ipinfo.getIpAddresses() != null) {
            List<HAIPv6Address> ipv6Addresses = ipinfo.getIpAddresses();
            for (IPv6Address ipv6address : ipv6Addresses) {
                IPAddressValidationUtils.validateInterfaceIPv6Address(ipv6address, constraintViolations);

                // The emptiness test covers the whole list. After the first bad address, no later
                // standby address is checked, although later primary addresses still are.
                if(constraintViolations.isEmpty() &&
                        HAIPv6Address.class.isInstance(ipv6address)) {
                    IPAddressValidationUtils.validateStandbyIPv6Address((HAIPv6Address) ipv6address, constraintViolations);
                }
            }
        }

        // Each prefix must have the form "address/length", for example "2001:db8::/64". Blank
        // entries are reported and skipped.
        if (ipinfo != null && ipinfo.getPrefixes() != null) {
            List<IPv6Prefix> ipv6Prefixes = ipinfo.getPrefixes();

            for (IPv6Prefix ipv6Prefix : ipv6Prefixes) {
                String prefix = ipv6Prefix.getPrefix();
                if (StringUtils.isBlank(prefix)) {
                    logger.error("IPv6 Prefix can't be empty.");
                    constraintViolations.add(new MessageData("VAL.invalidPrefix", new String[]{}));
                    continue;
                }

                String[] prefixParts = prefix.split("/");
                // "2001:db8::" gives one part and "a/b/c" gives three, so both are reported here
                // and skipped.
                if (prefixParts.length != 2) {
                    logger.error("Prefix value isn't valid. Invalid number of components.");
                    constraintViolations.add(new MessageData("VAL.invalidPrefix", new String[]{}));
                    continue;
                }

                IPValidator ipValidator = new IPValidator();
                // The address part is validated first, and a non-null message key returned by
                // IPValidator becomes the violation.
                String msg = ipValidator.validateIPAddressField(prefixParts[0], false, false, false);
                if (msg != null) {
                    logger.error("IPv6 Prefix could not be validated");
                   constraintViolations.add(new MessageData(msg,
                            new String[]{prefixParts[0]}));
                } else {
                    IPAddress ip = new IPAddress(prefixParts[0]);
                    // Link-local prefixes are refused, and so are prefixes written starting with
                    // "::".
                    if (ip.isLinkLocal()) {
                        logger.error("Linklocal IPv6 Prefix isn't allowed.");
                        constraintViolations.add(new MessageData("VAL.linkLocalIPAddressNotAllowed",
                                new String[]{prefixParts[0]}));
                    } else if (ip.equals("::")) {
                        logger.error("IPv6 Prefix can't be just '::'");
                        constraintViolations.add(new MessageData("VAL.invalidPrefix",
                                new String[]{prefixParts[0]}));
                    } else if (prefixParts[0].startsWith("::")) {
                        logger.error("IPv6 Prefix can't begin with '::'");
                        constraintViolations.add(new MessageData("VAL.invalidPrefix", new String[]{}));
                    }
                }

                // Validate prefix mask
                try {
                    // The length part is parsed even when the address part failed, so one prefix
                    // can yield two violations. An ApplicationException's own messages are kept,
                    // and any other failure becomes a generic invalidPrefix.
                    new IPMask(prefixParts[1], true);
                } catch (ApplicationException ex) {
                    logger.error("An application exception occurred while parsing IPv6 Prefix");
                    constraintViolations.addAll(ex.getAllMessages());
                } catch (Exception ex) {
                    logger.error("Invalid IPv6 Prefix mask value.");
                    MessageData violationData =
                            new MessageData("VAL.invalidPrefix", new String[]{});
                    constraintViolations.add(violationData);
                }
            }
        }

        // The link-local address must be given without a length, be a legal address and fall in
        // the link-local range. "fe80::1" passes, while "fe80::1/64" and "2001:db8::1" fail.
        if (ipinfo != null && ipinfo.getLinkLocalAddress() != null) {
            IPv6Address ipv6address = ipinfo.getLinkLocalAddress();
            String address = ipv6address.getIpAddress();
            if (StringUtils.isNotBlank(address)) {
                if (address.indexOf('/') >= 0) {
                    constraintViolations.add(new MessageData("VAL.invalidIpAddress", entity, new String[]{}));
                } else if (!IPAddress.isLegalIPAddress(address)) {
                    constraintViolations.add(new MessageData("VAL.invalidIpAddress", entity, new String[]{}));
                } else {
                    IPAddress ip = new IPAddress(address);
                    if (!ip.isLinkLocal()) {
                        constraintViolations.add(new MessageData("VAL.invalidLinkLocalIPAddress",
                                entity,
                                new String[]{ip.getIpString()}));
                    }

                }
            }

            // The standby link-local address is checked even when the primary failed above or is
            // blank.
            if(HAIPv6Address.class.isInstance(ipv6address)) {
               IPAddressValidationUtils.validateStandbyIPv6LinkLocalAddress((HAIPv6Address) ipv6address, constraintViolations);
            }
        }

        return constraintViolations;
    }

    /**
     * A management interface must stay enabled and may not use PPPoE; non-management interfaces
     * are not checked here.
     */
    private void managementValidation(T entity, ValidationContext context, List<MessageData> constraintViolations) {

        if (entity.isManagementInterface()) {
            if (!entity.isEnabled())
                constraintViolations.add(new MessageData("VAL.managementInterfaceCannotBeDisabled", entity,
                        new String[]{}));
            if (entity.getIpv4() != null) {
                if (entity.getIpv4().ipv4TypeIsPPPOE())
                    constraintViolations.add(new MessageData("VAL.pppoeNotSupportedOnManagementInterface",
                            entity, new String[]{}));
            }

        }
    }

    /**
     * Keeps the IPv4 type and the PPPoE object consistent. The PPPoE type needs a complete object,
     * while any other type, or no IPv4 block at all, forbids one. For a complete object it checks
     * the password and the uniqueness of the group and user names across interfaces.
     */
    private void validatePPPoE(T entity, ValidationContext context, List<MessageData> constraintViolations) {
        if (entity.getIpv4() != null) {
            if (entity.getIpv4().ipv4TypeIsPPPOE()) {
                if (entity.getPppoe() == null) {
                    constraintViolations.add(new MessageData("VAL.pppoeObjectIsRequired", entity,
                            new String[]{}));
                } else {
                    PPPOverEthernet pppoeObj = entity.getPppoe();
                    // Complete means a group name, a user name and a non-blank password string.
                    // Otherwise a single "fields are required" violation is added and no further
                    // PPPoE checks run.
                    if (pppoeObj != null &&
                            !Strings.isBlank(pppoeObj.getVpdnGrpName()) &&
                            !Strings.isBlank(pppoeObj.getPppoeUser()) &&
                            pppoeObj.getPppoePassword() != null &&
                            !Strings.isBlank(pppoeObj.getPppoePassword().getEncryptedString())) {

                        // Content rules apply only to an unmasked password. A masked one is
                        // refused on create and accepted otherwise.
                        if (!pppoeObj.getPppoePassword().isMasked()) {
                            String PPPOEPassword = pppoeObj.getPppoePassword().getEncryptedString();
                            // Refused: a single digit, or a digit followed by whitespace and more
                            // text, such as "7 secret". Also refused: anything containing a space,
                            // '?' or one of the listed whitespace control characters, such as "my
                            // pass". "secret1" passes.
                            if (PPPOEPassword.matches("^(\\d|\\d\\s+\\S*)")
                                    || !(PPPOEPassword.matches("[^?\\r\\n\\t\\f\\v ]+"))) {
                                MessageData tmpMsg = new MessageData("VAL.invalidSecret",
                                        entity, new String[0]);
                                tmpMsg.setLocation("pppoe.pppoePassword");
                                constraintViolations.add(tmpMsg);
                            }

                            // The 128-character limit is checked separately, so a long password
                            // that also contains a space gets both violations.
                            if (PPPOEPassword.length() > 128) {
                                MessageData tmpMsg = new MessageData("VAL.stringTooLong",
                                        entity, new String[]{PPPOEPassword, Integer.toString(128)});
                                tmpMsg.setLocation("pppoe.pppoePassword");
                                constraintViolations.add(tmpMsg);
                            }
                        } else if (pppoeObj.getPppoePassword().isMasked()
                                && ActionType.CREATE.equals(context.getAction())) {
                            MessageData tmpMsg = new MessageData("VAL.cannotCreateWithMask",
                                    new String[0]);
                            tmpMsg.setLocation("pppoe.pppoePassword");
                            constraintViolations.add(tmpMsg);
                        }

                        // The vpdn group name and the PPPoE user name must each be unique across interfaces
                        ContextParam contextParam = context.getParam();
                        // All interfaces are read through the context. Each other interface that
                        // has PPPoE, told apart by hardware name, is compared case-insensitively,
                        // so "GroupA" and "groupa" clash.
                        Collection<InterfaceBase> allInterfaces =
                                context.getAll(InterfaceBase.class, contextParam);

                        String pppoeName = pppoeObj.getVpdnGrpName();
                        String pppoeUsername = pppoeObj.getPppoeUser();

                        for (InterfaceBase iface : allInterfaces) {

                            PPPOverEthernet pppoe = iface.getPppoe();
                            if ((pppoe != null) && !(iface.getHardwareName().equals(entity.getHardwareName()))) {

                                // Group-name and user-name clashes are reported separately, once
                                // for each conflicting interface.
                                if (pppoe.getVpdnGrpName().equalsIgnoreCase(pppoeName)) {
                                    constraintViolations
                                            .add(new MessageData("VAL.pppoeDuplicateVpdnGrpName",
                                                    new String[]{iface.getHardwareName()}));
                                }

                                if (pppoe.getPppoeUser().equalsIgnoreCase(pppoeUsername)) {
                                    constraintViolations
                                            .add(new MessageData("VAL.pppoeDuplicateVpdnUserName",
                                                    new String[]{iface.getHardwareName()}));
                                }
                            }
                        }
                    } else {
                        constraintViolations.add(new MessageData("VAL.pppoeObjectFieldsAreRequired", entity,
                                new String[]{}));
                    }
                }
            } else {
                // A PPPoE object is refused unless the IPv4 type is PPPoE, and the same applies
                // below when no IPv4 block is given.
                if (entity.getPppoe() != null) {
                    constraintViolations.add(new MessageData("VAL.pppoeObjectIsOnlyRequiredWithPppoeType", entity,
                            new String[]{}));
                }
            }
        } else {
            if (entity.getPppoe() != null) {
                constraintViolations.add(new MessageData("VAL.pppoeObjectIsOnlyRequiredWithPppoeType", entity,
                        new String[]{}));
            }
        }
    }

    /**
     * Changes to related entities never produce interface violations here; the result is always an
     * empty list.
     */
    @Override
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName, int traversalDepth,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        return constraintViolations;
    }

    /**
     * Checks the interface's addresses against other interfaces, then static routes, then HA
     * failover addresses, stopping at the first stage that finds a conflict. Returns true if a
     * conflict was reported. PPPoE interfaces skip every stage and return false.
     */
    public boolean validateOverlappingSubnet(List<MessageData> constraintViolations, ValidationContext context, AddressableNetworkInterface entity) {


        // check pppoe type interface
        if (entity.getIpv4() != null && entity.getIpv4().ipv4TypeIsPPPOE()) {
            return false;
        }
        // get all other address interfaces
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(1)
                .includeCurrent(false);
        // If the interface belongs to a virtual router, only that router's interfaces are
        // compared. Otherwise every interface of each addressable subtype found by reflection is
        // compared.
        VirtualRouter vrfObj = ValidationUtils.getVirtualRouterByMemberInterface(entity.getUuid(), context);
        // anyMatch stops at the first subtype that reports an overlap, so this stage adds at most
        // one overlap violation. With a virtual router, the same member list is checked once per
        // subtype.
        boolean errorFlag = ReflectionsProvider.getModelsReflections().getSubTypesOf(AddressableNetworkInterface.class)
                .stream().anyMatch(type -> {
            Iterable<? extends AddressableNetworkInterface> networkInterfaces = (vrfObj == null) ?
                    context.getAll(type, contextParam) : vrfObj.getInterfaces();
            return isIPAddressInOverlappingSubnet(networkInterfaces, constraintViolations, entity);
                });
        if (!errorFlag) {
            // Static routes are gathered using the same virtual router value found above.
            Iterable<StaticRouteEntry> staticRouteEntries = ValidationUtils
                    .getStaticRoutesByVRF(containerEntityRepository, vrfObj, false, context);

            errorFlag = isIPAddressSubnetUsedInStaticRoute(staticRouteEntries, constraintViolations, entity);
            if (!errorFlag) {
                // Synthetic failover interfaces are checked last. Their list is empty unless HA is
                // configured and the node is not single-node, in which case this stage finds
                // nothing.
                List<PhysicalInterface> haInterfaces = getHAInterfaces(context);
                errorFlag = isIPAddressInOverlappingSubnet(haInterfaces, constraintViolations, entity);
            }
        }
        return errorFlag;
    }

    /**
     * Reports a conflict when a static route's network equals the interface's own subnet,
     * returning true after the first match. A null or empty route list, a null entity, or an
     * entity with neither IPv4 nor IPv6 data returns false.
     */
    private boolean isIPAddressSubnetUsedInStaticRoute(Iterable<StaticRouteEntry> srEntries,
                                                       List<MessageData> constraintViolations,
                                                       AddressableNetworkInterface entity) {
        boolean thereAreNoIPv4Entries = false;
        boolean thereAreNoIPv6Entries = false;

        // The flags are assigned inside the condition. Because || short-circuits,
        // thereAreNoIPv6Entries is assigned only when IPv4 is empty; otherwise it stays false, and
        // the IPv6 branch below may then run.
        if ((null != srEntries) && (Iterators.size(srEntries.iterator()) > 0) && (null != entity) &&
                (!(thereAreNoIPv4Entries = IPAddressValidationUtils.isEmpty(entity.getIpv4())) || !(thereAreNoIPv6Entries = IPAddressValidationUtils.isEmpty(entity.getIpv6())))) {
            IPAddressType entityIpAddrType = null;
            String entityNetworkPrefix = null;
            String entityMask = null;
            if ((!thereAreNoIPv4Entries) && (!entity.getIpv4().isDHCP()) && (StringUtils.isNotBlank(entity.getIpv4().getIpAddress().getNetmask()))) {
                entityIpAddrType = new IPAddressType(entity.getIpv4().getIpAddress().getIpAddress());
                entityMask = entity.getIpv4().getIpAddress().getNetmask();
                entityNetworkPrefix = entityIpAddrType.getNetworkPrefix(entityMask);
                if (entityMask != null) {
                    entityMask = IPMask.parseSubnetMask(entityMask).toString();
                }
            }
            for (StaticRouteEntry srEntry : srEntries) {
                Iterable<NetworkObject> netObjects = srEntry.getNetworks();
                for (NetworkObject netObj : netObjects) {
                    // Element 0 is the address of the route's network and element 1 is its mask,
                    // which may be null.
                    IPAddress[] addrMaskPair = NetworkObjectUtils.getIPAddressAndMask(netObj);
                    if (null != addrMaskPair[0]) {
                        if ((null != entityNetworkPrefix) && (srEntry.getIpType().equals(StaticRouteEntry.IPType.IPv4))) {
                            if ((null != addrMaskPair[1]) && addrMaskPair[1].getValue().equals(entityMask) &&
                                    entityNetworkPrefix.equals(addrMaskPair[0].getValue())) {
                                constraintViolations.add(new MessageData("VAL.subnetConflictWithStaticRoutes", entity,
                                        new String[]{addrMaskPair[0].getValue(), addrMaskPair[1].getValue(),
                                                entity.getIpv4().getIpAddress().getIpAddress(),
                                                entity.getIpv4().getIpAddress().getNetmask()}));
                                return true;
                            }
                        } else {
                            // This branch is also reached for IPv4 routes when the interface has
                            // no derived IPv4 subnet, but only IPv6 routes are compared here.
                            if ((!thereAreNoIPv6Entries) && (srEntry.getIpType().equals(StaticRouteEntry.IPType.IPv6))) {
                                // A non-null result is the interface address that shares the
                                // route's subnet. Its "address/length" text supplies the message
                                // arguments, and a route without a mask is shown with length 128.
                                IPv6Address temp = IPAddressValidationUtils.ipv6HasSameSubnet(entity, addrMaskPair, constraintViolations);
                                if (null != temp) {
                                    String[] addr = temp.getIpAddress().split("/");
                                    constraintViolations.add(new MessageData("VAL.subnetConflictWithStaticRoutes", entity,
                                            new String[]{addrMaskPair[0].getValue(), (addrMaskPair[1] != null) ? addrMaskPair[1].getValue() : "128",
                                                    addr[0], addr[1]}));
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;

        } else {
            return false;
        }
    }

    /**
     * Returns true after reporting the first interface whose IPv4 or IPv6 subnet overlaps this
     * one. The interface itself is skipped by UUID, while an entry with no UUID, such as a
     * synthetic HA interface, is compared.
     */
    public boolean isIPAddressInOverlappingSubnet(Iterable<? extends AddressableNetworkInterface> interfaces,
                                                  List<MessageData> constraintViolations,
                                                  AddressableNetworkInterface entity) {
        IPv4Address verifyingIP = null;
        // Only a static IPv4 address with both an address and a netmask can overlap. DHCP or
        // incomplete settings leave verifyingIP null, which skips the IPv4 test.
        if (entity.getIpv4() != null && !entity.getIpv4().isDHCP() && entity.getIpv4().getIpAddress() != null
                && StringUtils.isNotBlank(entity.getIpv4().getIpAddress().getIpAddress())
                && StringUtils.isNotBlank(entity.getIpv4().getIpAddress().getNetmask())) {
            verifyingIP = entity.getIpv4().getIpAddress();
        }

        if (null != interfaces) {
            for (AddressableNetworkInterface intf : interfaces) {
                if (verifyingIP != null && intf.getIpv4() != null && intf.getIpv4().getIpAddress() != null) {
                    IPv4Address intfIP = intf.getIpv4().getIpAddress();
                    if ((intf.getUuid() == null || !intf.getUuid().equals(entity.getUuid())) &&
                            (StringUtils.isNotBlank(intfIP.getIpAddress())) &&
                            isIPAddressInOverlappingSubnet(constraintViolations, verifyingIP, intfIP)) {
                        constraintViolations.add(new MessageData("VAL.overlappingSubnet", entity,
                                new String[]{verifyingIP.getIpAddress(), verifyingIP.getNetmask(),
                                        intf.getHardwareName()}));
                        return true;
                    }
                }
                // The IPv6 test runs even when the IPv4 test was skipped.
                if ((intf.getUuid() == null || !intf.getUuid().equals(entity.getUuid())) && (intf.getIpv6() != null &&
                        intf.getIpv6().getIpAddresses() != null && ipv6SubnetOverlap(entity, intf.getIpv6().getIpAddresses()))) {
                    constraintViolations.add(new MessageData("VAL.ipv6OverlappingSubnet", entity,
                            new String[]{intf.getHardwareName()}));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if verifyingIP lies inside any given subnet, or if any given address lies
     * inside verifyingIP's subnet, and false otherwise. The violation list parameter is not
     * written to.
     */
    private boolean isIPAddressInOverlappingSubnet(List<MessageData> constraintViolations, IPv4Address verifyingIP,
            IPv4Address... subnetIpv4) {
        boolean returnValue = false;
        if (subnetIpv4 != null) {
            for (IPv4Address ipv4 : subnetIpv4) {
                if (isInRange(verifyingIP, ipv4) || isInRange(ipv4, verifyingIP)) {
                    return true;
                }
            }
        }

        return returnValue;
    }

    /**
     * Tests whether verifyingIP is a host in ip2's subnet, using only ip2's mask; verifyingIP's
     * own mask is ignored, so callers test both directions. Returns false if ip2 lacks an address
     * or a mask.
     */
    private boolean isInRange(IPv4Address verifyingIP, IPv4Address ip2) {
        if (ip2 != null && StringUtils.isNotBlank(ip2.getIpAddress()) && StringUtils.isNotBlank(ip2.getNetmask())) {
            String addressStr = ip2.getIpAddress();
            String maskStr = ip2.getNetmask();
                // convert IPv4 mask to string format
            IPAddressType subnetInfo = new IPAddressType(verifyingIP.getIpAddress());
            // A mask given as a prefix length, such as "24", is converted to dotted form before
            // the Netmask is built.
            if (!maskStr.contains(".")) {
                maskStr = Netmask.getMaskString(Integer.parseInt(maskStr));
            }
            // check validity of the range first
            return subnetInfo.isSubnetHost(new IPAddressType(addressStr), new Netmask(maskStr));
        } else {
            return false;
        }
    }

    /**
     * True when any of the given addresses shares a prefix with any of this interface's IPv6
     * addresses, compared over the shorter of the two prefix lengths. On both sides, entries that
     * are blank, do not split into exactly two parts at '/', or fail to parse are skipped.
     */
    private boolean ipv6SubnetOverlap(AddressableNetworkInterface entity, List<HAIPv6Address> ipv6Addresses) {
        if (ipv6Addresses == null || ipv6Addresses.isEmpty() || entity.getIpv6() == null ||
                entity.getIpv6().getIpAddresses() == null || entity.getIpv6().getIpAddresses().isEmpty()) {
            return false;
        }

        // Parsed addresses and masks are kept in parallel lists, so index i pairs each address
        // with its own length.
        List<IPAddressType> entityIpList = new ArrayList<IPAddressType>(entity.getIpv6().getIpAddresses().size());
        List<Netmask> entityMaskList = new ArrayList<Netmask>(entity.getIpv6().getIpAddresses().size());
        for (IPv6Address entityAddr : entity.getIpv6().getIpAddresses()) {
            if (entityAddr == null || StringUtils.isBlank(entityAddr.getIpAddress())) {
                continue;
            }

            String[] toks = entityAddr.getIpAddress().split("/");
            if (toks.length != 2) {
                continue;
            }

            try {
                IPAddressType ip = new IPAddressType(toks[0]);
                Netmask mask = new Netmask(Integer.parseInt(toks[1]), true);
                entityIpList.add(ip);
                entityMaskList.add(mask);
            } catch (Exception ex) {
                // ignore invalid address
                logger.info("Ignore invalid IPV6 address {} on Interface {}", entityAddr.getIpAddress(),
                        entity.getHardwareName());
            }
        }

        // With no usable address on this interface there is nothing to compare, so the result is
        // false.
        if (entityIpList.isEmpty()) {
            return false;
        }

        IPAddressType ip1 = null;
        Netmask mask1 = null;

        for (IPv6Address ipv6Address : ipv6Addresses) {
            if (ipv6Address == null || StringUtils.isBlank(ipv6Address.getIpAddress())) {
                continue;
            }

            String[] addr = ipv6Address.getIpAddress().split("/");
            if (addr.length != 2) {
                continue;
            }

            try {
                ip1 = new IPAddressType(addr[0]);
                mask1 = new Netmask(Integer.parseInt(addr[1]), true);

                for (int i = 0; i < entityIpList.size(); i++) {
                    IPAddressType entityIp = entityIpList.get(i);
                    Netmask entityMask = entityMaskList.get(i);

                    // Using the shorter length makes nested subnets count as overlapping.
                    // 2001:db8:1::1/64 against 2001:db8::5/32 is compared over 32 bits and
                    // matches.
                    int minPrefix = Math.min(mask1.getMaskLength(), entityMask.getMaskLength());
                    if (IPAddressType.comparePrefix(ip1, minPrefix, entityIp, minPrefix)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // A parse failure in the other interface's address is logged, and that address is
                // skipped.
                logger.error("Got exception with IPV6 address " + ipv6Address.getIpAddress(), e);
            }
        }
        return false;
    }

    /*
     * Make sure that number of DAD attempts should be between 0 and 600.
     */

    private void validateDADValue(T entity, List<MessageData> constraintViolations) {
        InterfaceIPv6 ipv6 = entity.getIpv6();
        // A missing attempt count is allowed. Otherwise the count must be within 0..600 inclusive,
        // so 0 passes and both 601 and -1 fail.
        if (ipv6 != null && ipv6.getDadAttempts() != null) {
            Integer dadAttempts = ipv6.getDadAttempts();
            if (dadAttempts > 600 || dadAttempts < 0) {
                MessageData violationData = new MessageData("VAL.dadIsOutOfRange", new String[]{});
                constraintViolations.add(violationData);
            }
        }
    }

    /*
     * Make sure that HardwareName is not null or empty
     */

    protected void validateHardwareName(T entity, List<MessageData> constraintViolations) {
        // Whitespace-only names such as "  " fail, as do null and empty names. The method is
        // protected, so subclasses may override it.
        if (entity.getHardwareName() == null || entity.getHardwareName().trim().isEmpty()) {
            MessageData violationData =
                    new MessageData("VAL.hardwareNameCannotBeNull", new String[]{});
            constraintViolations.add(violationData);
        }
    }

    /**
     * Checks the active and standby MAC addresses, either of which may be empty. A standby address
     * without an active one gives a single violation and returns at once, so the standby format is
     * not checked in that case.
     */
    private void validateMacAddresses(T entity, List<MessageData> constraintViolations) {
        String activeMacAddress = entity.getMacAddress();
        String standbyMacAddress = entity.getStandbyMacAddress();
        if (StringUtils.isEmpty(activeMacAddress) && StringUtils.isNotEmpty(standbyMacAddress)) {
            constraintViolations.add(new MessageData("VAL.standbyWithoutActiveMacAddress", "standbyMacAddress", ""));
            return;
        }

        if(StringUtils.isNotEmpty(activeMacAddress)) {
            try {
                // A NumberFormatException while parsing counts as a malformed address, and a
                // well-formed multicast address is refused.
                MACAddressType macAddressType = new MACAddressType(activeMacAddress);
                if (macAddressType.isMulticast()) {
                    constraintViolations.add(new MessageData("VAL.multicastMacAddress", "macAddress", ""));
                }
            } catch (NumberFormatException nfe) {
                constraintViolations.add(new MessageData("VAL.invalidMacAddress", "macAddress", ""));
            }
        }

        // The standby address gets the same format and multicast checks, reported under its own
        // field name.
        if(StringUtils.isNotEmpty(standbyMacAddress)) {
            try {
                MACAddressType macAddressType = new MACAddressType(standbyMacAddress);
                if(macAddressType.isMulticast()) {
                    constraintViolations.add(new MessageData("VAL.multicastMacAddress", "standbyMacAddress", ""));
                }
            } catch (NumberFormatException nfe) {
                constraintViolations.add(new MessageData("VAL.invalidMacAddress", "standbyMacAddress", ""));
            }
        }
    }


    /**
     * Refuses DHCP when HA is configured and this node is not in single-node state, and refuses
     * PPPoE whenever the node state is not single-node. Nothing is checked when there is no IPv4
     * block.
     */
    private void validateHAEnabledAndDHCPAddress(T entity, List<MessageData> constraintViolations) {
        RepositoryParam repositoryParam = new RepositoryParam().userName("");
        InterfaceIPv4 interfaceIPv4 = entity.getIpv4();
        if (null != interfaceIPv4) {
            // The HA configuration is looked up by a fixed UUID with an empty user name. A missing
            // object or a missing node role means HA is treated as not configured.
            HAConfiguration haConfiguration = configurationEntityRepository
                    .getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0",
                            repositoryParam);

            HAStatus haStatus = haStatusRepository.getEntity("default", repositoryParam);
            if (null != haConfiguration && null != haConfiguration.getNodeRole()) {
                if (null != haStatus && haStatus.getNodeState() != HANodeState.SINGLE_NODE &&
                   	interfaceIPv4.isDHCP()) {
                    constraintViolations.add(new MessageData("VAL.cannotAssignDHCPWhenHAIsEnabled",
                            new String[]{entity.getHardwareName()}));
                }
            }

            // The PPPoE rule looks only at the HA status, not at the configuration's node role.
            if (interfaceIPv4.ipv4TypeIsPPPOE() && (null != haStatus) && (haStatus.getNodeState() != HANodeState.SINGLE_NODE)) {
                constraintViolations.add(new MessageData("VAL.pppoeNotSupportedOnHANode",
                        new String[]{entity.getHardwareName()}));
            }
        }
    }

    /**
     * Hands this interface to the VPN profile validator once per remote-access profile, together
     * with that profile's IPv4 and IPv6 local pools, so each profile's pools are compared with the
     * interface's addresses.
     */
    private void checkInterfaceRAVPNAddressPoolOverlap(T entity, List<MessageData> constraintViolations, ValidationContext context) {

        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<AnyConnectProfile> anyConnectProfiles = context.getAll(AnyConnectProfile.class, contextParam);
        for (AnyConnectProfile profile : anyConnectProfiles) {
            NetworkObject ipv4Pool = profile.getIpv4LocalAddressPool();
            NetworkObject ipv6Pool = profile.getIpv6LocalAddressPool();
            anyConnectProfileValidator.validateInterfaceIPAddrPool(profile, ipv4Pool, ipv6Pool, entity, constraintViolations, context, "external");
        }
    }

    /**
     * Refuses an IPv4 address equal to any OSPF neighbor's address, adding one violation per
     * matching neighbor. The comparison is exact text equality, so two different notations of the
     * same address do not match.
     */
    private void validateOspfNeighborIpv4(T entity, List<MessageData> constraintViolations, ValidationContext context){
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<OSPF> ospfs = context.getAll(OSPF.class, contextParam);

        if (ospfs == null || ospfs.isEmpty()) {
            return;
        }

        for (OSPF ospf : ospfs) {
            for (Neighbor neighbor : Optional.ofNullable(ospf.getNeighbors()).orElse(Collections.emptyList())) {
                Optional.ofNullable(entity.getIpv4())
                        .map(InterfaceIPv4::getIpAddress)
                        .map(InetAddressBase::getIpAddress)
                        .ifPresent(iPAddress -> {
                            if (iPAddress.equals(neighbor.getIpAddress())) {
                                logger.error("IPv4 address is used by a neighbor in an existing OSPF configuration");
                                constraintViolations.add(new MessageData("VAL.cannotEditIPOfNeighborInterface", entity, new String[]{ospf.getName()}));
                            }
                });
            }
        }
    }

    /**
     * Runs only for REST and import/export requests. It refuses an interface address equal to a
     * BGP neighbor's address, and, for management-only interfaces, an address inside a network
     * that BGP uses.
     */
    private void validateBgpNeighborAndNetwork(T entity, List<MessageData> constraintViolations, ValidationContext context) {

        if (context.getParam() == null || !context.getParam()
                .isFromEitherOf(REST_CLIENT, CONFIG_IMPORT_EXPORT)) {
            return;
        }

        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<BGP> bgps = context.getAll(BGP.class, contextParam);
        if (bgps == null || bgps.isEmpty()) {
            return;
        }

        for (BGP bgp : bgps) {
            // A BGP object without an IPv4 address family is skipped entirely, including its IPv6
            // checks.
            if (bgp.getAddressFamilyIPv4() == null) {
                continue;
            }
            // Check if interface IPv4 is in network IPv4 in BGP
            Optional.ofNullable(bgp.getAddressFamilyIPv4())
                    .map(AFIPv4::getNetworks)
                    .orElse(Collections.emptyList()).stream()
                    .filter(afiPv4Network -> ValidationUtils.isInterfaceInNetwork(entity, afiPv4Network.getIpv4Network().getIpAddress(), afiPv4Network.getIpv4Network().getSubnetDottedFormat()) && entity.isManagementOnly())
                    .forEach(afiPv4Network -> {
                        logger.error("This IPv4 address is part of a network that is being used in the BGP configuration. You cannot assign an IPv4 address from this network to a management-only interface or subinterface.");
                        constraintViolations.add(new MessageData("VAL.interfaceCannotHaveIpv4AddressOfBgpNetwork", entity, new String[]{bgp.getName()}));
                    });
            // Check if interface IPv4 is in neighbor IPv4 in BGP
            if (entity.getIpv4() != null && entity.getIpv4().getIpAddress() != null) {
                // The IPv4 neighbor match is exact text equality with the interface address, with
                // one violation per matching neighbor.
                Optional.ofNullable(bgp.getAddressFamilyIPv4())
                        .map(AFIPv4::getNeighbors)
                        .orElse(Collections.emptyList()).stream()
                        .filter(neighborIPv4 -> neighborIPv4.getIpv4Address().equals(entity.getIpv4().getIpAddress().getIpAddress()))
                        .forEach(neighborIPv4 -> {
                            logger.error("An interface cannot have the same IPv4 address as a neighbor in BGP.");
                            constraintViolations.add(new MessageData("VAL.interfaceCannotHaveIpv4AddressOfBgpNeighbor", entity, new String[]{bgp.getName()}));
                        });
            }
            if (bgp.getAddressFamilyIPv6() == null) {
                continue;
            }
            // Check if interface IPv6 is in network IPv6 in BGP
            Optional.ofNullable(bgp.getAddressFamilyIPv6())
                    .map(AFIPv6::getNetworks)
                    .orElse(Collections.emptyList()).stream()
                    .filter(afiPv6Network -> ValidationUtils.isInterfaceInIPv6Network(entity, afiPv6Network.getIpv6Network().getIpAddress(), afiPv6Network.getIpv6Network().getSubnetDottedFormat()) &&  entity.isManagementOnly())
                    .forEach(afiPv6Network -> {
                        logger.error("This IPv6 address is part of a network that is being used in the BGP configuration. You cannot assign an IPv6 address from this network to a management-only interface or subinterface.");
                        constraintViolations.add(new MessageData("VAL.interfaceCannotHaveIpv6AddressOfBgpNetwork", entity, new String[]{bgp.getName()}));
                    });

            // Check if interface IPv6 is in neighbor IPv6 in BGP
            if (entity.getIpv6() != null && entity.getIpv6().getIpAddresses() != null) {
                for (NeighborIPv6 neighborIPv6 : Optional.ofNullable(bgp.getAddressFamilyIPv6().getNeighbors()).orElse(Collections.emptyList())) {
                    for (IPv6Address iPv6Address : entity.getIpv6().getIpAddresses()) {
                        if (iPv6Address == null || StringUtils.isBlank(iPv6Address.getIpAddress())) {
                            continue;
                        }
                        // Both IPv6 addresses are normalized through their byte form, with the
                        // interface's prefix length removed first. So "2001:db8:0::1/64" matches a
                        // neighbor written as "2001:db8::1".
                        String interfaceIP = IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(iPv6Address.getIpAddress().split("/")[0]));
                        String neighborIP = IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(neighborIPv6.getIpv6Address()));
                        if (neighborIP.equals(interfaceIP)) {
                            logger.error("An interface cannot have the same IPv6 address as a neighbor in BGP");
                            constraintViolations.add(new MessageData("VAL.interfaceCannotHaveIpv6AddressOfBgpNeighbor", entity, new String[]{bgp.getName()}));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only when the hwprofile property contains ssp-platform, HA is configured, and a
     * deployed copy of the interface exists. In that case, disabling an interface that the
     * deployed copy shows as enabled and HA-monitored is refused.
     */
    public void validateMonitoredInterfaces(List<MessageData> constraintViolations, T entity, ValidationContext context) {
        boolean isSspPlatform = ((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform");
        T deployedIntf = (T) configurationEntityRepository.getDeployedObjectByUuid(entity.getClass(),
                entity.getUuid(), context.getParam());
        HAConfiguration haConfig = haUtils.getHAConfiguration();
        if (haUtils.isHAConfigured(haConfig) && isSspPlatform && null != deployedIntf) {
            if (deployedIntf.isEnabled() && deployedIntf.getMonitorInterface() && !(entity.getEnabled())) {
                logger.error("Cannot disable an HA monitored interface.");
                constraintViolations.add(new MessageData("VAL.monitoredInterfaceCannotBeShutdown", new String[]{}));
            }
        }
    }

    /**
     * Builds four synthetic interfaces carrying the active and standby addresses of the failover
     * and stateful failover links, so the overlap check can compare against them. Returns an empty
     * list unless HA has a node role and the node state is set and not single-node.
     */
    private List<PhysicalInterface> getHAInterfaces(ValidationContext context) {
        List<PhysicalInterface> haInterfaces = new ArrayList<>();
        RepositoryParam repositoryParam = context.getParam();
        HAStatus haStatus = haStatusRepository.getEntity("default", repositoryParam);
        HAConfiguration haConfiguration = configurationEntityRepository.getObjectByUuid(
                HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", repositoryParam);
        if (haConfiguration != null && haConfiguration.getNodeRole() != null) {
            if (null != haStatus && haStatus.getNodeState() != null && haStatus.getNodeState() != HANodeState.SINGLE_NODE) {
                // When a failover interface is missing, the names Failover and StatefulFailover
                // are used instead; these names appear in overlap messages.
                String failoverHardwareName = (haConfiguration.getFailoverInterface() != null) ?
                        haConfiguration.getFailoverInterface().getHardwareName() : "Failover";
                String statefulFailoverHardwareName = (haConfiguration.getStatefulFailoverInterface() != null) ?
                        haConfiguration.getStatefulFailoverInterface().getHardwareName() : "StatefulFailover";
                // add active failover interface
                haInterfaces.add(constructHAInterface(haConfiguration, failoverHardwareName, true, false));
                // add standby failover interface
                haInterfaces.add(constructHAInterface(haConfiguration, failoverHardwareName, false, false));
                // add active stateful failover interface
                haInterfaces.add(constructHAInterface(haConfiguration, statefulFailoverHardwareName, true, true));
                // add standby stateful failover interface
                haInterfaces.add(constructHAInterface(haConfiguration, statefulFailoverHardwareName, false, true));
            }
        }
        return haInterfaces;
    }
    /**
     * method to construct interface object
     * @param haConfiguration - HA configuration object
     * @param hardwareName - hardware name
     * @param isPrimary - active/standby flag
     * @param isStateful - Failover/stateful failover flag
     * @return Physical Interface object
     */
    private PhysicalInterface constructHAInterface(HAConfiguration haConfiguration, String hardwareName,
        boolean isPrimary, boolean isStateful) {
        // The interface is given no UUID, so the self-skip in isIPAddressInOverlappingSubnet never
        // excludes it.
        PhysicalInterface physicalInterface = new PhysicalInterface();
        physicalInterface.setHardwareName(hardwareName);
        // Initialize the interface with IPv4, IPv6 objects
        physicalInterface.setIpv4(new InterfaceIPv4());
        physicalInterface.setIpv6(new InterfaceIPv6());
        InterfaceIPv6 ipv6Interface = physicalInterface.getIpv6();
        // One empty HA IPv6 address is added up front because configureHAInterfaceIPv6 writes into
        // element 0.
        ipv6Interface.addIpv6Address(new HAIPv6Address());
        // Set properties from HA object
        configureHAInterfaceIPv4(physicalInterface, haConfiguration, isPrimary, isStateful);
        configureHAInterfaceIPv6(physicalInterface, haConfiguration, isPrimary, isStateful);
        return physicalInterface;
    }

    /**
     * Configure the IPv4 settings for the HA interface
     * @param physicalInterface - phyiscal Interface object
     * @param haConfiguration - HA configuration object
     * @param isPrimary - active/standby flag
     * @param isStateful - Failover/stateful failover flag
     */
    private void configureHAInterfaceIPv4(PhysicalInterface physicalInterface,
        HAConfiguration haConfiguration, boolean isPrimary, boolean isStateful) {
        IPv4Address interfaceIPv4;
        // isPrimary picks the primary or secondary unit's address, and isStateful picks the
        // stateful or plain failover link, giving four combinations in all.
        if(isPrimary) {
            interfaceIPv4 = (isStateful) ? haConfiguration.getPrimaryStatefulFailoverIPv4() : haConfiguration.getPrimaryFailoverIPv4();
        }
        else {
            interfaceIPv4 = (isStateful) ? haConfiguration.getSecondaryStatefulFailoverIPv4() : haConfiguration.getSecondaryFailoverIPv4();
        }
        // If no address is configured for this combination, the IPv4 block is left without an
        // address and the IPv4 overlap test skips it.
        if(interfaceIPv4 != null) {
            physicalInterface.getIpv4().setIpAddress(interfaceIPv4.getIpAddress(), interfaceIPv4.getNetmask());
        }
    }

    /**
     * Configure the IPv6 settings for the HA interface
     * @param physicalInterface - phyiscal Interface object
     * @param haConfiguration - HA configuration object
     * @param isPrimary - active/standby flag
     * @param isStateful - Failover/stateful failover flag
     */
    private void configureHAInterfaceIPv6(PhysicalInterface physicalInterface,
        HAConfiguration haConfiguration, boolean isPrimary, boolean isStateful) {
        IPv6Address iPv6Address;
        if(isPrimary) {
            iPv6Address = (isStateful) ? haConfiguration.getPrimaryStatefulFailoverIPv6() : haConfiguration.getPrimaryFailoverIPv6();
        }
        else {
            iPv6Address = (isStateful) ? haConfiguration.getSecondaryStatefulFailoverIPv6() : haConfiguration.getSecondaryFailoverIPv6();
        }
        if(iPv6Address != null) {
            // Only the address text is copied into the placeholder. If none is configured, the
            // placeholder stays blank and the IPv6 overlap test skips it.
            HAIPv6Address haIPv6 = physicalInterface.getIpv6().getIpAddresses().get(0);
            haIPv6.setIpAddress(iPv6Address.getIpAddress());
        }
    }
}
