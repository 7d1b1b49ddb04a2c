package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

import java.util.StringTokenizer;

/**
 * This expects token is used to accept a range of integers seperated by a dash.<br>
 * 
 */
public class ExpectIntegerRange implements ExpectToken {
  /**
   * Index at which low integer value is to be saved..<br>
   */
  int lowWhere;

  /**
   * Index at which high integer value is to be saved..<br>
   */
  int highWhere;

  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * Constructor.<br>
   * 
   * @param argLowWhere
   *          int index at which the low value is to be stored.<br>
   * @param argHighWhere
   *          int index at which the high value is to be stored.<br>
   * @param s
   *          String help string.<br>
   */
  public ExpectIntegerRange(int argLowWhere, int argHighWhere, String s) {
    lowWhere = argLowWhere;
    highWhere = argHighWhere;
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
    String tempToken = csb.getToken();
    if (tempToken == null) {
      return (false);
    }

    int tempHighVal = 0;
    int tempLowVal = 0;

    // The dash is the separator, so a negative bound cannot be written: "-5" reads as the single
    // value 5.
    StringTokenizer tempStrTokenizer = new StringTokenizer(tempToken, "-");

    // A token made only of dashes has no number at all
    if (!tempStrTokenizer.hasMoreTokens()) {
      return (false);
    }

    // Empty fields are skipped, so "5--9" is read as 5-9 and "5-" as the single value 5.
    tempToken = tempStrTokenizer.nextToken();
    try {
      tempLowVal = Integer.parseInt(tempToken);
    } catch (NumberFormatException tempError) {
      return (false);
    }

    if (tempStrTokenizer.hasMoreTokens()) {
      tempToken = tempStrTokenizer.nextToken();
      try {
        tempHighVal = Integer.parseInt(tempToken);
      } catch (NumberFormatException e) {
        return (false);
      }

      // A reversed range such as "9-5" is rejected rather than swapped.
      if (tempHighVal < tempLowVal) {
        return (false);
      }
    } else {
      // A single number is stored as a range of one: "7" saves low 7 and high 7.
      tempHighVal = tempLowVal;
    }

    /**
     * We should not have any more tokens.<br>
     */
    if (tempStrTokenizer.hasMoreTokens()) {
      return (false);
    }

    act(csb, tempLowVal, tempHighVal);
    return (true);
  }

  /**
   * Saves the low and high values in their respective locations.<br>
   * 
   * @param argCsb
   *          Reference to the argument csb.<br>
   * @param argLowVal
   *          int value to be saved.<br>
   * @param argHighVal
   *          int value to be saved.<br>
   */
  void act(ParserBlock argCsb, int argLowVal, int argHighVal) {
    // Both slots are written even for a single number, so neither keeps a value from an earlier
    // command.
    argCsb.setIntValue(lowWhere, argLowVal);
    argCsb.setIntValue(highWhere, argHighVal);

    argCsb.consumeToken();
  }
}
