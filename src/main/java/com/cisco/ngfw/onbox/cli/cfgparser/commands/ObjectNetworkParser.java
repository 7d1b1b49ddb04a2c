/*
 * Handles "network <name>" under the object keyword and owns the child mode in which the object's
 * following lines are parsed. The constructor takes the parser root from the link node, creates
 * the child mode, builds its tree and registers "network" with the link node. Sub-command parsers
 * then call linkMe to place their trees in that child mode. Each parse stores the name as the
 * mode's user object and makes the mode current, so currentNetworkObjectName reports the object
 * opened last.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserMode;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;

/**
 * 
 * ObjectNetworkParser is used to configure object-network commands. Sub commands such as
 * {@link ObjectNATParser} link themselves into its sub mode.
 * 
 */
public class ObjectNetworkParser extends ParserTree {
    public static final int NAME_INDEX = 0;

    private ObjectLinkNode objectLinkNode;

    private ParserRoot parserRoot;

    /**
     * Child mode shared by every sub-command parser. It is created in the constructor, before any
     * of them can link into it.
     */
    private ParserMode objectSubMode;
    private final static int O_NETWORK_ENTRANCE = 0;
    private final static int O_NETWORK_NAME = 1;
    private final static int O_NETWORK_EOLS = 2;

    public ObjectNetworkParser(ObjectLinkNode objectLinkNode) {
        this.objectLinkNode = objectLinkNode;
        parserRoot = objectLinkNode.getParserRoot();
        objectSubMode = parserRoot.childMode();
        buildParserTree();
        register();
    }

    private void register() {
        objectLinkNode.linkMe("network", this);
    }

    public void linkMe(String keyword, ParserTreeInterface subTree) {
        objectSubMode.linkMe(keyword, subTree);
    }

    /**
     * Returns the name stored by the latest parse; each new "object network" line replaces it.
     */
    public String currentNetworkObjectName() {
        return (String) objectSubMode.getUserObject();
    }

    @Override
    public void parse(ParserBlock block) throws ParseConfigException {
        // The inherited parse fills the block first. If it throws, neither the stored name nor the
        // current mode changes.
        super.parse(block);
        String networkName = block.getStringValue(NAME_INDEX);
        objectSubMode.setUserObject(networkName);
        parserRoot.moveCurrentModeTo(objectSubMode);
    }

    public void buildParserTree() {
        EOLS(O_NETWORK_EOLS);

        NAME(O_NETWORK_NAME, O_NETWORK_EOLS, -1, NAME_INDEX, "object network name");
        KEYWORD(O_NETWORK_ENTRANCE, O_NETWORK_NAME, -1, "network", "network keyword");
    }
}
