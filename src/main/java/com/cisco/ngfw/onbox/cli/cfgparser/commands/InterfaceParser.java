package com.cisco.ngfw.onbox.cli.cfgparser.commands;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserMode;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTree;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;

/**
 * Implementation of "interface Ethernet" command.
 * 
 * Key-word interface is followed by single <interface name field>.
 * E.g: 
 * " interface Ethernet0/0 "
 * 
 */
public class InterfaceParser extends ParserTree {
	/**
	 * Root parser; used for registering and for switching into the interface sub-mode.
	 */
	private ParserRoot parserRoot;

	/**
	 * Mode object denoting interface sub-mode.
	 */
	private ParserMode interfaceSubMode;

	/**
	 * The interface sub-mode is taken from the root once, here, so every sub-parser linked through
	 * linkMe shares it.
	 */
	public InterfaceParser(ParserRoot parserRoot){
		this.parserRoot = parserRoot;
        this.interfaceSubMode = parserRoot.childMode();
		
		buildParserTree();
		register();
	}

	/**
	 * Registers us under root.
	 */
	private void register(){
		parserRoot.linkMe("interface", this);
	};
	
	/**
	 * Sub-commands are linked into the interface sub-mode, not the root, so they match only after
	 * an interface line.
	 */
	public void linkMe(String keyword, ParserTreeInterface subTree){
	    interfaceSubMode.linkMe(keyword, subTree);
	}

	/**
	 * Delegate the operation to the parser-mode.
	 * @return User-object, which is the name of interface.
	 */
	public Object getUserObject(){
	    return interfaceSubMode.getUserObject();
	}
	
	/**
	 * Parsing starts from here. Indexes of parse-tree nodes and initial position of
	 * first parse-node.
	 */
	public static final int IF_ENTRANCE    = 0;
	/**
	 * IF_HWIF stores the interface name in attribute 0, which parse reads back.
	 */
	public static final int IF_HWIF 	   = 1;
	public static final int IF_EOLS 	   = 2;

	/**
	 * The parent parse runs first so attribute 0 is filled before it is read.
	 */
	@Override
	public void parse(ParserBlock csb) throws ParseConfigException{
		super.parse(csb);
		// node attribute 0 holds the interface name
		String hardwareName = csb.getStringValue(0);
		interfaceSubMode.setUserObject(hardwareName);
		
		// The interface name is stored in the sub-mode before the switch, so commands parsed in
		// the sub-mode can read it with getUserObject.
		parserRoot.moveCurrentModeTo(interfaceSubMode);
	}

	/**
	 * Returns null: this command writes no text back.
	 */
	public String writeTerm(){
		return null;
	}

	private void buildParserTree(){
		EOLS(
				IF_EOLS
		);

		/*
		 * interface name " Ethernet".
		 */

		NAME(
				IF_HWIF, // node ID
				IF_EOLS, // sibling
				-1, // no first child
				0, // node attribute 0, name.
				"Ethernet0" // cli template
		);

		KEYWORD(
				IF_ENTRANCE, // node ID
				IF_HWIF,  // sibling
				-1, // no first child
				"interface",// keyword to be matched
				"interface"	// cli template
		);
	}
}
