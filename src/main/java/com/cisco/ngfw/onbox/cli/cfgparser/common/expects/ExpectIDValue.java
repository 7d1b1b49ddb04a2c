package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * This expects token is used to process an ID found in a variable array, indexed by an integer
 * value.<br>
 * 
 */
public class ExpectIDValue implements ExpectToken {
  /**
   * The index of the int value to be checked.<br>
   */
  int where;

  /**
   * The int value to be matched.<br>
   */
  int value;

  /**
   * Use to process an ID found in the variable array.<br>
   * 
   * @param w
   *          int index of the value to be checked.<br>
   * @param v
   *          int value to be matched.<br>
   */
  public ExpectIDValue(int w, int v) {
    where = w;
    value = v;

  }

  /**
   * The accept method is called from the dispatch method in order to check that the int value
   * stored previously at the given index matches the expected ID.<br>
   * 
   * @param csb
   *          The command.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    // No token is read or consumed; this only compares a value an earlier expect stored at the
    // same index.
    if (csb.getIntValue(where) == value) {
      return (true);
    } else {
      return (false);
    }
  }
}
