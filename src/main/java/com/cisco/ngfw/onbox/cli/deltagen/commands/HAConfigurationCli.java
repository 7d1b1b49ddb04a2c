package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class generates CLIs in DeltaCli for the High Availability configuration.
 *
 */
public class HAConfigurationCli extends GenericDeployingObjectCli<HAConfiguration> {

    private static Logger logger = LoggerFactory.getLogger(HAConfigurationCli.class);

    //CLI commands to configure the HA state
    public static final String HA_JOIN_CLI_LINE_1 = "failover lan unit %s";
    public static final String HA_JOIN_CLI_LINE_2 = "failover lan interface %s %s";
    public static final String HA_JOIN_CLI_LINE_3 =
        "failover interface ip %s %s standby %s";
    /**
     * Replication keeps HTTP sessions in step on the standby unit.
     */
    public static final String HA_JOIN_CLI_LINE_5 = "failover replication http";
    //if failover interface(LAN) and stateful interface are diff
    public static final String HA_JOIN_OPTIONAL_CLI_LINE_1 = "failover link %s %s";
    //if both failover interface(LAN) and stateful interface are same
    public static final String HA_JOIN_OPTIONAL_CLI_LINE_1_1 = "failover link %s";
    public static final String HA_JOIN_OPTIONAL_CLI_LINE_2 = "failover ipsec pre-shared-key %s";
    public static final String HA_JOIN_CLI_LINE_6 = "failover";
    public static final String HA_JOIN_INTERFACE_CLI_LINE_1 = "interface %s";
    public static final String HA_JOIN_INTERFACE_CLI_LINE_2 = "no shutdown";
    public static final String HA_JOIN_CLI_LINE_EXIT = "exit";
    public static final String HA_JOIN_CLI_LINE_NO = "no ";
    /**
     * Clears all failover configuration in one command on delete, instead of negating each line
     * that was added.
     */
    public static final String CLEAR_CONFIGURE_FAILOVER = "clear configure failover";
    public static final String CLEAR_CONFIGURE_INTF = "clear configure interface";

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        /*
         * For CREATE and EDIT the full HA configuration is generated.
         * In case deployingAction is equal to DELETE, then generate the CLI
         * lines to reset the HA configuration
         */

         if((this.deployingAction == ActionType.CREATE) ||
            (this.deployingAction == ActionType.EDIT)){

            // Create and edit both emit the complete HA configuration rather than a diff.
            generateFullCliLines(deltaCliRuntime, cliLines);

         }else if(this.deployingAction == ActionType.DEL){

            generateHABreakLines(deltaCliRuntime, cliLines);

        }else{
            throw new IllegalStateException("Invalid deployingAction: "
                    + this.deployingAction.toString());
        }

    }

    /*
     * Generate the General negate CLIs to clear the failover configuration.
     * The interface configuration is cleared too when the HA interface entry is user editable.
     */
    private void generateHABreakLines(DeltaCliRuntime deltaCliRuntime,
            List<CliLine> cliLines) {

        cliLines.add(new CliLine(0, CLEAR_CONFIGURE_FAILOVER, CliLine.CommandType.GENERAL_NEGATE));

        ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor()
                .getEntryByUuid("76ha83ga-c872-11f2-8be8-8e45bb1943c0");
        if (entry.isUserEditable()) {
            // Interface configuration is cleared only when the entry is user editable.
            cliLines.add(new CliLine(0, CLEAR_CONFIGURE_INTF, CliLine.CommandType.GENERAL_NEGATE));
        }
    }

    private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime,
            List<CliLine> cliLines) {
        HAConfiguration deployingHAConfigurationObject = deployingObject;
        // The altered line for key are updated in this map
        Map<String, String> realToMaskedLineMap = deltaCliRuntime.getRealLineToMaskedLineMap();

        /*
         * The LAN failover interface and its failover interface ip CLI are generated first.
         * Then, if the stateful link uses a different interface, the CLI lines for
         * configuration of the stateful failover link are generated.
         */
        String failoverLinkName = deployingHAConfigurationObject.getFailoverName();
        InterfaceBase failoverIntf = deltaCliRuntime
                .resolveReferencedEntity(deployingHAConfigurationObject.getFailoverInterface(), false);

        String failoverIntfName = failoverIntf.getHardwareName();

        // The interface is brought up with "no shutdown" before it is referenced by the failover
        // lan lines.
        cliLines.add(new CliLine(0, String.format(HA_JOIN_INTERFACE_CLI_LINE_1, failoverIntfName),
                CliLine.CommandType.EDIT_OBJECT));

        //Add "no shut" for the LAN interface configured for HA state
        cliLines.add(new CliLine(0, HA_JOIN_INTERFACE_CLI_LINE_2, CliLine.CommandType.EDIT_OBJECT));

        cliLines.add(new CliLine(0, HA_JOIN_CLI_LINE_EXIT, CliLine.CommandType.EDIT_OBJECT));

        //The CLI line to configure primary unit as active or standby
        cliLines.add(new CliLine(0, String.format(HA_JOIN_CLI_LINE_1,
                deployingHAConfigurationObject.getNodeRole().getValue()), CliLine.CommandType.EDIT_OBJECT));

        cliLines.add(new CliLine(0, String.format(HA_JOIN_CLI_LINE_2, failoverLinkName, failoverIntfName),
                CliLine.CommandType.EDIT_OBJECT));

        IPv4Address ipv4 = deployingHAConfigurationObject.getPrimaryFailoverIPv4();
        IPv6Address ipv6 = deployingHAConfigurationObject.getPrimaryFailoverIPv6();
        // IPv4 takes priority: the IPv6 line is emitted only when there is no IPv4 address. When
        // neither is set, no failover ip line is written. The secondary address of the matching
        // family is required.
        if (null != ipv4 && !StringUtils.isEmpty(ipv4.getIpAddress())) {
            //netmask is given in dotted format, converted from prefix length if needed

            cliLines.add(new CliLine(0, String.format(HA_JOIN_CLI_LINE_3,
                    failoverLinkName,
                    ipv4.getIpAddress() + " " + getIpv4Netmask(ipv4)
                    , deployingHAConfigurationObject.getSecondaryFailoverIPv4().getIpAddress()),
                    CliLine.CommandType.EDIT_OBJECT));
        } else if (null != ipv6 && !StringUtils.isEmpty(ipv6.getIpAddress())) {
            String secondaryIpv6 = deployingHAConfigurationObject.getSecondaryFailoverIPv6().getIpAddress();
            // The secondary IPv6 value carries a prefix, which is cut off at the first "/"; for
            // example "2001:db8::2/64" becomes "2001:db8::2". The primary is kept whole, prefix
            // and all. A value without "/" makes indexOf return -1, and substring then throws.
            cliLines.add(new CliLine(0, String.format(HA_JOIN_CLI_LINE_3,
                    failoverLinkName,
                    ipv6.getIpAddress(),
                    secondaryIpv6.substring(0, secondaryIpv6.indexOf("/"))),
                    CliLine.CommandType.EDIT_OBJECT));
        }

        //The cli line that enable replication of http session to standby unit.
        cliLines.add(new CliLine(0, HA_JOIN_CLI_LINE_5, CliLine.CommandType.EDIT_OBJECT));

        /*
         * check if the stateful link is configured same as that of failover interface
         */
        InterfaceBase stateLinkIntf = deltaCliRuntime
                .resolveReferencedEntity(deployingHAConfigurationObject.getStatefulFailoverInterface(), false);
        // Hardware names are compared, so two entities with the same hardware name count as the
        // same link, and only the shorter "failover link <name>" form is used.
        if(!failoverIntf.getHardwareName().equals(stateLinkIntf.getHardwareName())){
            String stateLinkIntfName = stateLinkIntf.getHardwareName();
            cliLines.add(new CliLine(0, String.format(HA_JOIN_INTERFACE_CLI_LINE_1, stateLinkIntfName),
                    CliLine.CommandType.EDIT_OBJECT));

            //Add "no shut" for the stateful link interface
            cliLines.add(new CliLine(0, HA_JOIN_INTERFACE_CLI_LINE_2, CliLine.CommandType.EDIT_OBJECT));

            cliLines.add(new CliLine(0, HA_JOIN_CLI_LINE_EXIT, CliLine.CommandType.EDIT_OBJECT));

            String statefulFailoverName = deployingHAConfigurationObject.getStatefulFailoverName();
            cliLines.add(new CliLine(0, String.format(HA_JOIN_OPTIONAL_CLI_LINE_1, statefulFailoverName, stateLinkIntfName),
                    CliLine.CommandType.EDIT_OBJECT));

            ipv4 = deployingHAConfigurationObject.getPrimaryStatefulFailoverIPv4();
            ipv6 = deployingHAConfigurationObject.getPrimaryStatefulFailoverIPv6();
            if (null != ipv4 && !StringUtils.isEmpty(ipv4.getIpAddress())) {
            cliLines.add(new CliLine(0, String.format(HA_JOIN_CLI_LINE_3,
                            statefulFailoverName,
                            ipv4.getIpAddress() + " " + getIpv4Netmask(ipv4)
                            , deployingHAConfigurationObject.getSecondaryStatefulFailoverIPv4().getIpAddress()),
                    CliLine.CommandType.EDIT_OBJECT));
            } else if (null != ipv6 && !StringUtils.isEmpty(ipv6.getIpAddress())) {
                String secondaryIpv6 = deployingHAConfigurationObject.getSecondaryStatefulFailoverIPv6().getIpAddress();
                cliLines.add(new CliLine(0, String.format(HA_JOIN_CLI_LINE_3,
                        statefulFailoverName,
                        ipv6.getIpAddress(),
                        secondaryIpv6.substring(0, secondaryIpv6.indexOf("/"))),
                        CliLine.CommandType.EDIT_OBJECT));
        }
        }else{
            //If the same failover interface is used for failover link
            cliLines.add(new CliLine(0, String.format(HA_JOIN_OPTIONAL_CLI_LINE_1_1, failoverLinkName),
            CliLine.CommandType.EDIT_OBJECT));
        }

        EncryptedString encryptedKey = deployingHAConfigurationObject.getSharedKey();
        if (null != encryptedKey && !StringUtils.isEmpty(encryptedKey.getEncryptedString())) {
            // The EncryptedString object is formatted through its toString. The real line is
            // mapped to a masked form so that display and logs can show stars instead of the key.
            String keyLine = String.format(HA_JOIN_OPTIONAL_CLI_LINE_2, encryptedKey);
            String maskedKeyLine = String.format(HA_JOIN_OPTIONAL_CLI_LINE_2, "*********");
            realToMaskedLineMap.put(keyLine, maskedKeyLine);
            cliLines.add(new CliLine(0, keyLine, CliLine.CommandType.EDIT_OBJECT));
        }

        // The bare "failover" command comes last, so failover is enabled only after every link and
        // key line above has been set.
        cliLines.add(new CliLine(0, HA_JOIN_CLI_LINE_6, CliLine.CommandType.EDIT_OBJECT));
    }

    private String getIpv4Netmask(IPv4Address iPv4Address) {
        String netmask = iPv4Address.getNetmask();

        if (!netmask.contains(".")) {
            netmask = IPMask.getMaskString(Integer.parseInt(netmask));
        }

        return netmask;

    }

}
