/*
 * Keeps SLA monitors' enabled flags in step with the static route entries that point to them, just
 * before an entry is written. The write hook skips HA imports and null entries, then dispatches on
 * the event type. A create enables the entry's monitor, a delete disables the stored entry's
 * monitor when nothing else refers to it, and an edit does both when the monitor changed. Each
 * flag change reloads the monitor by uuid and saves it through the SLA monitor repository.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SLAMonitorRepository;
import com.cisco.ngfw.onbox.backend.repositories.StaticRouteEntryRepository;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticRouteEntryDbEventHandler implements ConfigEntityDbEventHandler<StaticRouteEntry>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticRouteEntryDbEventHandler.class);
    private SLAMonitorRepository slaMonitorRepository;
    private StaticRouteEntryRepository staticRouteEntryRepository;

    @Autowired
    public StaticRouteEntryDbEventHandler(SLAMonitorRepository slaMonitorRepository,
                                          StaticRouteEntryRepository staticRouteEntryRepository)
    {
        this.slaMonitorRepository = slaMonitorRepository;
        this.staticRouteEntryRepository = staticRouteEntryRepository;
    }

    @Override
    public void beforeDbWriteEvent(StaticRouteEntry staticRouteEntry, DbEventParams dbEventParams, RepositoryParam repositoryParam)
    {
        // Entities imported by HA are written as they arrive, so no monitor is enabled or disabled
        // for them.
        if(repositoryParam instanceof HAImporterParam)
        {
            LOGGER.info("Skip adjusting StaticRouteEntry entity because HA imports entities from active unit which have already been run through DB handlers so they are ready to be put in DB as is.");
            return;
        }
        if (Objects.nonNull(staticRouteEntry))
        {
            handleBeforeDbWriteEvent(staticRouteEntry, dbEventParams, repositoryParam);
        }
    }

    private void handleBeforeDbWriteEvent(StaticRouteEntry staticRouteEntry, DbEventParams dbEventParams, RepositoryParam repositoryParam)
    {
        // Event types other than CREATE, EDIT and DEL fall through without any change.
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();

        if (dbEvent == DbEventParams.DbEventType.CREATE)
        {
            beforeDbCreateEvent(staticRouteEntry, repositoryParam);
        }
        else if (dbEvent == DbEventParams.DbEventType.EDIT)
        {
            beforeDbEditEvent(staticRouteEntry, repositoryParam);
        }
        else if (dbEvent == DbEventParams.DbEventType.DEL)
        {
            beforeDbDeleteEvent(staticRouteEntry, repositoryParam);
        }
    }

    private void beforeDbDeleteEvent(StaticRouteEntry staticRouteEntry, RepositoryParam repositoryParam)
    {
        // The monitor is read from the stored entry rather than the incoming one, so the monitor
        // linked at the time of deletion is the one checked.
        StaticRouteEntry staticRouteEntryFromDB = staticRouteEntryRepository.getStaticRouteEntryByUuid(staticRouteEntry.getUuid(), repositoryParam);
        SLAMonitor slaMonitor = staticRouteEntryFromDB.getSlaMonitor();
        if (Objects.nonNull(slaMonitor))
        {
            disableSlaMonitorIfNotUsed(slaMonitor, staticRouteEntryFromDB, repositoryParam);
        }
    }

    private void disableSlaMonitorIfNotUsed(SLAMonitor slaMonitor, StaticRouteEntry staticRouteEntry, RepositoryParam repositoryParam)
    {
        // The entry itself is excluded from the count, so a monitor used only by this entry is
        // seen as unused and gets disabled.
        boolean slaMonitorHasIncomingConfigEntities = slaMonitorRepository.hasIncomingConfigEntitiesExcludingObject(slaMonitor, staticRouteEntry);
        if (!slaMonitorHasIncomingConfigEntities)
        {
            SLAMonitor slaMonitorFromDB = slaMonitorRepository.getSLAMonitorByUuid(slaMonitor.getUuid(), repositoryParam);
            slaMonitorFromDB.setEnabled(Boolean.FALSE);
            slaMonitorRepository.updateSLAMonitor(slaMonitorFromDB, repositoryParam);
        }
    }

    private void beforeDbCreateEvent(StaticRouteEntry staticRouteEntry, RepositoryParam repositoryParam)
    {
        SLAMonitor slaMonitor = staticRouteEntry.getSlaMonitor();
        if (Objects.nonNull(slaMonitor))
        {
            enableSlaMonitor(slaMonitor, staticRouteEntry, repositoryParam);
        }
    }

    private void enableSlaMonitor(SLAMonitor slaMonitor, StaticRouteEntry staticRouteEntry, RepositoryParam repositoryParam)
    {
        Boolean isSlaMonitorEnabled = slaMonitor.getEnabled();
        // A null flag is treated the same as false, and the check uses the flag on the passed
        // monitor, not the stored one.
        if (Objects.isNull(isSlaMonitorEnabled) || !isSlaMonitorEnabled) // If SLAMonitor is NOT enabled
        {
            SLAMonitor slaMonitorFromDB = slaMonitorRepository.getSLAMonitorByUuid(slaMonitor.getUuid(), repositoryParam);
            slaMonitorFromDB.setEnabled(Boolean.TRUE);
            slaMonitorRepository.updateSLAMonitor(slaMonitorFromDB, repositoryParam);
            // Rebinds the entry to the saved copy, so the entry that is written carries the
            // monitor with its flag set to true.
            staticRouteEntry.setSlaMonitor(slaMonitorFromDB);
        }
    }

    private void beforeDbEditEvent(StaticRouteEntry staticRouteEntry, RepositoryParam repositoryParam)
    {
        StaticRouteEntry staticRouteEntryFromDB = staticRouteEntryRepository.getStaticRouteEntryByUuid(staticRouteEntry.getUuid(), repositoryParam);
        SLAMonitor newSlaMonitor = staticRouteEntry.getSlaMonitor();
        SLAMonitor oldSlaMonitor = staticRouteEntryFromDB.getSlaMonitor();
        // Monitors are compared by uuid: keeping monitor A gives false and nothing changes, A to B
        // enables B and may disable A, A to none only checks A, and none to B only enables B.
        boolean staticRouteEntryHasNewSlaMonitor = isStaticRouteEntryHasNewSlaMonitor(newSlaMonitor, oldSlaMonitor);

        if (Objects.nonNull(newSlaMonitor) && staticRouteEntryHasNewSlaMonitor)
        {
            enableSlaMonitor(newSlaMonitor, staticRouteEntry, repositoryParam);
        }

        if (Objects.nonNull(oldSlaMonitor) && staticRouteEntryHasNewSlaMonitor)
        {
            disableSlaMonitorIfNotUsed(oldSlaMonitor, staticRouteEntry, repositoryParam);
        }
    }

    private boolean isStaticRouteEntryHasNewSlaMonitor(SLAMonitor newSlaMonitor, SLAMonitor oldSlaMonitor)
    {
        // Both null yields false, exactly one null yields true without reaching getUuid, and
        // otherwise the result is true only when the two uuids differ.
        return (Objects.isNull(newSlaMonitor) && Objects.isNull(oldSlaMonitor)) ? Boolean.FALSE :
                (Objects.isNull(newSlaMonitor) || Objects.isNull(oldSlaMonitor)) || !oldSlaMonitor.getUuid().equals(newSlaMonitor.getUuid());
    }
}
