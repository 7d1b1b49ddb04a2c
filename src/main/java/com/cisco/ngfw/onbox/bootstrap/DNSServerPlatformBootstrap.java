/*
 * Checks at startup whether the platform has DNS servers. It reads the servers the operating
 * system currently reports. Only when none are found does it push a device DNS settings object
 * through the platform syncer, with a server group built from two fixed public resolver addresses.
 * Delta bootstraps skip it entirely, and the Profile annotation limits it to the mio-platform and
 * test Spring profiles.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformDNSReader;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@Profile({"mio-platform","test"})
@BootstrapComponent(
        name = "DNSServerPlatformBootstrap",
        requires = {"DefaultDNSBootstrap"},
        description = "Verifying the installation of DNS server settings"
)
public class DNSServerPlatformBootstrap extends EntityBootstrap
{

    Logger logger = LoggerFactory.getLogger(DNSServerPlatformBootstrap.class);

    @Autowired
    CLISyncPlatformDNSReader cliSyncPlatformDNSReader;

    @Autowired
    PlatformSyncer platformSyncer;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // On a delta bootstrap the method returns before reading platform DNS, so existing
        // settings are never checked or replaced on that path.
        if(deltaBootstrap)
        {
            logger.info("Skipping bootstrap class for delta {}", DNSServerPlatformBootstrap.class.getSimpleName());
            return;
        }

        DNSServerGroup dnsServerGroup = cliSyncPlatformDNSReader.getOSDeviceDNSInfo();

        // A null group, a null server list and an empty server list all count as having no DNS
        // configured, and each leads to the fallback below.
        if (dnsServerGroup != null && dnsServerGroup.getDnsServers() != null && !dnsServerGroup.getDnsServers().isEmpty())
        {
            logger.info("Platform has DNS configured.  No change made.");
            for( DNSServer dnsServer: dnsServerGroup.getDnsServers())
            {
                logger.info("Configured DNS server: " + dnsServer.getIpAddress());
            }
        }
        else {
            logger.info("Platform has no DNS servers configured.  Using Umbrella DNS servers.");

            // The two fixed addresses are converted into DNSServer objects by
            // DNSUtils.createDNSServerList before being placed in the new group.
            List<String> openDNSServerList = new ArrayList<>();
            openDNSServerList.add("208.67.222.222");
            openDNSServerList.add("208.67.220.220");

            logger.info("Using Umbrella servers: " + openDNSServerList.get(0) + ", " + openDNSServerList.get(1));

            dnsServerGroup = new DNSServerGroup();
            dnsServerGroup.setDnsServers(DNSUtils.createDNSServerList( openDNSServerList ));
            dnsServerGroup.setName("CiscoUmbrellaDNSServerGroup");

            // The settings object carries only the new server group, and it is sent through
            // platformSyncer.update rather than stored through an entity service.
            DeviceDNSSettings deviceDNSSettings = new DeviceDNSSettings();
            deviceDNSSettings.setDnsServerGroup(dnsServerGroup);
            platformSyncer.update(DeviceDNSSettings.class, deviceDNSSettings);
        }
    }
}
