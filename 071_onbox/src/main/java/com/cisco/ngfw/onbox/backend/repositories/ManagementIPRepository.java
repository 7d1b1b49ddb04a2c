/*
 * Extends the generic repository so that management-IP reads reflect the live interface. For each
 * address family whose stored mode is DHCP, it runs ifconfig and a route command on the management
 * interface and copies the parsed address, mask or prefix, and gateway over the stored values. It
 * also sets link state from the interface's /sys/class/net operstate file. The SystemInformation
 * and the operstate path are cached in static fields the first time either is needed and are then
 * shared by every instance. Parsing expects ifconfig output that contains "inet addr:", "Mask:"
 * and "inet6 addr: … Scope:Global".
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.models.LinkState;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.SystemInformation;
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

@Component(value = "ManagementIPRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ManagementIPRepository<T extends ManagementIP> extends ManagementEntityRepositoryImpl {

    private static Logger LOGGER = LoggerFactory.getLogger(ManagementIPRepository.class);
    /**
     * Timeout handed to every external command this class runs through executeCommand.
     */
    private static final int CMD_TIMEOUT_MSECS = 1000;
    private static final String IFCONFIG_CMD = "/sbin/ifconfig";
    /**
     * Markers searched for in ifconfig lines; the IPv4 address follows INET_ADDR directly, while
     * the IPv6 address starts one character after INET6_ADDR.
     */
    private static final String INET_ADDR = "inet addr:";
    private static final String INET6_ADDR = "inet6 addr:";
    private static final String SCOPE_GLOBAL = "Scope:Global";
    private static final String MASK = "Mask:";
    private static final String DEFAULT = "default";
    private static final String IP_CMD = "/sbin/ip";
    private static final String IPROUTE_CMD = "/sbin/iproute";

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * Loaded on first use by getAll or calculateLinkStatus and then never reloaded, so every later
     * call works from the interface name read at that first load.
     */
    private static SystemInformation si = null;

    /**
     * Built once from the cached interface name; for example, an interface named eth0 gives
     * /sys/class/net/eth0/operstate.
     */
    private static String operStateFileLocation = null;

    private static final String UP = "UP";

    @Override
    @Transactional
    public <T extends  ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> serviceParam) {

        // The stored record is returned without DHCP address refresh; only its link state is
        // recomputed on each read.
        ManagementIP retrivedMgmtIP = (ManagementIP)super.getObjectByUuid(entityClass, uuid, serviceParam);
        retrivedMgmtIP.setLinkState(calculateLinkStatus());
        return (T)retrivedMgmtIP;
    }

    @Override
    @Transactional
    public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy, Long skip,
            Long limit, RepositoryParam<?> repositoryParam) {
        boolean  isIpv4DHCP = false;
        boolean isIpv6DHCP = false;
        // The first getAll loads SystemInformation with this call's param; later calls reuse the
        // cached object even when they pass a different param.
        if(null == si) {
            si = systemInformationRepository.getEntity(null, repositoryParam);
        }
        String mgmtIfc = si.getManagementInterfaceName();

        EntityList<T> allRetrievedMgmtIps = super.getAll(entityClass, sortBy, skip, limit, repositoryParam);
        ManagementIP mgmtIp = null;

        // Only the first management IP of the collection is used.

        if (null != allRetrievedMgmtIps.getEntities() && allRetrievedMgmtIps.getEntities().size() > 0) {
            // Only the first entity decides the DHCP flags and receives live values; any further
            // entities are returned exactly as stored.
            mgmtIp = (ManagementIP) (allRetrievedMgmtIps.getEntities().iterator().next());
            // A stored record with no IPv4 or IPv6 mode is treated as not DHCP for that family.
            if(ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv4Mode())) {
                isIpv4DHCP = true;
            }
            if(ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv6Mode())) {
                isIpv6DHCP = true;
            }
        }

        // Both helpers fill this same object, so when IPv4 and IPv6 are both DHCP it ends up
        // carrying both families.
        ManagementIP calculatedMgmtIP = new ManagementIP();
        if(isIpv4DHCP) {
            calculatedMgmtIP = calculateIpv4Dhcp(isIpv4DHCP, mgmtIfc, calculatedMgmtIP);
        }
        if(isIpv6DHCP) {
            calculatedMgmtIP = calculateIpv6Dhcp(isIpv6DHCP, mgmtIfc, calculatedMgmtIP);
        }

        if (null != mgmtIp) {

            // Live values are copied only for families in DHCP mode, so static settings keep their
            // stored values. Address, mask and gateway are overwritten even when parsing found
            // nothing, which leaves them null, but the IPv6 prefix is kept when no global address
            // line was parsed.
            if(null != calculatedMgmtIP) {
                if(ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv4Mode())) {
                    mgmtIp.setIpv4Address(calculatedMgmtIP.getIpv4Address());
                    mgmtIp.setIpv4NetMask(calculatedMgmtIP.getIpv4NetMask());
                    mgmtIp.setIpv4Gateway(calculatedMgmtIP.getIpv4Gateway());
                }
                if(ManagementIP.ipMode.DHCP.equals(mgmtIp.getIpv6Mode())) {
                    mgmtIp.setIpv6Address(calculatedMgmtIP.getIpv6Address());
                    if(null != calculatedMgmtIP.getIpv6Prefix()) {
                        mgmtIp.setIpv6Prefix(calculatedMgmtIP.getIpv6Prefix());
                    }
                    mgmtIp.setIpv6Gateway(calculatedMgmtIP.getIpv6Gateway());
                }
            }
            mgmtIp.setLinkState(calculateLinkStatus());
        }

        // The same EntityList is returned, with its first entity changed in place.
        return allRetrievedMgmtIps;
    }

    /**
     * Args : Valid values : isIpv6DHCP - true/false based on if DHCP is enabled or not mgmtIfc - Name of the Management Interface eg: eth0 tempMgmtIp - ManagementIP
     * object to add details to. If null, a new object is created.
     *
     * Calculates IPv6 address of interface with 'scope:global' suffix and based on this, also calculates the prefix length. Stores these values and gateway of the IPv6 address in a
     * ManagementIP object. Eg: ifconfig eth0 Link encap:Ethernet HWaddr 00:00:5e:00:53:01 inet6 addr: fe80::200:5eff:fe00:5301/64 Scope:Link
     *
     * inet6 addr: 2001:db8::1/64 Scope:Global ..........
     *
     *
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
                    if (line.contains(INET6_ADDR) && (mgmtIfcDetails.get(i).contains(SCOPE_GLOBAL))) {

                        // Worked example: for the line "inet6 addr: 2001:db8::1/64 Scope:Global",
                        // the start index skips "inet6 addr:" plus the following space, and the
                        // end is the first "/", giving "2001:db8::1". The text after that "/",
                        // split on spaces, yields "64" as the prefix. The break keeps the first
                        // Global line found.
                        tempMgmtIp.setIpv6Address(line.substring( line.indexOf(INET6_ADDR) + INET6_ADDR.length()+1, line.indexOf("/")));
                        LOGGER.debug("ipv6Addr"+tempMgmtIp.getIpv6Address());
                        tempMgmtIp.setIpv6Prefix(Integer.parseInt(line.substring(line.indexOf("/")+1).split(" ")[0]));
                        LOGGER.debug("ipv6prefix"+tempMgmtIp.getIpv6Prefix());
                        break;
                    }
                }
            }

            // The gateway comes from "ip -6 route show" and is looked up even when no global
            // address line was found.
            tempMgmtIp.setIpv6Gateway(calculateDHCPGateway(mgmtIfc, tempMgmtIp, new String[] { IP_CMD, "-6", "route", "show" }));
        }
        return tempMgmtIp;
    }

    /**
     * Args Valid values : isIpv4DHCP - true/false based on if DHCP is enabled or not mgmtIfc - Name of the Management Interface eg: eth0 tempMgmtIp - ManagementIP object
     * to add details to. If null, a new object is created.
     *
     * Calculates IPv4 address of interface and based on this, also calculates subnet mask. Stores these values of IP and gateway of the interface in a ManagementIP object. Eg:
     * ifconfig eth0 Link encap:Ethernet HWaddr 00:00:5e:00:53:01 inet addr:10.106.42.90 Bcast:10.106.42.255 Mask:255.255.255.0 inet6 addr:
     * fe80::200:5eff:fe00:5301/64 Scope:Link ..........
     *
     *
     */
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
                        tempMgmtIp.setIpv4Address(line.substring(line.indexOf(INET_ADDR) + INET_ADDR.length()).split(" ")[0]);
                        LOGGER.debug("ipv4 Addr: "+tempMgmtIp.getIpv4Address());
                        tempMgmtIp.setIpv4NetMask(line.substring(line.indexOf(MASK) + MASK.length()));
                        LOGGER.debug("netMaskAddr: "+tempMgmtIp.getIpv4NetMask());
                        break;
                    }
                }
            }

            // The IPv4 gateway comes from running the iproute command with no arguments.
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

    protected List<String> executeCommand(String[] cmd, int timeOut, boolean includeErrorStream) {
        ProcessResponse processResponse = processTaskHelper.executeWithTimeout(cmd, timeOut, includeErrorStream);
        // The caller receives the raw output lines from ProcessTaskHelper; every parser above
        // treats a null list as "no output".
        return processResponse.getResult();
    }

    private LinkState calculateLinkStatus() {

        if(null == si) {
            // When getAll has not yet cached SystemInformation, it is loaded here with a null
            // param.
            si = systemInformationRepository.getEntity(null, null);
        }

        if(null == operStateFileLocation && null != si) {
            operStateFileLocation = "/sys/class/net/" + si.getManagementInterfaceName() + "/operstate";
        }

        LOGGER.info("Getting Management IP link state information from file : " + operStateFileLocation);

        // A null reader, meaning the file could not be opened, falls through to DOWN.
        Reader reader = NGFWFileUtils.createFileReader(operStateFileLocation, false);
        if (null != reader) {
            try (BufferedReader br = new BufferedReader(reader)) {
                if (null != br) {
                    String line = br.readLine();
                    // Only the first line of the file is read, and it counts as UP when, after
                    // trimming, it equals "up" in any case. An empty file, any other text or an
                    // IOException all yield DOWN.
                    if (!StringUtils.isEmpty(line) && line.trim().equalsIgnoreCase(UP)) {
                        LOGGER.info("Management IP link state is UP");
                        return LinkState.UP;
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Error while retrieving Link State information : " + e);
            }
        }

        LOGGER.info("Management IP link state is DOWN");
        return LinkState.DOWN;
    }
}
