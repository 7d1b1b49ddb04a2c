/*
 * Gathers the objects that remote-access VPN entities point at (server certificates, identity
 * sources, AnyConnect package files, address-pool network objects and client profiles) and emits
 * CLI for those objects as a set. For each visited RaVpn, RaVpnConnectionProfile or
 * RaVpnGroupPolicy pair, inspectDeployingAndDeployedEntityPair resolves both sides through the
 * DeltaCliRuntime and adds the referenced objects to one of two UUID-keyed maps kept in the
 * runtime's cached data: one for the deploying side and one for the deployed side.
 * postCliGenAction later reads the same two maps and compares their keys. UUIDs only on the
 * deployed side get delete CLI, UUIDs only on the deploying side get create CLI, and shared UUIDs
 * get edit CLI when the object or a RADIUS group member is in DEPLOYING state. The inspect calls
 * must therefore run before postCliGenAction on the same runtime; with no inspect calls both maps
 * are empty and no CLI is produced.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.cli.deltagen.AnyConnectPackageFileCliGen;
import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.InternalCertificateCliGen;
import com.cisco.ngfw.onbox.cli.deltagen.commands.RadiusIdentitySourceGroupCliGen;
import com.cisco.ngfw.onbox.cli.deltagen.commands.RealmCliGen;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Any reference based entity need its own CliGen.
 *
 */
@Component
public class RaVpnReferenceBasedObjectsCli implements ConfigEntityCliVisitor {

    /**
     * Cache key for the deploying-side map from UUID to referenced object; the inspect and post
     * methods both fetch the map under this key, so they share one instance through the runtime.
     */
    public static final String UUID_TO_REFED_OBJ_MAP_DEPLOYING = "uuidToReferencedObjMapDeploying";
    /**
     * Cache key for the deployed-side counterpart of the map above, holding objects referenced by
     * the currently deployed versions of the visited entities.
     */
    public static final String UUID_TO_REFED_OBJ_MAP_DEPLOYED = "uuidToReferencedObjMapDeployed";

    /**
     * Used only to log the early return for group-policy deletes in
     * collectReferencedClientProfiles.
     */
    private static Logger logger = LoggerFactory.getLogger(RaVpnReferenceBasedObjectsCli.class);

    /**
     * Note:
     * Either of [deploying,deployed] may be null for an entity.
     * This check is to collect entities which are referenced and falls under reference based deployment.
     *
     */
    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity,
            ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {

        // Use non-null instance if deployingEntity is null.
        ConfigEntity deployingOrDeployed = (deployingEntity != null) ? deployingEntity : deployedEntity;

        // resolve any proxy entities
        deployingEntity = deltaCliRuntime.resolveReferencedEntity(deployingEntity, true);
        // deployingOrDeployed was captured before either resolution, so the type dispatch below
        // and the deploying instance each branch starts from are the unresolved ones; the deployed
        // variables, by contrast, are cast from this resolved value.
        deployedEntity = deltaCliRuntime.resolveReferencedEntity(deployedEntity, false);

        // The map is fetched from the runtime cache under the shared key, with a new empty HashMap
        // offered for the case where nothing is cached yet; the unchecked cast holds only while
        // nothing but a Map<String, ConfigEntity> is stored under this key.
        Map<String, ConfigEntity> uuidToObjMapDeploying = (Map<String, ConfigEntity>) deltaCliRuntime
                .getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYING, new HashMap<>());
        Map<String, ConfigEntity> uuidToObjMapDeployed = (Map<String, ConfigEntity>) deltaCliRuntime
                .getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYED, new HashMap<>());

        // Only the three types listed by acceptsEntityTypes have a branch; a pair of any other
        // type falls through and leaves both maps unchanged.
        if (deployingOrDeployed instanceof RaVpn) {
            // case RaVpn candidate update
            RaVpn deployingRaVpn = (RaVpn) deployingOrDeployed;
            // deployedEntity may be null, for example on a create, and casting null is allowed, so
            // the null is carried into the collectors, which skip a null side.
            RaVpn deployedRaVpn = (RaVpn) deployedEntity;

            // On delete only the deployed references are collected
            if (deployingAction == ActionType.DEL) {
                // Example: deleting a RaVpn that has a deployed copy leaves only the deployed
                // side, so its certificate and package files enter the deployed map alone and
                // postCliGenAction negates them unless another visited entity still adds the same
                // UUID to the deploying map.
                deployingRaVpn = null;
            } else if ((deployedRaVpn == null) && (deployingRaVpn.getObjectState() == ObjectState.DEPLOYED)) {
                // no deployed copy for an already deployed entity, so copy new to old.
                deployedRaVpn = deployingRaVpn;
            }

            // The gateway's server certificate is added to each map for which its RaVpn side is
            // non-null.
            collectReferencedVpnGatewaySettings(deployingRaVpn, deployedRaVpn, deployingAction, deltaCliRuntime,
                    uuidToObjMapDeploying, uuidToObjMapDeployed);
            // Each AnyConnect package file of each non-null side is added to the matching map.
            collectReferencedAnyConnectPackageFiles(deployingRaVpn, deployedRaVpn, deployingAction, deltaCliRuntime,
                    uuidToObjMapDeploying, uuidToObjMapDeployed);

        } else if (deployingOrDeployed instanceof RaVpnConnectionProfile) {
            // Connection profiles follow the same null-out-on-delete and copy-when-deployed rule
            // as RaVpn above.
            RaVpnConnectionProfile deployingRaVpnConnectionProfile = (RaVpnConnectionProfile) deployingOrDeployed;
            RaVpnConnectionProfile deployedRaVpnConnectionProfile = (RaVpnConnectionProfile) deployedEntity;
            // On delete only the deployed references are collected
            if (deployingAction == ActionType.DEL) {
                deployingRaVpnConnectionProfile = null;
            } else if ((deployedRaVpnConnectionProfile == null)
                    && (deployingRaVpnConnectionProfile.getObjectState() == ObjectState.DEPLOYED)) {
                // no deployed copy for an already deployed entity, so copy new to old.
                deployedRaVpnConnectionProfile = deployingRaVpnConnectionProfile;
            }
            // Collects the accounting, authorization, authentication and secondary authentication
            // identity sources.
            colleactReferencesFromRaVpnConnectionProfile(deployingRaVpnConnectionProfile,
                    deployedRaVpnConnectionProfile, deployingAction, deltaCliRuntime,
                    uuidToObjMapDeploying, uuidToObjMapDeployed);
            // Connection-profile overload, chosen by the static parameter types; the group-policy
            // branch below calls the overload of the same name.
            collectReferencedIPv4PoolObjects(deployingRaVpnConnectionProfile, deployedRaVpnConnectionProfile,
                    deployingAction, deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);
            collectReferencedIPv6PoolObjects(deployingRaVpnConnectionProfile, deployedRaVpnConnectionProfile,
                    deployingAction, deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);

        } else if (deployingOrDeployed instanceof RaVpnGroupPolicy) {
            // case RaVpnGroupPolicy
            RaVpnGroupPolicy deployingGroupPolicy = (RaVpnGroupPolicy) deployingOrDeployed;
            // Cast from the resolved deployed value; null when there is no deployed copy.
            RaVpnGroupPolicy deployedGroupPolicy = (RaVpnGroupPolicy) deployedEntity;
            // On delete only the deployed references are collected
            if (deployingAction == ActionType.DEL) {
                // The same delete rule as for RaVpn and the connection profile applies: only the
                // deployed references are kept.
                deployingGroupPolicy = null;
            } else if ((deployedGroupPolicy == null)
                    && (deployingGroupPolicy.getObjectState() == ObjectState.DEPLOYED)) {
                // no deployed copy for an already deployed entity, so copy new to old.
                deployedGroupPolicy = deployingGroupPolicy;
            }
            // Unlike the address pools collected next, client profiles add nothing on a delete,
            // because this collector returns early for DEL before touching either map.
            collectReferencedClientProfiles(deployingGroupPolicy, deployedGroupPolicy, deployingAction,
                    deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);

            // Group-policy overloads of the pool collectors, selected by the RaVpnGroupPolicy
            // argument types.
            collectReferencedIPv4PoolObjects(deployingGroupPolicy, deployedGroupPolicy, deployingAction,
                    deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);
            collectReferencedIPv6PoolObjects(deployingGroupPolicy, deployedGroupPolicy, deployingAction,
                    deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);

        }
    }

    /**
     * Sends each non-null side to the shared updater with a flag naming its side, so the deploying
     * profile fills the deploying map and the deployed profile fills the deployed map.
     */
    private void colleactReferencesFromRaVpnConnectionProfile(
            RaVpnConnectionProfile deployingRaVpnConnectionProfile,
            RaVpnConnectionProfile deployedRaVpnConnectionProfile, ActionType deployingAction,
            DeltaCliRuntime deltaCliRuntime,
            Map<String, ConfigEntity> uuidToObjMapDeploying, Map<String, ConfigEntity> uuidToObjMapDeployed) {

        if (deployingRaVpnConnectionProfile != null) {
            updateMapWithRaVpnConnectionProfileReferences(deployingRaVpnConnectionProfile, uuidToObjMapDeploying,
                    deltaCliRuntime, Boolean.TRUE);
        }

        if (deployedRaVpnConnectionProfile != null) {
            updateMapWithRaVpnConnectionProfileReferences(deployedRaVpnConnectionProfile, uuidToObjMapDeployed,
                    deltaCliRuntime, Boolean.FALSE);
        }
    }

    /**
     * isForDeploying selects which side the runtime resolves references against, and it must match
     * the map passed in, or objects from one side would land in the other side's map.
     */
    private void updateMapWithRaVpnConnectionProfileReferences(
            RaVpnConnectionProfile deployingOrDeployedRaVpnConnectionProfile,
            Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
            DeltaCliRuntime deltaCliRuntime, Boolean isForDeploying) {


        // Callers already pass only non-null profiles, so this guard only matters for other
        // callers.
        if (deployingOrDeployedRaVpnConnectionProfile != null) {

            // Resolved again here, so a proxy profile passed in still yields its real identity
            // sources.
            deployingOrDeployedRaVpnConnectionProfile = deltaCliRuntime
                    .resolveReferencedEntity(deployingOrDeployedRaVpnConnectionProfile, isForDeploying);
            // RaVpnConnectionProfile.getAccountingIdentitySource()
            IdentitySourceBase accountingIdentitySource = deployingOrDeployedRaVpnConnectionProfile
                    .getAccountingIdentitySource();
            // Only the accounting source is resolved before its type test, so this test sees the
            // resolved type while the two tests below see the type of the stored reference.
            accountingIdentitySource = deltaCliRuntime.resolveReferencedEntity(accountingIdentitySource, isForDeploying);

            // Only RadiusIdentitySourceGroup and ActiveDirectoryRealm sources are collected here;
            // a null source fails both instanceof tests and is skipped, as is any other identity
            // source type.
            if ((accountingIdentitySource instanceof RadiusIdentitySourceGroup)
                    || (accountingIdentitySource instanceof ActiveDirectoryRealm)) {
                accountingIdentitySource = deltaCliRuntime.resolveReferencedEntity(accountingIdentitySource,
                        isForDeploying);
                // Keyed by UUID, so a source shared by several profiles is stored once, and a
                // later put replaces the earlier instance for that UUID.
                uuidToObjMapDeployingOrDeployed.put(accountingIdentitySource.getUuid(), accountingIdentitySource);
            }

            // RaVpnConnectionProfile.getAuthorizationIdentitySource
            IdentitySourceBase authorizationIdentitySource = deployingOrDeployedRaVpnConnectionProfile
                    .getAuthorizationIdentitySource();
            // Same two-type filter as the accounting source, with resolution happening after the
            // test.
            if ((authorizationIdentitySource instanceof RadiusIdentitySourceGroup)
                    || (authorizationIdentitySource instanceof ActiveDirectoryRealm)) {
                authorizationIdentitySource = deltaCliRuntime.resolveReferencedEntity(authorizationIdentitySource,
                        isForDeploying);
                uuidToObjMapDeployingOrDeployed.put(authorizationIdentitySource.getUuid(), authorizationIdentitySource);
            }

            // RaVpnConnectionProfile.getAuthenticationIdentitySource
            IdentitySourceBase authenticationSourceBase = deployingOrDeployedRaVpnConnectionProfile
                    .getAuthenticationIdentitySource();
            // Same filter for the primary authentication source.
            if ((authenticationSourceBase instanceof RadiusIdentitySourceGroup)
                    || (authenticationSourceBase instanceof ActiveDirectoryRealm)) {
                authenticationSourceBase = deltaCliRuntime.resolveReferencedEntity(authenticationSourceBase,
                        isForDeploying);
                uuidToObjMapDeployingOrDeployed.put(authenticationSourceBase.getUuid(), authenticationSourceBase);
            }

            // RaVpnConnectionProfile.getSecondaryAuthenticationSettings().getAuthenticationIdentitySource
            if (deployingOrDeployedRaVpnConnectionProfile.getSecondaryAuthenticationSettings() != null) {
                // The secondary source uses a wider filter than the three above: any non-null
                // source that is not a LocalIdentitySource is collected, whatever its type.
                IdentitySourceBase authenticationIdentitySource = deployingOrDeployedRaVpnConnectionProfile
                        .getSecondaryAuthenticationSettings().getAuthenticationIdentitySource();
                if ((authenticationIdentitySource != null)
                        && !(authenticationIdentitySource instanceof LocalIdentitySource)) {
                    authenticationIdentitySource = deltaCliRuntime.resolveReferencedEntity(authenticationIdentitySource,
                            isForDeploying);
                    uuidToObjMapDeployingOrDeployed.put(authenticationIdentitySource.getUuid(),
                            authenticationIdentitySource);
                }

            }
        }
    }


    /**
     * deployingAction is not consulted; a null side, such as the deploying side on delete, simply
     * contributes nothing.
     */
    private void collectReferencedAnyConnectPackageFiles(RaVpn deployingRaVpn, RaVpn deployedRaVpn,
            ActionType deployingAction,
            DeltaCliRuntime deltaCliRuntime, Map<String, ConfigEntity> uuidToObjMapDeploying,
            Map<String, ConfigEntity> uuidToObjMapDeployed) {

        if (deployingRaVpn != null) {
            // The TRUE flag resolves files against the deploying side and pairs with the deploying
            // map.
            updateMapWithAnyConnectPackageFiles(deployingRaVpn, uuidToObjMapDeploying, deltaCliRuntime, Boolean.TRUE);
        }

        if (deployedRaVpn != null) {
            updateMapWithAnyConnectPackageFiles(deployedRaVpn, uuidToObjMapDeployed, deltaCliRuntime, Boolean.FALSE);
        }

    }

    /**
     * The RaVpn itself is not resolved here; only each package file in its set is.
     */
    private void updateMapWithAnyConnectPackageFiles(RaVpn deployingOrDeployedRaVpn,
            Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
            DeltaCliRuntime deltaCliRuntime, Boolean isForDeploying) {

        SortedSet<AnyConnectPackageFile> anyConnectPackageFiles = deployingOrDeployedRaVpn.getAnyconnectPackageFiles();
        // A null set means the RaVpn references no package files, and nothing is added.
        if (anyConnectPackageFiles != null) {
            for (AnyConnectPackageFile anyConnectPackageFile : anyConnectPackageFiles) {
                // Each file is resolved before its UUID is read, so the map holds the resolved
                // instance and not the proxy.
                AnyConnectPackageFile anyConnectFile = deltaCliRuntime.resolveReferencedEntity(anyConnectPackageFile,
                        isForDeploying);
                uuidToObjMapDeployingOrDeployed.put(anyConnectFile.getUuid(), anyConnectFile);
            }
        }
    }

    /**
     * Collects one object per side: the server certificate of that side's gateway settings.
     */
    private void collectReferencedVpnGatewaySettings(RaVpn deployingRaVpn, RaVpn deployedRaVpn,
            ActionType deployingAction,
            DeltaCliRuntime deltaCliRuntime, Map<String, ConfigEntity> uuidToObjMapDeploying,
            Map<String, ConfigEntity> uuidToObjMapDeployed) {

        if (deployingRaVpn != null) {
            // Null gateway settings on this side are tolerated by the updater, which then adds
            // nothing.
            updateMapWithInternalCertificate(deployingRaVpn.getVpnGatewaySettings(), uuidToObjMapDeploying,
                    deltaCliRuntime, Boolean.TRUE);
        }
        if (deployedRaVpn != null) {
            updateMapWithInternalCertificate(deployedRaVpn.getVpnGatewaySettings(), uuidToObjMapDeployed,
                    deltaCliRuntime, Boolean.FALSE);
        }

    }

    /**
     * Client profiles are gathered from each side's resolved group policy, and each profile is
     * resolved before it is stored.
     */
    private void collectReferencedClientProfiles(
            RaVpnGroupPolicy deployingGroupPolicy,
            RaVpnGroupPolicy deployedGroupPolicy, ActionType deployingAction,
            DeltaCliRuntime deltaCliRuntime,
            Map<String, ConfigEntity> uuidToObjMapDeploying, Map<String, ConfigEntity> uuidToObjMapDeployed) {

        // Returns before either map is touched, so a deleted policy's client profiles are neither
        // created, updated nor negated through this class.
        if (ActionType.DEL.equals(deployingAction)) {
            logger.debug("ClientProfile is a no-op because of group-policy delete action");
            return;
        }

        // update uuidToObjMapDeploying
        if (deployingGroupPolicy != null) {
            // The policy is resolved against the deploying side before its client-profile list is
            // read.
            RaVpnGroupPolicy deployingPolicy = deltaCliRuntime.resolveReferencedEntity(deployingGroupPolicy, true);
            if ((deployingPolicy.getClientProfiles() != null) && (deployingPolicy.getClientProfiles().size() > 0)) {
                for (AnyConnectClientProfile p : deployingPolicy.getClientProfiles()) {
                    p = deltaCliRuntime.resolveReferencedEntity(p, true);
                    // A profile that resolves to null is dropped and not stored under a null UUID.
                    if (p != null) {
                        uuidToObjMapDeploying.put(p.getUuid(), p);
                    }
                }
            }
        }

        // update uuidToObjMapDeployed
        if (deployedGroupPolicy != null) {
            // Mirrors the deploying block, with every resolution done against the deployed side.
            RaVpnGroupPolicy deployedPolicy = deltaCliRuntime.resolveReferencedEntity(deployedGroupPolicy, false);
            if ((deployedPolicy.getClientProfiles() != null) && (deployedPolicy.getClientProfiles().size() > 0)) {
                for (AnyConnectClientProfile p : deployedPolicy.getClientProfiles()) {
                    p = deltaCliRuntime.resolveReferencedEntity(p, false);
                    if (p != null) {
                        uuidToObjMapDeployed.put(p.getUuid(), p);
                    }
                }
            }
        }
    }

    /**
     * Adds each IPv4 local address-pool network object of either profile side to the matching map;
     * the three methods below follow the same shape for IPv6 and for group policies.
     */
    private void collectReferencedIPv4PoolObjects(RaVpnConnectionProfile deployingRaVpnConnectionProfile,
            RaVpnConnectionProfile deployedRaVpnConnectionProfile, ActionType deployingAction,
            DeltaCliRuntime deltaCliRuntime,
            Map<String, ConfigEntity> uuidToObjMapDeploying,
            Map<String, ConfigEntity> uuidToObjMapDeployed) {

        // update uuidToObjMapDeploying
        if (deployingRaVpnConnectionProfile != null) {
            // Named deployingPolicy but holds the resolved connection profile, whose pool list is
            // read below.
            RaVpnConnectionProfile deployingPolicy = deltaCliRuntime
                    .resolveReferencedEntity(deployingRaVpnConnectionProfile, true);
            // A null or empty pool list adds nothing to the map.
            if ((deployingPolicy.getIpv4LocalAddressPool() != null)
                    && (deployingPolicy.getIpv4LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployingPolicy.getIpv4LocalAddressPool()) {
                    // Null resolutions are skipped, as in the client-profile collector.
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, true);
                    if (nw != null) {
                        uuidToObjMapDeploying.put(nw.getUuid(), nw);
                    }
                }
            }
        }

        // update uuidToObjMapDeployed
        if (deployedRaVpnConnectionProfile != null) {
            // Deployed-side resolution, so the pool seen here is the one the device currently has.
            RaVpnConnectionProfile deployedPolicy = deltaCliRuntime
                    .resolveReferencedEntity(deployedRaVpnConnectionProfile, false);
            if ((deployedPolicy.getIpv4LocalAddressPool() != null)
                    && (deployedPolicy.getIpv4LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployedPolicy.getIpv4LocalAddressPool()) {
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, false);
                    if (nw != null) {
                        uuidToObjMapDeployed.put(nw.getUuid(), nw);
                    }
                }
            }
        }
    }

    /**
     * IPv6 twin of the IPv4 connection-profile collector, reading getIpv6LocalAddressPool instead.
     */
    private void collectReferencedIPv6PoolObjects(RaVpnConnectionProfile deployingRaVpnConnectionProfile,
            RaVpnConnectionProfile deployedRaVpnConnectionProfile, ActionType deployingAction,
            DeltaCliRuntime deltaCliRuntime,
            Map<String, ConfigEntity> uuidToObjMapDeploying,
            Map<String, ConfigEntity> uuidToObjMapDeployed) {

        // update uuidToObjMapDeploying
        if (deployingRaVpnConnectionProfile != null) {
            // Resolved against the deploying side before the IPv6 pool is read.
            RaVpnConnectionProfile deployingPolicy = deltaCliRuntime
                    .resolveReferencedEntity(deployingRaVpnConnectionProfile, true);
            if ((deployingPolicy.getIpv6LocalAddressPool() != null)
                    && (deployingPolicy.getIpv6LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployingPolicy.getIpv6LocalAddressPool()) {
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, true);
                    if (nw != null) {
                        uuidToObjMapDeploying.put(nw.getUuid(), nw);
                    }
                }
            }
        }

        // update uuidToObjMapDeployed
        if (deployedRaVpnConnectionProfile != null) {
            // Deployed-side counterpart, feeding the deployed map.
            RaVpnConnectionProfile deployedPolicy = deltaCliRuntime
                    .resolveReferencedEntity(deployedRaVpnConnectionProfile, false);
            if ((deployedPolicy.getIpv6LocalAddressPool() != null)
                    && (deployedPolicy.getIpv6LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployedPolicy.getIpv6LocalAddressPool()) {
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, false);
                    if (nw != null) {
                        uuidToObjMapDeployed.put(nw.getUuid(), nw);
                    }
                }
            }
        }
    }

    /**
     * Group-policy counterpart of the IPv4 collector; a pool object also used by a connection
     * profile shares its UUID key and is stored once per side.
     */
    private void collectReferencedIPv4PoolObjects(RaVpnGroupPolicy deployingGroupPolicy,
            RaVpnGroupPolicy deployedGroupPolicy,
            ActionType deployingAction, DeltaCliRuntime deltaCliRuntime,
            Map<String, ConfigEntity> uuidToObjMapDeploying,
            Map<String, ConfigEntity> uuidToObjMapDeployed) {

        // update uuidToObjMapDeploying
        if (deployingGroupPolicy != null) {
            // The group policy is resolved first, so pools on a proxy policy are still found.
            RaVpnGroupPolicy deployingPolicy = deltaCliRuntime.resolveReferencedEntity(deployingGroupPolicy, true);
            if ((deployingPolicy.getIpv4LocalAddressPool() != null)
                    && (deployingPolicy.getIpv4LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployingPolicy.getIpv4LocalAddressPool()) {
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, true);
                    if (nw != null) {
                        uuidToObjMapDeploying.put(nw.getUuid(), nw);
                    }
                }
            }
        }

        // update uuidToObjMapDeployed
        if (deployedGroupPolicy != null) {
            // Deployed-side read of the same IPv4 pool list.
            RaVpnGroupPolicy deployedPolicy = deltaCliRuntime.resolveReferencedEntity(deployedGroupPolicy, false);
            if ((deployedPolicy.getIpv4LocalAddressPool() != null)
                    && (deployedPolicy.getIpv4LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployedPolicy.getIpv4LocalAddressPool()) {
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, false);
                    if (nw != null) {
                        uuidToObjMapDeployed.put(nw.getUuid(), nw);
                    }
                }
            }
        }
    }

    /**
     * Group-policy IPv6 collector; same null, empty and null-resolution handling as the other
     * three pool methods.
     */
    private void collectReferencedIPv6PoolObjects(RaVpnGroupPolicy deployingGroupPolicy,
            RaVpnGroupPolicy deployedGroupPolicy,
            ActionType deployingAction, DeltaCliRuntime deltaCliRuntime,
            Map<String, ConfigEntity> uuidToObjMapDeploying,
            Map<String, ConfigEntity> uuidToObjMapDeployed) {

        // update uuidToObjMapDeploying
        if (deployingGroupPolicy != null) {
            // Deploying-side resolution of the group policy.
            RaVpnGroupPolicy deployingPolicy = deltaCliRuntime.resolveReferencedEntity(deployingGroupPolicy, true);
            if ((deployingPolicy.getIpv6LocalAddressPool() != null)
                    && (deployingPolicy.getIpv6LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployingPolicy.getIpv6LocalAddressPool()) {
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, true);
                    if (nw != null) {
                        uuidToObjMapDeploying.put(nw.getUuid(), nw);
                    }
                }
            }
        }

        // update uuidToObjMapDeployed
        if (deployedGroupPolicy != null) {
            // Deployed-side resolution of the group policy.
            RaVpnGroupPolicy deployedPolicy = deltaCliRuntime.resolveReferencedEntity(deployedGroupPolicy, false);
            if ((deployedPolicy.getIpv6LocalAddressPool() != null)
                    && (deployedPolicy.getIpv6LocalAddressPool().size() > 0)) {
                for (NetworkObject nw : deployedPolicy.getIpv6LocalAddressPool()) {
                    nw = deltaCliRuntime.resolveReferencedEntity(nw, false);
                    if (nw != null) {
                        uuidToObjMapDeployed.put(nw.getUuid(), nw);
                    }
                }
            }
        }
    }

    /**
     * Resolves the server certificate of the given gateway settings against the chosen side and
     * stores it by UUID; null settings add nothing.
     */
    private void updateMapWithInternalCertificate(VpnGatewaySettings vpngetwGatewaySettings,
            Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
            DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {

        if (vpngetwGatewaySettings != null) {
            InternalCertificate serverCertificate = vpngetwGatewaySettings.getServerCertificate();
            // Resolution happens before getUuid, so the key and stored value come from the
            // resolved certificate.
            serverCertificate = deltaCliRuntime.resolveReferencedEntity(serverCertificate, isForDeploying);
            uuidToObjMapDeployingOrDeployed.put(serverCertificate.getUuid(), serverCertificate);
        }
    }


    /**
     * Generates delete CLI for objects only referenced by the deployed entities, create CLI for objects only
     * referenced by the deploying entities and update CLI for modified objects referenced by both.
     *
     */
    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {

        // Same cached maps that the inspect calls filled during this run.
        Map<String, ConfigEntity> uuidToObjMapDeploying = (Map<String, ConfigEntity>) deltaCliRuntime
                .getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYING, new HashMap<>());
        Map<String, ConfigEntity> uuidToObjMapDeployed = (Map<String, ConfigEntity>) deltaCliRuntime
                .getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYED, new HashMap<>());
        // Only this local variable is replaced; the cached deployed map is left as it is. Example:
        // with deploying keys {A, B} in a non-delta run, no UUID is common, so A and B both take
        // the create path and nothing is negated.
        if (!deltaCliRuntime.isDeltaCli()) {
            // Not a delta deployment: treat nothing as deployed.
            uuidToObjMapDeployed = new HashMap<>(0);
        }

        // Sized from the deploying map, since the common UUIDs are a subset of its keys.
        Set<String> commonUuids = new HashSet<>(uuidToObjMapDeploying.size());
        // Deletes are generated before creates and updates, so an object leaving the configuration
        // is negated first.
        for (String uuid : uuidToObjMapDeployed.keySet()) {
            if (!uuidToObjMapDeploying.containsKey(uuid)) {
                // negate object
                negateObjectFromLina(uuidToObjMapDeployed.get(uuid), deltaCliRuntime);
            } else {
                // A UUID on both sides takes neither the delete nor the create path; it is
                // considered for an update below.
                commonUuids.add(uuid);
            }
        }

        // Example: deployed {A, B} and deploying {B, C} yields delete for A, create for C and a
        // possible edit for B.
        for (String uuid : uuidToObjMapDeploying.keySet()) {
            if (!commonUuids.contains(uuid)) {
                // Create object
                createObjectInLina(uuidToObjMapDeploying.get(uuid), deltaCliRuntime);
            }
        }
        // Only shared UUIDs reach here, so both lookups below return a non-null value.
        for (String uuid : commonUuids) {
            // Update object
            ConfigEntity deployingEntity = uuidToObjMapDeploying.get(uuid);
            // The deployed copy is only passed to the generator for the edit; whether to edit at
            // all is decided from the deploying copy.
            ConfigEntity deployedEntity = uuidToObjMapDeployed.get(uuid);

            // An unchanged shared object produces no CLI at all.
            if (shouldGenerateUpdateCLI(deployingEntity, deltaCliRuntime)) {
                updateObjectInLina(deployingEntity, deployedEntity, deltaCliRuntime);
            }
        }
    }

    /**
     * An object counts as modified when its own state is DEPLOYING; a RadiusIdentitySourceGroup
     * also counts when any member source is DEPLOYING. Example: a group in another state with one
     * member in DEPLOYING returns true.
     */
    private boolean shouldGenerateUpdateCLI(ConfigEntity entity, DeltaCliRuntime deltaCliRuntime) {
        boolean isEntityModified = (entity.getObjectState() == ObjectState.DEPLOYING);

        // check if any related objects has been modified
        if (!isEntityModified) {
            // The member check applies only to RADIUS groups; other object types depend on their
            // own state alone.
            if (entity != null && entity instanceof RadiusIdentitySourceGroup) {
                Set<RadiusIdentitySource> identitySources = ((RadiusIdentitySourceGroup) entity)
                        .getRadiusIdentitySources();

                // A null or empty member set leaves the result false.
                if (identitySources != null && !identitySources.isEmpty()) {
                    for (RadiusIdentitySource src : identitySources) {
                        if (src.getObjectState() == ObjectState.DEPLOYING) {
                            // One modified member is enough, so the loop stops at the first match.
                            isEntityModified = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }
        }
        return isEntityModified;
    }

    private void updateObjectInLina(ConfigEntity deployingEntity,
            ConfigEntity deployedEntity, DeltaCliRuntime deltaCliRuntime) {

        // Builds an EDIT generator that receives both the new and old object so it can emit the
        // difference.
        GenericDeployingObjectCli cliGen = newCliGenerator(deployingEntity, deployedEntity, ActionType.EDIT);
        cliGen.generateDeltaCliLines(deltaCliRuntime);
    }

    private void createObjectInLina(ConfigEntity deployingEntity, DeltaCliRuntime deltaCliRuntime) {
        // CREATE passes no deployed object, since none exists on that side.
        GenericDeployingObjectCli cliGen = newCliGenerator(deployingEntity, null, ActionType.CREATE);
        cliGen.generateDeltaCliLines(deltaCliRuntime);
    }

    private void negateObjectFromLina(ConfigEntity deployedEntity, DeltaCliRuntime deltaCliRuntime) {
        // The deployed object is passed as both arguments, because the delete path has no
        // deploying copy to offer.
        GenericDeployingObjectCli cliGen = newCliGenerator(deployedEntity, deployedEntity, ActionType.DEL);
        cliGen.generateDeltaCliLines(deltaCliRuntime);
    }


    /**
     * Chooses the generator by the runtime type of the first argument; for deletes that is the
     * deployed object.
     */
    private GenericDeployingObjectCli newCliGenerator(ConfigEntity deployingEntity,
            ConfigEntity deployedEntity, ActionType deployingAction) {

        if (deployingEntity instanceof InternalCertificate) {
            return new InternalCertificateCliGen((InternalCertificate) deployingEntity,
                    (InternalCertificate) deployedEntity, deployingAction);

        } else if ((deployingEntity instanceof ActiveDirectoryRealm) ||
                       (deployingEntity instanceof LDAPRealm)) {

            // Both ActiveDirectoryRealm and LDAPRealm objects go to RealmCliGen through an
            // LDAPRealm cast.
            return new RealmCliGen<>((LDAPRealm) deployingEntity,
                    (LDAPRealm) deployedEntity, deployingAction);

        } else if (deployingEntity instanceof RadiusIdentitySourceGroup) {
            return new RadiusIdentitySourceGroupCliGen((RadiusIdentitySourceGroup) deployingEntity,
                    (RadiusIdentitySourceGroup) deployedEntity, deployingAction);

        } else if (deployingEntity instanceof AnyConnectPackageFile) {
            return new AnyConnectPackageFileCliGen((AnyConnectPackageFile) deployingEntity,
                    (AnyConnectPackageFile) deployedEntity, deployingAction);

        } else if (deployingEntity instanceof NetworkObject) {
            // Every collected NetworkObject is an address-pool member, so each one goes to the
            // pool generator.
            return new AddressPoolCliGen((NetworkObject) deployingEntity,
                    (NetworkObject) deployedEntity, deployingAction);

        } else if (deployingEntity instanceof AnyConnectClientProfile) {

            return new AnyConnectClientProfileCliGen((AnyConnectClientProfile) deployingEntity,
                    (AnyConnectClientProfile) deployedEntity, deployingAction);

        }

        // Any collected type without a branch above ends here, so adding a new collector requires
        // adding a matching generator branch.
        throw new IllegalStateException("Cannot find CLI generator for model class "
                + deployingEntity.getClass().getName());
    }

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {

        // A new mutable list on each call, naming exactly the three types that the inspect method
        // has a branch for.
        return new ArrayList<>(Arrays.asList(RaVpn.class,
                                            RaVpnConnectionProfile.class,
                                            RaVpnGroupPolicy.class)
                              );
    }
}
