/*
 * Writes the Lina CLI command file for an HA deployment inside one transaction and stores the
 * resulting deployment entry on the shared context. execute delegates to exportLinaCliCommands.
 * That method gives the file writer the current deployment's UUID, an empty exclusion set (so no
 * entity is skipped) and the context's delta flag.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.common.LinaCliCommandFileWriter;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class HALinaCliExportTask extends FTDDeploymentTask
{
    private final LinaCliCommandFileWriter linaCliCommandFileWriter;

    @Autowired
    public HALinaCliExportTask(LinaCliCommandFileWriter linaCliCommandFileWriter)
    {
        this.linaCliCommandFileWriter = linaCliCommandFileWriter;
    }

    @Override
    public void execute() throws DeploymentException
    {
        logger.info("HA Lina Export task started");
        LinaFileDeploymentTableEntry deploymentFile = exportLinaCliCommands();
        context.setCliFileDeployEntry(deploymentFile);
        logger.info("Successfully wrote CLI commands for HA configuration to Lina file");
        logger.info("Deployment DB location: " + context.getDeployDbLocation());
    }

    private LinaFileDeploymentTableEntry exportLinaCliCommands()
    {
        // The write runs in a new transaction from the default definition. It is committed only
        // after the writer returns; any exception rolls it back and is rethrown unchanged, so
        // execute never stores an entry from a rolled-back write.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try{
            LinaFileDeploymentTableEntry result = linaCliCommandFileWriter.writeLinaCliLinesToFile(context.getDeploymentStatus().getUuid(),
                    new HashSet<>(),
                    context.isDeltaDeployment());
            txManager.commit(txStatus);
            return result;
        }catch(Exception e){
            txManager.rollback(txStatus);
            throw e;
        }
    }
}
