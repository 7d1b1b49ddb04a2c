package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emits per-interface delta lines for a physical interface: speed, duplex and passive mode, plus
 * the IP client lines that passive mode suppresses.
 */
public class PhysicalInterfaceCli extends InterfaceBaseCli<PhysicalInterface> {

    private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceCli.class);
    private static final String PLATFORM_5506W = "ASA5506W-X";
    private static final String INTERNAL_WIRELESS_INTERFACE_HARDWARE_NAME = "GigabitEthernet1/9"; 

    @Override
    protected void generateTypeDelta(List<CliLine> cliLines) {
        String platformModel = getPlatformModel();
        boolean isTenGigIntf = deployingObject.isTenGigabitInterface();
        // toUpperCase throws if getPlatformModel returns null. The match is a substring test, so
        // any model string containing the 5506W name counts.
        boolean is5506w = platformModel.toUpperCase().contains(PLATFORM_5506W);
        boolean isEthernet9 = INTERNAL_WIRELESS_INTERFACE_HARDWARE_NAME.equals(deployingObject.getHardwareName());
        // The hardware profile comes from a JVM system property. If it is absent, the cast yields
        // null and equalsIgnoreCase returns false, so a missing property counts as non-SSP.
        boolean isSSP = "ssp-platform".equalsIgnoreCase((String)System.getProperties().get("application.hwprofile"));
        /*
        * Do not generate `speed` or `duplex` commands for 10 gig interface
        * Do not generate `speed` or `duplex` commands for internal wireless interface
        * Do not generate `speed` or `duplex` commands for ssp platform
        */
        if (!isTenGigIntf && !(is5506w && isEthernet9) && !isSSP) {
            // generate 'speed' CLI text
            if (deployedObject == null || // new object
                    deployedObject.getSpeedType() != deployingObject.getSpeedType()) { // or modified property
                // IGNORE means the speed is left unchanged on the device. A change to IGNORE
                // therefore emits nothing and does not reset the speed.
                if (deployingObject.getSpeedType() != InterfaceSpeedType.IGNORE) { //exclude interface speed value "IGNORE" for deployment from CLI 
                    String line = "speed " + deployingObject.getSpeedType().getCliText();
                    cliLines.add(new CliLine(1, line));
                }
            }

            // generate 'duplex' CLI text
            if ((deployedObject == null) || // new object
                    (deployedObject.getDuplexType() != deployingObject.getDuplexType())) { // or modified property
                if (deployingObject.getDuplexType() != InterfaceDuplexType.IGNORE) { //exclude interface duplex value "IGNORE" for deployment from CLI 
                    // Only the management interface is held to AUTO duplex. The check runs only
                    // when a duplex line would be emitted, so an unchanged non-AUTO value on a
                    // deployed object passes silently.
                    if (deployingObject.isManagementInterface() && // Note: only check when target is management interface
                            deployingObject.getDuplexType() != InterfaceDuplexType.AUTO) {
                        String msg = String.format("Management interface %s(%s) does not support %s for duplex mode",
                                deployingObject.getHardwareName(), deployingObject.getName(),
                                deployingObject.getDuplexType());
                        logger.error(msg);
                        // Throwing aborts the whole delta for this interface rather than emitting
                        // a duplex line the device would reject.
                        throw new IllegalStateException(msg);
                    }
                    // The duplex keyword is the enum constant name in lowercase, so renaming a
                    // constant changes the emitted command.
                    String line = "duplex " + deployingObject.getDuplexType().toString().toLowerCase();
                    cliLines.add(new CliLine(1, line));
                }
            }
        }
    }

    @Override
    protected void generateModeCli(List<CliLine> submodeCliLines,
                                   List<CliLine> submodeNoCliLines) {
        boolean isModePassive = InterfaceModeType.PASSIVE == deployingObject.getMode();
        String line = "mode passive";
        // A new interface is non-passive by default, so only the passive case needs a line.
        if ((deployedObject == null) && isModePassive) { // Generate only if passive is enabled
            submodeCliLines.add(new CliLine(1, line));
        } else if((null != deployedObject) &&
                  (deployingObject.getMode() != deployedObject.getMode())) {
            if (isModePassive) { // Generate if passive is enabled
                submodeCliLines.add(new CliLine(1, line));
            } else if (!deployingObject.isManagementOnly()) { // Generate if passive is disabled
                line = "no mode passive";
                submodeNoCliLines.add(new CliLine(1, line));
            }
        }
    }

    @Override
    protected void generateRequiredIpClientCli(DeltaCliRuntime deltaCliRuntime, List<CliLine> mainCliLines) {
        // getMode is called before the null check below, so a null deployingObject throws here.
        // The later null checks never see a null.
        boolean isModePassive = InterfaceModeType.PASSIVE == deployingObject.getMode();
        if ((null != deployingObject) &&
            (!isModePassive)) { // Dont generate ip clients if passive mode is enabled
            super.generateRequiredIpClientCli(deltaCliRuntime, mainCliLines);
        } else if(null != deployingObject) { // Passive mode is enabled
            // The returned lines are discarded here. The call only has whatever effect the method
            // itself produces.
            generateNoIpClientClis();
        }

    }

    @Override
    protected String generateDeleteLine(String command) {
        // Returning null means no delete line is produced for a physical interface.
        return null;
    }

    @Override
    protected String[] generateNoIpClientClis() {
        if((null != deployedObject) && 
           (InterfaceModeType.PASSIVE != deployedObject.getMode())) { // dont generate if passive mode bit was enabled
            return super.generateNoIpClientClis();
        }
        return null;
    }

}
