/*
 * Chooses which remote-access VPN disk files go into the deployment archive and where each one
 * sits inside it. addDeploymentArchiveDecisionParams copies two flags from the deployment context
 * into the shared decision map. retrieveDeploymentArchiveFiles later reads those flags, plus an
 * rsync_allowed flag, to decide whether to pack at all. When it packs, it builds a set of wanted
 * file names from the repository's disk file objects and AnyConnect profiles. It then walks the
 * configured disk file directory and maps each file whose name is in that set to a path in the
 * archive.
 */
package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 *
 * PackageInfo: This is how we get the path to the diskfile location which we add to deployment archive 
 *
 */
@Component
public class RavpnDiskfilesDeploymentInfo implements CreateDeploymentArchiveInfo {

    private static final Logger logger = LoggerFactory.getLogger(RavpnDiskfilesDeploymentInfo.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Prefix for each packed file's archive path; the file name is appended with no separator
     * added, so the value needs its own trailing separator if it names a directory.
     */
    @Value("${DiskFileObject.deploy.relativeLocation}")
    public String relativeDiskfileDeployDir;

    /**
     * Directory scanned for disk files; packing is skipped if this path is missing or is not a
     * directory.
     */
    @Value("${DiskFileObject.location}")
    public String diskFileRootDir;

    @Override
    public void addDeploymentArchiveDecisionParams(final Map<String, Boolean> decisionParams,
                                                   final FTDDeploymentContext deploymentContext) {
        // Both flags are always set here, so if this method runs first on the map, the
        // getOrDefault fallbacks in retrieveDeploymentArchiveFiles never take effect for these two
        // keys.
        decisionParams.put("add_ravpn_files", deploymentContext.isPackDiskFiles());
        decisionParams.put("is_lina_only_deployment", deploymentContext.isLinaOnlyDeployment());
    }

    @Override
    public Map<File, String> retrieveDeploymentArchiveFiles(final Map<String, Boolean> decisionParams, final File dbFile) {

        // Maps each local file to its path inside the archive; it stays empty whenever nothing is
        // packed.
        Map<File, String> fileMap = new HashMap<File, String> (1);

        // Packing is skipped only when rsync is allowed and the deployment is not lina-only, so a
        // lina-only deployment still packs with rsync allowed; a missing key counts as false in
        // both checks.
        if(!decisionParams.getOrDefault("is_lina_only_deployment",false) 
           && decisionParams.getOrDefault("rsync_allowed",false)) {
            logger.debug("intentionally leaving vdb, modules, diskfiles out for rsyncing");
        }else {
        
	        File diskFilesDirectory = new File(diskFileRootDir);
	
	        /*
	         * Pack diskfiles only if requested and the disk files directory exists.
	         *
	         * We also add anyconnect default client profiles with the name uuid-default.xml
	         */
	        if (decisionParams.getOrDefault("add_ravpn_files", true)
	                && diskFilesDirectory.exists() && diskFilesDirectory.isDirectory()) {
	
	            logger.info("packing diskfiles into deploy archive");
	
	            /*
	             * Make the repository query
	             */
	            RepositoryParam param = new RepositoryParam().userName("").numRefLevels(1);
	            Collection<DiskFileObject> diskFilesInPlay = configurationEntityRepository.getAllObjectsOfType(DiskFileObject.class, param);
	
	            /*
	             *  Get names of diskfiles in deploying state that are not being deleted
	             */
	            Set<String> diskFileNames = new HashSet<String>();
	            if (null != diskFilesInPlay && !diskFilesInPlay.isEmpty()) {
	                for (DiskFileObject diskFileObject : diskFilesInPlay) {
	                    // The delete check runs first, so an object whose predecessor action is
	                    // DEL is skipped even when its own state is DEPLOYING.
	                    if (null != diskFileObject.getPredecessor() && ActionType.DEL.equals(diskFileObject.getPredecessor().getAction())) {
	                        logger.debug("skipping file name " + diskFileObject.getDiskFileName()
	                                + " because it is being deleted");
	                    } else if (ObjectState.DEPLOYING.equals(diskFileObject.getObjectState())) {
	                        logger.debug("adding file name " + diskFileObject.getDiskFileName());
	                        diskFileNames.add(diskFileObject.getDiskFileName());
	                    } else {
	                        logger.debug("skipping file name " + diskFileObject.getDiskFileName() + " because not deploying state");
	                    }
	                }
	            } else {
	                logger.info("disk files directory exists but we have no diskfile objects");
	            }
	
	            /*
	             * Add anyconnect default client profile xml files if we have anyconnect profiles
	             */
	            Collection<AnyConnectProfile> anyConnectProfiles = configurationEntityRepository.getAllObjectsOfType(AnyConnectProfile.class,
	                    param);
	
	            if (null != anyConnectProfiles && !anyConnectProfiles.isEmpty()) {
	                for (AnyConnectProfile profile : anyConnectProfiles) {
	                    // A profile with UUID abc yields the wanted name abc-default.xml; the set
	                    // drops a name that is already present.
	                    String acProfileFileName = profile.getUuid() + "-default.xml";
	                    logger.debug("adding ac default profile file name " + acProfileFileName);
	                    diskFileNames.add(acProfileFileName);
	                }
	            } else {
	                logger.info("no anyconnect profiles, so no default client profile xmls");
	            }
	
	            if (!diskFileNames.isEmpty()) {
	                /*
	                 * List files in the disk files directory and only add the ones we are interested in, with their relative location
	                 * in the deployment archive 
	                 */
	                File[] diskFiles = diskFilesDirectory.listFiles();
	                // Only names in the wanted set are packed; any other file stays on disk and is
	                // only logged as a warning.
	                for (File diskFile : diskFiles) {
	                    if (diskFileNames.contains(diskFile.getName())) {
	                        logger.debug("adding " + diskFile.getName() + " to deployment archive");
	                        // For a file x.xml and a prefix p/, the archive path is p/x.xml.
	                        fileMap.put(diskFile, relativeDiskfileDeployDir + diskFile.getName());
	                    } else {
	                        logger.warn("disk file " + diskFile.getName() + " exists but has no corresponding object, will be cleaned up at the end of deployment");
	                    }
	                }
	            }
	        } else {
	            logger.info("no diskfiles to pack, copying to archive location");
	        }
        }
        return fileMap;
    }
}
