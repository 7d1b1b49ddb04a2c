package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * Helper class which is used to accept an end of line.
 * 
 */
public class ExpectEndOfLine implements ExpectToken {
  /**
   * This accept returns true if the end of line has been reached.
   * 
   * @param csb
   *          The command, parsing variables and error stuff.
   * @return If the end of line was reached, then return true else false.
   */
  public boolean accept(ParserBlock csb) {
    // A null token is how the parser block reports that every token of the line has been used, so
    // only then is this accepted; it consumes nothing.
    if (csb.getToken() == null) {
      return (true);
    } else {
      return (false);
    }
  }
}
