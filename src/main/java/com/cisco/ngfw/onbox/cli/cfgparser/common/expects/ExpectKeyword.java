package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * This expects token is used to process a keyword found in a queue, <br>
 * i.e., enable or disable, defined at compile time along with the value to be stored in an integer
 * to be placed in an array at the index given at compile time (best done with an enum).<br>
 * 
 */
public class ExpectKeyword implements ExpectToken {
  /**
   * Use instead of the index to iondicate a key which is not to be saved to the CSB.<br>
   */
  public static final int DONOTSAVE = -1;

  /**
   * The index in the array where the int value is to be saved if the keyword is accepted.<br>
   */
  int whereToSave;

  /**
   * The int value to be stored.<br>
   */
  int valueToSave;

  /**
   * The keyword to be processed.<br>
   */
  String expString;

  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * Use to process an expected keyword found in the queue.<br>
   * 
   * @param where
   *          int index in the array of int.<br>
   * @param value
   *          int value to be stored.<br>
   * @param s1
   *          String to be matched.<br>
   * @param s2
   *          String the help string to be displayed.<br>
   */
  public ExpectKeyword(int where, int value, String s1, String s2) {
    whereToSave = where;
    valueToSave = value;
    expString = s1;
    helpString = s2;
  }

  /**
   * Use to process an expected keyword found in the queue.<br>
   * 
   * @param where
   *          int index in the array of int.<br>
   * @param value
   *          int value to be stored.<br>
   * @param s1
   *          String to be matchedr.<br>
   */
  public ExpectKeyword(int where, int value, String s1) {
    whereToSave = where;
    valueToSave = value;
    expString = s1;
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
    String token;
    token = csb.getToken();

    // If the token is null, we reject it, the buck stops here.<br>
    if (token == null) {
      return (false);
    }

    // The keyword is matched ignoring case.<br>
    if (token.equalsIgnoreCase(expString)) {
      act(csb);
      return (true);
    } else {
      return (false);
    }
  }

  /**
   * The keyword found, now save the value.<br>
   * 
   * @param csb
   *          Reference to the command block CSB.<br>
   */
  void act(ParserBlock csb) {
    // DONOTSAVE lets a keyword be accepted and consumed without writing any int slot.
    if (whereToSave != ExpectKeyword.DONOTSAVE) {
      csb.setIntValue(whereToSave, valueToSave);
    }

    csb.consumeToken();
  }
}
