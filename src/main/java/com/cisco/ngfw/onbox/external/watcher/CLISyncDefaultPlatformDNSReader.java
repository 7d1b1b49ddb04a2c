/*
 * Builds a DNSServerGroup from a resolver-style text file at dnsInfoFile. Nameserver lines give up
 * to three servers and a search line gives the search domain, while any read failure yields null
 * rather than a partial group.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class CLISyncDefaultPlatformDNSReader implements CLISyncPlatformDNSReader {

	@Value("${dnsCLISyncData.location}")
	public String dnsInfoFile;
	private static Logger logger = LoggerFactory.getLogger(CLISyncDefaultPlatformDNSReader.class);

	@Override
	public DNSServerGroup getOSDeviceDNSInfo() {
		String line;

		String[] splitLine;

		DNSServerGroup dnsServerGroup = new DNSServerGroup();
		dnsServerGroup.setDnsServers(new ArrayList<DNSServer>());
		try (BufferedReader br = new BufferedReader(new FileReader(dnsInfoFile))) {
			while ((line = br.readLine()) != null) {
				// Lines are split on single spaces, so a nameserver line counts only with exactly
				// two tokens; a line with extra spaces or trailing fields is skipped.
				splitLine = line.split(" ");
				if(splitLine.length == 2 && splitLine[0].compareTo("nameserver") == 0) {
					if(dnsServerGroup.getDnsServers().size() < 3)
						dnsServerGroup.getDnsServers().add(new DNSServer(splitLine[1]));
				}
				// A search line may list several domains, but only the first is kept and a later
				// search line overwrites an earlier one; for example, "search a.com b.com" gives
				// a.com.
				if(splitLine.length >= 2 && splitLine[0].compareTo("search") == 0) {
					dnsServerGroup.setSearchDomain(splitLine[1]);
				}
			}
		} catch (Exception e) {
			logger.error("Unable to get dns entries from OS " + e.getMessage());
			return null;
		}

		return dnsServerGroup;
	}

}
