/*
 * Turns the IPv4 addressing mode of an interface (DHCP, PPPoE or static) into CLI lines collected
 * on an InterfaceCommands object. When no deployed interface is given, it emits the full
 * configuration for the committed interface. Otherwise it sorts both the committed and the
 * deployed interface into one of the three modes and dispatches to one of nine diff methods. A
 * mode change negates the old mode's lines and then adds the new ones; an unchanged mode emits
 * only the lines that differ. The full and delta paths build their text through the same helpers,
 * so comparing generated strings is enough to detect a change.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliHelper;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.PPPOverEthernet;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state beyond the logger; every method is static and writes only into the
 * InterfaceCommands passed to it, so calls made for different interfaces do not affect each other
 * here.
 */
public final class InterfaceIPv4CliGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(InterfaceIPv4CliGenerator.class);

    /**
     * A null deployedInterface means nothing is deployed yet, so the full configuration is
     * generated. Otherwise only the delta against the deployed state is generated.
     * isBridgeGroupMember suppresses static address lines and the DHCP route distance line.
     */
    static void generateCliCommands(InterfaceCommands interfaceCommands, AddressableNetworkInterface committedInterface,
            AddressableNetworkInterface deployedInterface, boolean isBridgeGroupMember) {
        if (deployedInterface == null) {
            doGenerateFullCli(interfaceCommands, committedInterface, isBridgeGroupMember);
        } else {
            doGenerateDeltaCli(interfaceCommands, committedInterface, deployedInterface, isBridgeGroupMember);
        }
    }

    /**
     * Emits only the negation of the interface's PPPoE setup: the four vpdn commands with "no" and
     * each interface PPPoE line prefixed with "no". If the interface has no PPPoE object, nothing
     * is emitted.
     */
    static void generateNoPPPOECliLines(InterfaceCommands interfaceCommands, AddressableNetworkInterface anInterface) {
        doGenerateNegatedPppoeFullLines(interfaceCommands, anInterface);
    }

    /**
     * DHCP is tested before PPPoE. A null ipv4, or any type that is neither DHCP nor PPPoE, falls
     * through to the static path, which emits "no ip address" when there is no address.
     */
    private static void doGenerateFullCli(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, boolean isBridgeGroupMember) {
        InterfaceIPv4 ipv4 = committedInterface.getIpv4();
        if (ipv4 != null && ipv4.isDHCP()) {
            doGenerateDhcpFullLines(interfaceCommands, committedInterface, isBridgeGroupMember);
        } else if (ipv4 != null && ipv4.ipv4TypeIsPPPOE()) {
            doGeneratePppoeFullLines(interfaceCommands, committedInterface);
        } else {
            doGenerateStaticIpFullLines(interfaceCommands, committedInterface, isBridgeGroupMember);
        }
    }

    /**
     * Callers reach this only when ipv4 is DHCP, so ipv4 is non-null here. The route distance line
     * is queued before the main dhcp line. Example: metric 5, default route on, name "outside"
     * gives "dhcp client route distance 5", then "ip address dhcp setroute", then the ordinary
     * command "dhcp-client client-id interface outside". Bridge group members skip only the
     * distance line.
     */
    private static void doGenerateDhcpFullLines(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, boolean isBridgeGroupMember) {
        InterfaceIPv4 ipv4 = committedInterface.getIpv4();
        if (ipv4.getDhcpRouteMetric() != null && !isBridgeGroupMember) {
            interfaceCommands.addDhcpSubCommand(
                    "dhcp client route distance " + ipv4.getDhcpRouteMetric().toString());
        }

        interfaceCommands.addDhcpSubCommand(getDhcpMainCli(ipv4));
        if (!CliHelper.isNullOrEmpty(committedInterface.getName())) {
            interfaceCommands.addOrdinaryCommand(
                    CliCommand.newCommand(committedInterface.getUuid(), CommandType.INTERFACE_DHCP_CLIENT,
                            "dhcp-client client-id interface " + committedInterface.getName()));
        }
    }

    /**
     * The global vpdn commands are queued non-negated through addVpdnMainCliLines. The
     * interface-level lines are appended directly to the PPPoE sub-command list.
     */
    private static void doGeneratePppoeFullLines(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface) {
        addVpdnMainCliLines(interfaceCommands, committedInterface, Boolean.FALSE);
        interfaceCommands.getPppoeSubCommands().addAll(getInterfacePppoeCliLines(committedInterface));
    }

    /**
     * A bridge group member returns before any line is added, not even "no ip address". For other
     * interfaces, an empty address string, whether from a null ipv4, a null address or a blank IP,
     * becomes "no ip address", which clears whatever is configured.
     */
    private static void doGenerateStaticIpFullLines(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, boolean isBridgeGroupMember) {
        if (isBridgeGroupMember) {
            LOGGER.info("Skip generating IPV4 commands on interface {} as it is a BVI member",
                    committedInterface.getHardwareName());
            return;
        }
        InterfaceIPv4 deployingIpv4 = committedInterface.getIpv4();
        String addrStr = getIpAddressAndComponentsAsString(deployingIpv4);

        if (addrStr.isEmpty()) {
            interfaceCommands.addStaticIpSubCommand("no ip address");
        } else {
            interfaceCommands.addStaticIpSubCommand("ip address " + addrStr);
        }
    }

    /**
     * Each side is classified on its own, and a null ipv4 counts as static on either side. The
     * nine branches below cover every pairing of committed mode against deployed mode.
     */
    private static void doGenerateDeltaCli(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface,
            boolean isBridgeGroupMember) {
        boolean deployingIsDhcp = committedInterface.getIpv4() != null && committedInterface.getIpv4().isDHCP();
        boolean deployedIsDhcp = deployedInterface.getIpv4() != null && deployedInterface.getIpv4().isDHCP();
        boolean deployingIsPppoe = committedInterface.getIpv4() != null
                && committedInterface.getIpv4().ipv4TypeIsPPPOE();
        boolean deployedIsPppoe = deployedInterface.getIpv4() != null && deployedInterface.getIpv4().ipv4TypeIsPPPOE();

        if (deployingIsDhcp) {
            if (deployedIsDhcp) {
                diffDhcpAndDhcp(interfaceCommands, committedInterface, deployedInterface, isBridgeGroupMember);
            } else if (deployedIsPppoe) {
                diffDhcpAndPppoe(interfaceCommands, committedInterface, deployedInterface, isBridgeGroupMember);
            } else {
                diffDhcpAndStatic(interfaceCommands, committedInterface, deployedInterface, isBridgeGroupMember);
            }
        } else if (deployingIsPppoe) {
            if (deployedIsDhcp) {
                diffPppoeAndDhcp(interfaceCommands, committedInterface, deployedInterface);
            } else if (deployedIsPppoe) {
                diffPppoeAndPppoe(interfaceCommands, committedInterface, deployedInterface);
            } else {
                diffPppoeAndStatic(interfaceCommands, committedInterface, deployedInterface);
            }
        } else {
            if (deployedIsDhcp) {
                diffStaticAndDhcp(interfaceCommands, committedInterface, deployedInterface, isBridgeGroupMember);
            } else if (deployedIsPppoe) {
                diffStaticAndPppoe(interfaceCommands, committedInterface, deployedInterface, isBridgeGroupMember);
            } else {
                diffStaticAndStatic(interfaceCommands, committedInterface, deployedInterface);
            }
        }
    }

    /**
     * newMetric 0 is a sentinel meaning "emit no distance line". Example: committed 3 and deployed
     * 3 give 0. Committed 3 and deployed null give 3. Committed null and deployed 4 give 1, the
     * default. Bridge group members always keep 0.
     */
    private static void diffDhcpAndDhcp(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface,
            boolean isBridgeGroupMember) {
        Integer newMetric = 0;
        if (!isBridgeGroupMember) {
            if (committedInterface.getIpv4().getDhcpRouteMetric() != null
                    && !committedInterface.getIpv4().getDhcpRouteMetric()
                            .equals(deployedInterface.getIpv4().getDhcpRouteMetric())) {
                newMetric = committedInterface.getIpv4().getDhcpRouteMetric();
            } else if (committedInterface.getIpv4().getDhcpRouteMetric() == null
                    && deployedInterface.getIpv4().getDhcpRouteMetric() != null) {
                // found existing metric, but no new metric so the intent is to set it to
                // default
                newMetric = 1;
            }

            // 0 means no route distance line is needed
            if (newMetric != 0) {
                // add the new line
                interfaceCommands.addDhcpSubCommand("dhcp client route distance " + newMetric.toString());
            }
        }

        // Comparing the generated lines instead of the flags catches a change in the setroute
        // flag, because only that flag changes the text.
        String deployedMainLine = getDhcpMainCli(deployedInterface.getIpv4());
        String deployingMainLine = getDhcpMainCli(committedInterface.getIpv4());
        if (!deployingMainLine.equals(deployedMainLine)
                || (newMetric != 0 && deployingMainLine.contains("setroute"))) {
            // a changed route distance also requires re-issuing the setroute line
            interfaceCommands.addDhcpSubCommand(deployingMainLine);
        }

        String deployedIntfName = deployedInterface.getName();
        String deployingIntfName = committedInterface.getName();
        // Only the transitions between having a name and having none emit a command. When both
        // sides are named but the names differ, no client-id command is produced. The removal uses
        // the old name and REMOVE_INTERFACE_REFS, and is owned by the committed interface's uuid.
        if (CliHelper.isNullOrEmpty(deployedIntfName) && !CliHelper.isNullOrEmpty(deployingIntfName)) {
            // existing no client-id interface present
            interfaceCommands
                    .addOrdinaryCommand(CliCommand.newCommand(committedInterface.getUuid(),
                            CommandType.INTERFACE_DHCP_CLIENT,
                            "dhcp-client client-id interface " + committedInterface.getName()));
        } else if (!CliHelper.isNullOrEmpty(deployedIntfName) && CliHelper.isNullOrEmpty(deployingIntfName)) {
            interfaceCommands.addOrdinaryCommand(
                    CliCommand.newCommand(committedInterface.getUuid(), CommandType.REMOVE_INTERFACE_REFS,
                            "no dhcp-client client-id interface " + deployedInterface.getName()));
        }
    }

    /**
     * Moving from static to DHCP: the old address is negated only if one was configured. The
     * negated line carries the same mask and standby text as the one that set it, and the DHCP
     * lines then come from the full generator.
     */
    private static void diffDhcpAndStatic(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface,
            boolean isBridgeGroupMember) {
        String deployedIp = getIpAddressAndComponentsAsString(deployedInterface.getIpv4());
        if (deployedIp.length() > 0) {
            interfaceCommands.addNegativeStaticIpSubCommand("no ip address " + deployedIp);
        }

        doGenerateDhcpFullLines(interfaceCommands, committedInterface, isBridgeGroupMember);
    }

    /**
     * Moving from DHCP to static: the client-id command is removed first, then the dhcp lines are
     * negated from the deployed values. Example: deployed setroute with metric 2 gives "no ip
     * address dhcp setroute" and "no dhcp client route distance 2". The static lines follow from
     * the full generator.
     */
    private static void diffStaticAndDhcp(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface,
            boolean isBridgeGroupMember) {
        if (!CliHelper.isNullOrEmpty(deployedInterface.getName())) {
            interfaceCommands
                    .addOrdinaryCommand(CliCommand.newCommand(committedInterface.getUuid(),
                            CommandType.REMOVE_INTERFACE_REFS,
                            "no dhcp-client client-id interface " + deployedInterface.getName()));
        }
        interfaceCommands.addNegativeDhcpSubCommand("no " + getDhcpMainCli(deployedInterface.getIpv4()));
        if (deployedInterface.getIpv4().getDhcpRouteMetric() != null) {
            interfaceCommands
                    .addNegativeDhcpSubCommand("no dhcp client route distance " + deployedInterface.getIpv4().getDhcpRouteMetric());
        }

        doGenerateStaticIpFullLines(interfaceCommands, committedInterface, isBridgeGroupMember);
    }

    private static void diffStaticAndStatic(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface) {
        String deployingIp = getIpAddressAndComponentsAsString(committedInterface.getIpv4());
        String deployedIp = getIpAddressAndComponentsAsString(deployedInterface.getIpv4());

        if (deployingIp.equals(deployedIp)) {
            return;
        }

        if (deployingIp.isEmpty()) {
            interfaceCommands.addNegativeStaticIpSubCommand("no ip address " + deployedIp);
        } else if (deployedIp.isEmpty()) {
            interfaceCommands.addStaticIpSubCommand("ip address " + deployingIp);
        } else {
            interfaceCommands.addNegativeStaticIpSubCommand("no ip address " + deployedIp);
            interfaceCommands.addStaticIpSubCommand("ip address " + deployingIp);
        }
    }

    /**
     * The deployed PPPoE setup is fully negated before the DHCP lines are generated, so the two
     * modes never coexist in the queued output.
     */
    private static void diffDhcpAndPppoe(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface,
            boolean isBridgeGroupMember) {
        doGenerateNegatedPppoeFullLines(interfaceCommands, deployedInterface);
        doGenerateDhcpFullLines(interfaceCommands, committedInterface, isBridgeGroupMember);
    }

    /**
     * As with the DHCP case: negate all PPPoE lines of the deployed interface, then generate the
     * static address, which is skipped entirely for bridge group members.
     */
    private static void diffStaticAndPppoe(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface,
            boolean isBridgeGroupMember) {
        doGenerateNegatedPppoeFullLines(interfaceCommands, deployedInterface);
        doGenerateStaticIpFullLines(interfaceCommands, committedInterface, isBridgeGroupMember);
    }

    /**
     * Any deployed static address is negated before the full PPPoE configuration, both vpdn and
     * interface lines, is queued.
     */
    private static void diffPppoeAndStatic(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface) {
        String deployedIp = getIpAddressAndComponentsAsString(deployedInterface.getIpv4());
        if (deployedIp.length() > 0) {
            interfaceCommands.addNegativeStaticIpSubCommand("no ip address " + deployedIp);
        }
        doGeneratePppoeFullLines(interfaceCommands, committedInterface);
    }

    /**
     * Both interfaces must be InterfaceBase instances with non-null PPPoE objects. The group name,
     * user, auth type and encrypted password are compared with equals on the committed value, so
     * these must be non-null on the committed side. The metric goes through Objects.equals, which
     * accepts null on either side.
     */
    private static void diffPppoeAndPppoe(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface) {
        PPPOverEthernet committedPppoe = ((InterfaceBase) committedInterface).getPppoe();
        PPPOverEthernet deployedPppoe = ((InterfaceBase) deployedInterface).getPppoe();
        if (!committedPppoe.getVpdnGrpName().equals(deployedPppoe.getVpdnGrpName())
                || !committedPppoe.getPppoeUser().equals(deployedPppoe.getPppoeUser())
                || !committedPppoe.getPppoePassword().getEncryptedString()
                        .equals(deployedPppoe.getPppoePassword().getEncryptedString())
                || !committedPppoe.getPppAuthType().equals(deployedPppoe.getPppAuthType())
                || committedPppoe.getSetRoute() != (deployedPppoe.getSetRoute())
                || !Objects.equals(committedPppoe.getPppoeMetric(), deployedPppoe.getPppoeMetric())) {

            // A change in any credential or routing field tears down the whole deployed PPPoE
            // setup and rebuilds it from the committed one. The early return stops the
            // address-only check from queueing duplicate address lines.
            doGenerateNegatedPppoeFullLines(interfaceCommands, deployedInterface);
            doGeneratePppoeFullLines(interfaceCommands, committedInterface);
            return;
        }
        // Only the address line changes. This happens when the dynamic flag flips, or when both
        // sides are static and the committed IPv4Address is not equal to the deployed one. The old
        // line is negated with "no " and the new one is added, leaving vpdn untouched.
        if (committedPppoe.getIpIsDynamic() != (deployedPppoe.getIpIsDynamic())
                || (!committedPppoe.getIpIsDynamic() && !committedInterface.getIpv4().getIpAddress()
                        .equals(deployedInterface.getIpv4().getIpAddress()))) {
            String DeployedIpCliLine = getPppoeIpAddressLineOnly(deployedInterface);
            interfaceCommands.addNegatePppoeSubCommands("no " + DeployedIpCliLine);
            String committedIpCliLine = getPppoeIpAddressLineOnly(committedInterface);
            interfaceCommands.addPppoeSubCommands(committedIpCliLine);
        }
    }

    /**
     * Mirrors the DHCP-to-static removal, but the client-id removal command is owned by the
     * deployed interface's uuid. The full PPPoE configuration follows.
     */
    private static void diffPppoeAndDhcp(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface committedInterface, AddressableNetworkInterface deployedInterface) {
        if (!CliHelper.isNullOrEmpty(deployedInterface.getName())) {
            interfaceCommands
                    .addOrdinaryCommand(CliCommand.newCommand(deployedInterface.getUuid(), CommandType.REMOVE_INTERFACE_REFS,
                            "no dhcp-client client-id interface " + deployedInterface.getName()));
        }
        interfaceCommands.addNegativeDhcpSubCommand("no " + getDhcpMainCli(deployedInterface.getIpv4()));
        if (deployedInterface.getIpv4().getDhcpRouteMetric() != null) {
            interfaceCommands
                    .addNegativeDhcpSubCommand("no dhcp client route distance " + deployedInterface.getIpv4().getDhcpRouteMetric());
        }

        doGeneratePppoeFullLines(interfaceCommands, committedInterface);
    }

    private static String getIpAddressAndComponentsAsString(InterfaceIPv4 ipv4) {
        StringBuilder sb = new StringBuilder();

        IPv4Address address = ipv4 == null ? null : ipv4.getIpAddress();

        if (address != null && StringUtils.isNotBlank(address.getIpAddress())) {
            sb.append(address.getIpAddress());

            String tmpMask = address.getNetmask();
            if (tmpMask != null && tmpMask.trim().length() > 0) {
                // A mask without a dot is taken as a prefix length and converted through
                // IPMask.getMaskString. Integer.parseInt throws NumberFormatException for
                // non-numeric text.
                if (!tmpMask.contains(".")) {
                    tmpMask = IPMask.getMaskString(Integer.parseInt(tmpMask));
                }
                sb.append(" ").append(tmpMask);
            }
            // Standby text is added only for HAIPv4Address instances with a non-empty standby
            // address. A plain IPv4Address never gets it.
            if (address instanceof HAIPv4Address
                    && StringUtils.isNotEmpty(((HAIPv4Address) address).getStandbyIpAddress())) {
                sb.append(" standby ").append(((HAIPv4Address) address).getStandbyIpAddress());
            }
        }
        return sb.toString();
    }

    /**
     * Produces "ip address dhcp" or "ip address dhcp setroute". The argument must be non-null.
     * Callers prefix the result with "no " to negate it, so the negation matches the deployed flag
     * exactly.
     */
    private static String getDhcpMainCli(InterfaceIPv4 deployingObject) {
        StringBuilder sb = new StringBuilder("ip address dhcp");
        String setRouteCmd = deployingObject.getDefaultRouteUsingDHCP() ? " setroute" : "";
        sb.append(setRouteCmd);
        return sb.toString();
    }

    /**
     * Negated vpdn commands go to their own list. Every interface line from
     * getInterfacePppoeCliLines is prefixed with "no " and queued as a negated PPPoE sub-command.
     */
    private static void doGenerateNegatedPppoeFullLines(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface anInterface) {
        addVpdnMainCliLines(interfaceCommands, anInterface, Boolean.TRUE);

        ArrayList<String> interfaceCliLines = getInterfacePppoeCliLines(anInterface);
        for (String interfaceCliLine : interfaceCliLines) {
            interfaceCommands.addNegatePppoeSubCommands("no " + interfaceCliLine);
        }
    }

    /**
     * The lines come out in this order: address line, vpdn group, optional distance. The distance
     * appears only when the metric exceeds 1. Example: metric 2 adds "pppoe client route distance
     * 2", while metric 1 adds nothing. A null PPPoE object yields an empty list.
     */
    private static ArrayList<String> getInterfacePppoeCliLines(AddressableNetworkInterface anInterface) {
        ArrayList<String> resultLines = new ArrayList<>();
        PPPOverEthernet pppoe = ((InterfaceBase) anInterface).getPppoe();

        if (pppoe != null) {
            resultLines.add(getPppoeIpAddressLineOnly(anInterface));
            resultLines.add("pppoe client vpdn group " + pppoe.getVpdnGrpName());
            if (pppoe.getPppoeMetric() > 1) {
                resultLines.add("pppoe client route distance " + pppoe.getPppoeMetric());
            }
        }
        return resultLines;
    }

    public static String getPppoeIpAddressLineOnly(AddressableNetworkInterface anInterface) {
        String addrStr = InterfaceIPv4CliGenerator.getIpAddressAndComponentsAsString(anInterface.getIpv4());
        String ipCliLine = "ip address";
        if (addrStr.length() > 0) {
            ipCliLine = ipCliLine + " " + addrStr;
        }
        ipCliLine = ipCliLine.concat(" pppoe");

        PPPOverEthernet pppoe = ((InterfaceBase) anInterface).getPppoe();
        if (pppoe.getSetRoute()) {
            ipCliLine = ipCliLine.concat(" setRoute");
        }
        return ipCliLine;
    }

    /**
     * Queues four vpdn commands in a fixed order: dialout request, localname, authentication type,
     * then username with password. Nothing is queued when PPPoE is null. When negated is true, the
     * type becomes PPPOE_NO_VPDN, both prefixes gain "no ", and the commands go to the negated
     * list.
     */
    private static void addVpdnMainCliLines(InterfaceCommands interfaceCommands,
            AddressableNetworkInterface anInterface, Boolean negated) {
        PPPOverEthernet pppoe = ((InterfaceBase) anInterface).getPppoe();
        if (pppoe != null) {
            CommandType cmdTypeToUse = CommandType.PPPOE_VPDN;
            String vpdnGroupPrefix = "vpdn group " + pppoe.getVpdnGrpName();
            String vpdnUserPrefix = "vpdn username " + pppoe.getPppoeUser() + " password ";
            EncryptedString encryptedStr = pppoe.getPppoePassword();
            if (negated) {
                cmdTypeToUse = CommandType.PPPOE_NO_VPDN;
                vpdnGroupPrefix = "no " + vpdnGroupPrefix;
                vpdnUserPrefix = "no " + vpdnUserPrefix;
                interfaceCommands.addNegatePppoeVpdnCommand(CliCommand
                        .newCommand(anInterface.getUuid(), cmdTypeToUse, vpdnGroupPrefix + " request dialout pppoe"));
                interfaceCommands.addNegatePppoeVpdnCommand(CliCommand.newCommand(anInterface.getUuid(), cmdTypeToUse,
                        vpdnGroupPrefix + " localname " + pppoe.getPppoeUser()));
                interfaceCommands.addNegatePppoeVpdnCommand(
                        CliCommand.newCommand(anInterface.getUuid(), cmdTypeToUse, vpdnGroupPrefix + " ppp authentication " + pppoe.getPppAuthType()));
                // The negated username line still carries the encrypted password. As in the
                // non-negated branch, the encrypted string is handed to markSecret on the builder.
                interfaceCommands.addNegatePppoeVpdnCommand(new CliCommand.Builder().ownerUuid(anInterface.getUuid()).type(cmdTypeToUse)
                        .command(vpdnUserPrefix + encryptedStr.getEncryptedString())
                        .markSecret(encryptedStr.getEncryptedString()).build());
            } else {
                interfaceCommands.addPppoeVpdnCommand(CliCommand.newCommand(anInterface.getUuid(), cmdTypeToUse,
                        vpdnGroupPrefix + " request dialout pppoe"));
                interfaceCommands.addPppoeVpdnCommand(CliCommand.newCommand(anInterface.getUuid(), cmdTypeToUse,
                        vpdnGroupPrefix + " localname " + pppoe.getPppoeUser()));
                interfaceCommands.addPppoeVpdnCommand(
                        CliCommand.newCommand(anInterface.getUuid(), cmdTypeToUse, vpdnGroupPrefix + " ppp authentication " + pppoe.getPppAuthType()));
                interfaceCommands.addPppoeVpdnCommand(new CliCommand.Builder().ownerUuid(anInterface.getUuid()).type(cmdTypeToUse)
                        .command(vpdnUserPrefix + encryptedStr.getEncryptedString())
                        .markSecret(encryptedStr.getEncryptedString()).build());
            }
        }
    }

}
