/*
 * Serves ManagementIP entities from the parent repository and fills them with live values before
 * returning them. When a stored mode is DHCP, it parses ifconfig output for the address, netmask
 * or prefix, and parses route output for the gateway. Link state is read from the interface's
 * operstate file under /sys. The interface name and operstate path are static caches shared by
 * every read: they are set on first successful lookup and never cleared. getAll must resolve the
 * interface name before it runs any command, because every command and the gateway match use that
 * name.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.LinkState;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ManagementIPRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ManagementIPRepository<T extends ManagementIP> extends ManagementEntityRepositoryImpl {
	private static Logger LOGGER = LoggerFactory.getLogger(ManagementIPRepository.class);

	/**
	 * Every external command gets this one-second limit through executeCommand.
	 */
	private static final int CMD_TIMEOUT_MSECS = 1000;
	private static final String IFCONFIG_CMD = "/sbin/ifconfig";
	private static final String INET_ADDR = "inet addr:";
	/**
	 * The IPv6 marker is followed by a space before the address, which is why the parser adds one
	 * to its length.
	 */
	private static final String INET6_ADDR = "inet6 addr:";
	private static final String SCOPE_GLOBAL = "Scope:Global";
	private static final String MASK = "Mask:";
	private static final String DEFAULT = "default";
	private static final String IP_CMD = "/sbin/ip";
	/**
	 * The IPv4 gateway comes from running this with no arguments, while the IPv6 gateway comes
	 * from IP_CMD with "-6 route show".
	 */
	private static final String IPROUTE_CMD = "/sbin/iproute";
	private static final String MTU = "MTU:";

	@Autowired
	SystemInformationRepository systemInformationRepository;

	@Autowired
	ProcessTaskHelper processTaskHelper;

	/**
	 * Static, so every instance shares it and both getAll and calculateLinkStatus fill it. The
	 * first value found is kept for the life of the class.
	 */
	private static String mgmtIfc = null;
	/**
	 * Built once from mgmtIfc, so it keeps pointing at the first interface's file.
	 */
	private static String operStateFileLocation = null;
	private static final String UP = "UP";

	@Override
	@Transactional
	public <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid,
			@NotNull RepositoryParam<?> serviceParam) {

		ManagementIP retrivedMgmtIP = (ManagementIP) super.getObjectByUuid(entityClass, uuid, serviceParam);

		// Link state is not stored; it is recomputed on every single-object read.
		retrivedMgmtIP.setLinkState(calculateLinkStatus());

		return (T) retrivedMgmtIP;
	}

	@Override
	@Transactional
	public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy,
			Long skip, Long limit, RepositoryParam<?> repositoryParam) {

		// Both flags come from the first entity only, and stay false when the list is empty.
		boolean isIpv4DHCP = false;
		boolean isIpv6DHCP = false;

		// An unresolved interface name is an error here, whereas calculateLinkStatus reports DOWN
		// without caching a name.
		if (null == mgmtIfc) {
			// An absent system-information object or interface name fails the whole request with
			// GENERAL.unknownError.
			mgmtIfc = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
					.map(FTDSystemInformation::getManagementInterfaceName).orElseThrow(() -> {
						LOGGER.error("Error in fetching Management interface name from System Information object");
						return new ApplicationException("GENERAL.unknownError");
					});
		}

		EntityList<T> allRetrievedMgmtIps = super.getAll(entityClass, sortBy, skip, limit, repositoryParam);

		ManagementIP mgmtIp = null;
		if (null != allRetrievedMgmtIps.getEntities() && allRetrievedMgmtIps.getEntities().size() > 0) {
			// Only this first entity is enriched; any further entities are returned exactly as
			// stored.
			mgmtIp = (ManagementIP) allRetrievedMgmtIps.getEntities().iterator().next();

			if (ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv4Mode())) {
				isIpv4DHCP = true;
			}
			if (ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv6Mode())) {
				isIpv6DHCP = true;
			}
		}

		/* Calculate and set IPv4/IPv6 DHCP values */
		ManagementIP calculatedMgmtIP = new ManagementIP();

		if (isIpv4DHCP) {
			calculatedMgmtIP = calculateIpv4Dhcp(isIpv4DHCP, mgmtIfc, calculatedMgmtIP);
		}

		if (isIpv6DHCP) {
			calculatedMgmtIP = calculateIpv6Dhcp(isIpv6DHCP, mgmtIfc, calculatedMgmtIP);
		}

		if (null != mgmtIp) {

			if (null != calculatedMgmtIP) {
				// For a DHCP family, the stored address, mask and gateway are overwritten even
				// when parsing found nothing, which leaves them null. The IPv6 prefix is replaced
				// only when one was parsed.
				if (ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv4Mode())) {
					mgmtIp.setIpv4Address(calculatedMgmtIP.getIpv4Address());
					mgmtIp.setIpv4NetMask(calculatedMgmtIP.getIpv4NetMask());
					mgmtIp.setIpv4Gateway(calculatedMgmtIP.getIpv4Gateway());
				}
				if (ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv6Mode())) {
					mgmtIp.setIpv6Address(calculatedMgmtIP.getIpv6Address());
					if (null != calculatedMgmtIP.getIpv6Prefix()) {
						mgmtIp.setIpv6Prefix(calculatedMgmtIP.getIpv6Prefix());
					}
					mgmtIp.setIpv6Gateway(calculatedMgmtIP.getIpv6Gateway());
				}
			}
			mgmtIp.setLinkState(calculateLinkStatus());
		}

		return allRetrievedMgmtIps;
	}

	/**
	 * Stops at the first line holding both "inet6 addr:" and "Scope:Global", so link-local lines
	 * are skipped. For example, "inet6 addr: 2001:db8:1402:200f:4f00::4/76 Scope:Global" gives the
	 * address "2001:db8:1402:200f:4f00::4" (the text up to the first '/') and the prefix 76 (the
	 * text after '/' up to the next space). The gateway lookup runs even when no address line
	 * matched.
	 */
	private ManagementIP calculateIpv6Dhcp(boolean isIpv6DHCP, String mgmtIfc, ManagementIP tempMgmtIp) {
		if (null == tempMgmtIp) {
			tempMgmtIp = new ManagementIP();
		}

		if (isIpv6DHCP) {
			String[] cmd = { IFCONFIG_CMD, mgmtIfc };
			List<String> mgmtIfcDetails = executeCommand(cmd, CMD_TIMEOUT_MSECS, false);
			if (null != mgmtIfcDetails) {
				for (int i = 0; i < mgmtIfcDetails.size(); i++) {
					String line = mgmtIfcDetails.get(i);
					if (line.contains(INET6_ADDR) && mgmtIfcDetails.get(i).contains(SCOPE_GLOBAL)) {
						tempMgmtIp.setIpv6Address(line.substring(line.indexOf(INET6_ADDR) + INET6_ADDR.length() + 1,
								line.indexOf("/")));
						LOGGER.debug("ipv6Addr" + tempMgmtIp.getIpv6Address());
						tempMgmtIp.setIpv6Prefix(
								Integer.parseInt(line.substring(line.indexOf("/") + 1).split(" ")[0]));
						LOGGER.debug("ipv6prefix" + tempMgmtIp.getIpv6Prefix());
						break;
					}

				}
			}
			// ipv6 Gateway
			tempMgmtIp.setIpv6Gateway(calculateDHCPGateway(mgmtIfc, tempMgmtIp,
					new String[] { IP_CMD, "-6", "route", "show" }));
		}
		return tempMgmtIp;
	}

	private ManagementIP calculateIpv4Dhcp(boolean isIpv4DHCP, String mgmtIfc, ManagementIP tempMgmtIp) {
		if (null == tempMgmtIp) {
			tempMgmtIp = new ManagementIP();
		}

		if (isIpv4DHCP) {
			String[] cmd = { IFCONFIG_CMD, mgmtIfc };
			List<String> mgmtIfcDetails = executeCommand(cmd, CMD_TIMEOUT_MSECS, false);
			if (null != mgmtIfcDetails) {
				for (int i = 0; i < mgmtIfcDetails.size(); i++) {
					String line = mgmtIfcDetails.get(i);
					if (line.contains(INET_ADDR)) {
						tempMgmtIp.setIpv4Address(
								line.substring(line.indexOf(INET_ADDR) + INET_ADDR.length()).split(" ")[0]);
						LOGGER.debug("ipv4 Addr: " + tempMgmtIp.getIpv4Address());

						tempMgmtIp.setIpv4NetMask(line.substring(line.indexOf(MASK) + MASK.length()));
						LOGGER.debug("netMaskAddr: " + tempMgmtIp.getIpv4NetMask());
					}

				}
			}
			// ipv4 Gateway
			tempMgmtIp.setIpv4Gateway(calculateDHCPGateway(mgmtIfc, tempMgmtIp, new String[] { IPROUTE_CMD }));
		}
		return tempMgmtIp;
	}

	private String calculateDHCPGateway(String mgmtIfc, ManagementIP tempMgmtIp, String[] cmd) {
		List<String> mgmtGatewayDetails = executeCommand(cmd, CMD_TIMEOUT_MSECS, false);
		if (null != mgmtGatewayDetails) {
			for (int i = 0; i < mgmtGatewayDetails.size(); i++) {
				String line = mgmtGatewayDetails.get(i);
				if (line.startsWith(DEFAULT) && line.contains(mgmtIfc)) {
					return line.split(" ")[2].trim();
				}

			}
		}
		return null;
	}

	/**
	 * Protected so a subclass can substitute command output. The returned list may be null, and
	 * every caller checks for that.
	 */
	protected List<String> executeCommand(String[] cmd, int timeOut, boolean includeErrorStream) {
		ProcessResponse processResponse = processTaskHelper.executeWithTimeout(cmd, timeOut, includeErrorStream);
		return processResponse.getResult();
	}

	/**
	 * Never throws. A missing interface name, an unreadable file, an IOException or any first line
	 * other than "up" (trimmed, case-insensitive) all yield DOWN.
	 */
	private LinkState calculateLinkStatus() {
		if (null == mgmtIfc) {
			String ifc = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
					.map(FTDSystemInformation::getManagementInterfaceName).orElse("");
			// Unlike getAll, an unresolved name is not cached here, so a later call tries the
			// lookup again.
			if (StringUtils.isEmpty(ifc)) {
				LOGGER.info("Management IP link state is DOWN");
				return LinkState.DOWN;
			}
			mgmtIfc = ifc;
		}
		if (null == operStateFileLocation) {
			operStateFileLocation = "/sys/class/net/" + mgmtIfc + "/operstate";
		}

		LOGGER.info("Getting Management IP link state information from file : " + operStateFileLocation);

		Reader reader = NGFWFileUtils.createFileReader(operStateFileLocation, false);
		if (null != reader) {
			// try-with-resources closes the reader on both the UP return and the error path.
			try (BufferedReader br = new BufferedReader(reader)) {
				String line = br.readLine();
				if (!StringUtils.isEmpty(line) && line.trim().equalsIgnoreCase(UP)) {
					LOGGER.info("Management IP link state is UP");
					return LinkState.UP;
				}
			} catch (IOException e) {
				LOGGER.error("Error while retrieving Link State information : " + e);
			}
		}
		LOGGER.info("Management IP link state is DOWN");
		return LinkState.DOWN;
	}
}
