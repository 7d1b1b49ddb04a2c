/*
 * Validates remote-access VPN group policies on create, update and delete, and when an entity they
 * refer to changes, by collecting MessageData violations rather than throwing. Create and update
 * run the same field checks through checkFields, which adds to one shared list so a single request
 * reports every broken rule. Address-pool rules are not kept here: they are passed on to the RaVpn
 * validator obtained from the injected validator factory. Changes to a related pool or DNS server
 * group are routed by relation name to that pool logic or to the DNS server count check.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectVpnUtils;
import com.cisco.ngfw.onbox.models.vpn.ServerHostAndPort;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.HostUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component holding the group-policy rules; it has no per-request state, so every check
 * works only on its arguments and the list it is given.
 */
@Component
public class RaVpnGroupPolicyValidator extends ConfigEntityValidator<RaVpnGroupPolicy> {

    /**
     * Largest trimmed length allowed for one banner line; checkBannerField reports the first line
     * longer than this.
     */
    private static final int BANNER_MAX_LENGTH_PER_LINE = 496;

    /**
     * Range bounds used by the interval and VLAN checks below; each is inclusive, so a value equal
     * to MIN or MAX is accepted.
     */
    private static final int PERIODIC_CLIENT_CERT_AUTH_RANGE_MIN = 1;
    private static final int PERIODIC_CLIENT_CERT_AUTH_RANGE_MAX = 168;
    private static final int REKEY_RANGE_MIN = 4;
    private static final int REKEY_RANGE_MAX = 10080;
    private static final int KEEPALIVE_MSG_RANGE_MIN = 15;
    private static final int KEEPALIVE_MSG_RANGE_MAX = 600;
    private static final int GATEWAY_DPD_RANGE_MIN = 30;
    private static final int GATEWAY_DPD_RANGE_MAX = 3600;
    private static final int CLIENT_DPD_RANGE_MIN = 30;
    private static final int CLIENT_DPD_RANGE_MAX = 3600;
    private static final int RESTRICT_VPN_VLAN_RANGE_MIN = 1;
    private static final int RESTRICT_VPN_VLAN_RANGE_MAX = 4094;
    /**
     * Used both as the relation name matched in validateDependentChange and as the location string
     * passed to the pool validators, so it must stay the same as the name used for that relation.
     */
    private static final String IPV_4_ADDRESS_POOL_LOCATION =
            "IPV_4_LOCAL_ADDRESS_POOL";
    private static final String IPV_6_ADDRESS_POOL_LOCATION =
            "IPV_6_LOCAL_ADDRESS_POOL";
    /**
     * Relation name that sends a changed DNS server group to checkNoOfDNSServers.
     */
    private static final String DNS_SERVER_GROUP =
            "DNS_SERVER_GROUP";
    /**
     * Gives the reserved-keyword and duplicate-name checks used by checkNameField.
     */
    @Autowired
    CommonRules commonRules;

    /**
     * Looked up for the RaVpn validator, whose address-pool rules are reused here rather than
     * copied.
     */
    @Autowired
    protected NGFWValidatorFactory ngfwValidatorFactory;

    /**
     * Returns a fresh list each call; an empty list means the policy passed every field rule.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, RaVpnGroupPolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Runs exactly the same checks as create; only checkNameField and checkSSHRekey look at the
     * action or request source.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, RaVpnGroupPolicy entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Delete runs none of the field rules, so any policy other than the fixed-UUID one passes,
     * even if its fields are invalid.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, RaVpnGroupPolicy entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // the built-in default group policy cannot be deleted
        if (entity.getUuid().equals("e5600858-d11e-11e8-8c02-a35f8ff4c420")) {
            // Reported against the name field, so the message is attached where the user sees the
            // policy identity.
            constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyDeleteDefaultGP", "name", entity));
        }
        return constraintViolations;
    }

    /**
     * Called when an entity reached through relName changes; target is cast by relation name, so a
     * relName of a pool relation must come with a NetworkObject target.
     */
    @Override
    protected List<MessageData> validateDependentChange(RaVpnGroupPolicy entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // The factory result is cast without a check here, unlike checkAddressPools, which returns
        // early when no RaVpnValidator is found.
        ConfigEntityValidator validator = (ConfigEntityValidator) ngfwValidatorFactory.validatorFor(RaVpn.class);
        SortedSet<NetworkObject> ipv4LocalAddressPoolSet = entity.getIpv4LocalAddressPool();
        SortedSet<NetworkObject> ipv6LocalAddressPoolSet = entity.getIpv6LocalAddressPool();

        RaVpnValidator raVpnValidator = (RaVpnValidator) validator;
        if (IPV_4_ADDRESS_POOL_LOCATION.equals(relName)) {
            NetworkObject ipv4Pool = (NetworkObject) target;
            // Compares the changed pool with the policy's other IPv4 pools; a non-null result is
            // the first pool it overlaps and is named in the message.
            NetworkObject overlappingPool = raVpnValidator.isIPAddressPoolOverlapping(ipv4Pool, ipv4LocalAddressPoolSet);

            raVpnValidator.validateIpv4Pools(ipv4LocalAddressPoolSet, constraintViolations, context, relName);
            // An empty set is passed in place of the IPv6 pools, so only the IPv4 side is given to
            // the interface check.
            raVpnValidator.validateAllInterfaceIPAddrPool(ipv4LocalAddressPoolSet, new TreeSet<>(), constraintViolations, context);

            if (overlappingPool != null) {
                MessageData violationData =
                        new MessageData("VAL.RaVpnAddressPoolOverlapVal", "ipv4LocalAddressPool", ipv4Pool,
                                new String[] {ipv4Pool.getName(), ipv4Pool.getValue(),
                                        overlappingPool.getName(), overlappingPool.getValue()});
                constraintViolations.add(violationData);
            }
            // Only NETWORK and RANGE objects can act as IPv4 pools; a HOST or any other subtype
            // gets a violation naming the policy. The IPv6 branch has no such subtype check.
            if (!(NetworkObjectType.NETWORK == ipv4Pool.getSubType() || NetworkObjectType.RANGE == ipv4Pool.getSubType())) {
                MessageData violation = new MessageData("VAL.UnsupportedNetworkObjectTypeForgroupPolicy",
                        relName, ipv4Pool, new String[] {entity.getName()});
                constraintViolations.add(violation);
            }
        } else if (IPV_6_ADDRESS_POOL_LOCATION.equals(relName)) {
            NetworkObject ipv6Pool = (NetworkObject) target;
            NetworkObject overlappingIPv6Pool = raVpnValidator.isIPAddressPoolOverlapping(ipv6Pool, ipv6LocalAddressPoolSet);

            raVpnValidator.validateIpv6Pools(ipv6LocalAddressPoolSet, constraintViolations, context, relName);
            // Mirror of the IPv4 call: an empty IPv4 set is passed so only the IPv6 pools are
            // given.
            raVpnValidator.validateAllInterfaceIPAddrPool(new TreeSet<>(), ipv6LocalAddressPoolSet, constraintViolations, context);
            if (overlappingIPv6Pool != null) {
                MessageData violationData = new MessageData("VAL.RaVpnAddressPoolOverlapVal", "ipv6LocalAddressPool",
                        ipv6Pool, new String[] {ipv6Pool.getName(), ipv6Pool.getValue(),
                                overlappingIPv6Pool.getName(), overlappingIPv6Pool.getValue()});
                constraintViolations.add(violationData);
            }
        } else if (DNS_SERVER_GROUP.equals(relName)){
            DNSServerGroup dnsServerGroup = (DNSServerGroup) target;
            // No action is passed to this method, so the action is read from the context instead.
            checkNoOfDNSServers(context.getAction(), dnsServerGroup, constraintViolations);
        } else if ((relName == null || relName.trim().isEmpty()) && target instanceof DNSServerGroup) {
            DNSServerGroup dnsServerGroup = (DNSServerGroup) target;
            checkNoOfDNSServers(context.getAction(), dnsServerGroup, constraintViolations);
        }
        return constraintViolations;
    }

    /**
     * Order matters only for checkNameField, which runs first so its empty-list test sees only its
     * own reserved-keyword result; the remaining checks just append and never stop early, so all
     * failures are collected together.
     */
    private void checkFields(ActionType action, RaVpnGroupPolicy policy, List<MessageData> constraintViolations,
                             ValidationContext context) {
        checkNameField(action, policy, constraintViolations, context);
        checkBannerField(policy, constraintViolations);
        checkProxyServerAndPort(action, policy, constraintViolations, context );
        checkExceptList(action, policy, constraintViolations, context );

        checkSSHRekey(action, policy, constraintViolations, context);
        checkPeriodicClientCertAuth(action, policy, constraintViolations, context);
        checkKeepAlive(action, policy, constraintViolations, context);
        checkGatewayDPD(action, policy, constraintViolations, context);
        checkClientDPD(action, policy, constraintViolations, context);
        checkRestrictVPNToVLANId(action, policy, constraintViolations, context);

        checkAddressPoolsCount(action, policy, constraintViolations, context);
        checkAddressPools(action, policy, constraintViolations, context);
        checkTunnelSettings(action, policy, constraintViolations, context);
        checkSplitDnsSettings(action, policy, constraintViolations, context);
        // Uses the policy's own DNS group here, while validateDependentChange checks a changed
        // group that this policy points to.
        checkNoOfDNSServers(action, policy.getDnsServerGroup(), constraintViolations);

        checkEnabledAnyConnectModules(action, policy, constraintViolations);
        checkDuplicateClientProfile(policy, constraintViolations, context);
    }

    /**
     * Delegates all pool rules to RaVpnValidator; when the factory has no such validator this
     * returns quietly and no pool rule is applied.
     */
    private void checkAddressPools(ActionType action, RaVpnGroupPolicy policy,
                                   List<MessageData> constraintViolations, ValidationContext context) {
        ConfigEntityValidator validator = (ConfigEntityValidator) ngfwValidatorFactory.validatorFor(RaVpn.class);
        if (validator == null || !(validator instanceof RaVpnValidator)) {
            return;
        }
        SortedSet<NetworkObject> ipv4LocalAddressPoolSet = policy.getIpv4LocalAddressPool();
        SortedSet<NetworkObject> ipv6LocalAddressPoolSet = policy.getIpv6LocalAddressPool();
        RaVpnValidator raVpnValidator = (RaVpnValidator) validator;

        raVpnValidator.validateIpv4Pools(ipv4LocalAddressPoolSet, constraintViolations, context, IPV_4_ADDRESS_POOL_LOCATION);
        raVpnValidator.validateIpv6Pools(ipv6LocalAddressPoolSet, constraintViolations, context, IPV_6_ADDRESS_POOL_LOCATION);
        raVpnValidator.validateAllInterfaceIPAddrPool(ipv4LocalAddressPoolSet, ipv6LocalAddressPoolSet, constraintViolations, context);
        raVpnValidator.validateIPAddressPoolOverlap(ipv4LocalAddressPoolSet, ipv6LocalAddressPoolSet, policy,
                constraintViolations, context, false);
    }

    private void checkSplitDnsSettings(ActionType action, RaVpnGroupPolicy policy, List<MessageData> constraintViolations, ValidationContext context) {
        // Tunnelling only specified domains needs at least one domain; a null or empty list is
        // reported against splitDNSRequestPolicy.
        if (policy.getSplitDNSRequestPolicy() == RaVpnGroupPolicy.SplitDnsRequestPolicyType.TUNNEL_SPECIFIED_DOMAINS && (policy.getSplitDNSDomainList() == null || policy.getSplitDNSDomainList().isEmpty())) {
            constraintViolations.add(new MessageData("VAL.RaVpnGPSplitDomainsRequired", "splitDNSRequestPolicy", policy));
        }
    }

    /**
     * Both include and exclude modes need a network list, because either mode is meaningless
     * without one; each address family is reported on its own location.
     */
    private void checkTunnelSettings(ActionType action, RaVpnGroupPolicy policy, List<MessageData> constraintViolations, ValidationContext context) {
        RaVpnGroupPolicy.TunnelSettingEnum ipv4SplitTunnelSetting = policy.getIpv4SplitTunnelSetting();
        RaVpnGroupPolicy.TunnelSettingEnum ipv6SplitTunnelSetting = policy.getIpv6SplitTunnelSetting();

        // A null setting, or any mode other than the two listed, needs no networks.
        if (ipv4SplitTunnelSetting != null && (ipv4SplitTunnelSetting == RaVpnGroupPolicy.TunnelSettingEnum.TUNNEL_SPECIFIED || ipv4SplitTunnelSetting == RaVpnGroupPolicy.TunnelSettingEnum.EXCLUDE_SPECIFIED_OVER_TUNNEL) && (policy.getIpv4SplitTunnelNetworks() == null || policy.getIpv4SplitTunnelNetworks().isEmpty())) {
            constraintViolations.add(new MessageData("VAL.RaVpnGPTunnelNetworksRequired", "ipv4SplitTunnelSetting", policy));
        }
        if (ipv6SplitTunnelSetting != null && (ipv6SplitTunnelSetting == RaVpnGroupPolicy.TunnelSettingEnum.TUNNEL_SPECIFIED || ipv6SplitTunnelSetting == RaVpnGroupPolicy.TunnelSettingEnum.EXCLUDE_SPECIFIED_OVER_TUNNEL) && (policy.getIpv6SplitTunnelNetworks() == null || policy.getIpv6SplitTunnelNetworks().isEmpty())) {
            constraintViolations.add(new MessageData("VAL.RaVpnGPTunnelNetworksRequired", "ipv6SplitTunnelSetting", policy));
        }
    }

    /**
     * The interval is checked only when gateway DPD is on, so an out-of-range stored value is
     * ignored while the feature is disabled. For example 29 is rejected while 30 and 3600 pass.
     */
    private void checkGatewayDPD(ActionType action, RaVpnGroupPolicy policy,
                                 List<MessageData> constraintViolations, ValidationContext context) {
        if (policy.getEnableGatewayDPD()) {
            int gatewayDPDInterval = policy.getGatewayDPDInterval();
            if (gatewayDPDInterval < GATEWAY_DPD_RANGE_MIN || gatewayDPDInterval > GATEWAY_DPD_RANGE_MAX) {
                constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyInvalidNumberVal", "gatewayDPDInterval",
                        policy, new String[] { Integer.toString(GATEWAY_DPD_RANGE_MIN),
                        Integer.toString(GATEWAY_DPD_RANGE_MAX) }));
            }
        }
    }

    /**
     * Same pattern as gateway DPD with the same 30 to 3600 bounds; the message arguments carry min
     * and max so the text can show the allowed range.
     */
    private void checkClientDPD(ActionType action, RaVpnGroupPolicy policy,
                                List<MessageData> constraintViolations, ValidationContext context) {
        if (policy.getEnableClientDPD()) {
            int clientDPDInterval = policy.getClientDPDInterval();
            if (clientDPDInterval < CLIENT_DPD_RANGE_MIN || clientDPDInterval > CLIENT_DPD_RANGE_MAX) {
                constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyInvalidNumberVal", "clientDPDInterval",
                        policy, new String[] { Integer.toString(CLIENT_DPD_RANGE_MIN),
                        Integer.toString(CLIENT_DPD_RANGE_MAX) }));
            }
        }
    }

    /**
     * VLAN ids 1 to 4094 are accepted when the restriction is on; 0 or 4095 give a violation on
     * restrictVPNToVLANId.
     */
    private void checkRestrictVPNToVLANId(ActionType action, RaVpnGroupPolicy policy,
                                          List<MessageData> constraintViolations, ValidationContext context) {
        if (policy.getEnableRestrictVPNToVLAN()) {
            int restrictVPNVlanID = policy.getRestrictVPNToVLANId();
            if (restrictVPNVlanID < RESTRICT_VPN_VLAN_RANGE_MIN || restrictVPNVlanID > RESTRICT_VPN_VLAN_RANGE_MAX) {
                constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyInvalidNumberVal", "restrictVPNToVLANId",
                        policy, new String[] { Integer.toString(RESTRICT_VPN_VLAN_RANGE_MIN),
                        Integer.toString(RESTRICT_VPN_VLAN_RANGE_MAX) }));
            }
        }
    }

    /**
     * Each address family may hold at most six pools; seven IPv4 pools give one violation on
     * ipv4LocalAddressPool, and a null set is allowed.
     */
    private void checkAddressPoolsCount(ActionType action, RaVpnGroupPolicy entity,
                                        List<MessageData> constraintViolations, ValidationContext context) {

        SortedSet<NetworkObject> ipv4LocalAddressPool = entity.getIpv4LocalAddressPool();
        if (ipv4LocalAddressPool != null && ipv4LocalAddressPool.size() > 6) {
            MessageData violationData =
                    new MessageData("VAL.RaVpnMaxNumberAddressPoolVal", "ipv4LocalAddressPool", entity);
            constraintViolations.add(violationData);
        }
        SortedSet<NetworkObject> ipv6LocalAddressPool = entity.getIpv6LocalAddressPool();
        if (ipv6LocalAddressPool != null && ipv6LocalAddressPool.size() > 6) {
            MessageData violationData =
                    new MessageData("VAL.RaVpnMaxNumberAddressPoolVal", "ipv6LocalAddressPool", entity);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Keepalive interval must be 15 to 600 when keepalive messages are enabled; for example 10 is
     * reported.
     */
    private void checkKeepAlive(ActionType action, RaVpnGroupPolicy policy,
                                List<MessageData> constraintViolations, ValidationContext context) {
        if (policy.getEnableKeepAliveMessages()) {
            int keepAliveMessageInterval = policy.getKeepAliveMessageInterval();
            if (keepAliveMessageInterval < KEEPALIVE_MSG_RANGE_MIN || keepAliveMessageInterval > KEEPALIVE_MSG_RANGE_MAX) {
                constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyInvalidNumberVal", "keepAliveMessageInterval",
                        policy, new String[] { Integer.toString(KEEPALIVE_MSG_RANGE_MIN),
                        Integer.toString(KEEPALIVE_MSG_RANGE_MAX) }));
            }
        }
    }

    /**
     * Periodic certificate re-authentication interval must be 1 to 168 when enabled; 0 or 169 is
     * reported.
     */
    private void checkPeriodicClientCertAuth(ActionType action, RaVpnGroupPolicy policy, List<MessageData> constraintViolations, ValidationContext context) {
        if (policy.getIsEnablePeriodicClientCertAuthentication()) {
            int periodicClientCertAuthenticationInterval = policy.getPeriodicClientCertAuthenticationInterval();
            if(periodicClientCertAuthenticationInterval < PERIODIC_CLIENT_CERT_AUTH_RANGE_MIN || periodicClientCertAuthenticationInterval > PERIODIC_CLIENT_CERT_AUTH_RANGE_MAX) {
                constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyInvalidNumberVal", "periodicClientCertAuthenticationInterval", policy, new String[] {Integer.toString(PERIODIC_CLIENT_CERT_AUTH_RANGE_MIN), Integer.toString(PERIODIC_CLIENT_CERT_AUTH_RANGE_MAX)}));
            }
        }
    }

    /**
     * Runs two independent checks when SSL rekey is on, so a single policy can get both the range
     * and the method violation.
     */
    private void checkSSHRekey(ActionType action, RaVpnGroupPolicy policy,
                               List<MessageData> constraintViolations, ValidationContext context) {
        if (policy.isEnableSSLrekey()) {
            // Accepts 4 to 10080 inclusive; for example 3 gives a violation on rekeyInterval.
            if (policy.getRekeyInterval().intValue() < REKEY_RANGE_MIN || policy.getRekeyInterval().intValue() > REKEY_RANGE_MAX) {
                constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyInvalidNumberVal", "rekeyInterval",
                        policy, new String[]{
                        Integer.toString(REKEY_RANGE_MIN),
                        Integer.toString(REKEY_RANGE_MAX)}));
            }

            // Any rekey method other than NEW_TUNNEL is rejected, except for requests from the
            // upgrade or import/export source; this message carries no field location.
            if (!context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT) &&
                    !policy.getRekeyMethod().equals(RaVpnGroupPolicy.RekeyMethodEnum.NEW_TUNNEL)) {
                constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyUnsupportedRekeyMethod",
                        policy, new String[0]));
            }

        }
    }

    /**
     * The duplicate-name check runs only if the reserved-keyword check added nothing, which works
     * because this is the first check in checkFields on a fresh list.
     */
    private void checkNameField(ActionType action, RaVpnGroupPolicy policy, List<MessageData> constraintViolations,
                                ValidationContext context) {

        commonRules.checkNameUseReservedKeyWord(policy, "name", policy.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            // On create an empty string is passed in place of the uuid; on edit and other actions
            // the policy's own uuid is passed.
            constraintViolations.addAll(commonRules
                    .checkForDuplicateName(RaVpnGroupPolicy.class, policy.getName(),
                            action == ActionType.CREATE ? "" : policy.getUuid(), context, "name", policy));
        }
        // the built-in default group policy keeps its name
        if (action == ActionType.EDIT && policy.getUuid().equals("e5600858-d11e-11e8-8c02-a35f8ff4c420") && !policy.getName().equals("DfltGrpPolicy")) {
            constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyRenameDefaultGP", "name", policy));
        }
    }

    /**
     * A null banner is skipped; otherwise line length and the question mark are checked
     * separately, so both messages can appear.
     */
    private void checkBannerField(RaVpnGroupPolicy policy, List<MessageData> constraintViolations) {
        String banner = policy.getBanner();
        if (null != banner) {
            // StringUtils.split treats each of CR and LF as a separator and drops empty pieces, so
            // CRLF and blank lines yield no empty lines.
            String[] lines = StringUtils.split(banner, "\r\n");
            int count = 0;
            for (String line:lines) {
                count = line.trim().length();
                // Lengths are measured after trimming, so a 500-character line of text fails while
                // leading or trailing spaces are not counted; the loop stops at the first long
                // line, giving at most one message.
                if (BANNER_MAX_LENGTH_PER_LINE < count) {
                    constraintViolations.add(new MessageData("VAL.BannerTooLong", "banner", policy, new String[] {Integer.toString(BANNER_MAX_LENGTH_PER_LINE)}));
                    break;
                }
            }

            // The question mark is checked over the whole banner, not per line.
            if (banner.indexOf('?') >= 0) {
                constraintViolations.add(new MessageData("VAL.BannerHasQuestionMarkChar", "banner",
                        policy));
            }
        }
    }

    /**
     * Proxy settings matter only when the browser proxy type is USE_SERVER; then a missing proxy
     * is reported, otherwise host, port and combined length are each checked.
     */
    private void checkProxyServerAndPort( ActionType action, RaVpnGroupPolicy policy ,
                                         List<MessageData> constraintViolations, ValidationContext context) {

        if (policy.getBrowserProxyType() == RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER) {
            ServerHostAndPort proxy =  policy.getProxy();
            if ( proxy != null) {
                if (proxy.getServerHost() != null && !HostUtils.isValidHostname(proxy.getServerHost())) {
                    constraintViolations.add(new MessageData("VAL.invalidHostName", "proxy", policy));
                }

                // Port is allowed in 0 to 65535 inclusive; a null port passes.
                if ((proxy.getPort() != null && (proxy.getPort().intValue() < 0 || proxy.getPort().intValue() > 65535))) {
                    constraintViolations.add(new MessageData("VAL.invalidPort", "proxy", policy));
                }

                if ((proxy.getServerHost() != null || proxy.getPort() != null)) {
                    if (checkServerAndPortLength(proxy.getServerHost(), proxy.getPort())) {
                        constraintViolations.add(new MessageData("VAL.AnyConnProxyServerPortTooLong", "proxy", policy));
                    }
                }
            } else {
                constraintViolations.add(new MessageData("VAL.AnyConnProxyServerNull", "proxy", policy));
            }
        }
    }

    /**
     * Checked only for USE_SERVER with a non-empty exception list; otherwise the exceptions are
     * ignored.
     */
    private void checkExceptList(ActionType action, RaVpnGroupPolicy policy ,
                                         List<MessageData> constraintViolations, ValidationContext context) {

        if (policy.getProxyExceptions() == null || policy.getProxyExceptions().isEmpty()) {
            return;
        }

        if (policy.getBrowserProxyType() == RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER) {
            // The collection is copied into a list so a ListIterator can supply each entry's index
            // for the message location.
            List proxyExceptionsList = Arrays.asList(policy.getProxyExceptions().toArray());
            ListIterator<ServerHostAndPort> proxyExceptListItr = proxyExceptionsList.listIterator();

            while (proxyExceptListItr.hasNext()) {
                StringBuffer locationIndex = new StringBuffer("");
                // nextIndex is read before next, so it is the index of the entry about to be
                // checked; the second entry gives proxyExceptions[1].
                locationIndex = locationIndex.append("proxyExceptions[" + proxyExceptListItr.nextIndex() + "]");
                ServerHostAndPort proxy = proxyExceptListItr.next();
                // Unlike the main proxy, each exception must have a host, so a null host gets a
                // ServerNull message while an invalid one gets invalidHostName.
                if (proxy.getServerHost() != null && !HostUtils.isValidHostname(proxy.getServerHost())) {
                    constraintViolations.add(new MessageData("VAL.invalidHostName", locationIndex
                            + ".serverHost", policy));
                } else if (null == proxy.getServerHost()) {
                    constraintViolations.add(new MessageData("VAL.AnyConnProxyServerNull", locationIndex + ".serverHost", policy));
                }
                if ((proxy.getPort() != null && (proxy.getPort().intValue() < 0 || proxy.getPort()
                        .intValue() > 65535))) {
                    constraintViolations.add(new MessageData("VAL.invalidPort", locationIndex + ".port", policy));
                }
                if (proxy.getServerHost() != null || proxy.getPort() != null) {
                    if (checkServerAndPortLength(proxy.getServerHost(),proxy.getPort())) {
                        constraintViolations.add(new MessageData("VAL.AnyConnProxyServerPortTooLong", locationIndex
                                + ".serverHost", policy));
                    }
                }
            }
            // The joined exception string from AnyConnectVpnUtils is limited to 255 characters as
            // a whole, even when each entry passes its own checks.
            if (AnyConnectVpnUtils.getProxyExceptionsStr(policy.getProxyExceptions()).length() > 255 ) {
                constraintViolations.add(new MessageData("VAL.AnyConnProxyExceptListTooLong", "proxyExceptions[]", policy));
            }
        }
    }

    /**
     * Builds the text as host, colon and port and reports whether it is over 100 characters; a
     * 95-character host with port 8080 is exactly 100 and passes, while port 65535 makes 101 and
     * fails.
     */
    public boolean checkServerAndPortLength(String serverHost,Integer port) {
        String proxy = serverHost + ":" + port;
        return (proxy.length() > 100) ? true : false;
    }

    /**
     * A null group or one with no servers is skipped; otherwise servers are counted per address
     * family.
     */
    private void checkNoOfDNSServers(ActionType action, DNSServerGroup dnsServerGroup, List<MessageData> constraintViolations){

        if(dnsServerGroup != null && !dnsServerGroup.getDnsServers().isEmpty()) {
            int ipv4ServerCount = 0;
            int ipv6ServerCount = 0;
            List<DNSServer> dnsServers = dnsServerGroup.getDnsServers();

                for(DNSServer dnsServer : dnsServers){
                    // Each server address is parsed to tell IPv6 from IPv4; anything not IPv6 is
                    // counted as IPv4.
                    IPAddress ipAddr = new IPAddress(dnsServer.getIpAddress());
                    if(ipAddr.isIPV6())
                        ipv6ServerCount ++;
                    else
                        ipv4ServerCount ++;
                    }

                // At most two servers of each family are allowed; three IPv4 servers give a
                // violation even though the total of three is under four.
                if(dnsServers.size() > 4 || ipv6ServerCount > 2 || ipv4ServerCount > 2)
                    constraintViolations.add(new MessageData("VAL.dnsServersMaximumLimit", "dnsServerGroup", dnsServerGroup));
        }
    }

    /**
     * Listing the client-profile module among the enabled modules is always rejected; a null or
     * empty module set passes.
     */
    private void checkEnabledAnyConnectModules(ActionType action, RaVpnGroupPolicy policy, List<MessageData> constraintViolations) {
        if (policy.getEnabledAnyConnectModules() == null || policy.getEnabledAnyConnectModules().isEmpty())
            return;
        if (policy.getEnabledAnyConnectModules().contains(RaVpnGroupPolicy.EnabledAnyConnectModules.ANY_CONNECT_CLIENT_PROFILE)) {
            constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyAnyConnectClientProfileModuleNotAllowed", "enabledAnyConnectModules", policy));
        }
    }

    /**
     * HashSet.add returns false for a module type already seen, so each repeat adds one message;
     * three profiles of one type give two. Requests from the upgrade or import/export source are
     * not checked.
     */
    public void checkDuplicateClientProfile(RaVpnGroupPolicy policy, List<MessageData> constraintViolations, ValidationContext context) {
        Set<RaVpnGroupPolicy.EnabledAnyConnectModules> profileType = new HashSet<>();
        for (AnyConnectClientProfile cprof : policy.getClientProfiles()) {
            if (!context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
                if (!profileType.add(cprof.anyConnectModuleType)) {
                    constraintViolations.add(new MessageData("VAL.RaVpnGroupPolicyAnyConnectClientProfileTypeExists", policy, new String[0]));
                }
            }
        }
    }
}
