/*
 * Replaces command execution with fixed ifconfig and route output, so the parent's DHCP parsing
 * and gateway lookup run without calling system programs. Only executeCommand is overridden, so
 * entity reads, caching and link-state checks still behave as in the parent.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementIP;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("ManagementIPRepositoryMock")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ManagementIPRepositoryMock<T extends ManagementIP> extends ManagementIPRepository<ManagementIP> {

	
	  private static Logger LOGGER = LoggerFactory.getLogger(ManagementIPRepositoryMock.class);
	
	
	/**
	 * These lists are public and static, and the constructor appends to them. Each new instance
	 * therefore adds another copy of every line. Parsing still gives the same values: IPv6 stops
	 * at the first match, IPv4 keeps the last match, and the gateway takes the first matching
	 * line.
	 */
	public static  List<String> IFCONFIG_OUTPUT = new ArrayList<String>();
	public static  List<String> IPROUTE_CMD_OUTPUT = new ArrayList<String>();
	public static  List<String> IP_CMD_OUTPUT = new ArrayList<String>();
	
	public ManagementIPRepositoryMock() {
		
		IFCONFIG_OUTPUT.add("br1       Link encap:Ethernet  HWaddr 00:78:88:de:51:9d");
		IFCONFIG_OUTPUT.add("          inet addr:192.168.1.7  Bcast:192.168.1.255  Mask:255.255.255.0");
		IFCONFIG_OUTPUT.add("          inet6 addr: fe80::278:88ff:fede:519d/64 Scope:Link");
		IFCONFIG_OUTPUT.add("          inet6 addr: 2001:db8:1402:200f:4f00::4/76 Scope:Global");
		IFCONFIG_OUTPUT.add("          UP BROADCAST RUNNING  MTU:1500  Metric:1");
		IFCONFIG_OUTPUT.add("          RX packets:1778382 errors:0 dropped:98 overruns:0 frame:0");
		IFCONFIG_OUTPUT.add("          TX packets:1231005 errors:0 dropped:0 overruns:0 carrier:0");
		IFCONFIG_OUTPUT.add("          collisions:0 txqueuelen:0");
		IFCONFIG_OUTPUT.add("          RX bytes:2141804238 (1.9 GiB)  TX bytes:157665292 (150.3 MiB)");
		
	
		// Only the first line starts with "default" and names br1, giving the IPv4 gateway
		// 192.168.1.1.
		IPROUTE_CMD_OUTPUT.add("default via 192.168.1.1 dev br1");
		IPROUTE_CMD_OUTPUT.add("127.0.0.0/16 dev br0  src 127.0.4.1");
		IPROUTE_CMD_OUTPUT.add("127.0.2.0/24 dev tap0  src 127.0.2.2");
		IPROUTE_CMD_OUTPUT.add("169.254.0.0/16 dev tun1  src 169.254.0.1");
		IPROUTE_CMD_OUTPUT.add("169.254.1.0/29 dev tap_nlp  src 169.254.1.2");
		IPROUTE_CMD_OUTPUT.add("192.168.1.0/24 dev br1  src 192.168.1.7");
		
		
		IP_CMD_OUTPUT.add("2001:db8:1402:200f:4f00::/76 dev br1  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fd00:0:0:1::/64 dev tap_nlp  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fdcc:0:0:bd::/64 dev tun1  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fe80::/64 dev br0  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fe80::/64 dev tap1  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fe80::/64 dev tap2  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fe80::/64 dev tap5  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fe80::/64 dev tap_nlp  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fe80::/64 dev tap0  proto kernel  metric 256");
		IP_CMD_OUTPUT.add("fe80::/64 dev br1  proto kernel  metric 256");
		// The only IPv6 route line starting with "default", so the IPv6 gateway is
		// 2001:db8:1402:200f:4f00::1.
		IP_CMD_OUTPUT.add("default via 2001:db8:1402:200f:4f00::1 dev br1  metric 1024");
	}
	
	@Override
	protected List<String> executeCommand(String[] cmd, int timeOut, boolean includeErrorStream) {
		LOGGER.info("Running mock repo executeCommand(), calculating ip, gateway, netmask for DHCP modes");
		// Only the program path is compared; arguments such as "-6 route show" are ignored. These
		// literals must stay equal to the parent's private command constants. Any other program
		// returns null, which the parent treats as no output.
		switch(cmd[0]) {
		case "/sbin/ifconfig" : return IFCONFIG_OUTPUT;
		case "/sbin/iproute" : return IPROUTE_CMD_OUTPUT;
		case "/sbin/ip" : return IP_CMD_OUTPUT;
		default : return null;
		}
	}

	
}
