package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A common class to configure DNS Server Group settings for different modules - OOB, bootstrap and easy setup
 */
@Component
public class DNSServerGroupUtils {

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    private static final long DEFAULT_LOCK_TIMEOUT = 10_000;

    public enum Module {
        BOOTSTRAP, EASY_SETUP, OOB;
    }

    private static Logger logger = LoggerFactory.getLogger(DNSServerGroupUtils.class);

	@Autowired
	NgfwTemplate template;
 
    /**
     * Configure DNS settings for OOB changes
     * @param dnsServers List of DNS server IP address configured in Management interface
     * @param searchDomain Search Domain configured in Management interface
     * @throws NGFWApplicationException
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public void configureDNSSettingsForOOBChanges(List<String> dnsServers, String searchDomain, ServiceParam serviceParam)
    		throws NGFWApplicationException {
        configureDNSSettings(dnsServers, searchDomain, Module.OOB, serviceParam);
    }

    /**
     * Configure DNS settings for Easy Setup changes
     * @param dnsServers
     * @param searchDomain
     * @param serviceParam
     * @throws NGFWApplicationException
     */
    public void configureDNSSettingsForEasySetup(List<String> dnsServers, String searchDomain, ServiceParam serviceParam)
    		throws NGFWApplicationException {
        configureDNSSettings(dnsServers, searchDomain, Module.EASY_SETUP,serviceParam);
    }

    /* 
     * Configure DNS settings for bootstrap changes
     * @param dnsServers
     * @param searchDomain
     * @param serviceParam
     * @throws NGFWApplicationException 
     * 
     */
    public void configureDNSSettingsForBootStrap(List<String> dnsServers, String searchDomain, ServiceParam serviceParam)
            throws NGFWApplicationException {
        configureDNSSettings(dnsServers, searchDomain, Module.BOOTSTRAP, serviceParam);
    }

    private void configureDNSSettings(List<String> dnsServers, String searchDomain, Module module, ServiceParam serviceParam)
            throws NGFWApplicationException {
    	// A null or empty server list falls back to the Umbrella group rather than clearing DNS,
    	// so the system always ends up referencing some server group.
    	if(dnsServers==null||dnsServers.isEmpty())
    	{
    		configureUmbrellaDNSServerGroup(searchDomain, module,serviceParam);
    	}
    	else if (isUmbrellaDNSServers(dnsServers)){
            logger.info("DNS server IP's are Umbrella DNS IP's.");
            configureUmbrellaDNSServerGroup(searchDomain, module, serviceParam);
        }  else if (dnsServers.size() > 0) {
            logger.info("DNS server IP's are not Umbrella DNS IP's.");
            configureCustomDNSServerGroup(dnsServers, searchDomain, module,serviceParam);
        }

    }

    /**
     * Umbrella is recognised only when the list holds exactly these two addresses, in either
     * order; a third server or a duplicate makes it a custom list. A null list throws here, so
     * callers must check for null first.
     */
    public static boolean isUmbrellaDNSServers(List<String> dnsServers) {
        return dnsServers.size() == 2
                && dnsServers.contains("208.67.222.222")
                && dnsServers.contains("208.67.220.220");
    }

    /**
     * Configures Umbrella DNS Server Group in the system
     * @param searchDomain Search Domain name
     * @param module Module to be configured
     * @param serviceParam
     * @return Domain Name Server Group
     * @throws NGFWApplicationException
     */
    public DNSServerGroup configureUmbrellaDNSServerGroup(String searchDomain, Module module, ServiceParam serviceParam)
            throws NGFWApplicationException {
       // The Umbrella group is looked up by its fixed name, so at most one such group is expected
       // and later calls reuse it instead of creating duplicates.
       DNSServerGroup umbrellaDnsServerGroup = getCiscoUmbrellaDNSServerGroup(serviceParam);
        if (umbrellaDnsServerGroup == null) {
            umbrellaDnsServerGroup = createUmbrellaDNSServerGroup(searchDomain, serviceParam);
            configureDataDNSSettings(umbrellaDnsServerGroup, module, serviceParam);
            configureDeviceDNSSettings(umbrellaDnsServerGroup, module, serviceParam);
        } else {
            // The search domain is assigned before isSearchDomainChanged runs, so that check
            // compares the value with itself and never sees a change; the update branch below
            // depends on that comparison.
            umbrellaDnsServerGroup.setSearchDomain(searchDomain);
            logger.info("Updated Umbrella DNS Server group with name CiscoUmbrellaDNSServerGroup");
            clearTemplateForApplicableModules(module);
            if (isSearchDomainChanged(searchDomain, umbrellaDnsServerGroup)){
                umbrellaDnsServerGroup = configurationEntityService.update(DNSServerGroup.class, umbrellaDnsServerGroup, serviceParam);
                configureDataDNSSettings(umbrellaDnsServerGroup, module,serviceParam);
                configureDeviceDNSSettings(umbrellaDnsServerGroup, module,serviceParam);
            }
        }
        return umbrellaDnsServerGroup;
    }

    /**
     * Initialize Cisco DNS server group object if applicable and return it
     * @param serviceParam
     * @return
     * @throws NGFWApplicationException
     */
    public DNSServerGroup initializeCiscoUmbrellaDNSServerGroup(ServiceParam serviceParam)
    		throws NGFWApplicationException {
    	// This only creates the Umbrella group when it is missing and, unlike
    	// configureUmbrellaDNSServerGroup, never touches the Data or Device DNS settings.
    	DNSServerGroup umbrellaDnsServerGroup = configurationEntityService.getObjectByName(DNSServerGroup.class,
    			"CiscoUmbrellaDNSServerGroup", serviceParam);
    	if (umbrellaDnsServerGroup == null) {
    		umbrellaDnsServerGroup = createUmbrellaDNSServerGroup(null, serviceParam);
    	}
    	return umbrellaDnsServerGroup;
    }

    /**
     * Create new CiscoUmbrellaDNSServerGroup and add it to the system
     * @param serviceParam
     */
    public DNSServerGroup createUmbrellaDNSServerGroup(String searchDomain, ServiceParam serviceParam)
    		throws NGFWApplicationException {
        DNSServerGroup umbrellaDnsServerGroup = new DNSServerGroup();
        umbrellaDnsServerGroup.setName("CiscoUmbrellaDNSServerGroup");
        // The fixed UUID lets the Umbrella group keep one stable identity across every module that
        // creates it.
        umbrellaDnsServerGroup.setUuid("00000012-0000-0000-0000-000000000001");
        umbrellaDnsServerGroup.setSearchDomain(searchDomain);

        List<String> umbrellaDNSServerList = new ArrayList<>();
        umbrellaDNSServerList.add("208.67.222.222");
        umbrellaDNSServerList.add("208.67.220.220");
        // Server order matters, because isDnsServersChanged compares stored and new lists position
        // by position.
        umbrellaDnsServerGroup.setDnsServers(DNSUtils.createDNSServerList(umbrellaDNSServerList));
        configurationEntityService.create(DNSServerGroup.class, umbrellaDnsServerGroup, serviceParam);
        logger.info("Created Umbrella DNS Server group with name CiscoUmbrellaDNSServerGroup and with id 00000012-0000-0000-0000-000000000001");
        return umbrellaDnsServerGroup;
    }

    /**
     * Configure Custom DNS server group
     * @param dnsServers List of DNS Server IP addresses
     * @param searchDomain Search Domain to be configured on DNS Server
     * @param module Enum value indicating the module for which operation is performed for
     * @throws NGFWApplicationException
     */
    private DNSServerGroup configureCustomDNSServerGroup(List<String> dnsServers, String searchDomain, Module module,
    		ServiceParam serviceParam)
            throws NGFWApplicationException {
        // There is a single custom group, found by its fixed name, and it is reused and
        // overwritten rather than one group being created per call.
        DNSServerGroup dnsServerGroup = getCustomDNSServerGroup(serviceParam);
        logger.info("BEGIN : configureCustomDNSServerGroup for module - " + module.toString());
        if (dnsServerGroup == null) {
            dnsServerGroup = createCustomDNSServerGroup(dnsServers, searchDomain, serviceParam);
            //make all updates to DNS server group related to database
            configureDataDNSSettings(dnsServerGroup, module, serviceParam);
            configureDeviceDNSSettings(dnsServerGroup, module, serviceParam);
        } else {
            // Both change checks run against the stored group before any setter is called, so each
            // one compares the new value with the persisted value.
            boolean dnsServersChanged = isDnsServersChanged(dnsServerGroup, dnsServers);
            boolean dnsSearchDomainChanged = isSearchDomainChanged(searchDomain, dnsServerGroup);
            if (dnsServersChanged || dnsSearchDomainChanged) {
            	if (dnsSearchDomainChanged) {
                    dnsServerGroup.setSearchDomain(searchDomain);
            	}
            	if (dnsServersChanged) {
                    dnsServerGroup.setDnsServers(DNSUtils.createDNSServerList(dnsServers));
            	}
                // Nothing is written and the settings are not repointed when neither the servers
                // nor the search domain differ, which keeps repeated calls with the same input
                // idempotent.
                clearTemplateForApplicableModules(module);
                configurationEntityService.update(DNSServerGroup.class, dnsServerGroup, serviceParam);
                logger.info("Updated DNS Server group with name CustomDNSServerGroup");
                //make all updates to DNS server group related to database
                configureDataDNSSettings(dnsServerGroup, module, serviceParam);
                configureDeviceDNSSettings(dnsServerGroup, module, serviceParam);
            }
        }
      return dnsServerGroup;
    }

    /**
     * Creates custom DNS server group in the system
     * @param dnsServers List of DNS Server IP addresses
     * @param searchDomain Search Domain to be configured on DNS Server
     * @param serviceParam
     */
    public DNSServerGroup createCustomDNSServerGroup(List<String> dnsServers, String searchDomain, ServiceParam serviceParam)
            throws NGFWApplicationException {
    	DNSServerGroup dnsServerGroup = new DNSServerGroup();
        dnsServerGroup.setName("CustomDNSServerGroup");
        dnsServerGroup.setDnsServers(DNSUtils.createDNSServerList(dnsServers));
        dnsServerGroup.setSearchDomain(searchDomain);
        configurationEntityService.create(DNSServerGroup.class, dnsServerGroup, serviceParam);
        logger.info("Created Custom DNS Server group with name CustomDNSServerGroup");
        return dnsServerGroup;
    }

    /**
     * Configure Data DNS Settings entry in the system
     * @param dnsServerGroup DNS Server Group object along with the DNS Server entries and Search Domain name
     * @param module Enum value indicating the module for which operation is performed for
     * @param serviceParam
     * @throws NGFWApplicationException
     */
    public void configureDataDNSSettings(DNSServerGroup dnsServerGroup, Module module, ServiceParam serviceParam)
            throws NGFWApplicationException {
    	if (dnsServerGroup != null)
    		logger.info("BEGIN: configureDataDNSSettings for dnsServerGroup " + dnsServerGroup.getName());
    	else {
    		logger.info("BEGIN: configureDataDNSSettings for setting dnsServerGroup as null " +
    				"(No DNS Server Group)");
    	}
    	DataDNSSettings dnsSettings = getDefaultDataDNSSettings(serviceParam);
    	if(null != dnsSettings){
    		DNSServerGroup existingDNSServerGroup = dnsSettings.getDnsServerGroup();
    		// The OOB module never changes an existing Data DNS settings reference, so
    		// management-interface changes leave data-interface DNS alone; it only creates the
    		// settings when none exist.
    		if(module == Module.OOB){
    			return;
    		}
    		else if(!((existingDNSServerGroup != null
    				&& existingDNSServerGroup.getName() != null
    				&& existingDNSServerGroup.getName().equals(dnsServerGroup.getName()))
    				|| (existingDNSServerGroup.getName() == null && dnsServerGroup.getName() != null))){
    			// An existing reference is replaced only when it already names the same group, or
    			// when the existing group has no name. If the existing group is null, the second
    			// clause dereferences it.
    			return;
    		}
    		logger.info("Data DNS Settings is already present in the database.So updating DNS server group reference alone.");
    		dnsSettings.setDnsServerGroup(dnsServerGroup);
    		clearTemplateForApplicableModules(module);
    		configurationEntityService.update(DataDNSSettings.class, dnsSettings, serviceParam);
    		return;
    	}
    	else{
    		//Create DataDNSSettings
    		createDataDNSSettings(dnsServerGroup, serviceParam);
    	}
    }

    /**
     * Create new Data DNS Setting entry for the given DNS server group
     * @param dnsServerGroup DNS Server Group to be referenced by the settings
     * @param serviceParam
     */
    public void createDataDNSSettings(DNSServerGroup dnsServerGroup, ServiceParam serviceParam)
    		throws NGFWApplicationException {
    	DataDNSSettings dnsSettings = new DataDNSSettings();
    	dnsSettings.setDnsServerGroup(dnsServerGroup);
    	// The fixed UUID is what getDefaultDataDNSSettings looks up, so these two literals must
    	// stay identical.
    	dnsSettings.setUuid("00000013-0000-0000-0000-000000000001");
    	dnsSettings.setName("DataDNSSettings");
    	configurationEntityService.create(DataDNSSettings.class, dnsSettings, serviceParam);
    	logger.info("Created Data DNS Settings object with name DataDNSSettings and with id 00000013-0000-0000-0000-000000000001");
    }

    /**
     * Configure Device DNS settings entry in the system
     * @param dnsServerGroup DNS Server Group object along with the DNS Server entries and Search Domain name
     * @param module Enum value indicating the module for which operation is performed for
     * @param serviceParam
     * @throws NGFWApplicationException
     */
    public void configureDeviceDNSSettings(DNSServerGroup dnsServerGroup, Module module, ServiceParam serviceParam)
            throws NGFWApplicationException {
      	// Unlike the Data settings, Device DNS settings are always repointed to the given group
      	// for every module, OOB included.
      	DeviceDNSSettings dnsSettings = getDefaultDeviceDNSSettings(serviceParam);
    	if(null != dnsSettings){
    		logger.info("Device DNS Settings is already present in the database. So updating DNS server group reference alone.");
    		dnsSettings.setDnsServerGroup(dnsServerGroup);
    		clearTemplateForApplicableModules(module);
    		configurationEntityService.update(DeviceDNSSettings.class, dnsSettings, serviceParam);
    		return;
    	}
    	else{
    		//Create DeviceDNSSettings
    		createDeviceDNSSettings(dnsServerGroup, serviceParam);
    	}
    }

    /**
     * Create new Device DNS Setting entry for the given DNS server group
     * @param dnsServerGroup DNS Server Group to be referenced by the settings
     * @param serviceParam
     */

    public void createDeviceDNSSettings(DNSServerGroup dnsServerGroup, ServiceParam serviceParam)
    		throws NGFWApplicationException {
        DeviceDNSSettings dnsSettings = new DeviceDNSSettings();
        dnsSettings.setName("DeviceDNSSettings");
        // This must match the UUID used by getDefaultDeviceDNSSettings, otherwise a second
        // settings object would be created on the next call.
        dnsSettings.setUuid("00000014-0000-0000-0000-000000000001");
        dnsSettings.setDnsServerGroup(dnsServerGroup);
        configurationEntityService.create(DeviceDNSSettings.class, dnsSettings, serviceParam);
        logger.info("Created Device DNS Settings object");
    }

    /**
     * Log template clearing for the easy setup module
     * @param module Enum value indicating the module for which operation is performed for
     */
    private void clearTemplateForApplicableModules(Module module) {
        // Only the Easy Setup module logs here; no template state is cleared in this method.
        if(module == Module.EASY_SETUP){
			logger.info("Cleared NGFWTemplate");
		}
    }

    /**
     * Check if DNS server IP's have changed
     * @param dnsServerGroup Domain Name Server group object consisting of DNS Server fields
     * @param dnsServers List of DNS server IP addresses configured in Management interface
     * @return true if DNS server IP's have been changed. False otherwise.
     */
    private boolean isDnsServersChanged(DNSServerGroup dnsServerGroup, List<String> dnsServers) {
        boolean dnsServerGroupChanged = false;
        List<String> existingDNSServers = DNSUtils.getIPAddressList(dnsServerGroup);
        // Null and empty lists count as equal, so a missing list against an empty stored list is
        // reported as unchanged.
        if (CollectionUtils.isEmpty(dnsServers) && CollectionUtils.isEmpty(existingDNSServers))
        {
            return false;
        }
        else if (CollectionUtils.isEmpty(dnsServers) || CollectionUtils.isEmpty(existingDNSServers))
        {
            return true;
        }
        else if(dnsServers.size() == existingDNSServers.size())
        {
            for(int i = 0; i < existingDNSServers.size(); ++i)
            {
                // The comparison is ordered and exact. For example, [a, b] against stored [b, a]
                // counts as changed.
                if (existingDNSServers.get(i).compareTo(dnsServers.get(i)) != 0)
                {
                    dnsServerGroupChanged = true;
                    break;
                }
            }
        }
        else{
            dnsServerGroupChanged = true;
        }
        return dnsServerGroupChanged;
    }

    /**
     * Validate if search domain name is changed
     * @param searchDomain Search Domain name
     * @param dnsServerGroup Domain Name Server group object consisting of DNS Server fields
     * @return true if search domain name is changed. False otherwise.
     */
    private boolean isSearchDomainChanged(String searchDomain, DNSServerGroup dnsServerGroup) {
        boolean dnsServerGroupChanged = false;
        String existingSearchDomain = dnsServerGroup.getSearchDomain();
        if (searchDomain != null && existingSearchDomain != null)
        {
            if (existingSearchDomain.compareTo(searchDomain)  != 0)
            {
                dnsServerGroupChanged = true;
                logger.info("DNS Search Domain changed");
            }

        } else if (searchDomain != existingSearchDomain) {
                logger.info("DNS Search Domain changed to/from null");
                dnsServerGroupChanged = true;
        }
        return dnsServerGroupChanged;
    }

    /**
     * Get default device DNS Setting in the system
     * @param serviceParam
     * @return Device DNS Settings
     * @throws NGFWApplicationException
     */
    public DeviceDNSSettings getDefaultDeviceDNSSettings(ServiceParam serviceParam) throws NGFWApplicationException{
    	return configurationEntityService.getObjectByUuid(DeviceDNSSettings.class,
        		"00000014-0000-0000-0000-000000000001", serviceParam);
    }

    /**
     * Get combined default DNS setting in the system
     * @param serviceParam
     * @return Data DNS Settings
     * @throws NGFWApplicationException
     */
    public DataDNSSettings getDefaultDataDNSSettings(ServiceParam serviceParam) throws NGFWApplicationException{
    	return configurationEntityService.getObjectByUuid(DataDNSSettings.class,
        		"00000013-0000-0000-0000-000000000001", serviceParam);
    }

    /**
     * Gets if CiscoUmbrellaDNSServerGroup objects exists in the system.
     *
     * @param serviceParam
     * @return Cisco Umbrella DNS Server group if present in the system, else null
     * @throws NGFWApplicationException
     */
    public DNSServerGroup getCiscoUmbrellaDNSServerGroup(ServiceParam serviceParam) throws NGFWApplicationException {
    	return configurationEntityService.getObjectByName(DNSServerGroup.class,
                "CiscoUmbrellaDNSServerGroup", serviceParam);
    }

     /**
      * Get custom DNS Server group in the system
      * @param serviceParam
      * @return  Custom DNS Server group if present in the system, else null
      * @throws NGFWApplicationException
      */
    public DNSServerGroup getCustomDNSServerGroup(ServiceParam serviceParam) throws NGFWApplicationException {
        return configurationEntityService.getObjectByName(DNSServerGroup.class,
                "CustomDNSServerGroup", serviceParam);
    }
}
