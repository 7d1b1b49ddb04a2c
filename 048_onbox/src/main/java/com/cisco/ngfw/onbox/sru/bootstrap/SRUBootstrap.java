/*
 * Runs at bootstrap to make sure an IntrusionSettings entity exists, delete leftover "modules"
 * directories and .tgz archives from the deploy packages directory, and then start one SRU
 * database update of a chosen type. A full bootstrap goes straight to a FRESH_INSTALL update. A
 * delta bootstrap first removes the system-defined AIM_SERVERS group and its members, then
 * compares the stored SRUVersion with the newest package found, the software version and the snort
 * state to pick FORCED_UPGRADE, SNORT_UPGRADED or SRU_UPDATE. Settings creation and package
 * cleanup always run before any update call.
 */
package com.cisco.ngfw.onbox.sru.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.sru.service.SRUDBUpdateService;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SRUBootstrap extends EntityBootstrap {

	private static Logger logger = LoggerFactory.getLogger(SRUBootstrap.class);

	/**
	 * Path given to SystemInformationRepository.getSystemInformation during a delta bootstrap to
	 * read the software version.
	 */
	@Value("${confFile.location}")
	public String imsConfFile;

	@Autowired
	public ConfigurationEntityRepository configurationEntityRepository;

	@Autowired
	public ConfigurationEntityService configurationEntityService;

	@Autowired
	SystemInformationRepository systemInformationRepository;

	@Autowired
	public SRUDBUpdateService sruDbUpdateService;

	/**
	 * A null or blank value turns off the modules package cleanup; otherwise the path goes through
	 * Utils.relocateFile before it is listed.
	 */
	@Value("${deploy.packages.location}")
	public String deployPackagesDirectory;

	public SRUBootstrap() {
		super();
	}

	/**
	 * When deltaBootstrap is false, exactly one update runs, as FRESH_INSTALL; when it is true,
	 * exactly one of the three other update types runs, chosen by the checks below.
	 */
	public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

		// One param with an empty user name and fromClientRequest(false) is reused for every
		// repository call in this method.
		ServiceParam serviceParam = new ServiceParam();
		serviceParam = (ServiceParam) serviceParam.userName("");
		serviceParam = (ServiceParam) serviceParam.fromClientRequest(false);
		EntityList<IntrusionSettings> settingsList = this.configurationEntityRepository.getAll(IntrusionSettings.class,
				(RepositoryParam) serviceParam);
		// Only creates the default when no IntrusionSettings exist, so repeated bootstraps never
		// add a second one and leave an existing one untouched.
		if (settingsList.getCount() == 0) {
			IntrusionSettings intrusionSettings = new IntrusionSettings();
			intrusionSettings.setName("Intrusion-Settings");
			logger.info("Creating default intrusionSettings");
			this.configurationEntityRepository.create(IntrusionSettings.class, intrusionSettings,
					(RepositoryParam) serviceParam);
		} else {
			logger.info("Default intrusionSettings already exists");
		}
		// Runs on both the full and the delta path, before any update is started.
		this.cleanUpSRUModulesPackage();

		if (!deltaBootstrap) {
			sruDbUpdateService.update(SRUUpdateType.FRESH_INSTALL, null);
		} else {
			cleanUpAbandonedAIMServers();
			SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
			// Looks up the stored SRUVersion by a fixed UUID; its version string is compared with
			// the newest package below.
			SRUVersion sruVersion = (SRUVersion) configurationEntityRepository.getObjectByUuid(SRUVersion.class,
					"00000003-0000-0000-0000-000000000001", (RepositoryParam) serviceParam);
			// sruUnpackerData is handed to this call and read afterwards through getSruVersion in
			// the second check.
			sruDbUpdateService.findNewestSRUPackage(sruVersion.getSruVersion(), sruUnpackerData,
					SRUUpdateType.FORCED_UPGRADE);
			// check if SRU, or snort, has changed/upgraded
			SystemInformation systemInformation = SystemInformationRepository.getSystemInformation(imsConfFile);
			String swVersion = systemInformation.getSoftwareVersion();
			// Checks run in this order and the first match wins, so a software version such as
			// "6.4.0-53" forces an upgrade even when the stored and packaged rule versions are
			// equal.
			if (swVersion.startsWith("6.4.0-")) {
				logger.info("Upgrade to 6.4.0 detected, we're forcing an update of all the rules");
				sruDbUpdateService.update(SRUUpdateType.FORCED_UPGRADE, null);
			} else if (!sruVersion.getSruVersion().equals(sruUnpackerData.getSruVersion()) &&
					(Utils.versionCompare(sruVersion.getSruVersion(), sruUnpackerData.getSruVersion()) > 0)) {
				// Reached only when the stored and packaged versions differ and
				// versionCompare(stored, packaged) returns a positive number.
				logger.error("Unable to find properly installed Rule Update package, so doing forced update of newest available package");
				sruDbUpdateService.update(SRUUpdateType.FORCED_UPGRADE, null);
			} else if (sruDbUpdateService.isSnortUpdated()) {
				// snort was upgraded, update the rules for the new snort version
				sruDbUpdateService.update(SRUUpdateType.SNORT_UPGRADED, null);
			} else {
				// default operation, regular rule update
				sruDbUpdateService.update(SRUUpdateType.SRU_UPDATE, null);
			}
		}
	}

	/**
	 * Deletes entries directly in the deploy packages directory whose names start with "modules":
	 * any such directory, and regular files whose extension is exactly "tgz". For example
	 * "modules-2.tgz" and the directory "modules_old" are removed, while "modules.tar" and
	 * "sru.tgz" are kept.
	 */
	private void cleanUpSRUModulesPackage() {
		if (null != deployPackagesDirectory && deployPackagesDirectory.trim().length() != 0) {
			File deployPackagesDirectoryFile = new File(Utils.relocateFile(deployPackagesDirectory));
			File[] candidateFiles = deployPackagesDirectoryFile.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read, so there
			// is nothing to clean.
			if (candidateFiles == null) {
				return;
			}
			for (File candidateFile : candidateFiles) {
				String filename = candidateFile.getName();
				if (filename.startsWith("modules") && candidateFile.isDirectory()) {
					logger.info("Directory to be deleted is " + candidateFile.getAbsolutePath());
					// deleteQuietly swallows errors, so the exists() check afterwards is the only
					// way a failed delete is noticed; it is logged and the loop goes on.
					FileUtils.deleteQuietly(candidateFile);
					if (candidateFile.exists()) {
						logger.error("Could not delete the directory " + candidateFile.getAbsolutePath());
					}

				} else if (filename.startsWith("modules") && candidateFile.isFile()
						&& "tgz".equals(Files.getFileExtension(candidateFile.getAbsolutePath()))) {
					logger.info("File to be deleted is " + candidateFile.getAbsolutePath());
					FileUtils.deleteQuietly(candidateFile);
					if (candidateFile.exists()) {
						logger.error("Could not delete the file " + candidateFile.getAbsolutePath());
					}
				}

			}
		}
	}

	/**
	 * Removes the AIM_SERVERS group only when it exists and is system-defined, so a user-defined
	 * group of that name is left alone. The group is deleted first and then each of its members;
	 * every failed delete is logged at info level and does not stop the rest.
	 */
	public void cleanUpAbandonedAIMServers() {
		ServiceParam param = new ServiceParam();
		param = (ServiceParam) param.numRefLevels(2);
		param.fromClientRequest(false);
		// Search for the system-defined AIM_SERVERS group
		NetworkObjectGroup aimPog = (NetworkObjectGroup) (Object) configurationEntityRepository.getObjectByName(
				NetworkObjectGroup.class, "AIM_SERVERS", (RepositoryParam) param);
		if (aimPog != null && aimPog.getIsSystemDefined()) {
			try {
				configurationEntityService.delete(NetworkObjectGroup.class, aimPog.getUuid(), param);
			} catch (NGFWApplicationException nae) {
				logger.info("Unsuccessfully attempted to remove AIM_SERVER Group");
			}
			// Members come from the group object already loaded above, so the loop still has them
			// after the group itself is deleted.
			for (NetworkObjectBase aimNo : aimPog.getNetworkObjects()) {
				try {
					configurationEntityService.delete(NetworkObjectBase.class, aimNo.getUuid(), param);
				} catch (NGFWApplicationException nae) {
					logger.info("Unsuccessfully attempted to remove AIM_SERVER " + aimNo.getName());
				}
			}
		}
	}
}
