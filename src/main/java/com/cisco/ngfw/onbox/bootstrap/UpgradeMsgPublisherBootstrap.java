/*
 * Records a job history entry describing an upgrade, but only on a delta bootstrap; a fresh
 * bootstrap does nothing. The from and to versions come from the last two lines of the patch
 * history file. When the file has fewer than two lines, it falls back to the software version in
 * FTDSystemInformation. The entry is written through ManagementEntityRepository with SUCCESS
 * status.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryUpgrade;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Class UpgradeMsgPublisherBootstrap records an upgrade history entry after the system is upgraded
 */

@BootstrapComponent(name = "UpgradeMsgPublisherBootstrap", description = "Identifying and capturing if the system is upgraded",
    requires = "DBSchemaBootstrap")
public class UpgradeMsgPublisherBootstrap extends EntityBootstrap {

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    // Field path to configuration patch history file
    @Value("${patchHistoryFile.location}")
    public String patchHistoryFile;

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeMsgPublisherBootstrap.class);

    /**
     * This Boot strapping function identify upgrade event and adds an entry for upgrade history
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        if(deltaBootstrap) {
            // Entries created here are attributed to the user name system-user, unlike the empty
            // user name the other bootstraps pass.
            RepositoryParam param = new RepositoryParam().userName("system-user");
            String upgradeStatus = "Upgrade completed";
	    String[] versions = new String[0];
	    try {
            	// Each line of the file becomes one array element; the path is passed through
            	// Utils.relocateFile before reading.
            	versions = Files.readAllLines(Paths.get(Utils.relocateFile(patchHistoryFile))).toArray(new String[0]);
	    } catch (IOException e) {
		MessageData messageData = new MessageData("VAL.sysInfoIOException",
						new String[0]);
	        LOGGER.error(messageData.getMessage(), e.getMessage());
		// An unreadable file logs the error and returns without creating any history entry.
		return;
	    }
            String upgradeMessage;
	    JobHistoryUpgrade jobHistoryUpgrade = new JobHistoryUpgrade();
	    jobHistoryUpgrade.setStatus(JobHistoryEntity.JobHistoryStatus.SUCCESS);
            // With one line or an empty file there is no previous version to report, so only the
            // target version is named.
            if(versions == null || versions.length < 2) {
               upgradeMessage = "Upgraded to " + systemInformationRepository
                       .getObjectForClass(FTDSystemInformation.class)
                       .map(FTDSystemInformation::getSoftwareVersion)
                       .orElseThrow(() -> {
                           LOGGER.error("Error occurred in reading Software Version from System information object");
                           return new ApplicationException("GENERAL.unknownError",
                                   new String[]{});
                       });
            }else {
               // For a file with lines A, B and C, versions.length is 3, so this builds "Upgraded
               // from B to C"; earlier lines are ignored.
               upgradeMessage = "Upgraded from " + versions[versions.length - 2] + " to " + versions[versions.length - 1] ;
            }

            jobHistoryUpgrade.setJobName(upgradeMessage);
            LOGGER.info(upgradeStatus);
            jobHistoryUpgrade.setStatusMessage(upgradeStatus);
            // The start time is set to an empty string and the end time to the moment this runs.
            jobHistoryUpgrade.setStartDateTime("");
            jobHistoryUpgrade.setEndDateTime(DateUtils.getCurrentDateTimeString());
            managementEntityRepository.create(JobHistoryUpgrade.class, jobHistoryUpgrade, param);
        }
    }
}
