/*
 * Seeds default device settings on bootstrap when they are absent. It first looks up the any-ipv4
 * and any-ipv6 network objects and stops early if either is missing. It then checks four entity
 * types in turn: SSH access list, HTTP access list, hostname, and management IP. It creates a
 * default for each type only when no instance exists, so existing ones are left untouched. Both
 * access lists get the same set holding the two network objects. The management IP gets the
 * configured address and netmask. All of this runs in one transaction.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.models.devicesetting.HTTPAccessList;
import com.cisco.ngfw.onbox.models.devicesetting.SSHAccessList;

import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DeviceSettingsBootstrap extends EntityBootstrap {

    @Autowired
    ConfigurationEntityService service;

    @Autowired
    ManagementEntityService managementEntityService;

    /**
     * Values come from Spring properties; a missing key fails injection when the bean is created.
     */
    @Value("${deviceSettingsBootstrap.ipv4Address}")
    private String ipv4Address;

    @Value("${deviceSettingsBootstrap.ipv4NetMask}")
    private String ipv4NetMask;

    @Value("${deviceSettingsBootstrap.ipv4Gateway}")
    private String ipv4Gateway;

    private static Logger logger = LoggerFactory.getLogger(DeviceSettingsBootstrap.class);

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // Requests are marked as internal with an empty user name; the same parameter object is
        // used for every call below.
        ServiceParam serviceParam = new ServiceParam().userName("");
        serviceParam = serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // A TreeSet with natural ordering requires NetworkObject to be comparable, and it keeps
        // one entry for any two objects that compare equal.
        SortedSet<NetworkObject> newNetworkList = new TreeSet<>();
        NetworkObject networkv4 = service.getObjectByName(NetworkObject.class, "any-ipv4", serviceParam);
        NetworkObject networkv6 = service.getObjectByName(NetworkObject.class, "any-ipv6", serviceParam);

        // Returning here skips all four defaults, including the hostname and management IP, which
        // do not need these objects.
        if (networkv4 == null || networkv6 == null) {
            logger.error("Cannot create default device settings. " + "any-ipv4 or any-ipv6 is null");
            return;
        }
        newNetworkList.add(networkv4);
        newNetworkList.add(networkv6);

        // Passes NO_SORT and -1L for both paging arguments; a null result or a count of zero or
        // less counts as "none exist".
        EntityList<SSHAccessList> sshL = service.getAll(SSHAccessList.class, ConfigurationEntityRepository.NO_SORT,
                -1L, -1L, serviceParam);
        if (null == sshL || 0 >= sshL.getCount()) {
            SSHAccessList sshAccessList = new SSHAccessList();
            // The same set instance is also given to the HTTP access list below.
            sshAccessList.setNetworkObjects(newNetworkList);
            service.create(SSHAccessList.class, sshAccessList, serviceParam);
            logger.info("SSHAccessList object was created successfully");
        } else {
            logger.info("There is already a \"" + SSHAccessList.class.getSimpleName()
                    + "\" instance, Class will not be instantiated.");
        }

        EntityList<HTTPAccessList> httpAL = service.getAll(HTTPAccessList.class,
                ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        if (null == httpAL || 0 >= httpAL.getCount()) {
            HTTPAccessList httpAccessList = new HTTPAccessList();
            httpAccessList.setNetworkObjects(newNetworkList);
            service.create(HTTPAccessList.class, httpAccessList, serviceParam);
            logger.info("HTTPAccessList object was created successfully");
        } else {
            logger.info("There is already a \"" + HTTPAccessList.class.getSimpleName()
                    + "\" instance, Class will not be instantiated.");
        }

        EntityList<DeviceHostname> hnL = service.getAll(DeviceHostname.class, ConfigurationEntityRepository.NO_SORT,
                -1L, -1L, serviceParam);
        if (null == hnL || 0 >= hnL.getCount()) {
            DeviceHostname hostname = new DeviceHostname();
            // Fixed default hostname used only when no hostname entity exists.
            hostname.setHostname("firepower");
            service.create(DeviceHostname.class, hostname, serviceParam);
            logger.info("DeviceHostname object was created successfully");
        } else {
            logger.info("There is already a \"" + DeviceHostname.class.getSimpleName()
                    + "\" instance, Class will not be instantiated.");
        }

        // Management IP is read and created through the management service rather than the
        // configuration service.
        EntityList<ManagementIP> miL = managementEntityService.getAll(ManagementIP.class,
              ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        if (null == miL || 0 >= miL.getCount()) {
            logger.info("Creating ManagementIP");
            ManagementIP managementIP = new ManagementIP();
            managementIP.setIpv4Address(ipv4Address);
            managementIP.setIpv4NetMask(ipv4NetMask);
            managementIP.setIpv4Gateway(null);
            // Static mode with the injected address and netmask, a null gateway, the DHCP server
            // off, and internal routing enabled.
            managementIP.setIpv4Mode(ManagementIP.ipMode.STATIC);
            managementIP.setdhcpServerEnabled(false);
            managementIP.setdhcpServerAddressPool(null);
            managementIP.setRouteInternally(true);
            managementEntityService.create(ManagementIP.class, managementIP, serviceParam);
            logger.info("Creating ManagementIP completed....");
        } else {
            logger.info("There is already a \"" + ManagementIP.class.getSimpleName()
                    + "\" instance, Class will not be instantiated.");
       }
    }
}
