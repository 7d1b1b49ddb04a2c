/*
 * Gives engine show commands back as plain text, built on ConfigDispatcherCommunicator. Both
 * runLinaCommand forms go through runShowCommand. It sends the commands as SHOW with merge and
 * continue-on-error settings, then joins the non-null per-command outputs with newlines. The
 * Spring-injected communicator must already be set up, or the call ends in TimeoutException.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandAction;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandErrorAction;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator.LinaCommandType;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs show commands on the engine and gives their output as text.
 */
@Component
public class LinaCommunicatorUtils {

    /**
     * These are ready-made single-command lists for runLinaCommand; singletonList makes them
     * immutable.
     */
    public static final List<String> SHOW_CHASSIS_DETAIL = Collections.singletonList("show chassis detail");
    public static final List<String> SHOW_CHASSIS_DETAIL_ACTIVE =
            Collections.singletonList("failover exec active show chassis detail");
    public static final List<String> SHOW_CHASSIS_DETAIL_STANDBY =
            Collections.singletonList("failover exec standby show chassis detail");

    /**
     * The shared communicator whose connection and pending-answer map every call here uses.
     */
    @Autowired
    private ConfigDispatcherCommunicator configDispatcherCommunicator;

    /**
     * @return the output lines of all commands
     */
    public String[] runLinaCommand(List<String> cmds, long timeout, int retryCount) throws TimeoutException {
        // For example, "a\r\nb\n" gives ["a","b"]: split drops trailing empty strings, and empty
        // output gives [""].
        return runShowCommand(cmds, timeout, retryCount).split("\\r?\\n");
    }

    /**
     * @return the output of the command
     */
    public String runLinaCommand(String cmd, long timeout) throws TimeoutException {
        // This makes one try only, and the output is not split into lines.
        return runShowCommand(Collections.singletonList(cmd), timeout, 1);
    }

    private String runShowCommand(List<String> cmds, long timeout, int retryCount) throws TimeoutException {
        // CONTINUE keeps the batch running after a failing command. The status of each response is
        // ignored and only its text is kept.
        List<LinaCommandResponse> responses = configDispatcherCommunicator.runLinaCommand(LinaCommandType.SHOW,
                LinaCommandAction.MERGE, LinaCommandErrorAction.CONTINUE, cmds, timeout, retryCount);
        // A null list from the parser gives empty text.
        if (responses == null) {
            return "";
        }
        // For example, responses "x", null and "y" give "x\ny".
        return responses.stream().map(LinaCommandResponse::getResponse)
                .filter(response -> response != null).collect(Collectors.joining("\n"));
    }
}
