/*
 * Imports physical interfaces from the LINA running configuration into the entity store during
 * bootstrap, but only when no PhysicalInterface entities are stored yet. bootstrapEntities
 * refreshes interface info and fetches the 'show run interface' output with a timeout and retries.
 * It converts that output into PhysicalInterface objects, gives the interface named outside a
 * fixed UUID, and lets the optional PoE updater and every registered dependent handler adjust the
 * array before storing it. setDefaultSpeedAndDuplex takes speed and duplex from the capability
 * entry that interfaceInfoRepo holds for each hardware name, so interface info must be initialized
 * before it runs.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.LinaInterfaceCommunicatorUtils;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaInterfaceToFDMInterfaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class PhysicalInterfaceBootstrap extends EntityBootstrap {

    /**
     * Timeout value handed to showRunInterfaces together with RETRY_COUNT; a TimeoutException from
     * that call ends the import with an NGFWApplicationException.
     */
    private final Long TIME_OUT = 30000L;

    /**
     * Number of tries handed to showRunInterfaces alongside TIME_OUT.
     */
    private final Integer RETRY_COUNT = 3;

    @Autowired
    private BackendModelParserFactory parserFactory;

    /**
     * Optional bean: when none is configured the field stays null and the PoE update step is
     * skipped.
     */
    @Autowired(required = false)
    private PowerOverEthernetInterfaceUpdater poeInterfaceUpdater;

    /**
     * With required=false and no matching beans, Spring leaves the empty list in place, so the
     * handler loop does nothing.
     */
    @Autowired(required = false)
    private List<PhysicalInterfaceDependentBootstrapHandler> physicalInterfaceDependentBootstrapHandlers = new ArrayList<PhysicalInterfaceDependentBootstrapHandler>();

    @Autowired
    ConfigurationEntityService service;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    NgfwTemplate template;

    @Autowired
    ConfigDispatcherCommunicator cd;

    @Autowired
    AbstractPhysicalInterfaceBootstrap physicalInterfaceBootstrap;

    @Autowired
    InterfaceInfoRepository interfaceInfoRepo;
    
    @Autowired
    LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils;
    
    @Autowired
    LinaInterfaceToFDMInterfaceUtils linaInterfaceToFDMInterfaceUtils;

    private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceBootstrap.class);

    /**
     * Runs in one transaction. deltaBootstrap only affects logging here, because any stored
     * PhysicalInterface entities cause an early return before LINA is queried.
     */
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Loads the stored PhysicalInterface entities; the result decides whether the import runs
        // at all.
        EntityList<PhysicalInterface> el = service.getAll(PhysicalInterface.class, ConfigurationEntityRepository.NO_SORT,
        		Long.valueOf(-1), Long.valueOf(-1), serviceParam);
        // A non-empty table means interfaces were imported earlier, so the method returns without
        // contacting LINA; a null el is treated like an empty table.
        if (null != el && 0 < el.getCount()) {
            if (!deltaBootstrap) {
                logger.error("We should never have deltaBootstrap as false"
                        + " with Physical Interfaces already populated in the database");
            }
            logger.info(
                    "There are already {} \"Physical Interface\" instances present, "
                            + "Lina config will not be parsed to import physical-interfaces.",
                    Long.valueOf(el.getCount()));
            return;
        }

        logger.info("refreshing interface info");
        // Must run before setDefaultSpeedAndDuplex, which reads the interface info entity to pick
        // speed and duplex for each hardware name.
        interfaceInfoRepo.initializeInterfaceInfo();

        // Send command and receive response
        logger.info("Instantiating a ConfigDispatcherCommunicator...");
        logger.info("Dispatching 'show run interface' command to LINA...");

        // Get show run interface response from LINA
        String[] cliLines;
		try {
			cliLines = linaInterfaceCommunicatorUtils.showRunInterfaces(TIME_OUT, RETRY_COUNT);
			// parse show run interface CLI response
	        PhysicalInterface[] linaInterfaces = linaInterfaceToFDMInterfaceUtils.convertLinaCliToPhysicalInterface(cliLines);
	        
	        // Overwrite the UUID for Outside
	        for (PhysicalInterface physicalInterface : linaInterfaces) {                            
	            // Only the first interface named exactly outside gets the fixed UUID; the break
	            // ends the scan, so any later interface with that name keeps the UUID it already
	            // has.
	            if (null != physicalInterface.getName() && "outside".equals(physicalInterface.getName())) {
	            	physicalInterface.setUuid("8d6c41df-3e5f-465b-8e5a-d336b282f93f");
	            	break;
	            }                   
	            
	        }
	        
	        // Runs before the handlers, so every handler sees the array after any PoE changes.
	        if(null != poeInterfaceUpdater) {
	        	poeInterfaceUpdater.updatePowerOverEthernetCompatibleInterfaces(linaInterfaces);
	        }
	        
	        for(PhysicalInterfaceDependentBootstrapHandler handler : physicalInterfaceDependentBootstrapHandlers){
	        	handler.updatePhysicalInterfaces(linaInterfaces);
	        }
	        
	        // Merge path for stored entities: LINA interfaces are matched to stored ones by
	        // hardware name, matches are updated, the rest are created, and stored interfaces that
	        // LINA no longer reports are logged.
	        if (null != el && 0 < el.getCount()) {
	            // edge case, interface were previously added but have been updated
	            HashMap<String, PhysicalInterface> interfaceMap = new HashMap<String, PhysicalInterface>((int) el.getCount());
	            new ArrayList<PhysicalInterface>((int) el.getCount());
	           
	            List<PhysicalInterface> intfToAdd = new ArrayList<PhysicalInterface>((int) el.getCount());
	            List<PhysicalInterface> intfToModify = new ArrayList<PhysicalInterface>((int) el.getCount());
	            
	            for (PhysicalInterface physicalInterface : el.getEntities()) {
	                interfaceMap.put(physicalInterface.getHardwareName(), physicalInterface);
	            }
	            // find previously configured interfaces that have been updated
	            for (PhysicalInterface physicalInterface : linaInterfaces) {
	                // Copying the UUID, version, node ids and description from the stored entity
	                // makes update target the existing record and keeps its description. Removing
	                // the key leaves only unmatched stored interfaces in the map. Example: if
	                // Gi0/1 and Gi0/2 are stored and LINA reports Gi0/1 and Gi0/3, then Gi0/1 is
	                // updated, Gi0/3 is created and Gi0/2 is logged as missing.
	                if(interfaceMap.containsKey(physicalInterface.getHardwareName())) {
	                    // interface is already in db
	                    physicalInterface.setUuid(interfaceMap.get(physicalInterface.getHardwareName()).getUuid());
	                    physicalInterface.setVersion(interfaceMap.get(physicalInterface.getHardwareName()).getVersion());
	                    physicalInterface.setNodeId(interfaceMap.get(physicalInterface.getHardwareName()).getNodeId());
	                    physicalInterface.setRootNodeId(interfaceMap.get(physicalInterface.getHardwareName()).getRootNodeId());
	                    physicalInterface.setDescription(interfaceMap.get(physicalInterface.getHardwareName()).getDescription());
	                    intfToModify.add(physicalInterface);
	                    interfaceMap.remove(physicalInterface.getHardwareName());
	                    
	                } else {
	                    // new interface add to db with default values
	                    intfToAdd.add(physicalInterface);
	                }
	            }
	            for (PhysicalInterface physicalInterface : intfToModify) {
	                logger.info("Updating previously configured physicalInterface:" + physicalInterface.getHardwareName());
	                service.update(PhysicalInterface.class, physicalInterface, serviceParam);
	            }
	            // Warn about previously configured interfaces that were not found
	            if (!interfaceMap.isEmpty()) {
	                logger.info("The following PhysicalInterfaces were previously configured but were not found in the Lina output.");
	                for (Map.Entry<String, PhysicalInterface> physicalInterface : interfaceMap.entrySet()) {
	                    logger.info("Missing physicalInterface:" + physicalInterface.getKey());
	                }
	            }
	            // Only new interfaces get default speed and duplex; updated ones keep the values
	            // converted from LINA.
	            for (PhysicalInterface physicalInterface : intfToAdd) {
	                logger.info("Adding new physicalInterface:" + physicalInterface.getHardwareName());
	                setDefaultSpeedAndDuplex(physicalInterface, serviceParam);
	                service.create(PhysicalInterface.class, physicalInterface, serviceParam);
	            }
	        } else {
	            // Fresh import: every LINA interface gets default speed and duplex, then all of
	            // them are created in one batch call.
	            for (PhysicalInterface intf : linaInterfaces) {
	                // set default values for speed and duplex
	                setDefaultSpeedAndDuplex(intf, serviceParam);
	            }
	            // the database interfaces are empty save found interfaces
	            service.create(PhysicalInterface.class, Arrays.asList(linaInterfaces), serviceParam);
	            logger.info("Interfaces Saved to DB.");
	        }

	        logger.info("Interface parsing operation is complete....");
	        logger.info("Complete updating the interfaces according to platform");
	        
		} catch (TimeoutException | ApplicationException e) {
			logger.error("Unable to create physical interfaces",e);
			throw new NGFWApplicationException(new ApplicationException(
					new MessageData("Unable to create physical interfaces", new String[0]),e)) ;

		}
    }

    /**
     * Looks up the capability entry for the interface's hardware name in the interface info
     * entity, then sets the highest available speed and the best duplex from it. The info entity
     * is read again on each call, which is once per interface being created.
     */
    private void setDefaultSpeedAndDuplex(PhysicalInterface physicalIntf, ServiceParam param) {
        InterfaceInfo interfaceInfo = interfaceInfoRepo.getEntity(null, param);
        logger.info("setting default speed and duplex values for " + physicalIntf.getHardwareName());
        InterfaceInfoEntry entry = interfaceInfo.getEntryByHardwareName(physicalIntf.getHardwareName());
        // use highest possible speed
        physicalIntf.setSpeedType(InterfaceSpeedType.getHighestSpeedAvailable(entry.getSpeedCapability()));
        // use best possible duplex type
        physicalIntf.setDuplexType(InterfaceDuplexType.getBestDuplexType(entry.getDuplexCapability()));
    }
}
