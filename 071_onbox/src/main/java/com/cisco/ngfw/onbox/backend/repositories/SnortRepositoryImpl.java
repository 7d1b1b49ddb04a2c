/*
 * Tracks the snort version as a single SnortVersion object stored under a fixed UUID in the
 * configuration entity repository, and finds which snort package is installed on the device. The
 * installed package is found by running a Perl selection script with the model number and software
 * version; these are read from the configuration file at imsConfFile when the caller does not
 * supply them. The script must print exactly one line: a package path that exists on disk. The
 * installed version string is cut from that path's file name. The DAQ check compares the daq token
 * in the package names of the deployed and current stored objects.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SnortRepositoryImpl implements SnortRepository {
    /**
     * Path of the configuration file that SystemInformationRepository reads for the software
     * version and model number; both no-argument lookups depend on it.
     */
    @Value("${confFile.location}")
    public String imsConfFile;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private NgfwTemplate template;
    
    /**
     * Matches "daq" followed by one or more digits; find() returns the first such token in a
     * package name, for example "daq12" from "x-daq12-y".
     */
    private final String DAQ_PATTERN="daq[0-9]+";
    

    /**
     * Thirty seconds for the package selection script before executeWithTimeout gives up.
     */
    private static final int CMD_TIMEOUT_MSECS = 30000;

    private static Logger logger = LoggerFactory.getLogger(SnortRepositoryImpl.class);

    @Override
    public String getCurrentSnortVersion(RepositoryParam param) throws ApplicationException {
        // Null here means no SnortVersion object is stored under the fixed UUID, and the method
        // then returns null.
        SnortVersion snortVersion = getSnortVersion(param);
        if (null != snortVersion) {
            return snortVersion.getSnortVersion();
        }
        return null;
    }

    @Override
    public String getDeployedSnortVersion(RepositoryParam param) throws ApplicationException {
        // Reads the deployed copy of the same fixed-UUID object that getSnortVersion reads through
        // getObjectByUuid.
        SnortVersion snortVersion = configurationEntityRepository.getDeployedObjectByUuid(SnortVersion.class, 
                "00000003-0000-0000-0000-000000000003", param);
        if (null != snortVersion) {
            return snortVersion.getSnortVersion();
        }
        return null;
    }

    @Override
    public SnortVersion getSnortVersion(RepositoryParam param) throws ApplicationException {
        return configurationEntityRepository.getObjectByUuid(SnortVersion.class, "00000003-0000-0000-0000-000000000003", param);
    }

    @Override
    public String getInstalledSnortVersion(RepositoryParam param) throws ApplicationException {
        SystemInformation systemInformation = SystemInformationRepository.getSystemInformation(imsConfFile);
        String swVersion = systemInformation.getSoftwareVersion();
        String modelNumber = systemInformation.getModelNumber();
        return getInstalledSnortVersion(swVersion, modelNumber, param);
    }

    @Override
    public String getInstalledSnortVersion(String swVersion, String modelId, RepositoryParam param) throws ApplicationException {
        String snortPath = getSnortPackage(swVersion, modelId);
        // the version is made of the third and fourth dash-separated parts of the package file name
        String[] snortPieces = new File(snortPath).getName().split("-");
        // With fewer than three dashes there is no fourth piece; for example, "snort-2.9" splits
        // into two pieces and throws.
        if (snortPieces.length < 4) {
            logger.error("snort binary doesn't contain version info");
            throw new ApplicationException("VAL.genericException", new String[] { "SNORT Missing Version Info" });
        }

        // For a file name "a-b-2.9.16-1-x.tar", the pieces are a, b, 2.9.16, 1 and x.tar, so the
        // result is "2.9.16-1".
        return snortPieces[2] + "-" + snortPieces[3];
    }

    @Override
    public void setCurrentSnortVersion(String newSnortVersion, String snortPackage, RepositoryParam param) throws ApplicationException {
        SnortVersion snortVersion = getSnortVersion(param);
        // With no stored object, one is created with both values as given, even if either is null.
        if (null == snortVersion) {
            snortVersion = new SnortVersion();
            snortVersion.setUuid("00000003-0000-0000-0000-000000000003");
            snortVersion.setSnortVersion(newSnortVersion);
            snortVersion.setSnortPackage(snortPackage);
            configurationEntityRepository.create(SnortVersion.class, snortVersion, param);
            logger.info("Created SnortVersion object: " + newSnortVersion);
        } else if (null != newSnortVersion && !newSnortVersion.equals(snortVersion.getSnortVersion())) {
            snortVersion.setSnortVersion(newSnortVersion);
            snortVersion.setSnortPackage(snortPackage);
            configurationEntityRepository.update(SnortVersion.class, snortVersion, param);
            logger.info("Updated SnortVersion object: " + newSnortVersion);
        } else if (null != snortPackage && !snortPackage.equals(snortVersion.getSnortPackage())) {
            snortVersion.setSnortPackage(snortPackage);
            configurationEntityRepository.update(SnortVersion.class, snortVersion, param);
            logger.info("Updated SnortVersion object's snort package: " + snortPackage);
        } else {
            logger.info("Attempting to re-set the snort version ignored. Version:" + newSnortVersion);
        }
    }

    @Override
    public String getSnortPackage() throws ApplicationException {
        SystemInformation systemInformation = SystemInformationRepository.getSystemInformation(imsConfFile);
        String swVersion = systemInformation.getSoftwareVersion();
        String modelNumber = systemInformation.getModelNumber();

        return getSnortPackage(swVersion, modelNumber);
    }
    
    @Override
    public boolean isDaqVersionUpdated(RepositoryParam param) {
    	// True means the DAQ token differs between the deployed and current objects, or that
    	// nothing comparable is deployed.
    	boolean isDaqUpdated = true;
        String deployedDaqVersion = null;
        String installedDaqVersion = null;
    	SnortVersion deployedSnortVersion = configurationEntityRepository.getDeployedObjectByUuid(SnortVersion.class,
                "00000003-0000-0000-0000-000000000003", param);
    	SnortVersion installedSnortVersion = configurationEntityRepository.getObjectByUuid(SnortVersion.class, "00000003-0000-0000-0000-000000000003", param);
    	logger.info("Deployed SnortVersion :- "+deployedSnortVersion);
    	logger.info("Installed SnortVersion :- "+installedSnortVersion);
    	// With no current object, there is nothing to deploy, so no DAQ update is reported.
    	if(installedSnortVersion == null) {
    		return false;
    	}
    	// If there is a current object but nothing deployed, the DAQ counts as updated.
    	if(deployedSnortVersion == null) {
    		return true;
    	}
    	
	    	Pattern dpattern = Pattern.compile(DAQ_PATTERN);
	        // A null package on the deployed object is matched as an empty name, so no token is
	        // found.
	        Matcher dmatcher = dpattern.matcher(deployedSnortVersion.getSnortPackage() == null ? "" : deployedSnortVersion.getSnortPackage());
	        if(dmatcher.find()) {
	        	deployedDaqVersion = dmatcher.group();
	        }
	        
	    	Pattern ipattern = Pattern.compile(DAQ_PATTERN);
	        Matcher imatcher = ipattern.matcher(installedSnortVersion.getSnortPackage() == null ? "" : installedSnortVersion.getSnortPackage());
	        if(imatcher.find()) {
	        	installedDaqVersion = imatcher.group();
	        }
	        
	        // A current package without a daq token is never reported as an update, whatever is
	        // deployed.
	        if(installedDaqVersion == null) {
	        	return false;
	        }
	        
	        // The current package has a token but the deployed one does not, so this counts as a
	        // change.
	        if(deployedDaqVersion == null) {
	    		return true;
	    	} 
	         
	        // The tokens are compared as strings. For example, "daq3" against "daq3" gives false,
	        // and "daq3" against "daq12" gives true.
	        if(deployedDaqVersion.equals(installedDaqVersion)) {
	        	isDaqUpdated = false;
	        }
        
		return isDaqUpdated;
    }

    /**
     * This method finds the appropriate snort package for the given software version and model.
     */
    @Override
    public String getSnortPackage(String swVersion, String modelId) throws ApplicationException {
        String perlInterpreter = Utils.relocateFile("/usr/bin/perl");
        String chooseSnort = Utils.relocateFile("/usr/local/sf/bin/choose-snort.pl");
        // The model and version are joined directly to their flags, so model "75" becomes the
        // single argument "-m75".
        String[] snortCommand = new String[] { perlInterpreter, chooseSnort, "-m" + modelId, "-V" + swVersion };

        ProcessResponse response = processTaskHelper.executeWithTimeout(snortCommand, CMD_TIMEOUT_MSECS, false);
        // Zero or several output lines are both treated as failure. Only the single line is used
        // as the package path.
        if (1 != response.getResult().size()) {
            logger.error("Failed to query snort version " + response.getResult().size());
            throw new ApplicationException("VAL.genericException", new String[] { "SNORT Version" });
        }

        String snortPath = response.getResult().get(0);
        logger.debug("Retrieved SNORT Path:" + snortPath);

        File snortFile = new File(snortPath);

        // The script's answer is accepted only if the file exists, so a stale path fails with
        // diskFileNotFound rather than being returned.
        if (!snortFile.exists()) {
            logger.error("Unable to find snort package:" + snortPath);
            throw new ApplicationException("VAL.diskFileNotFound");
        }
        return snortPath;
    }

}
