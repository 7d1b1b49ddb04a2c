/*
 * Reads a string that may be wrapped in double quotes and may span several coarse tokens, rebuilds
 * the text between the quotes with its original spacing, and stores it in slot whereToSave.
 * Unquoted input is taken as a single token: through ExpectString rules when pure is set, or as
 * the plain fine token otherwise.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public class ExpectQuotedString extends ExpectString {
    
	/**
	 * When pure is set, an unquoted token goes through ExpectString.accept, which may take the
	 * whole coarse token.
	 */
	protected boolean pure = false;

    public ExpectQuotedString(int where, String help, boolean pure) {
        this(where, help);
        this.pure = pure;
    }

    public ExpectQuotedString(int where, String help) {
        super(where, help);
    }

    @Override
    public boolean accept(ParserBlock csb) {
        String token = csb.getToken();
        if (token == null) {
            return false;
        }

        if(!token.startsWith("\"")) {
            if(pure) {
                return super.accept(csb);
            }
            
        }

        act(csb);
        return true;
    }

    void act(ParserBlock csb) {
        String token = csb.getToken();
        String previousToken = null;
        // An unquoted token is stored unchanged and one fine token is consumed.
        if (!token.startsWith("\"")) {
            csb.setStringValue(whereToSave, token);
            csb.consumeToken();
            return;
        }
        StringBuffer quotedStr = new StringBuffer("");

        // A lone quote token means the text starts in the remaining string; otherwise the opening
        // quote is stripped from the coarse token.
        if (token.equals("\"")) {
            token = csb.getRemainingString();
        } else {
            token = csb.getCoarseToken();
            token = token.substring(1);
        }
        // Coarse tokens are appended until one ends with a quote, and each one is preceded by the
        // whitespace that separated it from the previous token. Example: coarse tokens "\"a" and
        // "b\"" separated by two spaces give "a  b".
        while (token != null && !token.endsWith("\"")) {
            quotedStr.append(getIntermediateSpaces(csb.getCLI(),
                    previousToken, token));
            quotedStr.append(token);
            csb.consumeCoarseToken();
            previousToken = token;
            token = csb.getCoarseToken();
        }

        // The closing token loses everything from its last quote onward. If the input ends without
        // a closing quote, the text gathered so far is still saved.
        if (token != null) {
            quotedStr.append(getIntermediateSpaces(csb.getCLI(),
                    previousToken, token));
            token = token.substring(0, token.lastIndexOf("\""));
            quotedStr.append(token);
            csb.consumeCoarseToken();
        }
        csb.setStringValue(whereToSave, quotedStr.toString());
    }

    // Recovers the original whitespace between two consecutive tokens in the CLI line
    private String getIntermediateSpaces(String cli, String previousToken,
           String currentToken) {
        String spaces = "";
        // With no previous token, nothing is added before the first piece.
        if(previousToken != null) {
            int previousTokenEndIndex = 0;
            int tmpIndex = 0;
            int currentTokenStartIndex = 0;
            // Walks forward from tmpIndex through occurrences of previousToken until one is
            // followed only by whitespace and then currentToken. This skips earlier repeats of the
            // word and matches where the tokens touch or have other text between them.
            do {
                previousTokenEndIndex = cli.indexOf(previousToken, tmpIndex)
                        + previousToken.length();
                currentTokenStartIndex = cli.indexOf(currentToken,
                        previousTokenEndIndex);
                spaces = cli.substring(previousTokenEndIndex,
                        currentTokenStartIndex);
                tmpIndex = cli.indexOf(previousToken, tmpIndex)
                        + previousToken.length();
            } while (spaces.length() == 0 || spaces.trim().length() != 0);
        }
        return spaces;
    }
    
}
