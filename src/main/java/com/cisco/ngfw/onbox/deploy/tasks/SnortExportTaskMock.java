/*
 * Stands in for the Snort export step by copying the given SQLite export into the configured
 * deploy directory twice, first under the export-policy name and then under the policy-deployment
 * name. It returns the absolute path of the second copy, and its post-generation hook only logs.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class SnortExportTaskMock extends SnortExportTask {

    private static Logger logger = LoggerFactory.getLogger(SnortExportTaskMock.class);

    protected static String NEO_EXPORT_POLICY_DB = "neo4jexport-policy.db";

    protected static String POLICY_DEPLOYMENT_DB = "policy_deployment.db";

    /**
     * Injected Spring property naming the directory that receives both copies.
     */
    @Value("${cisco.deploy.db.location}")
    public String deployDbPath;

    @Override
    public String generateSnortConfigDbFiles(String ngfwOnBoxExportDb){

        logger.info("generateSnortConfigDbFiles() - Called with input ngfwOnBoxExportDb:"+ngfwOnBoxExportDb);
        File deployInitSqliteDbfile = new File(ngfwOnBoxExportDb);

        // A missing input throws before the deploy directory is touched.
        if(!deployInitSqliteDbfile.exists()){
            throw new IllegalStateException("Java export file is not found: "+deployInitSqliteDbfile.getAbsolutePath());
        }
        if (null == context.getDeployDbLocation()){
        }

        File dir = new File(deployDbPath);
        dir.mkdirs();
        File targetFile = new File(dir,NEO_EXPORT_POLICY_DB);
        // Files.copy without options throws FileAlreadyExistsException when the target exists, so
        // old copies are deleted first.
        if(targetFile.exists()){
            targetFile.delete();
        }

        File finalDeployFile = new File(dir,POLICY_DEPLOYMENT_DB);

        if(finalDeployFile.exists()){
            finalDeployFile.delete();
        }

        try {
            Files.copy(deployInitSqliteDbfile.toPath(),targetFile.toPath());
            logger.info("Copying contents from  :"+deployInitSqliteDbfile+" to:"+targetFile);
            // Copies from the first copy, so both outputs match the input.
            Files.copy(targetFile.toPath(),finalDeployFile.toPath());

            logger.info("Copying contents from  :"+targetFile+" to:"+finalDeployFile);
        } catch (IOException e) {
            logger.error("Failed to copy file",e.getMessage());
            logger.error("Path:"+targetFile.getAbsolutePath());
        }

        // Returned even when a copy failed, since the IOException is only logged.
        return finalDeployFile.getAbsolutePath();
    }

    @Override
    public void postGenerateSnortConfigDb(String deployDBLocation) {
        logger.info("mock postGenerateSnortConfigDb() - called");
    }
}
