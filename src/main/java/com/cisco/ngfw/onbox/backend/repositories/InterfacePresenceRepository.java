/*
 * Decides whether the set of physical interfaces lina reports differs from the set marked present
 * in the db. getPresentLinaInterfaces runs the interface listing through parseLinaInterface and,
 * on SSP, replaces each port-channel name with the names of its member ports, fetched from FXOS.
 * getDbInterfaces collects the hardware names of db records whose present flag is set, and
 * hasInterfacePresenceChanged compares the two sets. The platform is read once from the
 * application.hwprofile system property and cached.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.util.LinaInterfaceCommunicatorUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.models.FabricEthLanPcEp;
import com.cisco.ngfw.onbox.ssp.models.PortChannel;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InterfacePresenceRepository {

    public static final Long TIME_OUT = 30000L;
    public static final Integer RETRY_COUNT = 3;
    private static Logger logger = LoggerFactory.getLogger(InterfacePresenceRepository.class);
    private final LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final InterfaceBaseService interfaceBaseService;
    /**
     * Stays null until isSSPPlatformQuery first runs, then holds the cached platform answer.
     */
    Boolean isSSPPlatform = null;

    @Autowired
    public InterfacePresenceRepository(LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils, ConfigurationEntityRepository configurationEntityRepository, InterfaceBaseService interfaceBaseService) {
        this.linaInterfaceCommunicatorUtils = linaInterfaceCommunicatorUtils;
        this.configurationEntityRepository = configurationEntityRepository;
        this.interfaceBaseService = interfaceBaseService;
    }

    /**
     * An empty lina result is taken as lina being unavailable, so it reports no change instead of
     * every db interface going away. For example, lina {G0/0, G0/1} and db {G0/0, G0/2} have equal
     * sizes, but G0/2 is left after the removal, so this returns true.
     */
    public boolean hasInterfacePresenceChanged() {
        Set<String> linaInterfaces = getPresentLinaInterfaces();
        Set<String> dbInterfaces = getDbInterfaces();

        if(linaInterfaces == null || linaInterfaces.isEmpty()) {
            logger.warn("Lina returned zero interfaces, assuming it's currently unavailable");
            return false;
        }

        // A size difference already means an interface was added or removed, so the set
        // comparisons below are not needed.
        if(linaInterfaces.size() != dbInterfaces.size()) {
            return true;
        }

        Set<String> removedInterfaces = new HashSet<>(dbInterfaces);
        removedInterfaces.removeAll(linaInterfaces);

        if(removedInterfaces.size() != 0) {
            return true;
        }

        Set<String> addedInterfaces = new HashSet<>(linaInterfaces);
        addedInterfaces.removeAll(dbInterfaces);

        if(addedInterfaces.size() != 0) {
            return true;
        }

        return false;
    }

    private Set<String> getDbInterfaces() {
        RepositoryParam param = new RepositoryParam();
        EntityList<PhysicalInterface> interfacesInDB = configurationEntityRepository.getAll(PhysicalInterface.class, param);

        Set<String> dbInterfaces = new HashSet<>();
        // Only records flagged present count, so a record already marked absent does not register
        // as a change when lina also lacks it.
        for (PhysicalInterface dbInterface : interfacesInDB.getEntities()) {
            if(dbInterface.getPresent()) {
                dbInterfaces.add(dbInterface.getHardwareName());
            }
        }
        return dbInterfaces;
    }

    public Set<String> getPresentLinaInterfaces() {
        Set<String> linaInterfaceNames = new HashSet<>();
        try {
            // Lines that do not name a countable interface parse to null and are dropped. A
            // timeout becomes an ApplicationException, so the caller gets an error and not an
            // empty set.
            String[] cliLines = linaInterfaceCommunicatorUtils.showInterfaces(TIME_OUT, RETRY_COUNT);
            for(String line : cliLines) {
                String linaInterfaceName = parseLinaInterface(line);
                if(linaInterfaceName != null) {
                        linaInterfaceNames.add(linaInterfaceName);
                }
            }
        } catch (TimeoutException te) {
            logger.error("Unable to communicate with Lina for interface presence check", te);
            throw new ApplicationException("VAL.linaResponseTimedOut", new String[]{"Interface presence check failed"});
        }

        //for ssp we need to compare port channel interfaces as well
        if(isSSPPlatformQuery()) {
            try {
                List<PortChannel> portChannels = interfaceBaseService.getPortChannels();
                for (PortChannel portChannel : portChannels) {
                    //remove port channel itself
                    linaInterfaceNames.remove(portChannel.getName());
                    //add port channel endpoints which are part of the channel
                    if (portChannel.getFabricEthLanPcEp() != null) {
                        for (FabricEthLanPcEp endpoint : portChannel.getFabricEthLanPcEp())
                            linaInterfaceNames.add(endpoint.getName());
                    }
                }
            } catch(IOException ioe) {
                logger.error("Unable to fetch interfaces from fxos", ioe);
                throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
            }
        }

        return linaInterfaceNames;
    }

    private String parseLinaInterface(String cliLine) {
        // The line is split on single spaces into at most three pieces: the first word, the
        // hardware name and the rest of the line. For example, "Interface GigabitEthernet0/1
        // "inside", is up" yields "Interface", "GigabitEthernet0/1" and the remainder.
        String[] words = cliLine.split(" ", 3);

        // Lines with fewer than two words, such as blank lines, name no interface.
        if(words.length < 2) {
            return null;
        }

        String firstWord = words[0];
        String hardwareName = words[1];
        String restOfDescription = "";

        if(words.length == 3) {
            restOfDescription = words[2];
        }

        // Only lines starting exactly with "Interface" count. Names with a dot (subinterfaces),
        // Vlan, BVI or Tunnel names, and lines marked not associated with Supervisor are excluded.
        if(firstWord.equals("Interface")) {
            if(hardwareName.contains(".")
                    || hardwareName.contains("Vlan")
                    || hardwareName.contains("BVI")
                    || restOfDescription.contains("(not associated with Supervisor)")
                    || hardwareName.contains("Tunnel")) {
                return null;
            } else if(hardwareName.contains("Port")) {
                // port interfaces are only counted on the mio platform
                if(System.getProperty("application.hwprofile").contains("mio-platform")) {
                    return hardwareName;
                }
                return null;
            }
            return hardwareName;
        }

        return null;
    }

    private boolean isSSPPlatformQuery() {
        // The property is read on the first call only, and later calls return the cached answer.
        if(isSSPPlatform == null) {
            isSSPPlatform = ((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform");
        }
        return isSSPPlatform;
    }

}
