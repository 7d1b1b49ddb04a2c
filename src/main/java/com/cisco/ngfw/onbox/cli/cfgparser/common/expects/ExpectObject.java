/*
 * Hands the parser block to a nested parser tree and matches when that subtree parses without
 * throwing ParseConfigException; any consuming and storing is done by the subtree.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;

public class ExpectObject implements ExpectToken {
    int whereToSave;
    ParserTree subTree;

    public ExpectObject(int where, ParserTree tree) {
        whereToSave = where;
        subTree = tree;
    }

    public boolean accept(ParserBlock csb) {
        try {
            subTree.parse(csb);
        } catch (ParseConfigException e) {
            return false;
        }
        return true;
    }
}
