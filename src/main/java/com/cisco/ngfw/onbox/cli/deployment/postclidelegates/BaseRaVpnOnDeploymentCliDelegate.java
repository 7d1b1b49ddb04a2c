/*
 * Base for deployment delegates that produce CLI for objects referenced by entities of one type T.
 * The public entry point loads every T and splits them by uuid into DEPLOYING and DEPLOYED maps.
 * For each uuid it asks the subclass to collect referenced objects to create, update or delete
 * into an EntitiesContainer keyed by owner uuid. The container's two maps are then compared:
 * owners found only among deployed objects are negated first, owners found only among deploying
 * objects are created next, and owners in both are updated last. The command generator for each
 * object is chosen from its model class.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.generator.RealmCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.ravpn.DuoLDAPIdentitySourceCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.ravpn.RadiusIdentitySourceGroupCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.InternalCertificateCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.AddressPoolCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.AnyConnectClientProfileCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.AnyConnectPackageFileCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.LdapAttributeMapCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.SAMLServerCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DuoLDAPIdentitySource;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.SAMLServer;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMap;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class BaseRaVpnOnDeploymentCliDelegate<T extends ConfigEntity> extends OnDeploymentCliDelegate {

    /**
     * Shared by the initial load and by every DeploymentDeltaGenContext this class builds, so both
     * see the same reference depth.
     */
    final static private RepositoryParam<?> REPOSITORY_PARAM = RepositoryParam.internal()
            .numRefLevels(2);

    BaseRaVpnOnDeploymentCliDelegate(final ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    @Override
    public final List<CliCommandContainer> generateCliCommands() {
        final List<T> allEntities = getAllEntitiesOfType(getEntityType(), REPOSITORY_PARAM);
        // Collectors.toMap throws IllegalStateException if two entities in the same state share a
        // uuid; the resulting HashMaps have no defined key order.
        final Map<String, T> deployingEntities = getEntitiesWithState(allEntities, ObjectState.DEPLOYING).stream()
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));
        final Map<String, T> deployedEntities = getEntitiesWithState(allEntities, ObjectState.DEPLOYED).stream()
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));
        return generateCliCommands(allEntities, deployingEntities, deployedEntities);
    }


    abstract void collectObjectsToCreate(final T committedEntity,
                                         final EntitiesContainer container,
                                         final DeltaGenContext context);

    abstract void collectObjectsToUpdate(final T deployingEntity, final T deployedEntity,
                                         final EntitiesContainer container,
                                         final DeltaGenContext context);

    abstract void collectObjectsToDelete(final T deployedEntity,
                                         final EntitiesContainer container,
                                         final DeltaGenContext context);

    /**
     * Package-private hook that subclasses may override; this version ignores allEntities and
     * works only from the two state maps.
     */
    List<CliCommandContainer> generateCliCommands(final List<T> allEntities,
                                                  final Map<String, T> deployingEntities,
                                                  final Map<String, T> deployedEntities) {

        return generateCliCommandsForReferencedObjects(deployingEntities, deployedEntities);
    }


    private List<CliCommandContainer> generateCliCommandsForReferencedObjects(final Map<String, T> deployingEntities,
                                                                              final Map<String, T> deployedEntities) {

        // Sets.union is a view that yields each uuid once, so an entity present in both states is
        // visited a single time.
        final Set<String> allEntitiesUuidSet = Sets.union(deployedEntities.keySet(), deployingEntities.keySet());
        final EntitiesContainer container = EntitiesContainer.createEntitiesContainer();
        for (String uuid : allEntitiesUuidSet) {
            final T deployedEntity = deployedEntities.get(uuid);
            // Prefers the pending DEPLOYING version of an entity and falls back to the deployed
            // one when nothing is pending.
            final T deployingOrDeployedEntity = deployingEntities.getOrDefault(uuid, deployedEntity);
            final DeltaGenContext context = getDeltaGenContextFor(deployingOrDeployedEntity);
            // Example: a uuid only in the deploying map has no deployed entity and goes to create.
            // A uuid only in the deployed map reaches the checks below with the same object as
            // both versions.
            if (deployedEntity == null) {
                collectObjectsToCreate(deployingOrDeployedEntity, container, context);
                continue;
            }

            // A delete is detected only through the predecessor's action; a null predecessor falls
            // through to update.
            if (deployingOrDeployedEntity.getPredecessor() != null
                    && ActionType.DEL.equals(deployingOrDeployedEntity.getPredecessor().getAction())) {
                collectObjectsToDelete(deployedEntity, container, context);
                continue;
            }

            collectObjectsToUpdate(deployingOrDeployedEntity, deployedEntity, container, context);
        }

        return generateCommandsForObjects(container);
    }

    abstract Class<T> getEntityType();

    <E extends ConfigEntity> DeltaGenContext getDeltaGenContextFor(E deployingOrDeployedEntity) {
        // Every context built here uses the shared repository parameter, so generators see
        // references at the same depth as the initial load.
        return new DeploymentDeltaGenContext(deployingOrDeployedEntity, configurationEntityRepository,
                REPOSITORY_PARAM);
    }

    void collectAddressPools(final Collection<NetworkObject> addressPools, final Map<String, ConfigEntity> mapEntities,
                                     final boolean isDeploying) {

        // Null or empty input returns without touching mapEntities.
        if (addressPools == null || addressPools.isEmpty()) {
            return;
        }

        for (NetworkObject nw : addressPools) {
            // resolveEntity receives isDeploying; a null result drops that pool.
            nw = resolveEntity(NetworkObject.class, nw, isDeploying);

            if (nw == null) {
                continue;
            }

            // Keys by the owner uuid derived by AddressPoolCliGenerator, so a deploying and a
            // deployed version of one pool meet under the same key; a later pool with the same key
            // overwrites the earlier one.
            final String ownerUuid = AddressPoolCliGenerator.getOwnerUuid(nw.getUuid());
            mapEntities.put(ownerUuid, nw);
        }
    }

    private List<CliCommandContainer> generateCommandsForObjects(final EntitiesContainer container) {
        final List<CliCommandContainer> commandContainers = new ArrayList<>();
        // LinkedHashSet keeps the deployed-map order, so update commands follow the order in which
        // owners were collected.
        final Set<String> commonUuidList = new LinkedHashSet<>(container.getDeployingObjectsMap().size());
        // First add negation commands
        for (String ownerUuid : container.getDeployedObjectsMap().keySet()) {
            // Example: deployed {A, B} and deploying {B, C} give a negate container for A, a
            // create container for C, then an update container for B.
            if (!container.getDeployingObjectsMap().containsKey(ownerUuid)) {
                commandContainers.add(negateObjectFromLina(ownerUuid, container.getDeployedObjectsMap().get(ownerUuid)));
            } else {
                commonUuidList.add(ownerUuid);
            }
        }

        // Add create commands
        for (String ownerUuid : container.getDeployingObjectsMap().keySet()) {
            if (!commonUuidList.contains(ownerUuid)) {
                commandContainers.add(createObjectInLina(ownerUuid, container.getDeployingObjectsMap().get(ownerUuid)));
            }
        }

        // Add update commands after delete and create
        for (String ownerUuid : commonUuidList) {
            final ConfigEntity deployingEntity = container.getDeployingObjectsMap().get(ownerUuid);
            final ConfigEntity deployedEntity = container.getDeployedObjectsMap().get(ownerUuid);
            // Only the deploying side decides whether delta CLI is produced; the deployed entity
            // is not inspected.
            final boolean shouldGenerateUpdateCli = shouldGenerateUpdateCLI(deployingEntity);
            commandContainers
                    .add(updateObjectInLina(ownerUuid, deployingEntity, deployedEntity, shouldGenerateUpdateCli));
        }
        return commandContainers;
    }

    private boolean shouldGenerateUpdateCLI(final ConfigEntity entity) {

        Preconditions.checkNotNull(entity);

        // Example: a RadiusIdentitySourceGroup in DEPLOYED state with one member source in
        // DEPLOYING returns true; with no member sources it returns false.
        boolean isEntityModified = entity.getObjectState() == ObjectState.DEPLOYING;

        // For RadiusIdentitySourceGroup when RadiusIdentitySource is updated, then state of RadiusIdentitySourceGroup
        // is not changed, so we need to check the individual RadiusIdentitySource state to know if any modification
        // has happened.
        if (!isEntityModified) {
            if (entity instanceof RadiusIdentitySourceGroup) {
                final List<RadiusIdentitySource> radiusIdentitySources = ((RadiusIdentitySourceGroup) entity)
                        .getRadiusIdentitySources();
                if (radiusIdentitySources == null || radiusIdentitySources.isEmpty()) {
                    return false;
                }
                for (RadiusIdentitySource src : radiusIdentitySources) {
                    if (src.getObjectState() == ObjectState.DEPLOYING) {
                        isEntityModified = Boolean.TRUE;
                        break;
                    }
                }
            } else if (entity instanceof SAMLServer) {
                // A SAML server's own state is not used once it is not DEPLOYING; the result comes
                // entirely from the VPN check.
                return isSAMLServerModified((SAMLServer) entity);
            }
        }
        return isEntityModified;
    }

    /**
     * Reads the first RaVpn returned by the listing, uses that entry only for its uuid, and
     * reloads it by uuid before checking its state and its outside interface's state.
     */
    private boolean isSAMLServerModified(SAMLServer samlServer) {
        final DeltaGenContext context = getDeltaGenContextFor(samlServer);

        final ConfigurationEntityRepository repo = context.getConfigurationEntityRepository();
        final EntityList<RaVpn> allVpns = repo.getAll(RaVpn.class, new RepositoryParam());
        final List<RaVpn> raVpnList = allVpns.getEntities();
        final RaVpn raVpnSmall = raVpnList.get(0);
        RaVpn raVpn = repo.getObjectByUuid(RaVpn.class, raVpnSmall.getUuid(), new RepositoryParam());
        return raVpn.getObjectState() == ObjectState.DEPLOYING
                || raVpn.getVpnGatewaySettings().getOutsideInterface().getObjectState() == ObjectState.DEPLOYING;
    }

    private CliCommandContainer createObjectInLina(final String ownerUuid, final ConfigEntity committedEntity) {
        // The generator is used through the raw CliGenerator type, so the entity is passed
        // unchecked and must match the class chosen by newCliGenerator.
        final CliGenerator cliGen = newCliGenerator(committedEntity.getClass());
        final DeltaGenContext context = new DeploymentDeltaGenContext(committedEntity, configurationEntityRepository,
                REPOSITORY_PARAM);
        final List<CliCommand> cliCommands = cliGen.generateCreateCliCommands(committedEntity, context);
        return CliCommandContainer.newCreateCliCommandContainer(ownerUuid, cliCommands);
    }

    private CliCommandContainer updateObjectInLina(final String ownerUuid, final ConfigEntity committedEntity,
                                                   final ConfigEntity deployedEntity, final boolean shouldGenerateUpdateCli) {
        final CliGenerator cliGen = newCliGenerator(committedEntity.getClass());
        final DeltaGenContext context = getDeltaGenContextFor(committedEntity);

        // Full create commands are always produced; when no update is needed the container gets
        // them with an empty delta list.
        final List<CliCommand> fullCommands = cliGen.generateCreateCliCommands(committedEntity, context);
        if (!shouldGenerateUpdateCli) {
            return CliCommandContainer.newUpdateCliCommandContainer(ownerUuid, fullCommands, Collections.emptyList());
        }

        final List<CliCommand> deltaCommands;
        // With a deployed counterpart the generator's update output becomes the delta; without one
        // the full command list doubles as the delta.
        if (Objects.nonNull(deployedEntity)) {
            deltaCommands = cliGen.generateUpdateCliCommands(committedEntity, deployedEntity, context);
        } else {
            deltaCommands = fullCommands;
        }
        return CliCommandContainer.newUpdateCliCommandContainer(ownerUuid, fullCommands, deltaCommands);
    }

    private CliCommandContainer negateObjectFromLina(final String ownerUuid, final ConfigEntity deployedEntity) {
        final CliGenerator cliGen = newCliGenerator(deployedEntity.getClass());
        DeltaGenContext context = getDeltaGenContextFor(deployedEntity);

        // Only delete commands are produced here, and they are computed from the deployed version
        // of the object.
        final List<CliCommand> deltaCommands = cliGen.generateDeleteCliCommands(deployedEntity, context);
        return CliCommandContainer.newDeleteCliCommandContainer(ownerUuid, deltaCommands);
    }

    /**
     * Checks run top to bottom and the first isAssignableFrom match wins, so a class matching two
     * entries gets the earlier generator. Any other class throws IllegalStateException, which
     * aborts the whole command generation.
     */
    private CliGenerator newCliGenerator(Class<? extends ConfigEntity> entityClass) {
        if (InternalCertificate.class.isAssignableFrom(entityClass)) {
            return new InternalCertificateCliGenerator();
        } else if (LdapAttributeMap.class.isAssignableFrom(entityClass)) {
            return new LdapAttributeMapCliGenerator();
        } else if (LDAPRealm.class.isAssignableFrom(entityClass)) {
            return new RealmCliGenerator<>();
        } else if (RadiusIdentitySourceGroup.class.isAssignableFrom(entityClass)) {
            return new RadiusIdentitySourceGroupCliGenerator();
        } else if (AnyConnectPackageFile.class.isAssignableFrom(entityClass)) {
            return new AnyConnectPackageFileCliGenerator();
        } else if (NetworkObject.class.isAssignableFrom(entityClass)) {
            return new AddressPoolCliGenerator();
        } else if (AnyConnectClientProfile.class.isAssignableFrom(entityClass)) {
            return new AnyConnectClientProfileCliGenerator();
        } else if (DuoLDAPIdentitySource.class.isAssignableFrom(entityClass)) {
            return new DuoLDAPIdentitySourceCliGenerator<>();
        } else if (SAMLServer.class.isAssignableFrom(entityClass)) {
            return new SAMLServerCliGenerator();
        } else {
            throw new IllegalStateException("Cannot find CLI generator for model class " + entityClass.getName());
        }
    }

    /**
     * Holds the objects collected for one run, keyed by owner uuid. The LinkedHashMaps keep
     * insertion order, which fixes the order of create and negate commands, and the getters return
     * the live maps that the collect methods fill.
     */
    static class EntitiesContainer {

        private final Map<String, ConfigEntity> deployingObjectsMap = new LinkedHashMap<>();
        private final Map<String, ConfigEntity> deployedObjectsMap = new LinkedHashMap<>();

        static EntitiesContainer createEntitiesContainer() {
            return new EntitiesContainer();
        }

        Map<String, ConfigEntity> getDeployingObjectsMap() {
            return deployingObjectsMap;
        }

        Map<String, ConfigEntity> getDeployedObjectsMap() {
            return deployedObjectsMap;
        }
    }
}
