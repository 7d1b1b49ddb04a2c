package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeLinkNode;

/**
 * Link node for the "object" command. Parser trees for the object
 * sub-commands are linked to the parser via this ObjectLinkNode.
 * 
 * This ObjectLinkNode registers itself with the parser root under "object".
 */
public class ObjectLinkNode extends ParserTreeLinkNode {
    private ParserRoot parserRoot;

    /**
     * Constructor of the node. 
     */
    public ObjectLinkNode(ParserRoot parserRoot) {
        // The root reference must be set before register() runs, because register() uses it.
        this.parserRoot = parserRoot;

        // Registering from the constructor means this node is reachable from the root as soon as
        // it is created.
        register();
    }
    
    /**
     * Register this linkednode to the name "object".
     */
    private void register() {
        parserRoot.linkMe("object", this);
    }

    /**
     * Link the input ParserTree to ObjectLinkNode.
     * 
     * @param keyword dispatch key of the ParserTree that will be linked 
     *             to this object command.
     * @param aTree the ParserTree that will be linked 
     *             to this object command.
     */ 
    public void linkMe(String keyword, ParserTree aTree) {
    	// Trees for object sub-commands register here, not with the root, so they are dispatched
    	// after the "object" keyword.
    	addSubTree(keyword, aTree);
    }

    /**
     * Get the ParserRoot of the ObjectLinkNode.
     * 
     * @return ParserRoot of the ObjectLinkNode
     */
	public ParserRoot getParserRoot() {
		return parserRoot;
	}
	
	/**
	 * Clear the dispatchTable of ParserTrees
	 */
	public void clear() {
	    // All linked sub-command trees are removed, and "object" sub-commands will not dispatch
	    // until the trees are linked again.
	    dispatchTable.clear();
	}

}
