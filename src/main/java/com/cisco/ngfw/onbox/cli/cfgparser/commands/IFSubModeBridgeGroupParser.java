package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/**
 * Implementation of "Bridge-group value" command inside interface sub-mode.
 * Which is:
 *		"bridge-group" followed by name.
 *
 */
public class IFSubModeBridgeGroupParser extends ParserTree {
    /**
     * Interface parser this sub-tree is linked under.
     */
    private InterfaceParser interfaceParser;

    public InterfaceParser getInterfaceParser(){
        return interfaceParser;
    }

    public IFSubModeBridgeGroupParser(InterfaceParser interfaceParser){
        this.interfaceParser = interfaceParser;

        // The tree is built before linking under "bridge-group", so the interface sub-mode sees a
        // complete tree.
        buildParserTree();
        register();
    }

    /*
     *  Link this parser so that interface-parser can use it.
     */
    private void register(){
        interfaceParser.linkMe("bridge-group", this);
    }

    /**
     * Parsing starts from here. Indexes of parse-tree nodes and initial position of
     * first parse-node.
     */
    static int IDX = 0;
    /**
     * IDs count up from 0, so EOLS is 2; this tree hangs off the interface parser, not the root.
     */
    public static final int ENTRANCE = IDX++;
    public static final int VALUE = IDX++; // value
    public static final int EOLS = IDX++;

    public void buildParserTree(){
            
        // EOLS is defined first because VALUE names it as both sibling and child.
        EOLS(
                EOLS
        );

        /*
         * Name sub-tree.
         */
        NAME(
                VALUE, // node ID.
                EOLS, // next sibling.
                EOLS, // first-child.
                0, // node-attribute0.
                "bridge-group number" // cli template.
        );

        /*
         * Key-word.
         */
        KEYWORD(ENTRANCE, // node ID.
                VALUE, // sibling.
                -1, // no first child.
                "bridge-group", // keyword to be matched.
                " key-word group number" // cli template.
        );
    }
}
