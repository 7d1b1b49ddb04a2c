package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

/**
 * This expects token is used to accept an IP of an interface. <br>
 * <br>
 * 
 */
public class ExpectInterfaceIP implements ExpectToken {
  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * Index in the CSB of the Array of Strings.<br>
   */
  int whereToSave;

  /**
   * Constructor used to save an IP of an interface.<br>
   * 
   * @param where
   *          int index in the CSB where the value is to be stored.<br>
   * @param s
   *          String the help string to be displayed.<br>
   */
  public ExpectInterfaceIP(int where, String s) {
    whereToSave = where;
    helpString = s;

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
    // Any non-null token is accepted, but nothing is stored and the token is not consumed.
    String token = csb.getToken();

    // If the token is null, we reject it, the buck stops here.
    if (token == null) {
      return (false);
    }

    return true;
  }
}
