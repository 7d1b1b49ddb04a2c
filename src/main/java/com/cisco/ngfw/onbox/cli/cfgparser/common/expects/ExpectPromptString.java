/*
 * Captures a prompt made of the current token plus the rest of the line. The text is cut at the
 * first line break and then at the first delimiter character, which is kept in the result. The
 * prompt is stored in slot whereToSave, shortened to maxLength when needed.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ExpectPromptString implements ExpectToken {
	String helpString;

	int whereToSave;

	String delim;

	int maxLength;

	public ExpectPromptString(int where, String delimiter, int length, String help) {
		whereToSave = where;
		delim       = delimiter;
		maxLength   = length;
		helpString  = help;
	}

	public boolean accept(ParserBlock csb) {
		String prompt = csb.getToken();
		if (prompt == null) {
			return false;
		}

		String leftOver = csb.getRemainingString();

		// The remaining string is appended so that the prompt can run past the current token.
		prompt += (leftOver == null) ? "" : leftOver;
		StringTokenizer st = new StringTokenizer(prompt, "\r\n");
		try {
			prompt = st.nextToken();
		} catch (NoSuchElementException e1) {
			return false;
		}

		// With returnDelims set to true, the delimiter character comes back as its own token so it
		// can be reattached. Example: delim ">#" with input "router> x" gives "router", then ">",
		// so "router>" is stored.
		st = new StringTokenizer(prompt, delim, true);
		try {
			prompt = st.nextToken();
		} catch (NoSuchElementException e2) {
			return false;
		}
		if (st.hasMoreTokens()) {
			String trailer = st.nextToken();
			if (delim.indexOf(trailer) != -1) {
				prompt += trailer;
			}
		}

		act(csb, prompt);
		return true;
	}

	void act(ParserBlock csb, String prompt) {
		// A maxLength of 0 means no limit; otherwise the prompt is cut to its first maxLength
		// characters.
		if ((maxLength != 0) && (prompt.length() > maxLength)) {
			prompt = prompt.substring(0, maxLength);
		}
		csb.setStringValue(whereToSave, prompt);
		// Only the current token is consumed, even when the prompt took text from the rest of the
		// line.
		csb.consumeToken();
	}
}
