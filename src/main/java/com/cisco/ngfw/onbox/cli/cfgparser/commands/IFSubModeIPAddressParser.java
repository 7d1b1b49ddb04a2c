package com.cisco.ngfw.onbox.cli.cfgparser.commands;

/**
 * Implementation of ip address command inside interface sub_mode.
 *
 *
 */
public class IFSubModeIPAddressParser extends IPAddressParser {
    /**
     * Interface parser this sub-tree is linked under.
     */
    private InterfaceParser interfaceParser;

    public InterfaceParser getInterfaceParser(){
        return interfaceParser;
    }

    public IFSubModeIPAddressParser(InterfaceParser interfaceParser){
        this.interfaceParser = interfaceParser;

        // The tree comes from IPAddressParser.buildParserTree; only the registration under "ip" is
        // added here.
        buildParserTree();
        register();
    }

    /**
     * Register this parser to interface-parser as one of its sub-tree.
     */
    private void register(){
        interfaceParser.linkMe("ip", this);
    }

}
