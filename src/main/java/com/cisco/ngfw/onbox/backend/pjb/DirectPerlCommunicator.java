/*
 * Runs PJB functions by launching a local Perl interpreter and returns what the Perl code wrote to
 * a temporary output file. Each post first trims old output files to a configured cap and creates
 * a fresh temp file. It then builds a one-line Perl script that calls SF::UI::PJB::handleRequest
 * with the escaped function name and parameters and prints the result into that file, and runs it
 * through ProcessTaskHelper with a timeout. A non-zero exit code is logged with the process output
 * and raised as a PerlSyncException; otherwise the file content is returned and the file is
 * removed.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class DirectPerlCommunicator implements PJBCommunicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DirectPerlCommunicator.class);

    // perl process timeout in milliseconds
    private static final Long DEFAULT_TIMEOUT = 1200000L;

    /**
     * Directory for the temp output files; createTempFile creates it on demand and cleanUpOutputs
     * trims it.
     */
    @Value("${PerlSyncer.outputDir:/ngfw/var/cisco/ngfwWebUi/pjb_output}")
    String pjbOutputDirectory;

    /**
     * Number of files cleanUpOutputs leaves behind before a new temp file is added, so this count
     * plus one can exist while a call runs.
     */
    @Value("${PerlSyncer.outputMax:5}")
    Integer pjbOutputMaxCount;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * Runs perl with FlyLoader and Data::Dumper preloaded; post appends the generated script as
     * the final argument, after -e.
     */
    private static final String[] PERL_BOILERPLATE = { Utils.relocateFile("/ngfw/usr/bin/perl"), "-MFlyLoader", "-MData::Dumper", "-e" };
    /**
     * Together with FUNCTION_SUFFIX this forms a script like my $msg =
     * SF::UI::PJB::handleRequest('name', 'params'); followed by writing $msg to the output file.
     */
    private static final String FUNCTION_PREFIX = "my $msg = SF::UI::PJB::handleRequest('";

    // %s is replaced by actual pathToOutputFile
    private static final String FUNCTION_SUFFIX = "'); " + "open(my $fh, '>', '%s') "
            + "or die('could not write out pjboutput file'); print $fh $msg; close($fh);";

    @Override
    public boolean login() {
        // not required for direct perl
        return false;
    }

    @Override
    public boolean logout() {
        // not required for direct perl
        return false;
    }

    // create the temp file that will hold the perl output
    private File createTempFile() {
        File outputDir = new File(pjbOutputDirectory);

        // A missing directory is created; a plain file at that path stops the call, because no
        // temp file could be placed there.
        if (!outputDir.exists()) {
            LOGGER.error("pjb output dir does not exist, creating");
            outputDir.mkdirs();
        } else if (!outputDir.isDirectory()) {
            // a file is already in place of the output directory
            // can/should not proceed
            LOGGER.error("there is already a file in place of output dir. cannot save pjb outputs");
            throw new PerlSyncException("GENERAL.unknownError");
        }

        File tempFile = null;
        try {
            // With a null suffix Java uses .tmp, so names look like pjbout-<random>.tmp inside the
            // output directory.
            tempFile = File.createTempFile("pjbout-", null, outputDir);
            LOGGER.debug("pjboutput going to temp file " + tempFile.getAbsolutePath());
            return tempFile;
        } catch (IOException e) {
            // cannot proceed since unable to read output
            LOGGER.error("failed to create temp file, pjb function output cannot be saved");
            LOGGER.error(ExceptionUtils.getStackTrace(e));

            throw new PerlSyncException("GENERAL.unknownError");
        }
    }

    // escape a value placed inside a perl single-quoted string literal
    private static String escapePerlSingleQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: a'b\c becomes a\'b\\c, which Perl reads back as the original text
        // inside single quotes.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String createFunctionCall(String functionName, String functionParameters, String pathToOutputFile) {
        StringBuilder sb = new StringBuilder();
        sb.append(FUNCTION_PREFIX).append(escapePerlSingleQuoted(functionName)).append("', '");

        // Missing or empty parameters are sent as the string [].
        if ((null == functionParameters) || (functionParameters.isEmpty())) {
            sb.append("[]");
        } else {
            sb.append(escapePerlSingleQuoted(functionParameters));
        }

        // The output path is formatted into the suffix's %s as is.
        sb.append(String.format(FUNCTION_SUFFIX, pathToOutputFile));
        return sb.toString();
    }

    private String readOutputFile(File tempFile) {
        String jsonString = null;
        try {
            // Reads with the platform default charset; a read failure is logged and yields null
            // rather than an exception.
            jsonString = FileUtils.readFileToString(tempFile);
        } catch (IOException e) {
            // this should not cause a failure. but log error
            LOGGER.error("failed to read pjb response from temp file " + tempFile.getAbsolutePath());
            LOGGER.error(ExceptionUtils.getStackTrace(e));
        }

        return jsonString;
    }

    // cleanup the output directory so that there is a fixed number of temp files
    private void cleanUpOutputs() {
        File outputDir = new File(pjbOutputDirectory);
        if (!outputDir.exists() || !outputDir.isDirectory()) {
            LOGGER.error("cannot clean up output directory, maybe it does not exist anymore or is not a directory???");
            return;
        }

        File[] outputFiles = outputDir.listFiles();
        // listFiles returns null when the directory cannot be listed; in that case, or when the
        // count is at or under the cap, nothing is deleted.
        if ((null == outputFiles) || (outputFiles.length <= pjbOutputMaxCount)) {
            LOGGER.debug("not purging any pjb output files, did not hit the cap");
            return;
        }

        List<File> outputFileList = Arrays.asList(outputFiles);
        // Arrays.asList wraps outputFiles, so this sorts oldest-first in place. The loop then
        // deletes the first length-minus-cap entries; for example, 8 files with a cap of 5 removes
        // the 3 oldest.
        Collections.sort(outputFileList, Comparator.comparingLong(File::lastModified));

        for (int deleteCount = 0; deleteCount < outputFiles.length - pjbOutputMaxCount; deleteCount++) {
            File fileToDelete = outputFileList.get(deleteCount);

            LOGGER.debug("deleting " + fileToDelete.getAbsolutePath());
            fileToDelete.delete();
        }
    }

    @Override
    public String post(String functionName, String functionParameters) {
        // cleanup older temp files
        cleanUpOutputs();

        // The temp file must exist before the script is built, because its absolute path is
        // embedded in the Perl code.
        File tempFile = createTempFile();
        String functionCall = createFunctionCall(functionName, functionParameters, tempFile.getAbsolutePath());
        String[] cmd = (String[]) ArrayUtils.add(PERL_BOILERPLATE, functionCall);

        LOGGER.debug("executing the following >> " + Arrays.toString(cmd));

        // Waits up to DEFAULT_TIMEOUT, 1200000 ms or 20 minutes, for the perl process.
        ProcessResponse processResponse = processTaskHelper.executeWithTimeout(cmd, DEFAULT_TIMEOUT, true);
        int exitCode = processResponse.getExitCode();
        List<String> result = processResponse.getResult();

        // always read response file
        // if exit code is non zero, we will throw
        // else we will return the response file content
        String pjbOutput = readOutputFile(tempFile);
        if (exitCode != 0) {
            LOGGER.error("perl execution failed");
            if ((result != null) && !result.isEmpty()) {
                LOGGER.error("output: ");
                for (String line : result) {
                    LOGGER.error(line);
                }
            }
            LOGGER.error("cmd >> " + Arrays.toString(cmd));
            throw new PerlSyncException("GENERAL.unknownError");
        } else {
            if (LOGGER.isDebugEnabled()) { // avoid for loop when not required
                LOGGER.debug("perl execution successful");
                if ((result != null) && !result.isEmpty()) {
                    LOGGER.debug("output: ");
                    for (String line : result) {
                        LOGGER.debug(line);
                    }
                }
                LOGGER.debug("cmd >> " + Arrays.toString(cmd));
                LOGGER.debug("pjbOutput >> " + pjbOutput);
            }
            // not throwing exception even when pjbOutput is null/empty/some error
            // it will be parsed by the caller
        }

        // Reached only on exit code 0; files left by failed runs are removed later by
        // cleanUpOutputs once the cap is exceeded.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        return pjbOutput;
    }
}
