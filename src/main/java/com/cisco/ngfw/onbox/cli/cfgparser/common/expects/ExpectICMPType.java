package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.data.ICMPService;

/**
 * This expects token accepts an ICMP type.<br>
 * <br>
 * ICMP types may be either a named token known to the ICMPService class, or a numeric decimal
 * value in the range of 0 - 255.<br>
 * <br>
 * 
 */

public class ExpectICMPType implements ExpectToken {
  /**
   * The index in the CSBs array variable where the ICMP name string is to be stored.<br>
   */
  int whereSaveName;

  /**
   * The index in the primitive array where the ICMP value is to be stored.<br>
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
   *          The index of the variable where the ICMP type is name is to be stored.<br>
   * @param wValue
   *          The index of the variable where the ICMP type is value is to be stored.<br>
   * @param help
   *          String representing the help string.<br>
   */
  public ExpectICMPType(int wName, int wValue, String help) {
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

    // Names are tried first; -1 from parseICMPType means the token is not a known name.
    value = ICMPService.parseICMPType(token);

    if (value != -1) {
      csb.setIntValue(whereSaveValue, value);
      // The name slot is set only for named types; for numeric input it keeps whatever it held
      // before.
      csb.setStringValue(whereSaveName, token);
      act(csb);

      return (true);
    }

    // The value slot is cleared to -1 before the numeric attempt, so a failed parse leaves -1, not
    // an older value.
    csb.setIntValue(whereSaveValue, -1);

    try {
      // Throwable is caught so that a null token or any parse failure is a plain rejection.
      value = Integer.parseInt(token);
    } catch (Throwable tho) {
      return (false);
    }

    // Numeric types are limited to 0..255; "256" or "-1" are rejected.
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
