/*
 * Reads and writes an AnyConnect VPN connection built from three stored parts: a connection
 * profile, the group policy it references, and a singleton client-packages record. Reads load the
 * profile, swap its policy reference for the fully loaded policy and attach the packages. Writes
 * sanitize all three parts, save the group policy before the profile that points to it, and then
 * write the packages only when their set of package files has changed. Validation errors thrown by
 * these service calls get message locations prefixed with the part they came from, and the same
 * exception is rethrown.
 */
package com.cisco.ngfw.onbox.backend.handlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectVpnConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Prototype scope makes Spring build a new handler for each lookup or injection.
 */
@Component
@Scope("prototype")
public class AnyConnectVpnConnectionHandler
        
            implements CompositeEntityHandler<AnyConnectVpnConnection> {
    
    private static Logger logger = LoggerFactory.getLogger(AnyConnectVpnConnectionHandler.class);
    
    /**
     * Maps each part class to the location prefix used in error messages; resolveLocationFields
     * reads it, and it holds three entries.
     */
    private static final Map<Class, String> modelClassToLocationPrefixMap = new HashMap<>(3);
    
    static {
        modelClassToLocationPrefixMap.put(AnyConnectProfile.class, "connectionProfile.");
        modelClassToLocationPrefixMap.put(AnyConnectGroupPolicy.class, "groupPolicy.");
        modelClassToLocationPrefixMap.put(AnyConnectPackages.class, "clientPackages.");
    }
    
    @Autowired
    private ConfigurationEntityService configurationEntityService;
    
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;
    
    @Autowired
    NgfwTemplate template;
    
    @Autowired
    ValidationUtils validationUtils;
    
    /**
     * Rewrites messages in place. A message whose offending bean is a profile, policy or packages
     * object gets its location prefixed: "name" on a group policy becomes "groupPolicy.name", and
     * an empty location becomes "groupPolicy" with the trailing dot removed. Messages with no bean
     * or an unmapped class keep their location.
     */
    private static void resolveLocationFields(NGFWApplicationException exp) {
        ApplicationException ae = exp.getApplicationException();
        if (ae == null || ae.getAllMessages() == null || ae.getAllMessages().isEmpty()) {
            return;
        }
        for (MessageData msg : ae.getAllMessages()) {
            Object offBean = msg.getOffendingBean();
            if (offBean == null) {
                continue;
            }
            
            // Looks up by exact runtime class, so a subclass of a part class finds no prefix and
            // is skipped.
            String prefix = modelClassToLocationPrefixMap.get(offBean.getClass());
            if (prefix == null) {
                continue;
            }
            
            if (StringUtils.isEmpty(msg.getLocation())) {
                if (prefix.endsWith(".")) {
                    prefix = prefix.substring(0, prefix.length() - 1); // remove last '.'
                }
                msg.setLocation(prefix);
            } else {
                msg.setLocation(prefix + msg.getLocation());
            }
        }
    }
    
    /**
     * Returns null when no profile has this uuid. Otherwise the connection takes the profile's
     * uuid, and the policy reference inside the profile is replaced by the policy loaded through
     * the service.
     */
    @Override
    public AnyConnectVpnConnection getEntity(final String uuid, ServiceParam param)
            throws NGFWApplicationException {
        
        // Get connection entry
        AnyConnectProfile profile = configurationEntityService.getObjectByUuid(
                AnyConnectProfile.class,
                uuid,
                param);
        if (profile == null) {
            return null;
        }
        // Get packages singleton
        AnyConnectPackages packages = getAnyConnectPackagesFromDb(param);
        AnyConnectVpnConnection connection = new AnyConnectVpnConnection();
        connection.setConnectionProfile(profile);
        connection.setClientPackages(packages);
        connection.setUuid(profile.getUuid());
        
        AnyConnectGroupPolicy groupPolicy = profile.getGroupPolicy();
        if (groupPolicy != null) {
            if (groupPolicy.getUuid() != null) {
                groupPolicy = configurationEntityService.getObjectByUuid(
                        AnyConnectGroupPolicy.class,
                        groupPolicy.getUuid(),
                        param);
            } else {
                // A policy reference without a uuid is resolved by node id through the repository
                // first.
                AnyConnectGroupPolicy rawPolicy = configurationEntityRepository.getObjById(
                        AnyConnectGroupPolicy.class, groupPolicy.getNodeId(), (RepositoryParam) param);
                // The reference has no UUID; look it up by node id first, then load it by its UUID
                groupPolicy = configurationEntityService.getObjectByUuid(
                        AnyConnectGroupPolicy.class,
                        rawPolicy.getUuid(),
                        param);
            }
            // Writing the loaded policy back makes the profile and the connection hold the same
            // policy object.
            profile.setGroupPolicy(groupPolicy);
        }
        
        // Stays null when the profile references no policy.
        connection.setGroupPolicy(groupPolicy);
        return connection;
    }
    
    /**
     * Uses fixed params: not draft, an empty user name and one reference level. Policies are
     * loaded once and matched by uuid, not fetched per profile. The count equals the number of
     * profiles, and the result is cast unchecked to the caller's type.
     */
    public <T extends CompositeEntity> EntityList<T> getEntities() throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().asDraft(false).userName("").numRefLevels(1);
        AnyConnectPackages packages = getAnyConnectPackagesFromDb(param);
        EntityList<AnyConnectProfile> profiles = configurationEntityService.getAll(AnyConnectProfile.class, param);
        EntityList<AnyConnectGroupPolicy> groupPolicies = configurationEntityService.getAll(AnyConnectGroupPolicy.class, param);
        Map<String, AnyConnectGroupPolicy> uuidToPolicyMap = new HashMap<>(groupPolicies.getEntities().size());
        for (AnyConnectGroupPolicy groupPolicy : groupPolicies.getEntities()) {
            // If two policies share a uuid, the later one wins.
            uuidToPolicyMap.put(groupPolicy.getUuid(), groupPolicy);
        }
        
        List<AnyConnectVpnConnection> list = new ArrayList<>(profiles.getEntities().size());
        for (AnyConnectProfile profile : profiles.getEntities()) {
            AnyConnectVpnConnection connection = new AnyConnectVpnConnection();
            connection.setClientPackages(packages);
            connection.setConnectionProfile(profile);
            AnyConnectGroupPolicy origGroupPolicy = profile.getGroupPolicy();
            if (origGroupPolicy != null) {
                AnyConnectGroupPolicy mappedGroupPolicy = uuidToPolicyMap.get(origGroupPolicy.getUuid());
                // A matched policy replaces the reference on both the connection and the profile.
                // An unmatched reference is kept on the connection and left as is on the profile.
                if (mappedGroupPolicy != null) {
                    connection.setGroupPolicy(mappedGroupPolicy);
                    profile.setGroupPolicy(mappedGroupPolicy);
                } else {
                    connection.setGroupPolicy(origGroupPolicy);
                }
            }
            connection.setUuid(profile.getUuid());
            list.add(connection);
        }
        EntityList<AnyConnectVpnConnection> eList = new EntityList<AnyConnectVpnConnection>();
        eList.setCount(list.size());
        eList.setEntities(list);
        return (EntityList<T>)eList;
    }

    /**
     * Requires a uuid and fails with VAL.missingUuid otherwise. The packages singleton is not
     * deleted.
     */
    @Override
    public AnyConnectVpnConnection deleteEntity(AnyConnectVpnConnection entity, ServiceParam param)
            throws NGFWApplicationException {
        if (entity.getUuid() == null) {
            throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.missingUuid")));
        }
        try {
            ServiceParam paramNew = new ServiceParam();
            // Copies user name, draft flag and request source from the caller but forces one
            // reference level, so the profile comes back with its policy reference.
            paramNew.numRefLevels(1).userName(param.getUserName()).asDraft(param.getAsDraft()).requestSource(
                    param.getRequestSource());
            
            AnyConnectProfile profile = configurationEntityService.getObjectByUuid(
                    AnyConnectProfile.class, entity.getUuid(), paramNew);
            if (profile == null) {
                // This exception is not an NGFWApplicationException, so it leaves the method
                // without location rewriting.
                throw new IllegalArgumentException("AnyConnectProfile is not found with UUID: " + entity.getUuid());
            }
            AnyConnectGroupPolicy groupPolicy = profile.getGroupPolicy();
            // The profile holding the reference is deleted first, then the policy it pointed to,
            // which is deleted only when one is set.
            configurationEntityService.delete(AnyConnectProfile.class, profile.getUuid(), paramNew);
            if (groupPolicy != null) {
                configurationEntityService.delete(AnyConnectGroupPolicy.class, groupPolicy.getUuid(), paramNew);
            }
        } catch (NGFWApplicationException exp) {
            resolveLocationFields(exp);
            throw exp;
        }
        return entity;
    }

    /**
     * Sanitizes first, so the three parts are non-null. The group policy is saved before the
     * profile so the profile refers to the stored policy, and the profile's uuid becomes the
     * connection's uuid.
     */
    @Override
    public AnyConnectVpnConnection createEntity(AnyConnectVpnConnection entity, ServiceParam param)
            throws NGFWApplicationException {
        
        entity = sanitizeCompositeEntity(entity, param);
        AnyConnectProfile sanitizedProfile = entity.getConnectionProfile();
        AnyConnectGroupPolicy sanitizedGroupPolicy = entity.getGroupPolicy();
        AnyConnectPackages sanitizedPackages = entity.getClientPackages();
        
        try {
            if (sanitizedGroupPolicy.getUuid() == null) {
                sanitizedGroupPolicy = configurationEntityService.create(
                        AnyConnectGroupPolicy.class, entity.getGroupPolicy(), param);
            } else {
                // AnyConnectGroupPolicy entity in the CompositeEntity tree already has an UUID,
                // so it is saved with update() instead of create().
                sanitizedGroupPolicy = configurationEntityService.update(
                        AnyConnectGroupPolicy.class, entity.getGroupPolicy(), param);
            }
            sanitizedProfile.setGroupPolicy(sanitizedGroupPolicy);
            // The sanitized profile has no policy reference, so it is set here from the saved
            // policy before creation.
            sanitizedProfile = configurationEntityService.create(AnyConnectProfile.class,
                    sanitizedProfile, param);
            // Packages are shared by all connections and are written only when their file list
            // differs from the stored one.
            sanitizedPackages = saveUpdatedPackages(sanitizedPackages, param);
            entity.setUuid(sanitizedProfile.getUuid());
            entity.setClientPackages(sanitizedPackages);
            entity.setConnectionProfile(sanitizedProfile);
            entity.setGroupPolicy(sanitizedGroupPolicy);
            
        } catch (NGFWApplicationException exp) {
            resolveLocationFields(exp);
            throw exp;
        }
        return entity;
    }
    
    /**
     * Updates the policy, then the profile, then the packages, and only the packages result
     * replaces a part on the returned entity. The returned entity keeps its sanitized profile and
     * policy objects, with the uuid taken from the profile.
     */
    @Override
    public AnyConnectVpnConnection updateEntity(AnyConnectVpnConnection entity, ServiceParam param)
            throws NGFWApplicationException {
        entity = sanitizeCompositeEntity(entity, param);
        AnyConnectProfile profile = entity.getConnectionProfile();
        AnyConnectGroupPolicy groupPolicy = entity.getGroupPolicy();
        AnyConnectPackages packages = entity.getClientPackages();
        
        // Sanitizing already cleared this reference; the profile gets the updated policy below
        // before it is saved.
        profile.setGroupPolicy(null);
        
        try {
            groupPolicy = configurationEntityService.update(AnyConnectGroupPolicy.class,
                    groupPolicy, param);
            profile.setGroupPolicy(groupPolicy);
            configurationEntityService.update(AnyConnectProfile.class, profile, param);
            packages = saveUpdatedPackages(packages, param);
            entity.setUuid(profile.getUuid());
            entity.setClientPackages(packages);
        } catch (NGFWApplicationException exp) {
            resolveLocationFields(exp);
            throw exp;
        }
        return entity;
    }

    /**
     * Each of the three parts is required; a missing one fails with VAL.nullObject naming its
     * field. The entity is changed in place and returned.
     */
    @Override
    public AnyConnectVpnConnection sanitizeCompositeEntity(AnyConnectVpnConnection entity, ServiceParam param)
            throws NGFWApplicationException {
        
        AnyConnectProfile profile = entity.getConnectionProfile();
        AnyConnectGroupPolicy groupPolicy = entity.getGroupPolicy();
        AnyConnectPackages packages = entity.getClientPackages();
        if (profile == null) {
            throw new NGFWApplicationException(
                    new ApplicationException(new MessageData("VAL.nullObject", "connectionProfile", entity)));
        }
        
        if (groupPolicy == null) {
            throw new NGFWApplicationException(
                    new ApplicationException(new MessageData("VAL.nullObject", "groupPolicy", entity)));
        }
        
        if (packages == null) {
            throw new NGFWApplicationException(
                    new ApplicationException(new MessageData("VAL.nullObject", "clientPackages", entity)));
        }
        
        // Clears the embedded policy so the profile is sanitized on its own; the policy is
        // sanitized separately below, and callers must set the reference again before saving the
        // profile.
        profile.setGroupPolicy(null);
        
        AnyConnectPackages sanitizedPackages = validationUtils.sanitizeEntity(
                AnyConnectPackages.class, packages, (RepositoryParam) param);
        AnyConnectProfile sanitizedProfile = validationUtils.sanitizeEntity(
                AnyConnectProfile.class, profile, (RepositoryParam) param);
        AnyConnectGroupPolicy sanitizedGroupPolicy = validationUtils.sanitizeEntity(
                AnyConnectGroupPolicy.class, groupPolicy, (RepositoryParam) param);
        
        entity.setClientPackages(sanitizedPackages);
        entity.setConnectionProfile(sanitizedProfile);
        entity.setGroupPolicy(sanitizedGroupPolicy);
        
        return entity;
    }
    
    /*
     * The incoming packages hold the entire list of package files to apply to the singleton.
     * It is compared with the stored list and only written to the DB when the set of package files differs.
     */
    private AnyConnectPackages saveUpdatedPackages(AnyConnectPackages packages, ServiceParam param)
            throws NGFWApplicationException {
        
        // Reads the stored singleton with the caller's params.
        AnyConnectPackages packagesInDb = getAnyConnectPackagesFromDb(param);
        if (packagesInDb == null) {
            // Nothing stored yet, so create the AnyConnectPackages singleton
            RepositoryParam.RequestSourceType origReqSource = param.getRequestSource();
            // The singleton is created under the INTERNAL request source, and the caller's source
            // is restored afterwards on the same param object.
            param.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            configurationEntityService.create(AnyConnectPackages.class, packages, param);
            param.requestSource(origReqSource);
            return packages;
        }
        
        // Compare package file UUIDs
        Set<String> incomingPackageFileUuids = new HashSet<>();
        // A null file list counts as an empty set.
        if (packages.getPackageFiles() != null) {
            for (AnyConnectPackageFile pkgFile : packages.getPackageFiles()) {
                incomingPackageFileUuids.add(pkgFile.getUuid());
            }
        }
        Set<String> packageFileUuidsInDb = new HashSet<>();
        if (packagesInDb.getPackageFiles() != null) {
            for (AnyConnectPackageFile pkgFile : packagesInDb.getPackageFiles()) {
                packageFileUuidsInDb.add(pkgFile.getUuid());
            }
        }
        // Mutual containsAll means set equality, so order and duplicates are ignored: incoming [A,
        // B, A] against stored [B, A] gives {A, B} on both sides, and the write is skipped.
        if (incomingPackageFileUuids.containsAll(packageFileUuidsInDb)
                && packageFileUuidsInDb.containsAll(incomingPackageFileUuids)) {
            // Same set of package files as already in DB
            logger.info("Skip updating singleton AnyConnectPackages - no change to applied packageFiles");
            // On no change the stored record is returned, not the incoming one.
            return packagesInDb;
        }
        
        // Finally set the latest list for saving
        packagesInDb.setPackageFiles(packages.getPackageFiles());
        // The incoming list is copied onto the stored record so the update applies to the existing
        // singleton, while the incoming object is returned.
        configurationEntityService.update(AnyConnectPackages.class, packagesInDb, param);
        
        return packages;
    }
    
    /**
     * Returns the first entity from getAll, or null when the result, its list or the list is
     * empty; any further records are ignored.
     */
    private AnyConnectPackages getAnyConnectPackagesFromDb(ServiceParam param) throws NGFWApplicationException {
        EntityList<AnyConnectPackages> el = configurationEntityService.getAll(AnyConnectPackages.class, param);
        if (el != null && el.getEntities() != null && el.getEntities().size() > 0) {
            return el.getEntities().iterator().next();
        }
        return null;
    }
}
