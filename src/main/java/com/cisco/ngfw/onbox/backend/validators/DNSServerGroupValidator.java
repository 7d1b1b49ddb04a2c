/*
 * Validates DNS server groups on create, update and delete, returning every problem as a
 * MessageData list instead of stopping at the first. Create and update share four checks: repeated
 * server addresses, the reserved name DefaultDNS, the reserved-UUID group rule and name uniqueness
 * through CommonRules. Update also reads the stored copy from the repository so that a
 * system-defined group cannot be renamed. Delete refuses system-defined groups and the
 * reserved-UUID group before handing any other group to the base class's delete checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.DNSServerGroupUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DNSServerGroupValidator extends ConfigEntityValidator<DNSServerGroup> {

    private Logger LOGGER = LoggerFactory.getLogger(DNSServerGroupValidator.class);
    /**
     * Prefix for a message location; closed with the index and "]", so a repeat at position 3 is
     * reported at "dnsServers[3]".
     */
    String dnsServerArray = "dnsServers[";

    @Autowired
    CommonRules commonRules;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ManagementEntityService managementEntityService;

    @Override
    protected List<MessageData> validateCreate(ActionType action, DNSServerGroup entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // One message is produced per repeated address, not per repeat, because the map holds each
        // address once.
        HashMap<String, Integer> duplicateValues = validateDuplicateIps(entity);
        if (duplicateValues.size() > 0) {
            for (String duplicateServer : duplicateValues.keySet()) {
                MessageData msgData = new MessageData("VAL.dnsDuplicate", new String[]{duplicateServer});
                msgData.setLocation(dnsServerArray + duplicateValues.get(duplicateServer) + "]");
                constraintViolations.add(msgData);
            }
        }
        // The comparison is exact and case-sensitive, so a differently cased name is not caught
        // here.
        if(entity.getName().equals("DefaultDNS")) {
            constraintViolations.add(new MessageData("VAL.dnsServerGroupNameCannotBeDefault", entity));
        }
        // Ensure modifications to CiscoUmbrellaDNSServerGroup make sense
        if(!isValidCiscoUmbrellaDNSServerGroupChanges(entity)){
        	constraintViolations.add(new MessageData("VAL.invalidUmbrellaDnsServerGroup"));
        }
        // Name uniqueness is delegated to CommonRules, which is given the group's UUID and the
        // context; its messages follow this validator's own.
        constraintViolations.addAll(commonRules.checkForDuplicateName(DNSServerGroup.class, entity.getName(), entity.getUuid(), context));
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DNSServerGroup entity, ValidationContext context) {
        List<MessageData> msgDataList = new ArrayList<>();
        HashMap<String, Integer> duplicateValues = validateDuplicateIps(entity);
        if (duplicateValues.size() > 0) {
            for (String duplicateServer : duplicateValues.keySet()) {
                MessageData msgData = new MessageData("VAL.dnsDuplicate", new String[]{duplicateServer});
                msgData.setLocation(dnsServerArray + duplicateValues.get(duplicateServer) + "]");
                msgDataList.add(msgData);
            }
        }
        if(entity.getName().equals("DefaultDNS")) {
            msgDataList.add(new MessageData("VAL.dnsServerGroupNameCannotBeDefault", entity));
        }
        // The && short-circuits, so the repository lookup in isDefaultDNSServerGroupNameChanged
        // runs only for system-defined groups; user groups may be renamed freely.
        if((entity.getSystemDefined() && isDefaultDNSServerGroupNameChanged(entity, context))){
            msgDataList.add(new MessageData("VAL.systemDefinedObject"));
        }
        msgDataList.addAll(commonRules.checkForDuplicateName(DNSServerGroup.class, entity.getName(), entity.getUuid(), context));
        
        // Ensure modifications to CiscoUmbrellaDNSServerGroup make sense
        if(!isValidCiscoUmbrellaDNSServerGroupChanges(entity)){
        	msgDataList.add(new MessageData("VAL.invalidUmbrellaDnsServerGroup"));
        }
        return msgDataList;
    }
    
    /**
     * - Modifying or renaming CiscoUmbrellaDNSServerGroup:
     *   - Ensure CiscoUmbrellaDNSServerGroup name does not change
     *   - Ensure CiscoUmbrellaDNSServerGroup only contains the Umbrella DNS server addresses
     */
    private boolean isValidCiscoUmbrellaDNSServerGroupChanges(DNSServerGroup entity){
    	// A null UUID, as on a create without one, skips both reserved-group checks and the method
    	// returns true. The literal is the argument here, so this match is case-sensitive, unlike
    	// the one in validateDelete.
    	if(null != entity.getUuid() && entity.getUuid().equals("00000012-0000-0000-0000-000000000001")){
    		// Ensure name of CiscoUmbrellaDNSServerGroup is not changed
    		if(!entity.getName().equals("CiscoUmbrellaDNSServerGroup")){
    			return false;
    		}
    		// Ensure the IP addresses match
    		List<String> osIpAddressList = DNSUtils.getIPAddressList(entity);
    		// Once the name matches, the result depends only on the address list pulled from the
    		// entity. DNSServerGroupUtils decides whether that list is the expected one.
    		return DNSServerGroupUtils.isUmbrellaDNSServers(osIpAddressList);
    	}
    	return true;
    }

    /**
     * Maps each repeated address to the index of its last repeat; first occurrences go into
     * serverSet only. Example: addresses a, b, a, a give index 2 and then 3 for a, so the result
     * is {a=3}. An empty server list gives an empty map.
     */
    private HashMap<String, Integer> validateDuplicateIps(DNSServerGroup entity) {
        HashMap<String, Integer> result = new HashMap<>();
        Set<String> serverSet = new HashSet<>();
        int index = 0;
        for (DNSServer dnsServer : entity.getDnsServers()) {
            String server = dnsServer.getIpAddress();
            if (serverSet.contains(server)) {
                result.put(server, index);
            } else {
                serverSet.add(server);
            }
            index++;
        }
        return result;
    }

    @Override
    protected List<MessageData> validateDependentChange(DNSServerGroup entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    /**
     * System-defined status is checked first, so such a group gets only that message even if it
     * also has the reserved UUID. The UUID match ignores case and tolerates a null UUID because
     * the literal is the receiver. Only groups passing both checks reach the inherited delete
     * validation.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, DNSServerGroup entity, ValidationContext context) {
    	
    	// Don't allow deleting of system-defined groups
    	if(entity.getSystemDefined()){
    		return Lists.newArrayList(new MessageData("VAL.systemDefinedObject"));
    	}
    	else if("00000012-0000-0000-0000-000000000001".equalsIgnoreCase(entity.getUuid())){
    		// Don't allow deleting of CiscoUmbrellaDNSServerGroup
    		return Lists.newArrayList(new MessageData("VAL.deleteUmbrellaDnsServerGroup"));
    	}
        return super.validateDelete(action, entity, context);
    }
    
    // Don't allow default system DNSServerGroup to be renamed
    private boolean isDefaultDNSServerGroupNameChanged(DNSServerGroup entity, ValidationContext context) {
        // The stored copy is read for the current user with numRefLevels(0) and
        // includeCurrent(false). Its name is the baseline against which the incoming name is
        // compared.
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
        DNSServerGroup dnsServerGroup = configurationEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), contextParam);
        // A stored copy that cannot be found also counts as a rename, so the method returns true.
        if(null != dnsServerGroup && dnsServerGroup.getName().equals(entity.getName())){
            return false;
        }
        return true;
    }
}
