/*
 * Builds the Lina CLI command file for a regular deployment, then records on the context whether
 * Lina must be deployed and the checksum taken before deployment. execute first settles delta
 * versus full output. exportLinaCliCommands then builds a set of entity UUIDs to leave out: every
 * UUID the injected repositories report as degraded, plus the failover and stateful failover
 * interfaces when HA export is required. That set, the deployment UUID and the delta flag go to
 * the file writer, whose returned entry drives the later empty-file check.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.deploy.DegradedDeployObjectsRepository;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegateHandler;
import com.cisco.ngfw.onbox.cli.deployment.common.LinaCliCommandFileWriter;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinaCliExportTask extends FTDDeploymentTask
{
    private final LinaCliCommandFileWriter linaCliCommandFileWriter;
    private final DeploymentUtils deploymentUtils;
    private final DeploymentCliCommandRepository deploymentCliCommandRepository;
    private final OnDeploymentCliDelegateHandler onDeploymentCliDelegateHandler;
    /**
     * May hold any number of repositories, including none, which leaves the degraded part of the
     * exclusion set empty.
     */
    private final List<DegradedDeployObjectsRepository> degradedDeployObjectsRepositories;


    @Autowired
    public LinaCliExportTask(
        LinaCliCommandFileWriter linaCliCommandFileWriter,
        DeploymentUtils deploymentUtils,
        DeploymentCliCommandRepository deploymentCliCommandRepository,
        OnDeploymentCliDelegateHandler onDeploymentCliDelegateHandler,
        List<DegradedDeployObjectsRepository> degradedDeployObjectsRepositories
    )
    {
        this.linaCliCommandFileWriter = linaCliCommandFileWriter;
        this.deploymentUtils = deploymentUtils;
        this.deploymentCliCommandRepository = deploymentCliCommandRepository;
        this.onDeploymentCliDelegateHandler = onDeploymentCliDelegateHandler;
        this.degradedDeployObjectsRepositories = degradedDeployObjectsRepositories;
    }

    @Override
    public void execute() throws DeploymentException
    {
        logger.info("Lina Export task started");
        // Delta mode is dropped when the command repository reports that a full deployment is
        // needed or the context forces a data refresh. This must happen before the export, because
        // the writer is passed the delta flag.
        if (deploymentCliCommandRepository.needsFullDeployment()
            || context.isForceRefreshDeploymentData())
        {
            context.setDeltaDeployment(false);
        }
        LinaFileDeploymentTableEntry deploymentFile = exportLinaCliCommands();
        context.setCliFileDeployEntry(deploymentFile);

        // Lina deployment is requested only when the written file is not empty; the checksum is
        // then taken from the same context after the file entry has been stored on it.
        context.setDeployToLina(isLinaDeployNeeded(deploymentFile));
        context.setLinaChecksumBeforeDeployment(deploymentUtils.clearRsaKeysAndUpdateCheckSum(context));
        logger.info("Successfully wrote cli lines to lina file");
        logger.info("Deployment DB location: {}", context.getDeployDbLocation());
    }


    private LinaFileDeploymentTableEntry exportLinaCliCommands()
    {
        // Degraded UUIDs are gathered before the CLI delegate handler runs, and HA interface UUIDs
        // are added to the same set afterwards, so the writer receives one combined exclusion set.
        Set<String> excludeUuidsFromExport = findAllDegradedSourceEntityIds();
        onDeploymentCliDelegateHandler.execute();

        if (context.isHaExportRequired()) {
            findHaInterfaceUuids(excludeUuidsFromExport);
        }

        return linaCliCommandFileWriter.writeLinaCliLinesToFile(context.getDeploymentStatus().getUuid(),
            excludeUuidsFromExport,
            context.isDeltaDeployment());
    }

    private boolean isLinaDeployNeeded(LinaFileDeploymentTableEntry deploymentFile)
    {
        try
        {
            // An IOException while reading the file is logged and turned into a
            // DeploymentException with a generic error key, so the task fails rather than picking
            // a deploy decision.
            return ! deploymentUtils.isDeploymentFileEmpty(deploymentFile);
        }
        catch (IOException e)
        {
            logger.error("Cannot read the file with CLI commands to determine if Lina deployment is needed");
            throw new DeploymentException("GENERAL.unknownError", e);
        }
    }

    /**
     * Adds to the caller's set, in place, the UUIDs of the deployed failover and stateful failover
     * interfaces named by the HA configuration stored under a fixed UUID. A missing HA
     * configuration aborts the deployment, while a missing interface is simply not added.
     */
    private void findHaInterfaceUuids(Set<String> uuidsToSkip) {
        RepositoryParam param = RepositoryParam.internal();

        HAConfiguration haConfig = configurationEntityRepository.getDeployedObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0",
                param);
        if (null == haConfig) {
            logger.error("HAConfiguration object not found.  This is unexpected since we are running HA.");
            throw new DeploymentException("DEPLOY.missingHaConfiguration");
        }

        // The reference depth is set to zero only after the HA configuration is read, so that
        // lookup uses whatever RepositoryParam.internal() set, while the two interface lookups
        // fetch no referenced objects.
        param.numRefLevels(0);

        InterfaceBase failoverIntf = configurationEntityRepository.getDeployedObjectByUuid(InterfaceBase.class,
                                                                                           haConfig.getFailoverInterface().getUuid(),
                                                                                           param);

        InterfaceBase statefulFailoverIntf = configurationEntityRepository.getDeployedObjectByUuid(InterfaceBase.class,
                                                                                                   haConfig.getStatefulFailoverInterface().getUuid(),
                                                                                                   param);

        if (failoverIntf != null)
            uuidsToSkip.add(failoverIntf.getUuid());

        if (statefulFailoverIntf != null)
            uuidsToSkip.add(statefulFailoverIntf.getUuid());

        logger.info("Excluding HA Interfaces from CLI Export {}", uuidsToSkip);
    }

    private Set<String> findAllDegradedSourceEntityIds() {
        // A HashSet merges the UUIDs from all repositories; if two repositories both report the
        // same UUID, it appears once.
        Set<String> uuidsToSkip = new HashSet<>();
        Stopwatch started = Stopwatch.createStarted();
        for (DegradedDeployObjectsRepository repo : degradedDeployObjectsRepositories) {
            logger.info("Currently getting degraded ids from " + repo.getClass().getSimpleName());
            uuidsToSkip.addAll(repo.getCurrentlyDegradedObjectUuids());
        }
        logger.info("Scanned degraded uuids in {} ms", started.elapsed(TimeUnit.MILLISECONDS));
        return uuidsToSkip;
    }
}
