/*
 * Matches a fixed keyword and stores the rest of the line after it as one string, minus its first
 * character. It fails when that text is longer than maxLength, and only the keyword token is
 * consumed.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public class ExpectSentenceAfterKeyword implements ExpectToken {
	String keyword;
	int whereToSave;
	int maxLength;
	String helpString;

	public ExpectSentenceAfterKeyword(String key, int where, int length, String help) {
		keyword = key;
		whereToSave = where;
		maxLength = length;
		helpString = help;

	}
	public boolean accept(ParserBlock csb) {
		String token = csb.getToken();
		if (token == null) {
			return false;
		} else {
			if (token.equals(keyword)) {
				String leftOver = csb.getRemainingString();
				// The first character is dropped, so " hello" stores "hello"; a remaining string
				// of one character or less stores "".
				if (leftOver.length() <= 1) {
					leftOver = "";
				} else {
					leftOver = leftOver.substring(1);
				}
				if (leftOver.length() > maxLength) {
					return false;
				}
				act(csb, leftOver);
				return true;
			}
		}
		return false;
	}

	void act(ParserBlock csb, String sentence) {
		csb.setStringValue(whereToSave, sentence);
		csb.consumeToken();
	}

}
