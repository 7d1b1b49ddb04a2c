/*
 * Base class for the show-output parsers: parse rejects a timeout reply and otherwise hands the
 * text to the subclass's parseShowOutput. getParser picks the parser for a CLI string from
 * Constants.parserMap.
 */
package com.cisco.ngfw.cd.parsers;

import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.configdispatcher.enums.Constants;

import org.apache.log4j.Logger;

public abstract class ShowParser {
	private final Logger logger = Logger.getLogger(ShowParser.class);
	
	public ParseOutput parse(String showOutput) throws ShowParserException {
		if (isTimeout(showOutput)) {
		    logger.error("Timeout for SHOW_XML_REQUEST");
		    throw new ShowParserException("Timeout occurred for SHOW_XML_REQUEST");
	    }
	    return parseShowOutput(showOutput);
	}
	
	private boolean isTimeout(String showOutput) {
		// Only a case-insensitive match of the whole text counts as a timeout; a status tag inside
		// longer output does not.
		if ("<status>50</status>".equalsIgnoreCase(showOutput))
			return true;
		return false;
	}
	
	protected abstract ParseOutput parseShowOutput(String showOutput);
	
	public static ShowParser getParser(String cli)
	{
		return Constants.parserMap.get(cli);
	}

}
