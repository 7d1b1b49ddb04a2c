/*
 * Records which outside interfaces and server certificates an RA VPN profile uses in its deployed
 * and deploying configurations, keyed by interface UUID. The results go into five maps held in the
 * runtime's cache under fixed keys, each created empty on first use. Repeated calls within one
 * runtime therefore accumulate entries across profiles. Deployed data is resolved with
 * isForDeploying false and deploying data with true. A separate map collects the interfaces of
 * profiles that are being re-deployed.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VpnGatewaySettingsCli {

    private static Logger logger = LoggerFactory.getLogger(VpnGatewaySettingsCli.class);

    public void inspectDeployingAnyConnectProfile(RaVpn deployingProfile, RaVpn deployedProfile, ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {

        Map<String, InterfaceBase> outsideInterfacesDeployed = deltaCliRuntime.getOrPutCachedData("anyConnectOutsideIntfsDeployed", new HashMap<>());
        Map<String, InterfaceBase> outsideInterfacesDeploying = deltaCliRuntime.getOrPutCachedData("anyConnectOutsideIntfsDeploying", new HashMap<>());
        Map<String, InterfaceBase> outsideInterfacesReDeploying = deltaCliRuntime.getOrPutCachedData("anyConnectOutsideIntfsReDeploying", new HashMap<>());

        Map<String, InternalCertificate> outsideIntfUuidToCertDeploying = deltaCliRuntime.getOrPutCachedData("anyConnectOutsideIntfUuidToCertDeploying", new HashMap<>());
        Map<String, InternalCertificate> outsideIntfUuidToCertDeployed = deltaCliRuntime.getOrPutCachedData("anyConnectOutsideIntfUuidToCertDeployed", new HashMap<>());

        // A profile already in DEPLOYED state with no separate deployed copy serves as its own
        // deployed version, so its interface and certificate also land in the deployed maps.
        if(deployedProfile == null && deployingProfile != null && deployingProfile.getObjectState() == ObjectState.DEPLOYED) {
            deployedProfile = deployingProfile;
        }

        if (deployedProfile != null) {

            VpnGatewaySettings deployedVpnGatewaySettings = deployedProfile.getVpnGatewaySettings();
            if(deployedVpnGatewaySettings != null) {

                // Entries are keyed by interface UUID. Two profiles on the same outside interface
                // share one entry, and the certificate written last wins.
                InterfaceBase intf = deltaCliRuntime.resolveReferencedEntity(deployedVpnGatewaySettings.getOutsideInterface(), false);
                outsideInterfacesDeployed.put(intf.getUuid(), intf);

                InternalCertificate cert = deltaCliRuntime.resolveReferencedEntity(deployedVpnGatewaySettings.getServerCertificate(), false);
                if(cert != null) {
                    outsideIntfUuidToCertDeployed.put(intf.getUuid(), cert);
                }
            }
        }

        // A profile being deleted adds entries only to the deployed maps.
        if (deployingProfile != null && deployingAction != ActionType.DEL) {

            boolean isReDeploying = false;
            // Re-deployment is detected only in delta mode. It applies to a DEPLOYED profile whose
            // deploy entry is marked affected, or to a DEPLOYING profile being edited.
            if (deltaCliRuntime.isDeltaCli()) {
                if (deployingProfile.getObjectState() == ObjectState.DEPLOYED) {
                    ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getEntryByUuid(deployingProfile.getUuid());
                    if (entry != null && entry.isAffected()) {
                        isReDeploying = true;
                    }

                } else if(deployingProfile.getObjectState() == ObjectState.DEPLOYING && deployingAction == ActionType.EDIT) {
                    isReDeploying = true;
                }
            }

            VpnGatewaySettings deployingVpnGatewaySettings = deployingProfile.getVpnGatewaySettings();

            InterfaceBase intf = deltaCliRuntime.resolveReferencedEntity(deployingVpnGatewaySettings.getOutsideInterface(), true);
            outsideInterfacesDeploying.put(intf.getUuid(), intf);
            if (isReDeploying) {
                outsideInterfacesReDeploying.put(intf.getUuid(), intf);
            }

            // A missing certificate leaves no entry for the interface, rather than mapping it to
            // null.
            InternalCertificate cert = deltaCliRuntime.resolveReferencedEntity(deployingVpnGatewaySettings.getServerCertificate(), true);
            if(cert != null) {
                outsideIntfUuidToCertDeploying.put(intf.getUuid(), cert);
            }
        }
    }
}
