/*
 * Builds a ManagementIP from the platform network configuration file at ipInfoFile.
 * SFConfFileReader parses the file text into a JSON tree, and the management interface name,
 * fetched from FTDSystemInformation in the repository, selects the interfaces subtree. From that
 * subtree come the IPv4 and IPv6 settings, the MTU and the DHCP server pool and enable flag, plus
 * the top-level internal_route flag. Any exception, including a missing file, makes getOSIpInfo
 * return null rather than a partly filled object.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.utils.SFConfFileReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class CLISyncDefaultPlatformIpReader implements CLISyncPlatformIpReader {
	private static Logger logger = LoggerFactory.getLogger(CLISyncDefaultPlatformIpReader.class);
	
	@Value("${ipCLISyncData.location}")
	public String ipInfoFile;

	@Autowired
	SystemInformationRepository systemInformationRepository;
	
	@Autowired
    PlatformTransactionManager txManager;
	
	@Autowired
    SFConfFileReader sfConfFileReader;
	
	/**
	 * These are keys of the parsed configuration tree, shared by the lookups below.
	 */
	final String interfaces = "interfaces";
	final String addresses = "addresses";
	final String gateway = "gateway";
	final String mtu = "mtu";
	
	@Override
	public ManagementIP getOSIpInfo() {
		ManagementIP managementIP = new ManagementIP();
		File file = new File(ipInfoFile);
		String managementInterface;
		
		try (FileInputStream fis = new FileInputStream(file)) {
			// The whole file is read into one buffer sized from its length and decoded as UTF-8.
			byte[] data = new byte[(int) file.length()];
			fis.read(data);
			fis.close();
			String ipRaw = new String(data, "UTF-8");
			
			// The repository read runs in its own transaction, committed on success or rolled back
			// on failure before the exception is rethrown to the outer catch, which returns null.
			TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
			try {
			    managementInterface = systemInformationRepository
			            .getObjectForClass(FTDSystemInformation.class)
			            .map(FTDSystemInformation::getManagementInterfaceName).orElse(null);
			    txManager.commit(txStatus);
			} catch (Exception e) {
			    txManager.rollback(txStatus);
			    throw e;
			}
			
			// Without a management interface name there is no subtree to read, so nothing is
			// returned.
			if (managementInterface == null) {
			    logger.error("Unable to find management interface");
			    return null;
			}

			String ipv4addr = "";
			String ipv4gw = "";
			String ipv4mask = "";
			// With these defaults, a missing ipv4 block leaves the mode static with no address,
			// gateway or mask set.
			String bootProto = "static";
			
			ObjectNode ipTree = sfConfFileReader.readConfFile(ipRaw);

			if (ipTree == null || ipTree.get(interfaces) == null || ipTree.get(interfaces).get(managementInterface) == null || ipTree.get(interfaces)
					.get(managementInterface).get("ipv4") == null) {
				logger.error("Unable to find ipv4 info on management interface");
			} else {
				JsonNode ipv4Tree = ipTree.get(interfaces).get(managementInterface).get("ipv4");

				// The addresses node is an object whose field names are the addresses, so the
				// first field's key is the address itself.
				if (ipv4Tree.get(addresses) == null || !ipv4Tree.get(addresses).fields().hasNext()) {
					logger.error("Unable to find ipv4 address from platform");
				} else {
					// use the first ipv4 address found
					ipv4addr = ipv4Tree.get(addresses).fields().next().getKey();
				}
				if (ipv4Tree.get(gateway) != null) {
					ipv4gw = ipv4Tree.get(gateway).asText();
				}
				if (ipv4Tree.get("netmask") != null) {
					ipv4mask = ipv4Tree.get("netmask").asText();
				}
				//for ipv4 dhcp
				bootProto = ipv4Tree.get("bootproto").asText();
			}
			
			// Any bootproto other than dhcp, compared case-insensitively, gives static mode, and
			// only static mode copies the address, gateway and mask; under DHCP they are dropped.
			if ("dhcp".equalsIgnoreCase(bootProto)) {
				managementIP.setIpv4Mode(com.cisco.ngfw.onbox.models.ManagementIP.ipMode.DHCP);
			} else {
				// we always assume static if we don't get dhcp
				managementIP.setIpv4Mode(com.cisco.ngfw.onbox.models.ManagementIP.ipMode.STATIC);
				if (ipv4addr != null && !ipv4addr.isEmpty()) {
					managementIP.setIpv4Address(ipv4addr);
				}
				if (ipv4gw != null && !ipv4gw.isEmpty()) {
					managementIP.setIpv4Gateway(ipv4gw);
				}
				if (ipv4mask != null && !ipv4mask.isEmpty()) {
					managementIP.setIpv4NetMask(ipv4mask);
				}
			}

			String ipv6addr = "";
			String ipv6gw = "";
			String ipv6prefix = "";
			String ipv6BootProto = "static";
			
			// The IPv6 block mirrors the IPv4 one, using prefix in place of netmask.
			if (ipTree.get(interfaces).get(managementInterface).get("ipv6") == null) {
				logger.error("Unable to find ipv6 info on management interface");
			} else {
				JsonNode ipv6Tree = ipTree.get(interfaces).get(managementInterface).get("ipv6");

				if (ipv6Tree.get(addresses) == null || !ipv6Tree.get(addresses).fields().hasNext()) {
					logger.error("Unable to find ipv6 address from platform");
				} else {
					// use the first ipv6 address found
					ipv6addr = ipv6Tree.get(addresses).fields().next().getKey();
				}
				if (ipv6Tree.get(gateway) != null) {
					ipv6gw = ipv6Tree.get(gateway).asText();
				}
				if (ipv6Tree.get("prefix") != null) {
					ipv6prefix = ipv6Tree.get("prefix").asText();
				}
				ipv6BootProto = ipv6Tree.get("bootproto").asText();
			}
			
			if ("dhcp".equalsIgnoreCase(ipv6BootProto)) {
				managementIP.setIpv6Mode(com.cisco.ngfw.onbox.models.ManagementIP.ipMode.DHCP);
			} else {
				// we always assume static if we don't get dhcp
				managementIP.setIpv6Mode(com.cisco.ngfw.onbox.models.ManagementIP.ipMode.STATIC);
				if (ipv6addr != null && !ipv6addr.isEmpty()) {
					managementIP.setIpv6Address(ipv6addr);
				}
				if (ipv6gw != null && !ipv6gw.isEmpty()) {
					managementIP.setIpv6Gateway(ipv6gw);
				}
				if (ipv6prefix != null && !ipv6prefix.isEmpty()) {
					// The prefix text must be a whole number such as 64; otherwise the
					// NumberFormatException reaches the outer catch and the method returns null.
					managementIP.setIpv6Prefix(Integer.parseInt(ipv6prefix));
				}
			}
			
			JsonNode mtuNode = ipTree.get(interfaces).get(managementInterface).get(mtu);
			if (mtuNode == null) {
				logger.error("Unable to find mtu setting info on management interface");
			}else {
				// The MTU text is parsed as an integer, so a non-numeric value likewise makes the
				// whole method return null.
				int mtuValue = Integer.parseInt(mtuNode.asText());
				logger.info("Handle the mtu sync, mtu value is {}", mtuValue);
				managementIP.setMtu(mtuValue);
			}
			
			//DHCP Server AddressPool
            JsonNode dhcpServerAddressPool = ipTree.get(interfaces).get(managementInterface).get("dhcpServerAddressPool"); 
            if (dhcpServerAddressPool != null && !dhcpServerAddressPool.asText().isEmpty() && !dhcpServerAddressPool.asText().equals("0")) {
                managementIP.setdhcpServerAddressPool(dhcpServerAddressPool.asText().replace(" ", "-"));
            } else {
                managementIP.setdhcpServerAddressPool(null);
            }
            
            //DHCP Server Enabled setting
            JsonNode dhcpServerEnabled = ipTree.get(interfaces).get(managementInterface).get("dhcpServerEnabled");
            // Only true or 1, in any letter case, enables the DHCP server; a missing node or any
            // other text disables it.
            if (dhcpServerEnabled == null || !("true".equalsIgnoreCase(dhcpServerEnabled.asText()) || "1".equalsIgnoreCase(dhcpServerEnabled.asText()))) {
                managementIP.setdhcpServerEnabled(false);
            } else {
                managementIP.setdhcpServerEnabled(true);
            }
	        
	        //Handle the internal_route from file
	        if (ipTree.get("internal_route") == null || ipTree.get("internal_route").get("enabled") == null) {
	            managementIP.setRouteInternally(false);
	            logger.error("Unable to find internal route information from OS");
	        } else {
	            JsonNode internalRouteEnabled = ipTree.get("internal_route").get("enabled");
	            // Only the exact text 1 turns internal routing on, and a missing internal_route
	            // block or enabled key also leaves it off.
	            if (internalRouteEnabled.asText().equals("1")) {
	                managementIP.setRouteInternally(true);
	            } else {
	                managementIP.setRouteInternally(false);
	            }
	        }
		} catch(FileNotFoundException fnf) {
		    // A missing file is logged by its path rather than by an exception message, but the
		    // result is the same null as for any other failure.
		    logger.error("file {} not found", ipInfoFile);
		    return null;
        } catch (Exception e) {
			logger.error("Unable to get ip info from OS:" + e.getMessage());
			return null;
		}

		return managementIP;
	}
}
