/*
 * Routes a command to a subtree chosen by its next token. Subclasses register one
 * ParserTreeInterface per keyword in dispatchTable, and parse consumes a token, looks it up, and
 * hands the same ParserBlock to that subtree.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParserTreeLinkNode implements ParserTreeInterface {
    private static Logger logger = LoggerFactory.getLogger(ParserTreeLinkNode.class);

    protected Map<String, ParserTreeInterface> dispatchTable = new HashMap<String, ParserTreeInterface>();

    public void addSubTree(String keyword, ParserTreeInterface aTree) {
        // A duplicate keyword raises ApplicationException instead of replacing the subtree
        // registered earlier.
        if (dispatchTable.containsKey(keyword)) {
            logger.error("Try to register " + keyword + " twice");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        dispatchTable.put(keyword, aTree);
    }

    @Override
    public void parse(ParserBlock csb) throws ParseConfigException {
        // An exhausted ParserBlock counts as success, so no keyword after this point parses
        // without error.
        if (!csb.hasMoreTokens())
            return;
        csb.consumeToken();
        String token = csb.getToken();
        if (dispatchTable.containsKey(token)) {
        	dispatchTable.get(token).parse(csb);
            return;
        }
        // A token with no registered subtree is a syntax error for the whole line.
        throw new SyntaxErrorException(csb.getCLI());
    }

}
