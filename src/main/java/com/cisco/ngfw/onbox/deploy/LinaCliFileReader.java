/*
 * Finds the CLI file written for a deployment status, reads all of its lines as UTF-8, and, for a
 * one-based target line, locates the delimited block around it. readFile resolves the file under
 * cliLinesDir, reads it and checks the index, then lets parseCliLines fill the same CliFileInfo in
 * place; callers read the results through its getters. A missing file raises
 * CliFileNotFoundException, while read failures, indexes past the end, and unmatched blocks raise
 * CliFileReadException.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.cli.deployment.common.LinaCliCommandFileWriter;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LinaCliFileReader {

    private static Logger logger = LoggerFactory.getLogger(LinaCliFileReader.class);

    /**
     * Spring field injection overwrites this literal with the property value after construction.
     * The literal stays only for instances created with new.
     */
    @Value("${cisco.deploy.cliLines.location}")
    protected String cliLinesDir = "/ngfw/var/cisco/ngfwWebUi/deploy/";

    public static class CliFileNotFoundException extends Exception {
        public CliFileNotFoundException(String deploymentStatusUuid) {
            super("Failed to find CLI file with UUID " + deploymentStatusUuid);
        }
    }

    /**
     * The cause is the IOException for read failures and null for range and block errors.
     */
    public static class CliFileReadException extends Exception {

        public CliFileReadException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Contains info parsed from the cli file
     */
    public static class CliFileInfo {
        /**
         * The -1 and null values mean not found; they stay that way when readFile skips parsing.
         */
        protected LinaCliDelimiterUtils.DelimiterLineInfo blockStartLineInfo = null;
        protected int blockStartLineIndex = -1;
        protected LinaCliDelimiterUtils.DelimiterLineInfo blockEndLineInfo = null;
        protected int blockEndLineIndex = -1;
        protected List<String> cliLines = null;
        protected int targetLineIndex = -1;
        protected String deploymentStatusUuid = null;

        public LinaCliDelimiterUtils.DelimiterLineInfo getBlockStartLineInfo() {
            return blockStartLineInfo;
        }

        public int getBlockStartLineIndex() {
            return blockStartLineIndex;
        }

        public LinaCliDelimiterUtils.DelimiterLineInfo getBlockEndLineInfo() {
            return blockEndLineInfo;
        }

        public int getBlockEndLineIndex() {
            return blockEndLineIndex;
        }

        public List<String> getCliLines() {
            return cliLines;
        }

        public int getTargetLineIndex() {
            return targetLineIndex;
        }

        public String getDeploymentStatusUuid() {
            return deploymentStatusUuid;
        }
    }

    /**
     *
     * Reads Lina CLI file (identified by given deploymentStatusUuid)
     * and parses it to find out the block within which the line corresponding to the index
     * 'targetLineIndex' is present.
     *
     * @param deploymentStatusUuid UUID of deploymentStatus entry
     * @param targetLineIndex one-based-index of the Lina CLI line
     * @return cli file information, including blockStartLine, blockEndLine, etc.
     * @throws CliFileNotFoundException if the Lina CLI file is not found on disk
     * @throws CliFileReadException if the file cannot be read, the index is out of range or the block cannot be found
     */
    public CliFileInfo readFile(String deploymentStatusUuid, int targetLineIndex)
            throws CliFileNotFoundException, CliFileReadException {
        // The file name comes from the deployment status UUID through LinaCliCommandFileWriter and
        // is resolved relative to cliLinesDir.
        File cliFile = new File(cliLinesDir, LinaCliCommandFileWriter.getMaskedCliFileSimpleName(deploymentStatusUuid));
        if (!cliFile.exists()) {
            logger.error("Failed to find Lina CLI file {}", cliFile.getAbsolutePath());
            throw new CliFileNotFoundException(deploymentStatusUuid);
        }

        List<String> cliLines = null;
        try {
            // Loads the whole file into memory, and those lines are kept in the returned
            // CliFileInfo.
            cliLines = Files.readAllLines(cliFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Error reading file " + cliFile.getAbsolutePath(), e);
            throw new CliFileReadException("Failed to read CLI file for UUID " + deploymentStatusUuid, e);
        }

        CliFileInfo cliFileInfo = new CliFileInfo();
        cliFileInfo.cliLines = cliLines;

        targetLineIndex--; // adjust to zero-based-index
        cliFileInfo.targetLineIndex = targetLineIndex;
        cliFileInfo.deploymentStatusUuid = deploymentStatusUuid;

        // A block needs at least one line above and below the target, so the first and last lines
        // are excluded. For a 10-line file, inputs 2 to 9 are parsed and inputs 10 or 11 throw.
        // Input 1 or less falls through both branches and returns info with no block set.
        if( targetLineIndex > 0 && targetLineIndex < cliLines.size() - 1 ) {
            parseCliLines(cliLines, cliFileInfo, targetLineIndex, cliFile.getAbsolutePath());
        }
        else if( targetLineIndex > 0 ) {
            String msg = String.format("Invalid line-index %d, total numer of lines in CLI file is %d",
                    targetLineIndex, cliLines.size());
            logger.error(msg, targetLineIndex, cliLines.size());
            throw new CliFileReadException(msg, null);
        }

        return cliFileInfo;
    }

    protected void parseCliLines(List<String> cliLines, CliFileInfo cliFileInfo,
                                      int targetLineIndex,
                                      String fileName
    ) throws CliFileReadException
    {
        // Starts at -1 so the pre-increment makes the first line index 0.
        int idx = -1;
        for (String cliLine : cliLines) {
            ++idx;

            // Lines that are not delimiters come back as null and are skipped.
            LinaCliDelimiterUtils.DelimiterLineInfo thisLineInfo =  LinaCliDelimiterUtils.parseCliLine(cliLine);
            if(thisLineInfo == null) {
                continue;
            }

            // Each start line above the target overwrites the previous one, so the nearest wins.
            // With starts at 2 and 5 and a target of 7, the block start is 5.
            if( thisLineInfo.isStartLine()  && idx < targetLineIndex) {
                cliFileInfo.blockStartLineIndex = idx;
                cliFileInfo.blockStartLineInfo = thisLineInfo;
            }
            else if( !thisLineInfo.isStartLine() && idx > targetLineIndex && cliFileInfo.blockEndLineInfo == null) {
                cliFileInfo.blockEndLineIndex = idx;
                cliFileInfo.blockEndLineInfo = thisLineInfo;
                break;
            }
        }

        // error checking
        String msg = null;
        // Only the first failing check sets the message, in this order: missing start, missing
        // end, then a start and end of different types.
        if (cliFileInfo.blockStartLineInfo == null) {
            msg = String.format("Failed to find block-start line in file %s, targetLineIndex is %d", fileName, targetLineIndex);
        }
        else if (cliFileInfo.blockEndLineInfo == null) {
            msg = String.format("Failed to find block-end line in file %s, targetLineIndex is %d", fileName, targetLineIndex);
        }
        else if (cliFileInfo.blockStartLineInfo.getType() != cliFileInfo.blockEndLineInfo.getType()) {
            msg = String.format("In file %s, block-start type is %s, but block-end-type is %s, targetLineIndex is %d",
                    fileName,
                    "" + cliFileInfo.blockStartLineInfo.getType(),
                    "" + cliFileInfo.blockEndLineInfo.getType(),
                    targetLineIndex
                    );
        }

        if(msg != null) {
            logger.error(msg);
            throw new CliFileReadException(msg, null);
        }
    }
}
