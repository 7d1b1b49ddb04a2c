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
 * This is the default repository for building a get for InterfaceInfo.
 */
public class InterfaceInfoRepositoryDefault extends InterfaceInfoRepository {
    private static Logger LOGGER = LoggerFactory.getLogger(InterfaceInfoRepositoryDefault.class);

    /**
     * Creates a new InterfaceInfo by comparing what's in the db to what's in lina.
     * - Each interface reported by lina is queried for its speed and duplex capabilities
     *   and gets the uuid of the db entry with the same hardware name, if there is one.
     * - Db entries that lina doesn't report are added as not present, without capabilities.
     * @return the new InterfaceInfo, which is also stored in this repository
     */
    @Override
    protected InterfaceInfo getInterfaceInfo() {
        // What does the db think we have to start?
        RepositoryParam param = new RepositoryParam().userName("")
                .numRefLevels(0);
        // numRefLevels(0) fetches the interfaces without resolving referenced entities; only uuid
        // and hardware name are read here.
        EntityList<PhysicalInterface> intfsFromDb = configurationEntityRepository.getAll(PhysicalInterface.class, param);
        // The set is only used to find db entries lina did not report; the matching loop below
        // scans the full list, so a db entry can match more than one lina name.
        Set<PhysicalInterface> intfsFromDbSet = new LinkedHashSet<>(intfsFromDb.getEntities());
        // Which interfaces are in lina?
        List<String> interfaceNamesFromLina = getInterfaceHardwareNamesFromLina();
        InterfaceInfo newStatus = new InterfaceInfo();
        Set<PhysicalInterface> intfsInDbAndLina = new LinkedHashSet<>();
        // Lina's order decides the entry order; unmatched db entries are always appended after all
        // lina interfaces.
        for (String hardwareName : interfaceNamesFromLina) {
            List<InterfaceSpeedType> speedCaps = getInterfaceSpeedCapabilitiesFromLina(hardwareName);
            List<InterfaceDuplexType> duplexCaps = getInterfaceDuplexCapabilitiesFromLina(hardwareName);
            // Get the key out of the db
            String interfaceId = null;
            for (PhysicalInterface intfFromDb : intfsFromDb.getEntities()) {
                // Hardware names are matched case-insensitively, so "gigabitethernet0/0" in the db
                // matches "GigabitEthernet0/0" from lina.
                if (intfFromDb.getHardwareName().equalsIgnoreCase(hardwareName)) {
                    interfaceId = intfFromDb.getUuid();
                    intfsInDbAndLina.add(intfFromDb);
                    break;
                }
            }
            // A lina interface with no db entry is still added, with a null id and marked present;
            // only an error is logged.
            if (interfaceId == null) {
                LOGGER.error("lina contains an interface we do not have in db, possible bootstrap problem?");
            }
            newStatus.addEntry(interfaceId, hardwareName, speedCaps, duplexCaps, Boolean.TRUE);
        }
        // And now add in anything from the db we didn't match
        intfsFromDbSet.removeAll(intfsInDbAndLina);
        if (!intfsFromDbSet.isEmpty()) {
            for (PhysicalInterface missingInterface : intfsFromDbSet) {
                // Null capability lists mark an interface that is no longer present.
                newStatus.addEntry(missingInterface.getUuid(), missingInterface.getHardwareName(), null, null, false);
            }
        }
        // Stored before returning so later reads of interfaceInfo see this snapshot.
        interfaceInfo = newStatus;
        return newStatus;
    }

    /**
     * Query to get a list of interface names from LINA.
     * @return List of format {GigabitEthernet0/0, GigabitEthernet0/1, Management0/0}
     */
    private List<String> getInterfaceHardwareNamesFromLina() {

        final List<String> commands = new ArrayList<>(3);
        commands.add("show run interface");
        String[] output = getLinaOutput(commands);
        List<String> interfaceHardwareNames = new ArrayList<>();
        for (String outputLine : output) {
            // Only lines whose trimmed text starts with "interface" are parsed; the name is
            // assumed to be the second token, so a bare "interface" line would throw
            // ArrayIndexOutOfBoundsException.
            if (outputLine.trim().startsWith("interface")) {
                String[] tokens = outputLine.trim().split("\\s+");
                String interfaceHardwareName = tokens[1];
                // Names ending in "/<port>.<sub>", e.g. "GigabitEthernet0/1.100", are
                // subinterfaces and are left out; "GigabitEthernet0/1" is kept.
                if (interfaceHardwareName.matches(".*/[0-9]+\\.[0-9]+")) {
                    LOGGER.debug("found a subinterface, skipping");
                } else {
                    interfaceHardwareNames.add(interfaceHardwareName);
                }
            }
        }

        return interfaceHardwareNames;
    }

    /*
     * Asks lina for the speeds the interface accepts ("speed ?").
     */
    private List<InterfaceSpeedType> getInterfaceSpeedCapabilitiesFromLina(String hardwareName) {
        List<InterfaceSpeedType> capabilities = new ArrayList<>();

        // Load up the commands and go
        LOGGER.debug("checking speeds on " + hardwareName);
        // The three commands enter interface mode, ask for help on "speed", and leave, so the
        // session ends outside interface mode.
        final List<String> commands = new ArrayList<>(3);
        commands.add("interface " + hardwareName);
        commands.add("speed ?");
        commands.add("end");

        String[] output = getLinaOutput(commands);

        // Parse the results
        List<String> speedTokens = parseOutLeadingToken(output);
        for (String acceptableSpeed : speedTokens) {
            InterfaceSpeedType foundType = InterfaceSpeedType.getMatchByCliText(acceptableSpeed);
            // Tokens with no matching speed type, such as help text lines, are dropped without
            // logging.
            if (foundType != null) {
                LOGGER.debug("adding speed capability for " + foundType.toString());
                capabilities.add(foundType);
            }
        }
        // An empty result becomes [IGNORE], so callers never get an empty speed list.
        if (capabilities.isEmpty()) {
            capabilities.add(InterfaceSpeedType.IGNORE);
        }
        return capabilities;
    }

    /*
     * Asks lina for the duplex modes the interface accepts ("duplex ?").
     */
    private List<InterfaceDuplexType> getInterfaceDuplexCapabilitiesFromLina(String hardwareName) {
        List<InterfaceDuplexType> capabilities = new ArrayList<>();

        // Load up the commands and go
        LOGGER.debug("checking duplex on " + hardwareName);
        final List<String> commands = new ArrayList<>(3);
        commands.add("interface " + hardwareName);
        commands.add("duplex ?");
        commands.add("end");
        String[] output = getLinaOutput(commands);

        // Parse results
        List<String> duplexTokens = parseOutLeadingToken(output);
        for (String acceptableDuplex : duplexTokens) {
            // When this fails just fall back to ignore
            InterfaceDuplexType foundType = null;
            try {
                // The duplex token is upper-cased to match the enum name, e.g. "full" becomes
                // FULL.
                foundType = InterfaceDuplexType.valueOf(acceptableDuplex.toUpperCase());
            } catch (IllegalArgumentException e) {
                LOGGER.error("token found is not in possible duplex list -- " + acceptableDuplex);
            }
            if (foundType != null) {
                LOGGER.debug("adding duplex capability for " + foundType.toString());
                capabilities.add(foundType);
            }
        }
        // As with speeds, no usable token yields [IGNORE] rather than an empty list.
        if (capabilities.isEmpty()) {
            capabilities.add(InterfaceDuplexType.IGNORE);
        }
        return capabilities;
    }

    // Collects the first token of each line after the "interface mode" line, skipping error lines
    private List<String> parseOutLeadingToken(String[] output) {
        List<String> leadingTokens = new ArrayList<>();

        boolean startReading = false;
        for (String outputLine : output) {
            LOGGER.debug(outputLine);
            // Lines before the one containing "interface mode" (the echoed commands) are skipped;
            // every later non-error line contributes its first word.
            if (outputLine.contains("interface mode")) {
                startReading = true;
            } else if (!outputLine.contains("ERROR") && startReading) {
                String[] speedTokens = outputLine.trim().split("\\s+");
                // A blank line after the marker yields an empty token, which the callers then fail
                // to match and drop.
                String leadingToken = speedTokens[0];
                LOGGER.debug("leading token is " + leadingToken);
                leadingTokens.add(leadingToken);
            }
        }

        return leadingTokens;
    }
}
