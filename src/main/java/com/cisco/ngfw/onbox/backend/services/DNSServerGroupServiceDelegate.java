/*
 * Wraps the generic update of a DNSServerGroup so the device DNS settings keep pointing at the
 * current copy of the group. The real update runs first through the supplied callable. Afterwards
 * the DeviceDNSSettings with a fixed uuid is loaded, and when its group has the same uuid as the
 * updated one, the updated object is stored into it and saved.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DNSServerGroupServiceDelegate implements EntityServiceDelegate<DNSServerGroup> {

    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public DNSServerGroupServiceDelegate(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * After updating DNS server group, the update should be made on DeviceDNSSettings.dnsServerGroup
     * as well.
     */
    @Override
    public DNSServerGroup update(@NotNull Class<DNSServerGroup> entityClass, @NotNull DNSServerGroup object,
                                 @NotNull ServiceParam serviceParam,
                                 NgfwCallable<DNSServerGroup> entityService) throws NGFWApplicationException {
        // Any exception from the wrapped update propagates before the settings are read, so a
        // failed update writes no settings.
        DNSServerGroup updatedObject = entityService.call();
        DeviceDNSSettings deviceDNSSettings = configurationEntityRepository.getObjectByUuid(
                DeviceDNSSettings.class, "00000014-0000-0000-0000-000000000001", (RepositoryParam) serviceParam);

        DNSServerGroup dnsServerGroup = deviceDNSSettings.getDnsServerGroup();
        // Settings with no group, or with a different group, are left unsaved.
        if (dnsServerGroup != null && dnsServerGroup.getUuid().equals(updatedObject.getUuid())) {
            deviceDNSSettings.setDnsServerGroup(updatedObject);
            configurationEntityRepository.update(DeviceDNSSettings.class, deviceDNSSettings, (RepositoryParam) serviceParam);
        }

        return updatedObject;
    }
}
