/*
 * Guards creation of UpgradeReadinessCheck entities: create first validates the upgrade file, then
 * checks that no readiness job is running, and only then calls the supplied entityService. If
 * either check throws, the callable never runs, so no check entity is created. File validation
 * needs exactly one upgrade file record whose path exists on disk and whose version string differs
 * from the device's current software version.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.UpgradeFileRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryUpgradeReadiness;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.UpgradeReadinessCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UpgradeReadinessCheckServiceDelegate implements EntityServiceDelegate<UpgradeReadinessCheck> {
    /**
     * These collaborators come through the constructor, while systemInformationRepository below is
     * field-injected.
     */
    private final UpgradeFileRepository upgradeFileRepository;
    private final ManagementEntityService managementEntityService;
    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeReadinessCheckServiceDelegate.class);

    @Autowired
    public UpgradeReadinessCheckServiceDelegate(final UpgradeFileRepository upgradeFileRepository,
            final ManagementEntityRepository managementEntityRepository,
            final ManagementEntityService managementEntityService) {
        this.upgradeFileRepository = upgradeFileRepository;
        this.managementEntityService = managementEntityService;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public UpgradeReadinessCheck create(
            @NotNull Class<UpgradeReadinessCheck> entityClass,
            @NotNull UpgradeReadinessCheck upgradeReadinessCheck,
            @NotNull ServiceParam serviceParam,
            NgfwCallable<UpgradeReadinessCheck> entityService
    ) throws NGFWApplicationException {
        LOGGER.debug("BEGIN-Entering UpgradeReadinessCheckServiceDelegate");

        // File problems are reported before a running-job conflict, because the file check runs
        // first.
        validateFileForReadinessCheck();
        validateNoJobsInProgress();

        LOGGER.debug("END-Entering UpgradeReadinessCheckServiceDelegate");
        // The actual creation is delegated to the callable and happens only after both validations
        // pass.
        return entityService.call();
    }

    protected void validateNoJobsInProgress() throws NGFWApplicationException {
        LOGGER.debug("BEGIN-Validating there are no jobs in progress");

        // Loads every readiness job history and rejects the request if any one of them is still
        // IN_PROGRESS. This depends on the job moving its history out of IN_PROGRESS when it
        // finishes, fails or times out.
        final Optional<JobHistoryUpgradeReadiness> optionalJobHistoryUpgradeReadiness = managementEntityService
                .getAll(JobHistoryUpgradeReadiness.class, new ServiceParam()).getEntities().stream()
                .filter(jobHistory -> jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS)
                .findAny();

        if (optionalJobHistoryUpgradeReadiness.isPresent()) {
            LOGGER.error("Upgrade Readiness Job already running");
            throw new NGFWApplicationException(new ApplicationException("VAL.jobRunning"));
        }

        LOGGER.debug("END-Validating there are no jobs in progress");
    }

    protected void validateFileForReadinessCheck() throws NGFWApplicationException {
        LOGGER.debug("BEGIN - validating file for readiness check");
        EntityList<UpgradeFile> list = null;
        UpgradeFile upgradeFile = null;

        // Fetches all upgrade file records with no filters, so the count below covers every stored
        // file.
        list = upgradeFileRepository.getAll(UpgradeFile.class, new ArrayList<>(), null, null, new ServiceParam());

        // Exactly one record is accepted. For example, a count of 2 gives
        // VAL.invalidSystemUpgradeFile, and a null list or a count of 0 gives
        // VAL.upgradeFileNotFound.
        if (list != null && list.getCount() == 1) {
            upgradeFile = list.getEntities().iterator().next();
        } else if (list != null && list.getCount() > 1) {
            LOGGER.error("There are more than one upgrade files in the database when there shouldn't be,");
            throw new NGFWApplicationException(new ApplicationException("VAL.invalidSystemUpgradeFile"));
        } else if (list == null || list.getCount() == 0) {
            LOGGER.error("There are no upgrade files found on the system");
            throw new NGFWApplicationException(new ApplicationException("VAL.upgradeFileNotFound"));
        }

        // The database record alone is not enough; the file must also exist at its stored path.
        File file = new File(upgradeFile.getPath());
        if (!file.exists()) {
            LOGGER.error("Upgrade file " + upgradeFile.getPath() + " not found on device.");
            throw new NGFWApplicationException(new ApplicationException("VAL.upgradeFileNotFoundOnDisk"));
        }

        String upgradeFileVersion = upgradeFile.getUpdateVersion();

        // A missing system information object throws a bare ApplicationException with
        // GENERAL.unknownError, not wrapped in NGFWApplicationException like the other failures
        // here.
        String currentDeviceVersion = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                .map(FTDSystemInformation::getSoftwareVersion)
                .orElseThrow(() -> {
                    LOGGER.error("Error occurred in reading Software Version from System information object");
                    return new ApplicationException("GENERAL.unknownError");
                });

        LOGGER.info("Value of Upgrade File Version is : " +upgradeFileVersion);
        LOGGER.info("Value of Current Device Version is: " +currentDeviceVersion);
        // Exact string equality, so only identical version strings are blocked; any textual
        // difference lets the check proceed.
        if (upgradeFileVersion.equals(currentDeviceVersion)) {
            LOGGER.error("Upgrade File and Device have the same version, cannot run readiness check");
            throw new NGFWApplicationException(new ApplicationException("VAL.upgradeFileAndDeviceVersionSame"));
        }

        LOGGER.debug("END - validating file for readiness check");
    }

}
