package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements commands to configure Interface IPv4 properties.
 *
 */
public final class InterfaceIPv4Cli {

    private static Logger logger = LoggerFactory.getLogger(InterfaceIPv4Cli.class);

    /** For Interface (new) and Interface(old) respectively. */
    boolean[] intfsPresentInBGI = null;

    /**
     * Indicate whether an interface is part of a BVI.
     *
     * @param isDeploying when true, return is intf on deploying MO a BVI member; otherwise, return is intf on deployed MO a BVI member.
     *
     * @return true when an interface is part of a BVI;otherwise, return false.
     */
    public boolean isBridgeGroupMember(boolean isDeploying) {
        // A null array, meaning no bridge group info was passed for this run, counts as "not a
        // member" for both the deploying and the deployed side.
        return null == intfsPresentInBGI ? false : (isDeploying ? intfsPresentInBGI[0] : intfsPresentInBGI[1]);
    }

    /**
     * Generate delta commands for IPv4Address of Interface.
     *
     * @param mainCliLines The global list of commands. This is where new DHCP commands will be added.
     * @param submodeLines The global list of submode commands. This is where new commands will be added.
     * @param noSubmodeLines The global "no" submode command list. This is where "no" commands will be added.
     * @param staticIpSubmodeLines The list for IP address changes is staticIP mode.
     * @param noStaticIpSubmodeLines The list for "no" IP commands in staticIP mode.
     * @param dhcpSubmodeLines The list for DHCP changes.
     * @param noDhcpSubmodeLines The list for "no" DHCP commands.
     * @param deployingIntf The Interface object from the update.
     * @param deployedIntf The Interface object from the deployed config. Null if this is a new Interface.
     * @param intfsPresentInBGI Indicate whether each Interface is a BVI member. Has only 2 boolean array members.
     *               [0] for Interface (new) and [1] for Interface (old). Each entry will be true if the Interface is a BVI member.
     */
    public void generateCliLines(List<CliLine> mainCliLines,
                                 List<CliLine> submodeLines, List<CliLine> noSubmodeLines,
                                 List<CliLine> staticIpSubmodeLines, List<CliLine> noStaticIpSubmodeLines,
                                 List<CliLine> dhcpSubmodeLines, List<CliLine> noDhcpSubmodeLines,
                                 AddressableNetworkInterface deployingIntf, AddressableNetworkInterface deployedIntf,
                                 boolean[] intfsPresentInBGI) {

        // Stored on the instance so the helpers below can call isBridgeGroupMember; the value from
        // the previous call stays until the next call replaces it.
        this.intfsPresentInBGI = intfsPresentInBGI;  // Save Interface Bridge group info for this run of delta.
        // A null deployed interface means the interface is being created, so every line is
        // generated from scratch and the "no" lists are left untouched.
        if (deployedIntf == null) {
            doGenerateFullCli(mainCliLines, submodeLines, staticIpSubmodeLines, dhcpSubmodeLines, deployingIntf);
        } else {
            doGenerateDeltaCli(mainCliLines, submodeLines, noSubmodeLines,
                    staticIpSubmodeLines, noStaticIpSubmodeLines,
                    dhcpSubmodeLines, noDhcpSubmodeLines,
                    deployingIntf, deployedIntf);
        }
    }

    /**
     * Generate full insertion commands for IPv4Address of Interface. Only use this for CREATE interface mode.
     *
     * @param mainCliLines The global list of commands. This is where new DHCP commands will be added.
     * @param submodeLines The global list of submode commands.  This is where new commands will be added.
     * @param staticIpSubmodeLines The list for IP commands in static IP mode.
     * @param dhcpSubmodeLines The list for DHCP commands.
     * @param deployingIntf The Interface object from the update.
     */
    private void doGenerateFullCli(List<CliLine> mainCliLines, List<CliLine> submodeLines, List<CliLine> staticIpSubmodeLines,
                                   List<CliLine> dhcpSubmodeLines, AddressableNetworkInterface deployingIntf) {

        InterfaceIPv4 ipv4 = deployingIntf.getIpv4();

        // A null IPv4 block or any type other than DHCP takes the static path, so an interface
        // with no IPv4 data yields "no ip address" unless it is a BVI member.
        if (ipv4 != null && ipv4.getIpType() == IPv4Type.DHCP) {
            doGenerateDhcpFullLines(mainCliLines, dhcpSubmodeLines, deployingIntf);
        } else {
            doGenerateStaticIpFullLines(staticIpSubmodeLines, deployingIntf);
        }
    }

    /**
     * Generate full commands to insert for IPv4Address of Interface when the interface type is DHCP.
     *
     * @param mainCliLines The global list of commands. This is where new DHCP commands will be added.
     * @param dhcpSubmodeLines The list for DHCP commands.
     * @param deployingIntf The Interface object from the update.
     */
    private void doGenerateDhcpFullLines(List<CliLine> mainCliLines, List<CliLine> dhcpSubmodeLines, AddressableNetworkInterface deployingIntf) {

        // Callers only reach this after checking that the IPv4 type is DHCP, so ipv4 is non-null
        // here.
        InterfaceIPv4 ipv4 = deployingIntf.getIpv4();

        // The route distance is skipped for BVI members, but the "ip address dhcp" line below is
        // still emitted for them.
        if (ipv4.getDhcpRouteMetric() != null && !isBridgeGroupMember(true)) {
            dhcpSubmodeLines.add(new CliLine(1, new StringBuilder("dhcp client route distance ").append(ipv4.getDhcpRouteMetric().toString()).toString()));
        }
        dhcpSubmodeLines.add(new CliLine(1, getDhcpMainCli(ipv4)));

        // The client-id line goes into the global list at level 0, not into the interface submode,
        // because it names the interface from outside it.
        if (!CliHelper.isNullOrEmpty(deployingIntf.getName())) {
            mainCliLines.add(new CliLine(0,
                    "dhcp-client client-id interface " + deployingIntf.getName(),
                    CommandType.ADD_INTERFACE_REFS));
        }
    }

    /**
     * Generate full command for IPv4Address of Interface when the interface type is static IP.
     *
     * @param staticIpSubmodeLines The list for static IP commands.
     * @param deployingIntf The Interface object from the update.
     */
    private void doGenerateStaticIpFullLines(List<CliLine> staticIpSubmodeLines, AddressableNetworkInterface deployingIntf) {

        /**
         * Skip generating the static "ip address" command in the Interface submode
         * if this interface is a BVI member.
         */
        if (isBridgeGroupMember(true)) {
            logger.info("Skip generating IPV4 commands on interface {} as it is a BVI member", deployingIntf.getHardwareName());
            return;
        }

        InterfaceIPv4 deployingIpv4 = deployingIntf.getIpv4();
        String addrStr = getIpAddressAndComponentsAsString(deployingIpv4);
        // An empty string means there is no usable address, so the address is cleared rather than
        // emitting "ip address" with nothing after it.
        if (addrStr.isEmpty()) {
            staticIpSubmodeLines.add(new CliLine(1, "no ip address"));
        } else {
            staticIpSubmodeLines.add(new CliLine(1, "ip address " + addrStr));
        }
    }

    /**
     * Generate delta commands for IPv4Address of Interface.
     *
     * @param mainCliLines The global list of commands. This is where new DHCP commands will be added.
     * @param submodeLines The global list of submode commands.
     * @param noSubmodeLines The global list of "no" submode commands.
     * @param staticIpSubmodeLines The list for IP commands in static IP mode.
     * @param noStaticIpSubmodeLines The list for "no" IP commands in static IP mode.
     * @param dhcpSubmodeLines The list for DHCP commands.
     * @param noDhcpSubmodeLines The list for "no" DHCP commands.
     * @param deployingIntf The Interface object from the update.
     * @param deployedIntf The Interface object from the deployed config.
     */
    private void doGenerateDeltaCli(List<CliLine> mainCliLines,
                                    List<CliLine> submodeLines, List<CliLine> noSubmodeLines,
                                    List<CliLine> staticIpSubmodeLines, List<CliLine> noStaticIpSubmodeLines,
                                    List<CliLine> dhcpSubmodeLines, List<CliLine> noDhcpSubmodeLines,
                                    AddressableNetworkInterface deployingIntf, AddressableNetworkInterface deployedIntf) {

        // Null IPv4 on either side counts as static, which sends it through the static-to-static
        // diff with an empty address string.
        boolean deployingIsDhcp = (deployingIntf.getIpv4() != null && deployingIntf.getIpv4().getIpType() == IPv4Type.DHCP);
        boolean deployedIsDhcp = (deployedIntf.getIpv4() != null && deployedIntf.getIpv4().getIpType() == IPv4Type.DHCP);

        if (deployingIsDhcp && deployedIsDhcp) {               // DHCP to DHCP mode
            diffDhcpAndDhcp(mainCliLines, dhcpSubmodeLines, noDhcpSubmodeLines, deployingIntf, deployedIntf);

        } else if (deployingIsDhcp) {  // Static to DHCP mode

            diffDhcpAndStatic(mainCliLines, staticIpSubmodeLines, noStaticIpSubmodeLines, dhcpSubmodeLines, noDhcpSubmodeLines, deployingIntf, deployedIntf);

        } else if (deployedIsDhcp) {  // DHCP to static mode

            diffStaticAndDhcp(mainCliLines, staticIpSubmodeLines, noStaticIpSubmodeLines, dhcpSubmodeLines, noDhcpSubmodeLines, deployingIntf, deployedIntf);

        } else {  // from Static to Static mode

            diffStaticAndStatic(mainCliLines, staticIpSubmodeLines, noStaticIpSubmodeLines, deployingIntf, deployedIntf);
        }
    }

   /**
    * Compare DHCP(old) to DHCP(new) and add any delta commands necessary to get from old->new.
    *
    * @param mainCliLines The global list of commands. This is where new DHCP commands will be added.
    * @param dhcpSubmodeLines The list for DHCP commands in DHCP mode.
    * @param noDhcpSubmodeLines The list for "no" DHCP commands in DHCP mode.
    * @param deployingIntf The Interface object from the update.
    * @param deployedIntf The Interface object from the deployed config.
    */
    private void diffDhcpAndDhcp(List<CliLine> mainCliLines, List<CliLine> dhcpSubmodeLines, List<CliLine> noDhcpSubmodeLines,
                                 AddressableNetworkInterface deployingIntf, AddressableNetworkInterface deployedIntf) {

        // 1. Modify the DHCP metric, if changed.  Use Deploying Interface(new) getIpv4().getDhcpRouteMetric() value

        if (deployingIntf.getIpv4().getDhcpRouteMetric() != null && !isBridgeGroupMember(true) &&
            (!deployingIntf.getIpv4().getDhcpRouteMetric().equals(deployedIntf.getIpv4().getDhcpRouteMetric()))) {
            // The distance is only set when the new value differs and is non-null; going from a
            // value back to null removes the old distance below.
            dhcpSubmodeLines.add(new CliLine(1, new StringBuilder("dhcp client route distance ").append(deployingIntf.getIpv4().getDhcpRouteMetric().toString()).toString()));
        } else if (deployingIntf.getIpv4().getDhcpRouteMetric() == null &&
            deployedIntf.getIpv4().getDhcpRouteMetric() != null && !isBridgeGroupMember(false)) {
            noDhcpSubmodeLines.add(new CliLine(1, new StringBuilder("no dhcp client route distance ").append(deployedIntf.getIpv4().getDhcpRouteMetric().toString()).toString()));
        }

        // 2. Delta for ip address dhcp setroute v deployed (old) and deploying (new).
        String deployedMainLine = getDhcpMainCli(deployedIntf.getIpv4());
        String deployingMainLine = getDhcpMainCli(deployingIntf.getIpv4());
        // Example: deployed "ip address dhcp" and deploying "ip address dhcp setroute" differ, so
        // the full new line is sent. There is no "no" line because the new line replaces the old
        // one.
        if (!deployingMainLine.equals(deployedMainLine)) {
            dhcpSubmodeLines.add(new CliLine(1, deployingMainLine));
        }

        // 3. Delta for name under ip address dhcp.
        String deployedIntfName = deployedIntf.getName();
        String deployingIntfName = deployingIntf.getName();
        // The client-id is only added or removed when the name appears or disappears. A rename
        // from one non-empty name to another emits nothing.
        if (CliHelper.isNullOrEmpty(deployedIntfName) && !CliHelper.isNullOrEmpty(deployingIntfName)) {
            mainCliLines.add(new CliLine(0,
                    "dhcp-client client-id interface " + deployingIntf.getName(),
                    CommandType.ADD_INTERFACE_REFS));
        } else if (!CliHelper.isNullOrEmpty(deployedIntfName) && CliHelper.isNullOrEmpty(deployingIntfName)) {
            mainCliLines.add(new CliLine(0,
                    "no dhcp-client client-id interface " + deployedIntf.getName(),
                    CommandType.REMOVE_INTERFACE_REFS));
        }
    }

    /**
     * Compare Static(old) to DHCP(new) and add any delta commands necessary to get from old->new.
     * - Unset old Static IP; set new DHCP.
     *
     * @param mainCliLines The global list of commands. This is where new DHCP commands will be added.
     * @param staticIpSubmodeLines The list for IP commands in static IP mode. (unused when transitioning to DHCP)
     * @param noStaticIpSubmodeLines The list for "no" IP commands in static IP mode.
     * @param dhcpSubmodeLines The list for DHCP commands in DHCP mode.
     * @param noDhcpSubmodeLines The list for "no" DHCP commands in DHCP mode. (unused when transitioning to DHCP)
     * @param deployingIntf The Interface object from the update.
     * @param deployedIntf The Interface object from the deployed config.
     */
    private void diffDhcpAndStatic(List<CliLine> mainCliLines,
                                   List<CliLine> staticIpSubmodeLines, List<CliLine> noStaticIpSubmodeLines,
                                   List<CliLine> dhcpSubmodeLines, List<CliLine> noDhcpSubmodeLines,
                                   AddressableNetworkInterface deployingIntf, AddressableNetworkInterface deployedIntf) {

        // 1. Remove the old static IP address.

        String deployedIp = getIpAddressAndComponentsAsString(deployedIntf.getIpv4());
        // The removal includes the full old address, mask and standby, so the "no" form names
        // exactly what was configured; an empty old address emits nothing.
        if (deployedIp.length() > 0) {
            noStaticIpSubmodeLines.add(new CliLine(1, "no ip address " + deployedIp));
        }

        // 2. "Add" the new DHCP config
        doGenerateDhcpFullLines(mainCliLines, dhcpSubmodeLines, deployingIntf);
    }

    /**
     * Compare DHCP(old) to Static(new) and add any delta commands necessary to get from old->new.
     * - Unset old DHCP; set new Static IP.
     *
     * @param mainCliLines The global list of commands. This is where "no" DHCP commands will be added.
     * @param staticIpSubmodeLines The list for IP commands in static IP mode.
     * @param noStaticIpSubmodeLines The list for "no" IP commands in static IP mode. (unused when transitioning to static)
     * @param dhcpSubmodeLines The list for DHCP commands in DHCP mode. (unused when transitioning to static)
     * @param noDhcpSubmodeLines The list for "no" DHCP commands in DHCP mode.
     * @param deployingIntf The Interface object from the update.
     * @param deployedIntf The Interface object from the deployed config.
     */
    private void diffStaticAndDhcp(List<CliLine> mainCliLines,
                                  List<CliLine> staticIpSubmodeLines, List<CliLine> noStaticIpSubmodeLines,
                                  List<CliLine> dhcpSubmodeLines, List<CliLine> noDhcpSubmodeLines,
                                  AddressableNetworkInterface deployingIntf, AddressableNetworkInterface deployedIntf) {

        // 1. Remove DHCP Name and Command
        if (!CliHelper.isNullOrEmpty(deployedIntf.getName())) {
            // The old name is used because it is the name the deployed client-id line was created
            // with.
            mainCliLines.add(new CliLine(0,
                    "no dhcp-client client-id interface " + deployedIntf.getName(),
                    CommandType.REMOVE_INTERFACE_REFS));
        }

        // Example: an old config with setroute yields "no ip address dhcp setroute".
        noDhcpSubmodeLines.add(new CliLine(1, "no " + getDhcpMainCli(deployedIntf.getIpv4())));

        // Uses the deployed-side BVI flag ([1]), matching the condition under which the distance
        // would have been generated for the old interface.
        if (deployedIntf.getIpv4().getDhcpRouteMetric() != null && !isBridgeGroupMember(false)) {
            noDhcpSubmodeLines.add(new CliLine(1, new StringBuilder("no dhcp client route distance ").append(deployedIntf.getIpv4().getDhcpRouteMetric().toString()).toString()));
        }

        // 2. "Add" the new static IP config.
        doGenerateStaticIpFullLines(staticIpSubmodeLines, deployingIntf);

    }

    /**
     * Compare Static(old) to Static(new) v4 address and add any delta commands necessary to get from old->new.
     *
     * @param mainCliLines The global list of commands. (unused)
     * @param staticIpSubmodeLines The list for IP commands in static IP mode.
     * @param noStaticIpSubmodeLines The list for "no" IP commands in static IP mode.
     * @param deployingIntf The Interface object from the update.
     * @param deployedIntf The Interface object from the deployed config.
     */
    private void diffStaticAndStatic(List<CliLine> mainCliLines,
                                   List<CliLine> staticIpSubmodeLines, List<CliLine> noStaticIpSubmodeLines,
                                   AddressableNetworkInterface deployingIntf, AddressableNetworkInterface deployedIntf) {

        String deployingIp = getIpAddressAndComponentsAsString(deployingIntf.getIpv4());
        String deployedIp = getIpAddressAndComponentsAsString(deployedIntf.getIpv4());

        // Comparing the rendered strings catches any change in address, mask or standby, and also
        // a mask written as a prefix becoming dotted, since both are converted to the same dotted
        // form.
        if (deployingIp.equals(deployedIp)) {
            // no diffs
            return;

        } else if (deployingIp.isEmpty()) { // new is blank, only include old
            noStaticIpSubmodeLines.add(new CliLine(1, "no ip address " + deployedIp));
        } else if (deployedIp.isEmpty()) { // old is blank, only include new
            staticIpSubmodeLines.add(new CliLine(1, "ip address " + deployingIp));
        } else {
            // When both sides have an address, the old one is removed and the new one is set, each
            // through its own list.
            noStaticIpSubmodeLines.add(new CliLine(1, "no ip address " + deployedIp));
            staticIpSubmodeLines.add(new CliLine(1, "ip address " + deployingIp));
        }
    }

    /**
     * Retrieves components of an IP address and returns them in a string.
     *
     * @param ipv4 The InterfaceIPv4 to get the address components from.
     * @return String with components separated by a space: address, netmask, and "standby" followed by the standby address.
     */
    private String getIpAddressAndComponentsAsString(InterfaceIPv4 ipv4) {

        StringBuilder sb = new StringBuilder("");
        // A null ipv4 or a null address gives an empty string, which callers treat as "no
        // address".
        HAIPv4Address address = (ipv4 == null) ? null : ipv4.getIpAddress();

        if (address != null && StringUtils.isNotBlank(address.getIpAddress())) {
            sb.append(address.getIpAddress());

            //Get Netmask part; a prefix length is converted to dotted notation.
            String tmpMask = address.getNetmask();
            // A blank mask is left out, so only the address and an optional standby are emitted.
            if (tmpMask != null && tmpMask.trim().length() > 0) {
                if (tmpMask.indexOf(".") < 0) {
                    tmpMask = IPMask.getMaskString(Integer.parseInt(tmpMask));
                }
                sb.append(" ").append(tmpMask);
            }

            //Get Standby ip-address
            if (HAIPv4Address.class.isInstance(address) && StringUtils.isNotEmpty(address.getStandbyIpAddress())) {
                sb.append(" standby ").append(address.getStandbyIpAddress());
            }
        }
        return sb.toString();
    }

    /**
     * Return a basic dhcp main command, as a string (ex: "ip address dhcp setroute").
     *
     * @param deployingObject The InterfaceIPv4 to get the DHCP command components from.
     * @return A basic dhcp main command, as a string.
     */
    private String getDhcpMainCli(InterfaceIPv4 deployingObject) {

        StringBuilder sb = new StringBuilder("ip address dhcp");

        // If getDefaultRouteUsingDHCP returns a Boolean, a null value throws here on unboxing; a
        // null deployingObject throws as well.
        String setRouteCmd = deployingObject.getDefaultRouteUsingDHCP() ? " setroute" : "";
        sb.append(setRouteCmd);

        return sb.toString();
    }

}
