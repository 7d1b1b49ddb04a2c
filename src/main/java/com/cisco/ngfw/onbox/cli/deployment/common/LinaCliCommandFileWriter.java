/*
 * Writes the deployment's CLI lines to two files: a deploy file holding the decrypted commands and
 * a masked file holding the masked form of the same lines. writeLinaCliLinesToFile first prepares
 * both directories, purging earlier files by name prefix. It then pulls the stream from a newly
 * obtained CliDependencyProcessor and writes each wrapped line to both outputs. It returns a table
 * entry with the deploy file's name, its local path, its path under /mnt/disk0/cd-delta and its
 * MD5 checksum.
 */
package com.cisco.ngfw.onbox.cli.deployment.common;

import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class LinaCliCommandFileWriter {
    private static final String LINA_ROOT_DIR = "/mnt/disk0";
    private static final String CD_DELTA = "cd-delta";
    private static final String FILE_SEP = "/";
    private static final Logger LOGGER = LoggerFactory.getLogger(LinaCliCommandFileWriter.class);
    private static final String DEPLOY_CLI_FILE = "DeltaFile_";
    private static final String MASKED_CLI_FILE = "lina_cli_lines_";

    /**
     * The processor is looked up here rather than injected, so that each write gets a new
     * prototype CliDependencyProcessor.
     */
    private final ApplicationContext applicationContext;

    /**
     * These initializers are replaced by the injected property values when Spring builds the
     * object.
     */
    @Value("${cisco.deploy.clifile.location}")
    protected String deployCliFileDir = "/ngfw/var/cisco/ngfwWebUi/clifile/";
    @Value("${cisco.deploy.cliLines.location}")
    protected String cliLinesDir = "/ngfw/var/cisco/ngfwWebUi/deploy/";
    @Value("${cisco.deploy.cliLines.maxFiles}")
    protected int cliLinesMaxFiles = 3;


    @Autowired
    @Lazy
    LinaCliCommandFileWriter(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public LinaFileDeploymentTableEntry writeLinaCliLinesToFile(String fileUuid, Set<String> excludeUuids,
                                                                boolean deltaDeployment) {
        LOGGER.info("Start writing lina deploy cli to file");
        Stopwatch start = Stopwatch.createStarted();

        // Both names carry fileUuid: the deploy file is DeltaFile_<uuid>.txt, and the masked file
        // is lina_cli_lines_<uuid> with no extension.
        File deployCommandsFile = new File(prepareDeployCliDirectory(),getDeployCliFileSimpleName(fileUuid));
        File maskedCommandsFile = new File(prepareMaskedCliDirectory(), getMaskedCliFileSimpleName(fileUuid));
        String deployCommandsFilePath = deployCommandsFile.getAbsolutePath();
        LOGGER.info("Writing out lina deploy cli file: {}", deployCommandsFilePath);

        // Both files open in append mode. Try-with-resources closes the line writers first,
        // flushing their buffers, and then closes the FileWriters.
        try (FileWriter deployFileWriter = new FileWriter(deployCommandsFilePath, true);
             FileWriter maskedFileWriter = new FileWriter(maskedCommandsFile, true);
             BufferedLineWriter deployCommandsOut = new BufferedLineWriter(deployFileWriter);
             BufferedLineWriter maskedCommandsOut = new BufferedLineWriter(maskedFileWriter)) {
            applicationContext.getBean(CliDependencyProcessor.class)
                    .getCliDeploymentStream(deltaDeployment, excludeUuids).forEach(cw -> {
                // A failed deploy line throws DeploymentException out of forEach, which ends the
                // stream and closes all four resources.
                try {
                    deployCommandsOut.writeLine(cw.getDecryptedLine());
                } catch (IOException e1) {
                    LOGGER.error("Error writing CLI lines to file " + deployCommandsFilePath, e1);
                    e1.printStackTrace();
                    throw new DeploymentException("GENERAL.unknownError", e1);
                }
                // Masked output is best effort: a failed masked line is only logged and the loop
                // continues, so the two files can differ in length.
                try {
                    maskedCommandsOut.writeLine(cw.getMaskedLine());
                } catch (IOException e1) {
                    LOGGER.error("Error writing masked CLI line to file " + maskedCommandsFile.getAbsolutePath(), e1);
                }
            });
            // This count covers deploy-file lines only.
            LOGGER.info("Number of Lina CLI lines written to deploy file: " + deployCommandsOut.getWrittenLineCount());
        } catch (IOException e) {
            throw new DeploymentException("GENERAL.unknownError", e);
        }

        LOGGER.info("Completed writing lina deploy cli to file in {} ms", start.elapsed(TimeUnit.MILLISECONDS));

        // The checksum is computed after the try block, once closing has flushed every buffered
        // line to the deploy file.
        String linaFilePath =  getDisk0DirPath() + FILE_SEP + deployCommandsFile.getName();
        return new LinaFileDeploymentTableEntry(deployCommandsFile.getName(),
                deployCommandsFilePath, linaFilePath, NGFWFileUtils.getMd5Checksum(deployCommandsFile));
    }

    /**
     * Returns /mnt/disk0/cd-delta, the directory that the returned entry's lina path points into.
     */
    public static String getDisk0DirPath() {
        return LINA_ROOT_DIR + FILE_SEP + CD_DELTA;
    }

    public File prepareDeployCliDirectory() {
        File deployCliDirectory = silentlyCreateDirectoryIfNotExists(deployCliFileDir);
        // Deploy files are purged with a count of 0, while the masked directory passes
        // cliLinesMaxFiles - 1 (2 for the default of 3).
        FileUtil.purgeFiles(deployCliDirectory, DEPLOY_CLI_FILE + "*", 0);
        return deployCliDirectory;
    }

    private File prepareMaskedCliDirectory() {
        File maskedCliDirectory = silentlyCreateDirectoryIfNotExists(cliLinesDir);
        FileUtil.purgeFiles(maskedCliDirectory, MASKED_CLI_FILE + "*", cliLinesMaxFiles - 1);
        return maskedCliDirectory;
    }

    private static File silentlyCreateDirectoryIfNotExists(String path) {
        File directory = new File(path);
        // If creating the directory fails, opening the FileWriter later throws IOException, which
        // writeLinaCliLinesToFile rethrows as DeploymentException.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static String getDeployCliFileSimpleName(String deploymentStatusUuid) {
        return String.format("%s%s.txt", DEPLOY_CLI_FILE, deploymentStatusUuid);
    }

    public static String getMaskedCliFileSimpleName(String deploymentStatusUuid) {
        return String.format("%s%s", MASKED_CLI_FILE, deploymentStatusUuid);
    }
}
