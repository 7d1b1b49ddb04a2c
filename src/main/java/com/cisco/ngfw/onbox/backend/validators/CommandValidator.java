/*
 * Validates a CLI command string on create and returns a list of message keys, where an empty list
 * means the command is accepted. Syntax checks run first, and each one returns as soon as it
 * fails: blank input, forbidden characters, operators or blocked words, pipes without spaces, and
 * unknown filters after a pipe. The semantic checks that follow collect every violation. They
 * cover skip-list prefixes, membership in the supported-command table, admin-only commands for
 * non-admin roles, and the "failover exec" target node. A "failover exec" command's inner command
 * is validated again through the same method. All lookup data is read from NGFWCache keys on every
 * call, and update and delete return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Command;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.utils.CommandUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandValidator extends OperationalEntityValidator<Command> {

    @Autowired
    private NGFWCache cache;

    private static Logger logger = LoggerFactory.getLogger(CommandValidator.class);

    /**
     * Each single-character match is reported as it stands, one entry per occurrence, so a command
     * containing two semicolons lists ";" twice.
     */
    private static final String UNSUPPORTED_CHARS = "[;?<>~^%#'${}&()!*=,\\[\\]\\\\]";
    /**
     * The pipe is not in the single-character class, so "a || b" is reported only here, as "||".
     * ">>" and "&&" are reported here and also once per character by the class above.
     */
    private static final String UNSUPPORTED_REPEATED_CHARS = "(?:\\|\\||>>|&&)";
    /**
     * Any pipe touching a non-space character matches: "show run|include x" fails, while "show run
     * | include x" passes.
     */
    private static final String SPACE_AROUND_PIPE = "([^\\s]\\|)|(\\|[^\\s])";
    /**
     * A word after a pipe is accepted when it is a prefix of one of these, so "inc", "beg" and
     * "gr" all pass.
     */
    private static final List<String> SUPPORTED_COMMANDS_AFTER_PIPE = Stream.of("include", "begin", "grep", "exclude").collect(Collectors.toList());
    /**
     * The lookbehind anchors right after each pipe, and the match includes any whitespace before
     * the word, which is why the group is trimmed before use.
     */
    private static final String COMMAND_AFTER_PIPE = "(?<=\\|)(?:\\s*)\\w+\\b";
    /**
     * This entry is matched as a plain substring anywhere in the command, while other blocked
     * entries must be followed by a space.
     */
    private static final String SYSTEM_COMMAND = "system";

    private static Pattern UNSUPPORTED_CHARS_PATTERN = Pattern.compile(UNSUPPORTED_CHARS);
    private static Pattern SPACE_AROUND_PIPE_PATTERN = Pattern.compile(SPACE_AROUND_PIPE);
    private static Pattern COMMAND_AFTER_PIPE_PATTERN = Pattern.compile(COMMAND_AFTER_PIPE);
    private static Pattern UNSUPPORTED_REPEATED_CHARS_PATTERN = Pattern.compile(UNSUPPORTED_REPEATED_CHARS);

    /**
     * These are compared with the normalized command and with the inner command of "failover
     * exec".
     */
    private static Set<String> adminCommands = Sets.newHashSet(
            "shutdown",
            "reboot"
    );

    private static String ADMIN_ROLE = "ROLE_ADMIN";
    private static String FAILOVEREXEC = "failover exec";
    /**
     * The third word of a "failover exec" command must be one of these.
     */
    private static final Set<String> FAILOVEREXECNODES = ImmutableSet.of("active", "mate", "standby");

    @Override
    protected List<MessageData> validateCreate(ActionType action, Command entity, OperationalEntityValidationContext context) {
        List<MessageData> constraintViolations = validate(entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, Command entity,
                                               OperationalEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, Command entity,
                                               OperationalEntityValidationContext context) {
        return null;
    }

    /**
     * Returns early for syntax errors but keeps accumulating semantic errors, so a single call can
     * return several violations.
     */
    private List<MessageData> validate(Command entity, BaseValidationContext context) {
        Table<String, String, Long> clishCommands = (Table<String, String, Long>)cache.getKey("cli-supported-command");
        LinkedHashSet<String> clishSkipCommands = (LinkedHashSet<String>)cache.getKey("cli-skip-command");
        String inputCommand;
        int minSize, maxSize;
        List<MessageData> constraintViolations = new ArrayList<>();

        //Validate if the command is blank.
        inputCommand = entity.getCommandInput().toLowerCase();
        if (StringUtils.isBlank(inputCommand)) {
            constraintViolations.add(new MessageData("VAL.cliCommandEmpty", new String[]{}));
            return constraintViolations;
        }

        Matcher matcher = UNSUPPORTED_CHARS_PATTERN.matcher(inputCommand);
        List<String> unSupportedChars = new ArrayList<>();
        while (matcher.find()) {
            if (0 != matcher.group().length()) {
                unSupportedChars.add(matcher.group().trim());
            }
        }

        matcher = UNSUPPORTED_REPEATED_CHARS_PATTERN.matcher(inputCommand);
        while (matcher.find()) {
            unSupportedChars.add(matcher.group().trim());
        }

        // With a blocked entry "ping", "ping host" is flagged, but a command ending in "ping" with
        // nothing after it is not.
        List<String> systemCommandsBlocked = (List<String>) cache.getKey("cli-system-blocked-commands");
        for (String systemCommand : systemCommandsBlocked) {
            if ((systemCommand.equals(SYSTEM_COMMAND) && inputCommand.contains(SYSTEM_COMMAND)) || inputCommand.contains(systemCommand + " ")) {
                unSupportedChars.add(systemCommand);
            }
        }

        // All offending characters and words go into one message, joined with commas, for example
        // ";,||".
        if (CollectionUtils.isNotEmpty(unSupportedChars)) {
            String unSupportedCommandsCharsCommaSeperated = String.join(",", unSupportedChars);
            logger.info("The command entered has some unsupported characters/commands : "+unSupportedCommandsCharsCommaSeperated);
            constraintViolations.add(new MessageData("VAL.cliCommandUnSupportedCharacters", entity, new String[]{unSupportedCommandsCharsCommaSeperated}));
            return constraintViolations;
        }

        // This runs only after the character checks pass, so a command with both kinds of error
        // reports only the first.
        matcher = SPACE_AROUND_PIPE_PATTERN.matcher(inputCommand);
        if (matcher.find()) {
            logger.info("There is no space before or after the pipe symbol");
            constraintViolations.add(new MessageData("VAL.cliCommandSpaceBeforeAndAfterPipe", new String[]{}));
            return constraintViolations;
        }
        // Each trimmed word after a pipe is removed again as soon as a supported filter starts
        // with it, so only rejected words remain. For example, "| grep x | sort y" leaves "sort".
        matcher = COMMAND_AFTER_PIPE_PATTERN.matcher(inputCommand);
        List<String> userCommandsAfterPipe = new ArrayList<>();
        while(matcher.find()) {
            String commandAfterPipe = matcher.group().trim();
            userCommandsAfterPipe.add(commandAfterPipe);
            for (String cmd : SUPPORTED_COMMANDS_AFTER_PIPE) {
                if(cmd.indexOf(commandAfterPipe) == 0) {
                    userCommandsAfterPipe.remove(commandAfterPipe);
                    break;
                }
            }
        }
        if(CollectionUtils.isNotEmpty(userCommandsAfterPipe)) {
            logger.info("Only include, begin and grep are allowed after pipe. Command entered "+String.join(",", userCommandsAfterPipe));
            constraintViolations.add(new MessageData("VAL.cliCommandCommandNotAllowedAfterPipe", entity, new String[]{String.join(",", userCommandsAfterPipe)}));
            return constraintViolations;
        }

        // Only the part before the first pipe takes part in the remaining checks. fullCommand
        // keeps it for the "failover exec" test.
        inputCommand = CommandUtils.getCommandBeforePipe(inputCommand);
        String fullCommand = inputCommand;

        String[] splitStr = StringUtils.split(inputCommand);
        // The sorted word counts of the skip-list entries. Each length from the largest down to
        // the smallest is tried, including lengths not in the set.
        NavigableSet<Integer> minMaxValue = ((TreeSet<Integer>)cache.getKey("cli-skip-command-max-min"));
        // An empty skip list caches no word counts: no prefix is tried.
        maxSize = minMaxValue.isEmpty() ? 0 : minMaxValue.last();
        minSize = minMaxValue.isEmpty() ? 1 : minMaxValue.first();
        // This clamps to the command's word count. For example, with counts {2,4} and "show
        // running-config all", prefixes of 3 and then 2 words are tried.
        maxSize = (maxSize < splitStr.length) ? maxSize : splitStr.length;

        while (maxSize >= minSize) {
            inputCommand = StringUtils.join(splitStr, " ", 0, maxSize);
            if (clishSkipCommands.contains(inputCommand)) {
                logger.debug("The command entered is part of skip list which is not supported.");
                constraintViolations.add(new MessageData("VAL.cliCommandNotSupported", new String[]{}));
                return constraintViolations;
            }
            maxSize--;
        }

        // If the loop ran, this is the minSize-word prefix (with minSize 2, "show running-config
        // all" becomes "show running-config"). If the loop did not run, it is the whole command
        // before the pipe.
        inputCommand = CommandUtils.getOrigCliCommand(inputCommand);
        // Only the table's row keys are consulted, not its columns or values.
        if (!clishCommands.rowKeySet().contains(inputCommand)) {
            logger.debug("The command " + inputCommand + " is not part of supported list.");
            constraintViolations.add(new MessageData("VAL.cliCommandNotSupported", new String[]{}));
        }

        // StringUtils.equals is null-safe, so a null role counts as non-admin.
        if (!StringUtils.equals(context.getParam().getUserRoleId(), ADMIN_ROLE) && adminCommands.contains(inputCommand)) {
            constraintViolations.add(new MessageData("VAL.cliCommandNotSupported", new String[]{}));
        }
        
        //Only below highavailability certain hidden commmands will be allowed
        if (fullCommand.startsWith(FAILOVEREXEC)) {
        	// For "failover exec mate show version", splitStr[2] is "mate". Fewer than three
        	// words, or an unknown node, is rejected.
        	if (splitStr.length < 3 || !FAILOVEREXECNODES.contains(splitStr[2])) {
        		constraintViolations.add(new MessageData("VAL.cliCommandNotSupported", new String[]{}));
        	} else {
        		String failoverExecCommandStr = CommandUtils.getFailoverExecCommand(fullCommand);
        		// This admin check applies whatever the caller's role is.
        		if (adminCommands.contains(failoverExecCommandStr)) {
        			constraintViolations.add(new MessageData("VAL.cliCommandNotSupported", new String[]{}));
        		}
                
                //Validate failover exec commands also
                Command failoverExecCommand = new Command();
                failoverExecCommand.setCommandInput(failoverExecCommandStr);
                constraintViolations.addAll(validate(failoverExecCommand, context));
        	}
        }

        return constraintViolations;
    }
}
