/*
 * Runs after the application context refreshes and brings the stored DatabaseInfo record up to
 * date with current device and version data. It reads the software version from the default
 * SystemInformation, clears the deployment-data cache key, and loads DatabaseInfo by a fixed uuid.
 * It then flags a restore from another device in the cache and sets the serial number and the
 * software, build and schema versions. It also settles the backup state: a flag file at
 * backup.db.flag.file left by an interrupted backup job supplies the state to put back, and the
 * file is then deleted. The record is saved through managementEntityRepository, and save failures
 * are only logged.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.cisco.ngfw.utils.IOUtils;

import java.io.File;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;

public abstract class CommonStartupLogicService implements NgfwApplicationStartupListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommonStartupLogicService.class);

	@Autowired
	SystemInformationRepository systemInformationRepository;

	@Autowired
	ManagementEntityService managementEntityService;

	@Autowired
	ManagementEntityRepository managementEntityRepository;

	@Autowired
	SerialNumberRepository serialNumberRepository;

	@Autowired
	BackupRestoreUtils backupRestoreUtils;

	@Autowired
	NGFWCache cache;

	@Value("${backup.db.flag.file}")
	String backupDbFlagFilePath;

	@Override
	public void onSystemStartup(ContextRefreshedEvent event) {
		// get software version details from db
		ServiceParam param = new ServiceParam()
				.userName("")
				.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
		// The orElseThrow fires when ofType gives an empty result, which stops the rest of this
		// startup logic with GENERAL.unknownError.
		SystemInformation systemInformation = systemInformationRepository.getEntity("default", param, false);
		String softwareVersion = systemInformation
				.ofType(FTDSystemInformation.class)
				.map(FTDSystemInformation::getSoftwareVersion)
				.orElseThrow(() -> {
					LOGGER.error("Error in getting System Information object of type Software Version");
					return new ApplicationException("GENERAL.unknownError", new String[0]);
				});
		// The version must contain a hyphen. For X-Y the build version becomes X and the schema
		// version Y, and any text after a second hyphen is dropped. A value with no hyphen leaves
		// a single element, so swVersion[1] throws ArrayIndexOutOfBoundsException.
		String[] swVersion = softwareVersion.split("-");

		// Whenever tomcat is restarted invalidate the deployment data cache.
		invalidateDeploymentDataCache();

		DatabaseInfo databaseInfo = null;
		// A lookup failure is logged and leaves databaseInfo null, which takes the no-instance
		// branch below instead of stopping startup.
		try {
			databaseInfo = managementEntityService.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
		} catch (NGFWApplicationException e) {
			LOGGER.error("Error while retrieving databaseinfo", e);
		}
		if (null != databaseInfo){
			// flag a restored backup that was created on another device
			Optional.ofNullable(databaseInfo.getDeviceSerialNumber()).ifPresent(sn -> {
				if(backupRestoreUtils.wasBackupCreatedOnADifferentDevice()){
					LOGGER.info("Backup restored from other device. Setting the cache value.");
					cache.setKey("restoredFromDifferentDevice", true);
				}
			});
			databaseInfo.setDeviceSerialNumber(serialNumberRepository.getSerialNumber());
			databaseInfo.setSoftwareVersion(softwareVersion);
			databaseInfo.setBuildVersion(swVersion[0]);
			databaseInfo.setSchemaVersion(swVersion[1]);

			/*
			 * An existing flag file means tomcat restarted while the backup db job was running.
			 * The file holds the previous backup state, which is restored below.
			 */
			boolean isBackupInterrupted = false;
			File backupDbFlagFile = new File(backupDbFlagFilePath);
			if (backupDbFlagFile.exists()) {
				isBackupInterrupted = true;
			}

			BackupStateType currentBackupState = databaseInfo.getRestoredFromBackup();

			// Only the two NEW states are changed here. Any other state is kept, although an
			// existing flag file is still deleted below.
			if (currentBackupState == BackupStateType.BACKUP_NEW
					|| currentBackupState == BackupStateType.BACKUP_RESTORED_NEW) {
				if (!isBackupInterrupted) {
					LOGGER.info("Setting Restored from Backup state to 'BACKUP_RESTORED'");
					databaseInfo.setRestoredFromBackup(BackupStateType.BACKUP_RESTORED);
				} else {
					LOGGER.info("tomcat restarted during backup job. Repair DB");
					// The trimmed file text must name a BackupStateType constant exactly, because
					// valueOf throws IllegalArgumentException otherwise. Blank content falls back
					// to NONE.
					String fileContent = IOUtils.readSystemFileAsString(backupDbFlagFilePath);
					fileContent = fileContent.trim();
					BackupStateType previousBackupState;
					if (StringUtils.isEmpty(fileContent)) {
						LOGGER.info("backup DB flag file is empty, setting to NONE");
						previousBackupState = BackupStateType.NONE;
					} else {
						previousBackupState = BackupStateType.valueOf(fileContent);
					}
					databaseInfo.setRestoredFromBackup(previousBackupState);
					LOGGER.info("reset db backup state to {}", previousBackupState.name());
				}
			}
			// delete the flag file once it has been handled
			if (isBackupInterrupted) {
				FileUtil.safeDelete(backupDbFlagFile);
			}

			LOGGER.info("DeviceSerialNumber: " + databaseInfo.getDeviceSerialNumber());
			LOGGER.info("SoftwareVersion: " + databaseInfo.getSoftwareVersion());
			LOGGER.info("BuildVersion: " + databaseInfo.getBuildVersion());
			LOGGER.info("SchemaVersion: " + databaseInfo.getSchemaVersion());

			// Update failures are logged and swallowed, so startup continues, and by this point
			// the flag file has already been deleted.
			try{
				managementEntityRepository.update(DatabaseInfo.class, databaseInfo,param);
				LOGGER.info("DatabaseInfo instance found, entity updated.");
			} catch (Exception e){
				LOGGER.error("Unable to update DatabaseInfo: " + e.getMessage());
			}
		} else {
			LOGGER.info("No DatabaseInfo instance found. Bootstrap will handle creation");
		}
	}

	private void invalidateDeploymentDataCache(){
		this.cache.removeKey("deployment-data");
	}

}
