/*
 * Vacuums the two deployment SQLite databases on a schedule, first the CLI command DB and then the
 * Snort DB, while the server-mode profile is active. Each run logs how long it took.
 */
package com.cisco.ngfw.onbox.deployment;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * A deployment DB cleaner daemon is responsible for periodically
 * vacuuming the deployment SQLite DBs.
 *
 */
@Component
@Profile("server-mode")
public class DeploymentDbCleanerDaemon {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentDbCleanerDaemon.class);

    /**
     * 3,600,000 ms; the schedule's 24 hours (86,400,000 ms) still fits in an int.
     */
    private static final int HOUR_IN_MILLIS = 60 * 60 * 1000;
    private CliCommandDbOperations cliCommandDbOperations;
    private SnortDbOperations snortDbOperations;

    @Autowired
    public DeploymentDbCleanerDaemon(final CliCommandDbOperations cliCommandDbOperations,
                                     final SnortDbOperations snortDbOperations) {
        this.cliCommandDbOperations = cliCommandDbOperations;
        this.snortDbOperations = snortDbOperations;
    }

    /**
     * The first run comes 12 hours after startup. fixedDelay counts the 24 hours from the end of
     * the previous run, so runs never overlap. The method carries WriteLock with a 30000 ms
     * timeout.
     */
    @WriteLock(timeout = 30000L)
    @Scheduled(fixedDelay = 24 * HOUR_IN_MILLIS, initialDelay = 12 * HOUR_IN_MILLIS)
    public void clean() {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("Started periodical vacuum of deployment SQLite DBs");

        // If the CLI vacuum throws, the Snort vacuum and the success log are skipped for that run.
        this.cliCommandDbOperations.vacuumDb();
        this.snortDbOperations.vacuumDb();

        LOGGER.info("Successfully vacuumed SQLite DBs in {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }
}
