/*
 * Builds a CliDeploymentError view for one deployment status. getEnity loads the DeploymentStatus
 * in its own short transaction through getDeploymentStatus and takes the first error entry from
 * its stored CLI error message with parseForErrorEntry. It then asks LinaCliFileReader for the CLI
 * file of that uuid, aimed at the error line, and copies the file's lines, target line index and,
 * when a block was found, the block details into the result. A missing status or an unreadable
 * file ends in an NGFWApplicationException with a message key. A status without an error still
 * yields a result, with an empty message.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.common.LinaCliCommandFileWriter;
import com.cisco.ngfw.onbox.deploy.LinaCliFileReader;
import com.cisco.ngfw.onbox.deploy.LinaErrorMessageParser;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CliDeploymentError;
import com.cisco.ngfw.onbox.models.DeploymentStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class CliDeploymentErrorService {

    @Autowired
    LinaCliFileReader linaCliFileReader;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected PlatformTransactionManager txManager;

    private static Logger logger = LoggerFactory.getLogger(CliDeploymentErrorService.class);

    /**
     * The uuid fills both uuid and deploymentStatusUuid, so the result is keyed by the status it
     * describes. A null from getDeploymentStatus covers both an absent row and a failed lookup.
     */
    public CliDeploymentError getEnity(String uuid) throws NGFWApplicationException {
        logger.info("Getting lina cli deployment error.");
        DeploymentStatus deploymentStatus = getDeploymentStatus(uuid);
        if (deploymentStatus == null) {
            logger.error("Could not find Deployment Status for " + uuid);
            throw new NGFWApplicationException(new ApplicationException("LINACLI.couldNotFindStatus", new String[]{uuid}));
        }

        LinaErrorMessageParser.LinaErrorInfoEntry errorEntry = null;
        // Null and empty messages skip parsing and leave errorEntry null. The message is trimmed
        // before parsing, so surrounding whitespace never reaches the parser.
        if (deploymentStatus.getCliErrorMessage() != null && deploymentStatus.getCliErrorMessage().length() > 0) {
            errorEntry = parseForErrorEntry(deploymentStatus.getCliErrorMessage().trim());
            if (errorEntry == null) {
                logger.info("The requested deployment status id is not a failed lina deploy-{}, message= {}", uuid, deploymentStatus.getCliErrorMessage());
            } else {
                logger.info("Error line ID={}, error-message={}", errorEntry.getId(), errorEntry.getMessage());
            }
        } else {
            logger.info("The requested deployment status id is not a failed lina deploy: " + uuid);
        }

        CliDeploymentError cliDeploymentError = new CliDeploymentError();
        cliDeploymentError.setUuid(uuid);
        cliDeploymentError.setDeploymentStatusUuid(uuid);

        try {
            // Without an error entry the reader is passed -1 in place of a parsed line id.
            LinaCliFileReader.CliFileInfo cliFileInfo = linaCliFileReader.readFile(uuid, errorEntry == null ? -1 : errorEntry.getId());

            // The message is empty rather than null when no error entry was found or the entry had
            // no message.
            String msg = (errorEntry == null || errorEntry.getMessage() == null) ? "" : errorEntry.getMessage().trim();
            cliDeploymentError.setCliErrorMessage(msg);

            // Block fields stay unset unless the reader found a block end. All of them except the
            // end index come from the block's start line.
            if (cliFileInfo.getBlockEndLineInfo() != null) {
                cliDeploymentError.setBlockType(cliFileInfo.getBlockStartLineInfo().getType());
                cliDeploymentError.setBlockUuid(cliFileInfo.getBlockStartLineInfo().getUuid());
                cliDeploymentError.setNegateLine(cliFileInfo.getBlockStartLineInfo().isNegateLine());
                cliDeploymentError.setBlockStartLineId(cliFileInfo.getBlockStartLineIndex());
                cliDeploymentError.setBlockEndLineId(cliFileInfo.getBlockEndLineIndex());
            }

            cliDeploymentError.setCliLines(cliFileInfo.getCliLines());
            cliDeploymentError.setErrorLineId(cliFileInfo.getTargetLineIndex());
            return cliDeploymentError;
        } catch (LinaCliFileReader.CliFileNotFoundException | LinaCliFileReader.CliFileReadException e) {
            logger.info("Could not parse lina cli file: " + e.getMessage());
            throw new NGFWApplicationException(new ApplicationException("LINACLI.couldNotFindFile",
                    new String[]{LinaCliCommandFileWriter.getMaskedCliFileSimpleName(uuid)}));
        }
    }

    /**
     * Runs the lookup in its own transaction from txManager and commits it on success. Any
     * exception is logged and rolled back and gives a null return, which getEnity reports as
     * couldNotFindStatus.
     */
    private DeploymentStatus getDeploymentStatus(String uuid) {
        DeploymentStatus deploymentStatus = null;

        final TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());

        try {
            logger.debug("Starting a transaction before setting deployment status");
            RepositoryParam param = new RepositoryParam().userName("");
            deploymentStatus = managementEntityRepository.getObjectByUuid(DeploymentStatus.class, uuid, param);

            txManager.commit(txStatus);

        } catch (Exception e) {
            txManager.rollback(txStatus);
            logger.error("Error finding DeploymentStatus with uuid " + uuid, e);
        }

        return deploymentStatus;
    }

    /**
     * Returns the first entry, in parser order, whose isError is true, or null when no entry is an
     * error.
     */
    private LinaErrorMessageParser.LinaErrorInfoEntry parseForErrorEntry(String msg) {
        List<LinaErrorMessageParser.LinaErrorInfoEntry> infoEntries = LinaErrorMessageParser.getLinaErrorInfoEntries(msg);
        for (LinaErrorMessageParser.LinaErrorInfoEntry entry : infoEntries) {
            if (entry.isError()) return entry;
        }
        return null;
    }
}
