/*
 * Generates the Lina CLI lines for a deployment and writes them out, recording each result in the
 * shared deployment context. execute first decides whether delta mode must give way to a full CLI,
 * then generates the lines inside an explicit transaction and flags whether anything is to be sent
 * to Lina. It then stores the checksum returned by clearRsaKeysAndUpdateCheckSum and writes the
 * lines through two writers, keeping the table entry returned by the first. Order matters:
 * generation reads the delta flag set just before it, and both writers read the runtime stored in
 * the context.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliGenerator;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.deploy.LinaCliFileWriter;
import com.cisco.ngfw.onbox.deploy.LinaDbTablePopulator;
import com.cisco.ngfw.onbox.deploy.LinaDeployCliFileWriter;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LinaExportTask extends DeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(LinaExportTask.class);

    @Autowired
    private DeltaCliGenerator deltaCliGenerator;
    @Autowired
    protected LinaCliFileWriter linaCliFileWriter;
    @Autowired
    protected LinaDeployCliFileWriter linaDeployCliFileWriter;
    @Autowired
    protected LinaDbTablePopulator linaDbTablePopulator;

    @Autowired
    protected DeploymentUtils deploymentUtils;

    @Override
    public void execute() throws DeploymentException {

        logger.info("inside lina Export task");

        boolean shouldForceFullCli = deltaCliGenerator.shouldForceFullCli(context.getDeployEntriesInspectResult());
        // The flag is only ever switched off here, never on, so an earlier false stays false.
        if (shouldForceFullCli) {
            context.setDeltaDeployment(false);
        }
        context.setDeltaCliRuntime(generateLinaCliLines());
        // If there is no CLI lines, there is nothing to deploy to lina
        context.setDeployToLina(context.getDeltaCliRuntime().getCliLines().size() > 0);
        context.setLinaChecksumBeforeDeployment(deploymentUtils.clearRsaKeysAndUpdateCheckSum(context));

        LinaFileDeploymentTableEntry cliFileDeployEntry = linaDeployCliFileWriter.writeLinaCliLinesToFile(context
                .getDeploymentStatus(), context.getDeltaCliRuntime());
        context.setCliFileDeployEntry(cliFileDeployEntry);
        // This writer gets the same status and runtime as the one above; its return value is not
        // kept.
        linaCliFileWriter.writeLinaCliLinesToFile(context.getDeploymentStatus(), context.getDeltaCliRuntime());
        logger.info("Successfully wrote delta cli lines to lina file");
        logger.info("DeploydbLocation: " + context.getDeployDbLocation());
    }

    public DeltaCliRuntime generateLinaCliLines() {

        // One-element holder: it is assigned inside the try and read after it, and stays null only
        // if the generator returns null.
        final DeltaCliRuntime[] cliRuntime = {null};

        // The transaction uses default settings from the inherited txManager; it is committed
        // after generation succeeds, or rolled back when generation throws.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());

        try {
            // Passes null as the second argument, plus the context's delta flag, which execute may
            // have just cleared.
            cliRuntime[0] = deltaCliGenerator.generateCliLinesAndGetRuntime(context.getDeployEntriesInspectResult(), null, getContext()
                    .isDeltaDeployment());
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            // The original exception is rethrown unchanged after rollback, so callers see the
            // generator's failure directly.
            throw e;
        }

        return cliRuntime[0];
    }


}
