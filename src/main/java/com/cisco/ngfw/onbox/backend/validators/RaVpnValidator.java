/*
 * Validates a remote-access VPN entity and collects each problem as a MessageData in a list
 * instead of throwing. Create and update both run checkVpnGatewaySettings, which checks the
 * gateway's outside interface and server certificate, and checks the inside interfaces only when
 * NAT exemption is on. Delete only checks whether any connection profile still exists.
 * validateDependentChange is called when a related entity changes and picks its checks from the
 * target's type and the relation name: virtual router membership, address pool checks (subtype,
 * family, size, clash with interface addresses, overlap with other pools), or interface and
 * certificate checks. Referenced entities are resolved through resolveReferencedEntity and the
 * ValidationContext before their fields are read.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.DataInterfaceHttpsPortUtil;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RaVpnValidator extends ConfigEntityValidator<RaVpn> {

    /**
     * Written to only by raVpnConnectionProfileExists, when the profile lookup fails.
     */
    private static final Logger           logger                           = LoggerFactory.getLogger(RaVpnValidator.class);

    /**
     * Location string attached to IPv4 pool violations from the overlap and interface-overlap
     * checks.
     */
    private static final String           IPV_4_ADDRESS_POOL_LOCATION      = "ipv4LocalAddressPool";
    private static final String           IPV_6_ADDRESS_POOL_LOCATION      = "ipv6LocalAddressPool";
    /**
     * The constants from here down serve two roles: they are compared against relName in
     * validateDependentChange, and some are also the location string on the violations they cause.
     */
    private static final String           INSIDE_INTERFACES_LOCATION       = "INSIDE_INTERFACES";
    private static final String           INSIDE_NETWORKS_LOCATION         = "INSIDE_NETWORKS";
    private static final String           OUTSIDE_INTERFACE                = "OUTSIDE_INTERFACE";
    private static final String           VPN_GATEWAY_SETTINGS             = "VPN_GATEWAY_SETTINGS";
    /**
     * Largest allowed number of addresses in one pool. It is parsed into a BigInteger, so IPv6
     * range counts can be compared against it without overflow.
     */
    private static final String           MAX_POOL_SIZE                    = "16384";
    private static final String           SERVER_CERTIFICATE               = "SERVER_CERTIFICATE";
    private static final String           IPV_4_LOCAL_ADDRESS_POOL         = "IPV_4_LOCAL_ADDRESS_POOL";
    private static final String           IPV_6_LOCAL_ADDRESS_POOL         = "IPV_6_LOCAL_ADDRESS_POOL";

    @Autowired
    CommonRules                           commonRules;

    /**
     * Used by raVpnConnectionProfileExists, which reads profiles through this service rather than
     * through the ValidationContext.
     */
    @Autowired
    ConfigurationEntityService            configurationEntityService;

    /**
     * Supplies the HTTPS port that checkOutsideInterfaceInDIMA compares against the gateway port.
     */
    @Autowired
    DataInterfaceHttpsPortUtil            dataInterfaceHttpsPortUtil;

    /**
     * Create and update run the same checks. The action is passed along, but none of the checks in
     * this class branch on it.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, RaVpn entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();

        checkFields(action, entity, constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, RaVpn entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<>();

        checkFields(action, entity, constraintViolations, context);

        return constraintViolations;
    }

    /**
     * Any existing connection profile adds a violation, whichever one it is and whatever RaVpn is
     * being deleted.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, RaVpn entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        raVpnConnectionProfileExists(entity, constraintViolations, context);

        return constraintViolations;
    }

    /**
     * relName names the relation that links the RaVpn to the changed target. A virtual router
     * reached through the gateway settings is tested first. Any network object target is then
     * treated as a pool of the family its relation names. Every other case falls through to the
     * relation-name branches, and a relation matching none of them yields an empty list.
     */
    @Override
    protected List<MessageData> validateDependentChange(RaVpn entity, ConfigEntity target, String relName, int traversalDepth,
            ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        if ((Object) target instanceof VirtualRouter && VPN_GATEWAY_SETTINGS.equals(relName)) {

            checkInterfacesForVirtualRouter(entity, target, context, constraintViolations);

        } else {
            // These start empty and receive only the changed pool, so the pool checks below see
            // just that one pool. TreeSet without a comparator needs NetworkObject to be
            // Comparable, and it drops elements that compare equal.
            Set<NetworkObject> ipv4AddressPoolsTotalSet = new TreeSet<>();
            Set<NetworkObject> ipv6AddressPoolsTotalSet = new TreeSet<>();
            if (target != null && target.getKind().equals("networkobject")) {
                NetworkObject pool = (NetworkObject) target;
                // Each branch tests only the relation name, so a pool whose family no longer
                // matches its relation still reaches the family check.
                if (IPV_4_LOCAL_ADDRESS_POOL.equals(relName)) {

                    ipv4AddressPoolsTotalSet.add(pool);

                    validateIpv4Pools(ipv4AddressPoolsTotalSet, constraintViolations, context, relName);

                    // The IPv6 set is still empty here, so only the IPv4 pool is tested against
                    // interface addresses.
                    validateAllInterfaceIPAddrPool(ipv4AddressPoolsTotalSet, ipv6AddressPoolsTotalSet, constraintViolations, context);

                    // Passing true seeds the comparison set with the changed pool as well as every
                    // pool held by connection profiles and group policies. A pool is never
                    // reported against itself, because entries with the same UUID are skipped.
                    validateIPAddressPoolOverlap(ipv4AddressPoolsTotalSet, ipv6AddressPoolsTotalSet, entity, constraintViolations,
                            context, true);

                } else if (IPV_6_LOCAL_ADDRESS_POOL.equals(relName)) {
                    ipv6AddressPoolsTotalSet.add(pool);

                    validateIpv6Pools(ipv6AddressPoolsTotalSet, constraintViolations, context, relName);

                    validateAllInterfaceIPAddrPool(ipv4AddressPoolsTotalSet, ipv6AddressPoolsTotalSet, constraintViolations, context);

                    validateIPAddressPoolOverlap(ipv4AddressPoolsTotalSet, ipv6AddressPoolsTotalSet, entity, constraintViolations,
                            context, true);

                }

            } else if (OUTSIDE_INTERFACE.equals(relName)) {
                // A change through the outside-interface relation reruns only the
                // outside-interface checks, not the full gateway validation.
                checkOutsideInterface(entity, constraintViolations, context);
            } else if (INSIDE_INTERFACES_LOCATION.equals(relName)) {
                checkInsideInterfaces(entity, constraintViolations, context);
            } else if (VPN_GATEWAY_SETTINGS.equals(relName)) {
                // A gateway-settings change reruns both interface checks. A certificate target
                // additionally has its issuer and subject common names checked.
                checkOutsideInterface(entity, constraintViolations, context);
                checkInsideInterfaces(entity, constraintViolations, context);
                if (target instanceof InternalCertificate) {
                    InternalCertificate cert = (InternalCertificate) target;
                    validateServerCertificate(cert, constraintViolations, context, relName);
                }

            } else if (relName == null || relName.trim().isEmpty()) {
                checkOutsideInterface(entity, constraintViolations, context);
                checkInsideInterfaces(entity, constraintViolations, context);
                if (target instanceof InternalCertificate) {
                    InternalCertificate cert = (InternalCertificate) target;
                    validateServerCertificate(cert, constraintViolations, context, relName);
                }
            }
        }

        return constraintViolations;
    }

    /**
     * Reports when the gateway's outside interface is a member of a user-defined virtual router.
     * System-defined routers are skipped, and so is the router with the given UUID. Nothing is
     * checked when the RaVpn has no gateway settings or no outside interface.
     */
    private void checkInterfacesForVirtualRouter(RaVpn entity, ConfigEntity target, ValidationContext context,
            List<MessageData> constraintViolations) {
        if (entity != null && target != null) {
            VpnGatewaySettings settings = entity.getVpnGatewaySettings();
            if (settings != null) {
                VirtualRouter router = (VirtualRouter) (Object) target;
                // the UUID is that of the global virtual router
                if (!router.getIsSystemDefined() && !StringUtils.equals(router.getUuid(), "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {

                    SortedSet<AddressableNetworkInterface> interfaces = router.getInterfaces();
                    InterfaceBase outsideIntf = settings.getOutsideInterface();
                    if (outsideIntf != null) {
                        validateInterfaceInVirtualRouter(entity, outsideIntf, interfaces, constraintViolations, context);
                    }

                }
            }
        }

    }

    /**
     * Members are matched to the interface by UUID. The reference is resolved inside the loop, so
     * the UUID and hardware name come from the resolved entity. Each matching member adds its own
     * violation.
     */
    private void validateInterfaceInVirtualRouter(RaVpn raVpn, InterfaceBase intf,
            SortedSet<AddressableNetworkInterface> interfaces, List<MessageData> constraintViolations, ValidationContext context) {

        if (interfaces != null && interfaces.size() > 0) {
            for (AddressableNetworkInterface intrface : interfaces) {
                intf = resolveReferencedEntity(InterfaceBase.class, intf, context);
                if (intf.getUuid().equals(intrface.getUuid())) {
                    MessageData violationData = new MessageData("VAL.interfaceShouldBeInGlobalVRF", VPN_GATEWAY_SETTINGS, raVpn,
                            new String[] { intf.getHardwareName(), raVpn.getName() });
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    private void checkFields(ActionType action, RaVpn raVpn, List<MessageData> constraintViolations, ValidationContext context) {
        checkVpnGatewaySettings(action, raVpn, constraintViolations, context);
    }

    public void validateIPAddressPoolOverlap(Set<NetworkObject> ipv4AddressPools, Set<NetworkObject> ipv6AddressPools,
            ConfigEntity entity, List<MessageData> constraintViolations, ValidationContext context, boolean isCheckDependent) {

        Set<NetworkObject> ipv4AddressPoolsTotalSet = new TreeSet<>();
        Set<NetworkObject> ipv6AddressPoolsTotalSet = new TreeSet<>();

        // With the flag off, the given pools are compared only against pools already stored on
        // profiles and policies, plus among themselves in the second pass.
        if (isCheckDependent) {
            ipv4AddressPoolsTotalSet.addAll(ipv4AddressPools);
            ipv6AddressPoolsTotalSet.addAll(ipv6AddressPools);
        }
        populateAllAddressPools(ipv4AddressPoolsTotalSet, ipv6AddressPoolsTotalSet, entity, context);

        Map<String, String> overlappingPoolNames = new HashMap<String, String>();

        if (ipv4AddressPools != null) {
            for (NetworkObject ipv4Pool : ipv4AddressPools) {
                NetworkObject overlappingPool = isIPAddressPoolOverlapping(ipv4Pool, ipv4AddressPoolsTotalSet);

                String ipv4PoolName = ipv4Pool.getName();
                if (overlappingPool != null) {
                    String overlappingPoolName = overlappingPool.getName();
                    if (!isPresentInOverlappingPool(overlappingPoolNames, ipv4PoolName, overlappingPoolName)) {
                        MessageData violationData = new MessageData("VAL.RaVpnAddressPoolOverlapVal", IPV_4_ADDRESS_POOL_LOCATION,
                                ipv4Pool, new String[] { ipv4PoolName, ipv4Pool.getValue(), overlappingPoolName,
                                        overlappingPool.getValue() });
                        constraintViolations.add(violationData);
                    }
                    // Only the latest partner is kept per pool name, so a pool that overlaps two
                    // others remembers only the later one.
                    overlappingPoolNames.put(ipv4PoolName, overlappingPoolName);
                }

                overlappingPool = isIPAddressPoolOverlapping(ipv4Pool, ipv4AddressPools);

                if (overlappingPool != null) {

                    String overlappingPoolName = overlappingPool.getName();

                    if (!isPresentInOverlappingPool(overlappingPoolNames, ipv4PoolName, overlappingPoolName)) {

                        MessageData violationData = new MessageData("VAL.RaVpnAddressPoolOverlapVal", IPV_4_ADDRESS_POOL_LOCATION,
                                ipv4Pool, new String[] { ipv4PoolName, ipv4Pool.getValue(), overlappingPoolName,
                                        overlappingPool.getValue() });
                        constraintViolations.add(violationData);
                    }
                    overlappingPoolNames.put(ipv4PoolName, overlappingPoolName);
                }
            }
        }

        if (ipv6AddressPools != null) {
            for (NetworkObject ipv6Pool : ipv6AddressPools) {
                NetworkObject overlappingPool = isIPAddressPoolOverlapping(ipv6Pool, ipv6AddressPoolsTotalSet);

                if (overlappingPool != null) {
                    MessageData violationData = new MessageData("VAL.RaVpnAddressPoolOverlapVal", IPV_6_ADDRESS_POOL_LOCATION,
                            ipv6Pool, new String[] { ipv6Pool.getName(), ipv6Pool.getValue(), overlappingPool.getName(),
                                    overlappingPool.getValue() });
                    constraintViolations.add(violationData);
                }

                overlappingPool = isIPAddressPoolOverlapping(ipv6Pool, ipv6AddressPools);

                if (overlappingPool != null) {
                    MessageData violationData = new MessageData("VAL.RaVpnAddressPoolOverlapVal", IPV_6_ADDRESS_POOL_LOCATION,
                            ipv6Pool, new String[] { ipv6Pool.getName(), ipv6Pool.getValue(), overlappingPool.getName(),
                                    overlappingPool.getValue() });
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * True when the pair has already been recorded in either direction, A->B or B->A. It compares
     * plain names, so it works for any pool family despite the parameter name.
     */
    private boolean isPresentInOverlappingPool(Map<String, String> overlappingPoolNames, String ipv4PoolName,
            String overlappingPoolName) {
        return (overlappingPoolNames.containsKey(ipv4PoolName) && (overlappingPoolNames.get(ipv4PoolName)).equals(overlappingPoolName))
                || (overlappingPoolNames.containsKey(overlappingPoolName)
                        && overlappingPoolNames.get(overlappingPoolName).equals(ipv4PoolName));
    }

    /**
     * Adds every IPv4 and IPv6 pool referenced by all connection profiles and group policies,
     * loaded from the context one reference level deep. A profile or policy that is the very
     * object being validated (same reference) is skipped, so its own pools are not counted twice.
     */
    private void populateAllAddressPools(Set<NetworkObject> ipv4AddressPoolsTotalSet, Set<NetworkObject> ipv6AddressPoolsTotalSet,
            ConfigEntity entity, ValidationContext context) {

        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<RaVpnConnectionProfile> raVpnConnectionProfileList = context.getAll(RaVpnConnectionProfile.class, contextParam);
        if (raVpnConnectionProfileList != null) {
            for (RaVpnConnectionProfile connProf : raVpnConnectionProfileList) {
                if (connProf == entity) {
                    continue;
                }
                if (connProf.getIpv4LocalAddressPool() != null) {
                    ipv4AddressPoolsTotalSet.addAll(connProf.getIpv4LocalAddressPool());
                }
                if (connProf.getIpv6LocalAddressPool() != null) {
                    ipv6AddressPoolsTotalSet.addAll(connProf.getIpv6LocalAddressPool());
                }
            }
        }

        Collection<RaVpnGroupPolicy> raVpnGroupPolicyList = context.getAll(RaVpnGroupPolicy.class, contextParam);
        if (raVpnGroupPolicyList != null) {
            for (RaVpnGroupPolicy groupPolicy : raVpnGroupPolicyList) {
                if (groupPolicy == entity) {
                    continue;
                }
                if (groupPolicy.getIpv4LocalAddressPool() != null) {
                    ipv4AddressPoolsTotalSet.addAll(groupPolicy.getIpv4LocalAddressPool());
                }
                if (groupPolicy.getIpv6LocalAddressPool() != null) {
                    ipv6AddressPoolsTotalSet.addAll(groupPolicy.getIpv6LocalAddressPool());
                }
            }
        }

    }

    /**
     * Each pool must be a NETWORK or RANGE subtype, must be IPv4, and must hold no more than
     * MAX_POOL_SIZE addresses. A subtype or family failure adds one violation and returns, so
     * later pools in the set go unchecked. A size failure is recorded and the loop goes on. Unlike
     * the IPv6 variant, pools are not resolved first.
     */
    public void validateIpv4Pools(Set<NetworkObject> ipv4LocalAddressPoolSet, List<MessageData> constraintViolations,
            ValidationContext context, String location) {
        if (ipv4LocalAddressPoolSet != null) {
            for (NetworkObject ipv4Pool : ipv4LocalAddressPoolSet) {

                if (NetworkObjectType.NETWORK != ipv4Pool.getSubType() && NetworkObjectType.RANGE != ipv4Pool.getSubType()) {
                    MessageData violationData = new MessageData("VAL.AnyConnInvalidNetworkObjectType", location, ipv4Pool);
                    constraintViolations.add(violationData);
                    return;
                }

                if (!NetworkObjectUtils.isIPV4(ipv4Pool)) {
                    MessageData violationData = new MessageData("VAL.AnyConnPoolIpvMismatch", location, ipv4Pool,
                            new String[] { ipv4Pool.getName() });
                    constraintViolations.add(violationData);
                    return;
                }

                if (isAddressPoolTooBig(ipv4Pool)) {
                    MessageData violationData = new MessageData("VAL.AnyConnAddressPoolTooBig", location, ipv4Pool,
                            new String[] { ipv4Pool.getName(), ipv4Pool.getValue() });
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    NetworkObject isIPAddressPoolOverlapping(NetworkObject poolToTest, Set<NetworkObject> ipLocalAddressPoolSet) {

        IPAddress[] specifiedPoolIpRange = NetworkObjectUtils.getStartEndIPAddressFromObject(poolToTest);

        IPAddress startAddressToTest = specifiedPoolIpRange[0];
        IPAddress endAddressToTest = specifiedPoolIpRange[1];

        if (startAddressToTest == null || endAddressToTest == null) {
            return null;
        }

        for (NetworkObject ipPool : ipLocalAddressPoolSet) {
            // Skips the pool itself, matched by UUID, so a pool in both the tested set and the
            // compared set does not overlap itself. Pools with no UUID are never skipped here.
            if (ipPool.getUuid() != null && poolToTest.getUuid() != null && ipPool.getUuid().equals(poolToTest.getUuid())) {
                continue;
            }
            IPAddress[] ipPoolRange = NetworkObjectUtils.getStartEndIPAddressFromObject(ipPool);
            IPAddress startAddress = ipPoolRange[0];
            IPAddress endAddress = ipPoolRange[1];

            // Pools whose range cannot be derived cannot be compared and are passed over.
            if (startAddress == null || endAddress == null) {
                continue;
            }

            if (startAddress.lessThanOrEqual(endAddressToTest) && startAddressToTest.lessThanOrEqual(endAddress)) {

                return ipPool;
            }
        }
        return null;
    }

    /**
     * Each entry is resolved first. Only the NETWORK subtype is accepted, so IPv6 ranges are
     * rejected. The same early return on a subtype or family failure applies as for IPv4.
     */
    public void validateIpv6Pools(Set<NetworkObject> ipv6LocalAddressPool, List<MessageData> constraintViolations,
            ValidationContext context, String location) {
        if (ipv6LocalAddressPool != null) {
            for (NetworkObject ipv6Pool : ipv6LocalAddressPool) {

                ipv6Pool = resolveReferencedEntity(NetworkObject.class, ipv6Pool, context);
                if (NetworkObjectType.NETWORK != ipv6Pool.getSubType()) {
                    MessageData violationData = new MessageData("VAL.AnyConnInvalidNetworkObjectType", location, ipv6Pool.getName());
                    constraintViolations.add(violationData);
                    return;
                }

                if (!NetworkObjectUtils.isIPV6(ipv6Pool)) {
                    MessageData violationData = new MessageData("VAL.AnyConnPoolIpvMismatch", location, ipv6Pool,
                            new String[] { ipv6Pool.getName() });
                    constraintViolations.add(violationData);
                    return;
                }

                if (isAddressPoolTooBig(ipv6Pool)) {
                    MessageData violationData = new MessageData("VAL.AnyConnAddressPoolTooBig", location, ipv6Pool,
                            new String[] { ipv6Pool.getName(), ipv6Pool.getValue() });
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Resolves every pool once up front, then tests each pool against each addressable interface
     * in the context. The work therefore grows with interfaces times pools. It returns at once
     * when the context holds no interfaces.
     */
    public void validateAllInterfaceIPAddrPool(Set<NetworkObject> ipv4AddressPools, Set<NetworkObject> ipv6AddressPools,
            List<MessageData> constraintViolations, ValidationContext context) {

        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<AddressableNetworkInterface> interfaces = context.getAll(AddressableNetworkInterface.class, contextParam);

        if (interfaces == null || interfaces.isEmpty()) {
            return;
        }

        Set<NetworkObject> resolvedIPv4AddressPools = new TreeSet<>();
        Set<NetworkObject> resolvedIPv6AddressPools = new TreeSet<>();

        if (ipv4AddressPools != null) {
            for (NetworkObject ipv4Pool : ipv4AddressPools) {
                resolvedIPv4AddressPools.add(resolveReferencedEntity(NetworkObject.class, ipv4Pool, context));
            }
        }

        if (ipv6AddressPools != null) {
            for (NetworkObject ipv6Pool : ipv6AddressPools) {
                resolvedIPv6AddressPools
                        .add(resolveReferencedEntity(NetworkObject.class, ipv6Pool, context));
            }
        }

        for (AddressableNetworkInterface intf : interfaces) {

            intf = resolveReferencedEntity(AddressableNetworkInterface.class, intf, context);

            for (NetworkObject ipv4Pool : resolvedIPv4AddressPools) {
                validateInterfaceWithIPv4AddrPool(ipv4Pool, intf, constraintViolations, context);
            }
            for (NetworkObject ipv6Pool : resolvedIPv6AddressPools) {
                validateInterfaceWithIPv6AddrPool(ipv6Pool, intf, constraintViolations, context);
            }
        }
    }

    public void validateInterfaceWithIPv4AddrPool(NetworkObject ipv4Pool, AddressableNetworkInterface intf,
            List<MessageData> constraintViolations, ValidationContext context) {
        InterfaceIPv4 ipv4Addr = intf.getIpv4();

        if (ipv4Addr == null || ipv4Addr.getIpType() != IPv4Type.STATIC || ipv4Addr.getIpAddress() == null || ipv4Pool == null) {
            return;
        }

        if (ipv4Pool == null || ipv4Pool.getSubType().equals(NetworkObjectType.NETWORK)) {
            String ip = ipv4Addr.getIpAddress().getIpAddress();
            if (StringUtils.isNotEmpty(ip)) {

                IPAddress ipv4 = new IPAddress(ip);
                if (isInterfaceIpInAddrPool(ipv4Pool, ipv4)) {

                    MessageData violationData = new MessageData("VAL.AnyConnIntfAddrOverLap", IPV_4_ADDRESS_POOL_LOCATION, ipv4Pool,
                            new String[] { intf.getHardwareName(), ipv4Pool.getValue() });
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Autoconfigured interfaces are skipped, as are pools that are not NETWORK. addr is
     * overwritten for each non-empty address, so only the last one listed is tested. The prefix
     * length is cut at "/": for example, "2001:db8::1/64" yields "2001:db8::1".
     */
    protected void validateInterfaceWithIPv6AddrPool(NetworkObject ipv6Pool, AddressableNetworkInterface intf,
            List<MessageData> constraintViolations, ValidationContext context) {

        InterfaceIPv6 ipv6Addr = intf.getIpv6();
        String[] addr = null;
        if (ipv6Addr == null || ipv6Pool == null || !ipv6Pool.getSubType().equals(NetworkObjectType.NETWORK)) {
            return;
        }

        if (!ipv6Addr.isAutoConfig() && ipv6Addr.getIpAddresses() != null && ipv6Addr.getIpAddresses().size() != 0) {
            List<HAIPv6Address> ipv6Addrs = ipv6Addr.getIpAddresses();
            for (IPv6Address entityIp : ipv6Addrs) {
                if (StringUtils.isNotEmpty(entityIp.getIpAddress()))
                    addr = (entityIp.getIpAddress().split("/"));

            }

        }

        if (addr != null) {
            IPAddress ipv64 = new IPAddress(addr[0]);
            if (isInterfaceIpInAddrPool(ipv6Pool, ipv64)) {

                String location = IPV_6_ADDRESS_POOL_LOCATION;
                MessageData violationData = new MessageData("VAL.AnyConnIntfAddrOverLap", location, ipv6Pool,
                        new String[] { intf.getHardwareName(), ipv6Pool.getValue() });
                constraintViolations.add(violationData);
            }
        }

    }

    /**
     * Inclusive at both ends: an address equal to the pool's first or last address counts as
     * inside.
     */
    private boolean isInterfaceIpInAddrPool(NetworkObject ipPool, IPAddress ip) {

        IPAddress[] poolIpRange = NetworkObjectUtils.getStartEndIPAddressFromObject(ipPool);

        if (poolIpRange[0].lessThanOrEqual(ip) && poolIpRange[1].greaterThanOrEqual(ip)) {
            return true;
        }

        return false;
    }

    /**
     * Returns false when the start address is missing or when the two ends differ in family.
     * Otherwise the range count from getBigRangeCount must not exceed 16384; a count equal to
     * 16384 passes.
     */
    private boolean isAddressPoolTooBig(NetworkObject ipPool) {
        IPAddress[] poolIpRange = NetworkObjectUtils.getStartEndIPAddressFromObject(ipPool);
        if (poolIpRange[0] == null || poolIpRange[0].isIPV6() != poolIpRange[1].isIPV6()) {
            return false;
        }

        if (poolIpRange[0].getBigRangeCount(poolIpRange[1]).compareTo(new BigInteger(MAX_POOL_SIZE)) > 0) {
            return true;
        }
        return false;
    }

    /**
     * The checks run in a fixed order and all add to the same list, so every failure is reported
     * rather than stopping at the first. The inside-interface checks and the outside-versus-inside
     * comparison run only when NAT exemption is on. Nothing is checked when the gateway settings
     * are absent.
     */
    private void checkVpnGatewaySettings(ActionType action, RaVpn raVpn, List<MessageData> constraintViolations,
            ValidationContext context) {
        VpnGatewaySettings gatewaySettings = raVpn.getVpnGatewaySettings();
        if (gatewaySettings != null) {
            boolean isNatExemptEnable = gatewaySettings.getExemptNatRule();

            checkBooleanFlags(action, gatewaySettings, constraintViolations, context);
            checkOutsideInterfaceInBvi(action, gatewaySettings, constraintViolations, context);
            checkOutsideInterfaceInDIMA(action, gatewaySettings, constraintViolations, context);
            checkOutsideInterface(raVpn, constraintViolations, context);
            checkCertificate(action, gatewaySettings, constraintViolations, context);
            checkOutsideInterfaceAsGlobalVrfMember(raVpn, constraintViolations, context);

            if (isNatExemptEnable) {
                checkOutsideInterfaceInInsideList(action, gatewaySettings, constraintViolations, context);
                checkInsideInterfaces(raVpn, constraintViolations, context);
            }

        }
    }

    /**
     * Skipped for requests from upgrade, import or export. Otherwise it reports when the outside
     * interface belongs to any virtual router other than the global one. An interface that belongs
     * to no router passes.
     */
    public void checkOutsideInterfaceAsGlobalVrfMember(RaVpn raVpn, List<MessageData> constraintViolations, ValidationContext context) {

        if (context.getParam().isFromEitherOf(
                new RepositoryParam.RequestSourceType[] { RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT })) {
            return;
        }

        if (raVpn == null) {
            return;
        }
        VpnGatewaySettings gateWaySettings = raVpn.getVpnGatewaySettings();
        if (gateWaySettings != null) {
            InterfaceBase outsideInterface = gateWaySettings.getOutsideInterface();
            if (outsideInterface != null) {
                VirtualRouter vrouter = ValidationUtils.getVirtualRouterByMemberInterface(outsideInterface.getUuid(), context);
                // the UUID is that of the global virtual router
                if (vrouter != null && !StringUtils.equals(vrouter.getUuid(), "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {

                    constraintViolations.add(new MessageData("VAL.vpnIntfCannotBeMemberOfUserDefinedVrf", OUTSIDE_INTERFACE,
                            gateWaySettings, new String[] { outsideInterface.getName() }));
                }
            }
        }
    }

    /**
     * A certificate that ValidationUtils classifies as a CA certificate cannot serve as the
     * gateway's server certificate.
     */
    private void checkCertificate(ActionType action, VpnGatewaySettings gatewaySettings,
            List<MessageData> constraintViolations, ValidationContext context) {
        InternalCertificate cert = gatewaySettings.getServerCertificate();
        if (ValidationUtils.isCaCert(cert)) {
            MessageData violationData = new MessageData("VAL.raCaCertUsedAsInternalCertificate", "serverCertificate", gatewaySettings.getServerCertificate());
            constraintViolations.add(violationData);
        }

    }

    /**
     * Runs its per-interface checks only when NAT exemption is on and the list is non-empty. An
     * empty list under NAT exemption is reported separately by checkBooleanFlags. Each interface
     * is resolved, then must have a name and must not be a passive physical interface.
     */
    private void checkInsideInterfaces(RaVpn raVpn, List<MessageData> constraintViolations, ValidationContext context) {
        if (raVpn != null) {
            VpnGatewaySettings gatewaySettings = raVpn.getVpnGatewaySettings();
            if (gatewaySettings != null) {
                if (gatewaySettings.getInsideInterfaces() == null || gatewaySettings.getInsideInterfaces().isEmpty()) {
                    return; // even if Nat exemption is ON, inside
                            // interfaces can be ignored.
                }
                if (gatewaySettings.getExemptNatRule()) {
                    for (InterfaceBase insideIntf : gatewaySettings.getInsideInterfaces()) {
                        insideIntf = resolveReferencedEntity(InterfaceBase.class, insideIntf, context);
                        if (StringUtils.isEmpty(insideIntf.getName())) {

                            MessageData violationData = new MessageData("VAL.RACPrfInsideIntfHasNoName", INSIDE_INTERFACES_LOCATION,
                                    raVpn, new String[] { insideIntf.getHardwareName() });
                            constraintViolations.add(violationData);

                        }

                        isInterfacePassive(raVpn, constraintViolations, INSIDE_INTERFACES_LOCATION, insideIntf,
                                "VAL.AnyConnInsideCannotBePassive", insideIntf.getHardwareName());
                    }

                }

            }

        }
    }

    /**
     * The outside interface is resolved first. It must have a name, must not be management-only,
     * and must not be a passive physical interface. The missing-name case reuses the
     * inside-interface message key, but with the outside location.
     */
    private void checkOutsideInterface(RaVpn raVpn, List<MessageData> constraintViolations, ValidationContext context) {
        if (raVpn != null) {
            VpnGatewaySettings gatewaySettings = raVpn.getVpnGatewaySettings();
            if (gatewaySettings != null) {
                InterfaceBase outsideIntf = gatewaySettings.getOutsideInterface();

                outsideIntf = resolveReferencedEntity(InterfaceBase.class, outsideIntf, context);
                if (StringUtils.isEmpty(outsideIntf.getName())) {

                    MessageData violationData = new MessageData("VAL.RACPrfInsideIntfHasNoName", OUTSIDE_INTERFACE, raVpn,
                            new String[] { outsideIntf.getHardwareName() });
                    constraintViolations.add(violationData);

                }
                if (outsideIntf.isManagementOnly()) {

                    MessageData violationData = new MessageData("VAL.AnyConnACPrfOutsideIntfCannotBeMgmt", OUTSIDE_INTERFACE,
                            raVpn, new String[] { outsideIntf.getHardwareName() });
                    constraintViolations.add(violationData);
                }

                isInterfacePassive(raVpn, constraintViolations, OUTSIDE_INTERFACE, outsideIntf, "VAL.AnyConnOutsideCannotBePassive",
                        outsideIntf.getHardwareName());
            }
        }
    }

    /**
     * With NAT exemption on, inside interfaces and inside networks must both be present. Each
     * missing list adds its own violation, so both can appear together.
     */
    private void checkBooleanFlags(ActionType action, VpnGatewaySettings vpnGatewaySettings,
            List<MessageData> constraintViolations, ValidationContext context) {

        if (isTrue(vpnGatewaySettings.getExemptNatRule())) {
            if (vpnGatewaySettings.getInsideInterfaces() == null || vpnGatewaySettings.getInsideInterfaces().isEmpty()) {

                MessageData violationData = new MessageData("VAL.AnyConnNatNoInsideIntf", INSIDE_INTERFACES_LOCATION,
                        vpnGatewaySettings);
                constraintViolations.add(violationData);
            }

            if (vpnGatewaySettings.getInsideNetworks() == null || vpnGatewaySettings.getInsideNetworks().isEmpty()) {

                MessageData violationData = new MessageData("VAL.AnyConnNatNoInsideNet", INSIDE_NETWORKS_LOCATION,
                        vpnGatewaySettings);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Only physical interfaces carry a mode, so other interface kinds are never reported. The
     * message key and hardware name are passed in so that the inside and outside checks can share
     * this method.
     */
    private void isInterfacePassive(RaVpn raVpn, List<MessageData> constraintViolations, String location, InterfaceBase insideIntf,
            String valAnyConnInsideIntfCannotBePassive, String hardwareName) {

        if (insideIntf instanceof PhysicalInterface) {
            if (InterfaceModeType.PASSIVE == ((PhysicalInterface) insideIntf).getMode()) {
                MessageData violationData = new MessageData(valAnyConnInsideIntfCannotBePassive, location, raVpn,
                        new String[] { hardwareName });
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Searches every bridge group's selected interfaces for the outside interface by UUID. It
     * returns after the first match, so at most one violation is added even if several groups
     * contain the interface.
     */
    private void checkOutsideInterfaceInBvi(ActionType action, VpnGatewaySettings gatewaySettings,
            List<MessageData> constraintViolations, ValidationContext context) {
        InterfaceBase outsideIntf = gatewaySettings.getOutsideInterface();
        outsideIntf = resolveReferencedEntity(InterfaceBase.class, outsideIntf, context);

        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);

        Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context.getAll(BridgeGroupInterface.class, contextParam);
        if (bridgeGroupInterfaceList != null && bridgeGroupInterfaceList.size() > 0) {
            for (BridgeGroupInterface bgGroup : bridgeGroupInterfaceList) {
                Collection<InterfaceBase> selectedInterfaces = bgGroup.getSelectedInterfaces();
                if (selectedInterfaces != null && selectedInterfaces.size() > 0) {
                    for (InterfaceBase eachInterface : selectedInterfaces) {
                        if (eachInterface.getUuid().equals(outsideIntf.getUuid())) {
                            MessageData violationData = new MessageData("VAL.AnyConnACPrfOutsideIntfInBvi", OUTSIDE_INTERFACE,
                                    gatewaySettings, new String[] { outsideIntf.getHardwareName() });
                            constraintViolations.add(violationData);
                            return;
                        }
                    }

                }

            }

        }
    }

    /**
     * Inside entries are compared by UUID without being resolved. The loop breaks at the first
     * match, so at most one violation is added.
     */
    private void checkOutsideInterfaceInInsideList(ActionType action, VpnGatewaySettings gatewaySettings,
            List<MessageData> constraintViolations, ValidationContext context) {
        if (gatewaySettings.getInsideInterfaces() == null || gatewaySettings.getInsideInterfaces().isEmpty()) {
            return;
        }
        InterfaceBase outsideIntf = gatewaySettings.getOutsideInterface();
        outsideIntf = resolveReferencedEntity(InterfaceBase.class, outsideIntf, context);
        for (InterfaceBase insideIntf : gatewaySettings.getInsideInterfaces()) {
            if (insideIntf.getUuid().equals(outsideIntf.getUuid())) {
                MessageData violationData = new MessageData("VAL.IntfAddedIsOutside", OUTSIDE_INTERFACE, gatewaySettings,
                        new String[] { outsideIntf.getHardwareName() });
                constraintViolations.add(violationData);
                break;
            }
        }
    }

    /**
     * Flags an outside interface that also serves HTTPS data-interface management on the same
     * port. Example: if both the gateway port and the final HTTPS port are 8443, a violation is
     * added; if they differ, it is not. The loop keeps going after a match, so other entries can
     * add their own violations.
     */
    private void checkOutsideInterfaceInDIMA(ActionType action, VpnGatewaySettings gatewaySettings,
            List<MessageData> constraintViolations, ValidationContext context) {
        Collection<AddressableNetworkInterface> interfacesInDIMA = getListOfDIMAInterfaces(context);
        for (AddressableNetworkInterface interfaceInDIMA : interfacesInDIMA) {
            if (interfaceInDIMA.getUuid().equals(gatewaySettings.getOutsideInterface().getUuid())) {
                // do not return success here as we may want to report other
                // errors as well
                if (gatewaySettings.getPort() == dataInterfaceHttpsPortUtil.getFinalDataIntfHTTPSPort()) {
                    MessageData violationData = new MessageData("VAL.RaVpnOutsideIntfAndPortDiffFromFDM", OUTSIDE_INTERFACE,
                            gatewaySettings, new String[] { gatewaySettings.getOutsideInterface().getName(),
                                    String.valueOf(gatewaySettings.getPort()) });
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Only access entries whose protocols include HTTPS contribute, and each one's interface is
     * resolved before it is returned.
     */
    private Collection<AddressableNetworkInterface> getListOfDIMAInterfaces(ValidationContext context) {
        Collection<AddressableNetworkInterface> outsideInterfaces = new ArrayList<AddressableNetworkInterface>();

        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        Collection<DataInterfaceManagementAccess> accessLists = context.getAll(DataInterfaceManagementAccess.class, contextParam);

        for (DataInterfaceManagementAccess accessList : accessLists) {
            if (accessList.getProtocols().contains(DataInterfaceAccessProtocol.HTTPS)) {
                outsideInterfaces.add(resolveReferencedEntity(AddressableNetworkInterface.class, accessList.getNetworkInterface(),
                        context));
            }
        }
        return outsideInterfaces;
    }

    /**
     * After resolving, the certificate is reloaded by UUID with two reference levels so that its
     * common-name fields are available. A blank issuer common name and a blank subject common name
     * each add their own violation.
     */
    private void validateServerCertificate(InternalCertificate internalCertificate, List<MessageData> constraintViolations,
            ValidationContext context, String relName) {
        internalCertificate = resolveReferencedEntity(InternalCertificate.class, internalCertificate, context);
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(2);
        internalCertificate = context.getObjectByUuid(InternalCertificate.class, internalCertificate.getUuid(),
                contextParam);

        if (StringUtils.isBlank(internalCertificate.getIssuerCommonName())) {

            MessageData violationData = new MessageData("VAL.AnyConnServerCertNeedsIssuerCommonName", SERVER_CERTIFICATE, internalCertificate, new String[] { internalCertificate.getName() });
            constraintViolations.add(violationData);

        }
        if (StringUtils.isBlank(internalCertificate.getSubjectCommonName())) {

            MessageData violationData = new MessageData("VAL.AnyConnServerCertNeedsSubjectCommonName", SERVER_CERTIFICATE, internalCertificate, new String[] { internalCertificate.getName() });
            constraintViolations.add(violationData);

        }
    }

    /**
     * Reads through configurationEntityService rather than the ValidationContext. If the lookup
     * throws NGFWApplicationException, the error is logged, no violation is added, and the delete
     * is not blocked.
     */
    public void raVpnConnectionProfileExists(RaVpn raVpn, List<MessageData> constraintViolations, ValidationContext context) {
        ServiceParam param = new ServiceParam();
        try {
            EntityList<RaVpnConnectionProfile> raVpnConnectionProfileList = configurationEntityService
                    .getAll(RaVpnConnectionProfile.class, param);
            if (raVpnConnectionProfileList != null && raVpnConnectionProfileList.getCount() > 0) {
                MessageData violationData = new MessageData("VAL.RaVpnConnectionProfileExists", new String[] { "" });
                constraintViolations.add(violationData);
            }
        } catch (NGFWApplicationException e) {
            logger.error("Validation failed in raVpnConnectionProfileExists : {}", e.getMessage());
        }
    }
}
