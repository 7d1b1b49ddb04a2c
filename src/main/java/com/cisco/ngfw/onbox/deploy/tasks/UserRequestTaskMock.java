/*
 * Replaces the PJB user request with local file copies. It requires the given export database to
 * exist, recreates copies named neo4jexport-policy.db and policy_deployment.db in the directory
 * injected from cisco.deploy.db.location, and returns the absolute path of the
 * policy_deployment.db copy.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Value;

public class UserRequestTaskMock extends UserRequestTask
{

    protected static String NEO_EXPORT_POLICY_DB = "neo4jexport-policy.db";
    protected static String POLICY_DEPLOYMENT_DB = "policy_deployment.db";

    @Value("${cisco.deploy.db.location}")
    public String deployDbPath;


    public UserRequestTaskMock(
        final PJBCommunicator pjbCommunicator,
        final NextDeploymentConfigurator deploymentConfigurator)
    {
        super(pjbCommunicator, deploymentConfigurator);

    }
    @Override
    public String triggerUserRequest(String ngfwOnBoxExportDb)
    {
        // mocking the userRequest task: copies the db files instead of calling PJB
        logger.info("triggerUserRequest() - Called with input ngfwOnBoxExportDb:" + ngfwOnBoxExportDb);

        File deployInitSqliteDbfile = new File(ngfwOnBoxExportDb);
        if (!deployInitSqliteDbfile.exists()) {
            // Unlike the parent, a missing input raises IllegalStateException rather than
            // DeploymentException.
            throw new IllegalStateException("Java export file is not found: " + deployInitSqliteDbfile.getAbsolutePath());
        }
        File dir = new File(deployDbPath);

        dir.mkdirs();

        // copy ngfwOnBoxExportDb into deployDbPath as
        // neo4jexport-policy.db, policy_deployment.db
        File targetFile = new File(dir, NEO_EXPORT_POLICY_DB);
        // Files.copy without a replace option fails when the target exists, so any leftover copies
        // are deleted first.
        if (targetFile.exists())
        {
            targetFile.delete();
        }
        File finalDeployFile = new File(dir, POLICY_DEPLOYMENT_DB);
        if (finalDeployFile.exists())
        {
            finalDeployFile.delete();
        }

        try
        {
            Files.copy(deployInitSqliteDbfile.toPath(), targetFile.toPath());
            logger.info("Copying contents from: {}, to: {}", deployInitSqliteDbfile, targetFile);
            // The second copy is made from the first one, so the order of the two copies matters.
            Files.copy(targetFile.toPath(), finalDeployFile.toPath());
            logger.info("Copying contents from: {}, to: {}", targetFile, finalDeployFile);
        }
        catch (IOException e)
        {
            // Copy failures are only logged, and the path below is returned whether or not the
            // file was written.
            logger.error("Failed to copy file", e);
            logger.error("Path: {}", targetFile.getAbsolutePath());
        }
        return finalDeployFile.getAbsolutePath();
    }
}
