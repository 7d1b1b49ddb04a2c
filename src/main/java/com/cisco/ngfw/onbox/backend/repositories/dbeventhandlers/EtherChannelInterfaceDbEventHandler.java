/*
 * Keeps EtherChannel member physical interfaces in step with their channel around database writes.
 * Before a write, a new channel is named "Port-channel" plus its ID. On an edit, the stored
 * channel is compared with the incoming one, and any physical interface that has left the
 * membership is reset. The entity is then passed to the physical interface handler for
 * encrypted-string handling. After a write, each member is either reset to defaults on delete, or
 * on create and edit has its addressing cleared and takes the channel's speed, duplex, mode and
 * enabled state. Entities arriving through HA import skip every adjustment in both hooks.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EtherChannelInterfaceDbEventHandler implements ConfigEntityDbEventHandler<EtherChannelInterface> {
    private static final Logger LOGGER = LoggerFactory.getLogger(EtherChannelInterfaceDbEventHandler.class);
    private static final String ETHER_CHANNEL_ID = "etherChannelId";

    private final ConfigurationEntityRepository entityRepository;
    private final PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler;

    @Autowired
    public EtherChannelInterfaceDbEventHandler(ConfigurationEntityRepository entityRepository,
                                               PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler) {
        this.entityRepository = entityRepository;
        this.physicalInterfaceDbEventHandler = physicalInterfaceDbEventHandler;
    }

    @Override
    public void beforeDbWriteEvent(EtherChannelInterface entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // HA-imported entities were already adjusted on the active unit, so the hook returns
        // before touching the entity or any member.
        if (repositoryParam instanceof HAImporterParam) {
            logAdjustmentSkipped(entity);
            return;
        }

        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();

        if (DbEventParams.DbEventType.CREATE.equals(dbEventType)) {
            // Example: a channel with ID 5 gets hardware name "Port-channel5". This is set only on
            // create, so edits keep the stored name.
            entity.setHardwareName("Port-channel" + entity.getEtherChannelID());
        } else if (DbEventParams.DbEventType.EDIT.equals(dbEventType)) {

            // find a list of deleted interfaces, i.e. interfaces in current DB but not in the update request
            List<String> memberIntfsInEntity = entity.getMemberInterfaces().stream().map(IdEntity::getUuid)
                    .collect(Collectors.toList());

            // The stored copy must be read before the write replaces it, because it is the only
            // record of the old membership.
            EtherChannelInterface etherChannelInterfaceInDb = entityRepository.getObjectByUuid(EtherChannelInterface.class, entity.getUuid(), repositoryParam);
            for (final InterfaceBase intfInDB : etherChannelInterfaceInDb.getMemberInterfaces()) {
                // Membership is compared by UUID, so a member present in the DB but absent from
                // the request has been removed from the channel.
                if (!memberIntfsInEntity.contains(intfInDB.getUuid())) {
                    PhysicalInterface physicalInterface = entityRepository.getObjectByUuid(PhysicalInterface.class, intfInDB.getUuid(), repositoryParam);
                    // Removed members must be reset here, because the after hook only walks the
                    // entity's new member list and would never see them.
                    resetInterfaceToDefaultValues(physicalInterface, repositoryParam);
                }
            }
        }

        // This runs for every event type, including delete, and only after any removed members
        // have been reset.
        physicalInterfaceDbEventHandler.handleEncryptedString(entity, repositoryParam, dbEventType);
    }

    @Override
    public void afterDbWriteEvent(EtherChannelInterface entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        if (repositoryParam instanceof HAImporterParam) {
            logAdjustmentSkipped(entity);
            return;
        }

        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();

        final SortedSet<InterfaceBase> memberIntfs = entity.getMemberInterfaces();

        // With no members there is nothing to reset or sync, whatever the event type.
        if (memberIntfs == null || memberIntfs.isEmpty()) {
            return;
        }

        for (final InterfaceBase intf : memberIntfs) {
            PhysicalInterface physicalInterface = entityRepository.getObjectByUuid(PhysicalInterface.class, intf.getUuid(), repositoryParam);
            // On delete, every member of the deleted channel is returned to standalone defaults.
            if(DbEventParams.DbEventType.DEL.equals(dbEventType)) {
                resetInterfaceToDefaultValues(physicalInterface, repositoryParam);
            }else if((DbEventParams.DbEventType.EDIT.equals(dbEventType)) || (DbEventParams.DbEventType.CREATE.equals(dbEventType))) {
                // Members keep no addressing of their own: IPv4 and IPv6 are replaced with fresh
                // defaults, and MACs and PPPoE are cleared, even if previously set.
                physicalInterface.setIpv4(newDefaultIPv4());
                physicalInterface.setIpv6(newDefaultIPv6());
                physicalInterface.setMacAddress(null);
                physicalInterface.setStandbyMacAddress(null);
                physicalInterface.setPppoe(null);
                physicalInterface.setSpeedType(entity.getSpeedType());
                physicalInterface.setDuplexType(entity.getDuplexType());
                physicalInterface.setMode(entity.getMode());
                physicalInterface.setEnabled(entity.getEnabled());
                // A copy of the caller's param carries the channel UUID under "etherChannelId", so
                // the physical interface update is made with the owning channel's UUID attached
                // while the original param stays unchanged.
                RepositoryParam param = RepositoryParam.fromRepositoryParam(repositoryParam).putCustomParam(ETHER_CHANNEL_ID, entity.getUuid());
                entityRepository.update(PhysicalInterface.class, physicalInterface, param);

            }
        }
    }

    /**
     * Unlike the member sync, existing IPv4 and IPv6 settings are kept and only missing ones are
     * filled in. MACs are cleared, and the interface is set to ROUTED and disabled before being
     * saved.
     */
    private void resetInterfaceToDefaultValues(InterfaceBase memberIntf, RepositoryParam repositoryParam) {
        if (memberIntf.getIpv4() == null) {
            memberIntf.setIpv4(newDefaultIPv4());
        }
        if (memberIntf.getIpv6() == null) {
            memberIntf.setIpv6(newDefaultIPv6());
        }
        if (memberIntf.getMacAddress() != null) {
            memberIntf.setMacAddress(null);
        }
        if (memberIntf.getStandbyMacAddress() != null) {
            memberIntf.setStandbyMacAddress(null);
        }
        memberIntf.setMode(InterfaceModeType.ROUTED);
        memberIntf.setEnabled(false);
        entityRepository.update(InterfaceBase.class, memberIntf, repositoryParam);
    }

    /**
     * Builds an IPv4 block with DHCP route metric 1 and an empty HA address object in place of a
     * configured address.
     */
    private static InterfaceIPv4 newDefaultIPv4() {
        InterfaceIPv4 ipv4 = new InterfaceIPv4();
        ipv4.setDhcpRouteMetric(1);
        HAIPv4Address ipv4Addr = new HAIPv4Address();
        ipv4.setIpAddress(ipv4Addr);
        return ipv4;
    }

    /**
     * Builds an IPv6 block with one DAD attempt and an empty link-local HA address object.
     */
    private static InterfaceIPv6 newDefaultIPv6() {
        InterfaceIPv6 ipv6 = new InterfaceIPv6();
        ipv6.setDadAttempts(1);
        HAIPv6Address linkAddr = new HAIPv6Address();
        ipv6.setLinkLocalAddress(linkAddr);
        return ipv6;
    }

    private static void logAdjustmentSkipped(EtherChannelInterface entity){
        LOGGER.info("Skip adjusting EtherChannel Interface {} because HA imports entities from active unit " +
                "which have already been run through DB handlers so they are ready to be put in DB as is.",
                entity.getHardwareName());
    }
}
