package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * This expects token is used to process a key value found in the control block.<br>
 * 
 */
public class ExpectKey implements ExpectToken {
  /**
   * Use instead of the index to iondicate a key which is not to be saved to the CSB.<br>
   */
  public static final int DONOTSAVE = -1;

  /**
   * The index in the CSB where the string is to be saved.<br>
   */
  int whereToSave;

  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * Constructor used to save a name.<br>
   * 
   * @param where
   *          int index in the array of strings in CSB where the string is to be stored.<br>
   * @param help
   *          String the help string to be displayed.<br>
   */
  public ExpectKey(int where, String help) {
    whereToSave = where;

    helpString = help;
  }

  /**
   * The accept method is called from the dispatch method in order to accept/expect the correct
   * token.<br>
   * 
   * @param csb
   *          The command.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    // Any non-null coarse token is accepted; charAllowed is not used by this method.
    String token = csb.getCoarseToken();

    // If the token is null, we reject it, the buck stops here.<br>
    if (token == null) {
      return (false);
    }

    act(csb, token);
    return (true);
  }

  /**
   * Saves a string name in the array of strings.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   * @param token
   *          The name to be stored.<br>
   */
  void act(ParserBlock csb, String token) {
    // DONOTSAVE consumes the key without storing it.
    if (whereToSave != ExpectKey.DONOTSAVE) {
      csb.setStringValue(whereToSave, token);
    }
    csb.consumeCoarseToken();
  }

  /**
   * Check if a character is a valid key character.<br>
   * 
   * @param c
   *          int value to be verified.<br>
   * @return True if it is a valid character.<br>
   */
  boolean charAllowed(char c) {
    // Only ASCII letters, digits, underscore and dash pass.
    if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
        || ((c >= '0') && (c <= '9')) || (c == '_') || (c == '-')) {
      return (true);
    }
    return (false);
  }
}
