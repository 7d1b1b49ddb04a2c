/*
 * Defines the "description <text>" line of the object network sub mode: the keyword, then a prompt
 * string stored in slot 0, then end of line. The constructor builds the tree before register()
 * links it into ObjectNetworkParser's sub mode, so the tree is complete when it becomes reachable.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class ObjectNSubModeDescriptionParser extends ParserTree {

    private ObjectNetworkParser objectNetworkParser;

    /**
     * IDX is static and non-final, and the ids below depend on it being initialised first. Unlike
     * the other parsers here, these ids are public.
     */
    static int IDX = 0;
    public static final int ENTRANCE = IDX++;
    public static final int VALUE = IDX++;
    public static final int EOLS = IDX++;

    public ObjectNSubModeDescriptionParser(final ObjectNetworkParser objectNetworkParser) {
        this.objectNetworkParser = objectNetworkParser;
        /*
         * Build the parser tree
         */
        buildParserTree();
        /*
         * Register this keyword in the parent sub mode
         */
        register();
    }

    private void register() {
        objectNetworkParser.linkMe("description", this);
    }

    /**
     * Overrides the inherited writeTerm to return null for this command.
     */
    @Override
    public String writeTerm() {
        return null;
    }

    private void buildParserTree() {
        EOLS(EOLS);
        PROMPT_STRING(VALUE, EOLS, -1, 0, "", 240, "description  value");
        KEYWORD(ENTRANCE, VALUE, -1, "description", "description keyword");
    }

    public ObjectNetworkParser getObjectNetworkParser() {
        return objectNetworkParser;
    }
}
