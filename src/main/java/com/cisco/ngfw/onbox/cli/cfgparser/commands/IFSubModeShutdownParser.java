package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/**
 * Implementation of Shutdown command inside interface sub_mode.
 *
 * We have just one terminal here, that's key-word shutdown
 *
 * E.g:
 * 		shutdown
 *
 */
public class IFSubModeShutdownParser extends ParserTree {
    /**
     * Interface parser this sub-tree is linked under.
     */
    private InterfaceParser interfaceParser;

    public IFSubModeShutdownParser(InterfaceParser interfaceParser){
        this.interfaceParser = interfaceParser;

        buildParserTree();
        register();
    }

    private void register(){
        interfaceParser.linkMe("shutdown", this);
    }

    /**
     * Indexes of parse-tree nodes. And initial position of first parse-node.
     */
    public static final int SHUTDOWN_ENTRANCE = 0;
    /**
     * Fixed IDs: the keyword at 0 and its EOLS sibling at 1; shutdown takes no arguments.
     */
    public static final int SHUTDOWN_EOLS = 1;

    /**
     * Returns null: this command writes no text back.
     */
    public String writeTerm(){
        return null;
    }

    public InterfaceParser getInterfaceParser() {
        return interfaceParser;
    }

    private void buildParserTree(){
        
        EOLS(
                SHUTDOWN_EOLS
        );

        /*
         * key-word.
         */
        KEYWORD(
                SHUTDOWN_ENTRANCE, // node ID
                SHUTDOWN_EOLS, // siling - EOLS
                -1, // no first child
                "shutdown", // keyword to be matched
                "" // cli template - no template for now.
        );
    }
}
