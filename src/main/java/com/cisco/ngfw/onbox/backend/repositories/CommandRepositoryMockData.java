/*
 * Replaces real command execution with canned responses, chosen by exact command text. The Perl
 * CLI path answers the known show, ping and traceroute commands from classpath text files or fixed
 * strings, and answers show ntp with an invalid-input error line. The CLI shell path returns exit
 * code -1 with no result for those same commands, except show ntp, whose output it reads from a
 * resource file. The Perl path answers only reboot and shutdown. Any other command gets null from
 * all three methods, and every timeout argument is ignored.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommandRepository to execute test mode  commands
 */
public class CommandRepositoryMockData extends CommandRepository {

    private static final Logger logger = LoggerFactory.getLogger(CommandRepositoryMockData.class);

    /**
     * Command strings the mocks recognise; incoming commands are compared against them verbatim.
     */
    private static final String RUNNING_CONFIG = "show running-config";
    private static final String RUNNING_CONFIG_INTERFACE = "show running-config | grep interface";
    private static final String INTERFACE_AUTO_DUPLEX = "show interface GigabitEthernet 0/1 | grep Auto-Duplex";
    private static final String INTERFACE_AUTO_DUPLEX_NO_SPACE = "show interface GigabitEthernet0/1 | grep Auto-Duplex";
    private static final String RUNNING_CONFIG_INTERFACE_GIGABIT = "show running-config interface GigabitEthernet 0/1";
    private static final String PING = "ping 8.8.8.8";
    private static final String TRACE_ROUTE = "traceroute 8.8.8.8";
    private static final String MGCP_COMMANDS = "show mgcp commands";
    private static final String SHOW_NTP = "show ntp";
    /**
     * Perl statements, handled by executePerlCommand rather than by the CLI methods.
     */
    private static final String SHUTDOWN = "SF::System::Privileged::ShutdownSystem();";
    private static final String REBOOT = "SF::System::Privileged::RebootSystem();";

    /**
     * The package name used as a resource directory. For example, the ping file resolves to
     * com/cisco/ngfw/onbox/backend/repositories/CommandPing on the classpath; no leading slash is
     * needed because ClassLoader resource names are absolute.
     */
    private static final String FILEPATH = CommandRepositoryMockData.class.getPackage().getName().replaceAll("\\.","/");
    private static final String RUNNING_CONFIG_FILEPATH = FILEPATH + "/" + "CommandShowRunningConfig";
    private static final String RUNNING_CONFIG_INTERFACE_FILEPATH = FILEPATH +  "/" + "CommandShowRunningWithInterfaceGroup";
    private static final String RUNNING_CONFIG_INTERFACE_GIGABIT_FILEPATH = FILEPATH + "/" +  "CommandShowRunningGigabitInterface";
    private static final String PING_FILEPATH = FILEPATH + "/" +  "CommandPing";
    private static final String TRACE_ROUTE_FILEPATH = FILEPATH + "/" + "CommandTraceRoute";
    private static final String SHOW_NTP_FILEPATH = FILEPATH + "/" + "CommandShowNTP";
    /**
     * Single-line outputs returned without any file access.
     */
    private static final String INTERFACE_AUTO_DUPLEX_OUTPUT = "Auto-Duplex(Full-duplex), Auto-Speed(1000 Mbps)";
    private static final String MGCP_COMMANDS_OUTPUT = "0 in use, 0 most used";
    private static final String UN_SUPPORTED_PERL_COMMAND_OUTPUT = "ERROR: % Invalid input detected at '^' marker.";
    private static final String REBOOT_OUTPUT = "The system is going down for a reboot NOW!";
    private static final String SHUTDOWN_OUTPUT = "The system is going down for system halt NOW!";

    @Override
    protected ProcessResponse executePerlCliCommand(String command, long timeOutInSec) {
        ProcessResponse response = new ProcessResponse();
        // Exit code 0 is preset so each matching case only has to set the result; an unmatched
        // command returns null, not this response.
        response.setExitCode(0);
        // A String switch matches with equals, so spacing and case must match exactly. Both the
        // "GigabitEthernet 0/1" and "GigabitEthernet0/1" spellings of the auto-duplex query are
        // listed so either form is answered.
        switch(command) {
            case RUNNING_CONFIG:
                response.setResult(parseOutput(RUNNING_CONFIG_FILEPATH));
                return response;
            case RUNNING_CONFIG_INTERFACE:
                response.setResult(parseOutput(RUNNING_CONFIG_INTERFACE_FILEPATH));
                return response;
            case INTERFACE_AUTO_DUPLEX:
                response.setResult(new ArrayList<>(Arrays.asList(INTERFACE_AUTO_DUPLEX_OUTPUT)));
                return response;
            case INTERFACE_AUTO_DUPLEX_NO_SPACE:
                response.setResult(new ArrayList<>(Arrays.asList(INTERFACE_AUTO_DUPLEX_OUTPUT)));
                return response;
            case PING:
                response.setResult(parseOutput(PING_FILEPATH));
                return response;
            case TRACE_ROUTE:
                response.setResult(parseOutput(TRACE_ROUTE_FILEPATH));
                return response;
            case RUNNING_CONFIG_INTERFACE_GIGABIT:
                response.setResult(parseOutput(RUNNING_CONFIG_INTERFACE_GIGABIT_FILEPATH));
                return response;
            case MGCP_COMMANDS:
                response.setResult(new ArrayList<>(Arrays.asList(MGCP_COMMANDS_OUTPUT)));
                return response;
            case SHOW_NTP:
                // Arrays.asList gives a fixed-size list here, unlike the ArrayList copies in the
                // other cases, so callers cannot add to this result.
                response.setResult(Arrays.asList(UN_SUPPORTED_PERL_COMMAND_OUTPUT));
                return response;
        }
        return null;
    }

    @Override
    protected ProcessResponse executePerlCommand(String command, long timeOutInSec){
        ProcessResponse response = new ProcessResponse();
        response.setExitCode(0);
        switch(command) {
            case REBOOT:
                // Both answers are single-element immutable lists.
                response.setResult(Collections.singletonList(REBOOT_OUTPUT));
                return response;
            case SHUTDOWN:
                response.setResult(Collections.singletonList(SHUTDOWN_OUTPUT));
                return response;
        }
        return null;
    }

    @Override
    protected ProcessResponse executeCliShCommand(String command,  long timeOutInSec) {
        ProcessResponse response = new ProcessResponse();
        response.setExitCode(0);
        // These cases replace the preset 0 with -1 and leave the result unset, reporting failure
        // for the commands that the Perl CLI path answers.
        switch(command) {
            case RUNNING_CONFIG:
                response.setExitCode(-1);
                return response;
            case RUNNING_CONFIG_INTERFACE:
                response.setExitCode(-1);
                return response;
            case INTERFACE_AUTO_DUPLEX:
                response.setExitCode(-1);
                return response;
            case INTERFACE_AUTO_DUPLEX_NO_SPACE:
                response.setExitCode(-1);
                return response;
            case PING:
                response.setExitCode(-1);
                return response;
            case TRACE_ROUTE:
                response.setExitCode(-1);
                return response;
            case RUNNING_CONFIG_INTERFACE_GIGABIT:
                response.setExitCode(-1);
                return response;
            case MGCP_COMMANDS:
                response.setExitCode(-1);
                return response;
            case SHOW_NTP:
                // Only show ntp succeeds on this path, with output taken from the CommandShowNTP
                // resource.
                response.setResult(parseOutput(SHOW_NTP_FILEPATH));
                return response;

        }
        return null;
    }

    /**
     * Reads the classpath resource line by line into a new mutable list, using the platform
     * default charset. An IOException while reading is logged and rethrown as an
     * ApplicationException.
     */
    private ArrayList<String> parseOutput(String filePath){
        ArrayList<String> outputArr = new ArrayList<>();
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(filePath);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                outputArr.add(line);
            }
        } catch (IOException e) {
            logger.error("Exception occurred when trying to open the file " + e.getMessage());
            throw new ApplicationException("Exception occurred when trying to open the file " + e.getMessage());
        }
        return outputArr;
    }
}
