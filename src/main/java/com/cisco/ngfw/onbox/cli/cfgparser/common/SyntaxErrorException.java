/*
 * Parse failure built from the CLI line with the message "Syntax error"; getCliLine returns the
 * user object cast to String.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common;

public class SyntaxErrorException extends ParseConfigException {
	private static final long serialVersionUID = 1L;

	public SyntaxErrorException(String cliLine) {
        super(0, "Syntax error", cliLine);
    }
    
    public String getCliLine(){
    	return (String)this.getUserObject();
    }
}
