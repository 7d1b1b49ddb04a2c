/*
 * Writes a deployment's CLI lines to a per-deployment file in a configured directory, one line per
 * entry in dependency order. Lines whose command text appears in the runtime's real-to-masked map
 * are written in masked form. Before writing, older files sharing the name prefix are pruned by
 * modification time so that, with the new file, the configured maximum is not exceeded. Write and
 * close failures are logged rather than thrown.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.SqliteBackedCliLines;
import com.cisco.ngfw.onbox.models.DeploymentStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LinaCliFileWriter {
    @Value("${cisco.deploy.cliLines.location}")
    protected String cliLinesDir = "/ngfw/var/cisco/ngfwWebUi/deploy/";

    @Value("${cisco.deploy.cliLines.maxFiles}")
    protected int cliLinesMaxFiles = 10;

    private static Logger logger= LoggerFactory.getLogger(LinaCliFileWriter.class);

    /**
     * The prefix here must match the wildcard used when pruning. Reusing a UUID targets the same
     * file, which FileWriter truncates and rewrites.
     */
    public static String getCliFileSimpleName(String deploymentStatusUuid) {
        return String.format("lina_cli_lines_%s",deploymentStatusUuid);
    }

    private void checkMaxFiles(File parentDir) {
        FileFilter fileFilter = new WildcardFileFilter("lina_cli_lines_*");
        File[] files = parentDir.listFiles(fileFilter);
        logger.info("Max number of cli line files is {}, number of existing files found is {}",
                cliLinesMaxFiles, files.length);
        // Reaching the limit, not just exceeding it, triggers pruning, leaving room for the file
        // about to be written.
        if (files.length >= cliLinesMaxFiles) {
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            // Files are sorted newest first, so deletion starts at index max-1. With max 10 and 12
            // files, indices 9 to 11 go, leaving 9 plus the new one.
            for (int i = cliLinesMaxFiles -1; i < files.length; i++) {
                logger.info("Deleting oldest lina cli file: " + files[i].getName());
                files[i].delete();
            }
         }
    }

    public void writeLinaCliLinesToFile(DeploymentStatus deploymentStatus, DeltaCliRuntime deltaCliRuntime) {
        logger.info("writing lina cli to file");

        // 1. create parent directory if missing
        File parentDir = new File(cliLinesDir);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // 2. check max number of stored files. Delete oldest file if beyond max
        checkMaxFiles(parentDir);

        SqliteBackedCliLines cliLines = deltaCliRuntime.getSqliteBackedCliLines();
        Map<String,String> realLineToMaskedLineMap = deltaCliRuntime.getRealLineToMaskedLineMap();

        String cliFile = null;

        File fileObj = new File(parentDir, getCliFileSimpleName(deploymentStatus.getUuid()));
        cliFile = fileObj.getAbsolutePath();

        // 3. write to file.
        logger.info("Writing out lina cli file: " + fileObj.getAbsolutePath());
        File file = new File(cliFile);

        int maskedLineCount = 0;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            Iterator<CliLine> it = cliLines.getAllCliLinesInDependencyOrder();
            while (it.hasNext()) {
                String line = null;
                CliLine cliLine = it.next();
                // The lookup key is the bare command text, without mode formatting.
                if(realLineToMaskedLineMap.containsKey(cliLine.getCommandLine())) {
                    // Rebuilding the line at the original mode level lets the masked text get the
                    // same mode formatting as the real line.
                    CliLine tmpLine = new CliLine(cliLine.getModeLevel(), realLineToMaskedLineMap.get(cliLine.getCommandLine()));
                    line = tmpLine.getModedLine();
                    ++maskedLineCount;
                } else {
                    line = cliLine.getModedLine();
                }
                writer.write(line + "\n");
            }
            writer.flush();
        } catch (Exception e) {
            logger.error("Error writing CLI lines into file " + file.getAbsolutePath(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error("Error closing file " + file.getAbsolutePath(), e);
                }
            }
        }
        // This count covers only lines replaced before any failure.
        logger.info("Number of masked CLI lines in the output file is {}", maskedLineCount);
    }
}
