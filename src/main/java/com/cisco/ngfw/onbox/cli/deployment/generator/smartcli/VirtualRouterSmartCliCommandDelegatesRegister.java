/*
 * Registers the virtual-router-aware CLI generator delegates with the shared line resolver, each
 * under its path key. Registration runs inside the constructor, so it happens once, when Spring
 * creates this component, after the resolver has been injected. Every key gets its own new
 * delegate instance, and paired keys map to the same delegate class.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualRouterSmartCliCommandDelegatesRegister {

    /**
     * Set once in the constructor and used only for registration.
     */
    private CrudSmartCliLineResolver cliLineResolver;

    @Autowired
    public VirtualRouterSmartCliCommandDelegatesRegister(CrudSmartCliLineResolver cliLineResolver) {
        this.cliLineResolver = cliLineResolver;
        registerVRFBasedSmartCliGenerators();
    }

    private void registerVRFBasedSmartCliGenerators() {
        cliLineResolver.registerDelegate(
            "/ospf",
            new OSPFWithVirtualRouterCommandGeneratorDelegate()
        );
        // Both log-neighbor-changes keys use the same delegate class, whose output depends on the
        // prefix it is given and on the hardware profile property.
        cliLineResolver.registerDelegate(
            "/bgpLogNeighborChanges",
            new BGPSettingAutoAssignCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
                "/noBgpLogNeighborChanges",
                new BGPSettingAutoAssignCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
            "/addressFamilyIpv4",
            new BGPWithVirtualRouterCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
            "/bgpGeneralSettingsRouterId",
            new BGPSettingRouterIdCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
            "/bgpRouterId",
            new BGPRouterIdCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
            "/bgpGeneralSettingsScanTime",
            new BGPSettingScanTimeCommandGeneratorDelegate()
        );
        // For this pair of keys, the enable form or the "no" form comes from the settings flag,
        // not from the key.
        cliLineResolver.registerDelegate(
            "/nobgpGSNexthopTriggerEnable",
            new BGPSettingNexthopTriggerEnableCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
            "/bgpGSNexthopTriggerEnable",
            new BGPSettingNexthopTriggerEnableCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
            "/bgpGSNexthopTriggerDelay",
            new BGPSettingNexthopTriggerDelayCommandGeneratorDelegate()
        );
        cliLineResolver.registerDelegate(
            "/bgpGeneralSettingsAggregateTimer",
            new BGPSettingAggregateTimerCommandGeneratorDelegate()
        );
    }
}
