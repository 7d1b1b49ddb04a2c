/*
 * Fetches the platform's DNS server group through the device DNS settings service and trims it to
 * at most three servers and a single search domain; a service failure is logged and turned into a
 * null result.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.ssp.service.DeviceDNSSettingsService;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CLISyncSSPPlatformDNSReader implements CLISyncPlatformDNSReader {
	
	@Autowired
	DeviceDNSSettingsService deviceDNSSettingsService;
	
	private static Logger logger = LoggerFactory.getLogger(CLISyncSSPPlatformDNSReader.class);
	
	@Override
	public DNSServerGroup getOSDeviceDNSInfo() {
		DNSServerGroup dnsServerGroup = null;
		try {
			dnsServerGroup = deviceDNSSettingsService.getObject().getDnsServerGroup();
			// Keeps the first three servers in the collection's iteration order, so five servers
			// become the first three and the other two are dropped.
			if(dnsServerGroup.getDnsServers().size() > 3){
				ArrayList<DNSServer> truncatedDNSServers = new ArrayList<>();
				Iterator<DNSServer> dnsServerIterator = dnsServerGroup.getDnsServers().iterator();
				for(int i=0; i<3; i++){
					truncatedDNSServers.add(dnsServerIterator.next());
				}
				dnsServerGroup.setDnsServers(truncatedDNSServers);
			}
			// A space-separated search domain list keeps only its first entry, so "a.com b.com"
			// becomes "a.com".
			if(dnsServerGroup.getSearchDomain().split(" ").length>1){
				dnsServerGroup.setSearchDomain(dnsServerGroup.getSearchDomain().split(" ")[0]);
			}
		    
		} catch (ApplicationException ae) {
			logger.error("Unable to fetch DNS from platform", ae);
			return null;
		}
		return dnsServerGroup;
	}
	
}
