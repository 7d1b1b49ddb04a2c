/*
 * Wraps command execution with two short-circuits. Each call logs the command, then returns the
 * mock file's lines when that file exists, or an empty exit-code-0 response when any argument
 * holds a listed token, and only otherwise runs the command through the parent class. The file is
 * checked on every call, so creating or deleting it switches behaviour at once.
 * executeWithTimeoutIntoFiles is not overridden and runs the real command.
 */
package com.cisco.ngfw.onbox;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ProcessTaskHelperDev extends ProcessTaskHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTaskHelperDev.class);
    /**
     * Matched as plain substrings of each argument, so "/opt/sru/run" or "vdb_update" also match.
     */
    private static final String[] BAD_TOKENS = new String[] {"sudo", "FlyLoader", "vdb", "sru"};

    @Value("${perlResponseMock.location:/tmp/process-task-mock/result.txt}")
    private String responseResultMockPath;

    @Override
    public ProcessResponse executeWithTimeout(String[] cmd, long timeOut, boolean includeErrorStream) {
        printCmd(cmd);
        if(new File(this.responseResultMockPath).exists()) {
            return this.mockedResponse();
        } else if(containsBadToken(cmd)) {
            return this.defaultResponse();
        } else {
            // The parent's executeWithTimeout forwards to executeWithTimeoutAndStdin, which
            // dispatches to the override below, so the command is logged and checked a second time
            // before a process starts.
            return super.executeWithTimeout(cmd, timeOut, includeErrorStream);
        }

    }

    @Override
    public ProcessResponse executeWithTimeoutAndStdin(String[] cmd, long timeOut, boolean includeErrorStream,
        String stdinString) {
        printCmd(cmd);
        if(new File(this.responseResultMockPath).exists()) {
            return this.mockedResponse();
        } else if(containsBadToken(cmd)) {
            return this.defaultResponse();
        } else {
            return super.executeWithTimeoutAndStdin(cmd, timeOut, includeErrorStream, stdinString);
        }
    }

    /**
     * Returns true at the first argument holding any token; a null array gives false.
     */
    private boolean containsBadToken(String[] cmd) {
        if(cmd != null) {
            for(String cmdLine : cmd) {
                for(String bad : BAD_TOKENS) {
                    if(cmdLine.contains(bad)) {
                        LOGGER.info("contains token " + bad + ", not executing, returning default");
                        return true;
                    }
                }

            }

        }

        return false;
    }

    private void printCmd(String[] cmd) {
        if(cmd != null && cmd.length > 0) {
            LOGGER.info("received the following command -- " + String.join(" ", cmd));
        }

    }

    private ProcessResponse defaultResponse() {
        ProcessResponse resp = new ProcessResponse();
        resp.setExitCode(0);
        resp.setResult(new ArrayList<>(0));
        return resp;
    }

    public String getResponseResultMockPath() {
        return this.responseResultMockPath;
    }

    /**
     * Starts from the empty response, so a file that vanished or cannot be read still yields exit
     * code 0 with no lines.
     */
    private ProcessResponse mockedResponse() {
        File mockResponseText = new File(responseResultMockPath);
        ProcessResponse resp = defaultResponse();
        if (mockResponseText.exists()) {
            LOGGER.info("found a mocked response, loading it up");
            try {
                String responseText = FileUtils.readFileToString(mockResponseText);
                LOGGER.info("mocked response is this");
                LOGGER.info(responseText);
                // Splitting on newline only: text "a", newline, "b", newline gives two entries,
                // since split drops trailing empty strings; carriage returns stay on each line.
                resp.setResult(Lists.newArrayList(responseText.split("\n")));
            } catch (IOException e) {
                LOGGER.error("IO exception when dealing with mocked response", e);
            }
        }
        return resp;
    }
}
