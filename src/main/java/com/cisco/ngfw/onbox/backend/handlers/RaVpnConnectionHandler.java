/*
 * Presents the single remote-access VPN object, one of its connection profiles and that profile's
 * default group policy as one RaVpnConnection resource, identified by the profile's uuid. Each
 * operation first reads the lone RaVpn through ConfigurationEntityService. It then creates,
 * updates or deletes the member entities in turn and builds a composite from what the service
 * returns. Create writes new package files and the group policy first, then the RaVpn, and reads
 * the RaVpn back so its node id can become the new profile's root node. Errors from create, update
 * and delete pass through resolveLocationFields, which prefixes message locations with the nested
 * model they came from, and are then rethrown.
 */
package com.cisco.ngfw.onbox.backend.handlers;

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
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnection;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Handler implementation for REST 'RaVpnConnection' model
 *
 */
@Component
@Scope(value = "prototype")
public class RaVpnConnectionHandler implements CompositeEntityHandler<RaVpnConnection> {
    private static Logger logger = LoggerFactory.getLogger(RaVpnConnectionHandler.class);

    /**
     * Maintains a static mapping of Model class name to a location prefix.
     * This is useful when resolving locations fields on offending model objects.
     */
    private static final Map<Class, String> modelClassToLocationPrefixMap = new HashMap<>(3);

    static {
        // Lookups use the exact runtime class of an offending bean, so a subclass of one of these
        // models gets no prefix. Each prefix ends in a dot so it can be joined to a nested field
        // location: location "name" on a group policy becomes "GroupPolicy.name".
        modelClassToLocationPrefixMap.put(RaVpnConnectionProfile.class, "ConnectionProfile.");
        modelClassToLocationPrefixMap.put(RaVpnGroupPolicy.class, "GroupPolicy.");
        modelClassToLocationPrefixMap.put(AnyConnectPackageFile.class, "AnyConnectPackageFile.");
        modelClassToLocationPrefixMap.put(VpnGatewaySettings.class, "VpnGatewaySettings.");
    }

    /**
     * Every read and write in this handler goes through this service. The handler is
     * prototype-scoped, so Spring injects these fields into each new instance.
     */
    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    NgfwTemplate template;

    /**
     * Used only by sanitizeCompositeEntity, to sanitize the profile and the group policy
     * separately.
     */
    @Autowired
    ValidationUtils validationUtils;

    /**
     * Constructor for RaVPN Handler
     */
    public RaVpnConnectionHandler() {}

    /* (non-Javadoc)
    * @see com.cisco.ngfw.onbox.backend.handlers.CompositeEntityHandler#getEntity(java.lang.String, com.cisco.ngfw.onbox.backend.services.ServiceParam)
    */
    @Override
    public RaVpnConnection getEntity(String uuid, ServiceParam param)
            throws NGFWApplicationException {

        // The result is null when there is no RaVpn or no profile with this uuid. If the service
        // reports RaVpns but its list does not hold exactly one, an empty composite with no fields
        // set is returned.
        RaVpnConnection raVpnConnection = null;
        // Two reference levels are set on the caller's param, which is also used for the profile
        // lookup below.
        param.numRefLevels(2);

        EntityList<RaVpn> raVpns = configurationEntityService.getAll(RaVpn.class, param);

        if (raVpns != null && raVpns.getCount() > 0) {
            raVpnConnection = new RaVpnConnection();

            List<RaVpn> raVpnColleaction = raVpns.getEntities();
            // Only a single RaVpn is accepted, and package files and gateway settings come from
            // it, not from the profile.
            if (raVpnColleaction != null && raVpnColleaction.size() == 1) {
                RaVpn raVpn = raVpnColleaction.get(0);

                SortedSet<AnyConnectPackageFile> anyConnectPackageFiles = raVpn.getAnyconnectPackageFiles();
                if (anyConnectPackageFiles != null) {
                    raVpnConnection.setAnyconnectPackageFiles(anyConnectPackageFiles);
                }

                VpnGatewaySettings vpnGatewaySettings = raVpn.getVpnGatewaySettings();
                if (vpnGatewaySettings != null) {
                    raVpnConnection.setVpnGatewaySettings(vpnGatewaySettings);
                }

                // The composite's uuid is the connection profile's uuid, so the profile is looked
                // up by it. A missing profile gives null even though RaVpn data was already
                // copied.
                RaVpnConnectionProfile profile = configurationEntityService.getObjectByUuid(RaVpnConnectionProfile.class, uuid, param);
                if (profile == null) {
                    return null;
                }

                raVpnConnection.setUuid(uuid);
                raVpnConnection.setVersion(profile.getVersion());
                raVpnConnection.setNodeId(profile.getNodeId());
                // The composite's group policy is the profile's default group policy; no separate
                // lookup is made.
                raVpnConnection.setGroupPolicy(profile.getDefaultGroupPolicy());
                raVpnConnection.setConnectionProfile(profile);
            }
        }
        return raVpnConnection;
    }

    /*
     * Listing all connections is not supported
     */
    public <T extends CompositeEntity> EntityList<T> getEntities()
            throws NGFWApplicationException {
        logger.error("This is not supperted");
        // No repository call is made; every call ends in this generic error.
        throw new ApplicationException("GENERAL.unknownError", new String[] {});
    }

    @Override
    public RaVpnConnection deleteEntity(RaVpnConnection entity, ServiceParam param)
            throws NGFWApplicationException {

        // A uuid is required because it names the connection profile to remove.
        if (entity.getUuid() == null) {
            throw new NGFWApplicationException ((new ApplicationException(new MessageData("VAL.missingUuid", new String[] {}))));
        }

        RaVpnConnection raVpnConnection = new RaVpnConnection();

        try {
            // Separate param with one reference level, used to load the connection profile
            ServiceParam paramNew = new ServiceParam();
            // User name, draft flag and request source are copied from the caller's param. Only
            // the profile lookup uses this copy; the deletes, the profile listing and the RaVpn
            // update use the caller's param.
            paramNew.numRefLevels(1).userName(param.getUserName()).asDraft(param.getAsDraft()).requestSource(param.getRequestSource());

            RaVpn raVpn = null;
            EntityList<RaVpn> raVpns = configurationEntityService.getAll(RaVpn.class, param);

            if (raVpns != null && raVpns.getCount() > 0) {
                List<RaVpn> raVpnList = raVpns.getEntities();
                if (raVpnList != null && raVpnList.size() == 1) {
                    raVpn = raVpnList.get(0);

                    if (raVpn != null) {
                        RaVpnConnectionProfile profile = entity.getConnectionProfile();

                        // The profile from the request body is replaced by the stored one, so the
                        // response shows what was stored, not what was sent.
                        profile = configurationEntityService.getObjectByUuid(
                                RaVpnConnectionProfile.class, entity.getUuid(), paramNew);

                        // If no profile has this uuid, nothing is deleted. The RaVpn update or
                        // delete below still runs, and the returned composite is empty.
                        if (profile != null) {
                            // Delete the connection profile for the given uuid
                            configurationEntityService.delete(RaVpnConnectionProfile.class, profile.getUuid(), param);

                            // These fields come from the profile as read before the delete.
                            raVpnConnection.setUuid(profile.getUuid());
                            raVpnConnection.setNodeId(profile.getNodeId());
                            raVpnConnection.setVersion(profile.getVersion());
                            raVpnConnection.setConnectionProfile(profile);

                            SortedSet<AnyConnectPackageFile> anyConnectPackageFiles = raVpn.getAnyconnectPackageFiles();
                            if (anyConnectPackageFiles != null) {
                                raVpnConnection.setAnyconnectPackageFiles(anyConnectPackageFiles);
                            }

                            raVpnConnection.setGroupPolicy(profile.getDefaultGroupPolicy());
                            VpnGatewaySettings vpnGatewaySettings = raVpn.getVpnGatewaySettings();

                            if (vpnGatewaySettings != null) {
                                raVpnConnection.setVpnGatewaySettings(vpnGatewaySettings);
                            }
                        }

                        // Profiles are counted after the delete, so a count of zero means the one
                        // just removed was the last. A null list is treated like zero and also
                        // removes the RaVpn.
                        EntityList<RaVpnConnectionProfile> raVpnConnectionProfileList = configurationEntityService.getAll(RaVpnConnectionProfile.class, param);

                        // If all the connection profile are deleted, we have to delete RaVpn object as well
                        if (raVpnConnectionProfileList != null && raVpnConnectionProfileList.getCount() != 0) {
                            try {
                                // With profiles left, the RaVpn is saved again as it was read. A
                                // no-changes rejection is swallowed, and any other error
                                // propagates.
                                configurationEntityService.update(RaVpn.class, raVpn, param);
                            } catch (NGFWApplicationException exp) {
                                // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                                if (isNotUpdateWithoutChangesException(exp)) {
                                    throw exp;
                                }
                            }
                        } else {
                            // Delete Ravpn Object
                            configurationEntityService.delete(RaVpn.class, raVpn.getUuid(), param);
                        }
                    }
                }
            }
            // If there is no single RaVpn, nothing is deleted and an empty composite is returned.
            return raVpnConnection;
        } catch (NGFWApplicationException exp) {
            // Messages on the exception are given location prefixes in place, and the same
            // exception is then rethrown.
            resolveLocationFields(exp);
            throw exp;
        }
    }

    @Override
    public RaVpnConnection createEntity(RaVpnConnection entity, ServiceParam param)
            throws NGFWApplicationException {

        try {
            // A null body returns null without touching the repository.
            if (entity == null) return null;

            RaVpnConnectionProfile profile = entity.getConnectionProfile();

            EntityList<RaVpn> raVpnEntities = configurationEntityService.getAll(RaVpn.class, param);
            // When RaVpns exist, the first one is reused. Otherwise a fresh one without a uuid is
            // built, which makes the later step create it rather than update it.
            RaVpn raVpn = new RaVpn();
            if (raVpnEntities != null && raVpnEntities.getCount() > 0) {
                List<RaVpn> RaVpnList = raVpnEntities.getEntities();
                raVpn = RaVpnList.get(0);
            }

            VpnGatewaySettings vpnGatewaySettings = entity.getVpnGatewaySettings();
            if (vpnGatewaySettings != null) {
                // Gateway settings replace the stored ones only when the request supplies them.
                raVpn.setVpnGatewaySettings(vpnGatewaySettings);
            }

            SortedSet<AnyConnectPackageFile> anyConnectPackageFiles = entity.getAnyconnectPackageFiles();
            // Package files are collected into a new set. Entries without a uuid are created, and
            // the created instances replace them; entries with a uuid are kept as given. The set
            // is always assigned, so a request without package files leaves the RaVpn with an
            // empty set.
            SortedSet<AnyConnectPackageFile> editedPackageFiles = new TreeSet<>();
            if (anyConnectPackageFiles != null) {
                for (AnyConnectPackageFile packageFile : anyConnectPackageFiles) {
                    if (packageFile != null && packageFile.getUuid() == null) {
                        packageFile = configurationEntityService.create(AnyConnectPackageFile.class,
                                packageFile, param);
                    }
                    editedPackageFiles.add(packageFile);
                }
            }

            raVpn.setAnyconnectPackageFiles(editedPackageFiles);

            RaVpnGroupPolicy raVpnGroupPolicy = entity.getGroupPolicy();

            // Avoid updating the group policy when it is unchanged
            if (raVpnGroupPolicy != null) {
                if (raVpnGroupPolicy.getUuid() == null) {
                    // The return value of create is not kept; the re-read below uses the uuid on
                    // this same instance.
                    configurationEntityService.create(RaVpnGroupPolicy.class, raVpnGroupPolicy, param);
                } else {
                    RaVpnGroupPolicy groupPolicyFromRepository =
                            configurationEntityService.getObjectByUuid(RaVpnGroupPolicy.class, raVpnGroupPolicy.getUuid(), param);
                    // The policy is compared with its stored copy so that an unchanged policy
                    // skips the update. A no-changes rejection from the update is still tolerated.
                    if (!RaVpnGroupPolicy.isGPsAreEqual(raVpnGroupPolicy, groupPolicyFromRepository)) {
                        try {
                            configurationEntityService.update(RaVpnGroupPolicy.class, raVpnGroupPolicy, param);
                        } catch (NGFWApplicationException exp) {
                            // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                            if (isNotUpdateWithoutChangesException(exp)) {
                                throw exp;
                            }
                        }
                    }
                }
            }

            if (raVpnGroupPolicy != null) {
                // The policy is read back so the response carries the stored policy, not the
                // request's copy.
                raVpnGroupPolicy = configurationEntityService.getObjectByUuid(
                        RaVpnGroupPolicy.class, raVpnGroupPolicy.getUuid(), param);
            }

            // A RaVpn without a uuid exists only when none was stored, so it is created. Otherwise
            // it is updated, and a no-changes rejection is ignored.
            if (raVpn.getUuid() == null) {
                configurationEntityService.create(RaVpn.class, raVpn, param);
            } else {
                try {
                    configurationEntityService.update(RaVpn.class, raVpn, param);
                } catch (NGFWApplicationException exp) {
                    // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                    if (isNotUpdateWithoutChangesException(exp)) {
                        throw exp;
                    }
                }
            }

            // The RaVpn is read back by uuid so its node id is available for the new profile's
            // root node id.
            raVpn = configurationEntityService.getObjectByUuid(
                    RaVpn.class, raVpn.getUuid(), param);
            profile.setRootNodeId(raVpn.getNodeId());

            // The profile is created last, once the RaVpn it points to exists.
            configurationEntityService.create(RaVpnConnectionProfile.class, profile, param);

            // Uuid, node id and version are read from the same profile instance passed to create.
            entity.setUuid(profile.getUuid());
            entity.setNodeId(profile.getNodeId());
            entity.setVersion(profile.getVersion());
            entity.setGroupPolicy(raVpnGroupPolicy);
            // The response lists the package files as created, with their new uuids, not the
            // request's originals.
            entity.setAnyconnectPackageFiles(editedPackageFiles);
            entity.setConnectionProfile(profile);

            return entity;
        } catch (NGFWApplicationException exp) {
            resolveLocationFields(exp);
            throw exp;
        }
    }

    /* (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.handlers.CompositeEntityHandler#updateEntity(com.cisco.ngfw.onbox.models.CompositeEntity, com.cisco.ngfw.onbox.backend.services.ServiceParam)
     * Only one RaVpn object is expected, so the update is applied to that object
     */
    @Override
    public RaVpnConnection updateEntity(RaVpnConnection entity, ServiceParam param) throws NGFWApplicationException {
        // A null body and a missing uuid both get the VAL.missingUuid error.
        if (entity == null || entity.getUuid() == null) {
            throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.missingUuid", new String[] {})));
        }
        try {
            RaVpnConnectionProfile profile = configurationEntityService.getObjectByUuid(RaVpnConnectionProfile.class, entity.getUuid(), param);

            if (entity == null) {
                return null;
            }

            EntityList<RaVpn> raVpnEntityList = configurationEntityService.getAll(RaVpn.class, param);
            RaVpn raVpn = null;
            if (raVpnEntityList != null && raVpnEntityList.getCount() > 0) {
                List<RaVpn> raVpns = raVpnEntityList.getEntities();
                // Unlike create, update needs exactly one RaVpn. With none, or a list holding
                // other than one, it returns null before anything is written.
                if (raVpns != null && raVpns.size() == 1) {
                    raVpn = raVpns.get(0);
                } else return null;
            } else return null;

            VpnGatewaySettings vpnGatewaySettings = entity.getVpnGatewaySettings();
            if (vpnGatewaySettings != null) {
                raVpn.setVpnGatewaySettings(vpnGatewaySettings);
            }

            SortedSet<AnyConnectPackageFile> anyConnectPackageFiles = entity.getAnyconnectPackageFiles();
            // Package files are handled as in create: new entries are created, and a request
            // without package files leaves an empty set.
            SortedSet<AnyConnectPackageFile> editedPackageFiles = new TreeSet<>();
            if (anyConnectPackageFiles != null) {
                for (AnyConnectPackageFile packageFile : anyConnectPackageFiles) {
                    if (packageFile != null && packageFile.getUuid() == null) {
                        packageFile = configurationEntityService.create(AnyConnectPackageFile.class,
                                packageFile, param);
                    }
                    editedPackageFiles.add(packageFile);
                }
            }

            raVpn.setAnyconnectPackageFiles(editedPackageFiles);

            RaVpnGroupPolicy raVpnGroupPolicy = entity.getGroupPolicy();

            // Avoid updating the group policy when it is unchanged
            if (raVpnGroupPolicy != null) {
                // Group policy handling matches create: new policies are created, and changed ones
                // are compared with the stored copy before they are updated.
                if (raVpnGroupPolicy.getUuid() == null) {
                    configurationEntityService.create(RaVpnGroupPolicy.class, raVpnGroupPolicy, param);
                } else {
                    RaVpnGroupPolicy groupPolicyFromRepository =
                            configurationEntityService.getObjectByUuid(RaVpnGroupPolicy.class, raVpnGroupPolicy.getUuid(), param);
                    if (!RaVpnGroupPolicy.isGPsAreEqual(raVpnGroupPolicy, groupPolicyFromRepository)) {
                        try {
                            configurationEntityService.update(RaVpnGroupPolicy.class, raVpnGroupPolicy, param);
                        } catch (NGFWApplicationException exp) {
                            // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                            if (isNotUpdateWithoutChangesException(exp)) {
                                throw exp;
                            }
                        }
                    }
                }
            }

            if (raVpnGroupPolicy != null) {
                raVpnGroupPolicy = configurationEntityService.getObjectByUuid(
                        RaVpnGroupPolicy.class, raVpnGroupPolicy.getUuid(), param);
            }
            // The update uses the profile carried in the body, and the read-back below uses that
            // profile's own uuid.
            profile = entity.getConnectionProfile();
            try {
                configurationEntityService.update(RaVpnConnectionProfile.class, profile, param);
            } catch (NGFWApplicationException exp) {
                // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                if (isNotUpdateWithoutChangesException(exp)) {
                    throw exp;
                }
            }
            // This will get the updated RaVpnConnectionProfile object from DB
            profile = configurationEntityService.getObjectByUuid(RaVpnConnectionProfile.class, profile.getUuid(), param);
            try {
                // The RaVpn is written after the profile. The service result replaces the local
                // copy, but the response takes package files and gateway settings from the
                // request.
                raVpn = configurationEntityService.update(RaVpn.class, raVpn, param);
            } catch (NGFWApplicationException exp) {
                // throw exp only if exception is not a 'VAL.updateEntityWithoutChanges' exception
                if (isNotUpdateWithoutChangesException(exp)) {
                    throw exp;
                }
            }


            // The composite's uuid is not set here. Its gateway settings are the request's value,
            // which is null when none was sent.
            RaVpnConnection connection = new RaVpnConnection();
            connection.setConnectionProfile(profile);
            connection.setGroupPolicy(raVpnGroupPolicy);
            connection.setAnyconnectPackageFiles(editedPackageFiles);
            connection.setVpnGatewaySettings(vpnGatewaySettings);
            connection.setNodeId(profile.getNodeId());
            connection.setVersion(profile.getVersion());
            return connection;
        } catch (NGFWApplicationException exp) {
            // Errors are rethrown the same way as in create, after location fields are resolved.
            resolveLocationFields(exp);
            throw exp;
        }
    }

    /*
     * Sanitizes the connection profile and the group policy of the connection
     */
    @Override
    public RaVpnConnection  sanitizeCompositeEntity(RaVpnConnection entity, ServiceParam param)
            throws NGFWApplicationException {

        // Both parts are required. The profile is checked first, so when both are missing the
        // error names connectionProfile.
        RaVpnConnectionProfile profile = entity.getConnectionProfile();
        RaVpnGroupPolicy groupPolicy = entity.getGroupPolicy();


        /*
           RaVpnConnectionProfile -> DefaultGroupPolicy reference is set to null, so that sanity check is not done
           for annotation @Missing
         */

        if (profile == null) {
            throw new NGFWApplicationException (new ApplicationException(new MessageData("VAL.nullObject",
                    "connectionProfile", entity)));
        } else if (groupPolicy == null) {
            throw new NGFWApplicationException (new ApplicationException(new MessageData("VAL.nullObject",
                    "groupPolicy", entity)));
        }

        // This changes the caller's profile object, and the sanitized profile also lacks the
        // reference. The group policy travels separately on the composite.
        profile.setDefaultGroupPolicy(null);

        // The param is cast to RepositoryParam, so a ServiceParam of another type throws
        // ClassCastException here.
        RaVpnConnectionProfile sanitizedProfile = validationUtils.sanitizeEntity(
                RaVpnConnectionProfile.class, profile, (RepositoryParam) param);

        RaVpnGroupPolicy sanitizedGroupPolicy = validationUtils.sanitizeEntity(
                RaVpnGroupPolicy.class, groupPolicy, (RepositoryParam) param);

        entity.setConnectionProfile(sanitizedProfile);
        entity.setGroupPolicy(sanitizedGroupPolicy);

        return entity;
    }

    /**
     * This function is needed to post-process field locations on exception messages.
     *
     * In case if operation is failed and location field on some message is null,
     * then there is a need to specify nested models as a location of offending beans.
     *
     * @param exp - exception to process field locations.
     */
    private static void resolveLocationFields(NGFWApplicationException exp) {
        final ApplicationException ae = exp.getApplicationException();
        // A missing ApplicationException, or a null or empty message list, leaves the exception
        // unchanged.
        if (ae == null || ae.getAllMessages() == null || ae.getAllMessages().isEmpty()) {
            // Nothing to do
            return;
        }

        for (MessageData msg : ae.getAllMessages()) {
            final Object offBean = msg.getOffendingBean();
            // Messages without an offending bean, or whose bean's class is not in the map, keep
            // their location.
            if (offBean == null) continue;

            final String prefix = modelClassToLocationPrefixMap.get(offBean.getClass());
            if (prefix == null) continue;

            // Example: a RaVpnGroupPolicy message with location "name" becomes "GroupPolicy.name".
            // With a null or empty location it becomes "GroupPolicy", the prefix without its
            // trailing dot.
            if (!StringUtils.isEmpty(msg.getLocation())) {
                msg.setLocation(prefix + msg.getLocation());
            } else {
                // Resolve location prefix itself as a location
                msg.setLocation(prefix.endsWith(".") ? prefix.substring(0, prefix.length()-1) : prefix);
            }
        }
    }

    /**
     * Tells whether the exception is something other than the
     * 'VAL.updateEntityWithoutChanges' error, which the repository raises
     * when an entity is updated without any changes.
     *
     * @param e
     *            is the exception thrown from repo layer
     * @return true if the exception is not a 'VAL.updateEntityWithoutChanges' error, else false.
     */
    private boolean isNotUpdateWithoutChangesException(NGFWApplicationException e) {
        return !e.getApplicationException().contains("VAL.updateEntityWithoutChanges");
    }
}
