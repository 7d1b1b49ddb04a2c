package com.cisco.ngfw.onbox.cli.cfgparser.common;

import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectToken;

/**
 * This class represents a node in the CLI parser. Every node has two states, the "Next" and "Alternate" states, and
 * an expected input token.
 *
 */

public class ParserNode {
    /**
     * Indexes of the state to take after this node; nextState and altState presumably correspond
     * to the two outcomes of matching expToken.
     */
    int nextState;

    int altState;

    ExpectToken expToken;

    public ParserNode() {
    }

    public ParserNode(int ns, int as, ExpectToken et) {
        nextState = ns;
        altState = as;
        expToken = et;
    }
}
