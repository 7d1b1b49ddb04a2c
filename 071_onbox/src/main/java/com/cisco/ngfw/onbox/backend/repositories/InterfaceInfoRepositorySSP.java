package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.models.ExternalPort;
import com.cisco.ngfw.onbox.ssp.models.PortTypes;
import com.cisco.ngfw.onbox.ssp.models.Ports;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * InterfaceInfoRepository implementation for the SSP platform - available
 * interfaces / physical info are read via the SSP rest API
 *
 */
public class InterfaceInfoRepositorySSP extends InterfaceInfoRepository {

	@Autowired
	private ServiceFactory serviceFactory;
	private static Logger LOGGER = LoggerFactory.getLogger(InterfaceInfoRepositorySSP.class);

	/**
	 * Builds the runtime interface information from the SSP REST API and the db
	 * 
	 * @return the rebuilt interface information
	 */
	@Override
	protected InterfaceInfo getInterfaceInfo() {
		InterfaceInfo newStatus = new InterfaceInfo();
		// create map that keeps all persisted interfaces
		RepositoryParam param = new RepositoryParam<>().userName("").numRefLevels(0);
		EntityList<PhysicalInterface> intfsFromDb = configurationEntityRepository.getAll(PhysicalInterface.class,
				param);
		Set<PhysicalInterface> intfsFromDbSet = new LinkedHashSet<>(intfsFromDb.getEntities());
		Set<PhysicalInterface> intfsInDbAndLina = new LinkedHashSet<>();

		// get all physical interfaces available via REST
		List<PortTypes> portTypes = getPhysicalInterfacesFromREST();
		// only full and half duplex are offered
		List<InterfaceDuplexType> duplexCaps = new ArrayList<>();
		duplexCaps.add(InterfaceDuplexType.FULL);
		duplexCaps.add(InterfaceDuplexType.HALF);
		// collect the ports of all port types in a flat list
		List<ExternalPort> externalPorts = new ArrayList<>();
		for (PortTypes portType : portTypes) {
			// Port types without an ethernet port list contribute nothing instead of throwing on
			// null.
			externalPorts.addAll((Collection) Optional.ofNullable(portType.getFabricEthLanEp())
					.orElse(new ArrayList<>(0)));
		}
		// iterate through the physical interfaces
		for (ExternalPort externalPort : externalPorts) {
			// Subinterface names are skipped, as in the LINA-based implementation.
			if (externalPort.getName().matches(SUBINTF_REGEX)) {
				continue;
			}
			String intfName = externalPort.getName();
			// get speeds (REST) and translate to possible capabilities
			List<InterfaceSpeedType> speedCaps = parseSpeedsFromRESTString(externalPort.getSpeedCap());
			// look for the interface in db with this name
			String interfaceId = null;
			// Scanning the set rather than the list; set order follows the db list, so the first
			// case-insensitive match wins.
			for (PhysicalInterface intfInDb : intfsFromDbSet) {
				if (intfInDb.getHardwareName().equalsIgnoreCase(intfName)) {
					interfaceId = intfInDb.getUuid();
					intfsInDbAndLina.add(intfInDb);
					break;
				}
			}
			// Duplex capabilities are the same shared FULL/HALF list for every port.
			newStatus.addEntry(interfaceId, intfName, speedCaps, duplexCaps, Boolean.TRUE);
		}
		// get the remaining entries from the db, alert that they are no longer
		// present
		intfsFromDbSet.removeAll(intfsInDbAndLina);
		// the management interface is not reported by REST; remember its id instead
		// of marking it missing
		String mgmtIntfUuid = null;
		for (PhysicalInterface missingIntf : intfsFromDbSet) {
			// Any unmatched db interface whose name contains "Management" is taken as the
			// management interface; if several match, the last one's id is kept.
			if (missingIntf.getHardwareName().contains("Management")) {
				mgmtIntfUuid = missingIntf.getUuid();
			} else {
				LOGGER.warn("interface with name " + missingIntf.getHardwareName() + " is no longer available");
				newStatus.addEntry(missingIntf.getUuid(), missingIntf.getHardwareName(), null, null, Boolean.FALSE);
			}
		}
		// Management1/1 is always added as present, without speed or duplex capabilities
		List<InterfaceSpeedType> mgmtSpeedCaps = new ArrayList<>(1);
		mgmtSpeedCaps.add(InterfaceSpeedType.IGNORE);
		List<InterfaceDuplexType> mgmtDuplexCaps = new ArrayList<>(1);
		mgmtDuplexCaps.add(InterfaceDuplexType.IGNORE);
		// The management entry is always added as present; if no db interface matched, its id is
		// null, which makes initializeInterfaceInfo create the trigger file.
		newStatus.addEntry(mgmtIntfUuid, "Management1/1", mgmtSpeedCaps, mgmtDuplexCaps, true);

		interfaceInfo = newStatus;
		return newStatus;
	}

	/**
	 * This method parses a comma separated list of speed strings, and translate
	 * into InterfaceSpeedType capabilities list
	 * 
	 * @param speeds comma separated list of speed strings
	 * @return List of InterfaceSpeedType
	 */
	private List<InterfaceSpeedType> parseSpeedsFromRESTString(String speeds) {
		List<InterfaceSpeedType> speedCaps = new ArrayList<>();
		// Splits on commas with surrounding spaces trimmed, e.g. "1gbps, 10gbps" gives two tokens.
		String[] speedStrings = speeds.trim().split("\\s*,\\s*");
		for (String speedString : speedStrings) {
			InterfaceSpeedType foundSpeed = InterfaceSpeedType.getMatchByPlatformText(speedString);
			if (foundSpeed != null) {
				LOGGER.warn("found speed, " + foundSpeed.getCliText());
				speedCaps.add(foundSpeed);
			} else {
				LOGGER.warn("found unexpected speed, " + speedString + ", new speed capabilities or REST API change?");
			}

		}
		// if capabilities List is empty, the interface is marked as ignore
		if (speedCaps.isEmpty()) {
			speedCaps.add(InterfaceSpeedType.IGNORE);

		}
		return speedCaps;
	}

	/**
	 * Returns list of Physical Interfaces on device by accessing REST API
	 * 
	 * @return the port types of the chassis
	 */
	protected List<PortTypes> getPhysicalInterfacesFromREST() {
		// Reads the chassis port data through the SSP service for InterfaceBase.
		Ports ports = (Ports) ((InterfaceBaseService) serviceFactory.get(InterfaceBase.class))
				.getSSPObjectFromChassis();
		List<PortTypes> portTypes = ports.getFabricEthLan();
		return portTypes;
	}

	@Override
	public InterfaceInfo createEntity(Class<InterfaceInfo> entityClass, InterfaceInfo newObject,
			RepositoryParam param) {
		LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
		throw new ApplicationException("VAL.invalidMethod", new String[0]);
	}

	/*
	 * (non-Javadoc) Assesses the interfaces and, if an interface is present but
	 * not yet stored in the db, creates the watched file that triggers adding new
	 * interfaces.
	 *
	 * @see
	 * com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository#initializeInterfaceInfo
	 * ()
	 */
	@Override
	@PostConstruct
	public void initializeInterfaceInfo() {
		getInterfaceInfo();

		// notify app state watcher here on new interfaces added
		if (!StringUtils.isEmpty(newInterfacesDir) && !skipNextAdd) {
			// Same trigger scan as the base class; it relies on getInterfaceInfo having just
			// assigned interfaceInfo.
			for (InterfaceInfoEntry intf : this.interfaceInfo.getInterfaceInfoList()) {
				// if interface (with hardwarename) is present but does not have an interfaceID
				// associated, alert
				if (intf.getInterfacePresent() != null && intf.getInterfacePresent()
						&& StringUtils.isEmpty(intf.getInterfaceId())) {
					LOGGER.info("newly added interfaces " + intf.getHardwareName() + "detected, adding to db");
					File watchedFile = new File(newInterfacesDir + newInterfacesFile);
					boolean status = false;
					try {
						status = watchedFile.createNewFile();
					} catch (IOException e) {
						LOGGER.error("IOException occurred while creating file for adding new interfaces");
						LOGGER.error(e.getMessage());
					}
					if (!status) {
						LOGGER.error("was not able to create file for addNewInterfaceEvent trigger");
					}
					// one trigger is enough for the interface addition
					break;
				}
			}
		} else {
			// The skip request applies to one initialization only and is cleared here.
			skipNextAdd = false;
		}
		return;
	}

}
