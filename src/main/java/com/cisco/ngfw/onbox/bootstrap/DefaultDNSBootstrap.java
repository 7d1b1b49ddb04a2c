/*
 * Sets up DNS configuration in one of two ways, chosen by deltaBootstrap, and then always runs the
 * final server-group initialization in DNSServerGroupUtils. On a delta bootstrap it reads the
 * stored device and data DNS settings and only repairs gaps. Missing data settings are copied from
 * the device settings' server group, and missing device settings trigger the fallback server-group
 * configuration. On a fresh install it reads the DNS servers the sensor OS currently uses and
 * passes their de-duplicated addresses and search domain to DNSServerGroupUtils to build the
 * stored settings.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformDNSReader;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.utils.DNSServerGroupUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "DefaultDNSBootstrap", description = "Synchronizing DNS server groups and settings "
                + "from the sensor", timeUnit = 2L, optionallyRequires = {"LinaReadyBootstrapDelegate"})
public class DefaultDNSBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(DefaultDNSBootstrap.class);

    @Autowired
    DNSServerGroupUtils dnsServerGroupUtils;

    @Autowired
    private CLISyncPlatformDNSReader cliSyncPlatformDNSReader;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // An internal request with an empty user name, reused by every DNSServerGroupUtils call in
        // this method, including the final initialization.
        ServiceParam serviceParam =
                        new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        if (deltaBootstrap) {

            // Both lookups run before any branching, and either may return null. Device settings
            // present with data settings absent triggers the copy. Both present means nothing is
            // changed. Device settings absent takes the fallback branch, whatever the data
            // settings hold.
            DeviceDNSSettings deviceDNSSettings = dnsServerGroupUtils.getDefaultDeviceDNSSettings(serviceParam);
            DataDNSSettings  dataDNSSettings = dnsServerGroupUtils.getDefaultDataDNSSettings(serviceParam);


            if (deviceDNSSettings != null) {

                /*After upgrade, if DataDNSSettings are null, then update the DataDNSSettings entity
                 * to match the current DeviceDNSSettings
                 */

                if  (dataDNSSettings == null) {
                    logger.info("After upgrade creating DataDNSSettings same as DeviceDNSSettings.");
                    DNSServerGroup dnsServerGroup = deviceDNSSettings.getDnsServerGroup();
                    // The data settings are built from the same server group object the device
                    // settings reference, so both start out pointing at identical servers.
                    dnsServerGroupUtils.configureDataDNSSettings(dnsServerGroup,
                        DNSServerGroupUtils.Module.BOOTSTRAP, serviceParam);
                }

            } else {

                // No device DNS settings exist; fall back to the Umbrella DNS server group
                logger.error("No DeviceDNSSettings found after upgrade. This should never happen");
                // The first argument is passed as null and the module is tagged BOOTSTRAP, as in
                // the copy branch above.
                dnsServerGroupUtils.configureUmbrellaDNSServerGroup(null,
                        DNSServerGroupUtils.Module.BOOTSTRAP, serviceParam);
            }
        } else {

            //This is a fresh install.

            // Get list of current DNS server IP address from the sensor
            DNSServerGroup osDnsServerGroup = this.cliSyncPlatformDNSReader.getOSDeviceDNSInfo();
            // The reader's result may be null. The search domain on the next line is guarded
            // separately, so a missing group yields a null domain instead of an exception.
            List<String> osIpAddressList = DNSUtils.getUniqueIPAddressList(osDnsServerGroup);
            String osSearchDomain = (osDnsServerGroup != null ? osDnsServerGroup.getSearchDomain() : null);
            dnsServerGroupUtils.configureDNSSettingsForBootStrap(osIpAddressList, osSearchDomain, serviceParam);
        }

        // Initialize the Cisco Umbrella DNS Server Group
        dnsServerGroupUtils.initializeCiscoUmbrellaDNSServerGroup(serviceParam);
    }

}
