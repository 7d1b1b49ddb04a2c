package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.data.NetworkProtocol;

public class ExpectIPProtocol implements ExpectToken {
  /**
   * The index in the CSBs array variable where the IP protocol name string is to be stored.<br>
   */
  int whereSaveName;

  /**
   * The index in the primitive array where the IP protocol value is to be stored.<br>
   */
  int whereSaveValue;

  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * Constructor.<br>
   * 
   * @param wName
   *          Index of the variable where the protocol is name is to be stored.<br>
   * @param wValue
   *          Index of the variable where the protocol is value is to be stored.<br>
   * @param help
   *          String representing the help string.<br>
   */
  public ExpectIPProtocol(int wName, int wValue, String help) {
    whereSaveName = wName;
    whereSaveValue = wValue;
    helpString = help;
  }

  /**
   * The accept method is called from the dispatch method in order to accept/expect the correct
   * token.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    int value;
    String token = csb.getToken();

    // Protocol names are tried first; -1 from parseProtocol means no known name.
    value = NetworkProtocol.parseProtocol(token);

    if (value != -1) {
      csb.setIntValue(whereSaveValue, value);
      // The name slot is set only for named protocols; numeric input leaves it unchanged.
      csb.setStringValue(whereSaveName, token);
      act(csb);

      return (true);
    }

    try {
      // Throwable is caught so that a null token or any parse failure rejects the token.
      value = Integer.parseInt(token);
    } catch (Throwable tho) {
      return (false);
    }

    // Numeric protocols must be 0..255; unlike ExpectICMPType, the value slot is not reset on
    // failure.
    if ((value >= 0) && (value <= 255)) {
      csb.setIntValue(whereSaveValue, value);
      act(csb);

      return (true);
    }

    return (false);
  }

  /**
   * Null action consume a token and return.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   */
  void act(ParserBlock csb) {
    csb.consumeToken();
  }

}
