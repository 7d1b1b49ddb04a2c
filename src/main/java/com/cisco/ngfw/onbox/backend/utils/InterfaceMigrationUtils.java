/*
 * Validates an interface migration request by resolving the source and destination uuids through
 * the configuration repository and running a fixed set of rule checks on the pair. Each failed
 * rule becomes a MessageData holding a template key and an empty argument array. The first
 * validate overload does the lookups and delegates to the second. The second combines
 * per-interface predicates (HA use, interface mode, EtherChannel membership, presence) with a
 * deployment-wide pending-changes check. The three collaborators are injected through the
 * constructor, and the class keeps no other state between calls.
 */
package com.cisco.ngfw.onbox.backend.utils;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceMigrationImmediate;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.utils.HAUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks whether traffic configuration may be moved from a source interface to a destination
 * interface.
 */
@Component
public class InterfaceMigrationUtils {

    ConfigurationEntityRepository configurationEntityRepository;
    HAUtils haUtils;
    protected DeploymentDataRepository deploymentDataRepository;

    @Autowired
    public InterfaceMigrationUtils(DeploymentDataRepository deploymentDataRepository, HAUtils haUtils,
                                   ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.haUtils = haUtils;
        this.deploymentDataRepository = deploymentDataRepository;
    }

    /**
     * The repository lookups may return null for unknown uuids; that case fails the instanceof
     * test below and yields the must-be-interfaces message.
     */
    public List<MessageData> validate(InterfaceMigrationImmediate entity, RepositoryParam param) {
        // Both ids are resolved with the same RepositoryParam that is then passed on, so the rule
        // checks query the same repository context as the lookups.
        AddressableNetworkInterface source = configurationEntityRepository
                .getObjectByUuid(AddressableNetworkInterface.class, entity.getSourceInterfaceId(), param);
        AddressableNetworkInterface destination = configurationEntityRepository
                .getObjectByUuid(AddressableNetworkInterface.class, entity.getDestinationInterfaceId(), param);

        return validate(source, destination, param);
    }

    /**
     * All failing rules are reported together, not just the first; an empty list means the
     * migration is allowed.
     */
    public List<MessageData> validate(ConfigEntity sourceEntity, ConfigEntity destinationEntity, RepositoryParam param) {
        // A null or non-interface entity on either side skips every rule and gets only the
        // must-be-interfaces message.
        if (sourceEntity instanceof AddressableNetworkInterface && destinationEntity instanceof AddressableNetworkInterface) {

            AddressableNetworkInterface source = (AddressableNetworkInterface) sourceEntity;
            AddressableNetworkInterface destination = (AddressableNetworkInterface) destinationEntity;

            // Templates accumulate in the order the checks run, which fixes the order of the
            // returned messages; for example, a diagnostic source with an absent destination
            // yields the Diagnostic message followed by DestinationMustBePresent.
            List<String> templates = new ArrayList();

            // Both interfaces go through one varargs call, so the HA configuration is read once
            // for the pair.
            if (anyUsedInHa(source, destination)) {
                templates.add("VAL.interfaceMigrateSourceAndDestinationCannotBeUsedInHa");
            }
            if (isDiagnostic(source) || isDiagnostic(destination)) {
                templates.add("VAL.interfaceMigrateSourceAndDestinationCannotBeDiagnostic");
            }
            if (isMemberOfBridgeGroup(source) || isMemberOfBridgeGroup(destination)) {
                templates.add("VAL.interfaceMigrateSourceAndDestinationCannotBeMembersOfBridgeGroupInterface");
            }
            // Unlike the mode-based checks, EtherChannel membership needs a repository query per
            // interface, which is why param is passed.
            if (isMemberOfEtherChannel(source, param) || isMemberOfEtherChannel(destination, param)) {
                templates.add("VAL.interfaceMigrateSourceAndDestinationCannotBeMembersOfEtherChannelInterface");
            }
            if (isMemberOfVlan(source) || isMemberOfVlan(destination)) {
                templates.add("VAL.interfaceMigrateSourceAndDestinationCannotBeMembersOfVlanInterface");
            }
            // Counting true values flags the case where exactly one side is passive; both passive
            // or neither passive passes.
            if (Stream.of(isPassive(source), isPassive(destination)).filter(Boolean::booleanValue).count() == 1) {
                templates.add("VAL.interfaceMigrateCannotMigrateBetweenPassiveAndNonPassive");
            }
            // Presence is required only of the destination; an absent source does not fail this
            // rule.
            if (!isPresent(destination)) {
                templates.add("VAL.interfaceMigrateDestinationMustBePresent");
            }
            // This rule depends on deployment state rather than on the two interfaces, so any
            // undeployed change blocks migration for every pair.
            if (anyPendingChanges(param)) {
                templates.add("DEPLOY.deployPendingChanges");
            }

            // Each template becomes a MessageData with an empty argument array.
            return templates.stream().map(template -> new MessageData(template, new String[]{})).collect(Collectors.toList());
        }
        // Returned as a mutable list so callers can add further messages.
        return new ArrayList<>(Arrays.asList(new MessageData("VAL.interfaceMigrateSourceAndDestinationMustBeInterfaces", new String[]{})));
    }

    public boolean anyPendingChanges(RepositoryParam param) {
        // The deployment record is always looked up under the fixed key "default".
        DeploymentData deploymentData = deploymentDataRepository.getEntity("default", param);
        // A missing deployment record counts as pending, so validation fails until a deployment
        // record exists with zero objects to deploy.
        if (Objects.isNull(deploymentData) || deploymentData.getNumberOfObjectsToDeploy() != 0) {
            return true;
        }
        return false;
    }

    public boolean anyUsedInHa(AddressableNetworkInterface... interfaces) {
        // The HA configuration is fetched on each call rather than cached, so the result follows
        // the current HA setup.
        Set<String> haUuids = haUtils.getInterfaceUuidsUsedInHA(haUtils.getHAConfiguration());
        // A null HA uuid set counts as no HA use; null interfaces are skipped.
        return haUuids != null && Stream.of(interfaces).anyMatch(intf -> intf != null && haUuids.contains(intf.getUuid()));
    }

    public boolean isDiagnostic(AddressableNetworkInterface intf) {
        // The diagnostic, bridge group, VLAN and passive checks all return false for null and for
        // interfaces that are not InterfaceBase, so such interfaces pass those rules.
        return intf instanceof InterfaceBase && ((InterfaceBase) intf).isManagementInterface();
    }

    public boolean isMemberOfBridgeGroup(AddressableNetworkInterface intf) {
        // Bridge group membership is judged from the interface mode alone, with no lookup of the
        // bridge group itself.
        return intf instanceof InterfaceBase && ((InterfaceBase) intf).getMode() == InterfaceModeType.BRIDGEGROUPMEMBER;
    }

    public boolean isMemberOfEtherChannel(AddressableNetworkInterface intf, RepositoryParam param) {
        // An interface counts as an EtherChannel member when any entity with an incoming
        // relationship to it is an EtherChannelInterface; a null interface returns false without
        // querying.
        return intf != null && configurationEntityRepository.getAllIncomingRelationships(AddressableNetworkInterface.class, intf.getUuid(), param).stream().anyMatch(configEntity -> configEntity instanceof EtherChannelInterface);
    }

    public boolean isMemberOfVlan(AddressableNetworkInterface intf) {
        // Membership in a VLAN is taken to mean the interface is in SWITCHPORT mode.
        return intf instanceof InterfaceBase && ((InterfaceBase) intf).getMode() == InterfaceModeType.SWITCHPORT;
    }

    public boolean isPassive(AddressableNetworkInterface intf) {
        return intf instanceof InterfaceBase && ((InterfaceBase) intf).getMode() == InterfaceModeType.PASSIVE;
    }

    /**
     * Only physical interfaces and subinterfaces carry a present flag; any other interface type,
     * including null, counts as present.
     */
    public boolean isPresent(AddressableNetworkInterface intf) {
        if (intf instanceof PhysicalInterface)
            return ((PhysicalInterface) intf).getPresent();

        if (intf instanceof SubInterface)
            return ((SubInterface) intf).getPresent();

        return true;
    }
}
