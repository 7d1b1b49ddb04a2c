package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;

import java.io.File;
import java.util.Map;

/**
 * Each implementation adds its own files to the deployment tar. Keys it never set read as false
 * through getOrDefault.
 */
public interface CreateDeploymentArchiveInfo {

    /**
     * Keys in the decision map that implementations fill in addDeploymentArchiveDecisionParams and
     * read back when listing files.
     */
    public static final String RSYNC_ALLOWED = "rsync_allowed";

    public static final String ADD_FDM_FILES = "add_fdm_files";

    public static final String ADD_RAVPN_FILES = "add_ravpn_files";

    public static final String IS_LINA_ONLY_DEPLOYMENT = "is_lina_only_deployment";

    /**
     * Provides the files that needs to be added to the tar archive 
     * @param generateDeployPackageParams certain params that could help a deployment archive to decide on what files need to be added.
     * @param db       The sqlite file
     * @return a map of files that needs to be added to the archive.
     */
    Map<File, String> retrieveDeploymentArchiveFiles(Map<String, Boolean> generateDeployPackageParams, File db);

    /**
     * Some params before generating the archive in which the implementations needs to consider 
     */
    default void addDeploymentArchiveDecisionParams(Map<String, Boolean> generateDeployPackageParams, FTDDeploymentContext DeploymentContext) {}
}
