/*
 * Gathers the AnyConnect client profiles and local address pools referenced by a remote-access VPN
 * group policy, and adds extra delete commands to the delegate's output. generateCliCommands takes
 * the base delegate's containers and appends, for each policy in allEntities, one delete container
 * of negate commands for the inline default client profile, built by RaVpnGroupPolicyCliGenHelper.
 * The create, update and delete hooks fill the deploying and deployed maps in the same way as the
 * other RaVpn delegates. Client profiles are collected only when the helper reports custom
 * profiles for the policy.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.generator.ravpn.RaVpnGroupPolicyCliGenHelper;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OnDeployment CLI Generation Delegate for RAVPN Group Policy.
 * This class identifies the entities to be created, deleted or updated referenced through a
 * RaVpnGroupPolicy.
 *
 */
@Component
public class RaVpnGroupPolicyOnDeploymentCliDelegate extends BaseRaVpnOnDeploymentCliDelegate<RaVpnGroupPolicy> {

    @Autowired
    public RaVpnGroupPolicyOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    /**
     * The class's simple name is used as the owner both inside the helper's commands and on each
     * delete container, so these commands carry this delegate as their owner.
     */
    private static final String OWNER_UUID = RaVpnGroupPolicyOnDeploymentCliDelegate.class.getSimpleName();

    @Override
    List<CliCommandContainer> generateCliCommands(
                                                List<RaVpnGroupPolicy> allEntities,
                                                Map<String, RaVpnGroupPolicy> deployingEntities,
                                                Map<String, RaVpnGroupPolicy> deployedEntities) {
        // The base containers come first and the negate containers are appended after them; addAll
        // requires the base to return a modifiable list.
        List<CliCommandContainer> resultCliCommands = super.generateCliCommands(allEntities, deployingEntities, deployedEntities);
        // This runs over every policy in allEntities, not only the ones being deployed or removed.
        List<CliCommandContainer> cliCommandContainers = generateTheNegateCommandsForTheDefaultClientProfileFile(allEntities);
        resultCliCommands.addAll(cliCommandContainers);
        return resultCliCommands;
    }

    /**
     * RaVpn profiles may reference certain objects. This method will get those referenced objects
     * and add them to be processed if they are to be created.
     */
    @Override
    void collectObjectsToCreate(RaVpnGroupPolicy committedEntity, EntitiesContainer container, DeltaGenContext context) {
        // A new policy has no deployed version, so only the deploying map receives client
        // profiles.
        collectReferencedClientProfiles(committedEntity, null, container, context);

        collectAddressPools(committedEntity.getIpv4LocalAddressPool(), container.getDeployingObjectsMap(), true);
        collectAddressPools(committedEntity.getIpv6LocalAddressPool(), container.getDeployingObjectsMap(), true);
    }

    @Override
    void collectObjectsToUpdate(RaVpnGroupPolicy committedEntity, RaVpnGroupPolicy deployedEntity,
            EntitiesContainer container, DeltaGenContext context) {
        // Each map gets the client profiles of its own version of the policy, so profiles that
        // were dropped or added show up on only one side.
        collectReferencedClientProfiles(committedEntity, deployedEntity, container, context);

        collectAddressPools(committedEntity.getIpv4LocalAddressPool(), container.getDeployingObjectsMap(), true);
        collectAddressPools(deployedEntity.getIpv4LocalAddressPool(), container.getDeployedObjectsMap(), false);

        collectAddressPools(committedEntity.getIpv6LocalAddressPool(), container.getDeployingObjectsMap(), true);
        collectAddressPools(deployedEntity.getIpv6LocalAddressPool(), container.getDeployedObjectsMap(), false);
    }

    /**
     * Referenced client profiles and address pools are added to the deployed map on delete.
     */
    @Override
    void collectObjectsToDelete(RaVpnGroupPolicy deployedEntity, EntitiesContainer container, DeltaGenContext context) {
        // The null deploying argument limits collection to the deployed map.
        collectReferencedClientProfiles(null, deployedEntity, container, context);

        collectAddressPools(deployedEntity.getIpv4LocalAddressPool(), container.getDeployedObjectsMap(), false);
        collectAddressPools(deployedEntity.getIpv6LocalAddressPool(), container.getDeployedObjectsMap(), false);
    }

    @Override
    Class<RaVpnGroupPolicy> getEntityType() {
        return RaVpnGroupPolicy.class;
    }

    /**
     * Each policy is resolved through the base's resolveEntity with a false flag, and each yields
     * a one-element list, so three policies give three delete containers after flattening.
     */
    private List<CliCommandContainer> generateTheNegateCommandsForTheDefaultClientProfileFile(List<RaVpnGroupPolicy> allEntities) {

        return allEntities
                .stream()
                .map(policy -> resolveEntity(RaVpnGroupPolicy.class, policy, false))
                .map(this::generateNegateDefaultClientProfileLines)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private List<CliCommandContainer> generateNegateDefaultClientProfileLines(RaVpnGroupPolicy raVpnGroupPolicy) {
        // The delta context is looked up for each policy rather than passed in, because the stream
        // starts from the policy list alone.
        DeltaGenContext context = getDeltaGenContextFor(raVpnGroupPolicy);
        List<CliCommand> deltaCliCommands = RaVpnGroupPolicyCliGenHelper.generateNegateInLineDefaultClientProfile(raVpnGroupPolicy, context, OWNER_UUID);
        return Lists.newArrayList(
                CliCommandContainer.newDeleteCliCommandContainer(
                        OWNER_UUID,
                        deltaCliCommands));
    }

    /**
     * For each non-null side, fetches the policy from the context and adds each client profile it
     * lists, fetched again by UUID, to that side's map. The custom-profile check is made on the
     * argument passed in, while the loop walks the profiles of the fetched policy.
     */
    private void collectReferencedClientProfiles(RaVpnGroupPolicy deployingGroupPolicy,
                                            RaVpnGroupPolicy deployedGroupPolicy,
                                            EntitiesContainer container, DeltaGenContext context) {
        if (deployingGroupPolicy != null) {
            RaVpnGroupPolicy deployingPolicy = context.fetchLatestEntity(RaVpnGroupPolicy.class, deployingGroupPolicy.getUuid());
            if (RaVpnGroupPolicyCliGenHelper.hasCustomClientProfiles(deployingGroupPolicy)) {
                for (ConfigEntity p : deployingPolicy.getClientProfiles()) {
                    p = context.fetchLatestEntity(AnyConnectClientProfile.class, p.getUuid());
                    // A profile the context does not return is skipped, so the map never receives
                    // a null value.
                    if (p != null) {
                        container.getDeployingObjectsMap().put(p.getUuid(), p);
                    }
                }
            }
        }
        if (deployedGroupPolicy != null) {
            RaVpnGroupPolicy deployedPolicy = context.fetchOriginalEntity(RaVpnGroupPolicy.class, deployedGroupPolicy.getUuid());
            if (RaVpnGroupPolicyCliGenHelper.hasCustomClientProfiles(deployedGroupPolicy)) {
                for (ConfigEntity p : deployedPolicy.getClientProfiles()) {
                    p = context.fetchOriginalEntity(AnyConnectClientProfile.class, p.getUuid());
                    if (p != null) {
                        container.getDeployedObjectsMap().put(p.getUuid(), p);
                    }
                }
            }
        }
    }
}
