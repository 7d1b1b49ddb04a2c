/*
 * Syncs DNS settings changed from the CLI into the application. When the marker file is created,
 * it reads the platform's DNS server group, confirms that exactly one DeviceDNSSettings entity
 * exists, and hands the addresses and search domain to DNSServerGroupUtils to apply. The marker is
 * deleted only after a successful sync, so a failed attempt leaves it in place. processDNSEntries
 * can also be called directly, with default or caller-supplied ServiceParam values.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.utils.DNSServerGroupUtils;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Triggered by a marker file from the CLI. Reads the DNS settings from the platform and
 * applies them to the app's DNS settings.
 **/
@Component
@Qualifier("dns")
public class HandleCLISyncDNSEvent implements HandleChangeEvent {
	
	private static final long DEFAULT_LOCK_TIMEOUT=10000;
	private static Logger logger=LoggerFactory.getLogger(HandleCLISyncDNSEvent.class);
	
	@Value("${dnsCLISyncNotify.location}")
	public String fileToBeWatched;
	
	@Autowired
	protected PlatformTransactionManager txManager;
	@Autowired
	ConfigurationEntityService configurationEntityService;
	@Autowired
	ConfigurationEntityRepository configurationEntityRepository;
	@Autowired
	CLISyncPlatformDNSReader cliSyncPlatformDNSReader;
	@Autowired
	DNSServerGroupUtils dnsServerGroupUtils;
		
	@Override
	public boolean respondtoEvent(File f) {

		boolean res = processDNSEntries();
		// On failure the marker stays, so the directory still shows an unprocessed change.
		if(res){
			removeDNSChangeMarkerFile();
		}

		return res;
	}
	
	public boolean processDNSEntries() {
		// The default parameters mark the request as internal and resolve references three levels
		// deep.
		return processDNSEntries(
					new ServiceParam()
                    .numRefLevels(3)
                    .requestSource(RepositoryParam.RequestSourceType.INTERNAL));
	}
	
	/**
	 * Get DNS information from the OS, then update the DeviceDNSSettings object.
	 * @param serviceParam The ServiceParam to pass into any internal services.
	 *
	 * @return true if the update was successful
	 */
	public boolean processDNSEntries(ServiceParam serviceParam) {
		DNSServerGroup osDnsServerGroup = cliSyncPlatformDNSReader.getOSDeviceDNSInfo();
		// Null means the platform read failed, and it counts as a failed sync.
		if (osDnsServerGroup == null) {
			return false; 
		}
		// Only the server list is checked here: an empty list skips the update and still returns
		// true, even if a search domain was given.
		if (osDnsServerGroup.getDnsServers().size() > 0) {
			if (!updateAppDNSEntries(osDnsServerGroup, serviceParam)) {
				logger.error("DNS update failed. " + osDnsServerGroup.getDnsServers().size()
							+ " DNS entries provided by OS. SearchDomainNull?:"
							+ (osDnsServerGroup.getSearchDomain() == null));
				return false;
			}
		} else {
			logger.info("DNS group not updated since no DNS server or search domain where provided.");
		}
		return true;
	}
	
	private boolean updateAppDNSEntries(DNSServerGroup osDNSEntries, ServiceParam serviceParam){
		
		Collection<DeviceDNSSettings> appDeviceDNSCollection = configurationEntityRepository.getAll(DeviceDNSSettings.class, 
				(RepositoryParam) serviceParam).getEntities();
		
		// Exactly one DeviceDNSSettings entity is expected; zero or several entities abort the
		// sync without changing anything.
		if(appDeviceDNSCollection.size() != 1){
			logger.error("Too many or too few DNS Groups ");
			return false;
		}

		// apply the unique OS DNS addresses and search domain to the app settings
		try {
			// The address list passed is the one built by DNSUtils.getUniqueIPAddressList from the
			// platform group, not the raw server list.
			dnsServerGroupUtils.configureDNSSettingsForOOBChanges(
					DNSUtils.getUniqueIPAddressList(osDNSEntries), 
					osDNSEntries.getSearchDomain(),
					serviceParam);
			}catch(NGFWApplicationException e){
				logger.error("Unable to save DNS updates", e);
				return false;
			}catch(Exception exe){
				logger.error("Unable to save DNS updates. Generic Exception encountered", exe);
				return false;
			}	
		return true;
	}
	
	private void removeDNSChangeMarkerFile() {
		File dir = new File(fileToBeWatched).getParentFile();
		
		File[] fileList = dir.listFiles();
		// Only the first entry that listFiles returns from the marker's directory is deleted,
		// which relies on the marker being the only file there.
		if (fileList != null && fileList.length >= 1) {
			
	          fileList[0].delete(); 
	       } 
	}


	@Override
	public String getPathOfFileToBeWatched() {
		return fileToBeWatched;
	}
	@Override
	public boolean isMonitoringForCreation() {
		return true;
	}
}
