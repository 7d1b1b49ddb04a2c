package com.cisco.ngfw.onbox.cli.cfgparser.common;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf.ModelConstructError;

/**
 * this is dispatcher for configuration parser based on configuration modes.
 *
 */

public class ParserRoot {

    private ParserMode rootMode;
    private ParserMode currMode;

    public ParserRoot() {
        rootMode = new ParserMode(null);
        currMode = rootMode;
    }

    public void linkMe(String keyword, ParserTreeInterface subTree) {
        rootMode.linkMe(keyword, subTree);
    }

    /**
     * Moves to the parent mode. From the root this makes currMode null.
     */
    public void popMode() {
        currMode = currMode.parentMode;
    }

    /**
     * Always creates a first-level mode under the root and adds it to the root's sub modes on
     * every call.
     */
    public ParserMode childMode() {
        return new ParserMode(rootMode);
    }

    public void clear() {
        rootMode.clear();
    }

    public void reset() {
        currMode = rootMode;
    }

    public void moveCurrentModeTo(ParserMode subMode) {
        currMode = subMode;
    }

    public void resetUserObject(boolean recursive) {
        rootMode.resetUserObject(recursive);
    }

    /**
     * Method to parse this line of CLI statement.
     *
     * @param parserRuntime
     *            - runtime holding the data holder to be updated by CLI and the constructs registered for the parser
     *            trees.
     * @param cliCmd
     *            - CLI statement to be processed.
     * @return true if the current mode or one of its parent modes accepted the statement
     * @throws ModelConstructError
     */
    public boolean parse(ParserRuntime<?> parserRuntime, String cliCmd) throws ParseConfigException, ModelConstructError {

        return parse(parserRuntime, cliCmd, false);
    }

    /**
     * If the current mode rejects the line, each ancestor is tried in turn. The mode that accepts
     * it becomes current, which is how a less indented line leaves a sub mode. If no mode accepts
     * it, the starting mode is restored.
     */
    public boolean parse(ParserRuntime<?> parserRuntime, String cliCmd, boolean packetParsing) throws ParseConfigException,
            ModelConstructError {

        if (currMode.parse(parserRuntime, cliCmd, packetParsing)) {
            return true;
        }

        ParserMode saveCurrMode = currMode;

        currMode = currMode.parentMode;

        while (currMode != null) {

            if (currMode.parse(parserRuntime, cliCmd, packetParsing)) {
                return true;
            }

            currMode = currMode.parentMode;
        }

        currMode = saveCurrMode;

        return false;
    }

    public ParserMode getCurrentMode() {
        return currMode;
    }
}
