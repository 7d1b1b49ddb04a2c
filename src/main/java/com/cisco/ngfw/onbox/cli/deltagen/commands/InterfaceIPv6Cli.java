package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements commands to configure Interface IPv6 properties.
 *
 */
public final class InterfaceIPv6Cli {

    private static Logger logger = LoggerFactory.getLogger(InterfaceIPv6Cli.class);

    protected IPv6AddressCli ipv6Cli;
    protected IPv6PrefixCli prefixCli;

    public InterfaceIPv6Cli() {
        // Each instance owns its own address and prefix generators.
        ipv6Cli = new IPv6AddressCli();
        prefixCli =  new IPv6PrefixCli();
    }

    /**
     * Generates delta IPv6 CLI and places lines into provided list objects.
     *
     * @param submodeCliLines The global list of commands. Place enable commands in here
     * @param submodeNoCliLines The global list of commands. Place disable commands in here
     * @param staticIpSubmodeLines static ip address list of information (ipv6 address / linkLocal)
     * @param noStaticIpSubmodeLines "no" static ip address list of information (ipv6 address / linkLocal)
     * @param dhcpSubmodeLines The list for DHCP commands. Place Auto on commmand in here
     * @param noDhcpSubmodeLines The list for "no" DHCP commands. Place auto off commandin here
     * @param deployingIntf The Interface object from the update
     * @param deployedIntf The Interface object from the deployed config
     * @param intfsPresentInBGI Indicate whether each Interface is a BVI member. Has only 2 boolean array members.
     *               [0] for Interface (new) and [1] for Interface (old). Each entry will be true if the Interface is a BVI member.
     */
    public void generateCliLines(List<CliLine> submodeCliLines,
                                     List<CliLine> submodeNoCliLines,
                                     List<CliLine> staticIpSubmodeLines,
                                     List<CliLine> noStaticIpSubmodeLines,
                                     List<CliLine> dhcpSubmodeLines,
                                     List<CliLine> noDhcpSubmodeLines,
                                     AddressableNetworkInterface deployingIntf,
                                     AddressableNetworkInterface deployedIntf,
                                     boolean[] intfsPresentInBGI) {

        // Note: these defaults are for an Interface with a null IPv6 value
        // Using an empty InterfaceIPv6 as the default allows the delta generation
        // below to run without checking for nulls.
        InterfaceIPv6 oldV6 = (deployedIntf != null && deployedIntf.getIpv6() != null ?
                                          deployedIntf.getIpv6() : new InterfaceIPv6());
        // A null interface or a null IPv6 block on either side is treated as an empty config, so a
        // newly created interface only gets the lines that turn things on.
        InterfaceIPv6 newV6 = (deployingIntf != null && deployingIntf.getIpv6() != null ?
                                          deployingIntf.getIpv6() : new InterfaceIPv6());

        List<HAIPv6Address> deployedAddress = oldV6.getIpAddresses();
        List<HAIPv6Address> deployingAddress = newV6.getIpAddresses();


        // "ipv6 enable" is only emitted or negated when the flag changes; an unchanged flag
        // produces no line.
        generateCommands(submodeCliLines, submodeNoCliLines,
                         oldV6.isEnabled(),
                         newV6.isEnabled(),
                         "ipv6 enable");

        // ipv6 Address delta.
        ipv6Cli.generateIpAddressDelta(staticIpSubmodeLines, noStaticIpSubmodeLines,
                                       deployedAddress, deployingAddress);

        ipv6Cli.generateLinkLocalDelta(staticIpSubmodeLines, noStaticIpSubmodeLines,
                                       oldV6.getLinkLocalAddress(), newV6.getLinkLocalAddress());

        // ipv6 auto configure
        generateCommands(dhcpSubmodeLines, noDhcpSubmodeLines,
                         oldV6.isAutoConfig(),
                         newV6.isAutoConfig(),
                         "ipv6 address autoconfig");

        // ipv6 prefix delta.
        prefixCli.generateDelta(submodeCliLines, submodeNoCliLines,
                                oldV6.getPrefixes(), newV6.getPrefixes());

        // The deploying interface is passed so the passive-mode check applies to the new state.
        generateDadAttemptsDelta(submodeCliLines, submodeNoCliLines, oldV6, newV6,
                "ipv6 nd dad attempts", deployingIntf, intfsPresentInBGI);

        // ipv6 managed config flag (dhcp for ipv6 address)
        generateCommands(submodeCliLines, submodeNoCliLines,
                         oldV6.isDhcpForManagedConfig(),
                         newV6.isDhcpForManagedConfig(),
                         "ipv6 nd managed-config-flag");

        // ipv6 other config flag (dhcp for other information)
        generateCommands(submodeCliLines, submodeNoCliLines,
                         oldV6.isDhcpForOtherConfig(),
                         newV6.isDhcpForOtherConfig(),
                         "ipv6 nd other-config-flag");

        // ipv6 RA generation
        generateCommands(submodeCliLines, submodeNoCliLines,
                !oldV6.isEnableRA(),
                !newV6.isEnableRA(),
                "ipv6 nd suppress-ra");
    }

    /**
     * Emits the command when the flag goes false to true, and "no" plus the command when it goes
     * true to false; an unchanged flag emits nothing.
     */
    protected void generateCommands(List<CliLine> submodeCliLines,
                                    List<CliLine> submodeNoCliLines,
                                    boolean oldValue, boolean newValue,
                                    String cli) {

        // For "ipv6 nd suppress-ra", the caller passes the inverted enableRA flag, since the
        // command's meaning is opposite to the flag name.
        if (!oldValue && newValue) {
            submodeCliLines.add(new CliLine(1, cli));
        } else if (oldValue && !newValue) {
            submodeNoCliLines.add(new CliLine(1, "no " + cli));
        }
    }
    
    private void generateDadAttemptsDelta( 
    		List<CliLine> submodeCliLines,                                
    		List<CliLine> submodeNoCliLine, 
    		InterfaceIPv6 oldV6, InterfaceIPv6 newV6, String cli, 
    		AddressableNetworkInterface interfaceObj, boolean[] intfsPresentInBGI) {
        
        /** 
         *  Skip generating "ipv6 nd dad attempts" command in the Interface submode    
         *  if this interface is a BVI member.
         */
        if ( (null != intfsPresentInBGI) && (intfsPresentInBGI[0] == true) ) {
            // A BVI member never gets the DAD line, even if the value changed.
            logger.info("Skip generating 'ipv6 nd dad attempts' command as interface is BVI member");
            return;
        }
        
        // when it's in passive mode, we should not gen this command 
        if (null != interfaceObj && interfaceObj instanceof PhysicalInterface && 
				   ((PhysicalInterface)interfaceObj).getMode() == InterfaceModeType.PASSIVE) {
			// A passive physical interface is skipped; other interface types are never checked for
			// mode.
			logger.info("Skip generating 'ipv6 nd dad attempts' command as interface is in passive mode");
			return;
		}
        
        /**
         * ipv6 nd dad attempts
         * Send when the value changed between old and new, or when the interface
         * moved from BVI member to non-BVI member.
         * 
         */
        
        if ( ( !newV6.getDadAttempts().equals(oldV6.getDadAttempts()) ) ||
        	    (null != intfsPresentInBGI && intfsPresentInBGI[0] == false && intfsPresentInBGI[1] == true )) {
	        	// The line is also re-sent when the interface leaves a bridge group ([0] false,
	        	// [1] true), even with an unchanged value. A null getDadAttempts on the new side
	        	// throws.
	        	submodeCliLines.add(new CliLine(1, new StringBuilder(cli).append(" ").append(
	        			                                newV6.getDadAttempts()).toString()));
        }
    }
}
