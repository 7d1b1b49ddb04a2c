/*
 * Produces the CLI delta for physical interfaces on top of the shared interface base generator,
 * which drives the overall flow and calls the hooks overridden here. Speed and duplex are emitted
 * only when they are new or changed and not IGNORE, and the whole step is skipped on MIO and SSP
 * hardware profiles, on ten-gig interfaces and on the internal wireless port of the 5506W. Power
 * over Ethernet commands come from PowerOverEthernetCliGenerator. Interfaces handled inside an
 * ether channel are skipped completely, and passive interfaces get no IP client commands in either
 * direction.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.poe.PowerOverEthernet;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates CLI for physical interfaces.
 */
@Component
public class PhysicalInterfaceCliGenerator extends InterfaceBaseCliGenerator<PhysicalInterface> {

    private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceCliGenerator.class);
    /**
     * Matched as a substring of the upper-cased platform model, so any model name containing it
     * counts.
     */
    private static final String PLATFORM_5506W = "ASA5506W-X";
    private static final String INTERNAL_WIRELESS_INTERFACE_HARDWARE_NAME = "GigabitEthernet1/9";
    /**
     * Key of a custom delta-generation parameter; any non-null value under it makes generateDelta
     * skip the interface.
     */
    private static final String ETHER_CHANNEL_ID = "etherChannelId";

    /**
     * Constructor, All generators are injected using the spring 'Bean' object.
     *
     * @param interfaceFeatureCliGenerators interface Feature cli generators
     * @param systemInformationRepository   system information repository
     * @param platformFeaturesUtils         platform features utils object
     */
    @Autowired
    public PhysicalInterfaceCliGenerator(
            List<InterfaceFeatureCliGenerator> interfaceFeatureCliGenerators,
            SystemInformationRepository systemInformationRepository,
            PlatformFeaturesUtils platformFeaturesUtils
    ) {
        super(interfaceFeatureCliGenerators, systemInformationRepository, platformFeaturesUtils);
    }

    @Override
    protected List<CliCommand> generateMainDeleteCommands(PhysicalInterface deployedEntity) {
        // Physical interfaces are never deleted by this generator, so removing one yields no main
        // delete commands.
        return Collections.emptyList();
    }

    @Override
    void generateTypeDelta(InterfaceCommands interfaceCommands,
                           PhysicalInterface committedObject, PhysicalInterface deployedObject) {
        // The platform model must not be null, because toUpperCase is called on it below.
        String platformModel = getPlatformModel();
        boolean isTenGigIntf = committedObject.isTenGigabitInterface();
        boolean is5506w = platformModel.toUpperCase().contains(PLATFORM_5506W);
        boolean isEthernet9 = INTERNAL_WIRELESS_INTERFACE_HARDWARE_NAME.equals(committedObject.getHardwareName());
        // The hardware profile comes from the JVM system property "application.hwprofile" and
        // defaults to "default-platform", which matches neither profile check.
        boolean isSSP = ((String) System.getProperties().getOrDefault("application.hwprofile", "default-platform"))
                .contains("ssp-platform");
        boolean isMIO = ((String) System.getProperties().getOrDefault("application.hwprofile", "default-platform"))
                .contains("mio-platform");

        // On an MIO profile the method returns before any speed or duplex command is considered.
        if (isMIO) {
            return;
        }
        // no speed/duplex command for 10 Gig interfaces, SSP platforms and ethernet1/9 on 5506W
        if (isTenGigIntf || (is5506w && isEthernet9) || isSSP) {
            return;
        }

        // A null deployed object means the interface is new, so any speed except IGNORE is sent.
        if ((deployedObject == null || deployedObject.getSpeedType() != committedObject.getSpeedType())
                && committedObject.getSpeedType() != InterfaceSpeedType.IGNORE) {
            interfaceCommands.addGeneralSubCommand("speed " + committedObject.getSpeedType().getCliText());
        }

        if ((deployedObject == null || deployedObject.getDuplexType() != committedObject.getDuplexType())
                && committedObject.getDuplexType() != InterfaceDuplexType.IGNORE) {
            //If it's a management interface, then duplex types are limited to only AUTO
            if (committedObject.isManagementInterface()
                    && committedObject.getDuplexType() != InterfaceDuplexType.AUTO) {
                String msg = String.format(
                        "Management interface %s(%s) does not support %s for duplex mode",
                        committedObject.getHardwareName(), committedObject.getName(), committedObject.getDuplexType()
                );
                logger.error(msg);
                // This should not happen. Let's crash and figure out why this is being passed
                throw new IllegalStateException(msg);
            }
            // The duplex keyword is the lower-cased enum name, so AUTO becomes "duplex auto".
            interfaceCommands.addGeneralSubCommand("duplex " + committedObject.getDuplexType().toString().toLowerCase());
        }

    }

    @Override
    void generatePowerOverEthernetCliCommands(InterfaceCommands interfaceCommands,
                                              PhysicalInterface committedObject,
                                              PhysicalInterface deployedObject) {
        PowerOverEthernet deployedConfiguration = null == deployedObject ? null : deployedObject.getPowerOverEthernet();
        PowerOverEthernet committedConfiguration = null == committedObject ? null : committedObject.getPowerOverEthernet();
        // Only logs a warning; the generator then returns an empty list because one side is null,
        // so no PoE command is sent.
        if (committedConfiguration == null && deployedConfiguration != null) {
            // This should not happen
            logger.warn("Interface " + deployedObject.getHardwareName()
                    + " has null PowerOverEthernet committed settings while deployed object is not null");
        }
        List<String> powerOverEthernetCliCommands = PowerOverEthernetCliGenerator.generatePowerOverEthernetCliCommands(committedConfiguration, deployedConfiguration);
        powerOverEthernetCliCommands.forEach(interfaceCommands::addGeneralSubCommand);
    }

    @Override
    protected void generateDelta(InterfaceCommands interfaceCommands,
                                 PhysicalInterface committedEntity, PhysicalInterface deployedEntity,
                                 DeltaGenContext context) {
        // Skip the physical interface deployment when it is handled as part of an ether channel
        Object etherChannein = context.getParam().getCustomParam(ETHER_CHANNEL_ID);
        if (etherChannein != null) {
            return;
        }

        super.generateDelta(interfaceCommands, committedEntity, deployedEntity, context);
    }

    @Override
    protected List<CliCommand> generateIpClientCliCommands(PhysicalInterface committedEntity) {
        // For a passive interface the base generator is never called, so no IP client commands are
        // produced; otherwise the base result is returned unchanged.
        return isPassive(committedEntity)
                ? Collections.emptyList()
                : super.generateIpClientCliCommands(committedEntity);
    }

    @Override
    protected List<CliCommand> generateNoIpClientCommands(PhysicalInterface deployedEntity) {
        return isPassive(deployedEntity)
                ? Collections.emptyList()
                : super.generateNoIpClientCommands(deployedEntity);
    }

    private boolean isPassive(PhysicalInterface anInterface) {
        // A null interface counts as not passive, so the base generator handles it.
        return anInterface != null && anInterface.getMode() == InterfaceModeType.PASSIVE;
    }

}
