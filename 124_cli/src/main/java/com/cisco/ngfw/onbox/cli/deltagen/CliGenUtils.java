/*
 * Builds the fixed list of CLI lines that resets the configuration with "clear configure all" and
 * then restores a default inspection class, a DNS inspect map, a global policy that uses both, and
 * a few global settings. getDefaultClearAllCliLines places these lines between a start line and an
 * end line taken from LinaCliDelimiterUtils.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CliGenUtils {
    /**
     * Leading spaces put each line under the nearest less-indented line above it, and each name is
     * defined before a later line uses it, so keep both the order and the indentation.
     */
    public static final String[] CLEAR_ALL_CLI_LINES = {
            "clear configure all",

            // default-inspection-traffic
            "class-map inspection_default",
            " match default-inspection-traffic",

            // preset_dns_map
            "policy-map type inspect dns preset_dns_map",
            " parameters",
            "  message-length maximum client auto",
            "  message-length maximum 512",

            // global_policy
            "policy-map global_policy",
            " class inspection_default",
            "  inspect dns preset_dns_map",
            "  inspect ftp",
            "  inspect h323 h225",
            "  inspect h323 ras",
            "  inspect rsh",
            "  inspect rtsp",
            "  inspect sqlnet",
            "  inspect skinny",
            "  inspect sunrpc",
            "  inspect xdmcp",
            "  inspect sip",
            "  inspect netbios",
            "  inspect tftp",
            "  inspect ip-options",
            "  inspect icmp",
            "  inspect icmp error",


            "service-policy global_policy global",

            "logging timestamp",
            "no strong-encryption-disable",
            "sysopt connection tcpmss 0",
            "no sysopt connection permit-vpn",
            "logging permit-hostdown",
            "crypto ca permit-weak-crypto",


    };

    /**
     * Returns a new list on every call with the start line, then the lines of the array in order,
     * then the end line, so callers can change the list without touching the array.
     */
    public static List<String> getDefaultClearAllCliLines() {
        List<String> lines = new ArrayList<>();
        lines.add(LinaCliDelimiterUtils.getFdmCliDefaultStartLine());
        lines.addAll(Arrays.asList(CLEAR_ALL_CLI_LINES));
        lines.add(LinaCliDelimiterUtils.getFdmCliDefaultEndLine());
        return lines;
    }


}
