package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * default InterfaceInfoRepository implementation, reading interface
 * information directly from LINA
 *
 */
public class InterfaceInfoRepositoryDefault extends InterfaceInfoRepository {

	private static Logger LOGGER = LoggerFactory.getLogger(InterfaceInfoRepositoryDefault.class);

	/*
	 * (non-Javadoc) access lina directly to update interface info
	 *
	 * @see
	 * com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository#getInterfaceInfo
	 * ()
	 */
	@Override
	protected InterfaceInfo getInterfaceInfo() {

		// create map that keeps all persisted interfaces
		RepositoryParam param = new RepositoryParam<>().userName("").numRefLevels(0);
		EntityList<PhysicalInterface> intfsFromDb = configurationEntityRepository.getAll(PhysicalInterface.class,
				param);
		Set<PhysicalInterface> intfsFromDbSet = new LinkedHashSet<>(intfsFromDb.getEntities());
		List<String> interfaceNamesFromLina = getInterfaceHardwareNamesFromLina();

		InterfaceInfo newStatus = new InterfaceInfo();
		Set<PhysicalInterface> intfsInDbAndLina = new LinkedHashSet<>();

		for (String hardwareName : interfaceNamesFromLina) {
			// get capabilities and match to ids in db if existing
			List<InterfaceSpeedType> speedCaps = getInterfaceSpeedCapabilitiesFromLina(hardwareName);
			List<InterfaceDuplexType> duplexCaps = getInterfaceDuplexCapabilitiesFromLina(hardwareName);
			String interfaceId = null;
			// Hardware names are matched ignoring case; the first db interface with that name
			// wins.
			for (PhysicalInterface intfFromDb : intfsFromDb.getEntities()) {
				if (intfFromDb.getHardwareName().equalsIgnoreCase(hardwareName)) {
					interfaceId = intfFromDb.getUuid();
					intfsInDbAndLina.add(intfFromDb);
					break;
				}
			}
			// A null id still yields a present entry; initializeInterfaceInfo treats such entries
			// as new and creates the trigger file.
			if (interfaceId == null) {
				LOGGER.error("lina contains an interface we do not have in db, possible bootstrap problem?");
			}
			newStatus.addEntry(interfaceId, hardwareName, speedCaps, duplexCaps, Boolean.TRUE);
		}
		// persisted interfaces (in db) that are non-existent in LINA are added as
		// not present
		intfsFromDbSet.removeAll(intfsInDbAndLina);
		if (!intfsFromDbSet.isEmpty()) {
			for (PhysicalInterface missingInterface : intfsFromDbSet) {
				// we know the hw name, the interface is not present
				newStatus.addEntry(missingInterface.getUuid(), missingInterface.getHardwareName(), null, null, false);
			}
		}
		interfaceInfo = newStatus;
		return newStatus;
	}

	// get the hardware names from lina via runLinaCommand model action
	private List<String> getInterfaceHardwareNamesFromLina() {
		// set up command to list Physical Interfaces
		List<String> commands = new ArrayList<String>(3);
		commands.add("show run interface");
		String[] output = getLinaOutput(commands);
		List<String> interfaceHardwareNames = new ArrayList<>();
		for (String outputLine : output) {
			// read all interface entries
			if (outputLine.trim().startsWith("interface")) {
				String[] tokens = outputLine.trim().split("\\s+");
				// A line such as "interface GigabitEthernet0/0" gives the name as the second
				// token.
				String interfaceHardwareName = tokens[1];

				// Subinterfaces are skipped so only physical interfaces are reported.
				if (interfaceHardwareName.matches(SUBINTF_REGEX)) {
					LOGGER.debug("found a subinterface, skipping");
					continue;
				}

				interfaceHardwareNames.add(interfaceHardwareName);
			}
		}
		return interfaceHardwareNames;
	}

	private List<InterfaceSpeedType> getInterfaceSpeedCapabilitiesFromLina(String hardwareName) {
		// find the capabilities
		List<InterfaceSpeedType> capabilities = new ArrayList<>();
		LOGGER.info("checking speeds on " + hardwareName);
		// if interface with such hardware name does not exist, it will not
		// accept interface mode, so the
		// whole block will be ignored and capable list will be empty, signaling fail

		// execute the 'speed ?' command for the interface and separate found word
		// at start
		List<String> commands = new ArrayList<>(3);
		commands.add("interface " + hardwareName);
		commands.add("speed ?");
		// "end" leaves interface mode so the probe does not leave the CLI inside the interface.
		commands.add("end");
		String[] output = getLinaOutput(commands);
		// scan the speeds in the word token
		List<String> speedTokens = parseOutLeadingToken(output);
		for (String acceptableSpeed : speedTokens) {
			InterfaceSpeedType foundType = InterfaceSpeedType.getMatchByCliText(acceptableSpeed);
			if (foundType != null) {
				LOGGER.info("adding speed capability for " + foundType.toString());
				capabilities.add(foundType);

			}
		}
		// if capabilities List is empty, this interface does not accept speed
		// commands; mark it as ignore
		if (capabilities.isEmpty()) {
			capabilities.add(InterfaceSpeedType.IGNORE);
		}
		return capabilities;
	}

	private List<InterfaceDuplexType> getInterfaceDuplexCapabilitiesFromLina(String hardwareName) {
		// find the capabilities
		List<InterfaceDuplexType> capabilities = new ArrayList<>();
		LOGGER.info("checking duplex on " + hardwareName);

		// if interface with such hardware name does not exist, it will not
		// accept interface mode, so the
		// whole block will be ignored and capable list will be empty, signaling fail

		// execute the 'duplex ?' command for the interface and separate found word
		// at start
		List<String> commands = new ArrayList<>(3);
		commands.add("interface " + hardwareName);
		commands.add("duplex ?");
		commands.add("end");
		String[] output = getLinaOutput(commands);
		// scan the duplex capabilities in the word token
		List<String> duplexTokens = parseOutLeadingToken(output);
		for (String acceptableDuplex : duplexTokens) {
			InterfaceDuplexType foundType = null;
			try {
				// Tokens are upper-cased to match enum constant names; unknown words like help
				// text are logged and dropped.
				foundType = InterfaceDuplexType.valueOf(acceptableDuplex.toUpperCase());
			} catch (IllegalArgumentException e) {
				LOGGER.error("token found is not in possible duplex list -- " + acceptableDuplex);
			}
			if (foundType != null) {
				LOGGER.info("adding duplex capability for " + foundType.toString());
				capabilities.add(foundType);

			}
		}
		// if capabilities List is empty, this interface does not accept duplex
		// commands; mark it as ignore
		if (capabilities.isEmpty()) {
			capabilities.add(InterfaceDuplexType.IGNORE);
		}
		return capabilities;
	}

	/**
	 * Collects the first word of each line after the "interface mode" marker, skipping lines
	 * containing "ERROR"; output before the marker is ignored.
	 */
	private List<String> parseOutLeadingToken(String[] output) {
		List<String> leadingTokens = new ArrayList<>();
		boolean startReading = false;
		for (String outputLine : output) {
			LOGGER.debug(outputLine);
			// If the marker never appears, for example when the interface does not exist, the
			// result is empty.
			if (outputLine.contains("interface mode")) {
				startReading = true;
			} else if (!outputLine.contains("ERROR")) {
				if (startReading) {
					String[] speedTokens = outputLine.trim().split("\\s+");
					String leadingToken = speedTokens[0];
					LOGGER.debug("leading token is " + leadingToken);
					leadingTokens.add(leadingToken);
				}
			}
		}

		return leadingTokens;
	}
}
