/*
 * Runs a relocated Perl script through sudo to list, read, create or delete registrations. Each
 * public method builds a full argument array: sudo, the script path, then --command with a
 * one-letter code, then option and value pairs such as --id. It hands that array to
 * executePerlScript. That method runs it through ProcessTaskHelper with a ten-minute timeout, logs
 * the command line, exit code and output lines, and returns the ProcessResponse unchanged.
 */
package com.cisco.ngfw.onbox.utils.facregistration;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FirepowerAnalyticsUtils {
    private static Logger logger = LoggerFactory.getLogger(FirepowerAnalyticsUtils.class.getSimpleName());
    /**
     * 10 * 60 * 1000 = 600,000 ms, so each script run gets ten minutes.
     */
    static final long TIMEOUT_MS = 10 * 60 * 1000;

    static final String SUDO = "/usr/bin/sudo";
    /**
     * The path is resolved through Utils.relocateFile once, when the class loads, and shared by
     * every call.
     */
    public static final String PERL_SCRIPT_PATH = Utils.relocateFile("/var/sf/bin/RestSupportPeers.pl");
    static final String COMMAND = "--command";
    static final String NAME = "--name";
    static final String HOST = "--host";
    static final String UUID = "--id";

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    public ProcessResponse getRegistration(String uuid) {
        return executePerlScript(new String[]{SUDO, PERL_SCRIPT_PATH, COMMAND, "R", UUID, uuid});
    }

    public ProcessResponse getAllRegistrations() {
        // This is the same command as getRegistration, but without --id, so no single registration
        // is named.
        return executePerlScript(new String[]{SUDO, PERL_SCRIPT_PATH, COMMAND, "R"});
    }

    public ProcessResponse deleteRegistration(String uuidToDelete) {
        return executePerlScript(new String[]{SUDO, PERL_SCRIPT_PATH, COMMAND, "D", UUID, uuidToDelete});
    }

    public ProcessResponse createRegistration(String name, String host, String uuid) {
        // Each option name is immediately followed by its value, as separate array elements in the
        // order --name, --host, --id.
        return executePerlScript(new String[]{SUDO, PERL_SCRIPT_PATH, COMMAND, "C", NAME, name, HOST, host, UUID, uuid});
    }

    private ProcessResponse executePerlScript(String[] executeCmd) {
        ProcessResponse response = processTaskHelper.executeWithTimeout(executeCmd, TIMEOUT_MS, true);

        List<String> executeCmdList = Lists.newArrayList(executeCmd);
        // The array is copied into a list only so it can be joined with spaces for the log line,
        // next to the exit code.
        logger.info("executePerlScript {} RESULT {}", String.join(" ", executeCmdList), response.getExitCode());
        // The result lines are logged one per line, and the response is returned without checking
        // the exit code.
        logger.info("RESPONSE {}", String.join("\n", response.getResult()));
        return response;
    }
}
