/*
 * Reconciles the physical interfaces stored in the configuration database with the set of
 * interface names that Lina currently reports. scanInterfacesForPresence reads that name set and
 * walks every stored PhysicalInterface. A matched interface that was marked missing is marked
 * present again, along with its subinterfaces. An unmatched interface has its subinterfaces and
 * then itself deleted, or marked not present when deletion fails. Matched names are removed from
 * the set as the walk goes, so the names left over are read from Lina one at a time and created as
 * new interfaces. All changes are gathered into one InterfacePresenceChange, and the same scan
 * also runs after a restore reboot.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.PostRestoreRebootExecutor;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfacePresenceChange;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.audit.AuditInterfacePresenceChangeEvent;
import com.cisco.ngfw.onbox.utils.LinaCommunicatorUtils;
import com.cisco.ngfw.onbox.utils.LinaInterfaceToFDMInterfaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class InterfacePresenceService implements PostRestoreRebootExecutor {

    private static Logger logger = LoggerFactory.getLogger(InterfacePresenceService.class);

    @Autowired
    InterfacePresenceRepository interfacePresenceRepository;

    @Autowired
    LinaInterfaceToFDMInterfaceUtils linaInterfaceToFDMInterfaceUtils;

    @Autowired
    InterfaceInfoRepository interfaceInfoRepository;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    LinaCommunicatorUtils linaCommunicatorUtils;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ContainerEntityService containerEntityService;
    
    @Autowired 
    DeploymentRepository deploymentRepository;

    @Autowired
    AuditService auditService;

    /**
     * Synchronized so that two scans on this bean cannot interleave their updates, deletes and
     * creates on the same interfaces. The audit entry is written before any work, so it is logged
     * even when the scan finds nothing to change.
     */
    public synchronized InterfacePresenceChange scanInterfacesForPresence(ServiceParam serviceParam) throws NGFWApplicationException {
        // The caller's param is used only for the audit entry; every repository and service call
        // below uses the internal param instead.
        auditLogAction(serviceParam);
        // mark whole call as internal
        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        InterfacePresenceChange returnValue = new InterfacePresenceChange();
        // make it a bit easier to sort through the situation, first need to know interface which must be created and
        // interfaces which must be deleted or marked as missing
        try {
            // This set is changed in place below: each name matched to a stored interface is
            // removed, so whatever remains after the loop is the list of interfaces to create.
            Set<String> linaInterfaces = interfacePresenceRepository.getPresentLinaInterfaces();
            EntityList<PhysicalInterface> interfacesInDB = configurationEntityRepository.getAll(PhysicalInterface.class, param);

            // The database list has already been read, but without this early return an empty Lina
            // set would make every stored interface look missing and the loop would try to delete
            // them all.
            if (linaInterfaces == null || linaInterfaces.isEmpty()) {
                logger.warn("Unable to find any lina interfaces, lina must not be present");
                // don't do anything if no lina data is found
                return returnValue;
            }

            // check each interface in the database against the list
            for (PhysicalInterface phyInterface : interfacesInDB.getEntities()) {
                // Interfaces are matched on hardware name only, so a stored interface and a Lina
                // interface with the same hardware name are treated as the same port.
                if (linaInterfaces.contains(phyInterface.getHardwareName())) {
                    // if the database interface is already marked as present, continue to the next one 
                    if (phyInterface.getPresent()) {
                        // Already present means nothing to update; the name is still removed so it
                        // is not created again later.
                        linaInterfaces.remove(phyInterface.getHardwareName());
                        continue;
                    }
                    // its missing, mark it as present
                    phyInterface.setPresent(true);
                    try {
                        // The copy returned by update is what gets reported. A failure is turned
                        // into an unchecked ApplicationException, which the outer catch wraps into
                        // NGFWApplicationException.
                        phyInterface = configurationEntityService.update(PhysicalInterface.class, phyInterface, param);
                    } catch (NGFWApplicationException nae) {
                        logger.error("Unable to update existing interface " + phyInterface.getHardwareName(), nae);
                        throw new ApplicationException("GENERAL.unknownError");
                    }
                    returnValue.getReturnedInterfaces().add(phyInterface);
                    linaInterfaces.remove(phyInterface.getHardwareName());
                    // we need to propagate the present back to any subs as well
                    returnValue.getReturnedInterfaces().addAll(markSubInterfacesPresent(phyInterface, param));
                   
                } else {
                    // its missing
                    // first see if we can remove the subinterfaces
                    List<SubInterface> removedSubs = removeOrMarkSubInterfacesNotPresent(phyInterface, param);
                    // The removed list gets every subinterface the helper returns, both the ones
                    // actually deleted and the ones only marked not present.
                    returnValue.getRemovedInterfaces().addAll(removedSubs);
                    // This is also true when the subinterfaces were only marked missing and none
                    // was deleted, so the parent is read again in that case too.
                    if (removedSubs.size() > 0) {
                        // get a new copy since we deleted at least one subinterface
                        phyInterface = configurationEntityRepository.getObjectByUuid(PhysicalInterface.class, phyInterface.getUuid(), param);
                    }
                    // then the main one, if all subs were removed we will be able to: 
                    phyInterface = removeOrMarkInterfaceNotPresent(phyInterface, param);
                    // Null means the delete failed and the interface was already marked not
                    // present, so nothing changed and nothing is reported.
                    if (phyInterface != null) {
                        returnValue.getRemovedInterfaces().add(phyInterface);
                    } 
                }
            }
            // everything left in the linaInterfaces list are missing from the database
            for (String interfaceName : linaInterfaces) {
                // An exception for one name ends the loop, so the names after it are not created
                // in this scan.
                PhysicalInterface newInterface = readAndCreateNewInterface(interfaceName);
                returnValue.getNewInterfaces().add(newInterface);
            }
          // Only removed or returned interfaces clear the checksum; a scan that only creates new
          // interfaces leaves it as it was.
          if (returnValue.getRemovedInterfaces().size() > 0 || returnValue.getReturnedInterfaces().size() > 0) {
              DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
              // reset the last deployed checksum after interface changes
              deploymentInfo.setLastDeployedConfigChecksum(null);
              deploymentRepository.updateDeploymentInfo(deploymentInfo);
          }
        } catch (ApplicationException ae) {
            // The helpers throw the unchecked ApplicationException; it is wrapped here into the
            // checked exception this method declares.
            throw new NGFWApplicationException(ae);
        }
        return returnValue;
    }

    /**
     * Reads the subinterfaces contained in the given physical interface and sets present on those
     * that lack it, saving each one through updateContained. Only subinterfaces that were actually
     * changed are returned; ones that were already present are left out.
     */
    private List<SubInterface> markSubInterfacesPresent(PhysicalInterface phyInterface, ServiceParam param) {
        List<SubInterface> updatedList = new ArrayList<>();
        EntityList<SubInterface> subinterfaceList = null;
        try {
            subinterfaceList = containerEntityService.getAll(PhysicalInterface.class, phyInterface.getUuid(), param);
        } catch (NGFWApplicationException e) {
            logger.error("Unable to get Physical interfaces", e);
            throw new ApplicationException("GENERAL.unknownError");
        }
        for (SubInterface subIntf : subinterfaceList.getEntities()) {
            if (!subIntf.getPresent()) {
                subIntf.setPresent(true);
                try {
                    updatedList.add(containerEntityService.updateContained(SubInterface.class, phyInterface.getUuid(), subIntf, null, param));
                } catch (NGFWApplicationException nae) {
                    logger.error("Unable to update existing subinterface " + subIntf.getHardwareName(), nae);
                    throw new ApplicationException("GENERAL.unknownError");
                } 
            }
        }

        return updatedList;
    }

    /**
     * For each subinterface it tries a delete first. When the delete fails, it falls back to
     * marking the subinterface not present, but only if it is currently present, so an undeletable
     * subinterface that is already marked missing is neither changed nor reported. A failed
     * fallback update aborts with VAL.interfaceCannotMarkMissing and the subinterface's hardware
     * name.
     */
    private List<SubInterface> removeOrMarkSubInterfacesNotPresent(PhysicalInterface phyInterface, ServiceParam param) {
        List<SubInterface> updatedList = new ArrayList<>();
        EntityList<SubInterface> subinterfaceList = null;

        try {
            subinterfaceList = containerEntityService.getAll(PhysicalInterface.class, phyInterface.getUuid(), param);
        } catch (NGFWApplicationException e) {
            logger.error("Unable to get Physical interfaces", e);
            throw new ApplicationException("VAL.interfaceCannotMarkMissing");
        }
        for (SubInterface subIntf : subinterfaceList.getEntities()) {
            try {
                containerEntityService.deleteContained(SubInterface.class, phyInterface.getUuid(), subIntf.getUuid(), param);
                // Only the local copy is changed, for the result; the stored record has already
                // been deleted.
                subIntf.setUuid("");
                subIntf.setPresent(false);
                updatedList.add(subIntf);
            } catch (NGFWApplicationException nae) {
                logger.error("Unable to delete subinterface, other config must reference it", nae);
                if (subIntf.getPresent()) {
                    subIntf.setPresent(false);
                    try {
                        updatedList.add(containerEntityService.updateContained(SubInterface.class, phyInterface.getUuid(), subIntf, null, param));
                    } catch (NGFWApplicationException nnae) {
                        logger.error("Unable to update existing subinterface " + subIntf.getHardwareName(), nnae);
                        throw new ApplicationException("VAL.interfaceCannotMarkMissing", subIntf.getHardwareName());
                    }
                }
            }
        }

        return updatedList;
    }

    /**
     * Returns the deleted copy with its uuid blanked, the updated copy now marked not present, or
     * null when the delete failed and the interface was already marked not present. The caller
     * removes subinterfaces first so this delete has a better chance to succeed.
     */
    private PhysicalInterface removeOrMarkInterfaceNotPresent(PhysicalInterface phyInterface, ServiceParam param) {
        try {
            phyInterface = configurationEntityService.delete(PhysicalInterface.class, phyInterface.getUuid(), param);
            phyInterface.setUuid("");
            phyInterface.setPresent(false);
            return phyInterface;
        } catch (NGFWApplicationException nae) {
            logger.error("Unable to delete interface, must still be used in other configuration", nae);
            if (phyInterface.getPresent()) {
                phyInterface.setPresent(false);
                try {
                    phyInterface = configurationEntityService.update(PhysicalInterface.class, phyInterface, param);
                    return phyInterface;
                } catch (NGFWApplicationException nnae) {
                    logger.error("Unable to update existing interface " + phyInterface.getHardwareName(), nnae);
                    throw new ApplicationException("VAL.interfaceCannotMarkMissing",phyInterface.getHardwareName());
                }
            }
            return null;
        }
    }

    /**
     * Runs "show run interface" for the hardware name through Lina, using the repository's timeout
     * and retry count, and converts the CLI output into PhysicalInterface objects. Exactly one
     * result is expected. That result gets default speed and duplex values, a name that does not
     * collide with a stored one, no IPv4 or IPv6 addresses, and is then created with an internal
     * request source.
     */
    private PhysicalInterface readAndCreateNewInterface(String hardwareName) throws ApplicationException {
        List<String> command = Arrays.asList("show run interface " + hardwareName);
        String [] cliLines;
        PhysicalInterface[] interfaces;
        try {
            cliLines = linaCommunicatorUtils.runLinaCommand(command, InterfacePresenceRepository.TIME_OUT, InterfacePresenceRepository.RETRY_COUNT);
            interfaces = linaInterfaceToFDMInterfaceUtils.convertLinaCliToPhysicalInterface(cliLines);
        } catch (TimeoutException te) {
            logger.error("Time out fetching interface info for " + hardwareName);
            throw new ApplicationException("VAL.interfaceCannotCreate");
        } 
        //expecting one returned value or its a problem
        if (interfaces.length == 1) {
            PhysicalInterface physicalIntf = interfaces[0];
            RepositoryParam param = new RepositoryParam();
            // The cache is cleared before the read so the lookup below is done on fresh interface
            // info for this hardware name.
            interfaceInfoRepository.resetCache();
            InterfaceInfo interfaceInfo = interfaceInfoRepository.getEntity(null, param);

            // set defaults for speed and duplex
            logger.info("setting default speed and duplex values for " + physicalIntf.getHardwareName());
            InterfaceInfoEntry entry = interfaceInfo.getEntryByHardwareName(physicalIntf.getHardwareName());
            // The highest speed and best duplex are chosen from the capabilities recorded for this
            // hardware name.
            physicalIntf.setSpeedType(InterfaceSpeedType.getHighestSpeedAvailable(entry.getSpeedCapability()));
            physicalIntf.setDuplexType(InterfaceDuplexType.getBestDuplexType(entry.getDuplexCapability()));

            repairDuplicateName(physicalIntf, param);

            //make sure none of the ipv4 / 6 values are set.  
            PhysicalInterface newInterface = interfaces[0];
            // The addresses read from the running config are cleared, so the new interface is
            // created without any IP addresses.
            if (null != newInterface.getIpv4()) { 
               newInterface.getIpv4().setIpAddress(null, null);
            }
            if (null != newInterface.getIpv6()) {
               newInterface.getIpv6().setIpAddresses(null);
               newInterface.getIpv6().setPrefixes(null);
            }
            if (null != newInterface.getName()) {
                
                newInterface.setName(null);
            }
            try {
                newInterface = configurationEntityService.create(PhysicalInterface.class, interfaces[0], new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL));
            } catch (NGFWApplicationException nae) {
                logger.error("Unable to create a new interface", nae);
                throw new ApplicationException("VAL.interfaceCannotCreate", interfaces[0].getHardwareName());
            }
            return newInterface;
        } else {
            // Both zero and several parsed interfaces end up here; the raw CLI lines are logged to
            // help diagnose the failure.
            logger.error("Expected a returned interface, the response from Lina was " + Arrays.toString(cliLines));
            throw new ApplicationException("VAL.interfaceCannotCreate");
        }
    }

    // just attach an incrementing integer to the end of the name until it no longer exists
    private void repairDuplicateName(PhysicalInterface phyInterface, RepositoryParam param) {
        // The counter starts at 1 and goes up once per name that is already taken.
        Integer counter = 1;
        PhysicalInterface existingInterface = configurationEntityRepository.getObjectByName(PhysicalInterface.class, phyInterface.getName(), param);
        while (existingInterface != null) {
            // retry retrieving the object
            phyInterface.setName(phyInterface.getName() + '-' + counter);
            existingInterface = configurationEntityRepository.getObjectByName(PhysicalInterface.class, phyInterface.getName(), param);
            counter++;
        }

    }

    /**
     * Runs the same scan with an internal param. Any exception, checked or not, is logged and
     * swallowed, so nothing reaches the caller.
     */
    public void executePostRestoreReboot() {
        try {
            ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            scanInterfacesForPresence(param);
        } catch (Exception e) {
            logger.error("encountered exception when calling scanInterfacesForPresence", e);
        }
    }
    
    private void auditLogAction(ServiceParam serviceParam) {
        // The IP address and user name recorded here come from the param the scan was called with,
        // not from the internal param used for the work.
        AuditInterfacePresenceChangeEvent auditEvent = new AuditInterfacePresenceChangeEvent(serviceParam.getIpAddress(), serviceParam.getUserName());
        auditService.log(auditEvent);
    }
}
