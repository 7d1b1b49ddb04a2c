package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.services.ExportServiceUtil;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.IPSRuleClassification;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.ExportImportUtils;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HAExportServiceUtil extends ExportServiceUtil {

	private static Logger logger = LoggerFactory.getLogger(HAExportServiceUtil.class);

	@Value("${haSync.location}")
	String haSyncFile;

	@Value("${haSync.filesToBundle.location}")
	public String filesToBundleLocation;

	@Autowired
	private HADeployMetaDataUtils haDeployMetaDataUtils;

	@Autowired
	ExportImportUtils exportImportUtils;

	/**
	 * classes that do not need to be exported
	 */
	public static final Set<Class> haClassesThatPersistExport = new HashSet<>(Arrays.asList(
			ManagementIP.class,
			DeviceHostname.class,
			JobHistoryEntity.class,
			JobExecutionImmediate.class,
			DeploymentStatus.class,
			DeploymentInfo.class,
			DeploymentSchedule.class,
			SnortVersion.class, 
			FlowBit.class, 
			IPSRuleClassification.class,
			SRUVersion.class,
			SmartAgentConnection.class,
			SmartAgentStatus.class,
			GeolocationVersion.class
			));

	@Override
	protected String compressExportFile(String tmpFilename, String finalFilename) {
		return exportImportUtils.compressZipFile(tmpFilename, finalFilename);
	}

	@Override
	public void cleanUpExporterFiles(String filename, boolean success) {
		super.cleanUpExporterFiles(filename, success);
		ExportImportUtils exportImportUtils = this.exportImportUtils;
		// Removes the intermediate ".prezip" file left beside the export, whether or not the
		// export succeeded.
		File fp=new File(filename+".prezip");
		if (null != fp && fp.exists())
			FileUtil.safeDelete(fp); 
	}


	@Override
	@ReadLock(timeout = 240000L)
	public long exportConfig(String finalFilename, String exportVersion, ProgressHandler progressHandler, ImporterParam param)
			throws NGFWApplicationException {
		if (finalFilename == null)
			finalFilename=Utils.relocateFile(haSyncFile);
		long returnVal = exportConfigByType(ExportType.EXPORT_TYPE_HA, finalFilename, exportVersion, progressHandler, param);
		// A return value of 0 means success; only then is the checksum written. Any other value is
		// passed on and no checksum file is produced.
		if (returnVal == 0) {
			// Generate a checksum file only if exportConfigByType was successful
			try {			
				File finalFile = new File(finalFilename);
				String md5sumValue = NGFWFileUtils.getMd5Checksum(finalFile);

				logger.debug("Calculated checksum for file:" + finalFile.getName() + ", md5:" + md5sumValue);
				// The checksum is written as "ha_sync.md5" into the bundle directory, so it
				// travels with the sync file.
				File tarChecksumFile = new File(Utils.relocateFile(filesToBundleLocation) + "/" + "ha_sync.md5");
				NGFWFileUtils.writeStringToFile(tarChecksumFile, md5sumValue);
			}catch(IOException ioe) {
				logger.error("Unable to generate checksum file for " + finalFilename);
				throw new ApplicationException("EXPORT.exportFail", new String[] {});

			}

		}
		return returnVal;

	}


	@Override
	protected void encryptExportFile(String tmpFilename, String finalFilename) {
		try {
			File finalFile = new File(finalFilename);
			if (finalFile.exists()) {
				FileUtil.safeDelete(finalFile);
			}
			NGFWFileUtils.moveFile(new File(tmpFilename), finalFile);
		} catch (IOException ioe) {
			logger.error("Unable to copy final destination file");
			throw new ApplicationException("EXPORT.exportFail", new String[] {});
		}
	}

	@Override
	protected long preExportValidation(ExportType exportType,  ProgressHandler progressHandler, ImporterParam param)
			throws NGFWApplicationException {
		// These counts are only logged, in the order committed/deploying/deployed; validation
		// itself is left to the superclass.
		long numberOfDeployingObjs = configurationEntityRepository
				.getCountByState(ConfigEntity.class, ObjectState.DEPLOYING, (RepositoryParam) param);

		long numberOfCommittedObjs = configurationEntityRepository
				.getCountByState(ConfigEntity.class, ObjectState.COMMITTED, (RepositoryParam) param);

		long numberOfDeployedObjs = configurationEntityRepository
				.getCountByState(ConfigEntity.class, ObjectState.DEPLOYED, (RepositoryParam) param);

		logger.info("Processing... Number of User objects in DB:"
				+ numberOfCommittedObjs + "/" + numberOfDeployingObjs + "/"
				+ numberOfDeployedObjs);

		return super.preExportValidation(exportType, progressHandler, param);
	}

	@Override
	protected <T extends ConfigEntity>ConfigEntity modifyConfigEntityPreExport(Class<T> entityClass, ConfigEntity entity) {
		if (entityClass.isAssignableFrom(SRUIntrusionPolicy.class)) {
			// Setting the set of IPSRule to empty list for just HA sync purposes
			// Because we compress after using zip for export,
			// the compression is ineffective for large element hash maps
			((SRUIntrusionPolicy) (Object) entity).setRules(new HashSet<>());			
		}
		return entity;
	}

	@Override
	protected <S extends IdEntity>boolean isNodeExportable(Class<S> entityClass, IdEntity entity) {
		// Matching uses isAssignableFrom, so subclasses of an excluded type are excluded as well.
		for(Class cls:haClassesThatPersistExport)
		{
			if(cls.isAssignableFrom(entityClass)) return false;
		}

		// Only deployed configuration is synced; committed or deploying edits stay on this node.
		if(ConfigEntity.class.isAssignableFrom(entityClass) && 
				(((ConfigEntity) entity).getObjectState() != ObjectState.DEPLOYED ))
			return false;

		return true;

	}

	public File getHADeployMetaData(){
		String metadataFileName = haDeployMetaDataUtils.getHADeployMetadataFilePath();
		haDeployMetaDataUtils.writeHADeployMetadataToFile(metadataFileName);
		File metadataFileToBundle = new File(metadataFileName);
		// Returns null when the metadata file could not be written, so callers must check for it.
		if (metadataFileToBundle.exists()) {
			return metadataFileToBundle;
		} else {
			return null;
		}
	}

	@Override
	public <T extends IdEntity> List<T> findExportCandidates(T startEntity) {
		// The stored procedure collects the subgraph of the start node, skipping excluded labels,
		// and isDelta=false asks for a full export rather than a delta.
		final String exportQueryString = "MATCH (n:IdEntity) WHERE ID(n)={startId} "
				+ "CALL cisco.entity.exportHA(n, {skipLabels}, {isDelta}) YIELD nodes AS subNodes, rels AS subRels "
				+ "CALL cisco.entity.populate(subNodes, 1) YIELD nodes AS nodeBank, rels AS relBank "
				+ "RETURN n, subNodes, subRels, nodeBank, relBank";

		List<String> skipLabels = new ArrayList<>();
		for (Class clz : haClassesThatPersistExport) {
			skipLabels.add(clz.getSimpleName());
		}	
		
		Map<String,Object> parameterMap = new HashMap<String,Object>(1) {{
			put("startId", startEntity.getNodeId());
			put("skipLabels", skipLabels);
			put("isDelta", false);
		}};
		List<T> childNodes = new ArrayList<>();
		Result result = ngfwTemplate.query(exportQueryString, parameterMap);
		// Each iterator() call yields a new iterator, so the check and the read below both look at
		// the first row; no rows or no "subNodes" gives an empty list.
		if (null == result || !result.iterator().hasNext() || null == result.iterator().next().get("subNodes")){
			return childNodes;
		}
		Map<String,Object> resultMap = result.iterator().next();
		childNodes = (List<T>)resultMap.get("subNodes");

		return childNodes;
	}
}
