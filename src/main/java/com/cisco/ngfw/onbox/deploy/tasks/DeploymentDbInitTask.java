package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.DeployInitDbWrapper;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deployment.handlers.DeploymentSnortDataHandler;
import com.cisco.ngfw.onbox.deployment.sqlite.PolicyObjectMapResolver;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * This task initializes the deployment database by copying the deploying tables into a new staged
 * sqlite file in the deploy archive directory and resolving the policy object mapping.
 * <p>
 * For lina-only deployments without snort objects, the DB file initialized earlier is reused.
 */
@Component
public class DeploymentDbInitTask extends FTDDeploymentTask {

    private final PolicyObjectMapResolver policyObjectMapResolver;

    private final DeploymentSnortDataHandler deploymentSnortDataHandler;

    @Value("${cisco.deploy.db.snort.filename}")
    private String sqliteFileName;

    @Lazy
    @Autowired
    public DeploymentDbInitTask(final PolicyObjectMapResolver policyObjectMapResolver, final DeploymentSnortDataHandler deploymentSnortDataHandler) {
        this.policyObjectMapResolver = policyObjectMapResolver;
        this.deploymentSnortDataHandler = deploymentSnortDataHandler;
    }

    @Override
    protected void execute() {
        // Lina-only deployments without snort objects keep the deploy DB location already set on
        // the context, so no new file is created and the staged file is left untouched.
        if(DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            logger.info("Lina-only deployment is triggered, skipping DeploymentDbInitTask task and reusing the DB file initialized in LinaOnlyExportTask: {}",
                    context.getDeployDbLocation());
            return;
        }

        // create a file
        String exportDb = createEmptySqliteFile();

        // copy current configuration tables to a sqlite file
        DeployInitDbWrapper deployInitDbWrapper = deploymentSnortDataHandler.copyDeployingTablesToStagedFile(exportDb);

        // resolve policy objects mapping
        resolvePolicyObjectMapping(deployInitDbWrapper);

        // The context location is only updated after the copy and the mapping succeed, so a
        // failure in either leaves the previous location on the context.
        logger.info("Created initial export file for deployment: " + exportDb);

        context.setDeployDbLocation(exportDb);
    }

    /**
     * Resolves the mapping against the staged file just filled, using the deployment parameters
     * from the context; it must run after the tables are copied.
     */
    private void resolvePolicyObjectMapping(final DeployInitDbWrapper deployInitDbWrapper) {
        policyObjectMapResolver.resolve(deployInitDbWrapper, context.getParam());
    }

    /**
     * prepares the location of a new empty sqlite file to export onboard configuration data during deployment
     *
     * @return absolute path of the file
     */
    private String createEmptySqliteFile() {
        // Only a path is prepared here; no file is created, and the copy step is expected to
        // create it at this path.
        File parentDir = new File(deployArchiveDir);
        if (!parentDir.exists()) {
            logger.info("Creating parent directory: {}", parentDir.getPath());
            // The mkdirs result is not checked, so a directory that cannot be created only shows
            // up as a failure when the file is written.
            parentDir.mkdirs();
        }
        File fileObj = new File(parentDir, sqliteFileName);
        // delete existing sqlite file if already exists
        if (fileObj.exists()) {
            logger.info("Deleting file before exporting data: {}", fileObj.getAbsolutePath());
            // A leftover file with the same name is removed so stale tables from an earlier run
            // are not mixed into this export; the delete result is not checked.
            fileObj.delete();
        }

        return fileObj.getAbsolutePath();
    }
}
