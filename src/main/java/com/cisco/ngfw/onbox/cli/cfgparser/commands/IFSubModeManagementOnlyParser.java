package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/**
 * Implementation of management-only command.
 *
 * "management-only" followed by single field.
 *
 */

public class IFSubModeManagementOnlyParser extends ParserTree{
    /**
     * Interface parser this sub-tree is linked under.
     */
    private InterfaceParser interfaceParser;

    public IFSubModeManagementOnlyParser(InterfaceParser interfaceParser){
        this.interfaceParser = interfaceParser;

        buildParserTree();
        register();
    }

    private void register(){
        interfaceParser.linkMe("management-only", this);
    }

    /**
     * Parsing starts from here. Indexes of parse-tree nodes and initial position of
     * first parse-node.
     */
    static int IDX = 0;
    /**
     * IDs count up from 0, so MGMT_EOLS is 2.
     */
    public static final int ENTRANCE = IDX++;
    public static final int INTERFACE_MODE = IDX++;
    public static final int MGMT_EOLS = IDX++;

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
        /*
         * eols.
         */
        EOLS(
                MGMT_EOLS
        );

        /*
         * Field <interface mode>.
         */
        NAME(
                INTERFACE_MODE, // node ID.
                MGMT_EOLS, // next siling.
                MGMT_EOLS, // first child.
                INTERFACE_MODE, // node attribute0.
                "management-only <interface-mode>" // cli template.
        );

        /*
         * Key-word.
         */
        KEYWORD(
                ENTRANCE, // node ID.
                INTERFACE_MODE, // sibling.
                -1, // no first-child.
                "management-only", // keyword to be matched.
                " management-only " // cli template.
        );
    }
}
