/*
 * Decides whether a remote access VPN update or delete should also regenerate group policy CLI,
 * delegating the generation itself to the parent class built with a RaVpnGroupPolicyCliGenerator.
 * Both paths compare against the state recorded before the operation, or the deployed entity when
 * the context has none. An update produces parent commands only when the outside FQDN changed, and
 * a delete only when an outside FQDN was configured. For a group policy, CLI generation is
 * reported as required only when it has no custom client profiles.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.DependencyChangePostCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.generator.ravpn.RaVpnGroupPolicyCliGenHelper;
import com.cisco.ngfw.onbox.cli.deployment.generator.ravpn.RaVpnGroupPolicyCliGenerator;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class RaVpnPostCliDelegate extends DependencyChangePostCliDelegate<RaVpn, RaVpnGroupPolicy> {

    public RaVpnPostCliDelegate() {
        super(new RaVpnGroupPolicyCliGenerator());
    }

    @Override
    public List<CliCommandContainer> getPostUpdateCommands(RaVpn committedEntity, RaVpn deployedEntity,
                                                           CrudDeltaGenContext context) {
        // The context's pre-operation entity is preferred, so the comparison uses what existed
        // just before this change rather than what is on the device.
        RaVpn previousEntityState = context.getEntityBeforeOperation()
                .map(RaVpn.class::cast)
                .orElse(deployedEntity);
        // Two null FQDNs count as equal, so no commands; a null FQDN becoming a set one, or the
        // reverse, yields the parent's update commands.
        List<CliCommandContainer> cliCommandContainers = isFqdnConfigurationChanged(previousEntityState, committedEntity)
                ? super.getPostUpdateCommands(committedEntity, deployedEntity, context)
                : Collections.emptyList();
        return cliCommandContainers;
    }

    @Override
    public List<CliCommandContainer> getPostDeleteCommands(RaVpn deployedEntity, CrudDeltaGenContext context) {
        RaVpn previousEntityState = context.getEntityBeforeOperation()
                .map(RaVpn.class::cast)
                .orElse(deployedEntity);
        // Without an outside FQDN in the previous state there is nothing FQDN-related to undo, so
        // the delete yields an empty list.
        boolean isFqdnConfigured = RaVpnGroupPolicyCliGenHelper.isRaVpnOutsideFqdnConfigured(previousEntityState);
        List<CliCommandContainer> cliCommandContainers = isFqdnConfigured
                ? super.getPostDeleteCommands(deployedEntity, context)
                : Collections.emptyList();
        return cliCommandContainers;
    }

    public List<Class<? extends RaVpn>> acceptsEntityTypes() {
        return ImmutableList.of(RaVpn.class);
    }

    public Class<RaVpnGroupPolicy> getDependentEntityType() {
        return RaVpnGroupPolicy.class;
    }


    @Override
    public boolean isCliGenerationRequired(RaVpnGroupPolicy committedEntity, RaVpnGroupPolicy deployedEntity) {
        // The committed policy wins; the deployed one is used when there is no committed one, as
        // on deletion.
        RaVpnGroupPolicy latestState = Optional.ofNullable(committedEntity).orElse(deployedEntity);
        boolean hasCustomProfiles = RaVpnGroupPolicyCliGenHelper.hasCustomClientProfiles(latestState);
        return !hasCustomProfiles;
    }

    private static boolean isFqdnConfigurationChanged(RaVpn previousEntityState, RaVpn committedEntity) {
        String previousFqdn = RaVpnGroupPolicyCliGenHelper.getOutsideFqdn(previousEntityState);
        String committedFqdn = RaVpnGroupPolicyCliGenHelper.getOutsideFqdn(committedEntity);
        return !StringUtils.equals(previousFqdn, committedFqdn);
    }
}
