/*
 * Generates CLI for the internal certificates that site-to-site connection profiles reference for
 * IKEv1 or IKEv2 certificate authentication. For each profile UUID in either input map, the
 * profile is classed as created, deleted or changed, and a DeploymentDeltaGenContext is built on
 * the relevant side. Certificates are then gathered into two maps keyed by certificate UUID, the
 * deploying side read as latest entities and the deployed side as original entities. Guava's
 * Maps.difference compares the maps, and delete, create and update containers are emitted in that
 * order.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.InternalCertificateCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Not public, so only code in this package can build it; it shares the repository with every
 * context it creates.
 */
class SToSConnectionProfileInternalCertificateCliCommandGenerator {
    /**
     * Every DeploymentDeltaGenContext built here uses this one internal repository parameter.
     */
    private static final RepositoryParam REPOSITORY_PARAM = RepositoryParam.internal();
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final CliGenerator<InternalCertificate> generator;

    SToSConnectionProfileInternalCertificateCliCommandGenerator(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.generator = new InternalCertificateCliGenerator();
    }

    List<CliCommandContainer> generateVpnConnectionCliCommandContainers(Map<String, SToSConnectionProfile> deployedStosProfiles, Map<String, SToSConnectionProfile> deployingStosProfiles) {
        // A UUID missing from the deploying map falls back to its deployed profile, so that
        // profile sits on both sides and goes down the deleted or changed path, never the created
        // one.
        final Set<String> allEntitiesUuidSet = Sets.union(deployedStosProfiles.keySet(), deployingStosProfiles.keySet());
        final List<CliCommandContainer> cliCommandContainersResult = new ArrayList<>();
        for (String uuid : allEntitiesUuidSet) {
            final SToSConnectionProfile deployedEntity = deployedStosProfiles.get(uuid);
            final SToSConnectionProfile deployingOrDeployedEntity = deployingStosProfiles.getOrDefault(uuid, deployedEntity);
            cliCommandContainersResult.addAll(generateCliCommands(deployingOrDeployedEntity, deployedEntity));
        }
        return cliCommandContainersResult;
    }

    private List<CliCommandContainer> generateCliCommands(SToSConnectionProfile deployingProfile, SToSConnectionProfile deployedProfile) {
        // Created means no deployed profile exists, so only the deploying side is collected and
        // every referenced certificate ends up as a create container.
        if (isEntityWasCreated(deployingProfile, deployedProfile)) {
            return generateCommandsForSToSConnectionProfile(deployingProfile, null, getDeltaGenContextFor(deployingProfile));
        }
        // Checked after the created case, so a deployed profile is always present here; only the
        // deployed side is collected, making every referenced certificate a delete container.
        if (isEntityWasDeleted(deployingProfile)) {
            return generateCommandsForSToSConnectionProfile(null, deployedProfile, getDeltaGenContextFor(deployedProfile));
        }
        // A changed profile is collected on both sides, with the context built on the deploying
        // profile.
        return generateCommandsForSToSConnectionProfile(deployingProfile, deployedProfile, getDeltaGenContextFor(deployingProfile));
    }

    private static boolean isEntityWasDeleted(SToSConnectionProfile deployingProfile) {
        // Deletion is read from the deploying profile's predecessor action, not from its absence
        // in the deploying map.
        return deployingProfile != null && deployingProfile.getPredecessor() != null && deployingProfile.getPredecessor().getAction() == ActionType.DEL;
    }

    private static boolean isEntityWasCreated(SToSConnectionProfile deployingProfile, SToSConnectionProfile deployedProfile) {
        return deployingProfile != null && deployedProfile == null;
    }

    private DeltaGenContext getDeltaGenContextFor(SToSConnectionProfile profile) {
        return new DeploymentDeltaGenContext(profile, configurationEntityRepository, REPOSITORY_PARAM);
    }

    private static void collectReferencedInternalCertObjects(final SToSConnectionProfile deployingProfile,
                                                             final SToSConnectionProfile deployedProfile,
                                                             DeltaGenContext context,
                                                             final Map<String, InternalCertificate> uuidToObjMapDeploying,
                                                             final Map<String, InternalCertificate> uuidToObjMapDeployed) {

        if (deployingProfile != null) {
            updateDeployingOrDeployedMapWithIkeCertUUID(deployingProfile, uuidToObjMapDeploying, context, true);
        }

        if (deployedProfile != null) {
            updateDeployingOrDeployedMapWithIkeCertUUID(deployedProfile, uuidToObjMapDeployed, context, false);
        }
    }

    private static void updateDeployingOrDeployedMapWithIkeCertUUID(final SToSConnectionProfile deployingOrDeployedProfile,
                                                                    final Map<String, InternalCertificate> deployingOrDeployedMap,
                                                                    DeltaGenContext context, boolean isForDeploying) {
        final boolean isIkev1Enabled = deployingOrDeployedProfile.getIkev1Enabled();
        final SToSConnectionProfile.AuthMethod ikev1AuthMethod = deployingOrDeployedProfile.getIkev1AuthMethod();
        final boolean isIkev2Enabled = deployingOrDeployedProfile.getIkev2Enabled();
        final SToSConnectionProfile.AuthMethod ikev2AuthMethod = deployingOrDeployedProfile.getIkev2AuthMethod();

        // A certificate is only looked up when the IKE version is enabled and uses certificate
        // auth; the ID certificate reference is then dereferenced without a null check, so such a
        // profile must carry one.
        if (isIkev1Enabled && ikev1AuthMethod == SToSConnectionProfile.AuthMethod.CERTIFICATE) {
            // Deploying lookups read the latest entity and deployed lookups the original one, so
            // the same UUID can resolve to different certificate versions on the two sides.
            final InternalCertificate deployedIkev1Cert = isForDeploying
                    ? context.fetchLatestEntity(InternalCertificate.class, deployingOrDeployedProfile.getIkev1IDCertificate().getUuid())
                    : context.fetchOriginalEntity(InternalCertificate.class, deployingOrDeployedProfile.getIkev1IDCertificate().getUuid());
            // A certificate the context cannot resolve is skipped; keying by certificate UUID
            // means one certificate used by both IKEv1 and IKEv2 appears once.
            if (deployedIkev1Cert != null) {
                deployingOrDeployedMap.put(deployedIkev1Cert.getUuid(), deployedIkev1Cert);
            }
        }

        if (isIkev2Enabled && ikev2AuthMethod == SToSConnectionProfile.AuthMethod.CERTIFICATE) {
            final InternalCertificate deployedIkev2Cert = isForDeploying
                    ? context.fetchLatestEntity(InternalCertificate.class, deployingOrDeployedProfile.getIkev2IDCertificate().getUuid())
                    : context.fetchOriginalEntity(InternalCertificate.class, deployingOrDeployedProfile.getIkev2IDCertificate().getUuid());
            if (deployedIkev2Cert != null) {
                deployingOrDeployedMap.put(deployedIkev2Cert.getUuid(), deployedIkev2Cert);
            }
        }
    }

    private CliCommandContainer negateObjectFromLina(InternalCertificate deployedEntity, DeltaGenContext context) {
        final List<CliCommand> deltaCommands = generator.generateDeleteCliCommands(deployedEntity, context);
        // The container is keyed by the certificate UUID, not by the profile that referenced it.
        return CliCommandContainer.newDeleteCliCommandContainer(deployedEntity.getUuid(), deltaCommands);
    }

    private CliCommandContainer createObjectInLina(InternalCertificate deployingEntity, DeltaGenContext context) {
        final List<CliCommand> cliCommands = generator.generateCreateCliCommands(deployingEntity, context);
        return CliCommandContainer.newCreateCliCommandContainer(deployingEntity.getUuid(), cliCommands);
    }

    private CliCommandContainer updateObjectInLina(InternalCertificate deployingEntity, InternalCertificate deployedEntity, boolean shouldGenerateUpdateCli, DeltaGenContext context) {
        // Full create commands are always built; when no update CLI is wanted, the delta list is
        // left empty.
        final List<CliCommand> fullCommands = generator.generateCreateCliCommands(deployingEntity, context);
        if (!shouldGenerateUpdateCli) {
            return CliCommandContainer.newUpdateCliCommandContainer(deployingEntity.getUuid(), fullCommands, Collections.emptyList());
        }
        final List<CliCommand> deltaCommands;
        // A deployed certificate allows a true delta; without one, the full commands also serve as
        // the delta.
        if (Objects.nonNull(deployedEntity)) {
            deltaCommands = generator.generateUpdateCliCommands(deployingEntity, deployedEntity, context);
        } else {
            deltaCommands = fullCommands;
        }
        return CliCommandContainer.newUpdateCliCommandContainer(deployingEntity.getUuid(), fullCommands, deltaCommands);
    }

    private List<CliCommandContainer> generateCommandsForSToSConnectionProfile(SToSConnectionProfile deployingEntity, SToSConnectionProfile deployedEntity, DeltaGenContext context) {
        // Insertion order is kept, so an IKEv1 certificate is handled before an IKEv2 one within
        // each group.
        final Map<String, InternalCertificate> deployingObjectsMap = new LinkedHashMap<>();
        final Map<String, InternalCertificate> deployedObjectsMap = new LinkedHashMap<>();
        collectReferencedInternalCertObjects(deployingEntity, deployedEntity, context, deployingObjectsMap, deployedObjectsMap);
        return generateCommands(deployingObjectsMap, deployedObjectsMap, context);
    }

    private List<CliCommandContainer> generateCommands(Map<String, InternalCertificate> deployingObjectsMap, Map<String, InternalCertificate> deployedObjectsMap, DeltaGenContext context) {
        final List<CliCommandContainer> commandContainers = new ArrayList<>();
        // Left is deployed and right is deploying, compared by entity equality; deployed {A}
        // against deploying {A changed, B} gives nothing removed, B added and A differing.
        final MapDifference<String, ConfigEntity> entityMapDifference = Maps.difference(deployedObjectsMap, deployingObjectsMap);
        final Map<String, ConfigEntity> added = entityMapDifference.entriesOnlyOnRight();
        final Map<String, ConfigEntity> removed = entityMapDifference.entriesOnlyOnLeft();
        final Map<String, MapDifference.ValueDifference<ConfigEntity>> common = entityMapDifference.entriesDiffering();

        // Removals run before additions and updates; certificates equal on both sides produce no
        // container.
        for (String ownerUuid : removed.keySet()) {
            commandContainers.add(negateObjectFromLina(deployedObjectsMap.get(ownerUuid), context));
        }
        for (String ownerUuid : added.keySet()) {
            commandContainers.add(createObjectInLina(deployingObjectsMap.get(ownerUuid), context));
        }
        for (String ownerUuid : common.keySet()) {
            final InternalCertificate deployingEntity = deployingObjectsMap.get(ownerUuid);
            final InternalCertificate deployedEntity = deployedObjectsMap.get(ownerUuid);
            // Only a certificate in DEPLOYING state gets delta commands; other differing
            // certificates get full commands with an empty delta.
            boolean shouldGenerateUpdateCli = deployingEntity.getObjectState() == ObjectState.DEPLOYING;
            commandContainers.add(updateObjectInLina(deployingEntity, deployedEntity, shouldGenerateUpdateCli, context));
        }
        return commandContainers;
    }
}
