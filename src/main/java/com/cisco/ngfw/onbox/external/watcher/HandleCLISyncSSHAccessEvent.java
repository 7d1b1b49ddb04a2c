/*
 * Syncs the application's SSH access list with the port 22 accept rules found in OS rule dumps. It
 * first reads the management interface name in a short transaction. It then scans the IPv4 and
 * IPv6 dump files for lines containing both "ACCEPT" and "--dport 22", collecting addresses
 * through HandleCLISyncHTTPSAccessEvent.findCIDRFromIpTablesString. The collected addresses are
 * reconciled with the network objects of the single SSHAccessList. When the two differ, the list
 * is rebuilt in a second transaction, reusing matching objects and creating uniquely named new
 * ones. The marker is removed only when the whole chain returns true.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.devicesetting.SSHAccessList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
@Qualifier("sshAccess")
public class HandleCLISyncSSHAccessEvent implements HandleChangeEvent {

    /**
     * Value of 10_000 handed to the WriteLock annotation on updateAppSSHAccessEntries; its unit is
     * decided by that annotation's handling.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 10_000;

    @Value("${sshAccessCLISyncNotify.location}")
    public String fileToBeWatched;

    /**
     * IPv4 and IPv6 rule dump files. Both must be readable, or the sync returns false before any
     * application data changes.
     */
    @Value("${sshAccessCLISyncData.location}")
    public String sshAccessInfoFile;

    @Value("${sshAccessCLISyncDatav6.location}")
    public String sshAccessInfoFilev6;

    private static Logger logger = LoggerFactory.getLogger(HandleCLISyncSSHAccessEvent.class);

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean respondtoEvent(File f) {
        // The injected fields are passed in as arguments, so processAppSSHAccessEntries can also
        // be called with other files, services or transaction managers.
        boolean res = processAppSSHAccessEntries(sshAccessInfoFile, sshAccessInfoFilev6, configurationEntityService, systemInformationRepository, txManager);

        // If successful remove the change marker file
        if (res) {
            removeSSHAccessChangeMarkerFile();
        }

        // Return result
        return res;
    }

    /*
     * processAppSSHAccessEntries reads the IPv4 and IPv6 ssh access files from the OS.
     * Lines containing both ACCEPT and --dport 22 on the management interface are turned into
     * network entries, which are then synced into the application's SSH access list.
     */
    public boolean processAppSSHAccessEntries(String sshAccessInfoFile, String sshAccessInfoFilev6, ConfigurationEntityService configurationEntityService, SystemInformationRepository systemInformationRepository, PlatformTransactionManager txManager) {

        // The interface-name lookup gets its own transaction, committed before any file is read.
        // On any exception it is rolled back and the exception is rethrown to the caller.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());

        String managementInterface;
        try {
            // A missing FTDSystemInformation becomes null here, which the check below turns into a
            // false result.
            managementInterface = systemInformationRepository.getObjectForClass(FTDSystemInformation.class).map(FTDSystemInformation::getManagementInterfaceName).orElse(null);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }

        if (managementInterface == null) {
            logger.error("Unable to find management interface");
            return false;
        }

        // LinkedHashSet drops addresses that appear in both files or repeat within one, while
        // keeping first-seen order. That order drives both the matching and the rebuild below.
        Set<String> osSSHEntries = new LinkedHashSet<String>();

        // Read the ssh file and get values
        try (BufferedReader br = new BufferedReader(new FileReader(sshAccessInfoFile))) {
            for (String line; (line = br.readLine()) != null; ) {

                // ignore lines with no ACCEPT or --dport 22, they don't matter
                if (line.indexOf("--dport 22") != -1 && line.indexOf("ACCEPT") != -1) {
                    HandleCLISyncHTTPSAccessEvent.findCIDRFromIpTablesString(managementInterface, line, osSSHEntries);
                }
            }

        } catch (IOException e) {
            // A read failure on the IPv4 file returns before the IPv6 file is opened.
            logger.error("Unable to get ssh access entries from OS " + e.getMessage());
            return false;
        }

        // Read the IPv6 ssh file and get values
        try (BufferedReader brv6 = new BufferedReader(new FileReader(sshAccessInfoFilev6))) {
            for (String line; (line = brv6.readLine()) != null; ) {

                // ignore lines with no ACCEPT or --dport 22, they don't matter
                if (line.indexOf("--dport 22") != -1 && line.indexOf("ACCEPT") != -1) {
                    HandleCLISyncHTTPSAccessEvent.findCIDRFromIpTablesString(managementInterface, line, osSSHEntries);
                }
            }

        } catch (IOException e) {
            logger.error("Unable to get ssh access entries from OS " + e.getMessage());
            return false;
        }

        if (!updateAppSSHAccessEntries(osSSHEntries, configurationEntityService, txManager)) {
            return false;
        }

        return true;
    }

    /*
     * updateAppSSHAccessEntries compares the OS ssh access entries with the network objects of the
     * application's SSH access list and, if they differ, rebuilds the list, creating network objects as needed.
     */
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    private boolean updateAppSSHAccessEntries(Set<String> osSSHAccessEntries, ConfigurationEntityService configurationEntityService, PlatformTransactionManager txManager) {

        boolean needUpdate = false;

        ServiceParam serviceParam = new ServiceParam();

        Collection<SSHAccessList> appDeviceSSHAccessCollection = configurationEntityRepository.getAll(SSHAccessList.class, (RepositoryParam) serviceParam).getEntities();

        // Exactly one SSHAccessList must exist; otherwise nothing is changed.
        if (appDeviceSSHAccessCollection.size() != 1) {
            logger.error("Too many or too few SSH Access Groups ");
            return false;
        }

        SSHAccessList appSSHAccessObject = appDeviceSSHAccessCollection.iterator().next();

        // Matched objects are removed from this set through its iterator. Whatever remains
        // afterwards are application entries with no OS counterpart.
        SortedSet<NetworkObject> appNetworkObjList = appSSHAccessObject.getNetworkObjects();

        ArrayList<NetworkObject> stillUsedNetworkObjList = new ArrayList<NetworkObject>();

        NetworkObject tmpNetworkObject = null;

        // Check the network objects versus the app groups entries
        for (String osNetwork : osSSHAccessEntries) {
            boolean foundOsNetwork = false;
            for (Iterator<NetworkObject> appNetworkIterator = appNetworkObjList.iterator(); appNetworkIterator.hasNext(); ) {
                tmpNetworkObject = appNetworkIterator.next();
                if (tmpNetworkObject.getValue().equals(osNetwork)) {
                    stillUsedNetworkObjList.add(tmpNetworkObject);
                    appNetworkIterator.remove();
                    foundOsNetwork = true;
                    break;
                }
            }
            if (!foundOsNetwork) {
                needUpdate = true;  // If I can't find an OS entry in the network list, then we need to update
            }
        }

        // Any remaining App entries force an update.
        if (appNetworkObjList.size() != 0) {
            needUpdate = true;
        }

        // Update the ssh access
        if (needUpdate == true) {

            // The rebuild runs in its own transaction. An NGFWApplicationException rolls it back
            // and returns false. Any RuntimeException rolls back unless the transaction has
            // already completed, then propagates.
            TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());

            try {

                logger.info("SSH Access List has been changed through the CLI, syncronizing");

                SortedSet<NetworkObject> newAppSSHAccessList = new TreeSet<NetworkObject>();

                // Reuse existing network objects or create new ones for each OS entry
                for (String osNetworkString : osSSHAccessEntries) {

                    NetworkObject newSSHNetwork = null;

                    // Reuses the stored object whose value matched this OS entry during the
                    // comparison, so existing objects keep their names.
                    for (NetworkObject existingNO : stillUsedNetworkObjList) {
                        if (existingNO.getValue().equals(osNetworkString)) {
                            newSSHNetwork = existingNO;
                            break;
                        }
                    }

                    if (newSSHNetwork == null) {

                        newSSHNetwork = new NetworkObject();

                        if (osNetworkString.contains("/"))
                            newSSHNetwork.setSubType(NetworkObjectType.NETWORK);
                        else
                            newSSHNetwork.setSubType(NetworkObjectType.HOST);

                        newSSHNetwork.setValue(osNetworkString);

                        Integer counter = 0;

                        while (true) {

                            String newNetworkObjectName;

                            if (counter == 0)
                                newNetworkObjectName = "SSH-ACCESS-CLI-" + osNetworkString.replace("/","+").replace(":","_");
                            else
                                newNetworkObjectName = "SSH-ACCESS-CLI-" + osNetworkString.replace("/","+").replace(":","_") + "-" + counter.toString();

                            NetworkObject candidateNetworkObject = configurationEntityService.getObjectByName(NetworkObject.class, newNetworkObjectName, serviceParam);

                            if (candidateNetworkObject == null) {
                                newSSHNetwork.setName(newNetworkObjectName);
                                configurationEntityService.create(NetworkObject.class, newSSHNetwork, serviceParam);
                                break;
                            } else {
                                counter ++;
                                logger.error("Duplicate network object name - incrementing filename");
                            }
                        }
                    }
                    newAppSSHAccessList.add(newSSHNetwork);
                }

                // The rebuilt set replaces the list's objects wholesale. Entries the OS no longer
                // reports are dropped from the list but not deleted as network objects.
                appSSHAccessObject.setNetworkObjects(newAppSSHAccessList);
                configurationEntityService.update(SSHAccessList.class, appSSHAccessObject, serviceParam);

                // Commits the created objects together with the list update.
                txManager.commit(txStatus);

            } catch (NGFWApplicationException e) {
                txManager.rollback(txStatus);
                logger.error("Unable to save SSH Access updates", e);
                return false;
            } catch (RuntimeException e) {
                if (!txStatus.isCompleted())
                    txManager.rollback(txStatus);
                throw e;
            }
        }

        // Also true when no update was needed.
        return true;
    }


    /*
     * Removes the change marker file from the watched directory so it is not processed again.
     */
    private void removeSSHAccessChangeMarkerFile() {

        // Deletes the first entry that listFiles returns for the marker's parent directory. A null
        // or empty listing deletes nothing.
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

    @Override
    public boolean isMonitoringForCreation() {
        return true;
    }
}
