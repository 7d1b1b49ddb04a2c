/*
 * Gathers the objects a remote-access VPN configuration references, namely the server certificate
 * in its gateway settings and its AnyConnect package files, so they are processed together with it
 * during deployment. The create hook fills the deploying map from the committed entity, the delete
 * hook fills the deployed map from the deployed entity, and the update hook fills both. Each
 * referenced object is fetched again through the DeltaGenContext, using the latest state for
 * deploying and the original state for deployed, and is stored by UUID.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;

import java.util.Map;
import java.util.SortedSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OnDeployment CLI Generation Delegate for RAVPN.
 * This class identifies the entities to be created, deleted or updated referenced through a
 * RaVpn.
 *
 */
@Component
public class RaVpnOnDeploymentCliDelegate extends BaseRaVpnOnDeploymentCliDelegate<RaVpn> {

    @Autowired
    public RaVpnOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    /**
     * RaVpn may reference to certain objects. This method will get those referenced objects
     * and add them to be processed if they are to be created.
     */
    @Override
    void collectObjectsToCreate(RaVpn committedEntity, EntitiesContainer container, DeltaGenContext context) {
        // Null for the deployed side means only the deploying map is filled for a new
        // configuration.
        collectReferencedVpnGatewaySettings(committedEntity, null, container, context);
        collectReferencedAnyConnectPackageFiles(committedEntity, null, container, context);
    }

    @Override
    void collectObjectsToUpdate(RaVpn committedEntity, RaVpn deployedEntity, EntitiesContainer container, DeltaGenContext context) {
        collectReferencedVpnGatewaySettings(committedEntity, deployedEntity, container, context);
        collectReferencedAnyConnectPackageFiles(committedEntity, deployedEntity, container, context);
    }

    @Override
    void collectObjectsToDelete(RaVpn deployedEntity, EntitiesContainer container, DeltaGenContext context) {
        // A removed configuration has no new version, so only the deployed map receives its
        // certificate and package files.
        collectReferencedVpnGatewaySettings(null, deployedEntity, container, context);
        collectReferencedAnyConnectPackageFiles(null, deployedEntity, container, context);
    }

    @Override
    Class<RaVpn> getEntityType() {
        return RaVpn.class;
    }

    /**
     * Either argument may be null, and that side is then skipped; unlike the connection profile
     * delegate, the RaVpn itself is not fetched again, only its gateway settings are read.
     */
    private void collectReferencedVpnGatewaySettings(RaVpn deployingRaVpn,
                                                          RaVpn deployedRaVpn,
                                                          EntitiesContainer container,
                                                          DeltaGenContext context) {
        if (deployingRaVpn != null) {
            updateMapWithInternalCertificate(deployingRaVpn.getVpnGatewaySettings(), container.getDeployingObjectsMap(),
                                             context, true);
        }
        if (deployedRaVpn != null) {
            updateMapWithInternalCertificate(deployedRaVpn.getVpnGatewaySettings(), container.getDeployedObjectsMap(),
                                             context, false);
        }
    }

    private void updateMapWithInternalCertificate(VpnGatewaySettings vpnGatewaySettings,
                                                  Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
                                                  DeltaGenContext context,
                                                  boolean isForDeploying) {
        // Missing gateway settings add nothing. When settings are present, the server certificate
        // must be non-null, because its UUID is read without a check.
        if (vpnGatewaySettings != null) {
            InternalCertificate serverCertificate = vpnGatewaySettings.getServerCertificate();
            // The certificate is fetched again so the deploying map holds the latest version and
            // the deployed map the original one.
            serverCertificate = isForDeploying ?
                    context.fetchLatestEntity(InternalCertificate.class, serverCertificate.getUuid()) :
                    context.fetchOriginalEntity(InternalCertificate.class, serverCertificate.getUuid());
            uuidToObjMapDeployingOrDeployed.put(serverCertificate.getUuid(), serverCertificate);
        }
    }

    private void collectReferencedAnyConnectPackageFiles(RaVpn deployingRaVpn,
                                                         RaVpn deployedRaVpn,
                                                         EntitiesContainer container,
                                                         DeltaGenContext context) {
        if (deployingRaVpn != null) {
            // Boolean.TRUE is unboxed in the ternary below, so it selects the latest-state fetch.
            updateMapWithAnyConnectPackageFiles(deployingRaVpn, container.getDeployingObjectsMap(), context, Boolean.TRUE);
        }
        if (deployedRaVpn != null) {
            updateMapWithAnyConnectPackageFiles(deployedRaVpn, container.getDeployedObjectsMap(), context, Boolean.FALSE);
        }
    }
    private void updateMapWithAnyConnectPackageFiles(RaVpn deployingOrDeployedRaVpn,
                                                     Map<String, ConfigEntity> uuidToObjMapDeployingOrDeployed,
                                                     DeltaGenContext context, Boolean isForDeploying) {
        // A null set adds nothing; otherwise every package file is fetched again for the chosen
        // side and stored under its UUID, so duplicate UUIDs collapse to one entry.
        SortedSet<AnyConnectPackageFile> anyConnectPackageFiles = deployingOrDeployedRaVpn.getAnyconnectPackageFiles();
        if (anyConnectPackageFiles != null) {
            for (AnyConnectPackageFile anyConnectPackageFile : anyConnectPackageFiles) {
                ConfigEntity anyConnectFile = isForDeploying ?
                    context.fetchLatestEntity(AnyConnectPackageFile.class, anyConnectPackageFile.getUuid()) :
                    context.fetchOriginalEntity(AnyConnectPackageFile.class, anyConnectPackageFile.getUuid());
                uuidToObjMapDeployingOrDeployed.put(anyConnectFile.getUuid(), anyConnectFile);
            }
        }
    }
}
