/*
 * Decides whether the coming deployment can be a delta deployment or must be a full one, and
 * records that choice in the shared deployment context. execute first compares the LINA config
 * checksum taken now with the last deployed checksum. It then lets each degraded-object
 * repository, and then the CLI command repository, force a full deployment. A full deployment
 * clears the stored checksum. For a delta deployment with the lina-only flag on, the snort and
 * lina-only flags are filled in through the configurator, and a switch into lina-only mode is
 * saved in the stored deployment info.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.deploy.DegradedDeployObjectsRepository;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CalculateDeltaTask extends FTDDeploymentTask {

    private final DeploymentUtils deploymentUtils;
    private final DeploymentCliCommandRepository deploymentCliCommandRepository;
    private final List<DegradedDeployObjectsRepository> degradedDeployObjectsRepositories;
    private final NextDeploymentConfigurator deploymentConfigurator;

    @Autowired(required = false)
    public CalculateDeltaTask(
            DeploymentUtils deploymentUtils,
            List<DegradedDeployObjectsRepository> degradedDeployObjectsRepositories,
            DeploymentCliCommandRepository deploymentCliCommandRepository,
            NextDeploymentConfigurator deploymentConfigurator) {
        this.deploymentUtils = deploymentUtils;
        this.degradedDeployObjectsRepositories = degradedDeployObjectsRepositories;
        this.deploymentCliCommandRepository = deploymentCliCommandRepository;
        this.deploymentConfigurator = deploymentConfigurator;
    }

    @Override
    protected void execute() {
        final FTDDeploymentContext deploymentContext = getContext();

        // Both checksums are put into the context first because isLinaChecksumNotChanged reads
        // them back from there rather than taking them as arguments.
        deploymentContext.setLinaChecksumBeforeDeployment(deploymentUtils.getConfigChecksumFromConfigDispatcher(null));
        deploymentContext.setLastDeployedLinaConfigChecksum(deploymentRepository.getDeploymentInfo().getLastDeployedConfigChecksum());
        // With a forced refresh, the delta flag keeps whatever value the context already holds.
        // Otherwise it becomes true only when the two checksums are equal and the device was not
        // restored from backup: for example "X" and "X" with no restore gives a delta deployment,
        // and "X" and "Y" gives a full one.
        if (!deploymentContext.isForceRefreshDeploymentData()) {
            deploymentContext.setDeltaDeployment(isLinaChecksumNotChanged(deploymentContext) && !DeploymentUtils.isRestoredFromBackup(managementEntityRepository));

        }

        // The labelled block stops at the first repository that demands a full deployment, so
        // later repositories are not consulted. A null or empty list skips the whole check and
        // leaves the delta flag unchanged.
        check_degradation: {
            if (null != degradedDeployObjectsRepositories && !degradedDeployObjectsRepositories.isEmpty()) {
                logger.info("checking for object degradation that would result in a full deployment");
                for (DegradedDeployObjectsRepository repo : degradedDeployObjectsRepositories) {
                    logger.info("checking " + repo.getClass().getSimpleName() + " if full deploy is required");
                    if (repo.checkIfFullDeploymentIsRequired()) {
                        logger.info("full deployment is required");
                        deploymentContext.setDeltaDeployment(false);
                        break check_degradation;
                    }
                }
            } else {
                logger.info("no degraded deploy object repositories to check if full deploy is needed");
            }
        }


        // A full deployment clears the persisted last-deployed checksum, so the next run's
        // comparison no longer sees the old value.
        if (deploymentContext.isDeltaDeployment()) {
            logger.info("This is a delta deployment");
        } else {
            logger.info("This is full deployment, so clear last deployed checksum");
            clearLastDeploymentChecksum();
        }

        // Check if a full deployment should be forced for the full CLI repository
        // generation
        if (deploymentCliCommandRepository.needsFullDeployment()) {
            logger.info("Forcing full CLI generation with given deploying entity data settings");
            // This override comes after the logging and the checksum clearing above, so a full
            // deployment forced here neither logs as full nor clears the stored checksum. It is
            // still seen by the lina-only decision below.
            context.setDeltaDeployment(false);
        }

        // Full deployments always reset lina-only to false. Delta deployments change the snort and
        // lina-only flags only when DeploymentUtils reports the lina-only flag; otherwise those
        // flags stay as they already are in the context.
        if (!deploymentContext.isDeltaDeployment()) {
            deploymentContext.setLinaOnlyDeployment(false);
        } else if (deploymentUtils.getLinaOnlyDeploymentFlag()) {
            populateDeploymentTypeFlags(deploymentContext);
            updateDeploymentInfoWith(deploymentContext);

        }
    }

    /**
     * Both snort answers are read before disableSnortObjectsDeployment is called, so they reflect
     * the configurator's state before the disable. Lina-only is the inverse of "snort deployment
     * required", and deployToSnort is the inverse of lina-only, so exactly one of the two is true.
     * For example, if snort is required, lina-only is false and deployToSnort is true.
     */
    @VisibleForTesting
    void populateDeploymentTypeFlags(FTDDeploymentContext deploymentContext) {
        boolean snortDeploymentRequired = deploymentConfigurator.isSnortDeploymentRequired();
        boolean hasSnortObject = deploymentConfigurator.isSnortObjectExported();
        deploymentConfigurator.disableSnortObjectsDeployment();
        boolean linaOnlyDeployment = !snortDeploymentRequired;
        deploymentContext.setHasSnortObject(hasSnortObject);
        deploymentContext.setLinaOnlyDeployment(linaOnlyDeployment);
        deploymentContext.setDeployToSnort(!linaOnlyDeployment);
    }

    /**
     * Writes to the repository only on a switch into lina-only mode, meaning the context says
     * lina-only and the stored info does not. A switch back out of lina-only is not persisted
     * here, and an unchanged type causes no write.
     */
    @VisibleForTesting
    void updateDeploymentInfoWith(FTDDeploymentContext deploymentContext) {
        DeploymentInfo storedInfo = deploymentRepository.getDeploymentInfo();
        boolean isDeploymentTypeChanged = deploymentContext.isLinaOnlyDeployment() && !storedInfo.getIsLinaOnlyDeployment();
        if (isDeploymentTypeChanged) {
            storedInfo.setIsLinaOnlyDeployment(deploymentContext.isLinaOnlyDeployment());
            storedInfo.setLinaOnlyHasSnortObjects(deploymentContext.isHasSnortObject());
            deploymentRepository.updateDeploymentInfo(storedInfo);
        }
    }

    /**
     * Skips the repository write when no checksum is stored, whether it is null or empty.
     */
    private void clearLastDeploymentChecksum() {
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // Remove the checksum only if it has a valid value
        if (null != deploymentInfo.getLastDeployedConfigChecksum() && !deploymentInfo.getLastDeployedConfigChecksum().isEmpty()) {
            deploymentInfo.setLastDeployedConfigChecksum(null);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
        }
    }

    /**
     * Calls equals on the current checksum, so this is true only when it matches the last deployed
     * checksum exactly.
     */
    private static boolean isLinaChecksumNotChanged(FTDDeploymentContext deploymentContext) {
        return deploymentContext.getLinaChecksumBeforeDeployment().equals(
                deploymentContext.getLastDeployedLinaConfigChecksum());
    }

}
