/*
 * Builds the interface capability list on SSP by merging the ports that sspUtil reads over REST
 * with the PhysicalInterface records in the db. getInterfaceInfo flattens plain ports and
 * port-channel members into one list and copies each channel's settings onto its members. It then
 * derives speed caps from the port's speed string and duplex caps from whether the port is SFP,
 * and matches each port to a db record by hardware name, ignoring case. Unmatched db records are
 * appended as absent, followed by a fixed Management1/1 entry. initializeInterfaceInfo runs after
 * injection, rebuilds the list and, when a present port has no db id, creates a watched file.
 * createEntity is refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.ssp.models.ExternalPort;
import com.cisco.ngfw.onbox.ssp.models.FabricEthLanPcEp;
import com.cisco.ngfw.onbox.ssp.models.PortChannel;
import com.cisco.ngfw.onbox.ssp.models.PortTypes;
import com.cisco.ngfw.onbox.ssp.service.ServiceFactory;
import com.cisco.ngfw.onbox.ssp.utils.SSPUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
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
 * Repository for InterfaceInfo on SSP. Builds InterfaceInfo from the interfaces reported by
 * FXOS/SSP and the interfaces stored in the db.
 */
public class InterfaceInfoRepositorySSP extends InterfaceInfoRepository {

    @Autowired
    private ServiceFactory serviceFactory;

    @Autowired
    private SSPUtil sspUtil;

    private static Logger LOGGER = LoggerFactory.getLogger(InterfaceInfoRepositorySSP.class);

    /**
     * Creates a new InterfaceInfo by comparing what's in the db to the ports reported by FXOS.
     * - Port channel members take over the speed and duplex settings of their port channel.
     * - Each port (subinterfaces skipped) gets the uuid of the db entry with the same hardware name.
     * - Db entries not reported by FXOS are added as not present, except the management interface,
     *   which is always added as Management1/1.
     * @return the new InterfaceInfo, which is also stored in this repository
     */
    @Override
    protected InterfaceInfo getInterfaceInfo() {

        InterfaceInfo newStatus = new InterfaceInfo();

        RepositoryParam param = new RepositoryParam().userName("")
                .numRefLevels(0);
        EntityList<PhysicalInterface> intfsFromDb = configurationEntityRepository.getAll(PhysicalInterface.class, param);
        Set<PhysicalInterface> intfsFromDbSet = new LinkedHashSet<>(intfsFromDb.getEntities());
        Set<PhysicalInterface> intfsInDbAndLina = new LinkedHashSet<>();
        List<PortTypes> portTypes = sspUtil.getPhysicalInterfacesFromREST();
        List<ExternalPort> externalPorts = new ArrayList<>();
        for (PortTypes portType : portTypes) {
            // A null list of plain ports is treated as empty, so a port type that has only
            // channels still contributes.
            externalPorts.addAll((Collection)Optional.ofNullable(portType.getFabricEthLanEp()).orElse(new ArrayList(0)));
            if(portType.getFabricEthLanPc() != null) {
                for (Iterator<PortChannel> pcIterator = portType.getFabricEthLanPc().iterator(); pcIterator.hasNext(); ) {
                    PortChannel portChannel = pcIterator.next();
                    List<FabricEthLanPcEp> fabricEthLanPcEp = portChannel.getFabricEthLanPcEp();
                    if(fabricEthLanPcEp != null && !fabricEthLanPcEp.isEmpty()) {
                        for(int i = 0; i< fabricEthLanPcEp.size(); i++) {
                            FabricEthLanPcEp ethLanPcEp = fabricEthLanPcEp.get(i);
                            // Members take over the channel's duplex, speed caps, speed and
                            // auto-negotiation before they are collected, so the caps computed
                            // below reflect the channel and not the single port.
                            ethLanPcEp.setAdminDuplex(portChannel.getAdminDuplex());
                            ethLanPcEp.setSpeedCap(portChannel.getSpeedCap());
                            ethLanPcEp.setAdminSpeed(portChannel.getAdminSpeed());
                            ethLanPcEp.setAutoNeg(portChannel.getAutoNeg());
                        }
                        externalPorts.addAll(fabricEthLanPcEp);
                    }
                }
            }
        }

        for(ExternalPort externalPort: externalPorts) {
            // Subinterfaces are skipped. The pattern needs a slash, digits, a dot and digits at
            // the end, so "Ethernet1/2.10" is skipped while "Ethernet1/2" is kept.
            if (externalPort.getName().matches(".*/[0-9]+\\.[0-9]+")) {
                continue;
            }
            String intfName = externalPort.getName();
            List<InterfaceDuplexType> duplexCaps = new ArrayList<>();
            List<InterfaceSpeedType> speedCaps = sspUtil.parseSpeedsFromString(externalPort.getSpeedCap());
            // SFP ports get FULL duplex only, and their AUTO speed is swapped for NO_NEGOTIATE.
            // Other ports accept FULL, HALF and AUTO.
            if(sspUtil.isSFPInterface(speedCaps)) {
                LOGGER.info("Found SFP interface with speed caps {}", speedCaps);
                duplexCaps.add(InterfaceDuplexType.FULL);
                transformAutoToNoNegotiateSpeed(intfName, speedCaps);
            } else {
                duplexCaps.add(InterfaceDuplexType.FULL);
                duplexCaps.add(InterfaceDuplexType.HALF);
                duplexCaps.add(InterfaceDuplexType.AUTO);
            }
            String interfaceId = null;
            // The search runs over every db record, because matched ones are removed only after
            // the loop, and the first case-insensitive match wins. With no match the id stays null
            // and the port is still added as present, which is the case initializeInterfaceInfo
            // looks for.
            for (PhysicalInterface intfInDb : intfsFromDbSet) {
                if (intfInDb.getHardwareName().equalsIgnoreCase(intfName)) {
                    interfaceId = intfInDb.getUuid();
                    intfsInDbAndLina.add(intfInDb);
                    break;
                }
            }
            newStatus.addEntry(interfaceId, intfName, speedCaps, duplexCaps, Boolean.TRUE);
        }
        // What remains are db records with no reported port.
        intfsFromDbSet.removeAll(intfsInDbAndLina);
        // Skip the Management* interface, we add that off to the side.
        String mgmtIntfUuid = null;
        for (PhysicalInterface missingIntf : intfsFromDbSet) {
            // Any name containing "Management" counts as the management interface. It is not
            // reported as missing, and if there are several, the last uuid seen wins.
            if(!missingIntf.getHardwareName().contains("Management")) {
                LOGGER.warn("interface with name " + missingIntf.getHardwareName() + " is no longer available");
                newStatus.addEntry(missingIntf.getUuid(), missingIntf.getHardwareName(), null, null, Boolean.FALSE);
            } else {
                mgmtIntfUuid = missingIntf.getUuid();
            }
        }
        List<InterfaceSpeedType> mgmtSpeedCaps = new ArrayList<>(1);
        mgmtSpeedCaps.add(InterfaceSpeedType.IGNORE);
        List<InterfaceDuplexType> mgmtDuplexCaps = new ArrayList<>(1);
        mgmtDuplexCaps.add(InterfaceDuplexType.IGNORE);
        // Management1/1 is added as present with IGNORE caps whether or not FXOS reported it. Its
        // id is null when no management record was left over.
        newStatus.addEntry(mgmtIntfUuid, "Management1/1", mgmtSpeedCaps, mgmtDuplexCaps, Boolean.TRUE);

        interfaceInfo = newStatus;
        return newStatus;
    }

    /**
     * Changes the caller's list in place. NO_NEGOTIATE is appended at the end, so [AUTO,
     * TEN_THOUSAND] becomes [TEN_THOUSAND, NO_NEGOTIATE].
     */
    private void transformAutoToNoNegotiateSpeed(String intfName, List<InterfaceSpeedType> speedCaps) {
        if(speedCaps.contains(InterfaceSpeedType.AUTO)) {
            LOGGER.info("Found SFP interface {} with speed caps {}, now we transform the AUTO option to 'NO_NEGOTIATE'", intfName, speedCaps);
            if(speedCaps.remove(InterfaceSpeedType.AUTO)) {
                speedCaps.add(InterfaceSpeedType.NO_NEGOTIATE);
            } else {
                LOGGER.error("Unexpected situation: error while removing the 'AUTO' speed cap for interface {}", intfName);
            }
        }
    }

    /**
     * Creating an interface is not supported here; always throws.
     */
    @Override
    public InterfaceInfo createEntity(Class<InterfaceInfo> entityClass, InterfaceInfo newObject, RepositoryParam param) {
        // Logs the class name and throws the "VAL.invalidMethod" error instead of creating
        // anything.
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("VAL.invalidMethod", new String[0]);
    }

    /**
     * Runs once after injection, and it can be called again later to rebuild the list and repeat
     * the new-interface check.
     */
    @PostConstruct
    @Override
    public void initializeInterfaceInfo() {
        getInterfaceInfo();

        // When skipNextAdd is set the new-interface check is skipped once and the flag is reset.
        if(StringUtils.isEmpty(newInterfacesDir) || skipNextAdd) {
            skipNextAdd = false;
            return;
        }
        // check if interfaces are present but not in db
        for (InterfaceInfoEntry entry : interfaceInfo.getInterfaceInfoList()) {
            // Only a present entry with an empty id, which is a port without a matching db record,
            // triggers the file. One such entry is enough, hence the break.
            if(entry.getInterfacePresent() != null && entry.getInterfacePresent() && StringUtils.isEmpty(entry.getInterfaceId())) {
                LOGGER.info("newly added interfaces " + entry.getHardwareName() + "detected, adding to db");
                // creating the watched file triggers the add-new-interface event
                File watchedFile = new File(newInterfacesDir + newInterfacesFile);
                boolean status = false;
                try {
                    // Missing parent directories are created first. createNewFile returns false
                    // when the file already exists, and that case is logged as the same error as a
                    // failed create.
                    Optional.ofNullable(watchedFile.getParentFile()).ifPresent(File::mkdirs);
                    status = watchedFile.createNewFile();
                } catch (IOException e) {
                    LOGGER.error("IOException occurred while creating file for adding new interfaces");
                    LOGGER.error(e.getMessage());
                }
                if(!status) {
                    LOGGER.error("was not able to create file for addNewInterfaceEvent trigger");
                }
                break;
            }
        }
    }
}
