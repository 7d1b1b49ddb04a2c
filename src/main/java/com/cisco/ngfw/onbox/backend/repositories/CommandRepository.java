/*
 * Runs CLI commands submitted as Command entities and returns their output, while get is rejected.
 * setup loads three bundled text files (the supported commands with timeouts, the skip commands
 * and the system-blocked commands) and publishes them in the shared cache under fixed keys.
 * getTimeOutForCommand reads those keys back, so setup must run before any create. createEntity
 * picks a timeout, then either runs a fixed perl call for reboot or shutdown, or sends the text
 * through a perl CLI wrapper and falls back to clish on an error result. processResponse turns
 * exit codes into exceptions or newline-joined output.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Command;
import com.cisco.ngfw.utils.CommandUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CommandRepository extends OperationalEntityRepository<Command> {

    private static final Logger logger = LoggerFactory.getLogger(CommandRepository.class);
    /**
     * Multiplier that turns the per-command timeouts, given in seconds in the supported commands
     * file, into milliseconds when the table is built.
     */
    private static final long TIME_IN_MILLI_SECONDS = 1000L;
    /**
    * Default timeout in seconds for a command that has no timeout of its own in the supported commands file.
    */
    private static final long TIMEOUT = 30;
    /**
     * Searched for, case-sensitively, anywhere in the perl output to decide whether to retry
     * through clish.
     */
    private static final String ERROR_STATUS_IN_PERL_RESPONSE = "ERROR";

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Autowired
    private NGFWCache cache;

    @PostConstruct
    public void setup() {
        String SUPPORTED_COMMANDS_FILE = "clishCommandsAutoComplete.txt";
        String SKIP_COMMANDS_FILE = "clishSkipCommands.txt";
        String SYSTEM_COMMANDS_SKIP_FILE = "SystemCommandsBlockedInCLI.txt";
        URL CLISH_SKIP_COMMANDS_PATH =
            CommandRepository.class.getResource(SKIP_COMMANDS_FILE);
        URL CLISH_SUPPORTED_AUTOCOMPLETE =
            CommandRepository.class.getResource(SUPPORTED_COMMANDS_FILE);
        URL CLISH_SYSTEM_COMMANDS_SKIP_LIST_PATH =
            CommandRepository.class.getResource(SYSTEM_COMMANDS_SKIP_FILE);
        Table<String, String, Long> supportedCommands = loadSupportedCommands(CLISH_SUPPORTED_AUTOCOMPLETE);
        LinkedHashSet<String> clishSkipCommands = loadSkipCommands(CLISH_SKIP_COMMANDS_PATH);
        List<String> systemCommandsSkipList = loadSystemCommandsBlockList(CLISH_SYSTEM_COMMANDS_SKIP_LIST_PATH);
        cache.setKey("cli-supported-command", supportedCommands);
        cache.setKey("cli-skip-command", clishSkipCommands);
        cache.setKey("cli-system-blocked-commands", systemCommandsSkipList);
    }

    @Override
    public Command getEntity(String uuid, RepositoryParam<?> param) {
        String className = CommandRepository.class.getSimpleName();
        logger.error("Invalid operation. Attempting get on " + className);
        // Single-command reads are not supported, and get always logs and throws.
        throw new ApplicationException("VAL.invalidAction", new String[]{ "getEntity in " + className });
    }

    /**
     * Keys are matched against the raw input exactly, so "Reboot" or "reboot now" takes the normal
     * CLI path instead of these fixed perl calls.
     */
    private static Map<String, String> specialCommandMap = new HashMap<>();
    static {
        specialCommandMap.put("reboot", "SF::System::Privileged::RebootSystem();" );
        specialCommandMap.put("shutdown", "SF::System::Privileged::ShutdownSystem();" );
    }

    @Override
    public Command createEntity(
        Class<Command> entityClass, Command newObject, RepositoryParam param
    ) {
        ProcessResponse response;
        String inputCommand = newObject.getCommandInput();
        long timeOutForCommand = newObject.getTimeOut();
        String responseString;
        logger.debug("Timeout for the entered command : " + timeOutForCommand);
        // Zero means no timeout came with the request. Table values are already in milliseconds,
        // while a value supplied on the request is passed on unchanged.
        if (0 == timeOutForCommand) {
            // Getting it from the table loaded from the supported commands file.
            logger.debug("Timeout not entered from REST level, so getting it from the table.");
            timeOutForCommand = getTimeOutForCommand(inputCommand);
        }
        if (specialCommandMap.containsKey(inputCommand)) {
            response = executePerlCommand(specialCommandMap.get(inputCommand), timeOutForCommand);
            responseString = processResponse(inputCommand, response);
            logger.info("Response is " + responseString);
        } else {
            responseString = getcliShCommandResponse(inputCommand, timeOutForCommand);
        }
        // The output is written onto the caller's object, and that same object is returned.
        newObject.setCommandOutput(responseString);
        return newObject;

    }


    /**
     * Builds two keys from the lowercased input. The row key comes from
     * CommandUtils.getOrigCliCommand, and the column key is at most the first three words of what
     * getCommandBeforePipe returns. An exact cell gives that command's timeout; otherwise the
     * first value the row yields is used. The row must exist, since an empty row makes
     * iterator().next() throw NoSuchElementException.
     */
    private long getTimeOutForCommand(String inputCommand) {
        // Here you have to look at the table and then return the timeout for the command.
        long timeOutForCommand;
        inputCommand  = inputCommand.toLowerCase();
        Table<String, String, Long> clishCommands = (Table<String, String, Long>) cache
                                                        .getKey("cli-supported-command");
        String inputOrigCommand = CommandUtils.getOrigCliCommand(inputCommand);
        inputCommand = CommandUtils.getCommandBeforePipe(inputCommand);
        String[] splitStr = StringUtils.split(inputCommand);
        // Only the first three words of the command are matched against the table.
        int commandSize = 3 < splitStr.length ? 3 : splitStr.length;
        // The end index is exclusive. For "show interface ip brief" the split gives four words,
        // commandSize is 3, and the column key becomes "show interface ip".
        inputCommand = StringUtils.join(splitStr, " ", 0, commandSize);
        if (clishCommands.contains(inputOrigCommand, inputCommand)) {
            logger.debug("Command found in the table.");
            timeOutForCommand = clishCommands.get(inputOrigCommand, inputCommand);
        } else {
            // get the first time out from the row.
            logger.debug("Command not found in the table's column. So getting the first timeout.");
            timeOutForCommand = clishCommands.row(inputOrigCommand).values().iterator().next();
        }
        return timeOutForCommand;
    }

    /**
     * Tries the perl CLI wrapper first. If its output contains ERROR, the perl response is
     * discarded and the same command is run again through clish, with the full timeout for each
     * attempt. Only the final response reaches processResponse.
     */
    private String getcliShCommandResponse(String command, long timeOut) {
        ProcessResponse response = executePerlCliCommand(command, timeOut);
        // Fall back to clish when the perl CLI reports an error.
        if (response.getResult().toString().contains(ERROR_STATUS_IN_PERL_RESPONSE)) {
            response = executeCliShCommand(command, timeOut);
        }
        logger.info("Response exit code " + response.getExitCode());
        return processResponse(command, response);
    }
    private String processResponse(String command, ProcessResponse response) {
        // Exit code -2 is treated as a timeout and any other nonzero code as a failure. Both
        // throw, so callers only see output on exit code 0, with the lines joined by "\n" and no
        // trailing newline.
        if (response.getExitCode() == -2) {
            logger.error("Command execution timed out for : " + command);
            throw new ApplicationException("GENERAL.cliCommandExecutionTimeOut");
        }
        if (response.getExitCode() != 0) {
            logger.error("Command execution failed : " + response.getExitCode());
            throw new ApplicationException("GENERAL.cliCommandExecutionFailed");
        }
        logger.info("Command Execution successful.");
        return Joiner.on("\n").join(response.getResult());
    }

    protected ProcessResponse executeCliShCommand(String command, long timeOut) {
        // The whole command text is one array element after -c and is not split into words here.
        String clishCmd[] = {"clish", "-c", command};
        return processTaskHelper.executeWithTimeout(clishCmd, timeOut, true);
    }

    protected ProcessResponse executePerlCliCommand(String command, long timeOut) {
        // Escape the command so it stays inside the perl single-quoted string.
        String escapedCommand = command == null ? null : command.replace("\\", "\\\\").replace("'", "\\'");
        String methodName = "SF::CLI::converged_cli_util::converged_cmd('" + escapedCommand + "')";
        String perlCmd[] = {"perl", "-MFlyLoader", "-e", methodName};
        return processTaskHelper.executeWithTimeout(perlCmd, timeOut, true);
    }

    protected ProcessResponse executePerlCommand(String command, long timeOut) {
        // The string is given to perl -e as code with no escaping, and in this class it is reached
        // only with the fixed specialCommandMap values.
        String perlCmd[] = {"perl", "-MFlyLoader", "-e", command};
        logger.info("Command is " + Iterables.toString(Arrays.asList(perlCmd)));
        return processTaskHelper.executeWithTimeout(perlCmd, timeOut, true);
    }

    /**
     * Reads the block list one command per line, trimmed and lowercased, keeping file order and
     * duplicates. A blank line becomes an empty string entry.
     */
    private List<String> loadSystemCommandsBlockList(URL systemCommandsSkipFileLocation) {
        List<String> systemCommandsBlockList = new ArrayList<>();
        try {
            ImmutableList<String> systemCommandsBlock = Resources
                                                          .asCharSource(
                                                               systemCommandsSkipFileLocation,
                                                               StandardCharsets.UTF_8)
                                                          .readLines();
            for (String command : systemCommandsBlock) {
               command = command.trim().toLowerCase();
               systemCommandsBlockList.add(command);
            }
            cache.setKey("cli-system-blocked-commands", systemCommandsBlockList);
        } catch (IOException e) {
            logger.error("Unable to parse the system blocked commands : " + e.getMessage());
            throw new ApplicationException(new MessageData("GENERAL.CliCommandFileParsingError"));
        }
        return systemCommandsBlockList;
    }

    /**
    * Loads the skip commands from the file into a set and caches the set of their word counts.
    *
    */
    private LinkedHashSet<String> loadSkipCommands(URL skipFileLocation) {
        // The LinkedHashSet keeps file order and drops lines that are duplicates after trimming
        // and lowercasing.
        LinkedHashSet<String> cliSkipCommands = new LinkedHashSet<>();
        // Holds only the distinct word counts, sorted, so first() and last() give the shortest and
        // longest skip command lengths. For "show version" and "show running-config all" it holds
        // {2, 3}, and a blank line adds 0.
        NavigableSet<Integer> maxMinTreeSet = new TreeSet<>();
        try {
            ImmutableList<String> skipCommands = Resources
                                                            .asCharSource(skipFileLocation,
                                                                 StandardCharsets.UTF_8).readLines();
            for (String command : skipCommands) {
                command = command.trim().toLowerCase();
                cliSkipCommands.add(command);
                maxMinTreeSet.add(StringUtils.split(command).length);
            }
            cache.setKey("cli-skip-command-max-min", maxMinTreeSet);
        } catch (IOException e) {
            logger.error("Unable to parse the skip commands validation file: " + e.getMessage());
            throw new ApplicationException(new MessageData("GENERAL.CliCommandFileParsingError"));
        }
        return cliSkipCommands;
    }
    /**
    * Loads the supported clish commands with their timeouts in milliseconds into a table.
    *
    */
    private Table<String, String, Long> loadSupportedCommands(URL supportedFileLocation) {
        // Rows are the lowercased getOrigCliCommand result, columns are the lowercased command
        // text, and values are the timeout in milliseconds. A repeated row and column pair keeps
        // the later line's timeout.
        Table<String, String, Long> clishCommands = HashBasedTable.<String, String, Long>create();
        try {
            ImmutableList<String> commands  =  Resources
                                                     .asCharSource(supportedFileLocation, StandardCharsets.UTF_8)
                                                     .readLines();
            for (String command : commands) {
                // check for , in the commands, if available, take the part after the last one as the
                // timeout in seconds. else use the default timeout.
                long timeOut = TIMEOUT;
                // For "show version,60" the timeout is 60 and the column is "show version", stored
                // as 60000, while a line with no comma gets 30000. Text after the last comma that
                // is not a number throws NumberFormatException, which the IOException handler does
                // not catch. The part before the comma is not trimmed, so "show version ,60" is
                // keyed as "show version ".
                if (-1 != command.indexOf(',')) {
                    timeOut = Long.parseLong(StringUtils.substringAfterLast(command, ",").trim());
                    command = StringUtils.substringBeforeLast(command, ",");
                }
                String origCommand = CommandUtils.getOrigCliCommand(command);
                clishCommands.put(origCommand.toLowerCase(), command.toLowerCase(), timeOut * TIME_IN_MILLI_SECONDS);

            }
        } catch (IOException e) {
            logger.error("Unable to parse the clish commands validation file: " + e.getMessage());
            throw new ApplicationException(new MessageData("GENERAL.CliCommandFileParsingError"));
        }
        return clishCommands;
    }
}
