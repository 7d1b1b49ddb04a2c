/*
 * Gathers the entities a remote-access VPN connection profile references, so they are processed
 * together with the profile during deployment. The create hook fills only the deploying map from
 * the committed profile, and the delete hook fills only the deployed map from the deployed
 * profile. The update hook fills both maps, each from its own version of the profile. For each
 * side the profile is fetched again through the DeltaGenContext: the latest state for deploying
 * and the original state for deployed. Its accounting, authorization, authentication and secondary
 * authentication sources are then stored by UUID, with LDAP attribute maps and SAML servers with
 * their certificates. Local address pools go to the inherited collectAddressPools, whose flag
 * matches the map it is given.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DuoLDAPIdentitySource;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.SAMLServer;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMap;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OnDeployment CLI Generation Delegate for RAVPN Connection Profile.
 * This class identifies the entities to be created, deleted or updated referenced through a
 * RaVpnConnectionProfile.
 *
 */
@Component
public class RaVpnConnectionProfileOnDeploymentCliDelegate extends BaseRaVpnOnDeploymentCliDelegate<RaVpnConnectionProfile> {

    /**
     * Spring injects the repository, which is handed unchanged to the base delegate.
     */
    @Autowired
    public RaVpnConnectionProfileOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    /**
     * RaVpn profiles may reference certain objects. This method will get those referenced objects
     * and add them to be processed if they are to be created.
     */
    @Override
    void collectObjectsToCreate(RaVpnConnectionProfile committedEntity, EntitiesContainer container, DeltaGenContext context) {
        // Passing null as the deployed profile limits this call to the deploying map, since
        // nothing has been deployed yet for a new profile.
        collectReferencesFromRaVpnConnectionProfile(committedEntity, null, container, context);

        // The true flag always pairs with the deploying map and false with the deployed map;
        // mixing them would put pools on the wrong side.
        collectAddressPools(committedEntity.getIpv4LocalAddressPool(), container.getDeployingObjectsMap(), true);
        collectAddressPools(committedEntity.getIpv6LocalAddressPool(), container.getDeployingObjectsMap(), true);
    }

    @Override
    void collectObjectsToUpdate(RaVpnConnectionProfile committedEntity, RaVpnConnectionProfile deployedEntity,
                                EntitiesContainer container, DeltaGenContext context) {
        // Both versions are read here, so the deploying map holds what the committed profile
        // references and the deployed map what the old one referenced.
        collectReferencesFromRaVpnConnectionProfile(committedEntity, deployedEntity, container, context);

        collectAddressPools(committedEntity.getIpv4LocalAddressPool(), container.getDeployingObjectsMap(), true);
        collectAddressPools(deployedEntity.getIpv4LocalAddressPool(), container.getDeployedObjectsMap(), false);

        collectAddressPools(committedEntity.getIpv6LocalAddressPool(), container.getDeployingObjectsMap(), true);
        collectAddressPools(deployedEntity.getIpv6LocalAddressPool(), container.getDeployedObjectsMap(), false);
    }

    @Override
    void collectObjectsToDelete(RaVpnConnectionProfile deployedEntity, EntitiesContainer container, DeltaGenContext context) {
        // A null deploying profile means only the deployed map is filled, because a deleted
        // profile has no new version.
        collectReferencesFromRaVpnConnectionProfile(null, deployedEntity, container, context);

        collectAddressPools(deployedEntity.getIpv4LocalAddressPool(), container.getDeployedObjectsMap(), false);
        collectAddressPools(deployedEntity.getIpv6LocalAddressPool(), container.getDeployedObjectsMap(), false);
    }

    @Override
    Class<RaVpnConnectionProfile> getEntityType() {
        return RaVpnConnectionProfile.class;
    }

    /**
     * Either profile may be null and that side is then skipped; the create, update and delete
     * hooks depend on this to fill one or both maps.
     */
    private void collectReferencesFromRaVpnConnectionProfile(RaVpnConnectionProfile deployingRaVpnProfile,
                                             RaVpnConnectionProfile deployedRaVpnProfile,
                                             EntitiesContainer container,
                                             DeltaGenContext context) {
        if (deployingRaVpnProfile != null) {
            updateMapWithRaVpnConnectionProfileReferences(deployingRaVpnProfile, container.getDeployingObjectsMap(), context,
                    true);
        }
        if (deployedRaVpnProfile != null) {
            updateMapWithRaVpnConnectionProfileReferences(deployedRaVpnProfile, container.getDeployedObjectsMap(), context,
                    false);
        }
    }

    /**
     * The profile argument is used only for its UUID, because it is replaced at once by the
     * version the context holds for the chosen side.
     */
    private void updateMapWithRaVpnConnectionProfileReferences(RaVpnConnectionProfile deployingOrDeployedRaVpnConnectionProfile,
                                                                Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
                                                                DeltaGenContext context, Boolean isForDeploying) {
        // The deploying side reads the latest committed state and the deployed side reads the
        // original state, so each map reflects its own snapshot and not the caller's instance.
        if (isForDeploying) {
            deployingOrDeployedRaVpnConnectionProfile = context.fetchLatestEntity(RaVpnConnectionProfile.class,
                                                                    deployingOrDeployedRaVpnConnectionProfile.getUuid());
        } else {
            deployingOrDeployedRaVpnConnectionProfile = context.fetchOriginalEntity(RaVpnConnectionProfile.class,
                                                                    deployingOrDeployedRaVpnConnectionProfile.getUuid());
        }

        // Only RADIUS groups and Active Directory realms are kept for accounting; any other type,
        // or null, fails both instanceof tests and adds nothing. This source is stored as it is
        // returned by the profile, with no further fetch.
        IdentitySourceBase accountingIdentitySource = deployingOrDeployedRaVpnConnectionProfile.getAccountingIdentitySource();
        if (accountingIdentitySource instanceof RadiusIdentitySourceGroup ||
                                                accountingIdentitySource instanceof ActiveDirectoryRealm) {
            uuidToObjMapDeployingOrDeployed.put(accountingIdentitySource.getUuid(), accountingIdentitySource);
        }

        IdentitySourceBase authorizationIdentitySource = deployingOrDeployedRaVpnConnectionProfile.getAuthorizationIdentitySource();
        if (authorizationIdentitySource instanceof RadiusIdentitySourceGroup ||
                                                authorizationIdentitySource instanceof ActiveDirectoryRealm) {
            // The authorization source is fetched again by UUID using the same latest-or-original
            // choice, so the stored object matches the side being built.
            authorizationIdentitySource = isForDeploying ?
                    context.fetchLatestEntity(IdentitySourceBase.class, authorizationIdentitySource.getUuid()):
                    context.fetchOriginalEntity(IdentitySourceBase.class, authorizationIdentitySource.getUuid());
            uuidToObjMapDeployingOrDeployed.put(authorizationIdentitySource.getUuid(), authorizationIdentitySource);
        }

        // RADIUS, Active Directory and Duo LDAP sources share the LDAP path, SAML servers take
        // their own path, and any other authentication type adds nothing.
        IdentitySourceBase authenticationSourceBase = deployingOrDeployedRaVpnConnectionProfile.getAuthenticationIdentitySource();
        if (authenticationSourceBase instanceof RadiusIdentitySourceGroup ||
                authenticationSourceBase instanceof ActiveDirectoryRealm ||
                authenticationSourceBase instanceof DuoLDAPIdentitySource) {
            collectLDAPRealmObjects(authenticationSourceBase, uuidToObjMapDeployingOrDeployed, context, isForDeploying);
        } else if (authenticationSourceBase instanceof SAMLServer) {
            collectSAMLServerObjects((SAMLServer) authenticationSourceBase, uuidToObjMapDeployingOrDeployed,
                    context, isForDeploying);
        }
        // Secondary authentication is optional, and a local identity source is skipped because it
        // has no object to collect; every other non-null source goes through the LDAP path.
        if (deployingOrDeployedRaVpnConnectionProfile.getSecondaryAuthenticationSettings() != null) {
            IdentitySourceBase authenticationIdentitySource = deployingOrDeployedRaVpnConnectionProfile
                    .getSecondaryAuthenticationSettings().getAuthenticationIdentitySource();
            if (authenticationIdentitySource != null && !(authenticationIdentitySource instanceof LocalIdentitySource)) {
                collectLDAPRealmObjects(authenticationIdentitySource, uuidToObjMapDeployingOrDeployed, context, isForDeploying);
            }
        }
    }

    /**
     * Fetches the source again, stores it, and, when the fetched object is an LDAP realm with an
     * attribute map, fetches and stores that map too. The type check runs on the fetched object,
     * not on the argument.
     */
    private void collectLDAPRealmObjects(IdentitySourceBase authenticationSourceBase,
                                         Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
                                         DeltaGenContext context, Boolean isForDeploying) {
        authenticationSourceBase = isForDeploying ? context.fetchLatestEntity(IdentitySourceBase.class, authenticationSourceBase.getUuid()) :
                                      context.fetchOriginalEntity(IdentitySourceBase.class, authenticationSourceBase.getUuid());
        // Keys are UUIDs, so a source used for both primary and secondary authentication ends up
        // in the map only once, and the later put replaces the earlier one.
        uuidToObjMapDeployingOrDeployed.put(authenticationSourceBase.getUuid(), authenticationSourceBase);

        if (authenticationSourceBase instanceof LDAPRealm) {
            if (((LDAPRealm)authenticationSourceBase).getLdapAttributeMap() != null) {
                LdapAttributeMap ldapAttributeMap = ((LDAPRealm)authenticationSourceBase).getLdapAttributeMap();
                ldapAttributeMap = isForDeploying ?
                                   context.fetchLatestEntity(LdapAttributeMap.class, ldapAttributeMap.getUuid()) :
                                   context.fetchOriginalEntity(LdapAttributeMap.class, ldapAttributeMap.getUuid());
                uuidToObjMapDeployingOrDeployed.put(ldapAttributeMap.getUuid(), ldapAttributeMap);
            }
        }
    }

    /**
     * Stores the fetched SAML server together with its device certificate, so the certificate is
     * processed with the server.
     */
    private void collectSAMLServerObjects(final SAMLServer samlServer,
                                          Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
                                          DeltaGenContext context, Boolean isForDeploying) {
        // An autoboxed true is Boolean.TRUE, so callers passing true take the latest-state branch;
        // a null flag takes the original-state branch instead of throwing.
        SAMLServer fetchedEntity = Boolean.TRUE == isForDeploying
                ? context.fetchLatestEntity(SAMLServer.class, samlServer.getUuid())
                : context.fetchOriginalEntity(SAMLServer.class, samlServer.getUuid());

        uuidToObjMapDeployingOrDeployed.put(fetchedEntity.getUuid(), fetchedEntity);

        // The certificate is taken from the fetched server without a fetch of its own, and a
        // server without one adds only itself.
        InternalCertificate ftdCert = fetchedEntity.getFtdCert();
        if (ftdCert != null) {
            uuidToObjMapDeployingOrDeployed.put(ftdCert.getUuid(), ftdCert);
        }
    }
}
