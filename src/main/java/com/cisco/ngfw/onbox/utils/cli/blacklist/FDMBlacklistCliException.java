/*
 * Carries every blocked command block that FDMBlacklistCliParserUtil.parse found in one pass. The
 * message counts them, so a single blocked command reads as "Blacklisted CLI found: 1".
 */
package com.cisco.ngfw.onbox.utils.cli.blacklist;

import java.util.List;

/**
 * Thrown by {@link FDMBlacklistCliParserUtil#parse} with every blocked command found.
 */
public class FDMBlacklistCliException extends Exception {

    private final List<FDMBlacklistCli> blackListCli;

    public FDMBlacklistCliException(List<FDMBlacklistCli> blackListCli) {
        super("Blacklisted CLI found: " + blackListCli.size());
        this.blackListCli = blackListCli;
    }

    public List<FDMBlacklistCli> getBlackListCli() {
        return blackListCli;
    }
}
