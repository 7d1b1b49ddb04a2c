package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/**
 * Implementation of "nameif" command inside interface sub-mode.
 */
public class IFSubModeNameIFParser extends ParserTree {
    /**
     * Interface parser this sub-tree is linked under.
     */
    private InterfaceParser interfaceParser;

    public IFSubModeNameIFParser(InterfaceParser interfaceParser){
        this.interfaceParser = interfaceParser;
        // Built before linking under "nameif" so the sub-mode sees a complete tree.
        buildParserTree();
        register();
    }

    /**
     * Registers us to if-parser.
     */
    private void register(){
        interfaceParser.linkMe("nameif", this);
    }

    /**
     * Parsing starts from here. Indexes of parse-tree nodes and initial position of
     * first parse-node.
     */
    static int IDX = 0;
    /**
     * IDs count up from 0, so EOLS is 2; the interface name goes to attribute 0.
     */
    public static final int ENTRANCE = IDX++;
    public static final int VALUE = IDX++; // interface name.
    public static final int EOLS = IDX++;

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
                EOLS
        );

        /*
         * if name.
         */
        NAME(
                VALUE, // node ID.
                EOLS, // next sibling.
                EOLS, // first-child.
                0, // node-attribute0.
                "nameif  value" // cli template.
        );

        /*
         * key-word nameif.
         */
        KEYWORD(
                ENTRANCE, // node ID.
                VALUE, // sibling.
                -1, // no first child.
                "nameif", // keyword to be matched.
                "key-word nameif" // cli document.
        );
    }
}
