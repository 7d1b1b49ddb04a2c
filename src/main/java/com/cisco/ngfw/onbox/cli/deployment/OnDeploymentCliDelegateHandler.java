/*
 * Runs the injected OnDeploymentCliDelegate beans in list order and stores the CliCommandContainer
 * objects they return, writing the full and delta commands through DeploymentCliCommandRepository
 * in batches. execute caches containers and keeps running counts of full and delta lines. When
 * either count reaches the limit after a delegate finishes, it hands the batch to
 * saveGeneratedCliCommands, which takes the LockManager write lock, opens one transaction,
 * replaces each owner's deploying commands and commits. Anything still cached after the last
 * delegate goes out in one final batch, and a failed write rolls back and rethrows, stopping the
 * run.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Lazy
@Component
public class OnDeploymentCliDelegateHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnDeploymentCliDelegateHandler.class);
    /**
     * Passed together with ACQUIRELOCK_RETRIES to LockManager.acquireWriteLock; the unit is
     * whatever that method expects.
     */
    private static final long DELEGATE_TIMEOUT = 60_000L;
    private static final int ACQUIRELOCK_RETRIES = 6;
    /**
     * Each count is compared with this limit on its own, and only after a delegate's whole list is
     * cached, so a batch can exceed it: counts of 150 followed by a delegate adding 120 full lines
     * flush 270 lines at once.
     */
    private static final int MAX_CACHED_LINE_COUNT = 200;

    private final DeploymentCliCommandRepository cliCommandRepository;
    private final List<OnDeploymentCliDelegate> onDeploymentCliDelegates;
    private final LockManager lockManager;
    private final PlatformTransactionManager txManager;

    @Autowired
    public OnDeploymentCliDelegateHandler(DeploymentCliCommandRepository cliCommandRepository,
                                          List<OnDeploymentCliDelegate> onDeploymentCliDelegates,
                                          LockManager lockManager, PlatformTransactionManager txManager) {
        this.cliCommandRepository = cliCommandRepository;
        this.onDeploymentCliDelegates = onDeploymentCliDelegates;
        this.lockManager = lockManager;
        this.txManager = txManager;
    }

    /**
     * A failure in any delegate or in any batch write propagates out of this method, and batches
     * already committed before that point stay stored.
     */
    public void execute() {
        LOGGER.info("Starting CLI delegate execution");
        Stopwatch stopwatch = Stopwatch.createStarted();

        List<CliCommandContainer> cachedCliContainers = new ArrayList<>();
        int cachedFullLineCount = 0;
        int cachedDeltaLineCount = 0;

        for (OnDeploymentCliDelegate delegate : onDeploymentCliDelegates) {
            LOGGER.info("Generating CLI for delegate {}", delegate.getClass().getSimpleName());
            List<CliCommandContainer> thisContainers = delegate.generateCliCommands();

            // A skipped delegate changes no counts, so skipping the threshold check for it loses
            // nothing.
            if (thisContainers == null || thisContainers.isEmpty()) {
                continue;
            }

            for (CliCommandContainer container : thisContainers) {
                // Null entries are dropped here, so saveContainer never receives one from this
                // path.
                if (container == null) {
                    continue;
                }

                cachedCliContainers.add(container);

                // A container whose lists are null is still cached and written; it simply adds
                // zero to the counts.
                if (container.getFullCliCommands() != null) {
                    cachedFullLineCount += container.getFullCliCommands().size();
                }

                if (container.getDeltaCliCommands() != null) {
                    cachedDeltaLineCount += container.getDeltaCliCommands().size();
                }
            }

            if (cachedFullLineCount >= MAX_CACHED_LINE_COUNT || cachedDeltaLineCount >= MAX_CACHED_LINE_COUNT) {
                LOGGER.info("Writing out cached cli-lines: cachedCliContainers.size={}, cachedFullLineCount={}, " +
                                "cachedDeltaLineCount={}", cachedCliContainers.size(), cachedFullLineCount,
                        cachedDeltaLineCount);
                // The batch is written synchronously before clear() runs, so reusing the same list
                // for the next batch is fine.
                saveGeneratedCliCommands(cachedCliContainers);
                cachedCliContainers.clear();
                cachedFullLineCount = 0;
                cachedDeltaLineCount = 0;
            }
        }

        // The counts are not reset after this flush because the method ends right after it.
        if (cachedCliContainers.size() > 0) {
            LOGGER.info("Writing out all remaining cached cli-lines: cachedCliContainers.size={}, " +
                            "cachedFullLineCount={}, cachedDeltaLineCount={}", cachedCliContainers.size(),
                    cachedFullLineCount, cachedDeltaLineCount);
            saveGeneratedCliCommands(cachedCliContainers);
            cachedCliContainers.clear();
        }

        stopwatch.stop();
        LOGGER.info("CLI delegates finished in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
    }

    private void saveGeneratedCliCommands(List<CliCommandContainer> containers) {
        if (containers == null || containers.isEmpty()) {
            LOGGER.info("saveGeneratedCliCommands - skipped as input cliContainers is null or empty");
            return;
        }

        LOGGER.info("saveGeneratedCliCommands - starts, size of cliContainers is {}", containers.size());

        // A null result means the lock was not obtained within the retries; the exception is
        // thrown before any transaction is opened, so nothing is written.
        Object writeLock = lockManager.acquireWriteLock(DELEGATE_TIMEOUT, ACQUIRELOCK_RETRIES);
        if (null == writeLock) {
            LOGGER.error("Failed to acquire the lock after {} attempts.", ACQUIRELOCK_RETRIES);
            throw new ApplicationException("VAL.lockTimeout");
        }
        LOGGER.info("saveGeneratedCliCommands - acquired write lock, getting Neo4j transaction");

        TransactionStatus txStatus = null;
        try {
            // The transaction is opened only while the lock is held, so every container in the
            // batch commits or rolls back together.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            LOGGER.info("Writing {} CliContainers to store", containers.size());
            containers.forEach(this::saveContainer);

            txManager.commit(txStatus);
        } catch (Throwable ex) {
            LOGGER.error("Failed to write CLIContainers to store", ex);
            // txStatus is still null if getTransaction itself failed, and then there is nothing to
            // roll back.
            if (null != txStatus) {
                txManager.rollback(txStatus);
            }
            throw ex;
        } finally {
            // Runs after either the commit or the rollback, so the lock is released whether the
            // batch was stored or not.
            lockManager.releaseWriteLock(writeLock);
        }

        LOGGER.info("saveGeneratedCliCommands - Ends");
    }

    private void saveContainer(CliCommandContainer container) {
        if (null == container) {
            return;
        }
        LOGGER.debug("Writing entity to SQLite with uuid {}", container.getOwnerUuid());
        // Existing deploying commands for the owner are removed before inserting, so if two
        // containers share an owner uuid, the later one replaces the earlier one's commands.
        cliCommandRepository.removeAllDeployingCliCommands(container.getOwnerUuid());
        cliCommandRepository.insertDeployingFullCliCommands(container.getFullCliCommands());
        cliCommandRepository.insertDeployingDeltaCliCommands(container.getDeltaCliCommands());
    }
}
