/*
 * Holds one blocked FlexConfig command block, as built by FDMBlacklistCliParserUtil, and gives
 * back its text unchanged.
 */
package com.cisco.ngfw.onbox.utils.cli.blacklist;

/**
 * A blocked command found in FlexConfig lines: the command line and its indented sub-lines,
 * joined with "\n".
 */
public class FDMBlacklistCli {

    private final String cliLine;

    public FDMBlacklistCli(String cliLine) {
        this.cliLine = cliLine;
    }

    public String getCliLine() {
        return cliLine;
    }
}
