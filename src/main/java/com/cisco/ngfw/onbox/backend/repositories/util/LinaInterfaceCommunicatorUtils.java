package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.utils.LinaCommunicatorUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinaInterfaceCommunicatorUtils {

    /**
     * Passed as a single-element command list to runLinaCommand; the string forms below are for
     * callers that build their own lists.
     */
    public static final List<String> SHOW_INTERFACE_CMD = Collections.singletonList("show interface");
    public static final List<String> SHOW_RUN_INTERFACE_CMD = Collections.singletonList("show run interface");
    public static final String SHOW_POWER_INLINE_CMD = "show power inline";
    public static final String SHOW_INTERFACE = "show interface";
    /**
     * Format template: %s is replaced by the interface name before the command is run.
     */
    public static final String SHOW_IPV6_INTERFACE = "show ipv6 interface %s | include ,";

    @Autowired
    LinaCommunicatorUtils linaCommunicatorUtils;

    /**
     * Runs the Lina "show interface" command and returns the output
     * @param timeout Timeout for waiting for a reply
     * @param retry Number of retries
     * @return Lina CLI output
     * @throws TimeoutException In case of a timeout
     */
    public String[] showInterfaces(long timeout, Integer retry) throws TimeoutException {
        // Blocks up to timeout per attempt and may retry up to retry times; the output is returned
        // as an array of lines.
        return linaCommunicatorUtils.runLinaCommand(SHOW_INTERFACE_CMD, timeout, retry);
    }

    /**
     * Same contract as showInterfaces, but returns the running configuration of the interfaces.
     */
    public String[] showRunInterfaces(long timeout, Integer retry) throws TimeoutException {
        return linaCommunicatorUtils.runLinaCommand(SHOW_RUN_INTERFACE_CMD, timeout, retry);
    }

}
