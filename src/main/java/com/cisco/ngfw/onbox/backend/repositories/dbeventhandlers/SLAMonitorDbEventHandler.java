/*
 * Fills in generated and preserved fields of an SLAMonitor before it is written to the database.
 * On create it assigns a random unused SLA id and the lowest free track id, checked against
 * existing non-deleted monitors, and starts the monitor disabled. On edit it copies both ids back
 * from the stored monitor. HA imports and null entities are left untouched.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SLAMonitorRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SLAMonitorDbEventHandler implements ConfigEntityDbEventHandler<SLAMonitor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SLAMonitorDbEventHandler.class);

    private SLAMonitorRepository slaMonitorRepository;

    @Autowired
    public SLAMonitorDbEventHandler(SLAMonitorRepository slaMonitorRepository) {
        this.slaMonitorRepository = slaMonitorRepository;
    }

    @Override
    public void beforeDbWriteEvent(SLAMonitor slaMonitor, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // HA-imported entities already carry their ids from the active unit; generating new random
        // ids here would make the two units disagree.
        if (repositoryParam instanceof HAImporterParam) {
            LOGGER.info("Skip adjusting SLA monitor entity because HA imports entities from active unit which have already been run through DB handlers" +
                    " so they are ready to be put in DB as is.");
            return;
        }
        if (Objects.nonNull(slaMonitor)) {
            handleBeforeDbWriteEvent(slaMonitor, dbEventParams, repositoryParam);
        }
    }

    private void handleBeforeDbWriteEvent(SLAMonitor slaMonitor, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeDbCreateEvent(slaMonitor);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeDbEditEvent(slaMonitor, repositoryParam);
        }
    }

    private void beforeDbCreateEvent(SLAMonitor slaMonitor) {
        int slaId = generateSLAId();
        int trackId = generateTrackId();
        slaMonitor.setSlaId(slaId);
        slaMonitor.setTrackId(trackId);
        //a newly created SLA monitor starts disabled
        slaMonitor.setEnabled(false);
    }

    private void beforeDbEditEvent(SLAMonitor slaMonitor, RepositoryParam repositoryParam) {
        SLAMonitor resolvedSlaMonitor = slaMonitorRepository.getSLAMonitorByUuid(slaMonitor.getUuid(), repositoryParam);
        // The ids always come from the stored copy, overriding any value sent in the edit.
        slaMonitor.setSlaId(resolvedSlaMonitor.getSlaId());
        slaMonitor.setTrackId(resolvedSlaMonitor.getTrackId());
        Boolean enabled = slaMonitor.getEnabled();
        // A null enabled flag means it was not supplied, so the stored value is kept; an explicit
        // false is kept as sent.
        if (Objects.isNull(enabled)) {
            slaMonitor.setEnabled(resolvedSlaMonitor.getEnabled());
        }
    }

    private int generateSLAId() {
        Set<Integer> slaIds = Sets.newHashSet(slaMonitorRepository.getAllSlaIds());
        return generateRandomId(slaIds, 1, Integer.MAX_VALUE);
    }

    private int generateTrackId() {
        Set<Integer> trackIds = Sets.newHashSet(slaMonitorRepository.getAllTrackIds());
        // Track ids are limited to 500; with 500 in use no number in 1..500 can be free, so the
        // check fails early with the same error.
        if (trackIds.size() >= 500) {
            throw new ApplicationException("VAL.invalidNumberOfTrackedObjects", Integer.toString(500));
        }
        return generateSequentialId(trackIds, 1, 500)
                .orElseThrow(() -> new ApplicationException("VAL.invalidNumberOfTrackedObjects",
                        Integer.toString(500)));
    }

    private int generateRandomId(Set<Integer> excludeIds, int min, int max) {
        // nextInt(max - min + 1) gives 0..max-min, shifted by min; for 1 and Integer.MAX_VALUE the
        // bound is Integer.MAX_VALUE, giving 1..Integer.MAX_VALUE without overflow. A taken id
        // triggers another draw.
        int id = ThreadLocalRandom.current().nextInt(max - min + 1) + min;
        if (excludeIds.contains(id)) {
            return generateRandomId(excludeIds, min, max);
        }
        return id;
    }

    private OptionalInt generateSequentialId(Set<Integer> excludeIds, int min, int max) {
        // Returns the smallest free value: with ids {1, 2, 4} in use and range 1..500 it yields 3;
        // it is empty only when every value is taken.
        return IntStream.rangeClosed(min, max)
                .filter(num -> !excludeIds.contains(num))
                .findFirst();
    }
}
