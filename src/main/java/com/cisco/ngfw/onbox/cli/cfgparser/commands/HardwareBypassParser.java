package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

/**
 * Implementation of "config hardware-bypass" command.
 */
public class HardwareBypassParser extends ParserTree {
    /**
     * Root parser this parser registers under.
     */
    private ParserRoot parserRoot;

    /**
     * Constructs parser for hw_bypass command.
     *
     * @param parserRoot The parser root.
     */
    public HardwareBypassParser(ParserRoot parserRoot) {
        this.parserRoot = parserRoot;

        buildParserTree();
        register();
    }

    /**
     * Registers us under root.
     */
    private void register() {
        parserRoot.linkMe("GigabitEthernet", this);
    }

    /**
     * Parsing starts from here. Indexes of parse-tree nodes and initial position of
     * first parse-node.
     */
    private static int IDX = 0;
    /**
     * IDs count up from 0, so IF_EOLS is 5; reordering these constants changes every link below.
     */
    public static final int IF_ENTRANCE = IDX++;
    public static final int HW_PAIR = IDX++; // pair of interfaces.
    public static final int HW_STATUS = IDX++; // bypass status
    public static final int HW_PD = IDX++; // power-down status
    public static final int HW_PU = IDX++; // power-up status
    public static final int IF_EOLS = IDX;

    private void buildParserTree() {
    	
    	// The EOLS node is created first because HW_PU names it as its sibling.
    	EOLS(
                IF_EOLS
        );

        /*
         * hw_pair.
         */
        NAME(
                HW_PAIR, // node ID.
                HW_STATUS, // next sibling.
                -1, // no firt-child.
                1, // node-attribute0.
                "BypassPair" // cli template.
        );

        /*
         * hw_status.
         */
        NAME(
                HW_STATUS, // node ID.
                HW_PD, // next sibling.
                -1, // no first-child.
                2, // node-attribute0.
                "BypassStatus" // cli template.
        );

        /*
         * power-down status.
         */
        NAME(
                HW_PD, // node ID.
                HW_PU, // next sibling.
                -1, // no first-child.
                3, // node-attribute0.
                "PowerDownStatus" // cli template.
        );

        // The four NAME nodes form one sibling chain, pair then status, power-down and power-up,
        // filling attributes 1 to 4.
        NAME(HW_PU, // node ID
                IF_EOLS, // sibling
                -1, // no first child
                4, // node attribute 0 - name.
                "PowerUpStatus" // cli template
        );

        // Attribute 0 is left to the entrance keyword, which is why the names start at 1.
        KEY(
                IF_ENTRANCE,        // node ID
                HW_PAIR,            // sibling
                -1,                 // no first-child
                0,                  // want to match keyword
                "GigabitEthernet"   // keyword to be matched
        );
    }
}
