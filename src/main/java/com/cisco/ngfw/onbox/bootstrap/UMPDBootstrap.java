/*
 * On a full bootstrap, runs a Perl check that dumps the unified manager policy table data and
 * skips further work if any output line contains "NetworkDiscovery". Otherwise it runs a second
 * Perl command that sets unified manager policy deployment and logs that command's output at error
 * or debug level, depending on its exit code. A delta bootstrap runs neither command. Both
 * commands go through the injected processTaskHelper with the same timeout.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the setUMPD native command on a full bootstrap
 * when network discovery is not found in the policy table data.
 */
public class UMPDBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(UMPDBootstrap.class);

    /**
     * 120 * 1000 gives 120000 milliseconds; the L suffix makes the product a long.
     */
    private static final long DEFAULT_TIMEOUT = 120 * 1000L; // 2 min
    private static final String NETWORK_DISCOVERY = "NetworkDiscovery";

    /**
     * Dumper prints the table data as text, so the check can scan the output lines for the marker
     * string.
     */
    private static final String[] CMD_CHECK = {
        Utils.relocateFile("/ngfw/usr/bin/perl"), "-MFlyLoader", "-MData::Dumper", "-e",
        "print Dumper(SF::UMPD::Policy::getTableData());"
    };

    private static final String[] CMD_EXECUTE = {
        Utils.relocateFile("/ngfw/usr/bin/perl"), "-MFlyLoader", "-e",
        "SF::Global::setUnifiedManagerPolicyDeployment();"
    };

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        if (!deltaBootstrap) {
            LOGGER.info("checking getTableData for network discovery");
            ProcessResponse processResponse = processTaskHelper.executeWithTimeout(
                    CMD_CHECK, DEFAULT_TIMEOUT, true);
            // A null result becomes an empty list, so anyMatch gives false and the set command
            // runs. The test is a substring match, so a line such as "NetworkDiscoveryRef" also
            // counts.
            boolean foundNetworkDiscovery = Optional.ofNullable(processResponse.getResult()).orElse(Collections.<String> emptyList()).stream()
                    .anyMatch(t -> t.contains(NETWORK_DISCOVERY));
            if (foundNetworkDiscovery) {
                LOGGER.info("we do not need to execute, network discovery was found in the device policy ref table");
                return;
            }

            LOGGER.info("executing setUMPD");
            processResponse = processTaskHelper.executeWithTimeout(
                    CMD_EXECUTE, DEFAULT_TIMEOUT, true);
            if (null == processResponse) {
                LOGGER.error("process response is null???");
                return;
            }
            int exitCode = processResponse.getExitCode();
            // A non-zero exit is only logged with its output, not thrown, so the bootstrap carries
            // on.
            if (exitCode != 0) {
                LOGGER.error("exit code is not 0???");
                LOGGER.error("output:");
                Optional.ofNullable(processResponse.getResult()).orElse(Collections.<String> emptyList()).stream()
                        .forEach(t -> LOGGER.error(t));
            } else {
                LOGGER.info("exit code is 0, setUMPD was successful");
                Optional.ofNullable(processResponse.getResult()).orElse(Collections.<String> emptyList()).stream()
                        .forEach(t -> LOGGER.debug(t));
            }
        } else {
            LOGGER.info("no need to run setUMPD on delta bootstrap, it should all be set from device installation");
        }
    }
}
