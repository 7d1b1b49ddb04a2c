package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.cli.deltagen.commands.ExternalCACertificateCliGen;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.InternalCertificateCliGen;
import com.cisco.ngfw.onbox.cli.deltagen.commands.RadiusIdentitySourceGroupCliGen;
import com.cisco.ngfw.onbox.cli.deltagen.commands.RealmCliGen;
import com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.AnyConnectClientProfileCliGen;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Visitor class that encapsulates logic to identify all the top-level VPN configuration entities, i.e.
 * the {@link AnyConnectProfile} and the {@link SToSConnectionProfile} and track all the referenced objects in
 * these configuration entities. Based on the delta between the referenced objects between the two
 * top-level configuration entities, we record the objects being created/modified/deleted. This gives us the
 * delta CLI for the referenced objects, like {@link RealmCliGen}, {@link RadiusIdentitySourceGroupCliGen}, {@link InternalCertificateCliGen},
 * {@link AnyConnectClientProfileCliGen}. The CLI for referenced objects will be tracked by this class and will be rendered
 * at the very end after the CLI for all top-level entities has been generated.
 */
@Component
public class ReferenceBasedObjectsCli implements ConfigEntityCliVisitor {
    /**
     * Key for the DeltaCliRuntime cache map containing the deploying objects.
     */
    public static final String UUID_TO_REFED_OBJ_MAP_DEPLOYING =  "uuidToRefedObjMapDeploying";
    /**
     * Key for the DeltaCliRuntime cache map containing the deployed objects.
     */
    public static final String UUID_TO_REFED_OBJ_MAP_DEPLOYED =  "uuidToRefedObjMapDeployed";

    private static Logger logger = LoggerFactory.getLogger(ReferenceBasedObjectsCli.class);

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {
        return new ArrayList<>(Arrays.asList(AnyConnectProfile.class, SToSConnectionProfile.class));
    }

    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity,
                                                      ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {
        //Get the Profile in either the deploying or the deployed state
        ConfigEntity deployingOrDeployed = (deployingEntity != null ? deployingEntity : deployedEntity);
        // The raw arguments are captured above, before resolution, so the type checks below still
        // see the profile even if it resolves to null.
        deployingEntity = deltaCliRuntime.resolveReferencedEntity(deployingEntity, true);
        deployedEntity = deltaCliRuntime.resolveReferencedEntity(deployedEntity, false);
        // Both maps live in the runtime cache and build up across every visited profile.
        // postCliGenAction compares them once at the end. An object referenced by several profiles
        // keeps a single entry per UUID.
        Map<String, ConfigEntity> uuidToObjMapDeploying = deltaCliRuntime.getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYING, new HashMap<>());
        Map<String, ConfigEntity> uuidToObjMapDeployed = deltaCliRuntime.getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYED, new HashMap<>());

        if (deployingOrDeployed instanceof SToSConnectionProfile) {
            SToSConnectionProfile deployingSToSProfile = (deployingAction == ActionType.DEL) ? null : (SToSConnectionProfile) deployingOrDeployed;
            // The deploying side uses deployingOrDeployed, except on a delete, where it is null so
            // the deployed profile's certificates are only in the deployed map and get negated.
            SToSConnectionProfile deployedSToSProfile = (SToSConnectionProfile) deployedEntity;

            collectReferencedInternalCertObjects(deployingSToSProfile, deployedSToSProfile, deployingAction, deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);
        }
        // A site-to-site profile stops after collecting its certificates. Only AnyConnect profiles
        // continue to the radius, realm and client-profile collection.
        if (!(deployingOrDeployed instanceof AnyConnectProfile)) {
            return;
        }
        AnyConnectProfile deployingProfile = (AnyConnectProfile) deployingOrDeployed;
        AnyConnectProfile deployedProfile = (AnyConnectProfile) deployedEntity;
        //For profile delete, we shall not collect any referenced objects for deploying profile, as the deleting profile
        //is not expected to refer to any objects. The referenced objects will be deleted as part of the delta generation.
        if (deployingAction == ActionType.DEL) {
            deployingProfile = null;
        }else if (deployedProfile == null && deployingProfile.getObjectState() == ObjectState.DEPLOYED) {
            deployedProfile = deployingProfile;
        }

        collectReferencedRadiusObjects(deployingProfile, deployedProfile, deployingAction, deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);

        collectReferencedCertsAndRealms(deployingProfile, deployedProfile, deployingAction, deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);

        collectReferencedClientProfiles(deployingProfile, deployedProfile, deployingAction, deltaCliRuntime, uuidToObjMapDeploying, uuidToObjMapDeployed);
    }
    
    private void collectReferencedInternalCertObjects(SToSConnectionProfile deployingProfile, SToSConnectionProfile deployedProfile, ActionType deployingAction,
                                                      DeltaCliRuntime deltaCliRuntime, Map<String, ConfigEntity> uuidToObjMapDeploying, Map<String, ConfigEntity> uuidToObjMapDeployed)  {     

        if (deployingProfile != null) {
            updateDeployingOrDeployedMapWithIkeCertUUID(deployingProfile, uuidToObjMapDeploying, deltaCliRuntime, Boolean.TRUE);
        }
        if (deployedProfile != null) {
            updateDeployingOrDeployedMapWithIkeCertUUID(deployedProfile, uuidToObjMapDeployed, deltaCliRuntime, Boolean.FALSE);
        }
    }

    /**
     * A certificate is recorded only when that IKE version is enabled and its auth method is
     * CERTIFICATE. References that resolve to null are skipped.
     */
    private void updateDeployingOrDeployedMapWithIkeCertUUID(SToSConnectionProfile deployingOrDeploydProfile, Map<String, ConfigEntity> deployingOrDeployedMap, DeltaCliRuntime deltaCliRuntime, 
                                                             boolean isForDeploying) {
        
        //Fetch Authentication Method for IKEv1 and IKEv2 (when applicable)
        boolean isIkev1Enabled = deployingOrDeploydProfile.getIkev1Enabled();
        SToSConnectionProfile.AuthMethod ikev1AuthMethod = deployingOrDeploydProfile.getIkev1AuthMethod();
        boolean isIkev2Enabled = deployingOrDeploydProfile.getIkev2Enabled();
        SToSConnectionProfile.AuthMethod ikev2AuthMethod = deployingOrDeploydProfile.getIkev2AuthMethod();

        //If IKEv1 authentication method is certificates & Ikev1 is Enabled
        if (isIkev1Enabled && (ikev1AuthMethod == SToSConnectionProfile.AuthMethod.CERTIFICATE)) {
            InternalCertificate deployedIkev1Cert = deltaCliRuntime.resolveReferencedEntity(deployingOrDeploydProfile.getIkev1IDCertificate(), isForDeploying);
            if (deployedIkev1Cert != null) {
                deployingOrDeployedMap.put(deployedIkev1Cert.getUuid(), deployedIkev1Cert);
            }
        }
        //If IKEv2 authentication method is certificates & Ikev2 is Enabled
        if (isIkev2Enabled && (ikev2AuthMethod == SToSConnectionProfile.AuthMethod.CERTIFICATE)) {
            InternalCertificate deployedIkev2Cert = deltaCliRuntime.resolveReferencedEntity(deployingOrDeploydProfile.getIkev2IDCertificate(), isForDeploying);
            if (deployedIkev2Cert != null) {
                deployingOrDeployedMap.put(deployedIkev2Cert.getUuid(), deployedIkev2Cert);
            }
        }
        
        
    }

      

    /** 
     * Compute the referenced objects that were changed between the deploying and the deployed AnyConnectProfile.
     * The objects here could be of type RadiusIdentitySourceGroup.
     */
    private void collectReferencedRadiusObjects(AnyConnectProfile deployingProfile, AnyConnectProfile deployedProfile, ActionType deployingAction,
                                                DeltaCliRuntime deltaCliRuntime, Map<String, ConfigEntity> uuidToObjMapDeploying, Map<String, ConfigEntity> uuidToObjMapDeployed) {
        if (deployingProfile != null) { //NULL in case of AnyConnectProfile delete
            // The same identity source is read again in collectReferencedCertsAndRealms. Each
            // method keeps only its own subtype, so a source goes into the map at most once.
            IdentitySourceBase depolyingAuthenticationIdentitySource = deltaCliRuntime.resolveReferencedEntity(deployingProfile.getAuthenticationIdentitySource(), true);
            if (depolyingAuthenticationIdentitySource != null && (depolyingAuthenticationIdentitySource instanceof RadiusIdentitySourceGroup)) {
                uuidToObjMapDeploying.put(depolyingAuthenticationIdentitySource.getUuid(), depolyingAuthenticationIdentitySource);
            }
        }

        if (deployedProfile != null) {
            IdentitySourceBase deployedAuthenticationIdentitySource = deltaCliRuntime.resolveReferencedEntity(deployedProfile.getAuthenticationIdentitySource(), false);
            if (deployedAuthenticationIdentitySource != null && (deployedAuthenticationIdentitySource instanceof RadiusIdentitySourceGroup)) {
                uuidToObjMapDeployed.put(deployedAuthenticationIdentitySource.getUuid(), deployedAuthenticationIdentitySource);
            }
        }
    }

    /**
     * Compute the referenced objects that were changed between AnyConnectProfile and AnyConnectProfile in
     * the deploying and the deployed state. The objects here could be of type InternalCertificate or IdentityRealm
     * class and their subclasses.
     */
    private void collectReferencedCertsAndRealms(AnyConnectProfile deployingProfile, AnyConnectProfile deployedProfile, ActionType deployingAction,
                                                 DeltaCliRuntime deltaCliRuntime, Map<String, ConfigEntity> uuidToObjMapDeploying, Map<String, ConfigEntity> uuidToObjMapDeployed) {
        if  (deployingProfile != null) {
            //Deploying profile is NULL in case of AnyConnectProfile delete
            InternalCertificate deployingCert = deltaCliRuntime.resolveReferencedEntity(deployingProfile.getServerCertificate(), true);
            if  (deployingCert != null) {
                uuidToObjMapDeploying.put(deployingCert.getUuid(), deployingCert);
            }
            IdentitySourceBase depolyingAuthenticationIdentitySource = deltaCliRuntime.resolveReferencedEntity(deployingProfile.getAuthenticationIdentitySource(), true);
            if (depolyingAuthenticationIdentitySource != null && (depolyingAuthenticationIdentitySource instanceof IdentityRealmBase)) {
                uuidToObjMapDeploying.put(depolyingAuthenticationIdentitySource.getUuid(), depolyingAuthenticationIdentitySource);
            }

        }
        if (deployedProfile != null) {
            InternalCertificate deployedCert = deltaCliRuntime.resolveReferencedEntity(deployedProfile.getServerCertificate(), false);
            if (deployedCert != null) {
                uuidToObjMapDeployed.put(deployedCert.getUuid(), deployedCert);
            }

            IdentitySourceBase deployedAuthenticationIdentitySource = deltaCliRuntime.resolveReferencedEntity(deployedProfile.getAuthenticationIdentitySource(), false);
            if (deployedAuthenticationIdentitySource != null && (deployedAuthenticationIdentitySource instanceof IdentityRealmBase)) {
                uuidToObjMapDeployed.put(deployedAuthenticationIdentitySource.getUuid(), deployedAuthenticationIdentitySource);
            }
        }
    }

    /**
     * Compute the referenced objects that were changed between AnyConnectProfile and AnyConnectProfile in
     * the deploying and the deployed state. The objects here could be of type AnyConnectClientProfile.
     */
    @SuppressWarnings("unused")
    private void collectReferencedClientProfiles(AnyConnectProfile deployingProfile, AnyConnectProfile deployedProfile,
                                                 ActionType deployingAction, DeltaCliRuntime deltaCliRuntime,
                                                 Map<String, ConfigEntity> uuidToObjMapDeploying, Map<String, ConfigEntity> uuidToObjMapDeployed) {

        if (deployingProfile != null && deployingProfile.getGroupPolicy() != null) {
            // If the group policy reference resolves to null, the next line throws a
            // NullPointerException.
            AnyConnectGroupPolicy deployingPolicy = deltaCliRuntime.resolveReferencedEntity(deployingProfile.getGroupPolicy(), true);
            if (deployingPolicy.getClientProfiles() != null && deployingPolicy.getClientProfiles().size() > 0) {
                for (AnyConnectClientProfile p : deployingPolicy.getClientProfiles()){
                    AnyConnectClientProfile acp = deltaCliRuntime.resolveReferencedEntity(p, true);
                    if (acp != null) {
                        uuidToObjMapDeploying.put(acp.getUuid(), acp);
                    }
                }
            }
        }
        if (deployedProfile != null && deployedProfile.getGroupPolicy() != null) {
            AnyConnectGroupPolicy deployedPolicy = deltaCliRuntime.resolveReferencedEntity(deployedProfile.getGroupPolicy(), false);
            if (deployedPolicy.getClientProfiles() != null && deployedPolicy.getClientProfiles().size() > 0) {
                for (AnyConnectClientProfile p : deployedPolicy.getClientProfiles()) {
                    AnyConnectClientProfile acp = deltaCliRuntime.resolveReferencedEntity(p, false);
                    if (acp != null) {
                        uuidToObjMapDeployed.put(acp.getUuid(), acp);
                    }
                }
            }
        }
    }
    /**
     * Generate the CliLine for the delta between the collected map of referenced
     * objects for the deploying and the deployed {@link AnyConnectProfile} entities.
     * @param deltaCliRuntime the runtime collecting the generated CLI lines
     */
    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
        //Check the delta in referenced objects of AnyConnectProfile before and after the operation
        Map<String, ConfigEntity> uuidToObjMapDeploying = deltaCliRuntime.getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYING, new HashMap<>());
        Map<String, ConfigEntity> uuidToObjMapDeployed = deltaCliRuntime.getOrPutCachedData(UUID_TO_REFED_OBJ_MAP_DEPLOYED, new HashMap<>());
        // For a full-config build the deployed map is replaced with an empty one. Nothing is
        // negated, every deploying object is created, and no updates are produced.
        if (!deltaCliRuntime.isDeltaCli()) {
            //In case we are generating the full config, we shall not generate the deleted object CLI.
            uuidToObjMapDeployed = new HashMap<>(0);
        }
        // Deletes are emitted first, then creates, then updates. Each of these loops follows the
        // hash order of the UUIDs within its group.
        Set<String> commonUuids = new HashSet<>(uuidToObjMapDeploying.size());
        //Compare the objects based on the uuids
        for (String uuid : uuidToObjMapDeployed.keySet()) {
            if (!uuidToObjMapDeploying.containsKey(uuid)) {
                //Identify objects that have been deleted
                negateObjectFromLina(uuidToObjMapDeployed.get(uuid), deltaCliRuntime);
            } else {
                commonUuids.add(uuid);
            }
        }
        //Identify all the objects created between the delta
        for (String uuid : uuidToObjMapDeploying.keySet()) {
            // This creates every deploying UUID that was not found on the deployed side.
            if (!commonUuids.contains(uuid)) {
                createObjectInLina(uuidToObjMapDeploying.get(uuid), deltaCliRuntime);
            }
        }

        //Identify the objects that remain the same between deploying and deployed
        for (String uuid : commonUuids) {
            ConfigEntity deployingEntity = uuidToObjMapDeploying.get(uuid);
            ConfigEntity deployedEntity = uuidToObjMapDeployed.get(uuid);
                // An object present on both sides gets edit CLI only when shouldGenerateUpdateCLI
                // approves it.
                if (shouldGenerateUpdateCLI(deployingEntity, deltaCliRuntime)) {
                updateObjectInLina(deployingEntity, deployedEntity, deltaCliRuntime);
            }
        }
    }

    /** 
     * Update CLI is generated only for objects that are being deployed,
     * or for a RadiusIdentitySourceGroup whose deploy entry is affected.
     */
    private boolean shouldGenerateUpdateCLI(ConfigEntity entity, DeltaCliRuntime deltaCliRuntime) {
        // The object state is read before the null check below, so a null entity throws here.
        boolean isEntityModified = entity.getObjectState() == ObjectState.DEPLOYING;
        if (!isEntityModified) {
            // An unchanged radius group still needs update CLI when its deploy entry is flagged as
            // affected. getEntryByUuid must return an entry for the UUID.
            boolean isRadiusIdentitySourceGroupModified = (entity != null &&  entity instanceof RadiusIdentitySourceGroup &&
                    deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getEntryByUuid(entity.getUuid()).isAffected());

            return isRadiusIdentitySourceGroupModified;
        } else {
            return isEntityModified;
        }
    }

    /**
     * Generate the delete CLI for objects that are no longer referenced
     */
    private void negateObjectFromLina(ConfigEntity deployedEntity, DeltaCliRuntime deltaCliRuntime){
        //Find a generator and generate the corresponding delete CLI lines
            GenericDeployingObjectCli cliGen = newCliGenerator(deployedEntity, deployedEntity, ActionType.DEL);
            cliGen.generateDeltaCliLines(deltaCliRuntime);
    }

    /**
     * Generate the create CLI for newly referenced objects
     */
    private void createObjectInLina(ConfigEntity deployingEntity, DeltaCliRuntime deltaCliRuntime) {
            //Find a generator and generate the corresponding create CLI lines
            GenericDeployingObjectCli cliGen = newCliGenerator(deployingEntity, null, ActionType.CREATE);
            cliGen.generateDeltaCliLines(deltaCliRuntime);
    }

    private void updateObjectInLina(ConfigEntity deployingEntity, ConfigEntity deployedEntity, DeltaCliRuntime deltaCliRuntime) {
        GenericDeployingObjectCli cliGen = newCliGenerator(deployingEntity, deployedEntity, ActionType.EDIT);
        cliGen.generateDeltaCliLines(deltaCliRuntime);
    }


    private GenericDeployingObjectCli newCliGenerator(ConfigEntity deployingEntity, ConfigEntity deployedEntity, ActionType deployingAction) {
        // ExternalCACertificate is tested before InternalCertificate, so put more specific types
        // ahead of broader ones when extending this chain.
        if (deployingEntity instanceof ExternalCACertificate) {
            return new ExternalCACertificateCliGen((ExternalCACertificate)deployingEntity, (ExternalCACertificate)deployedEntity, deployingAction);
        } else if (deployingEntity instanceof InternalCertificate) {
            return new InternalCertificateCliGen((InternalCertificate)deployingEntity, (InternalCertificate)deployedEntity, deployingAction);
        } else if (deployingEntity instanceof ActiveDirectoryRealm || deployingEntity instanceof LDAPRealm) {
            // An ActiveDirectoryRealm is cast to LDAPRealm, so it must be an LDAPRealm subtype or
            // this cast throws.
            return new RealmCliGen((LDAPRealm)deployingEntity, (LDAPRealm)deployedEntity, deployingAction);
        } else if (deployingEntity instanceof AnyConnectClientProfile) {
            return new AnyConnectClientProfileCliGen((AnyConnectClientProfile)deployingEntity, (AnyConnectClientProfile)deployedEntity, deployingAction);
        } else if (deployingEntity instanceof RadiusIdentitySourceGroup) {
            return new RadiusIdentitySourceGroupCliGen((RadiusIdentitySourceGroup)deployingEntity, (RadiusIdentitySourceGroup)deployedEntity, deployingAction);
        } else {
            // Any other type collected into the maps causes this throw during postCliGenAction.
            throw new IllegalStateException("Cannot find CLI generator for model class " + deployingEntity.getClass().getName());
        }
    }
}
