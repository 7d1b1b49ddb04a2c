package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * An Expects token meant to verify that a given interface in the queue exists in the device
 * configuration. It currently rejects every token.<br>
 * 
 */
public class ExpectInterfaceExists implements ExpectToken {
  /**
   * Check that a word is a known interface.<br>
   * 
   * @param csb
   *          The command.<br>
   * @return Always false.<br>
   */
  public boolean accept(ParserBlock csb) {

    String token = csb.getToken();

    // Both paths return false; the null check only mirrors the other expects.
    if (token == null) {
      return (false);
    }

    return (false);
  }
}
