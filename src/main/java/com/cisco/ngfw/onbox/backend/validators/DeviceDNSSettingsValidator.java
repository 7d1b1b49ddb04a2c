/*
 * Rejects IPv6 DNS server addresses in a device's DNS server group when the management interface
 * has no IPv6 address and does not route internally. Create, update and dependent-group changes
 * all go through validationDNSServerGroupIP. That method asks validateIfIpv6Management for a map
 * from each offending address to its position in the group, then turns each entry into a message
 * located at that position. The management IP comes from the injected ManagementEntityService, and
 * only the first ManagementIP returned is examined.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator class for {@link DeviceDNSSettings}.
 */
@Component
public class DeviceDNSSettingsValidator extends ConfigEntityValidator<DeviceDNSSettings> {
    private Logger LOGGER = LoggerFactory.getLogger(DeviceDNSSettingsValidator.class);

    @Autowired
    ManagementEntityService managementEntityService;

    /**
     * Prefix of each violation's location; with the server index and a closing bracket it gives
     * paths such as "dnsServers[2]".
     */
    String dnsServerArray = "dnsServers[";

    @Override
    protected List<MessageData> validateCreate(ActionType action, DeviceDNSSettings entity,
            ValidationContext context) {
        DNSServerGroup dnsServerGroup = entity.getDnsServerGroup();
        List<MessageData> constraintViolations = validationDNSServerGroupIP(dnsServerGroup, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DeviceDNSSettings entity,
            ValidationContext context) {
        DNSServerGroup dnsServerGroup = entity.getDnsServerGroup();
        List<MessageData> constraintViolations = validationDNSServerGroupIP(dnsServerGroup, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DeviceDNSSettings entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = null;
        // Only a changed DNSServerGroup is checked, and it is the target group that is checked,
        // not the entity's own; any other target yields null rather than an empty list.
        if (target instanceof DNSServerGroup) {
            DNSServerGroup dnsServerGroup = (DNSServerGroup) target;
            constraintViolations = validationDNSServerGroupIP(dnsServerGroup, context);

        }
        return constraintViolations;
    }

    private List<MessageData> validationDNSServerGroupIP(DNSServerGroup dnsServerGroup, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        HashMap<String, Integer> ipv6Values = validateIfIpv6Management(dnsServerGroup);
        // Requests whose source is UPGRADE_IMPORT_EXPORT report nothing, even though the lookup
        // has already run and found IPv6 servers.
        if (ipv6Values.size() > 0
                && !(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT.equals(context.getParam().getRequestSource()))) {
            for (String ipv6Value : ipv6Values.keySet()) {
                MessageData msgData = new MessageData("VAL.dnsServersipv6management", new String[] { ipv6Value });
                msgData.setLocation(dnsServerArray+ipv6Values.get(ipv6Value)+"]");
                constraintViolations.add(msgData);
            }
        }
        return constraintViolations;
    }

    /**
     * Collects the IPv6 DNS server addresses of the group when the management
     * interface has no IPv6 address and does not route internally.
     * 
     * @param entity
     *            DNS server group object
     * @return map of IPv6 DNS server addresses to their index in the group
     */
    private HashMap<String, Integer> validateIfIpv6Management(DNSServerGroup entity) {
        ServiceParam serviceParam = new ServiceParam();
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        // Starts as an empty list, so a failed lookup (logged below) leaves no ManagementIP to
        // inspect and the result stays empty.
        Collection<ManagementIP> appIPv6InfoCollection = Collections.EMPTY_LIST;
        if (entity != null && entity.getDnsServers() != null) {
            try {
                appIPv6InfoCollection = managementEntityService.getAll(ManagementIP.class, serviceParam).getEntities();
            } catch (NGFWApplicationException e) {
                LOGGER.error("Exception while retrieving management ip", e);
            }
            Iterator<ManagementIP> it = appIPv6InfoCollection.iterator();
            if (it != null && it.hasNext()) {
                // Only the first ManagementIP is consulted; any further entries are ignored.
                ManagementIP appIPInfo = it.next();

                // IPv6 DNS servers are flagged only when the management IPv6 address is null or
                // empty and internal routing is off; otherwise the map stays empty.
                if (StringUtils.isEmpty(appIPInfo.getIpv6Address()) && (!appIPInfo.getRouteInternally())) {
                    int index = 0;
                    for (DNSServer dnsServer : entity.getDnsServers()) {
                        String server = dnsServer.getIpAddress();
                        // An address counts as IPv6 when it contains a colon. The index advances
                        // for every server, so it always matches the server's position in the
                        // list.
                        if (server.contains(":"))
                            result.put(server,index);
                        index++;

                    }
                }
            }
            return result;
        }
        return result;
    }
}
