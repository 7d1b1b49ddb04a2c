/*
 * Spring component deployment step that, unless the deployment is Lina-only with no Snort objects,
 * ensures the inherited deploy archive directory exists and stores the absolute path of the
 * initial SQLite export file on the shared deployment context. The skip check runs first, so
 * nothing is created or changed when it applies.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StageDirectoryTask extends FTDDeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(StageDirectoryTask.class);

    /**
     * Fixed file name joined under the archive directory, so every run points at the same path.
     */
    protected static final String SQLITE_FILE_NAME = "deploy_init_sqlite.db";

    @Autowired
    protected DeploymentUtils deploymentUtils;

    @Override
    public void execute() throws DeploymentException {
        
        // Lina-only deployments without Snort objects skip this, leaving the deploy db location in
        // the context unchanged.
        if (deploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            logger.info("Skipping execution as isLinaOnlyDeployment is true and there is no snort objects.");
            return;
        }

        String exportDb = createSqliteFile();
        logger.info("Created initial export file for deployment: " + exportDb);
        // Overwrites any earlier deploy db location on the context with the newly built path.
        context.setDeployDbLocation(exportDb);
    }

    /**
     * Only builds the path and makes the directory; the db file itself is created later by the
     * exporter.
     */
    public String createSqliteFile() {
        File parentDir = new File(deployArchiveDir);
        if (!parentDir.exists()) {
            logger.info("Creating parent directory: {}", parentDir.getPath());
            // mkdirs also creates any missing ancestor directories.
            parentDir.mkdirs();
        }
        File fileObj = new File(parentDir, SQLITE_FILE_NAME);
        // If deployArchiveDir is relative, it is resolved against the process working directory,
        // so the context always receives an absolute path.
        String dbFile = fileObj.getAbsolutePath();
        return dbFile;
    }
}
