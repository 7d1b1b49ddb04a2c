/*
 * Spring bean, active only under the two listed profiles, that specializes the shared interface
 * generator for VlanInterface. Every behavior is inherited, and the constructor only hands its
 * injected collaborators to the base class.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cli.deployment.generator.interfaces.InterfaceBaseCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.interfaces.InterfaceFeatureCliGenerator;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Generates CLI commands for VLAN interface objects on westminster platforms.
 */
@Profile({"westminster-desktop-platform", "test"})
@Component
public class VlanInterfaceCliGenerator extends InterfaceBaseCliGenerator<VlanInterface> {

    // Spring injects every InterfaceFeatureCliGenerator bean into the list. Under the same
    // profiles that includes SwitchPortConfigCliGenerator, so it is among the feature generators
    // passed to the base class.
    @Autowired
    public VlanInterfaceCliGenerator(
            List<InterfaceFeatureCliGenerator> interfaceFeatureCliGenerators,
            SystemInformationRepository systemInformationRepository,
            PlatformFeaturesUtils platformFeaturesUtils) {
        super(interfaceFeatureCliGenerators, systemInformationRepository, platformFeaturesUtils);
    }
}
