/*
 * Reads the running configuration checksum by sending SHOW commands through the config dispatcher
 * and looking at the last response only. The two-argument form sends the default "show checksum".
 * A missing, failed or empty last answer gives null; a TimeoutException from the communicator
 * passes through unchanged.
 */
package com.cisco.ngfw.onbox.utils.cd;

import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandAction;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandErrorAction;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandType;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse.LinaCommandStatus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Reads the running configuration checksum of LINA through the config dispatcher.
 */
public final class ConfigDispatcherCommunicatorUtil {

    public static final String SHOW_CHECKSUM = "show checksum";
    /**
     * The label that may come before the checksum value in the command output.
     */
    private static final String CHECKSUM_PREFIX = "Cryptochecksum:";

    private ConfigDispatcherCommunicatorUtil() {
    }

    public static String getConfigChecksumFromLina(ConfigDispatcherCommunicator configDispatcherCommunicator,
            long timeout) throws TimeoutException {
        return getConfigChecksumFromLina(configDispatcherCommunicator, null, timeout);
    }

    /**
     * Runs the commands (only "show checksum" when none are given) and reads the checksum from the
     * answer of the last one.
     *
     * @return the checksum, or null if LINA answered with an error or nothing
     */
    public static String getConfigChecksumFromLina(ConfigDispatcherCommunicator configDispatcherCommunicator,
            List<String> commands, long timeout) throws TimeoutException {
        // A null list and an empty list are both replaced by the single default command.
        List<String> cmds = commands == null || commands.isEmpty() ? Collections.singletonList(SHOW_CHECKSUM)
                : commands;
        List<LinaCommandResponse> responses = configDispatcherCommunicator.runLinaCommand(LinaCommandType.SHOW,
                LinaCommandAction.MERGE, LinaCommandErrorAction.CONTINUE, cmds, timeout);
        if (responses == null || responses.isEmpty()) {
            return null;
        }
        // Only the last response is read, so in a custom list the checksum command must come last.
        LinaCommandResponse last = responses.get(responses.size() - 1);
        if (last.getStatus() != LinaCommandStatus.SUCCESS || last.getResponse() == null) {
            return null;
        }
        String checksum = last.getResponse().trim();
        // "Cryptochecksum: X" gives "X"; an answer without the prefix is returned trimmed as it
        // is.
        if (checksum.startsWith(CHECKSUM_PREFIX)) {
            checksum = checksum.substring(CHECKSUM_PREFIX.length()).trim();
        }
        // An answer that was only the prefix or only whitespace gives null, not an empty string.
        return checksum.isEmpty() ? null : checksum;
    }
}
