/*
 * Matcher contract: accept reports whether the parser block's current input matches.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public interface ExpectToken {

	public boolean accept(ParserBlock csb);
}
