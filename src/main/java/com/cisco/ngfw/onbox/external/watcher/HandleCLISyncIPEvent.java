/*
 * Keeps the application's stored management-interface settings in step with the OS after they are
 * changed outside the application. respondtoEvent calls processIPInfo, which asks
 * cliSyncPlatformIpReader for the OS view and passes it to updateAppIPInfo. updateAppIPInfo loads
 * the one stored ManagementIP, copies over each field that differs, and saves only when at least
 * one field changed. Only when this whole chain returns true is an entry in the watched directory
 * deleted, so a failed sync leaves the marker in place.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementIP;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
@Qualifier("mgmtIp")
public class HandleCLISyncIPEvent implements HandleChangeEvent {

    /**
     * Value of 10_000 handed to the WriteLock annotation on updateAppIPInfo; the annotation's
     * handling decides what unit it is in.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 10_000;

    private static Logger logger = LoggerFactory.getLogger(HandleCLISyncIPEvent.class);

    @Autowired
    ManagementEntityService managementEntityService;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    CLISyncPlatformIpReader cliSyncPlatformIpReader;

    /**
     * Marker path taken from the ipCLISyncNotify.location property. getPathOfFileToBeWatched
     * returns it, and removeIPChangeMarkerFile uses only its parent directory.
     */
    @Value("${ipCLISyncNotify.location}")
    public String fileToBeWatched;

    @Override
    public boolean isMonitoringForCreation() {
        return true;
    }

    @Override
    public boolean respondtoEvent(File f) {
        // Tags the request as INTERNAL. The same ServiceParam is passed down to both the getAll
        // and the update calls on managementEntityService.
        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // The marker is removed only on a true result, so a null OS read, a bad entity count or a
        // failed save all leave it in place.
        boolean res = processIPInfo(param);

        // If successful remove the change marker file
        if (res) {
            removeIPChangeMarkerFile();
        }

        // Return result
        return res;
    }

    /*
     * processIPInfo looks at the management interface info from the OS and makes sure it's same
     * in the application. Syncs up information if it's different
     */
    public boolean processIPInfo(ServiceParam serviceParam) {
        // A null result means the OS settings could not be obtained; returning false stops before
        // the stored entity is touched.
        ManagementIP osManagementIP = cliSyncPlatformIpReader.getOSIpInfo();

        if (null == osManagementIP) {
            return false;
        }

        if (!updateAppIPInfo(osManagementIP, serviceParam)) {
            return false;
        }
        return true;
    }

    /*
     * updateAppIPInfo looks at the IP management interface info from the OS and makes sure it's same
     * in the application. Syncs up information if it's different
     *
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    private boolean updateAppIPInfo(ManagementIP osIPInfo, ServiceParam serviceParam) {

        boolean changeInIP = false;

        // Starting from an empty list means a getAll that throws falls through to the size check
        // below. That check then returns false instead of failing on a null collection.
        Collection<ManagementIP> appIPv6InfoCollection = Collections.<ManagementIP>emptyList();

        try {
            appIPv6InfoCollection = managementEntityService.getAll(ManagementIP.class, serviceParam).getEntities();
        } catch (NGFWApplicationException e) {
            logger.error("Error while retrieving management ip", e);
        }

        // Exactly one stored ManagementIP is required. Zero entities, several entities, or a fetch
        // error that left the list empty all abort with no change.
        if (appIPv6InfoCollection.size() != 1) {
            logger.error("Too many or too few IPv6 Management objects");
            return false;
        }

        ManagementIP appIPInfo = appIPv6InfoCollection.iterator().next();

        // Check the MTU
        if (osIPInfo.getMtu() != appIPInfo.getMtu()) {
            logger.info("MTU for MGMT IP was changed, old value is {}, new value is {}", appIPInfo.getMtu(), osIPInfo.getMtu());
            appIPInfo.setMtu(osIPInfo.getMtu());
            changeInIP = true;
        }

        // Two-sided null-safe comparison: a field counts as changed when either side is non-null
        // and the two values differ, and nothing happens when both are null. Example: stored
        // "fe80::1" and OS null makes the first clause true, so the stored value becomes null. The
        // same pattern repeats for the IPv6 prefix, gateway and mode, and for the IPv4 mode,
        // address, netmask and gateway.
        if ((appIPInfo.getIpv6Address() != null && !appIPInfo.getIpv6Address().equals(osIPInfo.getIpv6Address())) ||
                (osIPInfo.getIpv6Address() != null && !osIPInfo.getIpv6Address().equals(appIPInfo.getIpv6Address()))) {
            logger.info("IPv6 address on OS has changed, updating to: " + osIPInfo.getIpv6Address());
            appIPInfo.setIpv6Address(osIPInfo.getIpv6Address());
            changeInIP = true;
        }

        if ((appIPInfo.getIpv6Prefix() != null && !appIPInfo.getIpv6Prefix().equals(osIPInfo.getIpv6Prefix())) ||
                (osIPInfo.getIpv6Prefix() != null && !osIPInfo.getIpv6Prefix().equals(appIPInfo.getIpv6Prefix()))) {
            logger.info("IPv6 prefix on OS has changed, updating to: " + osIPInfo.getIpv6Prefix());
            appIPInfo.setIpv6Prefix(osIPInfo.getIpv6Prefix());
            changeInIP = true;
        }

        if ((appIPInfo.getIpv6Gateway() != null && !appIPInfo.getIpv6Gateway().equals(osIPInfo.getIpv6Gateway())) ||
                (osIPInfo.getIpv6Gateway() != null && !osIPInfo.getIpv6Gateway().equals(appIPInfo.getIpv6Gateway()))) {
            logger.info("IPv6 gateway on OS has changed, updating to: " + osIPInfo.getIpv6Gateway());
            appIPInfo.setIpv6Gateway(osIPInfo.getIpv6Gateway());
            changeInIP = true;
        }

        if ((appIPInfo.getIpv6Mode() != null && !appIPInfo.getIpv6Mode().equals(osIPInfo.getIpv6Mode())) ||
                (osIPInfo.getIpv6Mode() != null && !osIPInfo.getIpv6Mode().equals(appIPInfo.getIpv6Mode()))) {
            logger.info("IPv6 Type on OS has changed, updating to: " + osIPInfo.getIpv6Mode());
            appIPInfo.setIpv6Mode(osIPInfo.getIpv6Mode());
            changeInIP = true;
        }

        if ((appIPInfo.getIpv4Mode() != null && !appIPInfo.getIpv4Mode().equals(osIPInfo.getIpv4Mode())) ||
                (osIPInfo.getIpv4Mode() != null && !osIPInfo.getIpv4Mode().equals(appIPInfo.getIpv4Mode()))) {
            logger.info("IPv4 Type on OS has changed, updating to: " + osIPInfo.getIpv4Mode());
            appIPInfo.setIpv4Mode(osIPInfo.getIpv4Mode());
            changeInIP = true;
        }

        if ((appIPInfo.getIpv4Address() != null && !appIPInfo.getIpv4Address().equals(osIPInfo.getIpv4Address())) ||
                (osIPInfo.getIpv4Address() != null && !osIPInfo.getIpv4Address().equals(appIPInfo.getIpv4Address()))) {
            logger.info("IPv4 address on OS has changed, updating to: " + osIPInfo.getIpv4Address());
            appIPInfo.setIpv4Address(osIPInfo.getIpv4Address());
            changeInIP = true;
        }

        if ((appIPInfo.getIpv4NetMask() != null && !appIPInfo.getIpv4NetMask().equals(osIPInfo.getIpv4NetMask())) ||
                (osIPInfo.getIpv4NetMask() != null && !osIPInfo.getIpv4NetMask().equals(appIPInfo.getIpv4NetMask()))) {
            logger.info("IPv4 netmask on OS has changed, updating to: " + osIPInfo.getIpv4NetMask());
            appIPInfo.setIpv4NetMask(osIPInfo.getIpv4NetMask());
            changeInIP = true;
        }

        logger.info("app ipv4 Gateway = "+appIPInfo.getIpv4Gateway());
        logger.info("os ipv4 Gateway = "+osIPInfo.getIpv4Gateway());

        if ((appIPInfo.getIpv4Gateway() != null && !appIPInfo.getIpv4Gateway().equals(osIPInfo.getIpv4Gateway())) ||
                (osIPInfo.getIpv4Gateway() != null && !osIPInfo.getIpv4Gateway().equals(appIPInfo.getIpv4Gateway()))) {
            logger.info("IPv4 gateway on OS has changed, updating to: " + osIPInfo.getIpv4Gateway());
            appIPInfo.setIpv4Gateway(osIPInfo.getIpv4Gateway());
            changeInIP = true;
        }

        // Unlike the other fields, dhcpServerEnabled is synced only when both sides are non-null.
        // A null from the OS leaves the stored value untouched.
        if ((appIPInfo.getdhcpServerEnabled() != null && osIPInfo.getdhcpServerEnabled() != null) &&
                !appIPInfo.getdhcpServerEnabled().equals(osIPInfo.getdhcpServerEnabled())) {
            logger.info("dhcpServerEnabled has changed, updating to: " + osIPInfo.getdhcpServerEnabled());
            appIPInfo.setdhcpServerEnabled(osIPInfo.getdhcpServerEnabled());
            changeInIP = true;
        }

        // Spells out three cases: null against non-null in either direction, or both non-null and
        // unequal. A null pool on the OS side therefore clears the stored pool.
        if ((appIPInfo.getdhcpServerAddressPool() == null && osIPInfo.getdhcpServerAddressPool() != null) ||
                (appIPInfo.getdhcpServerAddressPool() != null && osIPInfo.getdhcpServerAddressPool() == null) ||
                (appIPInfo.getdhcpServerAddressPool() != null && osIPInfo.getdhcpServerAddressPool() != null &&
                !appIPInfo.getdhcpServerAddressPool().equals(osIPInfo.getdhcpServerAddressPool()))) {
            logger.info("dhcpServerAddressPool has changed, updating to: " + osIPInfo.getdhcpServerAddressPool());
            appIPInfo.setdhcpServerAddressPool(osIPInfo.getdhcpServerAddressPool());
            changeInIP = true;
        }

        logger.info("app internal route = "+appIPInfo.getRouteInternally());
        logger.info("os internal route = "+osIPInfo.getRouteInternally());

        // routeInternally is copied only when the OS reports a value; a null from the OS keeps the
        // stored setting.
        if(osIPInfo.getRouteInternally() != null) {
            if (!osIPInfo.getRouteInternally().equals(appIPInfo.getRouteInternally())) {
                logger.info("Mgmt interface data routing has changed, updating to: " + osIPInfo.getRouteInternally());
                appIPInfo.setRouteInternally(osIPInfo.getRouteInternally());
                changeInIP = true;
            }
        }

        // Runs after every comparison. When internal routing is on, both gateways end up as empty
        // strings even if an OS gateway was copied above.
        if(appIPInfo.getRouteInternally()) {
            appIPInfo.setIpv4Gateway("");
            appIPInfo.setIpv6Gateway("");
        }

        // Persists only when some comparison found a difference. A save error returns false, so
        // respondtoEvent keeps the marker.
        if (changeInIP) {
            try {
                logger.info("IP management interface has been changed through the CLI, synchronizing");
                managementEntityService.update(ManagementIP.class, appIPInfo, serviceParam);
            } catch (NGFWApplicationException nae) {
                logger.error("Unable to save IP management interface updates", nae);
                return false;
            }
        }

        // Also true when nothing differed, which counts as a successful sync and lets the marker
        // be removed.
        return true;
    }

    private void removeIPChangeMarkerFile() {

        // Deletes the first entry that listFiles returns for the marker's parent directory. A null
        // listing (the directory is missing or cannot be read) or an empty listing deletes
        // nothing.
        File dir = new File(fileToBeWatched).getParentFile();
        File[] fileList = dir.listFiles();

        if (fileList != null && fileList.length >= 1) {
            fileList[0].delete();
        }
    }

    @Override
    public String getPathOfFileToBeWatched() {
        return fileToBeWatched;
    }
}
